// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

/**
 * Answer of GetPositionInfo, as far as it is read.
 */
public class PositionInfo {

    private final String mRelTime;

    public PositionInfo(String relTime) {
        mRelTime = relTime;
    }

    /**
     * Position in the track, "H:MM:SS" (or "NOT_IMPLEMENTED" from some devices).
     */
    public String getRelTime() {
        return mRelTime;
    }
}
