// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

/**
 * AVTransport TransportState values; anything else a device reports is CUSTOM.
 */
public enum TransportState {
    STOPPED,
    PLAYING,
    TRANSITIONING,
    PAUSED_PLAYBACK,
    PAUSED_RECORDING,
    RECORDING,
    NO_MEDIA_PRESENT,
    CUSTOM;

    public static TransportState valueOrCustom(String s) {
        for (TransportState state : values()) {
            if (state.name().equals(s == null ? null : s.trim())) {
                return state;
            }
        }
        return CUSTOM;
    }
}
