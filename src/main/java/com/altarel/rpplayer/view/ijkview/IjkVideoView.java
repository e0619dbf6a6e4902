/*
 * Plays video on a SurfaceView child and tracks two states. mCurrentState is what the player has
 * reached; mTargetState is what the caller asked for, so start, pause and seekTo called too early
 * take effect once the player is prepared. setVideoPath opens a new player through openVideo and
 * registers it with MediaPlayerService. attachPlayer instead takes the player the service already
 * runs and rebinds its listeners to this view. isInPlaybackState checks the service on every call,
 * and onMeasure shapes the surface to the video.
 */
package com.altarel.rpplayer.view.ijkview;

import android.content.Context;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.LogUtil;

import java.io.IOException;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The player screen's video view. The player it opens is handed to MediaPlayerService, which
 * owns it from then on: closing the screen leaves it playing (the minibar shows it), and a new
 * screen takes it back with attachPlayer().
 */
public class IjkVideoView extends FrameLayout {

    private static final String TAG = "IjkVideoView";

    // aspect ratio: fit the video inside the view
    public static final int AR_ASPECT_FIT_PARENT = 0;

    // engines, numbered as MediaPlayerService.setPlayerType
    private static final int PLAYER_ANDROID = 1;
    /**
     * openVideo tests only for PLAYER_ANDROID, so this value and PLAYER_IJK both create an
     * IjkMediaPlayer.
     */
    private static final int PLAYER_RMHD = 2;
    private static final int PLAYER_IJK = 3;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Main-thread handler, used to report an open failure only after openVideo has returned, so
     * the error arrives after setVideoPath finishes.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private IMediaPlayer mMediaPlayer;
    private String mPath;
    private int mCurrentState = STATE_IDLE;
    /**
     * What the caller last asked for; onPrepared starts playback when this is STATE_PLAYING.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * A seek in ms asked for before the player was ready; 0 means none.
     */
    private int mSeekWhenPrepared;
    /**
     * Video size reported by the player, 0 until known; onMeasure keeps the surface at full size
     * until both values are positive.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mAspectRatio = AR_ASPECT_FIT_PARENT;
    private int mPlayerType = PLAYER_ANDROID;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        super(context);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor. Adds the surface and follows its lifetime, handing it to the
     * current player when it appears and taking it back when it goes.
     */
    private void init() {
        mSurfaceView = new SurfaceView(getContext());
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The holder is kept so that a player opened or attached later can be given the
                // surface at once.
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // the player goes on without a picture (the service keeps it)
                mSurfaceHolder = null;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(null);
                }
            }
        });
    }

    public void useAndroidMediaPlayer() {
        mPlayerType = PLAYER_ANDROID;
    }

    public void useIjkPlayer() {
        mPlayerType = PLAYER_IJK;
    }

    /**
     * The .rmhd decoder is native code that is not available: .rmhd plays through the ijk engine.
     */
    public void useRmhdPlayer() {
        mPlayerType = PLAYER_RMHD;
    }

    public void setVideoPath(String path) {
        mPath = path;
        // A new file starts at its beginning: a pending seek for the previous file is dropped.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Shows the player MediaPlayerService already runs, playing source, instead of opening one.
     */
    public void attachPlayer(String source) {
        mPath = source;
        mMediaPlayer = MediaPlayerService.getMediaPlayer();
        if (mMediaPlayer == null) {
            return;
        }
        bindListeners(mMediaPlayer);
        // A running player gives no finer state: one that is not playing counts as paused, so
        // later start, pause and seek calls take effect at once.
        mCurrentState = mMediaPlayer.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
        mTargetState = mCurrentState;
        mVideoWidth = mMediaPlayer.getVideoWidth();
        mVideoHeight = mMediaPlayer.getVideoHeight();
        // With no surface yet, surfaceCreated hands it to the player later.
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
        requestLayout();
    }

    private void openVideo() {
        if (mPath == null) {
            return;
        }
        // false keeps mTargetState, so a start() called before the path was set still plays once
        // the player is prepared.
        release(false);
        IMediaPlayer mp = mPlayerType == PLAYER_ANDROID ? new AndroidMediaPlayer() : new IjkMediaPlayer();
        mMediaPlayer = mp;
        bindListeners(mp);
        // The player is registered with the service before it is opened, so the service holds it
        // while it prepares.
        MediaPlayerService.setMediaPlayer(mp, mPath);
        MediaPlayerService.intentToStart(getContext());
        try {
            mp.setDataSource(mPath);
            if (mSurfaceHolder != null) {
                mp.setDisplay(mSurfaceHolder);
            }
            // Preparation runs in the background; the prepared listener bound above takes over
            // when it ends.
            mp.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            LogUtil.w(TAG, "unable to open " + mPath + ": " + e);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mHandler.post(() -> {
                // Reported only if this player is still the view's player; a newer setVideoPath or
                // a release in between silences it.
                if (mOnErrorListener != null && mMediaPlayer == mp) {
                    mOnErrorListener.onError(mp, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    private void bindListeners(IMediaPlayer mp) {
        mp.setOnPreparedListener(player -> {
            // The state is set first, so that seekTo and start below pass isInPlaybackState.
            mCurrentState = STATE_PREPARED;
            mVideoWidth = player.getVideoWidth();
            mVideoHeight = player.getVideoHeight();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(player);
            }
            // Read into a local because seekTo resets the field. Example: seekTo(30000) while
            // preparing is stored, applied here, and then cleared.
            int seekToPosition = mSeekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            requestLayout();
            // Plays only if start() was called while the player was still preparing.
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        });
        // A new size remeasures the view, so the surface takes the new shape.
        mp.setOnVideoSizeChangedListener((player, width, height, sarNum, sarDen) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        });
        mp.setOnCompletionListener(player -> {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(player);
            }
        });
        mp.setOnErrorListener((player, what, extra) -> {
            LogUtil.w(TAG, "error " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                return mOnErrorListener.onError(player, what, extra);
            }
            // With no client listener, true tells the player the error was handled.
            return true;
        });
        // Without a listener, every info event is reported as not handled.
        mp.setOnInfoListener((player, what, extra) ->
                mOnInfoListener != null && mOnInfoListener.onInfo(player, what, extra));
    }

    /**
     * Releases the player; it stops playing for good.
     *
     * @param clearTargetState also forget that playback was asked for
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // The service's reference is cleared only if it still holds this player; a player it
            // has since replaced is left alone.
            if (mMediaPlayer == MediaPlayerService.getMediaPlayer()) {
                MediaPlayerService.setMediaPlayer(null);
            }
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            // Without a player nothing changes, not even the target state.
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    private boolean isInPlaybackState() {
        if (mMediaPlayer != null && mMediaPlayer != MediaPlayerService.getMediaPlayer()) {
            // the service has dropped (and released) it
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
        }
        // Ready means PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED; the check above runs first,
        // so a player the service dropped counts as none.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Recorded even when the player is not ready, so onPrepared starts playback later.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // A player that is not playing is left as it is, but the target still becomes paused,
        // which keeps onPrepared from starting it.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Kept for onPrepared; a later seek replaces it.
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * @return the duration in ms, -1 while no player is prepared
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            // The player's long duration is narrowed to int, which holds about 24 days in ms.
            return (int) mMediaPlayer.getDuration();
        }
        return -1;
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getCurrentPosition();
        }
        // Returns 0 rather than -1 while the player is not ready, unlike getDuration.
        return 0;
    }

    /**
     * @return null while no player is prepared, or before Android 6
     */
    public PlaybackParams getPlaybackParams() {
        // Speed settings reach only the framework engine; with the ijk engine this always returns
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !isInPlaybackState()
                || !(mMediaPlayer instanceof AndroidMediaPlayer)) {
            return null;
        }
        return ((AndroidMediaPlayer) mMediaPlayer).getPlaybackParams();
    }

    public void setPlaybackParams(PlaybackParams params) {
        // Runs the same checks as getPlaybackParams; if any fails, the params are dropped without
        // notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isInPlaybackState()
                && mMediaPlayer instanceof AndroidMediaPlayer) {
            ((AndroidMediaPlayer) mMediaPlayer).setPlaybackParams(params);
        }
    }

    public void setAspectRatio(int aspectRatio) {
        // Only AR_ASPECT_FIT_PARENT changes the surface's size; any other value leaves it filling
        // the view.
        mAspectRatio = aspectRatio;
        requestLayout();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // the surface keeps the video's shape, centred; the rest of the view stays empty
        if (mAspectRatio == AR_ASPECT_FIT_PARENT && mVideoWidth > 0 && mVideoHeight > 0
                && width > 0 && height > 0) {
            // The products are compared as long so that large sizes cannot overflow int. Example:
            // view 1080x1920, video 1920x1080. Since 1920*1920 > 1080*1080, the video is the wider
            // shape, so height becomes 1080*1080/1920 = 607 and width stays 1080.
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                // Example: view 1080x600, video 1920x1080. 1920*600 = 1152000 is not above
                // 1080*1080 = 1166400, so width becomes 600*1920/1080 = 1066.
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        // After super.onMeasure, the surface is measured again at exactly this size. Its CENTER
        // gravity keeps it centred, and the view's own size does not change.
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
