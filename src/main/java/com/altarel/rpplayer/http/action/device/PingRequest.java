/*
 * Probes one candidate address of a PC. Putting the instance id in the query means a different PC
 * at the same address does not answer with JSON.
 */
package com.altarel.rpplayer.http.action.device;

/**
 * Asks the PC at ip ("ip:port") for its DevicePingEntity. Only the PC whose instance id is deviceId
 * answers with JSON.
 */
public class PingRequest extends RPDeviceRequest {

    // 调用方最多等待 6 秒
    private static final int PING_TIME_OUT = 5 * 1000;

    private String mDeviceId;
    private String mIp;

    public PingRequest(String deviceId, String ip) {
        mDeviceId = deviceId;
        mIp = ip;
    }

    @Override
    public String host() {
        return mIp;
    }

    @Override
    public String path() {
        return "/rpc/ping";
    }

    @Override
    public String query() {
        return "instance_id=" + mDeviceId;
    }

    @Override
    public int getHttpClientConnectionTimeOut() {
        return PING_TIME_OUT;
    }
}
