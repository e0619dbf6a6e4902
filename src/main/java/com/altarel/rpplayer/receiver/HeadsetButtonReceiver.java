/*
 * Turns media-button broadcasts into a single pause-or-play call to whichever listener was
 * registered last. onReceive keeps only the first key-down of a press. It maps the pause and play
 * keys directly. For the headset hook and play/pause toggle keys, it asks the player service
 * whether it is playing, and falls back to flipping the last remembered choice when there is no
 * player. The listener and the remembered choice are static, so every receiver instance shares
 * them.
 */
package com.altarel.rpplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.LogUtil;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Media buttons (headset, Bluetooth), registered by MyApplication. Each press goes to the one
 * listener set last (the player screen or the minibar) as pause or play.
 */
public class HeadsetButtonReceiver extends BroadcastReceiver {

    private static final String TAG = "HeadsetButtonReceiver";

    /**
     * Static and replaced on each registration, so only the last registrant hears presses.
     */
    private static MediaButtonListener mListener;
    // what the last play/pause toggle asked for, when no local player tells
    private static boolean mPaused = false;

    public interface MediaButtonListener {
        /**
         * @param pause true to pause, false to play
         */
        void onMediaButtonCall(boolean pause);
    }

    /**
     * @param listener null removes it
     */
    public static void registerMediaButtonListener(MediaButtonListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Dropping key-up events and auto-repeats makes a held button count as one press instead
        // of toggling again and again.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        boolean pause;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                pause = false;
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                IMediaPlayer mp = MediaPlayerService.getMediaPlayer();
                // A playing player means this press pauses. With no player the last choice flips:
                // mPaused false gives pause true.
                pause = (mp != null) ? mp.isPlaying() : !mPaused;
                break;
            default:
                return;
        }
        // Stored even when no listener is set, so the next toggle flips from this choice.
        mPaused = pause;
        LogUtil.d(TAG, "media button " + event.getKeyCode() + " pause=" + pause);
        // The listener is read once into a local, so a registration change between the null check
        // and the call cannot lead to a call on null.
        MediaButtonListener listener = mListener;
        if (listener != null) {
            listener.onMediaButtonCall(pause);
        }
    }
}
