// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

import java.net.URL;

/**
 * A service of a remote device, with its absolute control and event URLs.
 */
public class Service {

    private final ServiceType mServiceType;
    private final URL mControlURL;
    private final URL mEventSubURL;

    public Service(ServiceType serviceType, URL controlURL, URL eventSubURL) {
        mServiceType = serviceType;
        mControlURL = controlURL;
        mEventSubURL = eventSubURL;
    }

    public ServiceType getServiceType() {
        return mServiceType;
    }

    public URL getControlURL() {
        return mControlURL;
    }

    public URL getEventSubURL() {
        return mEventSubURL;
    }
}
