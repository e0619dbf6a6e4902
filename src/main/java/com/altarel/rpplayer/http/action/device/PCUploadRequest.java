package com.altarel.rpplayer.http.action.device;

import android.net.Uri;

import com.altarel.rpplayer.http.core.Authorization;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a phone video to a PC: POST /rpc/upload?file_name=<name> with the file's bytes as the
 * body and the phone's account headers. The answer (201) is the new DeviceMediaInfo.MediaInfo.
 * RPDeviceRequest posts an empty body, so this request builds its own call.
 */
public class PCUploadRequest extends RPDeviceRequest {

    private static final String TAG = "PCUploadRequest";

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

    /**
     * The Executor is called on an OkHttp thread, with the same codes as RPDeviceRequest.
     */
    @Override
    public void fetchDataByPost(final Executor executor) {
        HttpUrl url = HttpUrl.parse("http://" + host() + path() + "?" + query());
        if (url == null) {
            executor.error("invalid url", HTTP_CODE_ERROR);
            return;
        }
        LogUtil.i(TAG, "POST " + url);
        Request.Builder builder = new Request.Builder().url(url).post(mBody);
        if (UserManager.getInstance().getUser() != null) {
            String token = Authorization.getInstance().getAuthorizationToken();
            builder.header("Authorization", StringUtil.isStringValid(token) ? token : "");
            builder.header("X-RPC-USER-ID", String.valueOf(UserManager.getInstance().getUser().getId()));
        }

        getOKHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(TAG, "upload failed: " + e);
                if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                    executor.error(e.getMessage(), HTTP_CODE_TIMEOUT_ERROR);
                } else if (e instanceof UnknownHostException) {
                    executor.error(e.getMessage(), HTTP_CODE_UNKNOWN_HOST_ERROR);
                } else {
                    executor.error(e.getMessage(), HTTP_CODE_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                int code = response.code();
                LogUtil.i(TAG, "HTTP Response: " + code + " " + body);
                if (code >= 200 && code < 300) {
                    executor.response(body, code);
                } else if (code == 401) {
                    executor.error(body, HTTP_UNAUTHORIZED_ERROR);
                } else {
                    executor.error(body, HTTP_CODE_ERROR);
                }
            }
        });
    }
}
