package com.altarel.rpplayer.ui.activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.bumptech.glide.Glide;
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
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.server.VideoServer;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSourceType;
import com.altarel.rpplayer.util.BaseThread;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.fourthline.cling.model.action.ActionInvocation;

/**
 * Plays a source locally in IjkVideoView, on a DLNA renderer via DLNAPlayer, or on a Cast receiver
 * via CastKits, and keeps the controller UI in step.
 */
public class NativePlayerActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
        GestureDetector.OnGestureListener {

    static private final String TAG;
    private boolean isQuitService = false;

    private IjkVideoView mVideoView;
    private SeekBar mCastSeekbar;
    private ProgressBar mLoadingView;

    private View mControllerTopView;
    private View mControllerCenterView;
    private View mControllerBottomView;
    private View mControllerBottomLandscapeView;

    private boolean isControllerVisible;        // flag of controllers
    private ImageButton mCenterPlayPauseButton;

    private ImageView mPlayPause;
    private PlaybackState mPlaybackState;
    private MediaRouteButton mRouteButton;

    private final Handler mHandler = new Handler();
    private boolean isLandscapeMode = false;
    private int mVideoDuration; // In millisecond
    private Timer seekbarTimer;
    private Timer controllersTimer;
    private UIMediaController mUiMediaController;
    private CastKits mCastKits;

    private RelativeLayout mAdLayout;

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    private MediaPlayerService.SourceContent mSource = null;
    private DLNAPlayer mDlnaPlayer;
    /**
     * Set while a cast URL is being resolved so that repeated toggleCast calls are ignored.
     */
    private boolean mIsPrepareCast = false;
    private boolean mCastPlaybackComplete = false;

    private long mTransferTaskToken = -1;


    /**
     * Only the bottom bar for the current orientation is changed; the other one keeps its
     * visibility. isControllerVisible follows the top bar.
     */
    private void updateControllersVisibility(boolean show) {
        mControllerTopView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		mControllerCenterView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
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
                // The ad is shown unless the user is logged in and premium or plus. It loads only
                // when the layout is GONE, so repeated pause updates do not reload it.
                if (!showAd && mAdLayout.getVisibility() == View.GONE) {
                    mAdLayout.setVisibility(View.VISIBLE);
                    loadAd(true);
                }
                break;
            // Buffering only shows the spinner and leaves the buttons and ad as they are.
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
     * On a DLNA renderer the buttons are disabled while the command is in flight. A failure
     * switches the UI back to paused, and a success changes nothing here.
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
                    uiSwitchPause();
                }

                @Override
                public void onReceived(ActionInvocation actionInvocation, Object... objects) {

                }
            });
        } else {
            // Get audio focus when user invoke play
            MediaPlayerService.getAudioFocus4play();
            // Audio focus is taken before local playback starts.
            mVideoView.start();
            uiSwitchPlay();
        }
    }

    private void play() {
        play_l();
        startControllersTimer();
    }

    private void seekTo(int msec) {
        if (mDlnaPlayer != null && mDlnaPlayer.isInPlayback()) {
            mDlnaPlayer.seekTo(msec, null);
        } else {
            mVideoView.seekTo(msec);
        }
    }

    /**
     * Seeks before starting, then restarts seekbar updates from the new position.
     */
    private void play(int positionInMilli) {
        seekTo(positionInMilli);
        play();
        restartSeekBarTimer();
    }

    /**
     * Mirrors play_l: a failed DLNA pause switches the UI back to playing.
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
                    uiSwitchPlay();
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
     * Stopping the hide timer keeps the controllers on screen while paused. play() restarts the 5
     * s countdown.
     */
    private void pause() {
        pause_l();
        stopControllersTimer();
    }

    /**
     * Runs on the Timer thread and posts to the main thread for view access. It skips ticks while
     * the Cast UI controller is active, because that controller drives the cast seekbar.
     */
    private class UpdateSeekbarTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUiMediaController.isActive()) return;

                    int curPos = getCurrentPosition();
                    updateSeekbar(curPos, mVideoDuration);
                }
            });
        }
    }

    /**
     * Each call cancels the pending hide, so controllers vanish 5 s after the last call.
     */
    private void startControllersTimer() {
        if (controllersTimer != null) {
            controllersTimer.cancel();
        }

        controllersTimer = new Timer();
        controllersTimer.schedule(new HideControllersTask(), 5000);
    }

    private void stopControllersTimer() {
        if (controllersTimer != null) {
            controllersTimer.cancel();
            controllersTimer = null;
        }
    }

    private void restartSeekBarTimer() {
        stopSeekBarTimer();
        seekbarTimer = new Timer();
        // First tick after 100 ms, then once per second at a fixed rate.
        seekbarTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100, 1000);
    }

    /**
     * The field is not nulled; restartSeekBarTimer always replaces it, and cancelling twice is
     * harmless.
     */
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
     * While a Cast session is active, the receiver position is saved instead of the local one.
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
     * If no media exists at idx, the previous index is restored and nothing else changes.
     */
    private void playNext(int idx) {
        int origIndex = mSource.getLocalPlayIndex();
        mSource.setLocalPlayIndex(idx);
        RealMediaInfo nextRealMedia = getLocalRealVideoInfo();
        if (null == nextRealMedia) {
            mSource.setLocalPlayIndex(origIndex);
            return;
        }
        LogUtil.d(TAG, idx + " next real media: " + nextRealMedia.toString());

        MediaPlayerService.setSource(nextRealMedia.getClipUrl());
        VideoProvider.getInstance(this).update4LastPlayed(nextRealMedia.getId());
        final int resumeOffset = MediaPlayerService.SourceContent.getLocalResumeOffset(this, (int) nextRealMedia.getId());
        // The current player is released before the new media id and resume offset are stored.
        mVideoView.release(true);
        mSource.setLocalMediaId((int) nextRealMedia.getId());
        mSource.setResumeOffset(resumeOffset);

        // not casting: play locally or on the DLNA renderer
        if (mCastSeekbar.getVisibility() != View.VISIBLE) {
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

                // The next cast starts 200 ms later on the main thread, not from the stop
                // callback, so it does not wait for the renderer's reply.
                mHandler.postDelayed(() -> {
                    castLocalDlna();
                }, 200);
            } else {
                playLocal(nextRealMedia.getClipUrl());
            }
        } else {
            // A visible Cast seekbar means a Cast session, so the new source is resolved and cast
            // again.
            toggleCast();
        }

        // Transfer state is reset on the main thread for the new item; -1 means no transfer task.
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
     * Checks run in order: no route means no device, no Cast session shows a tip, and a request
     * already in progress is ignored. Once mIsPrepareCast is set, every exit path has to clear it
     * again or later cast requests are ignored.
     */
    private void toggleCast() {
        if (!mRouteButton.isEnabled()) {
            showNoCastDevices(false);
            return;
        }

        boolean connected = mCastKits.isConnected();
        if (!connected && !isFinishing() && !isDestroyed()) {
            RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, 1);
            dialog.setMessage(getString(R.string.cast_connect_tip));
            dialog.show();
            return;
        }

        if (mIsPrepareCast) {
            LogUtil.d(TAG, "last cast request is in processing...");
            return;
        }

        pause();
        mIsPrepareCast = true;

        RPSourceType type = mSource.getCurrSourceType();
        if (RPSourceType.LOCAL == type) {
            String path = MediaPlayerService.getSource();
            if (!StringUtil.isStringValid(path)) {
                mIsPrepareCast = false;
                play();
                LogUtil.e(TAG, "local media cast no path setting");
                return;
            }
            // The extension match is case-insensitive, so "clip.RMVB" gives ".rmvb" and is
            // rejected. A path with no dot skips the check entirely.
            int idx = path.lastIndexOf('.');
            if (-1 != idx) {
                String ext = path.substring(idx).toLowerCase();
                if (ext.equals(".rmhd") || ext.equals(".rmvb") || ext.equals(".rv")
                        || ext.equals(".rm") || ext.equals(".wmv") || ext.equals(".asf")) {
                    RPCheckMarkDialog dialog = new RPCheckMarkDialog(this, 1);
                    dialog.setMessage(getString(R.string.cast_not_support_container));
                    // With no media player left in the service, closing the dialog finishes the
                    // activity and sets isQuitService.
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

        // Prefers the live local position when the video view is showing, else the stored resume
        // offset. Anything outside [0, mVideoDuration) restarts at 0; with a 60000 ms duration, an
        // offset of 60000 becomes 0.
        int castResumeOffset = mSource.getResumeOffset();
        if (mVideoView.getVisibility() == View.VISIBLE) {
            castResumeOffset = mVideoView.getCurrentPosition();
            LogUtil.d(TAG, "cast use local player position:" + castResumeOffset);
        }

        if (castResumeOffset < 0 || castResumeOffset >= mVideoDuration) {
            castResumeOffset = 0;
        }

        final int startPos = castResumeOffset;

        RPCoreRequest.Executor callback = new RPCoreRequest.Executor() {
            @Override
            public void response(String response, int code) {
                String url2Play;
                if (isCloud) {
                    final CloudFetchURLEntity urlEntity = GsonUtil.fromJson(response, CloudFetchURLEntity.class);
                    url2Play = urlEntity.getUrl();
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
                        // The device returns a path, which is prefixed with the device instance IP
                        // over plain http.
                        url2Play = "http://" + entity.getInstanceIp() + url2Play;
                    }
                }

                final String castUrl = url2Play;
                if (StringUtil.isStringValid(castUrl)) {
                    doCast(castUrl);
                } else {
                    LogUtil.e(TAG, "some error happened, please try again");
                    resumePlay();
                }
            }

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
                        // The flag is cleared only after the session is opened on the main thread,
                        // so a second tap during resolution is still rejected.
                        mIsPrepareCast = false;
                    }
                });
            }

            @Override
            public void error(String message, int errCode) {
                LogUtil.e(TAG, "some error happened " + message + " code=" + errCode);
                final String castErrMsg = getHttpErrorMessage(errCode, message);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final RPCheckMarkDialog dialog = new RPCheckMarkDialog(NativePlayerActivity.this, 1);
                        String errMsg = "while resolved cast url failed\n" + castErrMsg;
                        // Error code -10002 shows the generic try-again text instead of the raw
                        // HTTP message.
                        if (errCode == -10002) {
                            errMsg = NativePlayerActivity.this.getString(R.string.playback_err_try_again);
                        }
                        dialog.setMessage(errMsg);
                        if (MediaPlayerService.getMediaPlayer() == null) {
                            dialog.setOnDismissListener(dialog1 -> {
                                isQuitService = true;
                                finish();
                            });
                        }
                        // The dialog and the return to local playback happen only while the
                        // activity is alive.
                        if (!isFinishing() && !isDestroyed()) {
                            dialog.show();
                            resumePlay();
                        }
                    }
                });
            }

            private void resumePlay() {
                mIsPrepareCast = false;
                showVideoView();
                NativePlayerActivity.this.play();
            }
        };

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
                // Runs off the main thread because getGlideImageCachePath blocks on Glide.
                new BaseThread() {
                    @Override
                    protected String getThreadName() {
                        return "thumb-resolve";
                    }

                    @Override
                    public void run() {
                        RealVideoInfo rvi = getLocalRealVideoInfo();
                        if (rvi == null) return;
                        String castUrl;
                        final RealVideoInfo videoInfo = rvi;
                        String thumb = videoInfo.getThumbnail();
                        Bitmap bitmap = null;
                        // A Glide bitmap is fetched only when the video info has no thumbnail of
                        // its own.
                        if (!StringUtil.isStringValid(thumb)) {
                            bitmap = getGlideImageCachePath(image);
                        }
                        LogUtil.d(TAG, "local cast thumb path:" + thumb);
                        VideoServer ds = VideoServer.getInstance();
                        // The server is started before resolveCastUri so the returned URI can be
                        // served.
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
        // The thumbnail shows at once while the URL resolves in the background. For local media it
        // is the source path itself.
        this.showThumbnailView(url4Thumb);
    }

    /**
     * Blocks until Glide decodes the image at 640x360, so it must not run on the main thread.
     * Returns null when interrupted or when loading fails.
     */
    private android.graphics.Bitmap getGlideImageCachePath(String path) {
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
}
