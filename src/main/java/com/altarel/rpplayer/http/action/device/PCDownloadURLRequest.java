/*
 * Builds the GET for a downloadable URL of one PC video. It uses the same path as the streaming
 * request and differs only in delivery_type, plus target=cast when the URL is meant for a cast
 * receiver.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;

/**
 * Download URL of a PC video (DevicePlaybackUrlEntity), or the URL a cast receiver fetches.
 */
public class PCDownloadURLRequest extends RPDeviceRequest {

    private DevicePingEntity mDevice;
    private DeviceMediaInfo.MediaInfo mItem;
    private boolean mForCast;

    public PCDownloadURLRequest(DevicePingEntity device, DeviceMediaInfo.MediaInfo item, boolean forCast) {
        mDevice = device;
        mItem = item;
        mForCast = forCast;
    }

    @Override
    public String host() {
        return mDevice.getInstanceIp();
    }

    @Override
    public String path() {
        return "/rpc/media_info/" + mItem.getId() + "/url";
    }

    @Override
    public String query() {
        return mForCast ? "delivery_type=download&target=cast" : "delivery_type=download";
    }

    /**
     * Uses the same 20 s read timeout as the streaming URL request.
     */
    @Override
    public int getHttpClientReadTimeOut() {
        return TIME_OUT_20S;
    }
}
