package com.altarel.rpplayer.ui.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.dlnacast.DLNAPlayer;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.TransferCentre;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.listener.HomeListener;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.ScreenObserver;
import com.altarel.rpplayer.util.Connectivity;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.ShareController;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.CardProgressView;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class NativePlayerActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
        GestureDetector.OnGestureListener {

    private static final String TAG;

    private static boolean mIsRunning;
    private static Boolean isHomeExit;

    private boolean isQuitService = false;
    private boolean isDeleteUpdate = false;
    private boolean isDownloadUpdate = false;
    private boolean isUploadUpdate = false;

    private IjkVideoView mVideoView;

    // set when the player was stopped on exit; playLocal then skips
    // seeking to the resume offset
    private boolean mStopPlayerWhenExit = false;

    private final Handler mHandler = new Handler();

    private ImageView mThumbView;
    private boolean isShuffleMode = false;
    private MediaPlayerService.SourceContent mSource = null;
    private MoreOptionsMenu mOptionMenu = null;

    private CardProgressView mTransferProgressView;

    private RPCheckMarkDialog mShowErrorDialog = null;

    private Timer mTransferStatusTimer = null;
    private float mTransferProgress = 0.0f;
    private DownloadTask mDownloadTask = null;
    private UploadTask mUploadTask = null;
    private CastKits mCastKits;
    private UIMediaController mUiMediaController;
    private String mPath;

    private int mVideoDuration;

    private float mSpeedValue = 1.0f;

    private HomeListener mHomeWatcher;

    private DLNAManager mDlnaManager;
    private DLNAPlayer mDlnaPlayer;

    private ScreenObserver mScreenListener;

    private MediaRouteButton mRouteButton;
    private boolean mIsDlnaEnabled = true;

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    private void stopTransferUpdateTimer() {
        // A cancelled Timer cannot be rescheduled, so the field is nulled to force a new one.
        if (null != mTransferStatusTimer) {
            mTransferStatusTimer.cancel();
            mTransferStatusTimer = null;
        }
    }

    private void hideTransferProgress() {
        LogUtil.d(TAG, "hideTransferProgress");
        stopTransferUpdateTimer();
        mTransferProgressView.setVisibility(View.GONE);
    }

    private void showQueueProgress(boolean isUpload) {
        // Stops the timer so periodic updates do not overwrite the queued state shown below.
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
        int transProgress = 0;
        mTransferProgressView.setTransferProgress(transProgress, false);
    }

    private void removeTransferTaskCallback() {
        // Registering null listeners detaches this activity from TransferCentre. Each null check
        // runs only when that task was registered here.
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

    private void addTransferTaskCallback(final DownloadTask downloading,
                                         final UploadTask uploading) {
        if (null != downloading || null != uploading) {
            // Clears any earlier registration first, so at most one download listener and one
            // upload listener point at this activity at a time.
            removeTransferTaskCallback();

            TransferCentre tc = TransferCentre.getInstance(this);
            if (null != downloading) {
                DownloadTask.StatusListener listener = new DownloadTask.StatusListener() {

                    @Override
                    public void complete(DownloadTask task) {
                        // UI changes go through mHandler, which was created on the thread that
                        // built the activity.
                        mHandler.post(() -> hideTransferProgress());
                        isDownloadUpdate = true;
                        // Clears the field only if it still holds this task, so a task registered
                        // later is not dropped.
                        if (task == mDownloadTask) {
                            mDownloadTask = null;
                        }
                        // A download made for sharing opens the share flow as soon as it
                        // completes.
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
                            // Showing a dialog on a finishing or destroyed activity can throw. The
                            // error dialog is skipped in that case.
                            if (!isFinishing() && !isDestroyed()) {
                                hideTransferProgress();
                                RPCheckMarkDialog alertDialog = new RPCheckMarkDialog(NativePlayerActivity.this,
                                        1);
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
                        // The stored value is progress * 100, so a reported 0.42 is kept as 42.
                        // The upload listener stores its value unscaled.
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
                                        1);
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
                        mTransferProgress = progress;
                    }
                };
                tc.registerUploadStatusListener(listener, uploading);
                mUploadTask = uploading;
            }
        }
    }

    /**
     * Sets isQuitService before finish() so that finish() takes the quit branch: it saves the
     * previous video info, detaches the DLNA player and adds 0x1002 to the result.
     */
    private void quitMediaService() {
        mVideoView.release(true);
        MediaPlayerService.intentToStop(this);
        isQuitService = true;
        finish();
    }

    private void checkCellarPlaybackPermit(final String path) {
        if (!Connectivity.isConnectedToMobile(this)) {
            playCloudPc(path);
            return;
        }

        LogUtil.d(TAG, "works in cellar data, verify permission");

        // Playback starts without asking unless the device is on mobile data, the prompt
        // preference is on, and the user has not already accepted once.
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
            // After one "yes" the prompt is skipped on later calls until SKIP_PROMPT_ON_CELLULAR
            // is cleared.
            AppPref.setPref("SKIP_PROMPT_ON_CELLULAR", true);
        });

        View.OnClickListener negativeListener = v -> {
            LogUtil.d(TAG, "checkCellarPlaybackPermit negative/close");
            // "No" and the close button both stop the service and close the player.
            quitMediaService();
        };
        alertDialog.setNegativeButton(getString(R.string.no),
                negativeListener);
        alertDialog.setOnCloseButtonListener(negativeListener);

        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // A repeat count of 0 reacts to the first press only, not to a held key. Back counts
            // as "yes" but does not set the skip flag. Returning false still lets the dialog
            // handle the key.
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
     * callback must be non-null. Exactly one of allow() or deny() runs per prompt. There is no
     * skip preference here, so this prompt shows on every call while on mobile data.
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
                // Back counts as allow, unlike the close button, which denies.
                alertDialog.dismiss();
                callback.allow();
            }
            return false;
        });
        alertDialog.show();
    }

    private void createDlnaPlayer() {
        // Creates the player at most once. The callback is attached before the player is handed to
        // the manager.
        if (mDlnaPlayer == null) {
            mDlnaPlayer = new DLNAPlayer(this);
            addDlnaPlayerCallback();
            mDlnaManager.setPlayer(mDlnaPlayer);
        }
    }

    /**
     * Tries Google Cast first, then DLNA. Returns true when playback was routed elsewhere or is
     * waiting for a device pick, and false when the local player should be used. In every true
     * case the local player is detached.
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
            // If no device is connected yet, the player connects first. Otherwise casting starts
            // right away.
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
            // After 200 ms this opens the Cast route picker, or the DLNA device list, or a "cast
            // not possible" dialog that quits on dismiss.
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
                        // Closing the device list without choosing a device quits the player.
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
     * With exitWhenDismiss, closing the dialog also quits the player service.
     */
    private void showNoCastDevices(boolean exitWhenDismiss) {
        RPCheckMarkDialog alertDialog = new RPCheckMarkDialog(NativePlayerActivity.this,
                1);
        alertDialog.setMessage(getString(R.string.cast_not_possible));
        if (exitWhenDismiss) {
            alertDialog.setOnDismissListener(dialog -> quitMediaService());
        }
        if (!isFinishing() && !isDestroyed()) {
            alertDialog.show();
        }
    }

    private void showThumbnailView(String thumbnailUrl) {
        mVideoView.setVisibility(View.INVISIBLE);
        mThumbView.setVisibility(View.VISIBLE);
        // Glide refuses to start a load for a destroyed activity, so the image load is skipped
        // then. The view swap above still happens.
        if (!isDestroyed()) {
            Glide.with(this)
                    .load(thumbnailUrl)
                    .error(R.drawable.ic_movie_dark)
                    .into(mThumbView);
        }
    }

    /**
     * Returns null when the local play index lies outside the default playlist.
     */
    private RealVideoInfo getLocalRealVideoInfo() {
        try {
            return (RealVideoInfo) mSource.getDefaultPlayList().get(mSource.getLocalPlayIndex());
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * LOCAL falls back to the current media source path when the entry has no valid thumbnail.
     * Source types not listed return an empty string.
     */
    private String getDisplayThumbnail() {
        String thumbnailUrl = "";
        switch (mSource.getCurrSourceType()) {
            case CLOUD: {
                thumbnailUrl = mSource.getCloudItem().getThumbnail();
                break;
            }
            case LOCAL: {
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

    private void playLocal(String path) {
        MediaPlayerService.setMediaPlayer(null, null);

        // player type: 1 = android media player, 2 = rmhd, 3 = ijk (rm/rmvb/rv)
        int type = 1;
        // The suffix starts at the last '.' and is lower-cased, so "clip.RMVB" picks ijk. A path
        // like "/a.b/file" yields ".b/file" and falls back to the media player.
        int index = path.lastIndexOf('.');
        if (-1 != index) {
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

        MediaPlayerService.setPlayerType(type);

        if (mStopPlayerWhenExit) {
            return;
        }
        int resumeOffset = mSource.getResumeOffset();
        // Seeks only when 0 < offset < mVideoDuration. A duration of 0 therefore never seeks.
        if (resumeOffset > 0 && resumeOffset < mVideoDuration) {
            mVideoView.seekTo(resumeOffset);
        }
    }

    public interface PromptCallback {
        void allow();

        void deny();
    }

    @Override
    protected void onDestroy() {

        // The error dialog is cancelled before super.onDestroy() so its window does not outlive
        // the activity.
        if (null != mShowErrorDialog) {
            mShowErrorDialog.cancel();
            LogUtil.d(TAG, "onDestroy errorDialog");
            mShowErrorDialog = null;
        }
        super.onDestroy();
        TransferCentre.getInstance(this).registerTaskStartListener(null);
        removeTransferTaskCallback();
        stopTransferUpdateTimer();
        mHomeWatcher.stopWatch();
        stopSeekBarTimer();
        stopControllersTimer();
        stopPauseViewTimer();
        mCastKits.release();
        unregisterUrlReceiver();
        MediaPlayerService.registerEventCallback("native", null);
        mScreenListener.stopScreenStateUpdate();
        releaseAd();
        LogUtil.d(TAG, "onDestroy");
    }

    @Override
    public void finish() {
        // Listeners are unregistered before super.finish() so transfer and player callbacks stop
        // reaching an activity that is closing.
        TransferCentre.getInstance(this).registerTaskStartListener(null);
        removeTransferTaskCallback();
        stopTransferUpdateTimer();

        MediaPlayerService.registerEventCallback("native", null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (mDlnaPlayer != null) {
            mDlnaPlayer.setConnectListener(null);
            mDlnaPlayer.setCallback(null);
        }
        if (!isQuitService) {
            // When the activity closes without quitting the service, the shared player keeps
            // running in the background. It is set to loop and loses its listeners so nothing
            // calls back into this closed activity.
            IMediaPlayer mediaPlayer = MediaPlayerService.getMediaPlayer();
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
        int flag = 0x1001;
        if (isDeleteUpdate)
            flag |= 0x1005;

        if (isQuitService) {
            flag |= 0x1002;
        } else {
            // 0x1020 is only possible when the service keeps running and a Cast or DLNA session is
            // live.
            if (mUiMediaController.isActive() || mDlnaManager.isConnected()) {
                flag |= 0x1020;
            }
        }
        if (isDownloadUpdate)
            flag |= 0x1008;
        if (isUploadUpdate)
            flag |= 0x1010;

        mOptionMenu.uninit();
        setResult(flag);

        mIsRunning = false;

        EventTracker.getInstance().reportPlayback(mSource.getCurrSourceType(),
                mSpeedValue);
        super.finish();
    }

    @Override
    protected void onPause() {
        // The cast session listener is attached only while the activity is in the foreground;
        // onResume adds it back.
        super.onPause();
        mCastKits.removeSessionListener();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        // After a home exit, playback restarts once on return and the flag is cleared.
        if (isHomeExit) {
            isHomeExit = false;
            play();
        }
        mCastKits.addSessionListener();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");

        // When this returns true, the back press is consumed and the activity stays open.
        if (waitShareDownloadComplete(false))
            return;

        super.onBackPressed();
    }

}
