// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * What the bound UPnP service hands its clients: the device registry and the control point.
 */
public interface AndroidUpnpService {

    /**
     * Unlike the cling interface, this stub offers no get() or getConfiguration().
     */
    Registry getRegistry();

    ControlPoint getControlPoint();
}
