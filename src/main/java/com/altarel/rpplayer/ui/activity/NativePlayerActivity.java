/*
 * Plays one video item on one of three routes: the local IjkVideoView, a DLNA renderer driven
 * through DLNAPlayer, or a Cast receiver driven through CastKits and UIMediaController. Static
 * start helpers first fill the shared MediaPlayerService.SourceContent with the item, playlist
 * index and resume offset, then launch the activity. processIntent picks the route: a cloud item
 * waits for its URL to come back as a local broadcast, a live cast session or the service's
 * existing player is reattached, and any other item is played or cast. Player callbacks, timers,
 * gestures and transfer listeners all report back to the main Handler, which updates the shared
 * controller fields through uiSwitchState. finish() either leaves the player running in the
 * service or releases it, and returns result flags describing the session.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.dlnacast.DLNAPlayer;
import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;
import com.altarel.rpplayer.dlnacast.listener.DLNAControlCallback;
import com.altarel.rpplayer.dlnacast.listener.DLNADeviceConnectListener;
import com.altarel.rpplayer.dlnacast.listener.DLNAStateCallback;
import com.altarel.rpplayer.http.action.cloud.DownloadURLRequest;
import com.altarel.rpplayer.http.action.cloud.MetadataUpdateRequest;
import com.altarel.rpplayer.http.action.cloud.PlaybackURLRequest;
import com.altarel.rpplayer.http.action.device.FetchPlaybackURLRequest;
import com.altarel.rpplayer.http.action.device.PCDownloadURLRequest;
import com.altarel.rpplayer.http.action.device.PCMetadataUpdateRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudFetchURLEntity;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePlaybackUrlEntity;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.receiver.HeadsetButtonReceiver;
import com.altarel.rpplayer.server.VideoServer;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.adapter.PlaybackSpeedAdapter;
import com.altarel.rpplayer.ui.fragment.base.BaseFragment;
import com.altarel.rpplayer.ui.fragment.pc.ComputerFragment;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.listener.HomeListener;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.ui.zzz.ScreenObserver;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.DisplayUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.util.Verticalseekbar;
import com.altarel.rpplayer.view.CardProgressView;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPPlaybackSpeedDialog;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;
import com.altarel.rpplayer.view.snackbar.RPSnackBar;
import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.material.snackbar.Snackbar;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import cn.admobiletop.adsuyi.ad.ADSuyiNativeAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;
import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeExpressAdInfo;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdNativeStyle;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiAdSize;
import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiNativeAdListener;
import cn.admobiletop.adsuyi.util.ADSuyiAdUtil;
import cn.admobiletop.adsuyi.util.ADSuyiViewUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Full-screen local and streamed video player with portrait and landscape controllers, playlist
 * advance on completion, cast controls and transfer progress.
 * <p>
 * Plays a source locally in IjkVideoView, on a DLNA renderer via DLNAPlayer, or on a Cast receiver
 * via CastKits, and keeps the controller UI in step.
 */
@SuppressWarnings("deprecation")
public class NativePlayerActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    private final static String TAG = "NativePlayerActivity";
    /**
     * Created while the activity is constructed, which happens on the main thread, so posting to
     * it moves work onto the UI thread. Timer tasks, transfer listeners and Cast or DLNA callbacks
     * all use it because they may run on other threads.
     */
    private final Handler mHandler = new Handler();
    /**
     * Chooses which bottom controller bar updateControllersVisibility shows or hides. onCreate
     * sets it from the device's natural orientation and onConfigurationChanged sets it again on
     * every rotation.
     */
    private boolean isLandscapeMode = false;
    /**
     * When true, doShufflePlaylist is applied to the current index before each next, previous or
     * end-of-item advance. finish() sets it back to false.
     */
    private boolean isShuffleMode = false;
    private boolean isControllerVisible;        // flag of controllers
    /**
     * Time of the last ACTION_DOWN that toggled the controllers. onTouch treats another down
     * within 300 ms of it as a double tap.
     */
    private long mLastPressed;
    // active source URI,
    private String mPath;
    /***
     * PC or cloud content used
     */
    private MediaPlayerService.SourceContent mSource = null;
    //-----Player states-----//
    private PlaybackState mPlaybackState;
    //view
    private int mViewWidth;
    /**
     * Together with mViewWidth, holds the size of the view that was last touched. onTouch
     * refreshes both before the event reaches the gesture detector, so onScroll can turn finger
     * travel in pixels into a fraction of the view.
     */
    private int mViewHeight;

    /* Seek related variables */
    private int mVideoDuration; // In millisecond
    /**
     * Overlay text showing the pending gesture seek. It is visible only while a horizontal drag is
     * in progress.
     */
    private TextView mSeekTextView;
    private View mSeekLayout;
    /**
     * Horizontal seek gesture offset, as a fraction of the duration, clamped to -1..1 in onScroll.
     * It is turned into an actual seek only when the finger lifts with ACTION_UP.
     */
    private float mSeekPercent = 0.0f;
    /**
     * The gesture that the current drag controls. It is chosen on the first onScroll of a touch
     * and reset to NONE on up or cancel.
     */
    private GestureFlag mGestureFlag = GestureFlag.GESTURE_FLAG_NONE;
    /**
     * Set by onDown and cleared at the end of every onScroll. The gesture kind is therefore
     * decided once per touch, from its first scroll step, and then kept.
     */
    private boolean mGestureFirstScroll = false;
    /**
     * Repeating timer that refreshes the seek preview text during a seek gesture. Non-null only
     * while one is running.
     */
    private Timer mUpdateSeekTimer = null;

    /* bright related variables */
    private final static int MAX_BRIGHTNESS = 255;
    /**
     * Brightness overlay, shown only during a vertical drag that starts in the right part of the
     * view.
     */
    private View mBrightnessLayout;
    private ImageView mBrightImageMax;
    private ImageView mBrightImageMin;
    /**
     * Vertical bar on a 0..MAX_BRIGHTNESS scale. It mirrors the window brightness during a gesture
     * and, when the user drags it directly, sets that brightness.
     */
    private Verticalseekbar mBrightnessBar;
    /**
     * Window brightness on a 0..1 scale, captured when a brightness gesture starts. Each later
     * scroll step adds the gesture offset to this base, rather than to the previous step's value.
     */
    private float mBrightness = -1;

    /* volume related variables */
    private View mVolumeLayout;
    /**
     * Vertical volume bar on a scale 100 times the stream index, so stream index 7 shows as
     * progress 700.
     */
    private Verticalseekbar mVolumeBar;
    /**
     * Music stream volume times 100. It is captured in onCreate and again at the start of each
     * volume gesture, and the gesture adds its offset to this base.
     */
    private int currentVolume;

    /**
     * Static, so the value is shared by every instance of the activity; onCreate resets it. It is
     * set when the screen turns off during playback and cleared when the screen turns on.
     */
    private static Boolean isPausedByLockScreen = false;
    /**
     * Static. Set when Home is pressed during playback, so that onResume calls play() once and
     * then clears it.
     */
    private static Boolean isHomeExit = false;
    private AudioManager audioManager;
    /**
     * Maximum music stream volume times 100, the same scale as currentVolume and the volume bar.
     */
    private int maxVolume;

    /**
     * Built lazily by initPlaybackSpeed or showPlaybackSpeedDialog. It is dismissed and set to
     * null on a configuration change, so the next use builds a fresh one for the new layout.
     */
    private RPPlaybackSpeedDialog mPlaybackSpeedDialog;
    /**
     * Options menu attached to the more-options button. Its listener, set in bindUI, reports
     * pause, play, delete, transfer and cast requests back to this screen.
     */
    private MoreOptionsMenu mOptionMenu = null;
    /**
     * Bottom controller bar of the portrait layout. In landscape it is kept invisible while the
     * landscape bar is used instead.
     */
    private View mControllerBottomView;
    /**
     * Bottom controller bar of the landscape layout. It stays null until a landscape layout has
     * been bound, which is why portrait code checks it before use.
     */
    private View mControllerBottomLandscapeView;
    private Timer mPauseViewTimer;
    /**
     * Null until a DLNA device is picked or a DLNA session from an earlier screen is resumed.
     * While its isInPlayback() is true, play, pause, seek and position queries go to it instead of
     * the local view.
     */
    private DLNAPlayer mDlnaPlayer;
    /**
     * Binds the Cast-twin controls to the Cast session. Its isActive() result is the test used
     * throughout the class for whether Cast controls playback. The Cast connect callback replaces
     * it with a new instance, and the disconnect callback disposes it.
     */
    private UIMediaController mUiMediaController;
    /**
     * Cast play/pause button, bound by initCastUi. When it is visible, a double tap on the video
     * clicks it.
     */
    private ImageView mCastPlayPause;
    /**
     * Loop button of the current orientation. Its icon follows whatever looping state the loop
     * handler or updateUIConfigurationChanged last applied.
     */
    private ImageView mPlayLoop;
    private ImageView mPlayShuffle;
    /**
     * Container for the native ad. updatePlayButton opens it on pause and hides it again on play.
     */
    private RelativeLayout mAdLayout;

    /**
     * Token of the latest cloud URL request. mUrlReceiver ignores any reply that carries another
     * token, so after a retry a late answer to the old request cannot start playback. It is 0 when
     * no request is pending.
     */
    private long mAheadToken = 0;

    /**
     * Set when the cloud URL reply has no URL. While it is set, the play/pause button sends a new
     * URL request instead of toggling playback.
     */
    private boolean mCloudResolveFail = false;

    //motion event
    private GestureDetector mGestureDetector;
    /**
     * Fractions of the view width. A vertical drag that starts right of 60% of the width controls
     * brightness, one that starts left of 40% controls volume, and one in the middle band controls
     * neither.
     */
    private static float mRightBoundary = 0.6f;
    private static float mLeftBoundary = 0.4f;

    /**
     * State shown by the controls. mPlaybackState holds the last value given to uiSwitchState;
     * Home, screen-off and a ringing call pause playback only when it is PLAYING.
     */
    public enum PlaybackState {
        PLAYING,    // playing an item
        PAUSED,     // playback paused
        BUFFERING,  // waiting for content
        /**
         * Drawn like PAUSED by updatePlayButton. It is used when a cloud URL could not be resolved
         * and nothing is loaded.
         */
        IDLE
    }

    /**
     * Leaves the player without quitting the service, so finish() keeps the service player and
     * sets it to loop for background playback. If a download for sharing is still running, the
     * user is asked first, and choosing yes clicks this handler again.
     */
    private View.OnClickListener mArrowDownHandler = new View.OnClickListener() {
        public void onClick(View v) {

            if (waitShareDownloadComplete(false)) {
                return;
            }

            // release the service's media player while a cast session is active
            if (mUiMediaController.isActive()) {
                MediaPlayerService.setMediaPlayer(null);
            }
            stopSeekBarTimer();
            finish();
        }
    };

    /**
     * Pauses local playback when Home is pressed, but leaves a running DLNA session playing.
     * isHomeExit is set in both cases, so onResume calls play() on whichever route is in use.
     */
    HomeListener.OnHomePressedListener mOnHomePressedListener = new HomeListener.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            if (PlaybackState.PLAYING == mPlaybackState) {
                if (mDlnaPlayer == null || !mDlnaPlayer.isInPlayback()) {
                    pause();
                }
                isHomeExit = true;
            }
        }

        @Override
        public void onHomeLongPressed() {
        }
    };

    /**
     * Pauses playback when the screen goes off during playback, except in a DLNA session, where
     * the renderer keeps playing. Turning the screen back on only clears the flag; playback does
     * not resume.
     */
    ScreenObserver.ScreenStateListener mScreenOnOffListener = new ScreenObserver.ScreenStateListener() {
        @Override
        public void onScreenOn() {
            if (isPausedByLockScreen) isPausedByLockScreen = false;
        }

        @Override
        public void onScreenOff() {
            if (PlaybackState.PLAYING == mPlaybackState) {
                LogUtil.d(TAG, "[Listener] for onScreenOff, do pause");
                isPausedByLockScreen = true;
                if (mDlnaPlayer == null || !mDlnaPlayer.isInPlayback()) {
                    pause();
                }
            }
        }

        public void onUserPresent() {
        }

    };

    /**
     * Receives the result of doCloudPlaybackRequest as a local broadcast. A valid URL is checked
     * by checkCellarPlaybackPermit and then played. An empty URL clears mPath, shows the IDLE
     * state and an error dialog, and sets mCloudResolveFail so that play/pause retries the
     * request.
     */
    BroadcastReceiver mUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the resolved-URL action is handled. registerUrlReceiver registers for no other
            // action, so this check guards the getStringExtra calls below.
            if (intent.getAction().equalsIgnoreCase("nativeplayer.url.resolved")) {
                String url = intent.getStringExtra("nativeplayer.url.str");
                long token = intent.getLongExtra("nativeplayer.wait.token", 0L);
                LogUtil.d(TAG, "cloud get token:" + token + "saved:" + mAheadToken + " url:" + url);
                // only handle the reply to the latest request
                if (token == mAheadToken) {
                    if (StringUtil.isStringValid(url)) {
                        mCloudResolveFail = false;
                        checkCellarPlaybackPermit(url);
                    } else {
                        int code = intent.getIntExtra("nativeplayer.url.code", 0);
                        String errorMsg = intent.getStringExtra("nativeplayer.url.errormsg");
                        LogUtil.d(TAG, "cloud get playback URL failed code=" + code + " msg:" + errorMsg);
                        // Cleared so that code reading mPath later, such as the completion handler
                        // or updateTransferStatus, does not act on the path of an earlier item.
                        mPath = "";
                        mCloudResolveFail = true;
                        uiSwitchState(PlaybackState.IDLE);
                        showHttpErrorDialog(code, errorMsg);
                    }
                }
            }
        }
    };

    /**
     * The volume changes only when the drag ends. The bar's 100-times scale is divided back to a
     * stream index, so progress 750 sets index 7.
     */
    Verticalseekbar.OnSeekBarChangeListener volumeOnSeekBarChangeListener = new Verticalseekbar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(Verticalseekbar seekBar) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress() / 100, 0);
        }

        @Override
        public void onProgressChanged(Verticalseekbar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(Verticalseekbar seekBar) {
        }
    };

    /**
     * Applies the dragged value, on a 0..255 scale, to the window brightness through
     * changeAppBrightness when the drag ends.
     */
    Verticalseekbar.OnSeekBarChangeListener brightnessOnSeekBarChangeListener = new Verticalseekbar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(Verticalseekbar seekBar) {
            int progress = seekBar.getProgress();
            LogUtil.d(TAG, "onStopTrackingTouch " + progress);
            changeAppBrightness(NativePlayerActivity.this, progress);
        }

        @Override
        public void onProgressChanged(Verticalseekbar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(Verticalseekbar seekBar) {
        }
    };

    private void stopPauseViewTimer() {
        if (mPauseViewTimer != null) {
            mPauseViewTimer.cancel();
        }
    }

    /**
     * The seek bar's maximum is the duration in milliseconds, so its progress is a position in
     * milliseconds. Seeking only on release sends one seek per drag instead of one per movement,
     * and restarting the hide timer keeps the controls on screen.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int seekPos = seekBar.getProgress();
        seekTo(seekPos);

        startControllersTimer();
    }

    /**
     * Handles raw touches on the video and on the controller layer. A down within 300 ms of the
     * last toggle counts as a double tap and clicks the Cast play/pause button if it is shown. Any
     * other down toggles the controllers and, when they appear, starts the 5 s hide timer. Every
     * event is then passed to mGestureDetector, which calls onDown and onScroll here.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A double tap does not update mLastPressed. Example: a down at t=1000 toggles and
                // stores 1000; a down at 1250 meets 1000 + 300 > 1250 and is a double tap; a third
                // at 1290 is a double tap as well.
                if (mLastPressed + 300 > System.currentTimeMillis()) {
                    if (mCastPlayPause.getVisibility() == View.VISIBLE) {
                        mCastPlayPause.callOnClick();
                    }
                } else {
                    mLastPressed = System.currentTimeMillis();
                    if (isControllerVisible) {
                        isControllerVisible = false;
                    } else {
                        isControllerVisible = true;
                        startControllersTimer();
                    }
                    updateControllersVisibility(isControllerVisible);
                }
                break;
            // Lifting the finger ends any gesture, and so does a cancel. The overlays are hidden,
            // and only a seek gesture that was lifted applies its offset.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBrightnessLayout.setVisibility(View.GONE);
                mVolumeLayout.setVisibility(View.GONE);
                mSeekLayout.setVisibility(View.GONE);
                stopUpdateSeekTextTimer();
                if (GestureFlag.GESTURE_FLAG_PROGRESS == mGestureFlag
                        && event.getAction() == MotionEvent.ACTION_UP) {
                    // Uses the position at the moment of lifting, not at the start of the drag.
                    // Example: duration 600000 ms, mSeekPercent 0.25 and position 100000 give
                    // 150000 + 100000 = 250000. A sum past the duration is clamped to it, and one
                    // below zero to 0.
                    int gestureSeekDuration = Math.max(0,
                            Math.min((int) (mVideoDuration * mSeekPercent + 0.5f)
                                    + getCurrentPosition(), mVideoDuration));
                    seekTo(gestureSeekDuration);
                }
                mGestureFlag = GestureFlag.GESTURE_FLAG_NONE;
                break;
        }
        // Stored on every event, including the first down, so the first onScroll of a touch
        // already has the size of the touched view.
        mViewWidth = v.getWidth();
        mViewHeight = v.getHeight();
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The volume keys step the music stream directly, with the system volume UI and a feedback
     * sound, and the event is consumed. All other keys get the default handling, Back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI
                        | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
                        | AudioManager.FLAG_PLAY_SOUND);
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Marks the next onScroll as the first of this touch, which is where the gesture kind is
     * chosen.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        mGestureFirstScroll = true;
        return false;
    }

    /**
     * Kinds of drag that onScroll can control. Only one is active at a time, and it is chosen per
     * touch.
     */
    enum GestureFlag {
        GESTURE_FLAG_NONE, //无
        GESTURE_FLAG_BRIGHT, //亮度
        GESTURE_FLAG_PROGRESS, //进度
        GESTURE_FLAG_VOLUME//声音
    }

    /**
     * Chooses the gesture on the first scroll of a touch, from the direction of that step and the
     * x position where the touch began. On each later step the effect is recomputed from the total
     * travel since the down event, not by adding up steps. Seek only updates the preview text;
     * volume and brightness change as the finger moves.
     */
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        // 当一个第一个手指按下，记录一些辅助信息
        float oldX = event1.getX(), oldY = event1.getY();
        // Both events in the view's own coordinates, so the view's place on the screen drops out.
        int y = (int) event2.getY();
        if (mGestureFirstScroll) {
            // A mostly horizontal first step selects seek wherever the touch began. A mostly
            // vertical one selects brightness or volume depending on the start column. Example:
            // distanceX 12 and distanceY 5 select seek.
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                //Seek
                mSeekLayout.setVisibility(View.VISIBLE);
                mVolumeLayout.setVisibility(View.GONE);
                mBrightnessLayout.setVisibility(View.GONE);
                mGestureFlag = GestureFlag.GESTURE_FLAG_PROGRESS;
                startUpdateSeekTextTimer();
            } else {
                if (oldX > mViewWidth * mRightBoundary) {
                    mVolumeLayout.setVisibility(View.GONE);
                    mBrightnessLayout.setVisibility(View.VISIBLE);
                    //亮度
                    mBrightness = getWindow().getAttributes().screenBrightness;
                    // mBrightness has just been read from the window's own brightness override.
                    // onCreate sets that override from the system value, so the gesture starts
                    // from the current on-screen level.
                    mBrightnessBar.setProgress((int) (mBrightness * MAX_BRIGHTNESS));
                    mGestureFlag = GestureFlag.GESTURE_FLAG_BRIGHT;
                } else if (oldX < mViewWidth * mLeftBoundary) {
                    mBrightnessLayout.setVisibility(View.GONE);
                    mVolumeLayout.setVisibility(View.VISIBLE);
                    //声音
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100;
                    // The bar starts at the stream's current volume, on the 100-times scale, so
                    // the drag adds to what the user hears now.
                    mVolumeBar.setProgress(currentVolume);
                    mGestureFlag = GestureFlag.GESTURE_FLAG_VOLUME;
                }
            }
        }
        if (GestureFlag.GESTURE_FLAG_PROGRESS == mGestureFlag) {
            // Dragging across 80% of the view width equals the whole duration. Example: on a 540
            // px wide view, a 216 px drag right gives 216 / 540 / 0.8 = 0.5, half the duration
            // forward. The clamp keeps the offset within one full duration either way.
            mSeekPercent = (event2.getX() - oldX) / mViewWidth / 0.8f;
            mSeekPercent = Math.max(Math.min(mSeekPercent, 1.0f), -1.0f);
            updateGestureSeekText(mSeekPercent);
        }

        if (mGestureFlag == GestureFlag.GESTURE_FLAG_VOLUME) {
            float norm = 0.7f;
            // Volume changes only on steps that are themselves mostly vertical, so sideways wobble
            // in the middle of a drag leaves the volume alone.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                //音量
                float percent = (float) (oldY - y) / mViewHeight / norm;
                // Moving up (oldY > y) raises the volume, and travel over 70% of the height covers
                // the full range. Example: height 1000 and the finger 350 px higher give 0.5; with
                // maxVolume 1500 and currentVolume 500, v = 500 + 750 = 1250, index 12.
                int v = (int) (currentVolume + (percent * maxVolume));
                v = Math.max(0, Math.min(maxVolume, v));
                mVolumeBar.setProgress(v);
                int index = v / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            }
        } else if (mGestureFlag == GestureFlag.GESTURE_FLAG_BRIGHT) {
            // Same 70%-of-height scale, added to the 0..1 brightness captured at the start.
            // Example: start 0.4 and the finger 140 px higher on a 1000 px view give 0.4 + 0.2 =
            // 0.6. The floor of 0.01 keeps the value above zero.
            float percent = (float) (oldY - y) / mViewHeight / 0.7f;
            float brightness = mBrightness + percent;
            if (brightness > 1.0f) {
                brightness = 1.0f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            } // 变更系统亮度
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);

            //更新显示亮度
            int index = (int) (brightness * MAX_BRIGHTNESS);
            mBrightnessBar.setProgress(index);
            // Highlights the icon at the end the value is near, on the bar's 0..255 scale: the min
            // icon below 6, the max icon above 249, and neither in between.
            if (6 > index) {
                mBrightImageMin.setAlpha(1f);
                mBrightImageMax.setAlpha(0.5f);
            } else if (249 < index) {
                mBrightImageMax.setAlpha(1f);
                mBrightImageMin.setAlpha(0.5f);
            } else {
                mBrightImageMin.setAlpha(0.5f);
                mBrightImageMax.setAlpha(0.5f);
            }
        }

        // Cleared after every step, so only the first step of a touch chooses the gesture.
        mGestureFirstScroll = false;
        return true;
    }

    /**
     * Shows the pending seek as a signed offset followed by the target time in parentheses. The
     * offset is clamped so the target stays within 0..duration. Example: at position 60000 of
     * 600000, a percent of -0.5 gives -300000, clamped to -60000, with target 0.
     */
    private String updateGestureSeekText(float seekPercent) {
        int gestureSeekDuration = (int) (mVideoDuration * seekPercent + 0.5f);
        int currentPosition = getCurrentPosition();
        gestureSeekDuration = Math.max(-currentPosition, Math.min(mVideoDuration - currentPosition, gestureSeekDuration));

        String text = (gestureSeekDuration > 0 ? "+" : "-")
                + StringUtil.formatTimeSignature(Math.abs(gestureSeekDuration)) + " (";
        text += StringUtil.formatTimeSignature(Math.max(Math.min(mVideoDuration, currentPosition + gestureSeekDuration), 0));
        text += ")";
        mSeekTextView.setText(text);
        return text;
    }

    /**
     * Refreshes the preview once a second while the finger holds still, because the current
     * position keeps moving underneath the preview. Any earlier timer is cancelled first so only
     * one runs, and the text is set through mHandler because Timer tasks run on their own thread.
     */
    private void startUpdateSeekTextTimer() {
        if (mUpdateSeekTimer != null) {
            mUpdateSeekTimer.cancel();
        }
        mUpdateSeekTimer = new Timer();
        mUpdateSeekTimer.schedule(new TimerTask() {
            public void run() {
                mHandler.post(() -> updateGestureSeekText(mSeekPercent));
            }
        }, 100L, 1000L);
    }

    /**
     * Cancels and forgets the preview timer; a later gesture starts a new one.
     */
    private void stopUpdateSeekTextTimer() {
        if (mUpdateSeekTimer != null) {
            mUpdateSeekTimer.cancel();
            mUpdateSeekTimer = null;
        }
    }

    /**
     * Rebinds the shared controller fields to the views of the new orientation, then restores
     * their visibility and state. It also reloads the ad at the new width, recomputes the surface
     * size, and dismisses dialogs that were built for the old layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.i(TAG, "onConfigurationChanged");

        // Reads the orientation from the current resources rather than from newConfig.
        Configuration c = getResources().getConfiguration();
        if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtil.d(TAG, "for lanscape");
            isLandscapeMode = true;
            startupInLandscapeLayout();
            initLandscapeVideoController();
            mControllerBottomLandscapeView.setVisibility(isControllerVisible ?
                    View.VISIBLE : View.INVISIBLE);
            mControllerBottomView.setVisibility(View.INVISIBLE);
        } else if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LogUtil.d(TAG, "for portrait");
            isLandscapeMode = false;
            startupInPortraitLayout();
            initPortraitVideoController();
            mControllerBottomView.setVisibility(isControllerVisible ?
                    View.VISIBLE : View.INVISIBLE);
            if (mControllerBottomLandscapeView != null) {
                mControllerBottomLandscapeView.setVisibility(View.INVISIBLE);
            }
        }

        // An ad on screen is removed, and after the reload below its replacement appears as soon
        // as it arrives, sized for the new width. A hidden ad is only fetched in advance.
        if (View.VISIBLE == mAdLayout.getVisibility()) {
            closeAd();
        }

        loadAd(View.VISIBLE == mAdLayout.getVisibility());

        /* update UI state because of configuration changed */
        updateUIConfigurationChanged();

        //force resize of surface
        changeSurfaceSize();
        if (mOptionMenu != null) {
            mOptionMenu.dismissDialogs();
        }
        if (mPlaybackSpeedDialog != null) {
            mPlaybackSpeedDialog.dismiss();
            mPlaybackSpeedDialog = null;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Restores the play/pause, loop and shuffle icons from the service player after new controller
     * views have been bound. It does nothing when the service holds no player, which is the case
     * while casting.
     */
    public void updateUIConfigurationChanged() {
        IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                updatePlayButton(PlaybackState.PLAYING);
            } else {
                updatePlayButton(PlaybackState.PAUSED);
            }

            mPlayLoop.setImageResource(mediaPlayer.isLooping() ?
                    R.drawable.ic_replay_24 : R.drawable.ic_notreplay_24);
            mPlayShuffle.setImageResource(isShuffleMode ?
                    R.drawable.ic_shuffle_24 : R.drawable.ic_notshuffle_24);

            // Only local items have a playlist, so the previous and next buttons show their
            // disabled icons for PC and cloud items.
            if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
                disablePreviousNextButton();
            }
        }
    }

    /**
     * Set when the service is stopped on purpose. finish() then releases the player instead of
     * keeping it, and adds the force flag to the result.
     */
    private boolean isQuitService = false;
    /**
     * Set when a ringing call pauses playback; call-idle clears it without resuming.
     */
    private boolean isPausedByRingCall;
    /**
     * Result flags collected during the session and reported by finish(): a delete from the
     * options menu, a finished download, and a finished cloud upload.
     */
    private boolean isDeleteUpdate = false;
    private boolean isDownloadUpdate = false;
    private boolean isUploadUpdate = false;
    /**
     * Set by both error dialogs. Once set, the completion handler returns at once, so a failed
     * item does not move the playlist on. Only onCreate clears it.
     */
    private boolean bError = false;

    /**
     * Static and true from onCreate until finish(). startLocalVideoPlayer(Context, …) starts the
     * activity without asking for a result while it is true.
     */
    private static boolean mIsRunning = false;

    private IjkVideoView mVideoView;

    /**
     * Size of the source video in pixels, 1920x1080 until onPrepared or a recovered player reports
     * real values. changeSurfaceSize uses their ratio.
     */
    private int mVideoWidth = 1920, mVideoHeight = 1080;

    private HomeListener mHomeWatcher;
    private ScreenObserver mScreenListener;

    /**
     * Transfer status card for the current item. updateTransferStatus and the transfer listeners
     * show or hide it.
     */
    private CardProgressView mTransferProgressView;
    // set when the player was stopped on exit; playLocal then skips
    // seeking to the resume offset
    private boolean mStopPlayerWhenExit = false;

    // DLNA cast setup
    private CastKits mCastKits;
    /**
     * Cast route button. Whether it is enabled is the test for whether Cast devices are available,
     * and other controls open it with performClick.
     */
    private MediaRouteButton mRouteButton;
    /**
     * Shared DLNA manager, which keeps the current device and player beyond this screen so that a
     * later screen can resume the session.
     */
    private DLNAManager mDlnaManager;
    private ImageButton mDlnaTvButton;

    /**
     * Set when the DLNA renderer finishes an item that is not looping. The play/pause button then
     * casts the item again instead of resuming.
     */
    private boolean mDlnaPlaybackComplete = false;
    private Timer mTransferStatusTimer = null;
    /**
     * Latest transfer percentage, 0..100. Transfer listener threads write it and the refresh timer
     * reads it once a second.
     */
    private float mTransferProgress = 0.0f;

    /**
     * Sets up everything processIntent depends on: Cast and DLNA hookups, views through bindUI,
     * Home and screen listeners, volume and brightness controls, the gesture detector, the URL
     * receiver and the player callbacks. processIntent runs last because it starts playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nativeplayer);

        mIsRunning = true;

        isLandscapeMode = false;
        // In landscape, bindUI binds the landscape controllers from the start instead of the
        // portrait ones.
        if (DisplayUtil.getScreenNaturalOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            isLandscapeMode = true;
        }

        // Singleton source description that the static start helpers fill before launching this
        // activity.
        mSource = MediaPlayerService.SourceContent.getInstance();
        mCastKits = CastKits.getInstance(getApplicationContext());
        addCastCallback();

        mRouteButton = findViewById(R.id.btn_player_cast);
        CastButtonFactory.setUpMediaRouteButton(this, mRouteButton);
        mUiMediaController = new UIMediaController(this);

        // finish() turns Cast looping on for background playback, so each new screen starts with
        // it off.
        mCastKits.setLooping(false); // default is not looping

        // DLNA settings
        mDlnaTvButton = findViewById(R.id.btn_tv);
        mDlnaManager = DLNAManager.getInstance();
        mDlnaManager.init(this);
        // Manager-level connect and disconnect events are only logged. The DLNA player's own
        // connect listener is what starts casting.
        mDlnaManager.registerStateCallback(new DLNAStateCallback() {
            @Override
            public void onConnected() {
                LogUtil.w(TAG, "DLNA player from manager onConnect");
            }
            @Override
            public void onDisconnected() {
                LogUtil.w(TAG, "DLNA player from manager onDisconnect");
            }
        });
        mDlnaPlayer = null;
        // The icon shows a DLNA device that was already connected before this screen opened.
        if (mDlnaManager.isConnected()) {
            mDlnaTvButton.setImageResource(R.drawable.ic_baseline_connected_tv_24);
        }
        // Opens the DLNA device picker. Picking the device that is already connected changes
        // nothing. Picking another one connects both the manager and a DLNA player, and the
        // player's onConnect then starts casting.
        mDlnaTvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DlnaSelectDeviceDialog dlg = new DlnaSelectDeviceDialog(NativePlayerActivity.this);
                dlg.setSelectedListener((deviceInfo) -> {
                LogUtil.d(TAG, "DLNA player select device:" + deviceInfo.getName());
                // Devices are compared through their underlying device objects, so a new wrapper
                // for the current device still counts as the same one.
                if (mDlnaManager.getCurrentDevice() != null && deviceInfo.getDevice().equals(mDlnaManager.getCurrentDevice().getDevice())) {
                    return;
                }
                if (mDlnaManager != null) {
                    mDlnaManager.connect(deviceInfo);
                }

                createDlnaPlayer();
                if (mDlnaPlayer != null) {
                    mDlnaPlayer.connect(deviceInfo);
                }
                });
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // When the picker closes, the branches are tried in order. A connected
                        // device only updates the icon. With no device and no local player the
                        // service quits. With no device, a local player and no DLNA player, local
                        // playback resumes. Otherwise a DLNA player exists without a device, so it
                        // is stopped and the service quits.
                        if (mDlnaManager.isConnected()) {
                            mDlnaTvButton.setImageResource(R.drawable.ic_baseline_connected_tv_24);
                        } else if (MediaPlayerService.getMediaPlayer() == null) {
                            LogUtil.i(TAG, "dlna no device, no local player, exit");
                            if (mDlnaPlayer != null) {
                                mDlnaPlayer.stop(null);
                                mDlnaPlayer.destroy();
                            }
                            quitMediaService();
                        } else if (mDlnaPlayer == null) {
                            mDlnaManager.setPlayer(null);
                            play();
                            mDlnaTvButton.setImageResource(R.drawable.ic_baseline_tv_24);
                        } else {
                            LogUtil.i(TAG, "dlna no device, other case, exit");
                            if (mDlnaPlayer != null) {
                                mDlnaPlayer.stop(null);
                                mDlnaPlayer.destroy();
                            }
                            quitMediaService();
                        }
                    }
                });
                dlg.show();
            }
        });

        // bindUI must run before anything that touches the controller fields, including the
        // layout-specific startup methods it calls itself.
        bindUI();
        isControllerVisible = true;
        isPausedByRingCall = false;
        isQuitService = false;
        isDeleteUpdate = false;
        isDownloadUpdate = false;
        isUploadUpdate = false;
        // These two flags are static, so values left by an earlier instance are cleared here.
        isPausedByLockScreen = false;
        isHomeExit = false;
        bError = false;

        // Home presses and screen on/off go to the listeners above; onDestroy stops both watchers.
        mHomeWatcher = new HomeListener(this);
        mHomeWatcher.setOnHomePressedListener(mOnHomePressedListener);
        mHomeWatcher.startWatch();
        mScreenListener = new ScreenObserver(this);
        mScreenListener.requestScreenStateUpdate(mScreenOnOffListener);

        // Hardware volume keys adjust the music stream while this screen is in front, the same
        // stream the gestures change.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mVolumeLayout = findViewById(R.id.volume_ctrl);
        mVolumeBar = findViewById(R.id.volume_bar);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Volume figures are kept at 100 times the stream index so the vertical bar moves in finer
        // steps. Every write to the stream divides by 100 again.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100;
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100;
        mVolumeBar.setOnSeekBarChangeListener(volumeOnSeekBarChangeListener);
        mVolumeBar.setMax(maxVolume);
        mVolumeBar.setProgress(currentVolume);
        LogUtil.d(TAG, "onCreate, maxVolume: " + maxVolume + "currentVol " + currentVolume);

        mBrightnessLayout = findViewById(R.id.brightness_ctrl);
        mBrightnessBar = mBrightnessLayout.findViewById(R.id.brightness_bar);
        mBrightImageMin = findViewById(R.id.brightness_min);
        mBrightImageMax = findViewById(R.id.brightness_max);
        mBrightnessBar.setOnSeekBarChangeListener(brightnessOnSeekBarChangeListener);
        // Starts the window at the system brightness, 0..255, as an explicit override, so
        // brightness gestures begin from a real value. A reading of 0, which is also what
        // getSystemBrightness returns when the setting is missing, becomes 1 in
        // changeAppBrightness.
        if(mBrightnessBar!=null){
            mBrightnessBar.setMax(MAX_BRIGHTNESS);
            int cb = getSystemBrightness();
            LogUtil.d(TAG, "currentBrightness " + cb);
            mBrightnessBar.setProgress(cb);
            changeAppBrightness(NativePlayerActivity.this, cb);
        }
        mBrightImageMin.setAlpha(0.5f);
        mBrightImageMax.setAlpha(0.5f);

        // This activity is also the gesture listener, so the detector calls onDown and onScroll
        // above.
        mGestureDetector = new GestureDetector(this, this);
        mGestureDetector.setIsLongpressEnabled(true);

        this.mSeekLayout = this.findViewById(R.id.gesture_seek_layout);
        this.mSeekTextView = this.findViewById(R.id.gesture_seek_text);

        mAdLayout = findViewById(R.id.express_ad_layout);

        // The receiver is registered before processIntent can send a cloud URL request, so a quick
        // reply is not broadcast with nobody listening.
        registerUrlReceiver();
        addPrepareCallback();
        addPlayerEventCallback();
        processIntent();

        LogUtil.d(TAG, "onCreate");

        // Lets a transfer of this item that starts while the screen is open show its progress;
        // finish() and onDestroy register null to remove the listener.
        TransferCentre.getInstance(this).registerTaskStartListener(mTaskStartListener);
    }

    /**
     * Connects the DLNA player's events to this screen. A device connect starts casting through
     * toggleDlnaCast. Play and pause events update the buttons and the seek timer on the main
     * thread. Completion near the end of the item resets the saved position and, unless looping,
     * marks the item finished.
     */
    private void addDlnaPlayerCallback() {
        mDlnaPlayer.setConnectListener(new DLNADeviceConnectListener() {
            @Override
            public void onConnect(UpnpDeviceInfo deviceInfo, int ret) {
                LogUtil.w(TAG, "DLNA player onConnect");
                mDlnaTvButton.setImageResource(R.drawable.ic_baseline_connected_tv_24);
                // Casting starts only once the renderer has connected; the device picker itself
                // only asks for the connection.
                toggleDlnaCast();
            }

            @Override
            public void onDisconnect(UpnpDeviceInfo deviceInfo, int ret1, int ret2) {
                LogUtil.w(TAG, "DLNA player onDisconnect");
            }
        });

        mDlnaPlayer.setCallback(new CastKits.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();

                mHandler.post(() -> {
                    uiSwitchPlay();
                    restartSeekBarTimer();
                });
                LogUtil.d(TAG, "dlnaplayer onPlay invoked");
            }

            @Override
            public void onPause() {
                super.onPause();
                mHandler.post(() -> {
                    uiSwitchPause();
                    stopSeekBarTimer();
                });
                LogUtil.d(TAG, "dlnaplayer onPause invoked");
            }

            @Override
            public void onComplete() {
                super.onComplete();
                LogUtil.d(TAG, "dlna-cast playback complete");
                // A completion more than one second away from the known duration is not treated as
                // the end, and the controls just show paused. Example: duration 600000 and
                // position 590000 differ by 10000, so the event is ignored; at 599500 it is
                // accepted.
                int p = (int) mDlnaPlayer.getPosition();
                if (Math.abs(mVideoDuration - p) > 1000) {
                    LogUtil.d(TAG, "dlna-cast playback invalid complete pos=" + p + " dur=" + mVideoDuration);
                    mHandler.post(() -> updatePlayButton(PlaybackState.PAUSED));
                    return;
                }
                // The item finished, so the next play of it starts from 0.
                mSource.updatePlayPosition(0);
                mSource.setResumeOffset(0);
                if (!mDlnaPlayer.isLooping()) {
                    mDlnaPlaybackComplete = true;
                    mHandler.post(() -> updatePlayButton(PlaybackState.PAUSED));
                }
            }

            @Override
            public void onError() {
                super.onError();
            }
        });
    }

    /**
     * Decides how to play from the current intent and the shared source. Without a data URI, a
     * wait extra marks a cloud item whose URL still has to be fetched; otherwise a live Cast
     * session, a DLNA player or the service's existing player is reattached, and the screen
     * finishes if none exists. With a URI, casting is tried first, then local files play directly
     * and remote ones after the network check.
     */
    private void processIntent() {
        Intent intent = getIntent();
        String path = intent.getDataString();
        mStopPlayerWhenExit = getIntent().getBooleanExtra("stopPlayerWhenExit", false);
        // The image for this item, used by every branch that shows a picture instead of video.
        String lastCoverUrl = getDisplayThumbnail();

        if (path == null) {
            // The token that the URL reply must carry for mUrlReceiver to accept it.
            mAheadToken = getIntent().getLongExtra("nativeplayer.wait.token", 0);
            String ahead = getIntent().getStringExtra("nativeplayer.wait");
            IMediaPlayer mp = MediaPlayerService.getMediaPlayer();
            if (StringUtil.isStringValid(ahead)) {
                // A connected cast device takes priority. Clearing the token makes mUrlReceiver
                // ignore any URL reply meant for local playback.
                if (firstTryCast(lastCoverUrl, false)) {
                    mAheadToken = 0;
                } else {
                    showThumbnailView(ahead);
                    uiSwitchState(PlaybackState.BUFFERING);
                    // The service player is dropped before the cloud URL arrives, so the later
                    // playCloudPc starts from a clean player.
                    MediaPlayerService.setMediaPlayer(null, null);
                    doCloudPlaybackRequest(this, mSource, mAheadToken);
                }
            } else if (mCastKits.hasPlayer() && StringUtil.isStringValid(lastCoverUrl)) {
                LogUtil.d(TAG, "resume from castPlayer");
                showThumbnailView(lastCoverUrl);
                MediaPlayerService.setMediaPlayer(null);
                initCastUi();
            } else if ((mDlnaManager.getPlayer() != null) && StringUtil.isStringValid(lastCoverUrl)) {
                LogUtil.d(TAG, "resume from dlna-castPlayer");
                mDlnaPlayer = mDlnaManager.getPlayer();
                addDlnaPlayerCallback();
                mDlnaPlayer.setLooping(false);
                showThumbnailView(lastCoverUrl);
                MediaPlayerService.setMediaPlayer(null);
                mDlnaPlayer.play(null);
            } else if (mp != null) {
                LogUtil.i(TAG, "no path in intent, recover from existing player");
                String sourcePath = MediaPlayerService.getSource();
                mVideoView.attachPlayer(sourcePath);
                mPath = sourcePath;
                mp.setLooping(false);
                displayDurationTime();
                uiPlayPauseFromPlayer(mp.isPlaying());
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                changeSurfaceSize();
                startControllersTimer();
            } else {
                LogUtil.e(TAG, "no existing mediaplayer instance");
                finish();
            }
        } else {
            mPath = path;
            String extra = getIntent().getStringExtra("nativeplayer.cast.request");
            LogUtil.d(TAG, "flag check requestCast=" + extra);
            boolean needCast = StringUtil.isStringValid(extra);
            // With the cast extra set, firstTryCast takes over even when no device is connected,
            // so the URI is never played locally.
            if (!firstTryCast(lastCoverUrl, needCast)) {
                LogUtil.i(TAG, "create new player instance");
                // A launch from startLocalVideoPlayer(Context, …) replaces whatever player the
                // view held, and playLocal then skips the resume seek.
                if (mStopPlayerWhenExit) {
                    mVideoView.release(true);
                    playLocal(path);
                } else if (mSource.getCurrSourceType() == RPSourceType.LOCAL) {
                    playLocal(path);
                } else {
                    checkCellarPlaybackPermit(path);
                }
            }
        }

        // Applies the fit-parent aspect ratio after every intent, whichever playback branch ran.
        mVideoView.setAspectRatio(IjkVideoView.AR_ASPECT_FIT_PARENT);
        // The layout may not contain this button, hence the null check. Without an enabled Cast
        // route it shows the no-devices dialog, which does not quit the screen.
        ImageButton btnCast = findViewById(R.id.play_cast);
        if (btnCast != null) {
            btnCast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRouteButton.isEnabled()) {
                        mRouteButton.performClick();
                    } else {
                        showNoCastDevices(false);
                    }
                }
            });
        }

        // Repeated here because processIntent also runs again from onNewIntent, when the source
        // kind may have changed.
        if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
            disablePreviousNextButton();
        }

        LogUtil.d(TAG, "processIntent");

        // Rebuilds the transfer card for the item that is now playing.
        updateTransferStatus();
    }

    /**
     * setIntent is needed because processIntent reads getIntent(); without it the intent that
     * created the activity would be processed again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent();
    }

    /**
     * Shows the card with status text and progress for a running transfer, without a cancel icon.
     */
    private void showTransferProgressBar(String statusText) {
        mTransferProgressView.setShouldShowCancelIcon(false);
        mTransferProgressView.hideTransferProgress(false, false);
        mTransferProgressView.setTransferStatusText(statusText);
    }

    /**
     * At most one timer runs. Once a second it copies mTransferProgress, which listener threads
     * write, and posts the display update to the main thread.
     */
    private void startTransferUpdateTimer() {
        if (mTransferStatusTimer != null) {
            return;
        }
        mTransferStatusTimer = new Timer();
        mTransferStatusTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        float p = mTransferProgress;
                        mHandler.post(()->{
                            mTransferProgressView.setTransferPercentText("  " + (int)p + "%");
                            mTransferProgressView.setTransferProgress((int)p, false);
                        });
                    }
                }, 10, 1000);
    }

    /**
     * Looks for a running transfer of the current item: an upload of the local file, or a download
     * of the PC or cloud item. A running task gets its progress shown, a listener and the refresh
     * timer. Without one, a queued task shows a queued label with no percentage, and in the other
     * listed cases the card is hidden.
     */
    private void updateTransferStatus() {
        TransferManager transferManager = TransferManager.getInstance();
        DownloadTask download = null;
        UploadTask upload = null;

        switch (mSource.getCurrSourceType()) {
            case LOCAL:
                upload = TransferCentre.getInstance(this).getUploadTask(null, mPath);
                break;
            case PC:
                DevicePingEntity device = mSource.getDevicePingEntity();
                DeviceMediaInfo.MediaInfo item = mSource.getDeviceItem();
                download = transferManager.getPcDownloadTask(device.getInstanceId(), item);
                break;
            case CLOUD:
                download = transferManager.getCloudDownloadTask(mSource.getCloudItem().getMediaId());
                break;
            default:
                break;
        }

        // No running task, so the queues are checked next. A local item with no valid path hides
        // the card.
        if (download == null && upload == null) {
            TransferCentre tc = TransferCentre.getInstance(this);
            if (tc != null) {
                switch (mSource.getCurrSourceType()) {
                    case LOCAL:
                        if (StringUtil.isStringValid(mPath)) {
                            LogUtil.i(TAG, "updateTransferStatus local mPath: " + mPath);
                            if (tc.hasUploadInQueue(mPath)) {
                                showQueueProgress(true);
                            }
                        } else {
                            mTransferProgressView.setVisibility(View.GONE);
                        }
                        break;
                    case PC:
                        DevicePingEntity device = mSource.getDevicePingEntity();
                        DeviceMediaInfo.MediaInfo item = mSource.getDeviceItem();
                        if (tc.hasPcDownloadInQueue(device.getInstanceId(), item.getId())) {
                            showQueueProgress(false);
                        }
                        break;
                    case CLOUD:
                        if (tc.hasCloudDownloadInQueue(mSource.getCloudItem().getMediaId())) {
                            showQueueProgress(false);
                        }
                        break;
                    default:
                        mTransferProgressView.setVisibility(View.GONE);
                        break;
                }
            } else {
                mTransferProgressView.setVisibility(View.GONE);
            }
        } else {
            // A download is shown when both exist. The percentage is truncated, so 42.9 shows as
            // 42%.
            float p = 0;
            String statusText = "";
            if (download != null) {
                statusText = getString(R.string.downloading);
                p = download.getDownloadProgress();
            } else {
                statusText = getString(R.string.uploading);
                p = upload.getUploadProgress();
            }
            mTransferProgressView.setTransferPercentText("  " + (int)p + "%");
            mTransferProgressView.setTransferProgress((int)p, false);
            showTransferProgressBar(statusText);
            mTransferProgress = p;
            addTransferTaskCallback(download, upload);
            startTransferUpdateTimer();
        }
    }

    private ImageView mThumbView;

    /**
     * The error dialog currently shown, kept so a newer error can replace it and onDestroy can
     * cancel it.
     */
    private RPCheckMarkDialog mShowErrorDialog = null;
    /**
     * Tasks whose listeners are registered with TransferCentre. Each is cleared when its task
     * completes or fails, and when the listeners are removed.
     */
    private DownloadTask mDownloadTask = null;
    private UploadTask mUploadTask = null;

    // Playback speed setting:
    private float mSpeedValue = 1.0f;
    /**
     * Lets firstTryCast offer the DLNA device picker when no Cast route is available.
     */
    private boolean mIsDlnaEnabled = true;

    /**
     * Stops the progress refresh. startTransferUpdateTimer does nothing while a timer exists, so
     * this must run before it can start one again.
     */
    private void stopTransferUpdateTimer() {
        if (null != mTransferStatusTimer) {
            mTransferStatusTimer.cancel();
            mTransferStatusTimer = null;
        }
    }

    /**
     * Hides the card and stops its refresh timer, which would otherwise keep writing into the
     * hidden view.
     */
    private void hideTransferProgress() {
        LogUtil.d(TAG, "hideTransferProgress");
        stopTransferUpdateTimer();
        mTransferProgressView.setVisibility(View.GONE);
    }

    /**
     * A queued task has no progress yet, so the refresh timer is stopped and the card shows 0 with
     * an empty percentage.
     */
    private void showQueueProgress(boolean isUpload) {
        stopTransferUpdateTimer();
        mTransferProgressView.setVisibility(View.VISIBLE);
        mTransferProgressView.setShouldShowCancelIcon(false);
        mTransferProgressView.hideTransferProgress(false, false);
        if (isUpload) {
            mTransferProgressView.setTransferStatusText(getString(R.string.upload_queued));
        } else {
            mTransferProgressView.setTransferStatusText(getString(R.string.down_queued));
        }
        mTransferProgressView.setTransferPercentText("");
        mTransferProgressView.setTransferProgress(0, false);
    }

    /**
     * Unregisters by registering null listeners with TransferCentre; the tasks themselves keep
     * running.
     */
    private void removeTransferTaskCallback() {
        if (null != mDownloadTask || null != mUploadTask) {
            TransferCentre tc = TransferCentre.getInstance(this);
            if (null != mDownloadTask) {
                tc.registerDownloadStatusListener(null, null);
                mDownloadTask = null;
            }
            if (null != mUploadTask) {
                tc.registerUploadStatusListener(null, null);
                mUploadTask = null;
            }
        }
    }

    /**
     * Registers at most one download listener and one upload listener, replacing earlier ones.
     * Listener calls may come off the main thread, so view changes are posted, and progress only
     * writes mTransferProgress for the timer to show. Download progress arrives as a fraction and
     * is scaled by 100; upload progress is used as given.
     */
    private void addTransferTaskCallback(final DownloadTask downloading,
                                         final UploadTask uploading) {
        if (null != downloading || null != uploading) {
            removeTransferTaskCallback();

            TransferCentre tc = TransferCentre.getInstance(this);
            if (null != downloading) {
                DownloadTask.StatusListener listener = new DownloadTask.StatusListener() {

                    @Override
                    public void complete(DownloadTask task) {
                        mHandler.post(() -> hideTransferProgress());
                        isDownloadUpdate = true;
                        if (task == mDownloadTask) {
                            mDownloadTask = null;
                        }
                        // A download made for sharing opens the share sheet with the finished
                        // file.
                        if (task.isForShare()) {
                            Set<String> shareFiles = new HashSet<>();
                            shareFiles.add(task.getDownloadPath());
                            ShareController.shareWithPath(shareFiles,
                                    NativePlayerActivity.this);
                        }
                    }

                    @Override
                    public void error(DownloadTask task, final int msgId) {
                        mHandler.post(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                hideTransferProgress();
                                RPCheckMarkDialog alertDialog = new RPCheckMarkDialog(NativePlayerActivity.this,
                                        RPCheckMarkDialog.WARNING);
                                alertDialog.setMessage(getString(msgId));
                                alertDialog.show();
                            }
                        });
                        if (task == mDownloadTask) {
                            mDownloadTask = null;
                        }
                    }

                    @Override
                    public void progress(DownloadTask task, float progress) {
                        // Example: a progress of 0.37 is stored as 37.
                        mTransferProgress = progress * 100;
                    }
                };
                tc.registerDownloadStatusListener(listener, downloading);
                mDownloadTask = downloading;
            }

            if (null != uploading) {
                UploadTask.StatusListener listener = new UploadTask.StatusListener() {
                    @Override
                    public void complete(UploadTask task) {
                        mHandler.post(() -> hideTransferProgress());
                        if (task.isCloudUpload()) {
                            isUploadUpdate = true;
                        }
                        if (task == mUploadTask) {
                            mUploadTask = null;
                        }
                    }

                    @Override
                    public void error(UploadTask task, final int msgId) {
                        mHandler.post(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                hideTransferProgress();
                                RPCheckMarkDialog alertDialog = new RPCheckMarkDialog(NativePlayerActivity.this,
                                        RPCheckMarkDialog.WARNING);
                                alertDialog.setMessage(getString(msgId));
                                alertDialog.show();
                            }
                        });
                        if (task == mUploadTask) {
                            mUploadTask = null;
                        }
                    }

                    @Override
                    public void progress(UploadTask task, float progress) {
                        // Stored without scaling, unlike the download listener above.
                        mTransferProgress = progress;
                    }
                };
                tc.registerUploadStatusListener(listener, uploading);
                mUploadTask = uploading;
            }
        }
    }

    /**
     * Releases the view's player, stops the service and finishes. isQuitService makes finish()
     * take the quit path and add the force flag.
     */
    private void quitMediaService() {
        mVideoView.release(true);
        MediaPlayerService.intentToStop(this);
        isQuitService = true;
        finish();
    }

    /**
     * Check made before streaming a PC or cloud item. When Connectivity.isConnectedToMobile is
     * false, the prompt preference is off, or the user has already agreed, it plays at once;
     * otherwise it asks. Yes plays and stores the agreement, No or close quits the service, and
     * Back dismisses and plays anyway.
     */
    private void checkCellarPlaybackPermit(final String path) {
        if (!Connectivity.isConnectedToMobile(this)) {
            playCloudPc(path);
            return;
        }

        LogUtil.d(TAG, "works in cellar data, verify permission");

        if (!AppPref.getPref("VDS_PROMPT_WHEN_ON_CELLULAR", true)) {
            playCloudPc(path);
            return;
        }

        boolean skippedAlert = AppPref.getPref("SKIP_PROMPT_ON_CELLULAR", false);
        if (skippedAlert) {
            playCloudPc(path);
            return;
        }

        final RPAlertDialog alertDialog = new RPAlertDialog(this);
        alertDialog.setMessage(getString(R.string.usingcellularinternet));
        alertDialog.setTitle(getString(R.string.networkchanged));

        alertDialog.setPositiveButton(getString(R.string.yes), v -> {
            LogUtil.d(TAG, "checkCellarPlaybackPermit positive");
            alertDialog.dismiss();
            playCloudPc(path);
            // Stored, so later items on the same kind of connection skip the prompt.
            AppPref.setPref("SKIP_PROMPT_ON_CELLULAR", true);
        });

        View.OnClickListener negativeListener = v -> {
            LogUtil.d(TAG, "checkCellarPlaybackPermit negative/close");
            quitMediaService();
        };
        alertDialog.setNegativeButton(getString(R.string.no),
                negativeListener);
        alertDialog.setOnCloseButtonListener(negativeListener);

        // Returns false so the dialog still handles all keys itself, Back included.
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                LogUtil.d(TAG, "checkCellarPlaybackPermit keyback");
                dialog.dismiss();
                playCloudPc(path);
            }
            return false;
        });
        alertDialog.show();
    }

    /**
     * Same check for transfers, answered through the callback. No choice is stored, so the prompt
     * appears again next time, and Back counts as allow.
     */
    public static void checkCellularTransferPermission(Context context,
                                                       final PromptCallback callback, boolean toDownload) {
        if (!Connectivity.isConnectedToMobile(context)) {
            callback.allow();
            return;
        }

        LogUtil.d(TAG, "transfer in cellar data, verify permission");

        if (!AppPref.getPref("UPDW_PROMPT_WHEN_ON_CELLULAR", true)) {
            callback.allow();
            return;
        }

        final RPAlertDialog alertDialog = new RPAlertDialog(context);
        int msgId = toDownload ? R.string.usingcellular4download
                : R.string.usingcellular4upload;
        alertDialog.setMessage(context.getResources().getString(msgId));
        alertDialog.setTitle(context.getResources().getString(
                R.string.networkchanged));

        alertDialog.setPositiveButton(context.getResources().getString(
                R.string.yes), v -> {
            LogUtil.d(TAG, "checkCellularTransferPermission positive");
            alertDialog.dismiss();
            callback.allow();
        });
        alertDialog.setNegativeButton(context.getResources().getString(
                R.string.no), v -> {
            LogUtil.d(TAG, "checkCellularTransferPermission negative");
            callback.deny();
        });
        alertDialog.setOnCloseButtonListener(v -> {
            LogUtil.d(TAG, "checkCellularTransferPermission close");
            alertDialog.dismiss();
            callback.deny();
        });
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                LogUtil.d(TAG, "checkCellularTransferPermission keyback");
                alertDialog.dismiss();
                callback.allow();
            }
            return false;
        });
        alertDialog.show();
    }

    /**
     * Creates at most one DLNA player per screen, hooks its callbacks, and hands it to the manager
     * so a later screen can resume it.
     */
    private void createDlnaPlayer() {
        if (mDlnaPlayer == null) {
            mDlnaPlayer = new DLNAPlayer(this);
            addDlnaPlayerCallback();
            mDlnaManager.setPlayer(mDlnaPlayer);
        }
    }

    /**
     * Returns true when casting takes over, and the caller must then not start local playback.
     * Cast is tried before DLNA. With neither connected and connectFailedTips set, it waits 200 ms
     * and then opens the Cast route picker, the DLNA device picker, or a no-devices dialog, and it
     * still returns true.
     */
    private boolean firstTryCast(String path, boolean connectFailedTips) {
        if (mCastKits.isConnected()) {
            LogUtil.i(TAG, "use casting player");
            uiSwitchState(PlaybackState.BUFFERING);
            MediaPlayerService.setMediaPlayer(null);
            showThumbnailView(path);
            toggleCast();
            return true;
        } else if (mDlnaManager.isConnected()) {
            LogUtil.i(TAG, "use dlna-casting player");
            uiSwitchState(PlaybackState.BUFFERING);
            MediaPlayerService.setMediaPlayer(null);
            showThumbnailView(path);
            createDlnaPlayer();
            // A DLNA player created just now has no device yet. Connecting it leads to onConnect,
            // which calls toggleDlnaCast; a player that is already connected casts at once.
            if (mDlnaPlayer.getConnectedDevice() == null) {
                mDlnaPlayer.connect(mDlnaManager.getCurrentDevice());
            } else {
                toggleDlnaCast();
            }
            return true;
        } else if (connectFailedTips) {
            LogUtil.i(TAG, "wait cast device connection tips:" + connectFailedTips);
            showThumbnailView(path);
            MediaPlayerService.setMediaPlayer(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRouteButton.isEnabled()) {
                        mRouteButton.performClick();
                    } else if (mIsDlnaEnabled && mDlnaManager != null) {
                        createDlnaPlayer();
                        DlnaSelectDeviceDialog dlnaSelectDeviceDialog = new DlnaSelectDeviceDialog(NativePlayerActivity.this);
                        dlnaSelectDeviceDialog.setSelectedListener(castDevice -> {
                            LogUtil.d(TAG, "DLNA first select device:" + castDevice.getName());
                            mDlnaManager.connect(castDevice);
                            if (mDlnaPlayer != null) {
                                mDlnaPlayer.connect(castDevice);
                            }
                        });
                        dlnaSelectDeviceDialog.setCanceledOnTouchOutside(false);
                        // Closing the picker without choosing a device quits, because this path
                        // has no local playback to return to.
                        dlnaSelectDeviceDialog.setOnDismissListener(dialog -> {
                            if (!dlnaSelectDeviceDialog.isSelected()) {
                                quitMediaService();
                            }
                        });
                        dlnaSelectDeviceDialog.show();
                    } else {
                        LogUtil.d(TAG, "no cast devices in wifi");
                        showNoCastDevices(true);
                    }
                }
            }, 200);
            return true;
        }
        return false;
    }

    /**
     * With exitWhenDismiss, closing the dialog quits the service. Otherwise playback continues as
     * before.
     */
    private void showNoCastDevices(boolean exitWhenDismiss) {
        RPCheckMarkDialog alertDialog = new RPCheckMarkDialog(NativePlayerActivity.this,
                RPCheckMarkDialog.WARNING);
        alertDialog.setMessage(getString(R.string.cast_not_possible));
        if (exitWhenDismiss) {
            alertDialog.setOnDismissListener(dialog -> quitMediaService());
        }
        if (!isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }
    }

    /**
     * Hides the video surface and loads the image into the thumbnail view, with a placeholder on
     * failure. The load is skipped for a destroyed activity, for which Glide refuses to start a
     * load.
     */
    private void showThumbnailView(String thumbnailUrl) {
        mVideoView.setVisibility(View.INVISIBLE);
        mThumbView.setVisibility(View.VISIBLE);
        if (!isDestroyed()) {
            Glide.with(this)
                    .load(thumbnailUrl)
                    .error(R.drawable.ic_movie_dark)
                    .into(mThumbView);
        }
    }

    /**
     * The entry of the default playlist at the stored local index, or null when the index is out
     * of range, for example when the list is empty.
     */
    private RealVideoInfo getLocalRealVideoInfo() {
        try {
            return (RealVideoInfo) mSource.getDefaultPlayList().get(mSource.getLocalPlayIndex());
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Picks the image to show for the source kind. For a local item the media path itself is the
     * fallback, replaced by the library thumbnail when one exists.
     */
    private String getDisplayThumbnail() {
        String thumbnailUrl = "";
        switch (mSource.getCurrSourceType()) {
            case CLOUD: {
                thumbnailUrl = mSource.getCloudItem().getThumbnail();
                break;
            }
            case LOCAL: {
                // The media path is passed to Glide, so a local video is shown by a frame Glide
                // takes from the file.
                thumbnailUrl = MediaPlayerService.getSource();
                RealVideoInfo info = getLocalRealVideoInfo();
                if (null != info) {
                    String thumbnail = info.getThumbnail();
                    if (StringUtil.isStringValid(thumbnail)) {
                        thumbnailUrl = thumbnail;
                    }
                }
                break;
            }
            case PC: {
                thumbnailUrl = mSource.getDevicePingEntity().getThumbnail(
                        mSource.getDeviceItem());
                break;
            }
            default:
                break;
        }
        return thumbnailUrl;
    }

    /**
     * Chooses a player implementation from the file extension, gives the path to the view and
     * records the player type in the service. It then seeks to the stored resume offset, unless
     * the intent asked to stop the player on exit or the offset is not strictly inside (0,
     * duration).
     */
    private void playLocal(String path) {
        MediaPlayerService.setMediaPlayer(null, null);

        // player type: 1 = android media player, 2 = rmhd, 3 = ijk (rm/rmvb/rv)
        int type = 1;
        // Type 1 stays for files without an extension and for those not matched below.
        int index = path.lastIndexOf('.');
        if (-1 != index) {
            // Lower-cased, so .RMVB matches .rmvb. A path whose last dot is in a folder name ends
            // up with the default player.
            String suf = path.substring(index).toLowerCase();
            if (suf.equals(".rmhd")) {
                mVideoView.useRmhdPlayer();
                LogUtil.i(TAG, "play rmhd content");
                type = 2;
            } else if (suf.equals(".rm") || suf.equals(".rmvb")
                    || suf.equals(".rv")) {
                mVideoView.useIjkPlayer();
                LogUtil.i(TAG, "play rmvb/rm/rv content");
                type = 3;
            } else {
                mVideoView.useAndroidMediaPlayer();
                LogUtil.i(TAG, "play normal content with mediaplayer");
            }
        } else {
            LogUtil.d(TAG, path + ": no suffix find");
            mVideoView.useAndroidMediaPlayer();
        }

        mVideoView.setVideoPath(path);
        mPath = path;

        // Stored in the service so that whoever uses the player later knows which kind it is.
        MediaPlayerService.setPlayerType(type);

        if (mStopPlayerWhenExit) {
            return;
        }
        int resumeOffset = mSource.getResumeOffset();
        // Example: an offset of 120000 in a 600000 ms video seeks there; an offset of 0, or one at
        // or past the duration, starts from the beginning.
        if (resumeOffset > 0 && resumeOffset < mVideoDuration) {
            mVideoView.seekTo(resumeOffset);
        }
    }

    /**
     * Answer to checkCellularTransferPermission: allow when the user agrees or no prompt is
     * needed, deny on No or close.
     */
    public interface PromptCallback {
        void allow();

        void deny();
    }

    /**
     * Undoes the registrations and timers set up in onCreate and later. Listener removals that
     * finish() also does are repeated for the case where the activity is destroyed without
     * finish().
     */
    @Override
    protected void onDestroy() {

        if (null != mShowErrorDialog) {
            mShowErrorDialog.cancel();
            LogUtil.d(TAG, "onDestroy errorDialog");
            mShowErrorDialog = null;
        }
        // Dialogs are cancelled before super.onDestroy, while the window they belong to still
        // exists.
        super.onDestroy();
        TransferCentre.getInstance(this).registerTaskStartListener(null);
        removeTransferTaskCallback();
        stopTransferUpdateTimer();
        mHomeWatcher.stopWatch();
        stopSeekBarTimer();
        stopControllersTimer();
        stopPauseViewTimer();
        stopUpdateSeekTextTimer();
        mCastKits.release();
        unregisterUrlReceiver();
        MediaPlayerService.registerEventCallback("native", null);
        mScreenListener.stopScreenStateUpdate();
        releaseAd();
        LogUtil.d(TAG, "onDestroy");
    }

    /**
     * Every way out passes through here. It drops listeners, then either leaves the player to the
     * service for background playback or, when quitting, records the previous item and drops the
     * shared DLNA player. Finally it builds the result flags and reports the session.
     */
    @Override
    public void finish() {
        TransferCentre.getInstance(this).registerTaskStartListener(null);
        removeTransferTaskCallback();
        stopTransferUpdateTimer();

        MediaPlayerService.registerEventCallback("native", null);
        // Requested so the screen that returns comes back in portrait, whatever the player used.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (mDlnaPlayer != null) {
            mDlnaPlayer.setConnectListener(null);
            mDlnaPlayer.setCallback(null);
        }
        if (!isQuitService) {
            IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();
            // The player left in the service, and the Cast and DLNA players, are set to loop, so
            // background playback repeats the item. Listeners that point at this screen's views
            // are removed.
            if (null != mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnVideoSizeChangedListener(null);
            }
            mCastKits.setLooping(true);
            if (mDlnaPlayer != null) {
                mDlnaPlayer.setLooping(true);
            }
        } else {
            // Quitting: the current item is recorded as the previous one, and the manager forgets
            // the DLNA player so no later screen resumes it.
            MediaPlayerService.SourceContent source = MediaPlayerService
                    .SourceContent.getInstance();
            source.updatePreviousVideoInfo();
            mDlnaManager.setPlayer(null);
        }

        isShuffleMode = false;
        mVideoView.setOnInfoListener(null);
        mVideoView.setOnPreparedListener(null);
        mVideoView.setOnErrorListener(null);
        mVideoView.setOnCompletionListener(null);
        mCastKits.setCallback(null);
        // result flags telling the caller what changed during playback
        int flag = Constants.RESULT_BACKGROUND;
        if (isDeleteUpdate)
            flag |= 0x1005;

        if (isQuitService) {
            flag |= Constants.RESULT_BACKGROUND_FORCE;
        } else {
            // RESULT_BACKGROUND_CAST is only possible when the service keeps running and a Cast or
            // DLNA session is live.
            if (mUiMediaController.isActive() || mDlnaManager.isConnected()) {
                flag |= Constants.RESULT_BACKGROUND_CAST;
            }
        }
        // The download and upload flags come from the transfer listeners' completion calls during
        // this session.
        if (isDownloadUpdate)
            flag |= Constants.RESULT_BACKGROUND_DOWNLOAD;
        if (isUploadUpdate)
            flag |= Constants.RESULT_BACKGROUND_UPLOAD;

        // Releases the options menu's own resources; finish() runs once per screen, so this
        // happens once.
        mOptionMenu.uninit();
        setResult(flag);

        // Cleared here, not in onDestroy, so a launch that comes right after finish() already sees
        // the player as not running.
        mIsRunning = false;

        EventTracker.getInstance().reportPlayback(mSource.getCurrSourceType(),
                mSpeedValue);
        super.finish();
    }

    /**
     * Cast session events are listened to only while the screen is in front; onResume adds the
     * listener again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mCastKits.removeSessionListener();
        LogUtil.d(TAG, "onPause");
    }

    /**
     * Resumes after Home only if Home paused playback, then listens to Cast sessions again.
     */
    @Override
    protected void onResume() {
        if (isHomeExit) {
            isHomeExit = false;
            play();
        }
        mCastKits.addSessionListener();
        super.onResume();
    }

    /**
     * A running download for sharing asks first. Otherwise the default Back finishes, which like
     * arrow-down leaves the service running.
     */
    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");

        if (waitShareDownloadComplete(false))
            return;

        super.onBackPressed();
    }
    private TextView mTitle;
    private ProgressBar mLoadingView;
    private ImageButton mCenterPlayPauseButton;
    private SeekBar mSeekbar;
    /**
     * Each playback control has a local view and a Cast twin. updatePairViewVisibility shows one
     * of them and hides the other.
     */
    private SeekBar mCastSeekbar;
    private ImageView mPlayPause;
    private ImageView mPlayNext;
    private ImageView mMoreOptions;
    private ImageView mArrowDown;
    private ImageView mBtnClose;

    private ImageView mPlaybackSpeed;
    private ImageView mPlayPrevious;

    private ImageView mFastRewind;
    private ImageView mFastForward;
    private ImageView mCastFastRewind;
    private ImageView mCastFastForward;
    private ImageView mBtnLock;

    /** 主框架相关组件 **/
    private TextView mStartTime;
    private TextView mDurationTime;

    private View mControllerTopView;
    private View mControllerCenterView;
    private View mVideoFrameLayout;
    private View mVideoControllerLayout;

    /**
     * Token supplied by the options menu with a download or upload request; reset to -1 when the
     * item changes.
     */
    private long mTransferTaskToken = -1;

    /**
     * Headset play/pause presses, delivered as a paused flag; pause stops the hide timer and play
     * restarts it.
     */
    private HeadsetButtonReceiver.MediaButtonListener mMediaButtonListener;

    private View.OnClickListener mPlaybackSpeedHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPlaybackSpeedDialog();
            startControllersTimer();
        }
    };

    /**
     * Registers under the key "native" for events from MediaPlayerService; finish() and onDestroy
     * register null under the same key. A stop caused by losing audio focus is only logged, while
     * pause and headset unplug pause playback.
     */
    private void addPlayerEventCallback(){
        addMediabuttonCallback();

        MediaPlayerService.registerEventCallback("native",new MediaPlayerService.EventListener() {
            @Override
            public void stop() {
                LogUtil.w(TAG,"not respond audio focus lose in NativePlayer");
            }

            @Override
            public void play() {
                mHandler.post(() -> {
                    mVideoView.start();
                    uiSwitchPlay();
                });
            }

            @Override
            public void pause() {
                // pause_l rather than pause, so service events leave the controller hide timer
                // alone.
                pause_l();
            }

            @Override
            public void headsetPlugOut() {
                pause_l();
            }
        });
    }

    private void addMediabuttonCallback(){
        mMediaButtonListener = new HeadsetButtonReceiver.MediaButtonListener(){

            @Override
            public void onMediaButtonCall(boolean paused) {
                if(paused){
                    pause();
                }else{
                    play();
                }
            }
        };
        // Registered with the headset receiver.
        HeadsetButtonReceiver.registerMediaButtonListener(mMediaButtonListener);
    }

    /**
     * Finds the views shared by both orientations, then binds the controllers for the current one.
     * In landscape the portrait bottom bar is also looked up so it can be hidden.
     * onConfigurationChanged repeats the orientation-specific part.
     */
    private void bindUI() {
        // UI component bind
        mVideoView = findViewById(R.id.surface_view);
        mThumbView = findViewById(R.id.image_thumbnail);
        mTitle = findViewById(R.id.title);
        mLoadingView = findViewById(R.id.ProgressBar);

        mCenterPlayPauseButton = findViewById(R.id.play_pause_center);
        mCenterPlayPauseButton.setOnClickListener(mPlayPauseHandler);

        mVideoControllerLayout = findViewById(R.id.video_controller_layout);
        mMoreOptions = findViewById(R.id.more_options);
        mOptionMenu = new MoreOptionsMenu( this, mMoreOptions);
        mArrowDown = findViewById(R.id.arrow_down);
        mBtnClose = findViewById(R.id.btn_close);
        mTransferProgressView = findViewById(R.id.transfer_progress);

        //landScape or portrait both need to initialize them.
        mControllerTopView = findViewById(R.id.video_controller_top);

        mControllerCenterView = findViewById(R.id.video_controller_center);
        mVideoFrameLayout = findViewById(R.id.video_parent_portrait);
        mFastRewind = findViewById(R.id.play_backward);
        mFastForward = findViewById(R.id.play_fastward);
        mCastFastRewind = findViewById(R.id.play_ffbackward_cast);
        mCastFastForward = findViewById(R.id.play_fffastward_cast);

        // Both bottom bars live in one layout, so the unused one is hidden rather than removed.
        if (isLandscapeMode) {
            mControllerBottomView = findViewById(R.id.video_controller_bottom_portrait);
            mControllerBottomView.setVisibility(View.INVISIBLE);
            mControllerBottomLandscapeView = findViewById(R.id.video_controller_bottom_landscape);
            mControllerBottomLandscapeView.setVisibility(View.VISIBLE);
            startupInLandscapeLayout();
            initLandscapeVideoController();
        } else {
            startupInPortraitLayout();
            initPortraitVideoController();
        }

        mArrowDown.setOnClickListener(mArrowDownHandler);
        mMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show Popupmenu...
                if (mOptionMenu != null) {
                    mOptionMenu.show();
                }
                startControllersTimer();
            }
        });
        mBtnClose.setOnClickListener(mBtnCloseHandler);

        // Set on both layers, so a tap on the controller layer also toggles the controls and
        // starts gestures.
        mVideoView.setOnTouchListener(this);
        mVideoControllerLayout.setOnTouchListener(this);

        // power up the view for both landscape/portrait
        mVideoView.clearFocus();
        // mPlayPause has already been bound by the orientation startup above, which is why that
        // must run first.
        mPlayPause.requestFocus();

        // Each menu callback moves to the main thread through DispatchQueue.Main or mHandler
        // before it touches views. A download that comes with a task attaches its progress at
        // once; without a task, and for uploads, updateTransferStatus looks the transfer up.
        mOptionMenu.setListener(new MoreOptionsMenu.Listener() {

            @Override
            public void pause() {
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        NativePlayerActivity.this.pause();
                    }
                });

            }

            @Override
            public void play() {
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        NativePlayerActivity.this.play();
                    }
                });
            }

            @Override
            public void finish(boolean isDelete) {
                if(isDelete) {
                    isDeleteUpdate = true;
                }
                quitMediaService();
            }

            // A null task means the download was only queued; the token is kept and the card is
            // rebuilt from the queue state.
            @Override
            public void download(DownloadTask task, long token) {
                if (task == null) {
                    mTransferTaskToken = token;
                    DispatchQueue.Main.async(() -> updateTransferStatus());
                    return;
                }

                mHandler.post(() -> {
                    showTransferProgressBar(getString(R.string.downloading));
                    startTransferUpdateTimer();
                    addTransferTaskCallback(task, null);
                });
            }

            @Override
            public void upload(UploadTask task, long token) {
                mTransferTaskToken = token;
                DispatchQueue.Main.async(() -> updateTransferStatus());
            }

            @Override
            public void cast() {
                DispatchQueue.Main.async(() -> toggleCast());
            }
        });
    }

    /**
     * Installs the view's player callbacks. Buffering start and end drive the loading indicator.
     * Prepared starts playback unless Cast is active and applies duration, speed and video size.
     * Completion moves through the local playlist, and errors show the error dialog.
     */
    private void addPrepareCallback(){
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        uiSwitchState(PlaybackState.BUFFERING);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        uiPlayPauseFromPlayer(iMediaPlayer.isPlaying());
                        break;
                }
                return false;
            }
        });

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // With a Cast session active, the local player is prepared but not started, so
                // that only the receiver plays.
                if (!mUiMediaController.isActive()) {
                    iMediaPlayer.start();
                }

                uiSwitchPlay();
                startControllersTimer();
                // A newly prepared player does not loop; the loop button can turn it on again.
                iMediaPlayer.setLooping(false);
                LogUtil.i(TAG, "onPrepared callback");
                displayDurationTime();
                // Applies the speed the user picked, so a new item keeps it.
                setPlaybackSpeed(mSpeedValue);

                /* Set video source Width/Height if possible */
                int w = iMediaPlayer.getVideoWidth();
                int h = iMediaPlayer.getVideoHeight();
                // A player that cannot report a size keeps the earlier values, which are 1920x1080
                // for the first item.
                if( w > 0 && h > 0 ) {
                    mVideoWidth = w;
                    mVideoHeight = h;
                    changeSurfaceSize();
                }
                mVideoView.setAspectRatio(IjkVideoView.AR_ASPECT_FIT_PARENT);

                initPlaybackSpeed();
                showCastToast();
            }
        });

        // Streams (http or https paths) only pause at the end. For local items the saved position
        // is reset; then, unless looping, playback moves to the next index, wrapping to 0 after
        // the last. Shuffle reorders from the current index first.
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                if (bError) {
                    return;
                }

                // Remote items are not part of the local playlist, so there is nothing to move on
                // to.
                if (mPath.startsWith("http://") || mPath.startsWith("https://")) {
                    if (!iMediaPlayer.isLooping()) {
                        pause();
                    }

                    return;
                }

                mSource.updatePlayPosition(0);
                mSource.setResumeOffset(0);
                if (iMediaPlayer.isLooping()) {
                    return;
                }

                int index = mSource.getLocalPlayIndex();

                if (isShuffleMode) {
                    mSource.doShufflePlaylist(index);
                }

                // get next index
                int list_count = mSource.getDefaultPlayList().size();
                // Example: index 4 in a list of 5 wraps to 0, and index 1 goes to 2.
                int next_index = (index < list_count - 1) ? index + 1 : 0;

                playNext(next_index);
            }
        });

        // Returning true reports the error as handled, so no second error handling follows.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LogUtil.e(TAG, "onError happened in NativePlayerActivity " + what + " " + extra);
                showErrorDialog();
                return true;
            }
        });

    }

    /**
     * Sets bError first so that a completion event after the error does not move the playlist on.
     * Any error dialog already on screen is replaced, and OK quits the service. The owner activity
     * ties the dialog to this screen.
     */
    private void showErrorDialog() {
        bError = true;

        /* Remove existing error dialog */
        if (mShowErrorDialog != null && mShowErrorDialog.isShowing()) {
            mShowErrorDialog.dismiss();
            mShowErrorDialog = null;
        }

        // bError is still set when the screen is going away, even though no dialog is shown.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        RPCheckMarkDialog playbackErrDialog = new RPCheckMarkDialog(this, RPCheckMarkDialog.ERROR);
        playbackErrDialog.setTitle(getString(R.string.playback_err_title));
        playbackErrDialog.setMessage(getString(R.string.playback_err_not_available));
        playbackErrDialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "onClick ok after error dialog");
                playbackErrDialog.dismiss();
                quitMediaService();
            }
        });

        playbackErrDialog.setOwnerActivity(this);

        if (!isFinishing() && !isDestroyed()) {
            mShowErrorDialog = playbackErrDialog;
            playbackErrDialog.show();
        }

    }

    /**
     * Known transport codes map to localized strings; for any other status the server's reason
     * text is shown as given.
     */
    private String getHttpErrorMessage(int status, String reason) {
        int id = 0;
        switch (status) {
            case RPCoreRequest.HTTP_CODE_UNKNOWN_HOST_ERROR:
                id = R.string.playback_err_unknown_host;
                break;
            case RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR:
                id = R.string.playback_err_timeout;
                break;
            case RPCoreRequest.HTTP_UNAUTHORIZED_ERROR:
                id = R.string.http_request_unauthorized;
                break;
            default:      /* Show server reason */
                break;
        }

        return id != 0 ? getString(id) : reason;
    }

    /**
     * OK finishes the screen without quitting the service. A timeout also offers Retry, which uses
     * a new token so that a late reply to the old request is ignored.
     */
    private void showHttpErrorDialog(int status, String reason) {
        bError = true;

        if (isFinishing()) {
            return;
        }

        String message = getHttpErrorMessage(status, reason);

        RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, RPCheckMarkDialog.ERROR);
        dialog.setTitle(getString(R.string.playback_err_title));
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.ok), v -> {
            dialog.dismiss();
            finish();
        });
        // Only a timeout gets Retry, since that failure may not happen again.
        if (status == RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR) {
            dialog.setNegativeButton("Retry", v -> {
                dialog.dismiss();
                uiSwitchState(PlaybackState.BUFFERING);
                mAheadToken = System.currentTimeMillis();
                mCloudResolveFail = false;
                doCloudPlaybackRequest(this, mSource, mAheadToken);
            });
        }

        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Points the shared control fields at the portrait views. Every field set here has a landscape
     * counterpart in startupInLandscapeLayout, and the rest of the class only ever uses the
     * fields. When Cast is active the Cast twins are bound again.
     */
    private void startupInPortraitLayout() {
        mStartTime = findViewById(R.id.start_time);
        mDurationTime = findViewById(R.id.end_time);
        mSeekbar = findViewById(R.id.full_screen_seekBar);
        mPlayPause = findViewById(R.id.play_pause);
        mPlaybackSpeed = findViewById(R.id.play_ffspeed);

        mCastSeekbar = findViewById(R.id.full_screen_seekBar_cast);
        mCastPlayPause = findViewById(R.id.play_pause_cast);

        mPlayPrevious = findViewById(R.id.previous);
        mPlayNext = findViewById(R.id.next);
        mPlayLoop = findViewById(R.id.replay);
        mPlayShuffle = findViewById(R.id.play_shuffle);
        mBtnLock = findViewById(R.id.btn_fflock);

        //enabled click event
        mControllerBottomView = findViewById(R.id.video_controller_bottom_portrait);
        mControllerBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startControllersTimer();
            }
        });

        displayDurationTime();

        // After a rotation the newly found views must be bound to the live Cast session.
        if (mUiMediaController.isActive()) {
            initCastUi();
        }
    }

    /**
     * Landscape counterpart of startupInPortraitLayout. The bottom bar is found here but its
     * visibility is set by the caller.
     */
    private void startupInLandscapeLayout() {
        mStartTime = findViewById(R.id.start_time_landscape);
        mDurationTime = findViewById(R.id.end_time_landscape);

        mSeekbar = findViewById(R.id.full_screen_seekBar_landscape);
        mPlayPause = findViewById(R.id.play_pause_landscape);
        mPlaybackSpeed = findViewById(R.id.play_speed);

        mCastSeekbar = findViewById(R.id.full_screen_seekBar_landscape_cast);
        mCastPlayPause = findViewById(R.id.play_pause_landscape_cast);

        mPlayPrevious = findViewById(R.id.previous_landscape);
        mPlayNext = findViewById(R.id.next_landscape);
        mPlayLoop = findViewById(R.id.replay_landscape);
        mPlayShuffle = findViewById(R.id.play_shuffle_landscape);
        mBtnLock = findViewById(R.id.btn_lock);

        mControllerBottomLandscapeView = findViewById(R.id.video_controller_bottom_landscape);

        displayDurationTime();

        if (mUiMediaController.isActive()) {
            initCastUi();
        }

        //enabled click event
        mControllerBottomLandscapeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startControllersTimer();
            }
        });
    }

    /**
     * Attaches the handlers to whatever views the fields currently point to, so it serves both
     * orientations.
     */
    private void initPortraitVideoController() {
        mSeekbar.setOnSeekBarChangeListener(this);
        mPlayPause.setOnClickListener(mPlayPauseHandler);
        mFastRewind.setOnClickListener(mFastRewindHandler);
        mFastForward.setOnClickListener(mFastForwardHandler);
        mPlayPrevious.setOnClickListener(mPlayPreviousHandler);
        mPlayNext.setOnClickListener(mPlayNextHandler);
        mPlayLoop.setOnClickListener(mPlayLoopHandler);
        mPlayShuffle.setOnClickListener(mPlayShuffleHandler);
        mPlaybackSpeed.setOnClickListener(mPlaybackSpeedHandler);
        mBtnLock.setOnClickListener(mBtnLockHandler);

    }

    /**
     * Refreshes title and duration, restarts the seek bar timer and sets the bar's range to the
     * duration in milliseconds.
     */
    private void displayDurationTime() {
        updateTitleDuration();

        mDurationTime.setText(StringUtil.formatTimeSignature(mVideoDuration));
        restartSeekBarTimer();
        mSeekbar.setMax(mVideoDuration);
    }

    /**
     * Takes duration and title from the source metadata. A local item launched with
     * stopPlayerWhenExit falls through to the default branch, which uses the player's duration and
     * the intent's title extra. A missing title becomes fixed text, and a duration of zero or less
     * is read from the view's player.
     */
    private void updateTitleDuration() {
        String title = null;

        switch (mSource.getCurrSourceType()) {
            case PC:
                mVideoDuration = (int) mSource.getDeviceItem().getDuration();
                title = mSource.getDeviceItem().getTitle();
                break;

            case CLOUD:
                mVideoDuration = (int) mSource.getCloudItem().getDuration();
                title = mSource.getCloudItem().getTitle();
                break;

            case LOCAL:
                // Without this flag a local item uses its playlist entry. If that entry is
                // missing, title and duration are left for the fallbacks below.
                if (!mStopPlayerWhenExit) {
                    RealMediaInfo videoInfo = getLocalRealVideoInfo();

                    if (videoInfo != null) {
                        mVideoDuration = (int) videoInfo.getDuration();
                        title = videoInfo.getClipTitle();
                        title = (title == null) ? videoInfo.getClipName() : title;
                        break;
                    }
                    break;
                }

            default:
                mVideoDuration = mVideoView.getDuration();
                title = getIntent().getStringExtra("title");
                break;
        }

        if (!StringUtil.isStringValid(title)) {
            title = "RealPlayer--unknown";
        }

        // A source without metadata still gets a duration if the player already knows it.
        if (mVideoDuration <= 0) {
            mVideoDuration = mVideoView.getDuration();
        }
        LogUtil.i(TAG, "playback content: " + title + " dur:" + mVideoDuration);

        mTitle.setText(title);
    }

    /**
     * Calls Display.getRotation through reflection; any exception gives 0.
     */
    private int getScreenRotation(){
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            Method getRotation = display.getClass().getDeclaredMethod("getRotation");
            return (int) getRotation.invoke(display);
        }catch (Exception e){
            return 0;
        }
    }

    private void initLandscapeVideoController() {
        initPortraitVideoController();
    }

    /**
     * Position and maximum are both in milliseconds, and the start-time label shows the position.
     */
    private void updateSeekbar(int currentPosition, int duration) {
        mSeekbar.setProgress(currentPosition);
        mSeekbar.setMax(duration);
        mStartTime.setText(StringUtil.formatTimeSignature(currentPosition));
    }
    /**
     * Repeating timer that moves the seek bar. The task it runs stays idle while Cast is active.
     */
    private Timer seekbarTimer;
    /**
     * One-shot 5 s timer that hides the controls. Each control click restarts it, so the controls
     * stay up while in use.
     */
    private Timer controllersTimer;
    /**
     * True while a Cast or DLNA cast request is in progress. toggleCast and toggleDlnaCast return
     * early while it is set, so repeated taps send a single request.
     */
    private boolean mIsPrepareCast = false;
    /**
     * Set when a non-looping Cast item finishes. The play/pause button then casts it again.
     */
    private boolean mCastPlaybackComplete = false;


    /**
     * Shows or hides the top bar, the center bar and the bottom bar of the current orientation.
     */
    private void updateControllersVisibility(boolean show) {
        mControllerTopView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		mControllerCenterView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // The flag is read back from the top view, so it matches what is on screen.
        isControllerVisible = (mControllerTopView.getVisibility() == View.VISIBLE);

        if (isLandscapeMode) {
            mControllerBottomLandscapeView.setVisibility(show ? View.VISIBLE
                    : View.INVISIBLE);
        } else {
            mControllerBottomView.setVisibility(show ? View.VISIBLE
                    : View.INVISIBLE);
        }
    }

    private void enablePlayPauseButton() {
        mPlayPause.setAlpha(1.0f);
        mPlayPause.setClickable(true);
        mCenterPlayPauseButton.setAlpha(1.0f);
        mCenterPlayPauseButton.setClickable(true);
    }

    /**
     * Sets the button icons for a state. Playing hides the ad area; paused and idle may open it.
     * Buffering only shows the spinner and leaves the icons as they were.
     */
    private void updatePlayButton(PlaybackState state) {
        switch (state) {
            case PLAYING:
                mLoadingView.setVisibility(View.INVISIBLE);
                mPlayPause.setImageResource(R.drawable.ic_pause_24);
                mCenterPlayPauseButton.setImageResource(R.drawable.ic_pause_big);
                enablePlayPauseButton();
                mAdLayout.setVisibility(View.GONE);
                break;
            case IDLE:
            case PAUSED:
                mLoadingView.setVisibility(View.INVISIBLE);
                mPlayPause.setImageResource(R.drawable.ic_play_24);
                mCenterPlayPauseButton.setImageResource(R.drawable.ic_play_big);
                enablePlayPauseButton();
                // 如果未登录、普通用户，显示广告
                boolean showAd = UserManager.getInstance().isLogin() && (UserManager.getInstance().getUser().isPremium() || UserManager.getInstance().getUser().hasPlusAndExpress());
                // A true showAd, meaning a logged-in user who is premium or has plus and express,
                // leaves the ad area alone. Otherwise the area is opened and an ad requested, but
                // only if it is not already showing.
                if (!showAd && mAdLayout.getVisibility() == View.GONE) {
                    mAdLayout.setVisibility(View.VISIBLE);
                    loadAd(true);
                }
                break;
            case BUFFERING:
                mLoadingView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void disablePlayPauseButton() {
        mPlayPause.setAlpha(0.1f);
        mPlayPause.setClickable(false);
        mCenterPlayPauseButton.setAlpha(0.1f);
        mCenterPlayPauseButton.setClickable(false);
    }

    /**
     * In a DLNA session, sends play to the renderer and disables the buttons until the renderer's
     * play event enables them again through uiSwitchPlay; a failed request restores the paused
     * look. Local play first takes audio focus through the service.
     */
    private void play_l() {
        if (mDlnaPlayer != null && mDlnaPlayer.isInPlayback()) {
            if (mDlnaPlayer.isPlaying()) {
                LogUtil.d(TAG, "play_l invoked");

            }
            disablePlayPauseButton();
            mDlnaPlayer.play(new DLNAControlCallback() {
                @Override
                public void onSuccess(ActionInvocation actionInvocation) {

                }

                @Override
                public void onFailure(ActionInvocation invocation, int errorCode, String errMsg) {
                    mHandler.post(() -> uiSwitchPause());
                }

                @Override
                public void onReceived(ActionInvocation actionInvocation, Object... objects) {

                }
            });
        } else {
            // Get audio focus when user invoke play
            MediaPlayerService.getAudioFocus4play();
            // The local view is started directly, and the icons change at once without waiting for
            // a player event.
            mVideoView.start();
            uiSwitchPlay();
        }
    }

    /**
     * Also restarts the hide timer. The _l variants leave the timer alone, which is why service
     * events use pause_l.
     */
    private void play() {
        play_l();
        startControllersTimer();
    }

    /**
     * Goes to the DLNA renderer during a DLNA session and to the local view otherwise; Cast seeks
     * go through UIMediaController.
     */
    private void seekTo(int msec) {
        if (mDlnaPlayer != null && mDlnaPlayer.isInPlayback()) {
            mDlnaPlayer.seekTo(msec, null);
        } else {
            mVideoView.seekTo(msec);
        }
    }

    /**
     * Used after a DLNA cast starts: seek to the saved position, then play, then restart the seek
     * bar timer.
     */
    private void play(int positionInMilli) {
        seekTo(positionInMilli);
        play();
        restartSeekBarTimer();
    }

    /**
     * In a DLNA session, disables the buttons until the renderer confirms with a pause event; a
     * failed request restores the playing look. Local pause changes the icons at once.
     */
    private void pause_l() {
        if (mDlnaPlayer != null && mDlnaPlayer.isInPlayback()) {
            LogUtil.d(TAG, "pause_l invoked");
            disablePlayPauseButton();
            mDlnaPlayer.pause(new DLNAControlCallback() {
                @Override
                public void onSuccess(ActionInvocation actionInvocation) {

                }

                @Override
                public void onFailure(ActionInvocation invocation, int errorCode, String errMsg) {
                    mHandler.post(() -> uiSwitchPlay());
                }

                @Override
                public void onReceived(ActionInvocation actionInvocation, Object... objects) {

                }
            });
        } else {
            mVideoView.pause();
            uiSwitchPause();
        }
    }

    /**
     * Also stops the hide timer, so the controls stay visible while paused.
     */
    private void pause() {
        pause_l();
        stopControllersTimer();
    }

    /**
     * Runs on the timer thread and posts the position reading to the main thread. It does nothing
     * while Cast is active, because UIMediaController drives the Cast seek bar.
     */
    private class UpdateSeekbarTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUiMediaController.isActive()) {
                        return;
                    }
                    int currentPos = getCurrentPosition();
                    updateSeekbar(currentPos, mVideoDuration);
                }
            });
        }
    }

    private void startControllersTimer() {
        if (controllersTimer != null) {
            controllersTimer.cancel();
        }

        // A cancelled Timer cannot schedule again, so each restart creates a new one.
        controllersTimer = new Timer();
        controllersTimer.schedule(new HideControllersTask(), 5000);
    }

    private void stopControllersTimer() {
        if (controllersTimer != null) {
            controllersTimer.cancel();
            controllersTimer = null;
        }
    }

    /**
     * Stops any running timer first, so only one ever updates the bar.
     */
    private void restartSeekBarTimer() {
        stopSeekBarTimer();
        seekbarTimer = new Timer();
        // First update after 100 ms, then once a second.
        seekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
    }

    private void stopSeekBarTimer() {
        if (seekbarTimer != null) {
            seekbarTimer.cancel();
        }
    }

    private class HideControllersTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateControllersVisibility(false);
                }
            });
        }
    }

    /**
     * Reads the position from Cast when it is active, otherwise from DLNA or the local view
     * through getCurrentPosition, and stores it in the shared source before the item is left.
     */
    private void savePlayPosition() {
        long saveVal = getCurrentPosition();
        if (mUiMediaController.isActive()) {
            saveVal = mCastKits.getCurrentPosition();
        }
        LogUtil.d(TAG, "save last play offset:" + saveVal);
        mSource.updatePlayPosition(saveVal);
    }

    /**
     * Switches to playlist entry idx. An index with no entry restores the old index and does
     * nothing. Otherwise the entry becomes the service source, is marked last played and gets its
     * own resume offset, and the old player is released. The entry is played on the current route,
     * and the transfer card is then rebuilt for it.
     */
    private void playNext(int idx) {
        int origIndex = mSource.getLocalPlayIndex();
        mSource.setLocalPlayIndex(idx);
        RealMediaInfo nextRealMedia = getLocalRealVideoInfo();
        // Putting the old index back leaves the shared source pointing at the item that is still
        // playing.
        if (null == nextRealMedia) {
            mSource.setLocalPlayIndex(origIndex);
            return;
        }
        LogUtil.d(TAG, idx + " next real media: " + nextRealMedia.toString());

        MediaPlayerService.setSource(nextRealMedia.getClipUrl());
        VideoProvider.getInstance(this).update4LastPlayed(nextRealMedia.getId());
        // Each item keeps its own resume point, looked up by its library id.
        final int resumeOffset = MediaPlayerService.SourceContent.getLocalResumeOffset(this, (int) nextRealMedia.getId());
        mVideoView.release(true);
        mSource.setLocalMediaId((int) nextRealMedia.getId());
        mSource.setResumeOffset(resumeOffset);

        // not casting: play locally or on the DLNA renderer
        if (mCastSeekbar.getVisibility() != View.VISIBLE) {
            // This branch runs when the Cast seek bar is hidden, that is, not casting. In a DLNA
            // session the renderer is stopped and the new item is cast 200 ms later; otherwise it
            // plays locally.
            if (mDlnaPlayer != null && mDlnaPlayer.isInPlayback()) {
                DLNAControlCallback callback = new DLNAControlCallback() {
                    @Override
                    public void onSuccess(ActionInvocation actionInvocation) {

                    }

                    @Override
                    public void onFailure(ActionInvocation invocation, int errorCode, String errMsg) {

                    }

                    @Override
                    public void onReceived(ActionInvocation actionInvocation, Object... objects) {

                    }
                };
                mDlnaPlayer.stop(callback);

                MediaPlayerService.setMediaPlayer(null);

                mHandler.postDelayed(() -> {
                    castLocalDlna();
                }, 200);
            } else {
                playLocal(nextRealMedia.getClipUrl());
            }
        } else {
            // While casting, toggleCast casts the new item, which it takes from the shared source.
            toggleCast();
        }

        // Posted so the transfer card changes after the switch; the menu token belongs to the old
        // item and is reset.
        mHandler.post(() -> {
            mTransferTaskToken = -1;
            hideTransferProgress();
            removeTransferTaskCallback();
            updateTransferStatus();
        });
    }

    private void uiSwitchPlay() {
        uiSwitchState(PlaybackState.PLAYING);
    }

    private void uiSwitchPause() {
        uiSwitchState(PlaybackState.PAUSED);
    }

    /**
     * The only place that assigns mPlaybackState, so the state and the button icons always change
     * together.
     */
    private void uiSwitchState(PlaybackState state) {
        mPlaybackState = state;
        updatePlayButton(state);
    }

    private void uiPlayPauseFromPlayer(boolean playing) {
        if (playing) {
            uiSwitchPlay();
        } else {
            uiSwitchPause();
        }
    }

    /**
     * Casts the current item to a connected Cast device. It checks for devices and a connection,
     * refuses some container types and pauses local playback. Remote items get a fresh URL from
     * the server, while local items are served by VideoServer from a background thread. In both
     * cases the Cast UI is bound and CastKits.open starts at the local position, and failures
     * return to the local view and play.
     */
    private void toggleCast() {
        if (!mRouteButton.isEnabled()) {
            showNoCastDevices(false);
            return;
        }

        // When not connected, the user gets a hint to connect first and nothing is cast.
        boolean connected = mCastKits.isConnected();
        if (!connected && !isFinishing() && !isDestroyed()) {
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, RPCheckMarkDialog.WARNING);
            dialog.setMessage(getString(R.string.cast_connect_tip));
            dialog.show();
            return;
        }

        // A request already in progress wins, and this tap is dropped.
        if (mIsPrepareCast) {
            LogUtil.d(TAG, "last cast request is in processing...");
            return;
        }

        // Local playback is paused before the flag is set, so the receiver and the phone do not
        // both play.
        pause();
        mIsPrepareCast = true;

        RPSourceType type = mSource.getCurrSourceType();
        if (RPSourceType.LOCAL == type) {
            // A local cast needs the path from the service; without one, local playback resumes.
            String path = MediaPlayerService.getSource();
            if (!StringUtil.isStringValid(path)) {
                mIsPrepareCast = false;
                play();
                LogUtil.e(TAG, "local media cast no path setting");
                return;
            }
            int idx = path.lastIndexOf('.');
            if (-1 != idx) {
                String ext = path.substring(idx).toLowerCase();
                // Files with these extensions are not cast, and local playback resumes.
                if (ext.equals(".rmhd") || ext.equals(".rmvb") || ext.equals(".rv")
                        || ext.equals(".rm") || ext.equals(".wmv") || ext.equals(".asf")) {
                    RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, RPCheckMarkDialog.WARNING);
                    dialog.setMessage(getString(R.string.cast_not_support_container));
                    // With no local player to return to, closing the dialog ends the screen
                    // through finish()'s quit path.
                    if (MediaPlayerService.getMediaPlayer() == null) {
                        dialog.setOnDismissListener(dialog1 -> {
                            isQuitService = true;
                            NativePlayerActivity.this.finish();
                        });
                    }
                    dialog.show();
                    mIsPrepareCast = false;
                    play();
                    return;
                }
            }
        }

        CloudMediaInfo.MediaItem castItem = mSource.getCloudItem();
        DevicePingEntity entity = mSource.getDevicePingEntity();
        DeviceMediaInfo.MediaInfo mediaInfo = mSource.getDeviceItem();
        final boolean isCloud = (RPSourceType.CLOUD == type);

        // The receiver starts where the viewer is: the live local position when the video view is
        // showing, otherwise the stored resume offset, and 0 when that lies outside 0..duration.
        // Example: local playback at 30000 of 600000 starts the receiver at 30000.
        int castResumeOffset = mSource.getResumeOffset();
        if (mVideoView.getVisibility() == View.VISIBLE) {
            castResumeOffset = mVideoView.getCurrentPosition();
            LogUtil.d(TAG, "cast use local player position:" + castResumeOffset);
        }

        if (castResumeOffset < 0 || castResumeOffset >= mVideoDuration) {
            castResumeOffset = 0;
        }

        final int startPos = castResumeOffset;

        // Called with the server's answer about the URL. Both paths post their UI work to the main
        // thread through mHandler.
        RPCoreRequest.Executor callback = new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int code) {
                String url2Play;
                if (isCloud) {
                    final CloudFetchURLEntity urlEntity = GsonUtil.fromJson(response, CloudFetchURLEntity.class);
                    url2Play = urlEntity.getUrl();
                    // An http URL from the cloud is changed to https; other schemes are left as
                    // they are.
                    if (StringUtil.isStringValid(url2Play) && url2Play.startsWith("http:")) {
                        // force use https
                        url2Play = "https" + url2Play.substring(4);
                    }
                } else {
                    DevicePlaybackUrlEntity urlEntity = GsonUtil.fromJson(response, DevicePlaybackUrlEntity.class);
                    url2Play = urlEntity.getUrl();
                    if (StringUtil.isStringValid(url2Play)) {
                        /*
                         * Ready to play video from PC
                         */
                        MediaPlayerService.setMediaPlayer(null);
                        mSource.updatePreviousVideoInfo();
                        mSource.setSessionId(urlEntity.getSid());
                        // The PC answers with a path on itself. The address from the ping entity
                        // turns it into a full http URL.
                        url2Play = "http://" + entity.getInstanceIp() + url2Play;
                    }
                }

                final String castUrl = url2Play;
                // An empty URL returns to local playback instead of casting nothing.
                if (StringUtil.isStringValid(castUrl)) {
                    doCast(castUrl);
                } else {
                    LogUtil.e(TAG, "some error happened, please try again");
                    mHandler.post(() -> resumePlay());
                }
            }

            // Binds the Cast UI, opens the URL on the receiver at startPos and reports the item as
            // played. The in-progress flag is cleared only after the open call has been made.
            private void doCast(String castUrl) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NativePlayerActivity.this.initCastUi();
                        mCastPlaybackComplete = false;
                        if (isCloud) {
                            mCastKits.open(castUrl, castItem, startPos);
                            // mark item as played
                            markCloudAsPlayed(castItem);
                        } else {
                            mCastKits.open(castUrl, entity, mediaInfo, startPos);
                            markPCAsPlayed(entity, mediaInfo);
                        }
                        LogUtil.i(TAG, "doCast mIsPrepareCast: " + mIsPrepareCast);
                        initPlaybackSpeed();
                        mIsPrepareCast = false;
                    }
                });
            }

            // Shows the error and resumes locally. With no local player, closing the dialog ends
            // the screen.
            @Override
            public void error(String message, int errCode) {
                LogUtil.e(TAG, "some error happened " + message + " code=" + errCode);
                final String castErrMsg = getHttpErrorMessage(errCode, message);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, RPCheckMarkDialog.WARNING);
                        String errMsg = "while resolved cast url failed\n" + castErrMsg;
                        // A timeout gets a localized try-again message instead of the server's
                        // text.
                        if (errCode == RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR) {
                            errMsg = NativePlayerActivity.this.getString(R.string.playback_err_try_again);
                        }
                        dialog.setMessage(errMsg);
                        if (MediaPlayerService.getMediaPlayer() == null) {
                            dialog.setOnDismissListener(dialog1 -> {
                                isQuitService = true;
                                finish();
                            });
                        }
                        if (!isFinishing() && !isDestroyed()) {
                            dialog.show();
                            resumePlay();
                        }
                    }
                });
            }

            // Returns to the local view and local playback, and accepts new cast requests again.
            private void resumePlay() {
                mIsPrepareCast = false;
                showVideoView();
                NativePlayerActivity.this.play();
            }
        };

        // Both remote requests run asynchronously; the thumbnail is shown at once below while they
        // are in progress.
        String url4Thumb = null;
        switch (type) {
            case CLOUD:
                url4Thumb = castItem.getThumbnail();
                new DownloadURLRequest(castItem, true).fetchDataByGet(callback);
                break;
            case PC:
                url4Thumb = entity.getThumbnail(mediaInfo);
                new PCDownloadURLRequest(entity, mediaInfo, true).fetchDataByGet(callback);
                break;
            default:
                url4Thumb = MediaPlayerService.getSource();
                final String image = url4Thumb;
                // Runs off the main thread because loadGlideBitmap blocks on Glide.
                new BaseThread() {
                    @Override
                    protected String getThreadName() {
                        return "thumb-resolve";
                    }

                    @Override
                    public void run() {
                        // No playlist entry means there is no metadata for the receiver, so local
                        // playback resumes.
                        RealVideoInfo rvi = getLocalRealVideoInfo();
                        if (rvi == null) {
                            mHandler.post(() -> {
                                mIsPrepareCast = false;
                                showVideoView();
                                play();
                            });
                            return;
                        }
                        String castUrl;
                        final RealVideoInfo videoInfo = rvi;
                        String thumb = videoInfo.getThumbnail();
                        Bitmap bitmap = null;
                        // A frame image is loaded from the media only when the library has no
                        // thumbnail, and is handed to the server.
                        if (!StringUtil.isStringValid(thumb)) {
                            bitmap = loadGlideBitmap(image);
                        }
                        LogUtil.d(TAG, "local cast thumb path:" + thumb);
                        // Starts the server if needed. resolveCastUri returns the URL the receiver
                        // fetches, and the thumbnail the server now offers replaces the item's
                        // thumbnail.
                        VideoServer ds = VideoServer.getInstance();
                        ds.start();
                        castUrl = ds.resolveCastUri(image, bitmap);
                        videoInfo.setThumbnail(ds.getThumbnailUri());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NativePlayerActivity.this.initCastUi();
                                NativePlayerActivity.this.updateTitleDuration();
                                mCastPlaybackComplete = false;
                                mCastKits.open(castUrl, videoInfo, startPos);
                                initPlaybackSpeed();
                                mIsPrepareCast = false;
                            }
                        });
                    }
                }.start();
                break;
        }
        // Shown while the URL request or the local server setup is still running.
        this.showThumbnailView(url4Thumb);
    }

    /**
     * Blocks on Glide's future, so it must run off the main thread. Interruption or a failed load
     * returns null, which is passed on as no bitmap.
     */
    private android.graphics.Bitmap loadGlideBitmap(String path) {
        try {
            Bitmap bitmap = Glide.with(this).asBitmap().load(path).submit(640, 360).get();
            LogUtil.d(TAG, "glide get bmp size:" + bitmap.getWidth() + "x" + bitmap.getHeight());
            return bitmap;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the first view and removes the second from the layout.
     */
    private void updatePairViewVisibility(View v1, View v2) {
        v1.setVisibility(View.VISIBLE);
        v2.setVisibility(View.GONE);
    }

    /**
     * Replaces each local control with its Cast twin and binds the twin to UIMediaController, with
     * 10 s skip steps. The local seek timer stops because the Cast seek bar takes positions from
     * the session.
     */
    private void initCastUi() {
        stopSeekBarTimer();

        mCenterPlayPauseButton.setVisibility(View.INVISIBLE);
        updatePairViewVisibility(mCastSeekbar, mSeekbar);
        mUiMediaController.bindSeekBar(mCastSeekbar);

        updatePairViewVisibility(mCastPlayPause, mPlayPause);
        mUiMediaController.bindImageViewToPlayPauseToggle(mCastPlayPause,
                getResources().getDrawable(R.drawable.ic_play_24)
                , getResources().getDrawable(R.drawable.ic_pause_24)
                , null, null, false);

        updatePairViewVisibility(mCastFastForward, mFastForward);
        mUiMediaController.bindViewToForward(mCastFastForward, 10 * 1000);

        updatePairViewVisibility(mCastFastRewind, mFastRewind);
        mUiMediaController.bindViewToRewind(mCastFastRewind, 10 * 1000);

        mUiMediaController.bindTextViewToStreamPosition(mStartTime, true);
        mUiMediaController.bindTextViewToStreamDuration(mDurationTime);
        mUiMediaController.bindViewToLoadingIndicator(mLoadingView);
    }

    /**
     * Handles Cast session events. A connect creates a new UIMediaController and casts. A
     * disconnect disposes it, saves a position that lies strictly inside the item and quits the
     * service. Completion resets the saved position and, unless looping, shows the local play
     * button as paused so a tap casts again.
     */
    private void addCastCallback() {
        mCastKits.setCallback(new CastKits.Callback(){
            @Override
            public void onConnected() {
                LogUtil.d(TAG, "cast device connected, start casting");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A new controller for the new session, since the previous one may have
                        // been disposed by a disconnect.
                        mUiMediaController = new UIMediaController(NativePlayerActivity.this);
                        toggleCast();
                        EventTracker.getInstance().reportCast(mSource.getCurrSourceType());
                    }
                });
            }

            @Override
            public void onDisconnected() {
                LogUtil.d(TAG, "cast device disconnected, stop casting");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUiMediaController.dispose();

                        long playPosition = mCastKits.getCurrentPosition();
                        // A position of 0 or at the end is not saved, so the next play starts at
                        // the old resume point.
                        if (playPosition > 0 && playPosition < mVideoDuration) {
                            mSource.updatePlayPosition(playPosition);
                            LogUtil.d(TAG, "cast disconnected, update play position=" + playPosition);
                        }

                        quitMediaService();
                    }
                });
            }

            @Override
            public void onError() {
                showErrorDialog();
            }

            @Override
            public void onComplete() {
                LogUtil.d(TAG, "cast playback complete");
                mSource.updatePlayPosition(0);
                mSource.setResumeOffset(0);

                // Looping on the receiver repeats the item, so only a non-looping end changes the
                // controls.
                if (!mCastKits.isLooping()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCastPlaybackComplete = true;
                            updatePairViewVisibility(mPlayPause, mCastPlayPause);
                            updatePlayButton(PlaybackState.PAUSED);
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the same mIsPrepareCast guard as toggleCast. It pauses local playback and sends local
     * items to castLocalDlna and PC and cloud items to castRemoteDlna.
     */
    private void toggleDlnaCast() {
        if (mIsPrepareCast) {
            LogUtil.d(TAG, "last cast request is in processing...");
            return;
        }
        mIsPrepareCast = true;
        pause();

        RPSourceType sourceType = mSource.getCurrSourceType();
        if (RPSourceType.LOCAL == sourceType) {
            castLocalDlna();
        } else if (RPSourceType.PC == sourceType || RPSourceType.CLOUD == sourceType) {
            castRemoteDlna(sourceType);
        } else {
            LogUtil.w(TAG, "toggleDlnaCast unknown source type=" + sourceType);
            mIsPrepareCast = false;
            play();
        }
    }

    /**
     * Asks the server for a playback URL, gives it to the DLNA player with the item metadata and
     * starts the renderer. 100 ms after the renderer accepts, play(castPos) seeks and plays.
     * Failures bring back the local view and play.
     */
    private void castRemoteDlna(final RPSourceType rpSourceType) {
        final CloudMediaInfo.MediaItem mediaItem = mSource.getCloudItem();
        final DevicePingEntity devicePingEntity = mSource.getDevicePingEntity();
        final DeviceMediaInfo.MediaInfo deviceItem = mSource.getDeviceItem();
        final boolean isCloud = RPSourceType.CLOUD == rpSourceType;

        // Same choice as for Cast: the live local position while the video view is showing,
        // otherwise the stored resume offset.
        int pos = mSource.getResumeOffset();
        if (mVideoView.getVisibility() == View.VISIBLE) {
            pos = mVideoView.getCurrentPosition();
            LogUtil.d(TAG, "dlnacast use local player position:" + pos);
        }
        int duration = -1;
        if (pos >= 0) {
            duration = mVideoDuration;
        }
        final int castPos = pos;

        RPCoreRequest.Executor executor = new RPCoreRequest.Executor() {
            @Override
            public void response(String data, int status) {
                String castUrl = null;
                if (isCloud) {
                    castUrl = GsonUtil.fromJson(data, CloudFetchURLEntity.class).getUrl();
                    // 将 http 地址替换为 https
                    if (StringUtil.isStringValid(castUrl) && castUrl.startsWith("http:")) {
                        // Changes an http cloud URL to https, as toggleCast does.
                        castUrl = "https" + castUrl.substring("http".length());
                    }
                } else {
                    DevicePlaybackUrlEntity entity = GsonUtil.fromJson(data, DevicePlaybackUrlEntity.class);
                    if (StringUtil.isStringValid(entity.getUrl())) {
                        MediaPlayerService.setMediaPlayer(null);
                        mSource.updatePreviousVideoInfo();
                        mSource.setSessionId(entity.getSid());
                        // The PC answer is a path; the address from the ping entity turns it into
                        // a full URL.
                        castUrl = "http://" + devicePingEntity.getInstanceIp() + entity.getUrl();
                    }
                }

                if (StringUtil.isStringValid(castUrl)) {
                    doCast(castUrl);
                } else {
                    LogUtil.e(TAG, "some error happened, please try again");
                    mHandler.post(() -> resumePlay());
                }
            }

            // Runs on the main thread: marks the item as played, sets the renderer's source and
            // starts it.
            private void doCast(final String castUrl) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCloud) {
                            markCloudAsPlayed(mediaItem);
                            mDlnaPlayer.setDataSource(castUrl, mediaItem);
                        } else {
                            markPCAsPlayed(devicePingEntity, deviceItem);
                            mDlnaPlayer.setDataSource(castUrl, devicePingEntity, deviceItem);
                        }
                        mDlnaPlayer.start(new DLNAControlCallback() {
                            @Override
                            public void onSuccess(ActionInvocation invocation) {
                                LogUtil.i(TAG, "dlnaCast doCast mIsPrepareCast: " + mIsPrepareCast);
                                mHandler.post(() -> initPlaybackSpeed());
                                mIsPrepareCast = false;
                                // The in-progress flag is cleared once the renderer accepts;
                                // seeking and play follow 100 ms later.
                                mHandler.postDelayed(()->play(castPos), 100L);
                            }

                            @Override
                            public void onReceived(ActionInvocation invocation, Object... objects) {

                            }

                            @Override
                            public void onFailure(ActionInvocation invocation, int i, String s) {
                                mHandler.post(() -> resumePlay());
                            }
                        });
                    }
                });
            }

            @Override
            public void error(final String errorMessage, final int statusCode) {
                LogUtil.e(TAG, "dlnacast some error happened " + errorMessage + " code=" + statusCode);
                final String error = getHttpErrorMessage(statusCode, errorMessage);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, RPCheckMarkDialog.WARNING);
                        String message = "while resolved cast url failed\n" + error;
                        if (statusCode == RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR) {
                            message = getString(R.string.playback_err_try_again);
                        }
                        dialog.setMessage(message);
                        // With no local player to fall back on, closing the dialog ends the
                        // screen.
                        if (MediaPlayerService.getMediaPlayer() == null) {
                            dialog.setOnDismissListener(dialogInterface -> {
                                isQuitService = true;
                                finish();
                            });
                        }
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dialog.show();
                        resumePlay();
                    }
                });
            }

            // Returns to the local view and local playback, and accepts new cast requests.
            private void resumePlay() {
                mIsPrepareCast = false;
                showVideoView();
                play();
            }
        };

        // Only PC and cloud items reach here; any other kind returns without a request or a
        // thumbnail.
        String thumbnailUrl = null;
        switch (rpSourceType) {
            case CLOUD:
                thumbnailUrl = mediaItem.getThumbnail();
                DownloadURLRequest downloadURLRequest = new DownloadURLRequest(mediaItem, true);
                downloadURLRequest.fetchDataByGet(executor);
                break;
            case PC:
                thumbnailUrl = devicePingEntity.getThumbnail(deviceItem);
                PCDownloadURLRequest pcRequest = new PCDownloadURLRequest(devicePingEntity, deviceItem, true);
                pcRequest.fetchDataByGet(executor);
                break;
            default:
                return;
        }
        showThumbnailView(thumbnailUrl);
    }

    /**
     * Clears the in-progress flag and resumes local playback only if a local player exists to
     * resume.
     */
    private void resumePlayWhenCastFail(boolean isHasPlayer) {
        mIsPrepareCast = false;
        if (isHasPlayer) {
            play();
        }
    }

    /**
     * Serves the local file through VideoServer and casts it to the DLNA renderer. It reads the
     * path from the service and refuses the same container types as Cast. It then resolves the
     * thumbnail and the served URL on a background thread and starts the renderer on the main
     * thread.
     */
    private void castLocalDlna() {
        boolean isHasPlayer = MediaPlayerService.getMediaPlayer() != null;
        final String mediaPath = MediaPlayerService.getSource();
        if (!StringUtil.isStringValid(mediaPath)) {
            resumePlayWhenCastFail(isHasPlayer);
            LogUtil.e(TAG, "dlna-local media cast no path setting");
            return;
        }

        //这些容器格式不支持 DLNA 投屏
        boolean isNotSupport = false;
        // The same extension list that toggleCast refuses for Cast.
        int pos = mediaPath.lastIndexOf('.');
        if (-1 != pos) {
            String suffix = mediaPath.substring(pos).toLowerCase();
            if (suffix.equals(".rmhd") || suffix.equals(".rmvb") || suffix.equals(".rv")
                    || suffix.equals(".rm") || suffix.equals(".wmv") || suffix.equals(".asf")) {
                isNotSupport = true;
            }
        }
        if (isNotSupport) {
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, RPCheckMarkDialog.WARNING);
            dialog.setMessage(getString(R.string.cast_not_support_container));
            if (MediaPlayerService.getMediaPlayer() == null) {
                dialog.setOnDismissListener((dialogInterface)-> {
                    isQuitService = true;
                    finish();
                });
            }
            dialog.show();
            resumePlayWhenCastFail(isHasPlayer);
            return;
        }

        // The live local position when the view is showing, otherwise the stored resume offset.
        pos = mSource.getResumeOffset();
        if (mVideoView.getVisibility() == View.VISIBLE) {
            pos = mVideoView.getCurrentPosition();
            LogUtil.d(TAG, "dlna-cast use local player position:" + pos);
        }
        int duration = -1;
        if (pos >= 0) {
            duration = mVideoDuration;
        }
        final int castPos = pos;

        // Read once here, so the background thread serves the path that was current when the cast
        // began.
        final String originUrl = MediaPlayerService.getSource();
        final boolean hasPlayer = isHasPlayer;
        (new BaseThread() {
            @Override
            protected String getThreadName() {
                return "dlna-thumb-resolve";
            }

            @Override
            public void run() {
                // Without a playlist entry there is no metadata to send, so the cast is abandoned.
                RealVideoInfo item = getLocalRealVideoInfo();
                if (item == null) {
                    mHandler.post(() -> resumePlayWhenCastFail(hasPlayer));
                    return;
                }

                String path = item.getThumbnail();
                Bitmap bitmap = null;
                // A frame image is loaded only when the library has no thumbnail.
                if (!StringUtil.isStringValid(path)) {
                    bitmap = loadGlideBitmap(originUrl);
                }
                LogUtil.d(TAG, "local dlna-cast thumb path:" + path);

                // Starts the server if needed and gets the URL the renderer will fetch; the served
                // thumbnail replaces the item's thumbnail.
                VideoServer videoServer = VideoServer.getInstance();
                videoServer.start();
                final String uri = videoServer.resolveCastUri(originUrl, bitmap);
                item.setThumbnail(videoServer.getThumbnailUri());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Title and duration are refreshed from the entry, so the controls
                        // describe the item being cast.
                        updateTitleDuration();

                        // update current duration time before resume playback
                        mDurationTime.setText(StringUtil.formatTimeSignature(mVideoDuration));

                        // A new cast clears the finished mark, so play/pause acts normally again.
                        mDlnaPlaybackComplete = false;
                        mDlnaPlayer.setDataSource(uri, item);
                        mDlnaPlayer.start(new DLNAControlCallback() {
                            @Override
                            public void onSuccess(ActionInvocation invocation) {
                                LogUtil.i(TAG, "dlnaCast local start mIsPrepareCast: " + mIsPrepareCast);
                                mHandler.post(() -> initPlaybackSpeed());
                                mIsPrepareCast = false;
                                // 100 ms after the renderer accepts, play(castPos) seeks to the
                                // local position and sends play.
                                mHandler.postDelayed(()->play(castPos), 100L);
                            }

                            @Override
                            public void onReceived(ActionInvocation invocation, Object... objects) {

                            }

                            @Override
                            public void onFailure(ActionInvocation invocation, int i, String s) {
                                // Falls back to the local player if there is one; otherwise the
                                // only outcome is an error. Either way the cast request is over.
                                mHandler.post(() -> {
                                    if (hasPlayer) {
                                        resumePlayWhenCastFail(hasPlayer);
                                        showVideoView();
                                    } else {
                                        mIsPrepareCast = false;
                                        showErrorDialog();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }).start();

        showThumbnailView(originUrl);
    }

    /**
     * Reverses initCastUi's exchange of controls and refreshes duration and the seek timer.
     */
    private void initNormalUi() {
        mCastPlaybackComplete = false;
        updatePairViewVisibility(mSeekbar, mCastSeekbar);
        updatePairViewVisibility(mPlayPause, mCastPlayPause);
        updatePairViewVisibility(mFastForward, mCastFastForward);
        updatePairViewVisibility(mFastRewind, mCastFastRewind);
        displayDurationTime();
    }

    /**
     * Returns true while a download for sharing is running, after asking whether to cancel it. Yes
     * cancels it, removes the listener and clicks close or arrow-down again; mDownloadTask is then
     * null, so that second click goes through. No leaves everything as it is.
     */
    private boolean waitShareDownloadComplete(final boolean isCloseAll) {
        final DownloadTask downloadTask = mDownloadTask;
        if ((downloadTask != null) && downloadTask.isForShare()) {
            final RPAlertDialog dialog = new RPAlertDialog(this);
            dialog.setMessage(getString(R.string.download_share));
            dialog.setPositiveButton(getString(R.string.yes), (v) -> {
                dialog.dismiss();
                downloadTask.cancel();
                removeTransferTaskCallback();
                if (isCloseAll) {
                    mBtnClose.callOnClick();
                } else {
                    mArrowDown.callOnClick();
                }
            });
            // No only closes the dialog; the download and the screen stay.
            dialog.setNegativeButton(getString(R.string.no), (v) -> {});
            dialog.setOnKeyListener((DialogInterface v, int keyCode, KeyEvent event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getRepeatCount() == 0) {
                    v.dismiss();
                    return false;
                }
                return false;
            });
            dialog.show();
            return true;
        }

        return false;
    }

    /**
     * Position in milliseconds from the DLNA renderer during a DLNA session, otherwise from the
     * view. The view's IllegalStateException in some player states is caught, and 0 is returned.
     */
    private int getCurrentPosition() {
        int pos = 0;
        if ((mDlnaPlayer != null) && mDlnaPlayer.isInPlayback()) {
            pos = (int)mDlnaPlayer.getPosition();
        } else {
            try {
                pos = mVideoView.getCurrentPosition();
            } catch (IllegalStateException ex) {
                LogUtil.w(TAG, "IllegalStateException in UpdateSeekbarTask");
            }
        }

        return pos;
    }
    /**
     * Created on first focus and reused; listening is switched on and off with window focus.
     */
    private OnePhoneStateListener mPhoneStateListener = null;

    // surface size mode: 0 best fit, 1 fit screen, 2 fill, 4 16:9, 5 4:3, 6 origin
    private int mCurrentSize = 0;

    /**
     * Sizes the video view for the display and the mode in mCurrentSize, and sets the frame to the
     * full display size. Example, best fit: a 1920x1080 video on a 1080x2340 screen has ar 1.78
     * above dar 0.46, so the height becomes 1080 / 1.78 = 607 and the width stays 1080.
     */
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
        // The display size is the full screen, so rotating swaps dw and dh and changes which side
        // limits the video.
        double dar = (double) dw / (double) dh;
        LogUtil.d(TAG, " ar:" + ar + " dar: " + dar);
        // set display size
        switch (mCurrentSize) {
            // Keeps the video's own ratio and lets the narrower side decide: a screen relatively
            // wider than the video keeps its height, a taller one keeps its width.
            case 0: // best fit
                // choose appropriate best fit size without any aspect ratio change
                if (dar < ar)
                    dh = (int) ((double) dw / ar);
                else
                    dw = (int) ((double) dh * ar);
                break;
            case 1: // fit screen width
                dh = (int) ((double) dw / ar);
                break;
            case 2: // fill screen height
                dw = (int) ((double) dh * ar);
                break;
            // Same fit as best fit, but with a fixed 16:9 ratio in place of the video's ratio.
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
            // Uses the video's pixel size, which can be larger than the screen.
            case 6: // original video size
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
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

        // The parent frame always takes the full display, so the video is placed within a frame
        // the size of the screen.
        ViewGroup.LayoutParams opl = mVideoFrameLayout.getLayoutParams();
        opl.width = origin_dw;
        opl.height = origin_dh;
        LogUtil.d(TAG, "changed VideoFrameLayout" + opl.width + "  " + opl.height);
        mVideoFrameLayout.setLayoutParams(opl);
        mVideoFrameLayout.invalidate();

        // refresh the playback speed button
        initPlaybackSpeed();
    }

    /**
     * Listens to call state only while the window has focus, so a ringing call pauses playback
     * through OnePhoneStateListener.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (hasFocus) {
            if (tm != null) {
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

    /**
     * Plays a remote stream in the view with player type 1. It returns early for a finishing or
     * destroyed activity, since dialogs can call it late. http and https URLs show buffering until
     * the player reports progress, and the stored resume offset is used when it lies strictly
     * inside the known duration.
     */
    private void playCloudPc(String url) {
        if (isFinishing() || isDestroyed()) {
            LogUtil.w(TAG, "playCloudPc activity is destroyed, skip with URL:" + url);
            return;
        }
        LogUtil.d(TAG, "playCloudPc with url:" + url);
        MediaPlayerService.setMediaPlayer(null, null);
        // Only network URLs show the spinner here; the info listener clears it when buffering
        // ends.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            uiSwitchState(PlaybackState.BUFFERING);
        }
        mVideoView.setVideoPath(url);
        mPath = url;
        MediaPlayerService.setPlayerType(1);
        showVideoView();
        // The duration comes from the item's metadata, so the check can run before the player is
        // prepared.
        int resumeOffset = mSource.getResumeOffset();
        if (resumeOffset > 0 && resumeOffset < mVideoDuration) {
            mVideoView.seekTo(resumeOffset);
        }
    }

    private void showVideoView() {
        if (mThumbView.getVisibility() == View.VISIBLE) {
            mThumbView.setVisibility(View.INVISIBLE);
        }
        mVideoView.setVisibility(View.VISIBLE);
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app, such as
     * doCloudPlaybackRequest's reply, arrive here.
     */
    void registerUrlReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("nativeplayer.url.resolved");
        LocalBroadcastManager.getInstance(this).registerReceiver(mUrlReceiver, filter);
    }

    /**
     * onDestroy calls this, so no reply reaches a destroyed screen.
     */
    void unregisterUrlReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUrlReceiver);
    }

    /**
     * Converts a 0..255 value to the window's 0..1 brightness override. -1 removes the override,
     * and 0 or less becomes 1. Example: 128 gives 128 / 255, about 0.50.
     */
    void changeAppBrightness(Context context, int brightness) {
        Window window = ((AppCompatActivity) context).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();

        LogUtil.d(TAG, "changeAppBrightness " + brightness);

        if (brightness == -1) {
            attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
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
        // Reads the system setting on its 0..255 scale; 0 when the setting is not found.
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            LogUtil.d(TAG, "getSystemBrightness " + systemBrightness);

            Toast.makeText(this, systemBrightness + "", Toast.LENGTH_SHORT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    /**
     * Only the icons change; the handlers themselves return early for items that are not local.
     */
    private void disablePreviousNextButton() {
        mPlayNext.setImageResource(R.drawable.ic_play_next_24_disabled);
        mPlayPrevious.setImageResource(R.drawable.ic_play_previous_24_disabled);
    }

    /**
     * The speed button is enabled only for local playback whose playback params are available;
     * during Cast or DLNA it shows the inactive icon. Otherwise a positive speed from the player
     * is adopted and the icon matching it is shown.
     */
    private void initPlaybackSpeed() {
        PlaybackParams playbackParams = mVideoView.getPlaybackParams();

        if (playbackParams == null
                || mCastKits == null
                || mCastKits.isInPlayback()
                || (mDlnaPlayer != null && mDlnaPlayer.isInPlayback())
        ) {
            mPlaybackSpeed.setImageResource(R.drawable.ic_playback_speed_inactive);
            mPlaybackSpeed.setEnabled(false);
            return;
        }

        // A speed of 0 or below leaves the last chosen value unchanged.
        float speed = playbackParams.getSpeed();
        if (speed > 0) {
            mSpeedValue = speed;
        }
        if (mPlaybackSpeedDialog == null) {
            mPlaybackSpeedDialog = new RPPlaybackSpeedDialog(this);
        }
        // The dialog holds the table that maps a speed to its icon; a resource id of 0 or less
        // leaves the icon as it is.
        int res = mPlaybackSpeedDialog.getChoice(mSpeedValue).res;
        if (res > 0) {
            mPlaybackSpeed.setImageResource(res);
        }
        mPlaybackSpeed.setEnabled(true);
    }

    /**
     * Show playback speed dialog
     */
    private void showPlaybackSpeedDialog() {
        // The list is set up with the current speed. Choosing an entry applies the speed and
        // resumes playback, so choosing a speed while paused also plays.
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
                play();
                // Closes 200 ms after the choice.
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
        // Applied to the local view only; Cast and DLNA have no speed control here.
        PlaybackParams playbackParams = new PlaybackParams();
        playbackParams.setSpeed(speed);
        mVideoView.setPlaybackParams(playbackParams);
    }

    /**
     * show cast toast if is second time to play video in session.
     */
    private void showCastToast() {
        // A counter stored in preferences across launches and increased on every prepared item. It
        // starts at 1, so the cast hint shows only for the second item ever prepared.
        long loopCount = AppPref.getPref("player.open.counts", 1L);
        if (loopCount == 2) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RPSnackBar snackBar = RPSnackBar.make(Snackbar.LENGTH_LONG);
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

        // Written after the check, so each call tests the count from before it.
        AppPref.setPref("player.open.counts", loopCount + 1);
    }

    /**
     * Reports the item to the PC as played; both answers are only logged.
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

    /**
     * Reports the item to the cloud as played; both answers are only logged.
     */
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
     * Fills the shared source for a local item: playlist index, the previous item, the playlist
     * from the cursor, the resume offset found by id (0 when id is 0 or less) and the service
     * source path. It must run before the activity starts, since processIntent reads this state.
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
        // An invalid path is only logged; the rest of the setup still runs.
        if (!StringUtil.isStringValid(path)) {
            LogUtil.w(TAG, "initLocalPlaybackParams no valid path");
        }

        //mark this file as currently playing
        VideoProvider provider = VideoProvider.getInstance(activity);
        // The item is marked last played in the library before playback starts.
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

        // The shared source must be ready before the intent goes out.
        initLocalPlayerParams(cursor, id, activity, path, index);
        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(path));
        f.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a one-item playlist from the library by path and launches with stopPlayerWhenExit, so
     * processIntent replaces any current player and skips the resume seek.
     */
    public static void startLocalVideoPlayer(Context context, String path, String title) {
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        source.setLocalPlayIndex(0);
        Cursor cursor = VideoProvider.getInstance(context).queryByPath(path);
        // The default playlist holds just this file when the path matches a library entry, and is
        // empty otherwise.
        source.getDefaultPlayList().clear();
        int id = 0;
        // A path not in the library leaves id 0, so no resume offset is found for it.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            source.getDefaultPlayList().add(RealVideoInfo.parseFromCursor(cursor));
            id = (int) source.getDefaultPlayList().get(0).getId();
        }
        cursor.close();

        //recorded previous cloud / pc infos
        source.updatePreviousVideoInfo();
        source.setLocalMediaId(id);
        MediaPlayerService.setSource(path);


        // Launched through MainActivity.getActivity() instead of the given context.
        Intent intent = new Intent(MainActivity.getActivity(), NativePlayerActivity.class);
        intent.setData(Uri.parse(path));
        intent.putExtra("stopPlayerWhenExit", true);
        if (StringUtil.isStringValid(title)) {
            intent.putExtra("title", title);
        }

        // If a player is already running, it is started without a result. Otherwise it is started
        // with request code REQUEST_BACKGROUND.
        if (mIsRunning) {
            MainActivity.getActivity().startActivity(intent);
        } else {
            MainActivity.getActivity().startActivityForResult(intent, BaseFragment.REQUEST_BACKGROUND);
        }
    }

    /**
     * Warns and returns false when there is no connection; the caller should then not start the
     * player.
     */
    public static boolean checkConnection(Activity activity) {
        if (!Connectivity.isConnected(activity)) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                RPCheckMarkDialog messageDialog = new RPCheckMarkDialog(activity, RPCheckMarkDialog.WARNING);
                messageDialog.setMessage(activity.getResources().getString(R.string.no_networks_tip));
                messageDialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Fetches the playback URL from the PC before launching. On success it stores the item, its
     * resume offset and session id in the shared source, then starts the activity on the UI thread
     * with the full http URL. Errors map known codes to messages, and timeout and unauthorized add
     * an OK that moves the parent fragment to its next step.
     */
    public static void startPCVideoPlayer(PCVideoListFragment f, DevicePingEntity dev, DeviceMediaInfo.MediaInfo item, int requestForResult) {
        Activity activity = f.getActivity();
        if (activity != null) {
            if (!checkConnection(activity)) {
                return;
            }
        }

        new FetchPlaybackURLRequest(dev, item).fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String body, int code) {
                DevicePlaybackUrlEntity entity = GsonUtil.fromJson(body, DevicePlaybackUrlEntity.class);
                // An answer without a URL is handled like an error with code 0.
                if (StringUtil.isStringValid(entity.getUrl())) {
                    MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
                    source.setPcItemInfo(dev, item);
                    source.updatePreviousVideoInfo();
                    source.setResumeOffset(entity.getResumeOffset());
                    source.setSessionId(entity.getSid());

                    // Work in the response callback that touches the UI is posted to the UI
                    // thread. With no activity there is no screen to start the player from.
                    if (activity != null) {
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
                    }
                    // Reported as played as soon as the URL exists, even before the player screen
                    // opens.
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

            // Builds a message for the code, or uses the server text, or a generic PC error, and
            // shows it on the UI thread when the activity is still alive.
            void showDetailedErrorDialog(int code, String msg) {

                if (activity == null) {
                    return;
                }
                switch (code) {
                    case RPCoreRequest.HTTP_UNAUTHORIZED_ERROR: // unauthorized
                        msg = activity.getString(R.string.pc_resolve_unauthorized);
                        break;
                    case RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR: // connect failed
                        msg = activity.getString(R.string.failed_to_connect) + " " + dev.getInstanceName();
                        break;
                    case RPCoreRequest.HTTP_CODE_UNKNOWN_HOST_ERROR: // unknown host
                        msg = activity.getString(R.string.playback_err_unknown_host);
                        break;
                    case RPCoreRequest.HTTP_CODE_UNSUPPORTED_VIDEO_ERROR: // unsupported file type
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
                    RPCheckMarkDialog rpCheckMarkDialog = new RPCheckMarkDialog(activity, RPCheckMarkDialog.WARNING);
                    rpCheckMarkDialog.setMessage(finalMsg);
                    // For these two codes OK also tells the parent fragment to move to its next
                    // step.
                    if (code == RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR || code == RPCoreRequest.HTTP_UNAUTHORIZED_ERROR) {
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

    /**
     * Launches without a data URI. The thumbnail and token extras make processIntent show the
     * image and send the URL request itself.
     */
    public static void startCloudVideoPlayer(Fragment f, CloudMediaInfo.MediaItem data, int requestCode) {
        FragmentActivity activity = f.getActivity();

        if (!checkConnection(activity)) {
            return;
        }

        // The resume offset from the cloud item becomes the start position once the URL arrives.
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        source.setCloudItem(data);
        source.updatePreviousVideoInfo();
        source.setResumeOffset((int) data.getResumeOffset());

        // The timestamp goes into the intent as the wait token; the player sends
        // doCloudPlaybackRequest with it once its receiver is registered.
        long currentTime = System.currentTimeMillis();

        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.putExtra("nativeplayer.wait", data.getThumbnail());
        intent.putExtra("nativeplayer.wait.token", currentTime);
        f.startActivityForResult(intent, requestCode);
    }
    private ADSuyiNativeAd adSuyiNativeAd = null;
    private ADSuyiNativeAdInfo adSuyiNativeAdInfo = null;


    /**
     * Fetches the cloud playback URL and answers with a local broadcast carrying the same token,
     * the URL (empty on failure), the status code and an error text; mUrlReceiver matches the
     * token. Marking the item as played happens only on success.
     */
    private static void doCloudPlaybackRequest(
            Activity ctx,
            MediaPlayerService.SourceContent content,
            long waittoken) {
        CloudMediaInfo.MediaItem item = content.getCloudItem();
        PlaybackURLRequest pburlReq = new PlaybackURLRequest(item);
        pburlReq.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int code) {
                CloudFetchURLEntity urlentity = GsonUtil.fromJson(
                        response, CloudFetchURLEntity.class);
                // An empty or unreadable body parses to null and is answered as a missing URL.
                String urlStr = urlentity == null ? null : urlentity.getUrl();
                // An empty or unreadable body parses to null and is treated as a missing URL.
                if (StringUtil.isStringValid(urlStr)) {
                    // force the resolved URL onto https
                    if (urlStr.startsWith("http:")) {
                        urlStr = "https" + urlStr.substring(4);
                    }
                    notifyPlayer(urlStr, waittoken, code, "");
                    markCloudAsPlayed(item);
                } else {
                    // The toast is shown on the UI thread because the answer may arrive on another
                    // thread.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    ctx,
                                    "cloud URL is error, try it later",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    LogUtil.d(TAG, "cloud playback fail, not find url"
                            + " - body:" + response + " code=" + code);
                    notifyPlayer("", waittoken, code, ctx.getResources().getString(R.string.cloud_resolve_err));
                }
            }

            // Every outcome ends in exactly one broadcast, so the waiting screen always gets an
            // answer.
            private void notifyPlayer(String url, long tk, int code, String errMsg) {
                Intent intent = new Intent();
                intent.putExtra("nativeplayer.url.str", url);
                intent.putExtra("nativeplayer.url.code", code);
                intent.putExtra("nativeplayer.wait.token", tk);
                intent.putExtra("nativeplayer.url.errormsg", errMsg);
                intent.setAction("nativeplayer.url.resolved");
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            }

            // Transport errors are passed on with the server text as the error message.
            @Override
            public void error(String errmsg, int code) {
                LogUtil.d(TAG, "cloud playback fail, error msg:"
                        + errmsg + " code=" + code);
                notifyPlayer("", waittoken, code, errmsg);
            }
        });
    }

    /**
     * Like startLocalVideoPlayer(Fragment, …), plus the cast extra, which makes processIntent open
     * a device picker when nothing is connected.
     */
    public static void startLocalCast(
            Fragment fragment,
            String filePath,
            int storageType,
            int mediaType,
            int requestCode,
            Cursor cursor) {
        FragmentActivity activity = fragment.getActivity();
        if (!checkConnection(activity)) {
            return;
        }
        // The arguments are passed in this order: mediaType as the id and storageType as the
        // playlist index.
        initLocalPlayerParams(cursor, mediaType, activity, filePath, storageType);
        EventTracker.getInstance().reportCast(RPSourceType.LOCAL);
        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(filePath));
        intent.putExtra("nativeplayer.cast.request", "reca-local");
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The file name is used as the data URI only so that processIntent takes the URI branch. With
     * the cast extra set, the real URL is fetched when casting starts.
     */
    public static void startPcCast(
            Activity activity,
            DevicePingEntity devInfo,
            DeviceMediaInfo.MediaInfo mediaEntity,
            int requestCode) {
        if (!checkConnection(activity)) {
            return;
        }

        MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
        content.setPcItemInfo(devInfo, mediaEntity);
        content.updatePreviousVideoInfo();

        EventTracker.getInstance().reportCast(RPSourceType.PC);

        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(mediaEntity.getFileName()));
        intent.putExtra("nativeplayer.cast.request", "reca-pc");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as startPcCast for a cloud item; its resume offset is copied into the shared source for
     * the receiver's start position.
     */
    public static void startCloudCast(Fragment fragment, CloudMediaInfo.MediaItem mediaEntity, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        if (!checkConnection(activity)) {
            return;
        }

        MediaPlayerService.SourceContent content = MediaPlayerService.SourceContent.getInstance();
        content.setCloudItem(mediaEntity);
        content.updatePreviousVideoInfo();
        content.setResumeOffset((int) mediaEntity.getResumeOffset());

        EventTracker.getInstance().reportCast(RPSourceType.CLOUD);

        Intent intent = new Intent(activity, NativePlayerActivity.class);
        intent.setData(Uri.parse(mediaEntity.getFileName()));
        intent.putExtra("nativeplayer.cast.request", "reca-cloud");
        fragment.startActivityForResult(intent, requestCode);
    }



    /**
     * Replaces any loaded ad, sizes the container to three quarters of the screen width and
     * requests one native ad. The first entry received is kept and shown at once only if
     * loadSuccessShows is true, and closing an ad loads another after 5 s.
     */
    private void loadAd(boolean loadSuccessShows) {
        closeAd();

        float density = getResources().getDisplayMetrics().density;
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Example: a 1080 px wide screen gives an 810 px container; at density 3 the media view
        // gets 1080 - 72 = 1008 px, and the native style uses 360.
        int adwidth = width * 3 / 4 * 1;
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(adwidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mAdLayout.setLayoutParams(params);
        LogUtil.d(TAG, "loadAd call: width:" + width + " adw:" + adwidth + " den:" + density);
        adSuyiNativeAd = new ADSuyiNativeAd(this);
        ADSuyiExtraParams extraParams = new ADSuyiExtraParams.Builder()
                .adSize(new ADSuyiAdSize(adwidth, 0))
                .nativeAdMediaViewSize(new ADSuyiAdSize((int) (width - density * 24.0f)))
                .nativeAdPlayWithMute(Constants.NATIVE_AD_PLAY_WITH_MUTE)
                .nativeStyle(new ADSuyiAdNativeStyle(width / 3))
                .build();
        adSuyiNativeAd.setLocalExtraParams(extraParams);
        adSuyiNativeAd.setOnlySupportPlatform(Constants.NATIVE_AD_ONLY_SUPPORT_PLATFORM);
        adSuyiNativeAd.setListener(new ADSuyiNativeAdListener() {
            @Override
            public void onRenderFailed(ADSuyiNativeAdInfo adInfo, ADSuyiError error) {
                LogUtil.d(TAG, "onRenderFailed: " + error.toString());
            }

            @Override
            public void onAdReceive(List<ADSuyiNativeAdInfo> adInfoList) {
                LogUtil.d(TAG, "onAdReceive: " + adInfoList.size());

                // Only the first entry is kept; any others are ignored.
                if (adInfoList != null && adInfoList.size() > 0) {
                    // 加载广告成功
                    adSuyiNativeAdInfo = adInfoList.get(0);
                    if (loadSuccessShows) {
                        // 需要加载完成立刻显示
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        });
                    }
                }
            }

            @Override
            public void onAdExpose(ADSuyiNativeAdInfo adInfo) {
                LogUtil.d(TAG, "onAdExpose: " + adInfo.hashCode());
            }

            @Override
            public void onAdClick(ADSuyiNativeAdInfo adInfo) {
                LogUtil.d(TAG, "onAdClick: " + adInfo.hashCode());
            }

            // A closed ad is replaced after 5 s, and the new one is shown as soon as it arrives.
            @Override
            public void onAdClose(ADSuyiNativeAdInfo adInfo) {
                LogUtil.d(TAG, "onAdClose: " + adInfo.hashCode());
                closeAd();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "reload ad for user close");
                        loadAd(true);
                    }
                }, 5000);
            }

            @Override
            public void onAdFailed(ADSuyiError error) {
                if (error != null) {
                    LogUtil.d(TAG, "onAdFailed: " + error.toString());
                }
            }
        });
        adSuyiNativeAd.loadAd("YOUR_NATIVE_AD_ID", 1);

    }

    /**
     * Adds and renders the kept ad only if it is still live and is a native express ad; other
     * kinds are not shown.
     */
    private void showAd() {
        // 如果当前获取到的广告信息已经被销毁
        if (ADSuyiAdUtil.adInfoIsRelease(adSuyiNativeAdInfo)) {
            LogUtil.d(TAG, "AD is released");
            return;
        }

        // Nothing has arrived yet, or the ad was released by closeAd.
        if (adSuyiNativeAdInfo == null) {
            LogUtil.d(TAG, "Cannot get AD. Please start AD request");
            return;
        }

        // 判断当前广告类型是否为原生模板广告，确保广告类型匹配
        if (!adSuyiNativeAdInfo.isNativeExpress()) {
            LogUtil.d(TAG, "Current AD is not native express AD. Using natvie express AD");
            return;
        }
        // 强转为模板广告信息
        ADSuyiNativeExpressAdInfo expressAdInfo = (ADSuyiNativeExpressAdInfo) adSuyiNativeAdInfo;
        // 获取模板广告View，需传一个父容器
        View view = expressAdInfo.getNativeExpressAdView(mAdLayout);

        ADSuyiViewUtil.addAdViewToAdContainer(mAdLayout, view);

        // 准备完毕，广告开始渲染
        expressAdInfo.render(mAdLayout);
    }

    /**
     * Empties the container and releases the ad object; the kept ad info is checked for release in
     * showAd.
     */
    private void closeAd() {
        if (mAdLayout != null) {
            mAdLayout.removeAllViews();
        }
        releaseAd();
    }

    /**
     * Releases the ad loader and forgets it, so loadAd always starts with a new one.
     */
    private void releaseAd() {
        if (adSuyiNativeAd != null) {
            adSuyiNativeAd.release();
            adSuyiNativeAd = null;
        }
    }

    /**
     * These listener callbacks must exist for the interfaces; the events have no effect here.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {
    }

    /**
     * Pauses on ringing during playback and records that. Call-idle only clears the record, so
     * playback does not resume by itself after the call.
     */
    class OnePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LogUtil.d(TAG, "[Listener] phone number:" + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.d(TAG, "[Listener]waiting for disconnect:" + incomingNumber);
                    if (isPausedByRingCall) {
                        isPausedByRingCall = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtil.d(TAG, "[Listener] in call:" + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.d(TAG, "[Listener] waiting for connect:" + incomingNumber);
                    // Only PLAYING pauses, so a call during buffering or pause changes nothing.
                    if (mPlaybackState == PlaybackState.PLAYING) {
                        isPausedByRingCall = true;
                        pause();
                    }
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Quits the player and its service; arrow-down leaves the service playing instead.
     */
    private final View.OnClickListener mBtnCloseHandler = v -> {
        // A running download for sharing asks first; its yes button clicks this handler again.
        if (waitShareDownloadComplete(true)) {
            return;
        }
        stopSeekBarTimer();
        quitMediaService();
    };

    /**
     * A finished Cast or DLNA item is cast again from the start, and a failed cloud resolve is
     * requested again; otherwise the button toggles play and pause.
     */
    private final View.OnClickListener mPlayPauseHandler = v -> {
        // Checked in this order: a finished Cast item, a finished DLNA item, a failed cloud URL,
        // then the play/pause toggle.
        if (mCastPlaybackComplete) {
            toggleCast();
        } else if (mDlnaPlaybackComplete) {
            toggleDlnaCast();
        } else if (mCloudResolveFail) {
            // A new token makes any late reply to the failed request be ignored.
            uiSwitchState(PlaybackState.BUFFERING);
            mAheadToken = System.currentTimeMillis();
            mCloudResolveFail = false;
            doCloudPlaybackRequest(this, mSource, mAheadToken);
        } else if (PlaybackState.PLAYING == mPlaybackState) {
            pause();
        } else {
            play();
        }
    };

    // 10 s steps, like the Cast twins bound in initCastUi
    private final View.OnClickListener mFastRewindHandler = v -> {
        // Clamped at 0. Example: at 4000 ms a rewind goes to 0.
        seekTo(Math.max(0, getCurrentPosition() - 10 * 1000));
        startControllersTimer();
    };

    private final View.OnClickListener mFastForwardHandler = v -> {
        // Clamped at the duration. Example: 595000 of 600000 goes to 600000.
        seekTo(Math.min(mVideoDuration, getCurrentPosition() + 10 * 1000));
        startControllersTimer();
    };

    /**
     * Previous and next walk the local playlist only, wrapping at both ends, like the advance on
     * completion.
     */
    private final View.OnClickListener mPlayPreviousHandler = v -> {
        // PC and cloud items have no playlist.
        if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
            return;
        }
        savePlayPosition();
        int index = mSource.getLocalPlayIndex();
        if (isShuffleMode) {
            mSource.doShufflePlaylist(index);
        }
        int list_count = mSource.getDefaultPlayList().size();
        // Wraps backwards. Example: index 0 of 5 goes to 4.
        playNext((index > 0) ? index - 1 : list_count - 1);
        startControllersTimer();
    };

    private final View.OnClickListener mPlayNextHandler = v -> {
        if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
            return;
        }
        savePlayPosition();
        int index = mSource.getLocalPlayIndex();
        if (isShuffleMode) {
            mSource.doShufflePlaylist(index);
        }
        int list_count = mSource.getDefaultPlayList().size();
        // Wraps forwards, as the end-of-item advance does. Example: index 4 of 5 goes to 0.
        playNext((index < list_count - 1) ? index + 1 : 0);
        startControllersTimer();
    };

    /**
     * Flips looping of the player in use and gives the same setting to the others.
     */
    private final View.OnClickListener mPlayLoopHandler = v -> {
        // The current value comes from Cast when it is active, otherwise from a DLNA session,
        // otherwise from the service player; with none of them, nothing changes.
        IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();
        boolean looping;
        if (mUiMediaController.isActive()) {
            looping = mCastKits.isLooping();
        } else if (mDlnaPlayer != null && mDlnaPlayer.isInPlayback()) {
            looping = mDlnaPlayer.isLooping();
        } else if (mediaPlayer != null) {
            looping = mediaPlayer.isLooping();
        } else {
            return;
        }
        // The new value goes to every player that exists, so switching route keeps the same
        // looping.
        looping = !looping;
        mCastKits.setLooping(looping);
        if (mDlnaPlayer != null) {
            mDlnaPlayer.setLooping(looping);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
        mPlayLoop.setImageResource(looping ?
                R.drawable.ic_replay_24 : R.drawable.ic_notreplay_24);
        startControllersTimer();
    };

    private final View.OnClickListener mPlayShuffleHandler = v -> {
        // Only the next advance uses the new mode; the playlist is reordered then, not now.
        isShuffleMode = !isShuffleMode;
        mPlayShuffle.setImageResource(isShuffleMode ?
                R.drawable.ic_shuffle_24 : R.drawable.ic_notshuffle_24);
        startControllersTimer();
    };

    /**
     * Locks the screen in its current orientation, or lets it rotate again; finish() sets portrait.
     */
    private final View.OnClickListener mBtnLockHandler = v -> {
        // Locks the current orientation or allows rotation again; the button's selected state
        // shows which.
        boolean locked = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        mBtnLock.setSelected(!locked);
        startControllersTimer();
    };

    // A transfer of the current item that starts while this screen is open shows its status here.
    private final TransferCentre.OnTaskStartListener mTaskStartListener =
            () -> DispatchQueue.Main.async(() -> updateTransferStatus());

}
