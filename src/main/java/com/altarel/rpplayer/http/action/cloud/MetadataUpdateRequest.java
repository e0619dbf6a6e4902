/*
 * Describes the request that marks a cloud video as played: the path is built from the item's
 * media id on the "media" host, and the JSON body holds one timestamp.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Marks a cloud video as played: POST /v1/media_info/{media_id}/metadata on the media host with
 * {"access_date":<now, ms>}. The answer is the updated item.
 */
public class MetadataUpdateRequest extends RPCloudRequest {

    private CloudMediaInfo.MediaItem mMediaItem;

    public MetadataUpdateRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
    }

    @Override
    public String baseURL() {
        // The item must not be null. Its media id goes into the path as it is, followed by
        // "/metadata".
        return "/media_info/" + mMediaItem.getMediaId() + "/metadata";
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers;
    }

    @Override
    public RequestBody postBody() {
        JsonObject body = new JsonObject();
        // The time is taken when the body is built, not when the request is created, so a body
        // built later carries the later time, in ms since the epoch.
        body.addProperty("access_date", System.currentTimeMillis());
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
    }
}
