// Small stand-in for the seamless utility library (org.seamless.util.MimeType), written from this app's calls.
package org.seamless.util;

/**
 * A MIME type. The app only makes the wildcard type (any type, any subtype).
 */
public class MimeType {

    private final String mType = "*";
    private final String mSubtype = "*";

    @Override
    public String toString() {
        return mType + "/" + mSubtype;
    }
}
