/*
 * Drives a mini player strip that shows and controls whatever playback continues after the
 * full-screen player returns. onActivityResult tests flag bits in the result code and picks one of
 * three modes: a local IMediaPlayer taken from MediaPlayerService, a DLNA renderer through
 * DLNAPlayer, or a Cast session whose duplicate widgets are bound to UIMediaController.
 * playerInvoke sends each play, pause, seek, stop or is-playing query to the DLNA player when
 * mInDlnaCasting is set and to the local player otherwise, so that flag must be settled before
 * other calls. A Timer refreshes the seek bar once a second off the main thread and posts view
 * updates through mHandler. hide() and the arrow handler tear down the timer and the listeners.
 */
package com.altarel.rpplayer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.dlnacast.DLNAPlayer;
import com.altarel.rpplayer.dlnacast.listener.DLNAControlCallback;
import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.receiver.HeadsetButtonReceiver;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.transfer.DownloadTask;
import com.altarel.rpplayer.transfer.UploadTask;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.fragment.cloud.CloudVideoListFragment;
import com.altarel.rpplayer.ui.fragment.phone.PhoneVideoListFragment;
import com.altarel.rpplayer.ui.menu.MoreOptionsMenu;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.model.action.ActionInvocation;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MinibarView {

	private static final String TAG = "MinibarView";
	/**
	 * Period in milliseconds between seek bar refreshes in restartSeekBarTimer.
	 */
	private static final int SEEKBAR_INTERVAL_TIME = 1000;
	/**
	 * Delay in milliseconds before the timer's first tick.
	 */
	private static final int SEEKBAR_DELAY_TIME = 100;

	/**
	 * Set by ui_play and ui_pause; the play/pause click handler reads it to decide which way to
	 * toggle.
	 */
	private enum PlaybackState {
		PLAYING, PAUSED, BUFFERING, IDLE
	};

	/**
	 * Operations that playerInvoke forwards to the local or DLNA player; only INT_ISPLAYING yields
	 * a meaningful return value, the rest return false.
	 */
	private enum PlayerAction {
		INT_PAUSE, INT_SEEK, INT_STOP, INT_START, INT_ISPLAYING
	}

	private Activity mActivity;
	private View minibar;
	private ImageView mMiniPlayPause;
	private ImageView mMiniPlayPauseCast;
	private ImageView mArrowUp;
	private ImageView mBtnPre;
	private ImageView mBtnPreCast;
	private ImageView mBtnNext;
	private ImageView mBtnNextCast;
	private TextView mStartTime;
	private TextView mDurationTime;
	private TextView mMediaInfo;
	private ImageView mThumbnail;
	private SurfaceView mSurfaceView;
	private SeekBar mSeekbar;
	private SeekBar mSeekbarCast;
	private IMediaPlayer mMediaPlayer;
	/**
	 * Seek bar maximum and the upper bound for stepSeek; taken from the current source item or,
	 * when that is zero or less, from the player.
	 */
	private int mVideoDuration;
	/**
	 * Null when no refresh is scheduled; each restart cancels and replaces it, so at most one
	 * timer runs at a time.
	 */
	private Timer seekbarTimer;
	/**
	 * Bound to the looper of the thread that builds this view; timer ticks and DLNA callbacks post
	 * their view updates through it.
	 */
	private final Handler mHandler = new Handler();
	private PlaybackState mPlaybackState;
	private BaseOptionFragment mCurrentFragment;
	private UIMediaController mediaController;
	private MoreOptionsMenu mOptionMenu = null;
	private CastKits mCastKits = null;
	/**
	 * Set while an error dialog is open so further player errors do not stack more dialogs;
	 * cleared when it goes away.
	 */
	private boolean mIsShowError = false;
	private DLNAManager mDlnaManager;
	private DLNAPlayer mDlnaPlayer;
	/**
	 * When true, playerInvoke, the timer and getCurrentPosition address mDlnaPlayer instead of
	 * mMediaPlayer; onActivityResult recomputes it on every result.
	 */
	private boolean mInDlnaCasting = true;

	/**
	 * Binds all views and listeners at once, so the activity's layout must already contain every
	 * minibar id.
	 */
	public MinibarView(Activity activity) {
		mActivity = activity;
		mediaController = new UIMediaController(activity);
		init();
	}

	/**
	 * Only cloud and phone list fragments are refreshed after a delete from the options menu.
	 */
	public void setFragment(BaseOptionFragment fragment) {
		mCurrentFragment = fragment;
	}

	/**
	 * Each control exists twice, a local one and a Cast one; this keeps exactly one of a pair
	 * visible.
	 */
	private void updatePairViewVisibility(View show, View hide) {
		hide.setVisibility(View.GONE);
		show.setVisibility(View.VISIBLE);
	}

	/**
	 * resultCode is a bit set; each flag is tested by masking, so several can apply to one result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "ResultCode: " + resultCode);
		if (null == mCastKits) {
			mCastKits = CastKits.getInstance();
		}

		if (null == mDlnaManager) {
			mDlnaManager = DLNAManager.getInstance();
		}

		// A forced background result hides the bar and drops the player before any mode checks
		// run.
		if (Constants.RESULT_BACKGROUND_FORCE == (Constants.RESULT_BACKGROUND_FORCE & resultCode)) {
			minibar.setVisibility(View.GONE);
			mMediaPlayer = null;
			return;
		}

		boolean isCastConn = false;
		// Cleared first so DLNA mode is entered only when the cast flag is set and the renderer is
		// both connected and playing.
		mInDlnaCasting = false;
		if (Constants.RESULT_BACKGROUND_CAST == (Constants.RESULT_BACKGROUND_CAST & resultCode)) {
			isCastConn = (mCastKits != null) && mCastKits.isConnected();

			mInDlnaCasting = mDlnaManager.isConnected();
			if (mInDlnaCasting) {
				mDlnaPlayer = mDlnaManager.getPlayer();
				// Connected but not playing counts as not casting; a stopped renderer leaves the
				// local controls in charge.
				mInDlnaCasting = false;
				if (mDlnaPlayer != null) {
					mInDlnaCasting = mDlnaPlayer.isPlaying();
				}
				LogUtil.i(TAG, "minibar dlna casting mode=" + mInDlnaCasting);
			}
		}

		// Without a Cast session the local widgets are shown; DLNA mode uses them too, with state
		// driven by the renderer callback below.
		if (!isCastConn) {
			mCastKits = null;
			updatePairViewVisibility(mMiniPlayPause, mMiniPlayPauseCast);
			updatePairViewVisibility(mSeekbar, mSeekbarCast);
			updatePairViewVisibility(mBtnPre, mBtnPreCast);
			updatePairViewVisibility(mBtnNext, mBtnNextCast);

			if (mInDlnaCasting) {
				mDlnaPlayer = mDlnaManager.getPlayer();
				// Renderer events are posted to mHandler before touching views; they also
				// re-enable the button that dlnaPlayerInvoke disables while a command is pending.
				mDlnaPlayer.setCallback(new CastKits.Callback() {
					@Override
					public void onPlay() {
						super.onPlay();
						mHandler.post(() -> {
							// false means no audio focus request; ui_play still restarts the seek
							// bar timer so the DLNA position is polled.
							ui_play(false);
							mMiniPlayPause.setEnabled(true);
						});
					}

					@Override
					public void onPause() {
						super.onPause();
						mHandler.post(() -> {
							ui_pause();
							mMiniPlayPause.setEnabled(true);
						});
					}

					@Override
					public void onComplete() {
						super.onComplete();
					}

					@Override
					public void onError() {
						super.onError();
					}
				});
			}
		} else {
			// In Cast mode the local timer is stopped because UIMediaController keeps the Cast
			// widgets and both time labels updated.
			stopSeekBarTimer();
			displayThumbnail();

			updatePairViewVisibility(mSeekbarCast, mSeekbar);
			mediaController.bindSeekBar(mSeekbarCast);

			updatePairViewVisibility(mBtnNextCast, mBtnNext);
			// Cast forward and rewind move the stream by a fixed 10000 ms, unlike the
			// duration-based step of stepSeek for local playback.
			mediaController.bindViewToForward(mBtnNextCast, 10000);

			updatePairViewVisibility(mMiniPlayPauseCast, mMiniPlayPause);
			mediaController.bindImageViewToPlayPauseToggle(
					mMiniPlayPauseCast,
					getResources().getDrawable(R.drawable.ic_play_24_mini),
					getResources().getDrawable(R.drawable.ic_pause_24_mini),
					null, null, false);

			updatePairViewVisibility(mBtnPreCast, mBtnPre);
			mediaController.bindViewToRewind(mBtnPreCast, 10000);

			mediaController.bindTextViewToStreamPosition(mStartTime, true);
			mediaController.bindTextViewToStreamDuration(mDurationTime);
		}
		// Fetched after the mode choice; in cast modes it may be null, and playerInvoke then
		// reports not playing unless DLNA mode is active.
		mMediaPlayer = MediaPlayerService.getMediaPlayer();

		// The bar shows if anything plays: the local player, a Cast session or a DLNA renderer;
		// otherwise it hides and the player reference is dropped.
		if (playerInvoke(PlayerAction.INT_ISPLAYING, 0) || (isCastConn) || mInDlnaCasting) {
			minibar.setVisibility(View.VISIBLE);
			minibar.bringToFront();
			displayUIText();
			addPlayerEventCallback();
		} else {
			minibar.setVisibility(View.GONE);
			mMediaPlayer = null;
		}

		// The upload flag is independent of the visibility decision and triggers a cloud media
		// refresh.
		if (Constants.RESULT_BACKGROUND_UPLOAD == (Constants.RESULT_BACKGROUND_UPLOAD & resultCode)) {
			CloudMediaInfoSyncHandler.getInstance(getContext()).refresh();
		}
	}

	private Context getContext() {
		return mActivity;
	}

	private Resources getResources() {
		return mActivity.getResources();
	}

	private void init() {
		minibar = mActivity.findViewById(R.id.mini_bar_Container);
		mMiniPlayPause = mActivity.findViewById(R.id.btn_pause);
		mBtnPre = mActivity.findViewById(R.id.btn_pre);
		mBtnNext = mActivity.findViewById(R.id.btn_next);
		mArrowUp = mActivity.findViewById(R.id.arrow_up);

		mStartTime = mActivity.findViewById(R.id.mini_bar_start_time);
		mMediaInfo = mActivity.findViewById(R.id.mini_bar_musicInfo);
		mDurationTime = mActivity.findViewById(R.id.mini_bar_end_time);
		mThumbnail = mActivity.findViewById(R.id.current_playing_Thumbnail);

		mSeekbar = mActivity.findViewById(R.id.mini_seekBar);
		mSeekbarCast = mActivity.findViewById(R.id.mini_seekBar_cast);
		mMiniPlayPauseCast = mActivity.findViewById(R.id.btn_pause_cast);
		mBtnPreCast = mActivity.findViewById(R.id.btn_pre_cast);
		mBtnNextCast = mActivity.findViewById(R.id.btn_next_cast);

		mSurfaceView = mActivity.findViewById(R.id.mini_surface);
		// When the mini surface is created, the current local player's video is routed to it.
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (null != mMediaPlayer)
					mMediaPlayer.setDisplay(holder);
				LogUtil.i(TAG, "minibar surface surfaceCreated");
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				LogUtil.i(TAG, "minibar surface surfaceChanged");
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				LogUtil.i(TAG, "minibar surface surfaceDestroyed");
			}
		});

		mMiniPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any state other than PAUSED, including the initial null, makes a click pause.
				if (mPlaybackState == PlaybackState.PAUSED) {
					play_l();
				} else {
					pause_l();
				}
			}
		});

		// Local-mode step buttons jump by an amount computed in stepSeek from the duration.
		mBtnPre.setOnClickListener((view) -> stepSeek(false));
		mBtnNext.setOnClickListener((view) -> stepSeek(true));
		// Both the arrow and the thumbnail open the full-screen player.
		mArrowUp.setOnClickListener(mArrowUpHandler);
		mThumbnail.setOnClickListener(mArrowUpHandler);

		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A seek is issued only when the drag ends, not for each progress change; in DLNA
				// mode the value goes to the renderer.
				playerInvoke(PlayerAction.INT_SEEK, seekBar.getProgress());
			}
		});

		ImageView overflowButton = mActivity.findViewById(R.id.float_play_more_options);
		mOptionMenu = new MoreOptionsMenu(mActivity, overflowButton, true);
		mOptionMenu.setListener(new MoreOptionsMenu.Listener() {
			@Override
			public void play() {
				// Menu callbacks are queued to the main thread before touching the player and
				// views.
				DispatchQueue.Main.async(() -> play_l());
			}

			@Override
			public void pause() {
				DispatchQueue.Main.async(new Runnable() {
					@Override
					public void run() {
						pause_l();
					}
				});
			}

			@Override
			public void finish(final boolean isDelete) {
				Log.d(TAG, "library delete finish, hide minibar");
				if (!isDelete) {
					// While casting, the service may hold no local player to ask.
					long playpos;
					if (mSeekbarCast.getVisibility() == View.VISIBLE) {
						playpos = mCastKits.getCurrentPosition();
						Log.d(TAG, "get cast position=" + playpos);
					} else {
						playpos = getCurrentPosition();
					}
					Log.d(TAG, "minibar save play position=" + playpos);
					// Previous video info is saved before hiding only when the item was not
					// deleted.
					MediaPlayerService.SourceContent.getInstance().updatePreviousVideoInfo();
				}

				DispatchQueue.Main.async(new Runnable() {
					@Override
					public void run() {
						hide();
						// After a delete the current list fragment reloads its content; other
						// fragment types are left as they are.
						if (isDelete) {
							if (mCurrentFragment instanceof CloudVideoListFragment) {
								((CloudVideoListFragment) mCurrentFragment).updateAdapterAfterDelete();
							} else if (mCurrentFragment instanceof PhoneVideoListFragment) {
								((PhoneVideoListFragment) mCurrentFragment).updateLocalVideo();
							}
						}
					}
				});
			}

			@Override
			public void cast() {
				// Casting from this menu is refused with a warning dialog.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(getContext()).setTitle("casting issues")
								.setIcon(R.drawable.ic_checkmark_warning)
								.setMessage("not support cast in libraryfragment")
								.create()
								.show();
					}
				});
			}

			@Override
			public void download(final DownloadTask downloadTask, final long token) {

			}

			@Override
			public void upload(final UploadTask uploadTask, final long token) {

			}
		});

		overflowButton.setOnClickListener(view -> mOptionMenu.show());
	}

	/**
	 * Stops refreshing and detaches the service and DLNA callbacks before launching the
	 * full-screen player with request code 1.
	 */
	private final View.OnClickListener mArrowUpHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopSeekBarTimer();
			MediaPlayerService.registerEventCallback("library", null); // unregister event callback
			if (null != mDlnaPlayer) {
				mDlnaPlayer.setCallback(null);
			}
			Intent intent = new Intent();
			intent.setClass(getContext(), NativePlayerActivity.class);
			mActivity.startActivityForResult(intent, 1);
		}
	};

	/**
	 * Registered under the key "library"; hide() and the arrow handler pass null under the same
	 * key to detach it.
	 */
	private void addPlayerEventCallback() {
		addMediaButtonCallback();
		MediaPlayerService.registerEventCallback("library", new MediaPlayerService.EventListener() {
			@Override
			public void play() {
				// Playback started by the service passes false so no audio focus request is made
				// here.
				play_l(false);
			}

			@Override
			public void pause() {
				pause_l();
			}

			@Override
			public void stop() {
				// Posted to mHandler because it hides views; mMediaPlayer is cleared last so the
				// stop call still reaches the player.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						playerInvoke(PlayerAction.INT_STOP, 0);
						hide();
						mMediaPlayer = null;
					}
				});
			}

			@Override
			public void headsetPlugOut() {
				pause_l();
			}
		});
	}

	/**
	 * Headset buttons report the wanted state: true pauses, false plays with an audio focus
	 * request.
	 */
	private void addMediaButtonCallback() {
		HeadsetButtonReceiver.registerMediaButtonListener(new HeadsetButtonReceiver.MediaButtonListener() {
			@Override
			public void onMediaButtonCall(boolean paused) {
				if (paused) {
					pause_l();
				} else {
					play_l();
				}
			}
		});
	}

	private void displayUIText() {
		// Needs either a local player or DLNA mode; with neither there is nothing to show.
		if ((null == mMediaPlayer) && (!mInDlnaCasting)) {
			return;
		}
		// Reset so a duration from an earlier item never carries over.
		mVideoDuration = 0;
		MediaPlayerService.SourceContent instance = MediaPlayerService.SourceContent.getInstance();

		switch (instance.getCurrSourceType()) {
			case CLOUD:
				mVideoDuration = (int) instance.getCloudItem().getDuration();
				break;
			case LOCAL:
				ArrayList<RealMediaInfo> playList = instance.getDefaultPlayList();
				int listSize = playList.size();
				int currentIndex = instance.getLocalPlayIndex();
				// An empty list or an index past its end leaves the duration at 0, for example
				// index 3 in a list of 3, so the player's duration is used instead.
				if ((listSize > 0) && (currentIndex < listSize)) {
					mVideoDuration = (int) playList.get(currentIndex).getDuration();
				}
				break;
			case PC:
				mVideoDuration = (int) instance.getDeviceItem().getDuration();
				break;
			default:
		}

		if (mVideoDuration <= 0) {
			if (null != mMediaPlayer) {
				mVideoDuration = (int) mMediaPlayer.getDuration();
			}
		}
		mDurationTime.setText(StringUtil.formatTimeSignature(mVideoDuration));
		mSeekbar.setMax(mVideoDuration);
		if (mMediaPlayer != null) {
			// One dialog at a time; errors arriving while it is open are swallowed by returning
			// true.
			mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
				Log.w(TAG, "minibar mediaplayer error what:" + what + " extra:" + extra + " " + mIsShowError);
				if (mIsShowError) {
					return true;
				}
				mIsShowError = true;
				final RPCheckMarkDialog checkDialogo = new RPCheckMarkDialog(mActivity, RPCheckMarkDialog.ERROR);
				checkDialogo.setTitle(mActivity.getString(R.string.playback_err_title));
				checkDialogo.setMessage(mActivity.getString(R.string.playback_err_not_available));
				checkDialogo.setPositiveButton(mActivity.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.d(TAG, "minibar onClick ok after error dialog");
						checkDialogo.dismiss();
					}
				});
				checkDialogo.setOwnerActivity(mActivity);
				// Dismissing the dialog hides the bar and rearms the error guard.
				checkDialogo.setOnDismissListener((DialogInterface di) -> {
					hide();
					mIsShowError = false;
				});
				checkDialogo.setCanceledOnTouchOutside(false);
				// A dialog cannot be shown on a finishing or destroyed activity, so the bar is
				// hidden directly and the guard cleared.
				if (!(mActivity.isFinishing() || mActivity.isDestroyed()))
					checkDialogo.show();
				else {
					hide();
					mIsShowError = false;
				}
				return true;
			});
		}
		boolean isPlaying = playerInvoke(PlayerAction.INT_ISPLAYING, 0);

		Log.i(TAG, "displayUIText minibar mMediaPlayer.isPlaying(): " + isPlaying);

		// Not playing goes through pause_l, which sets the play icon, stops the timer and, for a
		// local player, calls pause.
		if (isPlaying) {
			ui_play(true);
		} else {
			pause_l();
		}

		displayThumbnail();
	}

	/**
	 * Stops refreshing, detaches the service, headset and DLNA listeners, clears the service's
	 * player, and releases the DLNA player from its manager; mMediaPlayer itself is left for
	 * callers to clear.
	 */
	public void hide() {
		stopSeekBarTimer();
		MediaPlayerService.registerEventCallback("library", null); //reset event callback
		minibar.setVisibility(View.GONE);
		MediaPlayerService.setMediaPlayer(null);
		HeadsetButtonReceiver.registerMediaButtonListener(null);

		if (null != mDlnaPlayer) {
			mDlnaPlayer.setCallback(null);
			mDlnaPlayer.destroy();
			if (mDlnaManager != null) {
				mDlnaManager.setPlayer(null);
			}
		}
	}

	private void displayThumbnail() {
		// Kept when the source type matches no case below, or when the local index is out of
		// range.
		String title = "Unknown";

		MediaPlayerService.SourceContent instance = MediaPlayerService.SourceContent.getInstance();

		String url;
		switch (instance.getCurrSourceType()) {
			case CLOUD:
				url = instance.getCloudItem().getThumbnail();
				title = instance.getCloudItem().getFileName();
				Glide.with(mActivity).load(url).error(R.drawable.ic_movie_dark).into(mThumbnail);
				break;
			case LOCAL:
				int currentIndex = instance.getLocalPlayIndex();
				// An index past the playlist shows the placeholder image and keeps "Unknown" as
				// the title.
				if (currentIndex >= instance.getDefaultPlayList().size()) {
					Glide.with(mActivity).load(R.drawable.ic_movie_dark).into(mThumbnail);
					break;
				}
				// The local play list entries are cast to video info here.
				RealVideoInfo info = (RealVideoInfo) (instance.getDefaultPlayList().get(currentIndex));
				if (info.getClipTitle() == null) {
					title = info.getClipName();
				} else {
					title = info.getClipTitle();
				}

				// An extID other than -1 loads the clip file itself as the thumbnail source; -1
				// uses the stored thumbnail path, or the placeholder when that is null.
				if (info.getExtID() != -1) {
					Glide.with(mActivity).load(Uri.fromFile(new File(info.getClipUrl())))
							.error(R.drawable.ic_movie_dark)
							.into(mThumbnail);
				} else {
					url = info.getThumbnail();
					if (null != url)
						Glide.with(mActivity).load(Uri.fromFile(new File(url))).error(R.drawable.ic_movie_dark)
								.into(mThumbnail);
					else
						Glide.with(mActivity).load(R.drawable.ic_movie_dark).into(mThumbnail);
				}

				break;
			case PC:
				title = instance.getDeviceItem().getFileName();
				url = instance.getDevicePingEntity().getThumbnail(instance.getDeviceItem());
				Glide.with(mActivity).load(url).error(R.drawable.ic_movie_dark).into(mThumbnail);
				break;
		}
		mMediaInfo.setText(title);
	}

	/**
	 * Runs on the main thread, from posted timer runnables and from stepSeek.
	 */
	private void updateSeekbar(int curPos, int duration) {
		mSeekbar.setProgress(curPos);
		mSeekbar.setMax(duration);
		mStartTime.setText(StringUtil.formatTimeSignature(curPos));
	}

	/**
	 * Ticks run on the Timer's own thread, so every view update inside is posted to mHandler.
	 */
	private void restartSeekBarTimer() {
		stopSeekBarTimer();
		seekbarTimer = new Timer();
		seekbarTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (mInDlnaCasting) {
					// In DLNA mode the renderer position is read each tick whether or not it is
					// playing.
					final int position = (int) mDlnaPlayer.getPosition();
					mHandler.post(()->{
						updateSeekbar(position, mVideoDuration);
					});
					return; //DLNA时使用
				} else if (mMediaPlayer == null) {
					return;
				}

				// The player is re-read from the service each tick. The bar only moves while that
				// player is playing. The main thread may clear the field meanwhile, so the position
				// is read from the player taken here.
				mMediaPlayer = MediaPlayerService.getMediaPlayer();
				final IMediaPlayer player = mMediaPlayer;
				if (player != null && playerInvoke(PlayerAction.INT_ISPLAYING, 0)) {
					int progress = (int) player.getCurrentPosition();
					mHandler.post(()->{
						updateSeekbar(progress, mVideoDuration);
					});
				}

			}
		}, SEEKBAR_DELAY_TIME, SEEKBAR_INTERVAL_TIME);
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so the field is nulled and restart builds a new
	 * one.
	 */
	private void stopSeekBarTimer() {
		if (seekbarTimer != null) {
			seekbarTimer.cancel();
			seekbarTimer = null;
		}
	}

	/*********************
	 * invoke IMediaPlayer interface
	 ********************/
	private boolean dlnaPlayerInvoke(PlayerAction action, long arg) {
		// Returned unchanged for every action except INT_ISPLAYING, and when no DLNA player
		// exists.
		boolean isPlaying = false;

		if (mDlnaPlayer == null) {
			Log.d(TAG, "dlnaPlayerInvoke skip action=" + action.toString() + " " + arg);
			return isPlaying;
		}

		// Seek and stop failures are only logged.
		DLNAControlCallback nullCallback = new DLNAControlCallback() {
			@Override
			public void onReceived(ActionInvocation invocation, Object... extra) {
			}

			@Override
			public void onSuccess(ActionInvocation invocation) {

			}

			@Override
			public void onFailure(ActionInvocation invocation, int errorCode, String errorMsg) {
				LogUtil.w(TAG, "dlnaplayer call fail code=" + errorCode + " msg:" + errorMsg + " action=" + action.toString());
			}
		};

		// Start and pause failures restore the button, since it was disabled when the command was
		// sent.
		DLNAControlCallback callback = new DLNAControlCallback() {
			@Override
			public void onReceived(ActionInvocation invocation, Object... extra) {
			}

			@Override
			public void onSuccess(ActionInvocation invocation) {

			}

			@Override
			public void onFailure(ActionInvocation invocation, int errorCode, String errorMsg) {
				LogUtil.w(TAG, "dlnaplayer call fail code=" + errorCode + " msg:" + errorMsg + " action=" + action.toString());
				// The renderer kept its state: the button shows it again instead of the refresh icon.
				mHandler.post(() -> {
					mMiniPlayPause.setImageResource(action == PlayerAction.INT_START
							? R.drawable.ic_play_24_mini : R.drawable.ic_pause_24_mini);
					mMiniPlayPause.setEnabled(true);
				});
			}
		};

		switch (action) {
			case INT_START:
				// The button shows a refresh icon and stays disabled until the renderer callback
				// or a failure re-enables it.
				mMiniPlayPause.setImageResource(R.drawable.ic_refresh_24);
				mMiniPlayPause.setEnabled(false);
				mDlnaPlayer.play(callback);
				break;
			case INT_PAUSE:
				mMiniPlayPause.setImageResource(R.drawable.ic_refresh_24);
				mMiniPlayPause.setEnabled(false);
				mDlnaPlayer.pause(callback);
				break;
			case INT_ISPLAYING:
				isPlaying = mDlnaPlayer.isPlaying();
				break;
			case INT_SEEK:
				mDlnaPlayer.seekTo(arg, nullCallback);
				break;
			case INT_STOP:
				mDlnaPlayer.stop(nullCallback);
				break;
		}
		return isPlaying;
	}

	/**
	 * Routes by mode: DLNA mode always goes to dlnaPlayerInvoke, even when a local player is set;
	 * local mode skips every action when no player is held.
	 */
	private boolean playerInvoke(PlayerAction action, long arg) {
		if (mInDlnaCasting) {
			return dlnaPlayerInvoke(action, arg);
		}
		boolean isPlaying = false;
		if (null == mMediaPlayer) {
			Log.d(TAG, "playerInvoke skip action=" + action.toString() + " " + arg);
			return isPlaying;
		}
		// Player exceptions are printed and swallowed, so a failed isPlaying query yields false.
		try {
			switch (action) {
				case INT_START:
					mMediaPlayer.start();
					break;
				case INT_PAUSE:
					mMediaPlayer.pause();
					break;
				case INT_ISPLAYING:
					isPlaying = mMediaPlayer.isPlaying();
					break;
				case INT_SEEK:
					mMediaPlayer.seekTo(arg);
					break;
				case INT_STOP:
					mMediaPlayer.stop();
					break;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return isPlaying;
	}

	private void ui_pause() {
		mMiniPlayPause.setImageResource(R.drawable.ic_play_24_mini);
		mPlaybackState = PlaybackState.PAUSED;
		stopSeekBarTimer();
	}

	/**
	 * With a local player the icon and timer change first, then pause is sent; with only a DLNA
	 * player just the command is sent, and the icon follows the renderer callback.
	 */
	private void pause_l() {
		if (mMediaPlayer != null) {
			ui_pause();
			playerInvoke(PlayerAction.INT_PAUSE, 0);
		} else {
			if (null != mDlnaPlayer) {
				playerInvoke(PlayerAction.INT_PAUSE, 0);
			}
		}
	}

	/**
	 * Mirrors pause_l: local playback updates the UI first, DLNA playback waits for the renderer
	 * callback.
	 */
	private void play_l(boolean requestFocus) {
		if (mMediaPlayer != null) {
			ui_play(requestFocus);
			playerInvoke(PlayerAction.INT_START, 0);
		} else {
			if (null != mDlnaPlayer) {
				playerInvoke(PlayerAction.INT_START, 0);
			}
		}
	}

	private void play_l() {
		play_l(true);
	}

	/**
	 * Audio focus is requested only for local playback and only when asked for.
	 */
	private void ui_play(boolean requestFocus) {
		mMiniPlayPause.setImageResource(R.drawable.ic_pause_24_mini);
		mPlaybackState = PlaybackState.PLAYING;
		if (mMediaPlayer != null && requestFocus) {
			MediaPlayerService.getAudioFocus4play();
		}
		restartSeekBarTimer();
	}

	/**
	 * In local mode the player is re-read from the service and used directly, so a local player
	 * must exist when this is called.
	 */
	private int getCurrentPosition() {
		int playPosition;
		if (mInDlnaCasting) {
			playPosition = (int) mDlnaPlayer.getPosition();
		} else {
			mMediaPlayer = MediaPlayerService.getMediaPlayer();
			playPosition = (int) mMediaPlayer.getCurrentPosition();
		}
		return playPosition;
	}

	/**
	 * Smallest step in milliseconds for stepSeek.
	 */
	private static final int MIN_SCRUB_TIME = 5000;
	/**
	 * The step is the duration split into this many segments, unless that is below MIN_SCRUB_TIME.
	 */
	private static final int SCRUB_SEGMENT_DIVISOR = 30;

	/**
	 * A 600000 ms clip gives 600000 / 30 = 20000 ms per step; a 90000 ms clip gives 3000, raised
	 * to 5000. A step past either end is dropped, not clamped: at 2000 ms a back step would reach
	 * -3000, so nothing happens.
	 */
	private void stepSeek(boolean forward) {
		int cpos = getCurrentPosition();
		int step = mVideoDuration / SCRUB_SEGMENT_DIVISOR;
		if (step < MIN_SCRUB_TIME) {
			step = MIN_SCRUB_TIME;
		}
		int expected = forward ? cpos + step : cpos - step;
		if (expected < 0 || expected > mVideoDuration) {
			return;
		}
		playerInvoke(PlayerAction.INT_SEEK, expected);
		// The bar moves at once instead of waiting for the next timer tick.
		updateSeekbar(expected, mVideoDuration);
	}
}
