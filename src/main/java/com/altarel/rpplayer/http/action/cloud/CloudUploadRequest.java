/*
 * Describes a video upload: a fixed path on the "media" host, a query built from the local file
 * path and this install's id, and the caller's RequestBody sent as the body. The whole-call
 * timeout is switched off, but the read timeout still applies.
 */
package com.altarel.rpplayer.http.action.cloud;

import android.net.Uri;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

/**
 * Uploads a phone video to the cloud: POST /v1/media_info on the media host with the file's bytes
 * as the body. The query names the file and where it comes from: source = this app's instance id,
 * source_id = the local path (what CloudLibrary.isUploaded matches). The answer (201) is the new
 * CloudMediaInfo.MediaItem.
 */
public class CloudUploadRequest extends RPCloudRequest {

    private String mPath;
    private RequestBody mBody;

    public CloudUploadRequest(String path, RequestBody body) {
        mPath = path;
        mBody = body;
    }

    @Override
    public String baseURL() {
        return "/media_info";
    }

    @Override
    public String query() {
        // Each value goes through Uri.encode. For example, the path "/sdcard/My Videos/a b.mp4"
        // gives file_name=a%20b.mp4 and source_id=%2Fsdcard%2FMy%20Videos%2Fa%20b.mp4.
        return "file_name=" + Uri.encode(new File(mPath).getName())
                + "&source=" + Uri.encode(AppProperties.getInstanceId())
                + "&source_id=" + Uri.encode(mPath);
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        return headers;
    }

    @Override
    public RequestBody postBody() {
        // The body is passed on as given; this class does not read or build it.
        return mBody;
    }

    @Override
    public int getHttpClientCallTimeOut() {
        // no limit for the whole call: a big file takes as long as it takes
        return 0;
    }

    /**
     * Even with no limit on the whole call, a transfer that stalls longer than this read timeout
     * still ends in an error.
     */
    @Override
    public int getHttpClientReadTimeOut() {
        return TIME_OUT_20S;
    }
}
