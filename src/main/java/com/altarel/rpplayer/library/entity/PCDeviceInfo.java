/*
 * Holds only a PC's display name, set by the constructor; nothing can change it afterwards.
 */
package com.altarel.rpplayer.library.entity;

/**
 * A PC known to the phone (a row of the PCDevice table).
 */
public class PCDeviceInfo {

    private String instanceName;

    public PCDeviceInfo(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
