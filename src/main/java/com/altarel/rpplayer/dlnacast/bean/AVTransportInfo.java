/*
 * A holder for renderer transport values, kept as the strings the renderer sent. Each field is
 * null until an event sets it. AVTransportCallback keeps one instance and updates only the fields
 * that an event carries.
 */
package com.altarel.rpplayer.dlnacast.bean;

/**
 * Renderer transport values from AVTransport LastChange events, as the renderer wrote them
 * (e.g. "PLAYING", "0:01:30").
 */
public class AVTransportInfo {

    private String mState;
    private String mMediaDuration;
    private String mTimePosition;

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getMediaDuration() {
        return mMediaDuration;
    }

    public void setMediaDuration(String mediaDuration) {
        mMediaDuration = mediaDuration;
    }

    public String getTimePosition() {
        return mTimePosition;
    }

    public void setTimePosition(String timePosition) {
        mTimePosition = timePosition;
    }
}
