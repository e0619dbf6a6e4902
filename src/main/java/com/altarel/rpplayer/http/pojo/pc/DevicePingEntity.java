/*
 * Gson model of a PC's ping reply. Identity, version and library base URLs come from the JSON. The
 * answering address is set afterwards through setInstanceIp and is then used to build thumbnail
 * URLs for that PC's items.
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The PC's answer to a ping. instanceIp ("ip:port") is set by the app to the interface that
 * answered; it is a plain field so it survives the Gson round trip of PCVideoListFragment.
 */
public class DevicePingEntity {

    @SerializedName("instance_id")
    private String instanceId;
    @SerializedName("instance_name")
    private String instanceName;
    @SerializedName("version")
    private String version;
    @SerializedName("libraries")
    private List<Library> libraries;
    @SerializedName("instance_ip")
    private String instanceIp;

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Null when the reply has no "libraries" array, because Gson leaves an absent field unset.
     */
    public List<Library> getLibraries() {
        return libraries;
    }

    public String getInstanceIp() {
        return instanceIp;
    }

    public void setInstanceIp(String instanceIp) {
        this.instanceIp = instanceIp;
    }

    /**
     * Full thumbnail URL of an item on this PC.
     */
    public String getThumbnail(DeviceMediaInfo.MediaInfo item) {
        return "http://" + instanceIp + item.getImageUrl();
    }

    public static class Library {
        @SerializedName("base_url")
        private String baseUrl;

        public String getBaseUrl() {
            return baseUrl;
        }
    }
}
