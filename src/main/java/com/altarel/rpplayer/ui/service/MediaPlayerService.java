/*
 * Keeps playback state in static fields that outlive any screen: the current IMediaPlayer, its
 * source path, and SourceContent, which says what is playing and where to resume it. Swapping
 * players through setMediaPlayer records the old player's position under the local id it was
 * opened for, and SourceContent.updatePreviousVideoInfo later writes that position to the library.
 * The service instance only listens for headset unplug between onCreate and onDestroy, and gives
 * up audio focus when destroyed. Focus changes after getAudioFocus4play reach every registered
 * EventListener. Set the new item on SourceContent before calling setMediaPlayer, because the
 * player's local id is read from it at that moment.
 */
package com.altarel.rpplayer.ui.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.IBinder;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Holds the one shared player, so playback goes on in the minibar after the player screen closes.
 * Audio focus changes, and a headset unplug while the service runs, go to the registered event
 * callbacks ("native": the player screen, "library": the minibar).
 */
public class MediaPlayerService extends Service {

    private static final String TAG = "MediaPlayerService";

    /**
     * Shared with SourceContent, which reads it to save the position of the item being left.
     */
    private static IMediaPlayer mMediaPlayer;
    // the local media id the shared player was opened for, -1 for a PC or cloud item
    private static int mPlayerMediaId = -1;
    /**
     * The playing path; MoreOptionsMenu uses it as the phone file to share, upload or delete.
     */
    private static String mSource;
    // 1 = android media player, 2 = rmhd, 3 = ijk
    private static int mPlayerType = 1;
    /**
     * Keyed by caller, so each key holds at most one callback and registering again replaces it. A
     * concurrent map lets the focus and unplug callbacks iterate it while screens register.
     */
    private static final Map<String, EventListener> mEventListeners = new ConcurrentHashMap<>();
    /**
     * Marks a pause caused by a transient focus loss, so a later gain resumes only that pause and
     * never one the user made.
     */
    private static boolean mPausedByFocusLoss = false;

    private static final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = focusChange -> {
        LogUtil.d(TAG, "audio focus change " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss clears the flag so a later gain starts nothing; the listeners
                // are told to stop.
                mPausedByFocusLoss = false;
                for (EventListener listener : mEventListeners.values()) {
                    listener.stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only a player that is actually playing is paused and flagged, so one already
                // paused stays paused on gain. Ducking is treated as a full pause.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mPausedByFocusLoss = true;
                    for (EventListener listener : mEventListeners.values()) {
                        listener.pause();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // only what a transient loss paused starts again
                if (mPausedByFocusLoss) {
                    mPausedByFocusLoss = false;
                    for (EventListener listener : mEventListeners.values()) {
                        listener.play();
                    }
                }
                break;
            default:
                break;
        }
    };

    /**
     * Registered only while the service instance lives, so an unplug while the service is stopped
     * reaches no listener.
     */
    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                LogUtil.i(TAG, "headset unplugged");
                for (EventListener listener : mEventListeners.values()) {
                    listener.headsetPlugOut();
                }
            }
        }
    };

    /**
     * What the player, the minibar and the menus are told by the service.
     */
    public interface EventListener {
        // audio focus lost for good
        void stop();

        // audio focus back after a short loss
        void play();

        // audio focus lost for a short time
        void pause();

        void headsetPlugOut();
    }

    public static void intentToStart(Context context) {
        context.startService(new Intent(context, MediaPlayerService.class));
    }

    public static void intentToStop(Context context) {
        context.stopService(new Intent(context, MediaPlayerService.class));
    }

    public static IMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Replaces the shared player; the one it held is stopped and released, and where it was kept
     * for the item now playing.
     */
    public static void setMediaPlayer(IMediaPlayer mp) {
        // Setting the same player again does nothing to it. A different one is stopped if playing
        // and always released, even when reading its position throws.
        if (mMediaPlayer != null && mMediaPlayer != mp) {
            IMediaPlayer old = mMediaPlayer;
            try {
                // The old player's position is kept under the local id it was opened for; that id
                // is -1 for a PC or cloud item, which storeLocalPosition later ignores.
                SourceContent.getInstance().keepPosition(mPlayerMediaId, old.getCurrentPosition());
                if (old.isPlaying()) {
                    old.stop();
                }
            } catch (IllegalStateException e) {
                LogUtil.w(TAG, "release player in bad state " + e.getMessage());
            }
            old.release();
        }
        // The id is taken from SourceContent now, so it must already describe the item the new
        // player plays. Example: setLocalMediaId(12) then setMediaPlayer(mp) ties mp to 12; the
        // reverse order ties mp to the previous item.
        if (mMediaPlayer != mp) {
            SourceContent content = SourceContent.getInstance();
            mPlayerMediaId = content.getCurrSourceType() == RPSourceType.LOCAL ? content.getLocalMediaId() : -1;
        }
        mMediaPlayer = mp;
    }

    /**
     * Replaces the shared player together with the source it plays.
     */
    public static void setMediaPlayer(IMediaPlayer mp, String source) {
        setMediaPlayer(mp);
        mSource = source;
    }

    public static String getSource() {
        return mSource;
    }

    public static void setSource(String source) {
        mSource = source;
    }

    public static void setPlayerType(int type) {
        mPlayerType = type;
        LogUtil.d(TAG, "player type " + type);
    }

    /**
     * @param key      "native" or "library"
     * @param listener null removes the key's callback
     */
    public static void registerEventCallback(String key, EventListener listener) {
        // ConcurrentHashMap rejects null values, so a null listener is turned into a removal.
        if (listener == null) {
            mEventListeners.remove(key);
        } else {
            mEventListeners.put(key, listener);
        }
    }

    public static void getAudioFocus4play() {
        Context context = MyApplication.getInstance();
        if (context == null) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The same static listener goes here and to abandonAudioFocus in onDestroy, so both calls
        // refer to one focus request. The request result is only logged.
        int result = am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // A new request starts clean, so an old transient pause is not resumed by this gain.
        mPausedByFocusLoss = false;
        LogUtil.d(TAG, "request audio focus result=" + result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        LogUtil.d(TAG, "service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; intentToStart has to run
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNoisyReceiver);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mAudioFocusListener);
        LogUtil.d(TAG, "service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * What is playing: a local item with its playlist, a PC item, or a cloud item; and where to
     * resume it. A local item's position is kept in the library (VideoProvider).
     */
    public static class SourceContent {

        /**
         * Created lazily by the synchronized getInstance and never replaced.
         */
        private static SourceContent mInstance;

        /**
         * Set by setCloudItem, setPcItemInfo or setLocalMediaId; whichever was called last decides
         * which item fields count.
         */
        private RPSourceType mCurrSourceType = null;
        private final ArrayList<RealMediaInfo> mDefaultPlayList = new ArrayList<>();
        private int mLocalPlayIndex = 0;
        private int mLocalMediaId = -1;
        private CloudMediaInfo.MediaItem mCloudItem;
        private DevicePingEntity mDevicePingEntity;
        private DeviceMediaInfo.MediaInfo mDeviceItem;
        private String mSessionId;
        /**
         * Resume point in ms for a PC or cloud item; local items keep theirs in the library
         * instead.
         */
        private int mResumeOffset = 0;
        // the position of a released player, not yet stored, and the local item it belongs to
        private int mKeptMediaId = -1;
        /**
         * A kept id of -1 means nothing is waiting. A new current item or updatePlayPosition
         * clears it, so a stale position is not written against another video.
         */
        private long mKeptPosition = -1;

        public static synchronized SourceContent getInstance() {
            if (mInstance == null) {
                mInstance = new SourceContent();
            }
            return mInstance;
        }

        /**
         * @return the stored resume offset in ms of a library video, 0 when there is none
         */
        public static int getLocalResumeOffset(Context context, int mediaId) {
            return VideoProvider.getInstance(context).getResumeOffset(mediaId);
        }

        /**
         * @return LOCAL, PC or CLOUD; null before anything was played
         */
        public RPSourceType getCurrSourceType() {
            return mCurrSourceType;
        }

        public CloudMediaInfo.MediaItem getCloudItem() {
            return mCloudItem;
        }

        public void setCloudItem(CloudMediaInfo.MediaItem item) {
            mCloudItem = item;
            mCurrSourceType = RPSourceType.CLOUD;
            mKeptMediaId = -1;
        }

        public DevicePingEntity getDevicePingEntity() {
            return mDevicePingEntity;
        }

        public DeviceMediaInfo.MediaInfo getDeviceItem() {
            return mDeviceItem;
        }

        public void setPcItemInfo(DevicePingEntity device, DeviceMediaInfo.MediaInfo item) {
            mDevicePingEntity = device;
            mDeviceItem = item;
            mCurrSourceType = RPSourceType.PC;
            mKeptMediaId = -1;
        }

        public void setSessionId(String sid) {
            mSessionId = sid;
        }

        public ArrayList<RealMediaInfo> getDefaultPlayList() {
            return mDefaultPlayList;
        }

        public int getLocalPlayIndex() {
            return mLocalPlayIndex;
        }

        public void setLocalPlayIndex(int index) {
            mLocalPlayIndex = index;
        }

        /**
         * The playlist becomes the cursor's rows (library video rows), in the cursor's order.
         */
        public void addLocalPlaylist(Cursor cursor) {
            // The old playlist is always cleared, so an empty cursor leaves it empty. The cursor's
            // position is restored afterwards so the caller's row stays selected.
            mDefaultPlayList.clear();
            int position = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    mDefaultPlayList.add(RealVideoInfo.parseFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(position);
        }

        public int getLocalMediaId() {
            return mLocalMediaId;
        }

        public void setLocalMediaId(int id) {
            mLocalMediaId = id;
            mCurrSourceType = RPSourceType.LOCAL;
            mKeptMediaId = -1;
        }

        public int getResumeOffset() {
            return mResumeOffset;
        }

        public void setResumeOffset(int offset) {
            mResumeOffset = offset;
        }

        /**
         * Keeps the play position of the current item: a local item's in the library, a PC or
         * cloud item's as its resume offset for this session.
         */
        public void updatePlayPosition(long position) {
            // Clearing the kept id first stops updatePreviousVideoInfo from writing an older
            // position over this one.
            mKeptMediaId = -1;
            if (mCurrSourceType == RPSourceType.LOCAL) {
                storeLocalPosition(mLocalMediaId, position);
            } else if (mCurrSourceType != null) {
                // PC and cloud positions live only for this session in mResumeOffset; nothing is
                // kept before an item has been set.
                mResumeOffset = (int) position;
            }
        }

        /**
         * Keeps where the item that is being left was: the running player's position, or the
         * position of the player released last when it played the current local item.
         */
        public void updatePreviousVideoInfo() {
            // Example: a running player opened for local id 12 at 45000 ms keeps (12, 45000), then
            // 45000 is written to library row 12. For a cloud item the id is -1 and nothing is
            // written.
            IMediaPlayer mp = mMediaPlayer;
            if (mp != null) {
                try {
                    keepPosition(mPlayerMediaId, mp.getCurrentPosition());
                } catch (IllegalStateException e) {
                    LogUtil.w(TAG, "no position from player " + e.getMessage());
                }
            }
            if (mKeptMediaId > 0) {
                storeLocalPosition(mKeptMediaId, mKeptPosition);
            }
            // Cleared in every case, so a kept position is written at most once.
            mKeptMediaId = -1;
        }

        /**
         * Shuffles the playlist; the item at currentIndex stays where it is.
         */
        public void doShufflePlaylist(int currentIndex) {
            // An index outside the list shuffles everything; an empty list stays empty.
            if (currentIndex < 0 || currentIndex >= mDefaultPlayList.size()) {
                Collections.shuffle(mDefaultPlayList);
                return;
            }
            // Example: [A, B, C, D] with index 1 removes B, shuffles [A, C, D], and puts B back at
            // index 1.
            RealMediaInfo current = mDefaultPlayList.remove(currentIndex);
            Collections.shuffle(mDefaultPlayList);
            mDefaultPlayList.add(currentIndex, current);
        }

        /**
         * Package-private so the service can call it from setMediaPlayer. It only records the
         * position; updatePreviousVideoInfo does the writing.
         */
        void keepPosition(int mediaId, long position) {
            mKeptMediaId = mediaId;
            mKeptPosition = position;
        }

        private void storeLocalPosition(int mediaId, long position) {
            Context context = MyApplication.getInstance();
            // Non-positive ids (PC, cloud or unset), negative positions and a missing application
            // context are ignored.
            if (mediaId <= 0 || position < 0 || context == null) {
                return;
            }
            LogUtil.d(TAG, "resume offset of " + mediaId + " = " + position);
            VideoProvider.getInstance(context).update4ResumeOffset(mediaId, position);
        }
    }
}
