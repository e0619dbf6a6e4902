/*
 * Builds a plain GET of /rpc/status on the PC's instance ip, with no query. A 401 answer reaches
 * the caller's Executor as HTTP_UNAUTHORIZED_ERROR through RPDeviceRequest.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;

/**
 * Library status of the PC: {"mod_date": long, "user_login": true}; 401 when the phone's account is
 * not signed in on the PC.
 */
public class PCMediaInfoStatusRequest extends RPDeviceRequest {

    private DevicePingEntity mDevice;

    public PCMediaInfoStatusRequest(DevicePingEntity device) {
        mDevice = device;
    }

    @Override
    public String host() {
        return mDevice.getInstanceIp();
    }

    @Override
    public String path() {
        return "/rpc/status";
    }
}
