// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

/**
 * A resource of a DIDL-Lite item: its URL, served by HTTP GET with the given MIME type. The size is
 * not kept; resolution and duration are unknown (null).
 */
public class Res {

    private final ProtocolInfo mProtocolInfo;
    private final String mValue;

    /**
     * Unlike this stub, cling keeps the size and returns it from getSize.
     */
    public Res(MimeType httpGetMimeType, Long size, String value) {
        mProtocolInfo = new ProtocolInfo(httpGetMimeType);
        mValue = value;
    }

    public ProtocolInfo getProtocolInfo() {
        return mProtocolInfo;
    }

    public String getResolution() {
        return null;
    }

    public String getDuration() {
        return null;
    }

    public String getValue() {
        return mValue;
    }
}
