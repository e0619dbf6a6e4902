// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

import java.util.List;

/**
 * A device this app would host itself. The app hosts none; the type exists for the listener calls.
 */
public class LocalDevice extends Device {

    public LocalDevice(String udn, DeviceType type, DeviceDetails details, List<Service> services) {
        super(udn, type, details, services);
    }
}
