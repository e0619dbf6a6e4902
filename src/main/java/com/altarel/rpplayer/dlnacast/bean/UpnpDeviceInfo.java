/*
 * Pairs a Cling device with its display name, both fixed when the object is created. It also keeps
 * a changeable command state and a connected flag that DLNAPlayer sets.
 */
package com.altarel.rpplayer.dlnacast.bean;

import org.fourthline.cling.model.meta.Device;

/**
 * A discovered renderer with its display name, and the last command state DLNAPlayer set on it.
 */
public class UpnpDeviceInfo {

    private final Device mDevice;
    private final String mName;
    /**
     * Holds 0 until setState is first called.
     */
    private int mState;
    private boolean mConnected;

    public UpnpDeviceInfo(Device device, String name) {
        mDevice = device;
        mName = name;
    }

    public Device getDevice() {
        return mDevice;
    }

    public String getName() {
        return mName;
    }

    /**
     * @param state one of DLNAPlayer.CONNECTED, PLAY, PAUSE, STOP, ERROR
     */
    public void setState(int state) {
        mState = state;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }
}
