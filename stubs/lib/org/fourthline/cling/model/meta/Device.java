// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

import java.util.List;

/**
 * A UPnP device: its UDN (identity), type, names and services. Two devices are equal when they are
 * of the same class and have the same UDN.
 */
public abstract class Device {

    private final String mUdn;
    private final DeviceType mType;
    private final DeviceDetails mDetails;
    private final List<Service> mServices;

    protected Device(String udn, DeviceType type, DeviceDetails details, List<Service> services) {
        mUdn = udn;
        mType = type;
        mDetails = details;
        mServices = services;
    }

    public String getUdn() {
        return mUdn;
    }

    public DeviceType getType() {
        return mType;
    }

    public DeviceDetails getDetails() {
        return mDetails;
    }

    /**
     * "<manufacturer> <model name> <model number>", leaving out what is unknown; the UDN when all are.
     */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        if (mDetails != null) {
            for (String part : new String[]{mDetails.mManufacturer, mDetails.mModelName, mDetails.mModelNumber}) {
                if (part != null && !part.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(part);
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : mUdn;
    }

    /**
     * The first service of the given type, in that version or a later one; null when there is none.
     */
    public Service findService(ServiceType type) {
        // Only this device's own services are searched; cling also searches embedded devices.
        if (mServices != null) {
            for (Service service : mServices) {
                if (service.getServiceType().implementsVersion(type)) {
                    return service;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && mUdn.equals(((Device) o).mUdn);
    }

    @Override
    public int hashCode() {
        return mUdn.hashCode();
    }
}
