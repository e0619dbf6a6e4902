// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

/**
 * Answer of GetTransportInfo, as far as it is read.
 */
public class TransportInfo {

    private final TransportState mCurrentTransportState;

    public TransportInfo(TransportState currentTransportState) {
        mCurrentTransportState = currentTransportState;
    }

    public TransportState getCurrentTransportState() {
        return mCurrentTransportState;
    }
}
