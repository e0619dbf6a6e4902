// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model.meta;

/**
 * The naming part of a device description.
 */
public class DeviceDetails {

    final String mFriendlyName;
    final String mManufacturer;
    final String mModelName;
    final String mModelNumber;

    public DeviceDetails(String friendlyName, String manufacturer, String modelName, String modelNumber) {
        mFriendlyName = friendlyName;
        mManufacturer = manufacturer;
        mModelName = modelName;
        mModelNumber = modelNumber;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
