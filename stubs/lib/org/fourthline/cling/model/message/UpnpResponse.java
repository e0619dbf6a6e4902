// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.message;

/**
 * Status of a failed HTTP exchange with a device: the HTTP code and the device's error text.
 */
public class UpnpResponse {

    private final int mStatusCode;
    private final String mStatusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
