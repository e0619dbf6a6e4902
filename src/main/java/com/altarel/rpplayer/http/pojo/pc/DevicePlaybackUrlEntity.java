/*
 * Gson model of the PC's answer to a playback or download request: a URL path, its session id and
 * an offset to resume from.
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

/**
 * A playback or download URL from the PC: a path on the PC carrying the session id.
 */
public class DevicePlaybackUrlEntity {

    @SerializedName("url")
    private String url;
    @SerializedName("sid")
    private String sid;
    /**
     * Stays 0 when the JSON has no resume_offset field.
     */
    @SerializedName("resume_offset")
    private int resumeOffset;

    public String getUrl() {
        return url;
    }

    public String getSid() {
        return sid;
    }

    public int getResumeOffset() {
        return resumeOffset;
    }
}
