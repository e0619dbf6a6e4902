/*
 * Wraps an upload to a PC. The caller builds the RequestBody and passes it with the local path,
 * and only the path's last segment, URL-encoded, reaches the PC as file_name. The request must be
 * sent through fetchDataByPost so the base class attaches the body. With no whole-call limit and a
 * 20 s read limit, a long transfer is not cut off, while 20 s without data still fails the call.
 */
package com.altarel.rpplayer.http.action.device;

import android.net.Uri;

import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;

import java.io.File;

import okhttp3.RequestBody;

/**
 * Uploads a phone video to a PC: POST /rpc/upload?file_name=<name> with the file's bytes as the
 * body and the phone's account headers. The answer (201) is the new DeviceMediaInfo.MediaInfo.
 */
public class PCUploadRequest extends RPDeviceRequest {

    private DevicePingEntity mDevice;
    private String mPath;
    private RequestBody mBody;

    public PCUploadRequest(DevicePingEntity device, String path, RequestBody body) {
        mDevice = device;
        mPath = path;
        mBody = body;
    }

    @Override
    public String host() {
        return mDevice.getInstanceIp();
    }

    @Override
    public String path() {
        return "/rpc/upload";
    }

    @Override
    public String query() {
        // For example, the path /sdcard/Movies/my clip.mp4 gives file_name=my%20clip.mp4, since
        // Uri.encode turns the space into %20.
        return "file_name=" + Uri.encode(new File(mPath).getName());
    }

    @Override
    public int getHttpClientCallTimeOut() {
        // no limit for the whole call: a big file takes as long as it takes
        return 0;
    }

    @Override
    public int getHttpClientReadTimeOut() {
        return TIME_OUT_20S;
    }

    @Override
    public RequestBody postBody() {
        return mBody;
    }
}
