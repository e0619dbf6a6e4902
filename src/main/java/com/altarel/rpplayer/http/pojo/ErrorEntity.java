/*
 * Gson mapping of one cloud error. Every field is text, including value, so a caller that needs
 * the device limit must parse it, e.g. "3" to 3, and must cope with a null or non-numeric value.
 */
package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Error object of the cloud, e.g.
 * {"type":"auth","code":"forbidden","subcode":"device_limit_exceeded","value":"3","message":"..."}.
 * RPCloudRequest counts an object as an error only when type and code are both non-empty.
 */
public class ErrorEntity {
    @SerializedName("type")
    private String type;
    @SerializedName("code")
    private String code;
    /**
     * A finer reason under code, e.g. device_limit_exceeded under forbidden; it may be null.
     */
    @SerializedName("subcode")
    private String subcode;
    /**
     * A number as text for the device limit (subcode device_limit_exceeded).
     */
    @SerializedName("value")
    private String value;
    @SerializedName("message")
    private String message;

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getSubcode() {
        return subcode;
    }

    public String getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
