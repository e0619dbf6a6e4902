package com.altarel.rpplayer.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.dlnacast.DLNAPlayer;
import com.altarel.rpplayer.ui.listener.HomeListener;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.ui.zzz.ScreenObserver;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.util.Verticalseekbar;
import com.altarel.rpplayer.view.dialog.RPPlaybackSpeedDialog;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@SuppressWarnings("deprecation")
public class NativePlayerActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener {

    private final static String TAG = "NativePlayerActivity";
    private final Handler mHandler = new Handler();
    private boolean isLandscapeMode = false;
    private boolean isShuffleMode = false;
    private boolean isControllerVisible;
    private long mLastPressed;
    // active source URI,
    private String mPath;
    private MediaPlayerService.SourceContent mSource = null;
    //-----Player states-----//
    private PlaybackState mPlaybackState;
    //view
    private int mViewWidth;
    private int mViewHeight;

    /* Seek related variables */
    private int mVideoDuration;
    private TextView mSeekTextView;
    private View mSeekLayout;
    private float mSeekPercent = 0.0f;
    private GestureFlag mGestureFlag = GestureFlag.GESTURE_FLAG_NONE;
    private boolean mGestureFirstScroll = false;
    private Timer mUpdateSeekTimer = null;

    /* bright related variables */
    private final static int MAX_BRIGHTNESS = 255;
    private View mBrightnessLayout;
    private ImageView mBrightImageMax;
    private ImageView mBrightImageMin;
    private Verticalseekbar mBrightnessBar;
    private float mBrightness = -1;

    /* volume related variables */
    private View mVolumeLayout;
    private Verticalseekbar mVolumeBar;
    private int currentVolume;

    /**
     * These flags are static, so they are shared by every instance of this activity.
     */
    private static Boolean isPausedByLockScreen = false;
    private static Boolean isHomeExit = false;
    private AudioManager audioManager;
    private int maxVolume;

    private RPPlaybackSpeedDialog mPlaybackSpeedDialog;
    private MoreOptionsMenu mOptionMenu = null;
    private View mControllerBottomView;
    private View mControllerBottomLandscapeView;
    private Timer mPauseViewTimer;
    private DLNAPlayer mDlnaPlayer;
    private UIMediaController mUiMediaController;
    private ImageView mCastPlayPause;
    private ImageView mPlayLoop;
    private ImageView mPlayShuffle;
    private RelativeLayout mAdLayout;

    private long mAheadToken = 0;

    private boolean mCloudResolveFail = false;

    //motion event
    private GestureDetector mGestureDetector;
    private static float mRightBoundary = 0.6f;
    private static float mLeftBoundary = 0.4f;

    /**
     * player state
     */
    public enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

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

    HomeListener.OnHomePressedListener mOnHomePressedListener = new HomeListener.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            // Only a PLAYING state is paused. While a DLNA renderer is playing, local pause is
            // skipped so remote playback continues, but the exit flag is still set.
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

    ScreenObserver.ScreenStateListener mScreenOnOffListener = new ScreenObserver.ScreenStateListener() {
        @Override
        public void onScreenOn() {
            if (isPausedByLockScreen) isPausedByLockScreen = false;
        }

        @Override
        public void onScreenOff() {
            // isPausedByLockScreen is set even when the DLNA player keeps playing, and is cleared
            // again when the screen turns on.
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

    BroadcastReceiver mUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
                        // On a failed resolve the path is cleared and the UI drops to IDLE before
                        // the error is shown.
                        mPath = "";
                        mCloudResolveFail = true;
                        uiSwitchState(PlaybackState.IDLE);
                        showHttpErrorDialog(code, errorMsg);
                    }
                }
            }
        }
    };

    Verticalseekbar.OnSeekBarChangeListener volumeOnSeekBarChangeListener = new Verticalseekbar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(Verticalseekbar seekBar) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
        }

        @Override
        public void onProgressChanged(Verticalseekbar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(Verticalseekbar seekBar) {
        }
    };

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

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int seekPos = seekBar.getProgress();
        // The progress value is passed straight to seekTo, so the seek bar must use the same unit
        // as the player position.
        seekTo(seekPos);

        // Restarting the controller timer after a drag keeps the controllers up for a full period
        // after the user lets go.
        startControllersTimer();
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second tap within 300 ms toggles play/pause through the cast button instead of
                // toggling the controllers. mLastPressed is not updated here, so a third tap
                // within 300 ms of the first also counts.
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
            // Lifting the finger ends any gesture. The overlays are hidden, and only a seek
            // gesture applies its offset.
            case MotionEvent.ACTION_UP:
                mBrightnessLayout.setVisibility(View.GONE);
                mVolumeLayout.setVisibility(View.GONE);
                mSeekLayout.setVisibility(View.GONE);
                stopUpdateSeekTextTimer();
                if (GestureFlag.GESTURE_FLAG_PROGRESS == mGestureFlag) {
                    // Seek target = current position + rounded duration * mSeekPercent, clamped to
                    // [0, duration]. With duration 600000, percent 0.25 and position 500000:
                    // 500000 + 150000 = 650000, clamped to 600000.
                    int gestureSeekDuration = Math.max(0,
                            Math.min((int) (mVideoDuration * mSeekPercent + 0.5f)
                                    + getCurrentPosition(), mVideoDuration));
                    seekTo(gestureSeekDuration);
                }
                mGestureFlag = GestureFlag.GESTURE_FLAG_NONE;
                break;
        }
        // The view size is recorded on every event before the detector runs, so onScroll scales
        // drags against the current size.
        mViewWidth = v.getWidth();
        mViewHeight = v.getHeight();
        return mGestureDetector.onTouchEvent(event);
    }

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

    @Override
    public boolean onDown(MotionEvent event) {
        mGestureFirstScroll = true;
        // Returning false here leaves ACTION_DOWN unconsumed by the detector. onTouch passes that
        // result back to the view.
        return false;
    }

    enum GestureFlag {
        GESTURE_FLAG_NONE, //无
        GESTURE_FLAG_BRIGHT, //亮度
        GESTURE_FLAG_PROGRESS, //进度
        GESTURE_FLAG_VOLUME//声音
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        // 当一个第一个手指按下，记录一些辅助信息
        float mOldX = event1.getX(), mOldY = event1.getY();
        int y = (int) event2.getRawY();
        // The gesture mode is picked only on the first scroll event after onDown. A drag that
        // starts horizontal stays a seek even if it turns vertical.
        if (mGestureFirstScroll) {
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                //Seek
                mSeekLayout.setVisibility(View.VISIBLE);
                mVolumeLayout.setVisibility(View.GONE);
                mBrightnessLayout.setVisibility(View.GONE);
                mGestureFlag = GestureFlag.GESTURE_FLAG_PROGRESS;
                startUpdateSeekTextTimer();
            } else {
                // Vertical drags starting right of 60% of the width adjust brightness, left of 40%
                // adjust volume. The middle band leaves the flag at NONE, so nothing happens.
                if (mOldX > mViewWidth * mRightBoundary) {
                    mVolumeLayout.setVisibility(View.GONE);
                    mBrightnessLayout.setVisibility(View.VISIBLE);
                    //亮度
                    mBrightness = getWindow().getAttributes().screenBrightness;
                    mBrightnessBar.setProgress((int) (mBrightness * 255));
                    mGestureFlag = GestureFlag.GESTURE_FLAG_BRIGHT;
                } else if (mOldX < mViewWidth * mLeftBoundary) {
                    mBrightnessLayout.setVisibility(View.GONE);
                    mVolumeLayout.setVisibility(View.VISIBLE);
                    //声音
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100;
                    mVolumeBar.setProgress(currentVolume);
                    mGestureFlag = GestureFlag.GESTURE_FLAG_VOLUME;
                }
            }
        }
        if (GestureFlag.GESTURE_FLAG_PROGRESS == mGestureFlag) {
            // A horizontal drag across 80% of the view width seeks one full duration. With width
            // 1000 and a 400 px drag: 400 / 1000 / 0.8 = 0.5. The next line limits it to [-1, 1].
            mSeekPercent = (event2.getRawX() - mOldX) / mViewWidth / 0.8f;
            mSeekPercent = Math.max(Math.min(mSeekPercent, 1.0f), -1.0f);
            updateGestureSeekText(mSeekPercent);
        }

        if (mGestureFlag == GestureFlag.GESTURE_FLAG_VOLUME) {
            float norm = 0.7f;
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                //音量
                float percent = (float) (mOldY - y) / mViewHeight / norm;
                int v = (int) (currentVolume + (percent * maxVolume));
                v = Math.max(0, Math.min(maxVolume, v));
                mVolumeBar.setProgress(v);
                int index = v / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            }
        } else if (mGestureFlag == GestureFlag.GESTURE_FLAG_BRIGHT) {
            // As with volume, 70% of the view height spans the full 0..1 range. The lower bound
            // 0.01 keeps the window brightness above zero.
            float percent = (float) (mOldY - y) / mViewHeight / 0.7f;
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
            // Thresholds are in 0..255 units. Below 6 the min icon is highlighted, above 249 the
            // max icon, otherwise both are dimmed.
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

        // Later scroll events of the same gesture keep the mode chosen above.
        mGestureFirstScroll = false;
        return true;
    }

    private String updateGestureSeekText(float seekPercent) {
        int gestureSeekDuration = (int) (mVideoDuration * seekPercent + 0.5f);
        int currentPosition = getCurrentPosition();
        // The offset is clamped to [-position, duration - position], so the target shown in
        // parentheses stays within [0, duration].
        gestureSeekDuration = Math.max(-currentPosition, Math.min(mVideoDuration - currentPosition, gestureSeekDuration));

        String text = (gestureSeekDuration > 0 ? "+" : "-")
                + StringUtil.formatTimeSignature(Math.abs(gestureSeekDuration)) + " (";
        text += StringUtil.formatTimeSignature(Math.max(Math.min(mVideoDuration, currentPosition + gestureSeekDuration), 0));
        text += ")";
        mSeekTextView.setText(text);
        return text;
    }

    private void startUpdateSeekTextTimer() {
        // Only one seek text timer may run. A previous one is cancelled before replacing it.
        if (mUpdateSeekTimer != null) {
            mUpdateSeekTimer.cancel();
        }
        mUpdateSeekTimer = new Timer();
        // TimerTask runs on the timer's own thread, so the text update is posted to the
        // main-thread handler. Repeating every second keeps the text current while the finger is
        // still and playback advances.
        mUpdateSeekTimer.schedule(new TimerTask() {
            public void run() {
                mHandler.post(() -> updateGestureSeekText(mSeekPercent));
            }
        }, 100L, 1000L);
    }

    private void stopUpdateSeekTextTimer() {
        if (mUpdateSeekTimer != null) {
            mUpdateSeekTimer.cancel();
            mUpdateSeekTimer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.i(TAG, "onConfigurationChanged");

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

        // An ad shown before the rotation is closed. loadAd then receives the visibility left
        // after closeAd.
        if (View.VISIBLE == mAdLayout.getVisibility()) {
            closeAd();
        }

        loadAd(View.VISIBLE == mAdLayout.getVisibility());

        /* update UI state because of configuration changed */
        updateUIConfigurationChanged();

        //force resize of surface
        changeSurfaceSize();
        // Open option dialogs and the speed dialog are dismissed, so none stays sized for the old
        // orientation. The speed dialog is recreated on next use.
        if (mOptionMenu != null) {
            mOptionMenu.dismissDialogs();
        }
        if (mPlaybackSpeedDialog != null) {
            mPlaybackSpeedDialog.dismiss();
            mPlaybackSpeedDialog = null;
        }

        super.onConfigurationChanged(newConfig);
    }

    public void updateUIConfigurationChanged() {
        IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();

        // Without a player the buttons keep their current images.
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

            // Previous and next stay usable only for local sources. mSource must be set whenever a
            // player exists.
            if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
                disablePreviousNextButton();
            }
        }
    }

}
