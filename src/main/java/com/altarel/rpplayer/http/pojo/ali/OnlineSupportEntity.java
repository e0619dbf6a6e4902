/*
 * Read-only Gson mapping of the support contact list, where each Group pairs an image URL with its
 * description. getList returns the parsed list itself in the file's order, and null when the key
 * is absent.
 */
package com.altarel.rpplayer.http.pojo.ali;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The support contacts (online-support.json): {"list":[{"contact_image_url":..,
 * "contact_description":..}]}.
 */
public class OnlineSupportEntity {

    public static class Group {
        @SerializedName("contact_image_url")
        private String contactImageUrl;
        @SerializedName("contact_description")
        private String contactDescription;

        public String getContactImageUrl() {
            return contactImageUrl;
        }

        public String getContactDescription() {
            return contactDescription;
        }
    }

    @SerializedName("list")
    private List<Group> list;

    public List<Group> getList() {
        return list;
    }
}
