// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

/**
 * Search target for one device type.
 */
public class UDADeviceTypeHeader extends UpnpHeader {

    private final DeviceType mType;

    public UDADeviceTypeHeader(DeviceType type) {
        mType = type;
    }

    @Override
    public String getString() {
        return mType.toString();
    }
}
