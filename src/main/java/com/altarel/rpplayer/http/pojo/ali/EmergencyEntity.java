/*
 * Read-only Gson mapping of the emergency notice file. All fields are filled by reflection, and
 * missing keys give null text and a count of 0. publish_date stays the raw text; no date parsing
 * is done here.
 */
package com.altarel.rpplayer.http.pojo.ali;

import com.google.gson.annotations.SerializedName;

/**
 * The emergency notice (emergency.json). count is how many times the notice with this id may be
 * shown.
 */
public class EmergencyEntity {
    @SerializedName("id")
    private String id;
    @SerializedName("count")
    private long count;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("signature")
    private String signature;
    @SerializedName("publish_date")
    private String publishDate;

    public String getId() {
        return id;
    }

    public long getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSignature() {
        return signature;
    }

    public String getPublishDate() {
        return publishDate;
    }
}
