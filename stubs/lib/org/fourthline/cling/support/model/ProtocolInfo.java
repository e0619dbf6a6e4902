// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

/**
 * protocolInfo of an HTTP resource: "http-get:*:<mime type>:*".
 */
public class ProtocolInfo {

    private final MimeType mContentFormat;

    public ProtocolInfo(MimeType contentFormat) {
        mContentFormat = contentFormat;
    }

    public String getProtocol() {
        return "http-get";
    }

    public String getNetwork() {
        return "*";
    }

    public MimeType getContentFormatMimeType() {
        return mContentFormat;
    }

    public String getAdditionalInfo() {
        return "*";
    }
}
