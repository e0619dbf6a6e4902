package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.dlnacast.DLNAPlayer;
import com.altarel.rpplayer.http.action.cloud.MetadataUpdateRequest;
import com.altarel.rpplayer.http.action.device.FetchPlaybackURLRequest;
import com.altarel.rpplayer.http.action.device.PCMetadataUpdateRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePlaybackUrlEntity;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.ui.adapter.PlaybackSpeedAdapter;
import com.altarel.rpplayer.ui.fragment.pc.ComputerFragment;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPPlaybackSpeedDialog;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;
import com.altarel.rpplayer.view.snackbar.RPSnackBar;

public class NativePlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener, GestureDetector.OnGestureListener {

    private static final String TAG;
    private OnePhoneStateListener mPhoneStateListener = null;
    private IjkVideoView mVideoView;
    private ImageView mThumbView;
    private View mVideoFrameLayout;
    /**
     * Defaults used for the ratio until the real video size is set.
     */
    private int mVideoWidth = 1920;
    private int mVideoHeight = 1080;
    private final Handler mHandler = new Handler();
    private String mPath;
    private int mVideoDuration;
    /***
     * PC or cloud content used
     */
    private MediaPlayerService.SourceContent mSource = null;

    // surface size mode: 0 best fit, 1 fit screen, 2 fill, 4 16:9, 5 4:3, 6 origin
    private int mCurrentSize = 0;

    private static boolean mIsRunning = false;

    // Playback speed setting:
    private float mSpeedValue = 1.0f;
    private MediaRouteButton mRouteButton;
    private ImageView mPlaybackSpeed;
    private ImageView mPlayNext;
    private ImageView mPlayPrevious;
    private RPPlaybackSpeedDialog mPlaybackSpeedDialog;

    // DLNA cast setup
    private CastKits mCastKits;
    private DLNAPlayer mDlnaPlayer;

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    private void changeSurfaceSize() {
        // get screen size
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        // size in pixels
        display.getSize(point);
        int dw = point.x;
        int dh = point.y;
        int origin_dh = dh;
        int origin_dw = dw;

        LogUtil.d(TAG, "display device origin dw: " + dw + " dh:" + dh);
        LogUtil.d(TAG, "display device dw: " + dw + " dh:" + dh);
        LogUtil.d(TAG, "display device mVideoWidth: " + mVideoWidth + " mVideoHeight:" + mVideoHeight);

        // calculate aspect ratio
        double ar = (double) mVideoWidth / (double) mVideoHeight;
        double dar = (double) dw / (double) dh;
        LogUtil.d(TAG, " ar:" + ar + " dar: " + dar);
        // set display size
        switch (mCurrentSize) {
            // Keeps the video's aspect ratio and fits it inside the display. Example: a 1920x1080
            // display (dar 1.78) and a 1440x1080 video (ar 1.33) give dar >= ar, so dw = 1080 *
            // 1.33 = 1440 and the view is 1440x1080. A 1920x800 video (ar 2.4) gives dar < ar, so
            // dh = 1920 / 2.4 = 800.
            case 0: // best fit
                // choose appropriate best fit size without any aspect ratio change
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            // Width is pinned to the display, so the height can exceed it. A 4:3 video on a
            // 1920x1080 display gets dh = 1920 / 1.33 = 1440.
            case 1: // fit screen width
                dh = (int) ((double) dw / ar);
                break;
            // Height is pinned to the display, so the width can exceed it when the video is wider
            // than the display.
            case 2: // fill screen height
                dw = (int) ((double) dh * ar);
                break;
            // The video's own ratio is ignored and the box is fitted to 16:9 with the same rule as
            // best fit.
            case 4: // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            case 5: // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            // Uses the video's pixel size as it stands, whatever the display size, so it may be
            // smaller or larger than the screen.
            case 6: // original video size
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
            // Any other mode, including 3, leaves the view at the full display size.
            default:
                break;
        }
        // set SurfaceView dim
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        mVideoView.setLayoutParams(lp);
        mVideoView.invalidate();
        LogUtil.d(TAG, "setsurface size: dw: " + dw + " dh: " + dh);

        // Only the inner video view takes the computed size. The outer frame always gets the full
        // display size.
        ViewGroup.LayoutParams opl = mVideoFrameLayout.getLayoutParams();
        opl.width = origin_dw;
        opl.height = origin_dh;
        LogUtil.d(TAG, "changed VideoFrameLayout" + opl.width + "  " + opl.height);
        mVideoFrameLayout.setLayoutParams(opl);
        mVideoFrameLayout.invalidate();

        // refresh the playback speed button
        initPlaybackSpeed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call state is watched only while the window has focus.
        if (hasFocus) {
            if (tm != null) {
                // One listener instance is kept so that the same object can later be passed with
                // LISTEN_NONE to stop call-state callbacks.
                if (mPhoneStateListener == null) {
                    mPhoneStateListener = new OnePhoneStateListener();
                }
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } else {
            if (mPhoneStateListener != null) {
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void playCloudPc(String url) {
        // The URL can arrive after the user has left, so a closing activity must not start
        // playback.
        if (isFinishing() || isDestroyed()) {
            LogUtil.w(TAG, "playCloudPc activity is destroyed, skip with URL:" + url);
            return;
        }
        LogUtil.d(TAG, "playCloudPc with url:" + url);
        MediaPlayerService.setMediaPlayer(null, null);
        // Only network URLs show the buffering state. Other paths go straight to the video view.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            uiSwitchState(PlaybackState.BUFFERING);
        }
        mVideoView.setVideoPath(url);
        mPath = url;
        MediaPlayerService.setPlayerType(1);
        showVideoView();
        int resumeOffset = mSource.getResumeOffset();
        // The stored offset is applied only when it lies strictly inside (0, mVideoDuration).
        // While mVideoDuration is still 0, no seek happens.
        if (resumeOffset > 0 && resumeOffset < mVideoDuration) {
            mVideoView.seekTo(resumeOffset);
        }
    }

    private void showVideoView() {
        // INVISIBLE keeps the thumbnail's layout space.
        if (mThumbView.getVisibility() == View.VISIBLE) {
            mThumbView.setVisibility(View.INVISIBLE);
        }
        mVideoView.setVisibility(View.VISIBLE);
    }

    void registerUrlReceiver() {
        IntentFilter filter = new IntentFilter();
        // The action string must match the one used when the resolved URL is broadcast.
        filter.addAction("nativeplayer.url.resolved");
        LocalBroadcastManager.getInstance(this).registerReceiver(mUrlReceiver, filter);
    }

    void unregisterUrlReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUrlReceiver);
    }

    void changeAppBrightness(Context context, int brightness) {
        // The context must be an AppCompatActivity, or this cast throws.
        Window window = ((AppCompatActivity) context).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();

        LogUtil.d(TAG, "changeAppBrightness " + brightness);

        // -1 hands brightness back to the system setting. Other values are on a 0-255 scale, so
        // 128 becomes 0.502.
        if (brightness == -1) {
            attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            // Zero or negative values are raised to 1 (about 0.004) instead of going fully dark.
            if (brightness <= 0) {
                brightness = 1;
            }
            attributes.screenBrightness = brightness / 255.0f;
        }

        LogUtil.d(TAG, "changed AppBrightness to:" + attributes.screenBrightness);
        window.setAttributes(attributes);
    }

    // get current brightness
    private int getSystemBrightness() {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            LogUtil.d(TAG, "getSystemBrightness " + systemBrightness);

            Toast.makeText(this, systemBrightness + "", Toast.LENGTH_SHORT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Returns 0 when the brightness setting cannot be read.
        return systemBrightness;
    }

    private void disablePreviousNextButton() {
        mPlayNext.setImageResource(R.drawable.ic_play_next_24_disabled);
        mPlayPrevious.setImageResource(R.drawable.ic_play_previous_24_disabled);
    }

    private void initPlaybackSpeed() {
        PlaybackParams playbackParams = mVideoView.getPlaybackParams();

        // Speed control is disabled while casting through either cast path, when the player
        // reports no params, or when mCastKits is not set up.
        if (playbackParams == null
                || mCastKits == null
                || mCastKits.isInPlayback()
                || (mDlnaPlayer != null && mDlnaPlayer.isInPlayback())
        ) {
            mPlaybackSpeed.setImageResource(R.drawable.ic_playback_speed_inactive);
            mPlaybackSpeed.setEnabled(false);
            return;
        }

        float speed = playbackParams.getSpeed();
        // A non-positive speed keeps the last known value.
        if (speed > 0) {
            mSpeedValue = speed;
        }
        if (mPlaybackSpeedDialog == null) {
            mPlaybackSpeedDialog = new RPPlaybackSpeedDialog(this);
        }
        int res = mPlaybackSpeedDialog.getChoice(mSpeedValue).res;
        // A zero resource keeps the current icon.
        if (res > 0) {
            mPlaybackSpeed.setImageResource(res);
        }
        mPlaybackSpeed.setEnabled(true);
    }

    /**
     * Show playback speed dialog
     */
    private void showPlaybackSpeedDialog() {
        if (mPlaybackSpeedDialog == null) {
            mPlaybackSpeedDialog = new RPPlaybackSpeedDialog(NativePlayerActivity.this);
        }
        mPlaybackSpeedDialog.setTitle(getString(R.string.playback_speed_title));
        mPlaybackSpeedDialog.setup(mSpeedValue, new PlaybackSpeedAdapter.onItemClickListener() {
            @Override
            public void onClick(final int position) {
                mSpeedValue = mPlaybackSpeedDialog.getChoice(position).value;
                int res = mPlaybackSpeedDialog.getChoice(position).res;
                mPlaybackSpeed.setImageResource(res);
                setPlaybackSpeed(mSpeedValue);
                // Playback is resumed after every speed choice.
                play();
                // The dialog stays up for 200 ms after the tap before closing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPlaybackSpeedDialog.dismiss();
                    }
                }, 200);
            }
        });

        mPlaybackSpeedDialog.show();
    }

    /**
     * Set playback speed
     *
     * @param speed
     */
    private void setPlaybackSpeed(float speed) {
        PlaybackParams playbackParams = new PlaybackParams();
        playbackParams.setSpeed(speed);
        mVideoView.setPlaybackParams(playbackParams);
    }

    /**
     * show cast toast if is second time to play video in session.
     */
    private void showCastToast() {
        // The counter defaults to 1 and grows on every call, so the cast hint appears only on the
        // second open. It is stored with AppPref, so it never appears again afterwards.
        long loopCount = AppPref.getPref("player.open.counts", 1L);
        if (loopCount == 2) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RPSnackBar snackBar = RPSnackBar.make(0);
                    // make() can return null, and then nothing is shown.
                    if (snackBar == null) {
                        return;
                    }
                    snackBar.setLabelImage(R.drawable.ic_cast_24);
                    snackBar.setText(getString(R.string.notify_cast));
                    snackBar.setButtonAction(getString(R.string.cast_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRouteButton.performClick();
                        }
                    });
                    snackBar.show();
                }
            }, 1000);
        }

        AppPref.setPref("player.open.counts", loopCount + 1);
    }

    /**
     * The result is only logged. Playback never waits for or depends on this request.
     */
    private static void markPCAsPlayed(DevicePingEntity device, DeviceMediaInfo.MediaInfo info) {
        new PCMetadataUpdateRequest(device, info).fetchDataByPost(new RPCoreRequest.Executor() {

            @Override
            public void response(String body, int code) {
                LogUtil.d(TAG, "code=" + code + " body:" + body);
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.d(TAG, "markAsPlayed failed" + code + " msg:" + msg);
            }
        });
    }

    private static void markCloudAsPlayed(CloudMediaInfo.MediaItem info) {
        new MetadataUpdateRequest(info).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String body, int code) {
                LogUtil.d(TAG, "code=" + code + " body:" + body);
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.d(TAG, "markAsPlayed failed" + code + " msg:" + msg);
            }
        });
    }

    /**
     * All state goes into the shared SourceContent singleton, which must be filled before the
     * player activity starts.
     */
    static void initLocalPlayerParams(Cursor cursor, int id, Activity activity, String path, int index) {
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        source.setLocalPlayIndex(index);
        //recorded previous cloud / pc infos
        source.updatePreviousVideoInfo();
        if (cursor != null) {
            source.addLocalPlaylist(cursor);
        }
        //set resume offset
        int resumeOffset = id > 0 ?
                MediaPlayerService.SourceContent.getLocalResumeOffset(activity, id)
                : 0;
        // An invalid path is only logged, and setup still continues with it.
        if (!StringUtil.isStringValid(path)) {
            LogUtil.w(TAG, "initLocalPlaybackParams no valid path");
        }

        //mark this file as currently playing
        VideoProvider provider = VideoProvider.getInstance(activity);
        provider.update4LastPlayed(id);

        source.setResumeOffset(resumeOffset);
        source.setLocalMediaId(id);
        MediaPlayerService.setSource(path);
    }

    /**
     * Start the local video player from a fragment.
     *
     * @param f            calling fragment
     * @param path         video path
     * @param index        index in the local playlist
     * @param id           local media id
     * @param requestCode  for request result
     * @param cursor       the currently playing data set, or null
     */
    public static void startLocalVideoPlayer(Fragment f, String path,
                                             final int index, int id, int requestCode, Cursor cursor) {
        Activity activity = f.getActivity();

        initLocalPlayerParams(cursor, id, activity, path, index);
        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(path));
        f.startActivityForResult(intent, requestCode);
    }

    public static void startLocalVideoPlayer(Context context, String path, String title) {
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        source.setLocalPlayIndex(0);
        Cursor cursor = VideoProvider.getInstance(context).queryByPath(path);
        // The default playlist is replaced only when the path matches a library entry. Otherwise
        // the previous list stays.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            source.getDefaultPlayList().clear();
            source.getDefaultPlayList().add(RealVideoInfo.parseFromCursor(cursor));
        }
        cursor.close();

        //recorded previous cloud / pc infos
        source.updatePreviousVideoInfo();


        Intent intent = new Intent(MainActivity.getActivity(), NativePlayerActivity.class);
        intent.setData(Uri.parse(path));
        intent.putExtra("stopPlayerWhenExit", true);
        if (StringUtil.isStringValid(title)) {
            intent.putExtra("title", title);
        }

        // If a player is already running, it is started without a result. Otherwise it is started
        // with request code 4097.
        if (mIsRunning) {
            MainActivity.getActivity().startActivity(intent);
        } else {
            MainActivity.getActivity().startActivityForResult(intent, 4097);
        }
    }

    public static boolean checkConnection(Activity activity) {
        if (!Connectivity.isConnected(activity)) {
            // The dialog needs a live activity, but false is returned either way.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                RPCheckMarkDialog messageDialog = new RPCheckMarkDialog(activity, 1);
                messageDialog.setMessage(activity.getResources().getString(R.string.no_networks_tip));
                messageDialog.show();
            }
            return false;
        }
        return true;
    }

    public static void startPCVideoPlayer(PCVideoListFragment f, DevicePingEntity dev, DeviceMediaInfo.MediaInfo item, int requestForResult) {
        Activity activity = f.getActivity();
        // With no activity, the connectivity check is skipped and the request still goes out.
        if (activity != null) {
            if (!checkConnection(activity)) {
                return;
            }
        }

        new FetchPlaybackURLRequest(dev, item).fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String body, int code) {
                // An empty URL in the body goes to the generic error dialog with code 0.
                DevicePlaybackUrlEntity entity = GsonUtil.fromJson(body, DevicePlaybackUrlEntity.class);
                if (StringUtil.isStringValid(entity.getUrl())) {
                    MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
                    source.setPcItemInfo(dev, item);
                    // Called after setPcItemInfo so that SourceContent holds the new PC item
                    // before resume offset and session id are set.
                    source.updatePreviousVideoInfo();
                    source.setResumeOffset(entity.getResumeOffset());
                    source.setSessionId(entity.getSid());

                    // Work in the response callback that touches the UI is posted to the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, NativePlayerActivity.class);
                            String host = "http://" + dev.getInstanceIp();
                            Uri uri = Uri.parse(host + entity.getUrl());
                            intent.setData(uri);
                            activity.startActivityForResult(intent, requestForResult);
                        }
                    });
                    // Marked as played as soon as a URL is resolved, without waiting for playback
                    // to begin.
                    markPCAsPlayed(dev, item);
                } else {
                    LogUtil.d(TAG, "pc playback error in response, code=" + code + "body:" + body);
                    showDetailedErrorDialog(0, "");
                }
            }

            @Override
            public void error(String msg, int code) {
                LogUtil.d(TAG, "play pc content fail msg:" + msg + " code=" + code);
                showDetailedErrorDialog(code, msg);
            }

            void showDetailedErrorDialog(int code, String msg) {

                if (activity == null) {
                    return;
                }
                // Known codes get specific text. Any other code keeps the server message, and an
                // empty message falls back to the generic resolve error.
                switch (code) {
                    case -10838: // unauthorized
                        msg = activity.getString(R.string.pc_resolve_unauthorized);
                        break;
                    case -10002: // connect failed
                        msg = activity.getString(R.string.failed_to_connect) + " " + dev.getInstanceName();
                        break;
                    case -10003: // unknown host
                        msg = activity.getString(R.string.playback_err_unknown_host);
                        break;
                    case 412: // unsupported file type
                        msg = activity.getString(R.string.playback_err_unsupported);
                        break;
                    default:
                        break;
                }
                if (!StringUtil.isStringValid(msg)) {
                    msg = activity.getString(R.string.pc_resolve_err);
                }

                final String finalMsg = msg;
                activity.runOnUiThread(() -> {
                    RPCheckMarkDialog rpCheckMarkDialog = new RPCheckMarkDialog(activity, 1);
                    rpCheckMarkDialog.setMessage(finalMsg);
                    // Only connect failures and unauthorized errors get an OK button. It moves the
                    // parent ComputerFragment to its next entry, and does so only when a parent
                    // fragment exists.
                    if (code == -10002 || code == -10838) {
                        rpCheckMarkDialog.setPositiveButton(activity.getString(R.string.ok), v -> {
                            rpCheckMarkDialog.dismiss();
                            if (f.getParentFragment() != null) {
                                ((ComputerFragment) f.getParentFragment()).switchToNext(true);
                            }
                        });
                    }
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        rpCheckMarkDialog.show();
                    }
                });
            }
        });
    }

    public static void startCloudVideoPlayer(Fragment f, CloudMediaInfo.MediaItem data, int requestCode) {
        FragmentActivity activity = f.getActivity();

        if (!checkConnection(activity)) {
            return;
        }

        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        source.setCloudItem(data);
        source.updatePreviousVideoInfo();
        source.setResumeOffset((int) data.getResumeOffset());

        // The same timestamp goes into the intent as the wait token and into
        // doCloudPlaybackRequest.
        long currentTime = System.currentTimeMillis();

        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.putExtra("nativeplayer.wait", data.getThumbnail());
        intent.putExtra("nativeplayer.wait.token", currentTime);
        // The player opens on the thumbnail before the playback URL is requested.
        f.startActivityForResult(intent, requestCode);

        doCloudPlaybackRequest(activity, source, currentTime);
    }

}
