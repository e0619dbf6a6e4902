package com.altarel.rpplayer.ui.activity;
import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.receiver.HeadsetButtonReceiver;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.CardProgressView;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;

import java.lang.reflect.Method;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Full-screen local and streamed video player with portrait and landscape controllers, playlist
 * advance on completion, cast controls and transfer progress.
 */
public class NativePlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnTouchListener, GestureDetector.OnGestureListener {

    private static final String TAG;

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE,
    }

    private IjkVideoView mVideoView;
    private ImageView mThumbView;
    private TextView mTitle;
    private ProgressBar mLoadingView;
    private ImageButton mCenterPlayPauseButton;
    private SeekBar mSeekbar;
    private SeekBar mCastSeekbar;
    private ImageView mPlayPause;
    private ImageView mCastPlayPause;
    private ImageView mPlayNext;
    private ImageView mPlayLoop;
    private ImageView mPlayShuffle;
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

    private CardProgressView mTransferProgressView;

    private TextView mStartTime;
    private TextView mDurationTime;

    private boolean isDeleteUpdate = false;

    private View mControllerBottomLandscapeView;
    private View mControllerBottomView;

    private View mControllerTopView;
    private View mControllerCenterView;
    private View mVideoFrameLayout;
    private View mVideoControllerLayout;
    private int mVideoDuration;

    private boolean bError = false;
    private boolean mStopPlayerWhenExit = false;
    /**
     * Defaults used until onPrepared reports a positive video size.
     */
    private int mVideoWidth = 1920, mVideoHeight = 1080;
    private String mPath;
    private final Handler mHandler = new Handler();

    private boolean isLandscapeMode = false;
    private boolean isShuffleMode = false;
    private MediaPlayerService.SourceContent mSource = null;
    private MoreOptionsMenu mOptionMenu = null;
    private long mAheadToken = 0;
    private boolean mCloudResolveFail = false;
    private RPCheckMarkDialog mShowErrorDialog = null;

    private long mTransferTaskToken = -1;
    private float mSpeedValue = 1.0f;

    private UIMediaController mUiMediaController;

    private HeadsetButtonReceiver.MediaButtonListener mMediaButtonListener;

    /**
     * Opening the speed dialog also restarts the controllers timer.
     */
    private View.OnClickListener mPlaybackSpeedHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPlaybackSpeedDialog();
            startControllersTimer();
        }
    };

    private void addPlayerEventCallback(){
        addMediabuttonCallback();

        MediaPlayerService.registerEventCallback("native",new MediaPlayerService.EventListener() {
            @Override
            public void stop() {
                // Audio focus loss is only logged, so local video keeps playing.
                LogUtil.w(TAG,"not respond audio focus lose in NativePlayer");
            }

            @Override
            public void play() {
                // Posted to mHandler, which was created with the activity, so the view and UI are
                // updated on the main thread.
                mHandler.post(() -> {
                    mVideoView.start();
                    uiSwitchPlay();
                });
            }

            @Override
            public void pause() {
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
            public void onMediaButtonCall(boolean key_code) {
                // true pauses and false plays.
                if(key_code){
                    pause();
                }else{
                    play();
                }
            }
        };
        HeadsetButtonReceiver.registerMediaButtonListener(mMediaButtonListener);
    }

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

        // Landscape hides the portrait bottom bar and shows the landscape one. The portrait branch
        // leaves the landscape view as the layout set it.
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

        mVideoView.setOnTouchListener(this);
        mVideoControllerLayout.setOnTouchListener(this);

        // power up the view for both landscape/portrait
        mVideoView.clearFocus();
        // mPlayPause is bound only by startupInPortraitLayout or startupInLandscapeLayout, so this
        // must stay after the branch above.
        mPlayPause.requestFocus();

        mOptionMenu.setListener(new MoreOptionsMenu.Listener() {

            @Override
            public void pause() {
                // Menu callbacks are forwarded to the main queue before playback is touched.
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
                // The delete flag is recorded before quitting so the quit path can see it.
                if(isDelete) {
                    isDeleteUpdate = true;
                }
                quitMediaService();
            }

            @Override
            public void download(DownloadTask task, long t) {
                // A null task only records the token and refreshes the status. A real task also
                // shows the progress bar and starts the update timer.
                if (task == null) {
                    mTransferTaskToken = t;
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
            public void upload(UploadTask task, long t) {
                mTransferTaskToken = t;
                DispatchQueue.Main.async(() -> updateTransferStatus());
            }

            @Override
            public void cast() {
                DispatchQueue.Main.async(() -> toggleCast());
            }
        });
    }

    private void addPrepareCallback(){
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                switch (i) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // The info callback returns false so the event is not marked handled.
                        // Buffering end restores play or pause from the player's real state.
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
                // While a cast session is active the local player is prepared but not started. The
                // UI still switches to the play state below.
                if (!mUiMediaController.isActive()) {
                    iMediaPlayer.start();
                }

                uiSwitchPlay();
                startControllersTimer();
                iMediaPlayer.setLooping(false);
                LogUtil.i(TAG, "onPrepared callback");
                displayDurationTime();
                // The chosen speed is applied again after every prepare because each new source
                // starts at the player's own speed.
                setPlaybackSpeed(mSpeedValue);

                /* Set video source Width/Height if possible */
                int w = iMediaPlayer.getVideoWidth();
                int h = iMediaPlayer.getVideoHeight();
                // Only positive sizes replace the 1920x1080 defaults. Audio-only or unknown sizes
                // keep the previous values.
                if( w > 0 && h > 0 ) {
                    mVideoWidth = w;
                    mVideoHeight = h;
                    changeSurfaceSize();
                }
                mVideoView.setAspectRatio(0);

                initPlaybackSpeed();
                showCastToast();
            }
        });

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Once an error dialog has been requested, completion is ignored so playback does
                // not move on to the next item.
                if (bError) {
                    return;
                }

                // Streamed http/https sources stop here. They never clear the saved position and
                // never move on to another playlist item.
                if (mPath.startsWith("http://") || mPath.startsWith("https://")) {
                    if (!iMediaPlayer.isLooping()) {
                        pause();
                    }

                    return;
                }

                // The saved position and resume offset are cleared before the looping check, so a
                // looping local item also restarts from 0 next time.
                mSource.updatePlayPosition(0);
                mSource.setResumeOffset(0);
                if (iMediaPlayer.isLooping()) {
                    return;
                }

                int index = mSource.getLocalPlayIndex();

                if (isShuffleMode) {
                    // Shuffling happens before the next index is taken, so next_index points into
                    // the reshuffled list.
                    mSource.doShufflePlaylist(index);
                }

                // get next index
                int list_count = mSource.getDefaultPlayList().size();
                // Wraps to the start of the list after the last item. With 5 items, index 4 gives
                // 0 and index 2 gives 3. An empty list also gives 0.
                int next_index = (index < list_count - 1) ? index + 1 : 0;

                playNext(next_index);
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LogUtil.e(TAG, "onError happened in NativePlayerActivity " + what + " " + extra);
                showErrorDialog();
                // Returning true reports the error as handled. bError stays set, so a later
                // completion callback does nothing.
                return true;
            }
        });

    }

    private void showErrorDialog() {
        bError = true;

        /* Remove existing error dialog */
        if (mShowErrorDialog != null && mShowErrorDialog.isShowing()) {
            mShowErrorDialog.dismiss();
            mShowErrorDialog = null;
        }

        // bError is already set here, so even with no dialog shown the completion listener stays
        // inert.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        RPCheckMarkDialog mPlaybackErrDialog = new RPCheckMarkDialog(this, -1);
        mPlaybackErrDialog.setTitle(getString(R.string.playback_err_title));
        mPlaybackErrDialog.setMessage(getString(R.string.playback_err_not_available));
        mPlaybackErrDialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "onClick ok after error dialog");
                mPlaybackErrDialog.dismiss();
                quitMediaService();
            }
        });

        mPlaybackErrDialog.setOwnerActivity(this);

        // The dialog is remembered in mShowErrorDialog only when it is actually shown, so the next
        // call only dismisses a live dialog.
        if (!isFinishing() && !isDestroyed()) {
            mShowErrorDialog = mPlaybackErrDialog;
            mPlaybackErrDialog.show();
        }

    }

    private String getHttpErrorMessage(int status, String reason) {
        int id = 0;
        switch (status) {
            case -10003:
                id = R.string.playback_err_unknown_host;
                break;
            case -10002:
                id = R.string.playback_err_timeout;
                break;
            case -10838:
                id = R.string.http_request_unauthorized;
                break;
            default:      /* Show server reason */
                break;
        }

        // An id of 0 means the status has no local string, and the server's reason is shown as
        // given, even if null.
        return id != 0 ? getString(id) : reason;
    }

    private void showHttpErrorDialog(int status, String reason) {
        bError = true;

        if (isFinishing()) {
            return;
        }

        String message = getHttpErrorMessage(status, reason);

        RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, -1);
        dialog.setTitle(getString(R.string.playback_err_title));
        dialog.setMessage(message);
        // OK here only finishes the activity, while the generic error dialog quits the media
        // service.
        dialog.setPositiveButton(getString(R.string.ok), v -> {
            dialog.dismiss();
            finish();
        });
        // Only this status offers Retry. A retry takes a fresh time-based token, clears the
        // resolve-failure flag and sends the cloud request again.
        if (status == -10002) {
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

        // Cast controls are set up only while a cast session is active. mUiMediaController must
        // exist before bindUI runs.
        if (mUiMediaController.isActive()) {
            initCastUi();
        }
    }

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

        // Same cast check as in portrait, done before the click listener is added.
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

    private void displayDurationTime() {
        // The duration is refreshed first so the label and the seekbar maximum below use the new
        // value.
        updateTitleDuration();

        mDurationTime.setText(StringUtil.formatTimeSignature(mVideoDuration));
        restartSeekBarTimer();
        mSeekbar.setMax(mVideoDuration);
    }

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
                // With mStopPlayerWhenExit set, this case has no break and falls through to
                // default, so the duration and title come from the video view and the intent's
                // "title" extra. Otherwise a null info breaks out with both unchanged, and the
                // checks below fill them in.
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

        // A missing or invalid title falls back to a fixed placeholder.
        if (!StringUtil.isStringValid(title)) {
            title = "RealPlayer--unknown";
        }

        // A non-positive duration from the source falls back to the player's own duration.
        if (mVideoDuration <= 0) {
            mVideoDuration = mVideoView.getDuration();
        }
        LogUtil.i(TAG, "playback content: " + title + " dur:" + mVideoDuration);

        mTitle.setText(title);
    }

    private int getScreenRotation(){
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            // The rotation is read through reflection. Any failure yields 0.
            Method getRotation = display.getClass().getDeclaredMethod("getRotation");
            return (int) getRotation.invoke(display);
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Both layouts use the same wiring. The fields already point at the landscape views bound in
     * startupInLandscapeLayout.
     */
    private void initLandscapeVideoController() {
        initPortraitVideoController();
    }

    private void updateSeekbar(int currentPosition, int duration) {
        mSeekbar.setProgress(currentPosition);
        mSeekbar.setMax(duration);
        mStartTime.setText(StringUtil.formatTimeSignature(currentPosition));
    }
}
