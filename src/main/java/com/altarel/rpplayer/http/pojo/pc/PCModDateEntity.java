/*
 * Gson model holding one PC's library modification date, read from "mod_date".
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

/**
 * Library modification date of a PC (milliseconds).
 */
public class PCModDateEntity {

    @SerializedName("mod_date")
    private long modDate;

    public long getModDate() {
        return modDate;
    }
}
