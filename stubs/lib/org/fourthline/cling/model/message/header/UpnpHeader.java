// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.message.header;

/**
 * A header value; here only the search target of an M-SEARCH.
 */
public abstract class UpnpHeader {

    public abstract String getString();
}
