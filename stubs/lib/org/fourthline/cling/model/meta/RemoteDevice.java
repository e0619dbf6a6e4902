// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

import java.util.List;

/**
 * A device found on the network. While its description is being fetched it has only a UDN.
 */
public class RemoteDevice extends Device {

    public RemoteDevice(String udn, DeviceType type, DeviceDetails details, List<Service> services) {
        super(udn, type, details, services);
    }
}
