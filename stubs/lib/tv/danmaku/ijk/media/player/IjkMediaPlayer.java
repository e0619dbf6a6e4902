// Small stand-in for ijkplayer (not served by any registry), handing on to android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

/**
 * ijkplayer's own engine (used for rm/rmvb/rv, and for .rmhd, whose native decoder is not
 * available). No native engine here: it plays through android.media.MediaPlayer like
 * AndroidMediaPlayer, so files the platform cannot decode report an error.
 */
public class IjkMediaPlayer extends AndroidMediaPlayer {
}
