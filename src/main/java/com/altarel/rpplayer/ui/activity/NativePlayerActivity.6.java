package com.altarel.rpplayer.ui.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.dlnacast.DLNAPlayer;
import com.altarel.rpplayer.dlnacast.listener.DLNAControlCallback;
import com.altarel.rpplayer.http.action.cloud.DownloadURLRequest;
import com.altarel.rpplayer.http.action.device.PCDownloadURLRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudFetchURLEntity;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.http.pojo.pc.DevicePlaybackUrlEntity;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.server.VideoServer;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;

import org.fourthline.cling.model.action.ActionInvocation;

/**
 * Full-screen player that plays locally through IjkVideoView and can hand playback to a Cast
 * device (CastKits) or a DLNA renderer (DLNAPlayer), swapping each local control for its cast
 * twin.
 */
public class NativePlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, GestureDetector.OnGestureListener {
    private static final String TAG;

    /** 主框架相关组件 **/
    private TextView mStartTime;
    private TextView mDurationTime;
    private SeekBar mSeekbar;
    private SeekBar mCastSeekbar;

    private ProgressBar mLoadingView;

    private ImageView mArrowDown;
    private ImageView mBtnClose;
    private ImageView mCastFastForward;
    private ImageView mCastFastRewind;
    private ImageView mCastPlayPause;
    private ImageButton mCenterPlayPauseButton;
    private DLNAPlayer mDlnaPlayer;
    private ImageView mFastForward;
    private ImageView mFastRewind;
    private ImageView mPlayPause;
    private int mVideoDuration;
    private IjkVideoView mVideoView;
    private boolean isQuitService = false;
    private final Handler mHandler = new Handler();
    private MediaPlayerService.SourceContent mSource = null;

    private UIMediaController mUiMediaController;
    private CastKits mCastKits;

    private boolean mIsPrepareCast = false;

    public enum PlaybackState {
        PLAYING,
        PAUSED,
        BUFFERING,
        IDLE
    }

    /**
     * Shows v1 and hides v2 with GONE, so the hidden twin gives up its layout space too.
     */
    private void updatePairViewVisibility(View v1, View v2) {
        v1.setVisibility(View.VISIBLE);
        v2.setVisibility(View.GONE);
    }

    private void initCastUi() {
        // The seekbar timer stops because the Cast UIMediaController drives the cast seekbar and
        // time labels from here on.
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
        // 10 * 1000 ms is a 10 second skip on each press, and the same step applies to rewind.
        mUiMediaController.bindViewToForward(mCastFastForward, 10 * 1000);

        updatePairViewVisibility(mCastFastRewind, mFastRewind);
        mUiMediaController.bindViewToRewind(mCastFastRewind, 10 * 1000);

        mUiMediaController.bindTextViewToStreamPosition(mStartTime, true);
        mUiMediaController.bindTextViewToStreamDuration(mDurationTime);
        mUiMediaController.bindViewToLoadingIndicator(mLoadingView);
    }

    private void addCastCallback() {
        mCastKits.setCallback(new CastKits.Callback(){
            @Override
            public void onConnected() {
                LogUtil.d(TAG, "cast device connected, start casting");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh UIMediaController is built on every connect, because
                        // onDisconnected disposes the previous one.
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

                        // The cast position is kept only when strictly between 0 and
                        // mVideoDuration, so a position of 0 or at or past the end leaves the
                        // saved resume point unchanged.
                        long playPosition = mCastKits.getCurrentPosition();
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
                // Position and resume offset reset to 0 so the next playback starts from the
                // beginning.
                mSource.updatePlayPosition(0);
                mSource.setResumeOffset(0);

                // While looping, the cast UI stays as it is because playback restarts on the
                // device.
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

    private boolean mCastPlaybackComplete = false;
    private boolean mDlnaPlaybackComplete = false;

    private void toggleDlnaCast() {
        // Stops a second DLNA request while one is still resolving; every completion path clears
        // the flag again.
        if (mIsPrepareCast) {
            LogUtil.d(TAG, "last cast request is in processing...");
            return;
        }
        mIsPrepareCast = true;
        // Local playback pauses first; the unknown-type branch below undoes this by clearing the
        // flag and playing again.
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

    private void castRemoteDlna(final RPSourceType rpSourceType) {
        final CloudMediaInfo.MediaItem mediaItem = mSource.getCloudItem();
        final DevicePingEntity devicePingEntity = mSource.getDevicePingEntity();
        final DeviceMediaInfo.MediaInfo deviceItem = mSource.getDeviceItem();
        final boolean isCloud = RPSourceType.CLOUD == rpSourceType;

        // The saved resume offset is the default, but a visible local player's live position takes
        // priority.
        int pos = mSource.getResumeOffset();
        if (mVideoView.getVisibility() == View.VISIBLE) {
            pos = (int)mVideoView.getCurrentPosition();
            LogUtil.d(TAG, "dlnacast use local player position:" + pos);
        }
        int duration = -1;
        if (pos >= 0) {
            duration = mVideoDuration;
        }

        RPCoreRequest.Executor executor = new RPCoreRequest.Executor() {
            @Override
            public void response(String data, int status) {
                String castUrl = null;
                if (isCloud) {
                    castUrl = GsonUtil.fromJson(data, CloudFetchURLEntity.class).getUrl();
                    // 将 http 地址替换为 https
                    if (StringUtil.isStringValid(castUrl) && castUrl.startsWith("http:")) {
                        castUrl = "https" + castUrl.substring("http".length());
                    }
                } else {
                    DevicePlaybackUrlEntity entity = GsonUtil.fromJson(data, DevicePlaybackUrlEntity.class);
                    if (StringUtil.isStringValid(entity.getUrl())) {
                        // The local player reference is dropped and the previous video info saved
                        // before the PC session id is replaced.
                        MediaPlayerService.setMediaPlayer(null);
                        mSource.updatePreviousVideoInfo();
                        mSource.setSessionId(entity.getSid());
                        // The PC returns a path only, so the URL is the device instance IP
                        // followed by that path.
                        castUrl = "http://" + devicePingEntity.getInstanceIp() + entity.getUrl();
                    }
                }

                if (StringUtil.isStringValid(castUrl)) {
                    doCast(castUrl);
                } else {
                    LogUtil.e(TAG, "some error happened, please try again");
                    resumePlay();
                }
            }

            private void doCast(final String castUrl) {
                // Posted to mHandler so the DLNA setup and all later UI work run on the thread
                // that created the activity.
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
                                initPlaybackSpeed();
                                mIsPrepareCast = false;
                                // Play is sent 100 ms after the renderer accepts the start.
                                mHandler.postDelayed(()->play(), 100L);
                            }

                            @Override
                            public void onReceived(ActionInvocation invocation, Object... objects) {

                            }

                            @Override
                            public void onFailure(ActionInvocation invocation, int i, String s) {
                                resumePlay();
                            }
                        });
                    }
                });
            }

            @Override
            public void error(final String s, final int i) {
                LogUtil.e(TAG, "dlnacast some error happened " + s + " code=" + i);
                final String error = getHttpErrorMessage(i, s);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, 1);
                        String message = "while resolved cast url failed\n" + error;
                        // For code -10002 the raw HTTP error text is replaced by the generic
                        // try-again message.
                        if (i == -10002) {
                            message = getString(R.string.playback_err_try_again);
                        }
                        dialog.setMessage(message);
                        // With no local player left to fall back on, dismissing the dialog closes
                        // the activity and marks the service to quit.
                        if (MediaPlayerService.getMediaPlayer() == null) {
                            dialog.setOnDismissListener(dialogInterface -> {
                                isQuitService = true;
                                finish();
                            });
                        }
                        // Returns before resumePlay, so nothing restarts while the activity is
                        // closing.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dialog.show();
                        resumePlay();
                    }
                });
            }

            // Shared by every failure path: clears the in-progress flag and brings back local
            // playback.
            private void resumePlay() {
                mIsPrepareCast = false;
                showVideoView();
                play();
            }
        };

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
        // The thumbnail shows as soon as the URL request goes out, before the response arrives;
        // the default case returns without showing one.
        showThumbnailView(thumbnailUrl);
    }

    /**
     * Clears the in-progress flag, and resumes local playback only when a local player existed
     * before casting began.
     */
    private void resumePlayWhenCastFail(boolean isHasPlayer) {
        mIsPrepareCast = false;
        if (isHasPlayer) {
            play();
        }
    }

    private void castLocalDlna() {
        // Taken before any cast work, so the failure paths know whether local playback can resume.
        boolean isHasPlayer = MediaPlayerService.getMediaPlayer() != null;
        final String mediaPath = MediaPlayerService.getSource();
        if (!StringUtil.isStringValid(mediaPath)) {
            resumePlayWhenCastFail(isHasPlayer);
            LogUtil.e(TAG, "dlna-local media cast no path setting");
            return;
        }

        //这些容器格式不支持 DLNA 投屏
        boolean isNotSupport = false;
        // The suffix includes the dot and is lower-cased, so "clip.RMVB" gives ".rmvb" and is
        // refused. A path with no dot is always let through.
        int pos = mediaPath.lastIndexOf('.');
        if (-1 != pos) {
            String suffix = mediaPath.substring(pos).toLowerCase();
            if (suffix.equals(".rmhd") || suffix.equals(".rmvb") || suffix.equals(".rv")
                    || suffix.equals(".rm") || suffix.equals(".wmv") || suffix.equals(".asf")) {
                isNotSupport = true;
            }
        }
        if (isNotSupport) {
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, 1);
            dialog.setMessage(getString(R.string.cast_not_support_container));
            // Same rule as the remote path: without a local player, dismissing the dialog ends the
            // activity.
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

        pos = mSource.getResumeOffset();
        if (mVideoView.getVisibility() == View.VISIBLE) {
            pos = (int)mVideoView.getCurrentPosition();
            LogUtil.d(TAG, "dlna-cast use local player position:" + pos);
        }
        int duration = -1;
        if (pos >= 0) {
            duration = mVideoDuration;
        }

        final String originUrl = MediaPlayerService.getSource();
        final boolean hasPlayer = isHasPlayer;
        (new BaseThread() {
            @Override
            protected String getThreadName() {
                return "dlna-thumb-resolve";
            }

            @Override
            public void run() {
                RealVideoInfo item = getLocalRealVideoInfo();
                if (item == null) {
                    resumePlayWhenCastFail(hasPlayer);
                    return;
                }

                String path = item.getThumbnail();
                Bitmap bitmap = null;
                // The Glide cache bitmap is used only when the video has no thumbnail path of its
                // own.
                if (!StringUtil.isStringValid(path)) {
                    bitmap = getGlideImageCachePath(originUrl);
                }
                LogUtil.d(TAG, "local dlna-cast thumb path:" + path);

                VideoServer videoServer = VideoServer.getInstance();
                // The server has to be running before it can turn the local file into a URI the
                // renderer can fetch.
                videoServer.start();
                final String uri = videoServer.resolveCastUri(originUrl, bitmap);
                // The item's thumbnail is replaced with the server-hosted URI so the renderer can
                // load it.
                item.setThumbnail(videoServer.getThumbnailUri());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTitleDuration();

                        // update current duration time before resume playback
                        mDurationTime.setText(StringUtil.formatTimeSignature(mVideoDuration));

                        // Reset before the new source so a completion flag from an earlier cast
                        // does not carry over.
                        mDlnaPlaybackComplete = false;
                        mDlnaPlayer.setDataSource(uri, item);
                        mDlnaPlayer.start(new DLNAControlCallback() {
                            @Override
                            public void onSuccess(ActionInvocation invocation) {
                                LogUtil.i(TAG, "dlnaCast local start mIsPrepareCast: " + mIsPrepareCast);
                                initPlaybackSpeed();
                                mIsPrepareCast = false;
                                mHandler.postDelayed(()->play(), 100L);
                            }

                            @Override
                            public void onReceived(ActionInvocation invocation, Object... objects) {

                            }

                            @Override
                            public void onFailure(ActionInvocation invocation, int i, String s) {
                                // Falls back to the local player if there is one; otherwise the
                                // only outcome is an error.
                                if (hasPlayer) {
                                    resumePlayWhenCastFail(hasPlayer);
                                    showVideoView();
                                } else {
                                    showErrorDialog();
                                }
                            }
                        });
                    }
                });
            }
        }).start();

        // Shown right away while the background thread is still resolving.
        showThumbnailView(originUrl);
    }

    private void initNormalUi() {
        // Clears the cast-complete flag that onComplete sets, so the next cast session starts from
        // a clean state.
        mCastPlaybackComplete = false;
        updatePairViewVisibility(mSeekbar, mCastSeekbar);
        updatePairViewVisibility(mPlayPause, mCastPlayPause);
        updatePairViewVisibility(mFastForward, mCastFastForward);
        updatePairViewVisibility(mFastRewind, mCastFastRewind);
        displayDurationTime();
    }

    private DownloadTask mDownloadTask = null;

    /**
     * Returns true when the share-download prompt is shown, so the caller holds off closing. On
     * "yes" the download is cancelled and the original close button is clicked again: close-all or
     * arrow-down, as chosen by isCloseAll.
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
            dialog.setNegativeButton(getString(R.string.no), (v) -> {});
            // The back key dismisses the dialog but returns false, so the event is not consumed.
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

    private int getCurrentPosition() {
        int pos = 0;
        // While DLNA is playing, its renderer position is reported instead of the hidden local
        // player's.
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
}
