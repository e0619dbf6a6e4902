/*
 * Gson mapping of one account device. The app fills interfaceused after trying the interfaces, so
 * the same object carries both the cloud's data and the address chosen for LAN requests. Only
 * device_type "pc" counts as a PC; any other or missing type gives false.
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One device of the user's cloud device list. For a PC the id is the PC's instance id and the
 * interfaces are its LAN addresses ("ip:port").
 */
public class DeviceEntity {

    @SerializedName("id")
    private String id;
    @SerializedName("device_type")
    private String deviceType;
    @SerializedName("interfaces")
    private List<String> interfaces;
    /**
     * Null when the key is missing, so callers must check before reading the flags.
     */
    @SerializedName("properties")
    private Properties properties;
    /**
     * Set by the app: the interface that answered the ping.
     */
    @SerializedName("interface_used")
    private String interfaceused;

    public String getId() {
        return id;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isPCDevice() {
        return "pc".equals(deviceType);
    }

    public void setInterfaceused(String interfaceused) {
        this.interfaceused = interfaceused;
    }

    public static class Properties {
        /**
         * Each flag is false when its key is absent.
         */
        @SerializedName("library_access")
        private boolean libraryAccess;
        @SerializedName("out_home_access")
        private boolean outHomeAccess;
        @SerializedName("relay_access")
        private boolean relayAccess;

        public boolean isLibraryAccess() {
            return libraryAccess;
        }

        public boolean isOutHomeAccess() {
            return outHomeAccess;
        }

        public boolean isRelayAccess() {
            return relayAccess;
        }
    }
}
