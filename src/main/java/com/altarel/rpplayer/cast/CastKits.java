/*
 * Holds one Cast context for the whole app and follows the current Cast session and the video
 * playing on it. The constructor gets the shared CastContext; if that throws, the context stays
 * null and every call later acts as if there were no session. The session listener sends session
 * start, resume, end and suspend through onSessionConnected and onSessionDisconnected, which
 * update mCastSession and tell the Callback. The media callback is registered on the session's
 * RemoteMediaClient and turns player state changes into onPlay, onPause, onComplete or onError, or
 * reloads the video when looping. Call getInstance(Context) before getInstance(), call
 * addSessionListener while a player screen is shown, and call release when that screen goes.
 */
package com.altarel.rpplayer.cast;

import android.content.Context;
import android.net.Uri;

import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.net.URLConnection;

/**
 * Google Cast for the player and the minibar: the session with a Cast device, and the video
 * loaded on it. Where the Cast framework cannot start (no Google Play services), Cast is not
 * available: nothing connects, and every call is answered as "no session".
 */
public class CastKits {

    private static final String TAG = "CastKits";

    /**
     * Set once, by the first getInstance(Context); it is never cleared.
     */
    private static CastKits mInstance;

    /**
     * Null when Cast could not start; each method checks this field or goes through
     * getRemoteMediaClient, so none of them fails without Cast.
     */
    private final CastContext mCastContext;
    /**
     * The session in use, or null after it ended or was suspended; a session that is not connected
     * counts as no session.
     */
    private CastSession mCastSession;
    private Callback mCallback;
    /**
     * Read only when a video finishes: if true, the video is loaded again instead of calling
     * onComplete.
     */
    private boolean mLooping = false;
    /**
     * Makes addSessionListener and removeSessionListener safe to call twice: the listener is added
     * and removed at most once.
     */
    private boolean mSessionListenerAdded = false;
    /**
     * The last video loaded by load. The looping reload sends it again, and onSessionDisconnected
     * clears it.
     */
    private MediaInfo mMediaInfo;
    // the session's media client mMediaCallback is registered with
    private RemoteMediaClient mWatchedClient;
    /**
     * Status updates keep arriving while the state stays the same, so callbacks fire only when the
     * state changes. load resets this to UNKNOWN, so a new video that starts playing fires onPlay
     * even if the one before was playing.
     */
    private int mLastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;

    /**
     * What the Cast device does; every method does nothing unless overridden.
     */
    public static class Callback {
        public void onPlay() {
        }

        public void onPause() {
        }

        public void onComplete() {
        }

        public void onError() {
        }

        public void onConnected() {
        }

        public void onDisconnected() {
        }
    }

    /**
     * Start and resume both count as connected; end and suspend both count as disconnected.
     * Failures are only logged, so the Callback hears nothing when a session fails to start or
     * resume.
     */
    private final SessionManagerListener<CastSession> mSessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            LogUtil.i(TAG, "session started " + sessionId);
            onSessionConnected(session);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            LogUtil.w(TAG, "session start failed " + error);
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            LogUtil.i(TAG, "session ended " + error);
            onSessionDisconnected();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            LogUtil.i(TAG, "session resumed");
            onSessionConnected(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            LogUtil.w(TAG, "session resume failed " + error);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            LogUtil.i(TAG, "session suspended " + reason);
            onSessionDisconnected();
        }
    };

    /**
     * Registered on the session's media client by attachSession, and called for every status
     * update from the Cast device.
     */
    private final RemoteMediaClient.Callback mMediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            // Reads the client of the current session, not the one it was registered on, so
            // updates that arrive after a disconnect are ignored.
            RemoteMediaClient client = getRemoteMediaClient();
            if (client == null) {
                return;
            }
            int state = client.getPlayerState();
            if (state == mLastPlayerState) {
                return;
            }
            mLastPlayerState = state;
            // Reads mCallback once, so the null check and the call use the same object even if
            // release runs in between.
            Callback callback = mCallback;
            if (state == MediaStatus.PLAYER_STATE_PLAYING) {
                if (callback != null) {
                    callback.onPlay();
                }
            } else if (state == MediaStatus.PLAYER_STATE_PAUSED) {
                if (callback != null) {
                    callback.onPause();
                }
            } else if (state == MediaStatus.PLAYER_STATE_IDLE) {
                int reason = client.getIdleReason();
                if (reason == MediaStatus.IDLE_REASON_FINISHED) {
                    // A looping reload with autoplay and no play position starts the video again.
                    // mLastPlayerState is IDLE at that point, so the next PLAYING status fires
                    // onPlay again.
                    if (mLooping && mMediaInfo != null) {
                        // play it again from the start
                        client.load(mMediaInfo, new MediaLoadOptions.Builder().setAutoplay(true).build());
                    } else if (callback != null) {
                        callback.onComplete();
                    }
                } else if (reason == MediaStatus.IDLE_REASON_ERROR && callback != null) {
                    callback.onError();
                }
            }
        }
    };

    /**
     * Catching the RuntimeException means construction always succeeds, whether or not Cast is
     * available. Attaching the current session picks up a session that was already running before
     * this instance existed.
     */
    private CastKits(Context context) {
        CastContext castContext = null;
        try {
            castContext = CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "Cast is not available: " + e);
        }
        mCastContext = castContext;
        if (mCastContext != null) {
            attachSession(mCastContext.getSessionManager().getCurrentCastSession());
        }
    }

    /**
     * Keeps the application context, so the singleton holds no activity. After the first call, the
     * context passed in is ignored.
     */
    public static synchronized CastKits getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CastKits(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * @return the instance made by getInstance(Context), null before that
     */
    public static synchronized CastKits getInstance() {
        return mInstance;
    }

    /**
     * Only one callback is kept; a new one replaces the old. Passing null stops all notifications.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public boolean isLooping() {
        return mLooping;
    }

    public boolean isConnected() {
        return mCastSession != null && mCastSession.isConnected();
    }

    /**
     * @return true while a video is loaded on the Cast device
     */
    public boolean hasPlayer() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null && client.hasMediaSession();
    }

    /**
     * @return true while the Cast device plays, pauses or buffers a video
     */
    public boolean isInPlayback() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null && (client.isPlaying() || client.isPaused() || client.isBuffering());
    }

    /**
     * @return the Cast device's position in ms, 0 without a session
     */
    public long getCurrentPosition() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null ? client.getApproximateStreamPosition() : 0;
    }

    /**
     * Attaching again before listening catches up on any session change the listener missed while
     * it was removed.
     */
    public void addSessionListener() {
        if (mCastContext == null || mSessionListenerAdded) {
            return;
        }
        // a session may have started or ended while nobody listened
        attachSession(mCastContext.getSessionManager().getCurrentCastSession());
        mCastContext.getSessionManager().addSessionManagerListener(mSessionListener, CastSession.class);
        mSessionListenerAdded = true;
    }

    public void removeSessionListener() {
        if (mCastContext == null || !mSessionListenerAdded) {
            return;
        }
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionListener, CastSession.class);
        mSessionListenerAdded = false;
    }

    /**
     * The player screen is gone: its callback and listeners go; the session stays connected.
     */
    public void release() {
        // mMediaInfo and mCastSession are kept, so a video still playing on the device keeps
        // looping if looping is on.
        removeSessionListener();
        mCallback = null;
    }

    /**
     * The item must not be null. startMs is where playback begins, in ms.
     */
    public void open(String url, CloudMediaInfo.MediaItem item, int startMs) {
        load(url, item.getTitle(), item.getThumbnail(), item.getDuration(), startMs);
    }

    public void open(String url, DevicePingEntity device, DeviceMediaInfo.MediaInfo item, int startMs) {
        load(url, item.getTitle(), device.getThumbnail(item), item.getDuration(), startMs);
    }

    /**
     * Falls back to the clip name when the clip title is null.
     */
    public void open(String url, RealVideoInfo info, int startMs) {
        String title = info.getClipTitle() != null ? info.getClipTitle() : info.getClipName();
        load(url, title, info.getThumbnail(), info.getDuration(), startMs);
    }

    /**
     * Without a connected session this only logs: the Callback is not told, and mMediaInfo stays
     * as it was. A null title leaves the metadata without a title; the thumbnail is added only
     * when StringUtil accepts it; a duration of 0 or less is sent as unknown.
     */
    private void load(String url, String title, String thumbnail, long durationMs, int startMs) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client == null) {
            LogUtil.w(TAG, "no Cast session, cannot open " + url);
            return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, title);
        }
        if (StringUtil.isStringValid(thumbnail)) {
            metadata.addImage(new WebImage(Uri.parse(thumbnail)));
        }
        String type = URLConnection.guessContentTypeFromName(Uri.parse(url).getPath());
        mMediaInfo = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(type != null ? type : "video/mp4")
                .setMetadata(metadata)
                .setStreamDuration(durationMs > 0 ? durationMs : MediaInfo.UNKNOWN_DURATION)
                .build();
        // Reset before loading, so the first status of the new video is always seen as a change.
        mLastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
        LogUtil.i(TAG, "open " + url + " at " + startMs);
        client.load(mMediaInfo, new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(startMs).build());
    }

    /**
     * All the queries (hasPlayer, isInPlayback, getCurrentPosition) and load go through this
     * method, so each gives its "no session" answer when this returns null.
     */
    private RemoteMediaClient getRemoteMediaClient() {
        CastSession session = mCastSession;
        if (session == null || !session.isConnected()) {
            return null;
        }
        return session.getRemoteMediaClient();
    }

    /**
     * The callback is registered only when the client differs from the one already watched, so one
     * client never gets it twice. A null session or null client leaves mWatchedClient as it was.
     */
    private void attachSession(CastSession session) {
        mCastSession = session;
        RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
        if (client != null && client != mWatchedClient) {
            client.registerCallback(mMediaCallback);
            mWatchedClient = client;
        }
    }

    private void onSessionConnected(CastSession session) {
        attachSession(session);
        Callback callback = mCallback;
        if (callback != null) {
            callback.onConnected();
        }
    }

    /**
     * Clearing mMediaInfo stops a looping reload after the session is gone. mWatchedClient and
     * mLastPlayerState are kept.
     */
    private void onSessionDisconnected() {
        mCastSession = null;
        mMediaInfo = null;
        Callback callback = mCallback;
        if (callback != null) {
            callback.onDisconnected();
        }
    }
}
