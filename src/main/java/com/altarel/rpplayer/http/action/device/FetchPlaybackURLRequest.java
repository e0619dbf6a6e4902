/*
 * Builds the GET that asks a PC on the LAN for a streaming URL of one of its videos. The request
 * goes to the PC's instance ip, with the video's id in the path. The bit-rate cap is read from the
 * user's streaming-quality preference each time query() runs, so a changed setting applies to the
 * next request.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;

/**
 * Streaming URL of a PC video (DevicePlaybackUrlEntity: url path on the PC, sid, resume offset).
 */
public class FetchPlaybackURLRequest extends RPDeviceRequest {

    private DevicePingEntity mDevice;
    private DeviceMediaInfo.MediaInfo mItem;

    public FetchPlaybackURLRequest(DevicePingEntity device, DeviceMediaInfo.MediaInfo item) {
        mDevice = device;
        mItem = item;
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
        // VQ_STREAMING_FROM_PC: -1 = original quality, else 2500 / 1500 / 900 kbps
        long maxBitRate = AppPref.getPref(Constants.VQStreamingfromPC, (long) Constants.STREAMING_PC_BITRATE_HIGHEST);
        // When no preference was saved, the cap is the value of STREAMING_PC_BITRATE_HIGHEST. The
        // number is appended unchanged, so -1 yields max_bitrate=-1.
        return "delivery_type=stream&max_bitrate=" + maxBitRate;
    }

    @Override
    public int getHttpClientReadTimeOut() {
        return TIME_OUT_20S;
    }
}
