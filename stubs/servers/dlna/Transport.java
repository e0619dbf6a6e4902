/*
 * AVTransport state of the DLNA renderer stand-in (see DlnaRenderer).
 */
package dlna;

/**
 * The renderer's AVTransport: a media URI, a state and a position that advances with the clock while
 * playing. Reaching the media's duration stops it. Times are "H:MM:SS".
 */
class Transport {

    static final String NO_MEDIA_PRESENT = "NO_MEDIA_PRESENT";
    static final String STOPPED = "STOPPED";
    static final String PLAYING = "PLAYING";
    static final String PAUSED_PLAYBACK = "PAUSED_PLAYBACK";

    private String mState = NO_MEDIA_PRESENT;
    private String mUri = "";
    private String mMetadata = "";
    private long mDurationMs;
    private long mPositionMs;
    private long mPlayingSince;

    Transport(long durationMs) {
        mDurationMs = durationMs;
    }

    synchronized void setDurationMs(long durationMs) {
        mDurationMs = durationMs;
    }

    synchronized void setUri(String uri, String metadata) {
        mUri = uri;
        mMetadata = metadata;
        mState = STOPPED;
        mPositionMs = 0;
    }

    /**
     * @return false when there is no media to play
     */
    synchronized boolean play() {
        if (NO_MEDIA_PRESENT.equals(mState)) {
            return false;
        }
        if (!PLAYING.equals(mState)) {
            mPlayingSince = System.currentTimeMillis();
            mState = PLAYING;
        }
        return true;
    }

    synchronized boolean pause() {
        if (!PLAYING.equals(mState)) {
            return false;
        }
        mPositionMs = positionMs();
        mState = PAUSED_PLAYBACK;
        return true;
    }

    synchronized void stop() {
        if (!NO_MEDIA_PRESENT.equals(mState)) {
            mState = STOPPED;
        }
        mPositionMs = 0;
    }

    /**
     * @return false when there is no media or the target lies outside it
     */
    synchronized boolean seek(long targetMs) {
        if (NO_MEDIA_PRESENT.equals(mState) || targetMs < 0 || targetMs > mDurationMs) {
            return false;
        }
        mPositionMs = targetMs;
        mPlayingSince = System.currentTimeMillis();
        return true;
    }

    /**
     * Moves a playing transport that has run to the end into STOPPED; true when that happened.
     */
    synchronized boolean checkEnd() {
        if (PLAYING.equals(mState) && positionMs() >= mDurationMs) {
            mState = STOPPED;
            mPositionMs = 0;
            return true;
        }
        return false;
    }

    synchronized String state() {
        checkEnd();
        return mState;
    }

    synchronized long positionMs() {
        if (PLAYING.equals(mState)) {
            return Math.min(mDurationMs, mPositionMs + System.currentTimeMillis() - mPlayingSince);
        }
        return mPositionMs;
    }

    synchronized String uri() {
        return mUri;
    }

    synchronized String metadata() {
        return mMetadata;
    }

    synchronized String duration() {
        return NO_MEDIA_PRESENT.equals(mState) ? "0:00:00" : time(mDurationMs);
    }

    static String time(long ms) {
        long s = ms / 1000;
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    /**
     * Milliseconds of "H:MM:SS", or -1 when the text is not such a time.
     */
    static long parseTime(String s) {
        String[] p = s == null ? new String[0] : s.trim().split(":");
        if (p.length != 3) {
            return -1;
        }
        try {
            // A fractional part of the seconds, which the UPnP "H+:MM:SS[.F+]" time format allows,
            // is cut to whole seconds here, so a seek target such as "0:00:05.500" lands on 5000
            // ms.
            return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + (long) Double.parseDouble(p[2])) * 1000;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
