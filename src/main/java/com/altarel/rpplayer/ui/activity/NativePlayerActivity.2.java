package com.altarel.rpplayer.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.dlnacast.DLNAPlayer;
import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;
import com.altarel.rpplayer.dlnacast.listener.DLNADeviceConnectListener;
import com.altarel.rpplayer.dlnacast.listener.DLNAStateCallback;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.TransferManager;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.listener.HomeListener;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.ui.zzz.ScreenObserver;
import com.altarel.rpplayer.util.DisplayUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.util.Verticalseekbar;
import com.altarel.rpplayer.view.CardProgressView;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class NativePlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener {
    private static final String TAG;

    private boolean isQuitService = false;
    private boolean isControllerVisible;
    private boolean isPausedByRingCall;
    private boolean isDeleteUpdate = false;
    private boolean isDownloadUpdate = false;
    private boolean isUploadUpdate = false;
    private boolean bError = false;

    private AudioManager audioManager;

    private String mPath;

    private static boolean mIsRunning;
    private static Boolean isPausedByLockScreen;
    private static Boolean isHomeExit;

    private IjkVideoView mVideoView;

    private int mVideoWidth = 1920;
    private int mVideoHeight = 1080;
    private int mVideoDuration;

    private final Handler mHandler = new Handler();

    private View mVolumeLayout;
    private Verticalseekbar mVolumeBar;
    private int currentVolume;
    private int maxVolume;

    private Verticalseekbar mBrightnessBar;
    private ImageView mBrightImageMin;
    private ImageView mBrightImageMax;
    private View mBrightnessLayout;

    private GestureDetector mGestureDetector;

    private View mSeekLayout;

    private HomeListener mHomeWatcher;
    private ScreenObserver mScreenListener;

    private TextView mSeekTextView;

    private CardProgressView mTransferProgressView;

    private boolean isLandscapeMode = false;
    private boolean mStopPlayerWhenExit = false;

    private MediaPlayerService.SourceContent mSource = null;
    private long mAheadToken = 0;

    private CastKits mCastKits;
    private UIMediaController mUiMediaController;
    private MediaRouteButton mRouteButton;
    private DLNAManager mDlnaManager;
    private DLNAPlayer mDlnaPlayer;
    private ImageButton mDlnaTvButton;
    private RelativeLayout mAdLayout;

    private boolean mDlnaPlaybackComplete = false;
    private Timer mTransferStatusTimer = null;
    private float mTransferProgress = 0;

    public enum PlaybackState {
        PLAYING,    // playing an item
        PAUSED,     // playback paused
        BUFFERING,  // waiting for content
        IDLE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nativeplayer);

        mIsRunning = true;

        isLandscapeMode = false;
        // A natural orientation of 0 is treated as landscape. Any other value leaves portrait mode
        // in place.
        if (DisplayUtil.getScreenNaturalOrientation(this) == 0) {
            isLandscapeMode = true;
        }

        mSource = MediaPlayerService.SourceContent.getInstance();
        mCastKits = CastKits.getInstance(getApplicationContext());
        addCastCallback();

        mRouteButton = (MediaRouteButton) findViewById(R.id.btn_player_cast);
        CastButtonFactory.setUpMediaRouteButton(this, mRouteButton);
        mUiMediaController = new UIMediaController(this);

        // Cast playback defaults to non-looping on every creation.
        mCastKits.setLooping(false); // default is not looping

        // DLNA settings
        mDlnaTvButton = findViewById(R.id.btn_tv);
        mDlnaManager = DLNAManager.getInstance();
        mDlnaManager.init(this);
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
        // Stays null until a device is picked in the dialog or a running DLNA player is resumed in
        // processIntent.
        mDlnaPlayer = null;
        if (mDlnaManager.isConnected()) {
            mDlnaTvButton.setImageResource(R.drawable.ic_baseline_connected_tv_24);
        }
        mDlnaTvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DlnaSelectDeviceDialog dlg = new DlnaSelectDeviceDialog(NativePlayerActivity.this);
                dlg.setSelectedListener((deviceInfo) -> {
                LogUtil.d(TAG, "DLNA player select device:" + deviceInfo.getName());
                // Picking the device that is already current is a no-op, so an active connection
                // is not torn down and rebuilt.
                if (deviceInfo.getDevice().equals(mDlnaManager.getCurrentDevice())) {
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
                        // On dismiss, a connected device only updates the icon. With no device and
                        // no local player there is nothing to show, so any DLNA player is stopped
                        // and the service quits. With no DLNA player ever created, local playback
                        // resumes.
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

        bindUI();
        isControllerVisible = true;
        isPausedByRingCall = false;
        isQuitService = false;
        isDeleteUpdate = false;
        isDownloadUpdate = false;
        isUploadUpdate = false;
        // These flags are static and shared across instances, so each new activity resets them
        // rather than inherit a previous one's state.
        isPausedByLockScreen = false;
        isHomeExit = false;
        bError = false;

        mHomeWatcher = new HomeListener(this);
        mHomeWatcher.setOnHomePressedListener(mOnHomePressedListener);
        mHomeWatcher.startWatch();
        mScreenListener = new ScreenObserver(this);
        mScreenListener.requestScreenStateUpdate(mScreenOnOffListener);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mVolumeLayout = findViewById(R.id.volume_ctrl);
        mVolumeBar = findViewById(R.id.volume_bar);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Both values are scaled by 100 so the bar moves smoothly between hardware volume steps. A
        // stream max of 15 gives a bar max of 1500, and step 7 sits at 700.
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
        if(mBrightnessBar!=null){
            // The bar spans 0–255, and the app brightness is set to match the system value at
            // once, so the bar and the screen agree.
            mBrightnessBar.setMax(255);
            int cb = getSystemBrightness();
            LogUtil.d(TAG, "currentBrightness " + cb);
            mBrightnessBar.setProgress(cb);
            changeAppBrightness(NativePlayerActivity.this, cb);
        }
        mBrightImageMin.setAlpha(0.5f);
        mBrightImageMax.setAlpha(0.5f);

        mGestureDetector = new GestureDetector(this, this);
        mGestureDetector.setIsLongpressEnabled(true);

        this.mSeekLayout = this.findViewById(R.id.gesture_seek_layout);
        this.mSeekTextView = this.findViewById(R.id.gesture_seek_text);

        mAdLayout = findViewById(R.id.express_ad_layout);

        registerUrlReceiver();
        addPrepareCallback();
        addPlayerEventCallback();
        processIntent();

        LogUtil.d(TAG, "onCreate");

        // Lets this screen react to transfer tasks that start while it is open.
        TransferCentre.getInstance(this).registerTaskStartListener(mTaskStartListener);
    }

    /**
     * Requires mDlnaPlayer to be non-null. Callers assign it just before calling this.
     */
    private void addDlnaPlayerCallback() {
        mDlnaPlayer.setConnectListener(new DLNADeviceConnectListener() {
            @Override
            public void onConnect(UpnpDeviceInfo deviceInfo, int ret) {
                LogUtil.w(TAG, "DLNA player onConnect");
                mDlnaTvButton.setImageResource(R.drawable.ic_baseline_connected_tv_24);
                // Casting starts only after the device reports it is connected, not when it is
                // selected.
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

                uiSwitchPlay();
                restartSeekBarTimer();
                LogUtil.d(TAG, "dlnaplayer onPlay invoked");
            }

            @Override
            public void onPause() {
                super.onPause();
                uiSwitchPause();
                stopSeekBarTimer();
                LogUtil.d(TAG, "dlnaplayer onPause invoked");
            }

            @Override
            public void onComplete() {
                super.onComplete();
                LogUtil.d(TAG, "dlna-cast playback complete");
                int p = (int) mDlnaPlayer.getPosition();
                // A completion is trusted only when the cast position is within 1000 of
                // mVideoDuration. With a duration of 60000 and a position of 58500, the gap is
                // 1500, so the event is treated as spurious and the UI only shows paused.
                if (Math.abs(mVideoDuration - p) > 1000) {
                    LogUtil.d(TAG, "dlna-cast playback invalid complete pos=" + p + " dur=" + mVideoDuration);
                    updatePlayButton(PlaybackState.PAUSED);
                    return;
                }
                // A genuine finish resets the saved position and resume offset to 0, so the next
                // play of this source starts from the beginning.
                mSource.updatePlayPosition(0);
                mSource.setResumeOffset(0);
                // A looping player restarts by itself, so only a non-looping one is marked
                // complete and shown as paused.
                if (!mDlnaPlayer.isLooping()) {
                    mDlnaPlaybackComplete = true;
                    updatePlayButton(PlaybackState.PAUSED);
                }
            }

            @Override
            public void onError() {
                super.onError();
            }
        });
    }

    private void processIntent() {
        Intent intent = getIntent();
        String path = intent.getDataString();
        mStopPlayerWhenExit = getIntent().getBooleanExtra("stopPlayerWhenExit", false);
        String lastCoverUrl = getDisplayThumbnail();

        // Without a data URI this is a resume, tried in order: a pending "wait" request, an active
        // Cast session, an active DLNA player, then an existing local player. If none applies, the
        // activity finishes.
        if (path == null) {
            mAheadToken = getIntent().getLongExtra("nativeplayer.wait.token", 0);
            String ahead = getIntent().getStringExtra("nativeplayer.wait");
            IMediaPlayer mp = MediaPlayerService.getMediaPlayer();
            if (StringUtil.isStringValid(ahead)) {
                if (firstTryCast(lastCoverUrl, false)) {
                    // The cast took over the pending request, so the wait token is cleared and
                    // nothing waits on it.
                    mAheadToken = 0;
                } else {
                    showThumbnailView(ahead);
                    uiSwitchState(PlaybackState.BUFFERING);
                    // While buffering for the pending request, the local player is detached so the
                    // old one is not shown or resumed.
                    MediaPlayerService.setMediaPlayer(null, null);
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
                String review = MediaPlayerService.getSource();
                // Reattaches the view to the service's running player and source rather than
                // opening a new one, so playback continues where it was.
                mVideoView.attachPlayer(review);
                mPath = review;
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
            if (!firstTryCast(lastCoverUrl, needCast)) {
                LogUtil.i(TAG, "create new player instance");
                // When the player must stop on exit, the view's current player is released first
                // so the new local playback does not run alongside it.
                if (mStopPlayerWhenExit) {
                    mVideoView.release(true);
                    playLocal(path);
                } else if (mSource.getCurrSourceType() == RPSourceType.LOCAL) {
                    playLocal(path);
                } else {
                    // Non-local sources go through the cellular playback permit check instead of
                    // starting directly.
                    checkCellarPlaybackPermit(path);
                }
            }
        }

        // Applies aspect ratio mode 0 after every intent, whichever playback branch ran.
        mVideoView.setAspectRatio(0);
        ImageButton btnCast = (ImageButton)findViewById(R.id.play_cast);
        if (btnCast != null) {
            btnCast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The route button is clicked only when routes are available; otherwise a
                    // no-devices notice is shown.
                    if (mRouteButton.isEnabled()) {
                        mRouteButton.performClick();
                    } else {
                        showNoCastDevices(false);
                    }
                }
            });
        }

        // Previous and next are available only for local sources.
        if (mSource.getCurrSourceType() != RPSourceType.LOCAL) {
            disablePreviousNextButton();
        }

        LogUtil.d(TAG, "processIntent");

        updateTransferStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // processIntent reads getIntent(), so the new intent has to be stored first or the old one
        // would be replayed.
        setIntent(intent);
        processIntent();
    }

    /**
     * Shows the status bar without a cancel icon, since a transfer cannot be cancelled from the
     * player.
     */
    private void showTransferProgressBar(String statusText) {
        mTransferProgressView.setShouldShowCancelIcon(false);
        mTransferProgressView.hideTransferProgress(false, false);
        mTransferProgressView.setTransferStatusText(statusText);
    }

    private void startTransferUpdateTimer() {
        // Only one timer may run at a time; a second call would stack duplicate UI updates every
        // second.
        if (mTransferStatusTimer != null) {
            return;
        }
        mTransferStatusTimer = new Timer();
        mTransferStatusTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The progress is read on the timer thread, and the view update is posted
                        // to the main-thread handler, since views may only be touched there.
                        float p = mTransferProgress;
                        mHandler.post(()->{
                            mTransferProgressView.setTransferPercentText("  " + (int)p + "%");
                            mTransferProgressView.setTransferProgress((int)p, false);
                        });
                    }
                }, 10, 1000);
    }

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
                DownloadTask task = transferManager.getCloudDownloadTask(mSource.getCloudItem().getMediaId());
                download = task;
                break;
            default:
                break;
        }

        // With no active task for this source, only a queued one is shown, as a queue state
        // instead of a percentage.
        if (download == null && upload == null) {
            TransferCentre tc = TransferCentre.getInstance(this);
            if (tc != null) {
                switch (mSource.getCurrSourceType()) {
                    case LOCAL:
                        if (StringUtil.isStringValid(mPath)) {
                            LogUtil.i(TAG, "updateTransferStatus local mPath: " + mPath);
                            // The upload queue is checked only for a non-empty path. An empty path
                            // hides the progress view.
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
            float p = 0;
            String statusText = "";
            // When both exist, the download wins; upload progress is shown only when there is no
            // download.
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
            // Seeds the value the timer displays, so its first tick does not fall back to a stale
            // number.
            mTransferProgress = p;
            addTransferTaskCallback(download, upload);
            startTransferUpdateTimer();
        }
    }

}
