/*
 * Gson target for the cloud's URL answer; url stays null when the key is absent.
 */
package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of /media_info/{media_id}/url: {"url":"https://..."}.
 */
public class CloudFetchURLEntity {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
