/*
 * Builds the request that tells the PC one video was played, keyed by the video's id in the path.
 * It must be sent with fetchDataByPost, because only that path attaches a body, here the empty
 * default from postBody().
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;

/**
 * Marks a PC video as played (POST, empty body).
 */
public class PCMetadataUpdateRequest extends RPDeviceRequest {

    private DevicePingEntity mDevice;
    private DeviceMediaInfo.MediaInfo mItem;

    public PCMetadataUpdateRequest(DevicePingEntity device, DeviceMediaInfo.MediaInfo item) {
        mDevice = device;
        mItem = item;
    }

    @Override
    public String host() {
        return mDevice.getInstanceIp();
    }

    @Override
    public String path() {
        return "/rpc/media_info/" + mItem.getId() + "/played";
    }
}
