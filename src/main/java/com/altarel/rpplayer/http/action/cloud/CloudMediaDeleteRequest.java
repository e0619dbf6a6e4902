/*
 * Describes a delete call for one cloud video: the path comes from the item's media id, there is
 * no query, it goes to the "media" host, and it asks for a JSON answer.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes a cloud video: DELETE /v1/media_info/{media_id} on the media host (use fetchDataByDelete).
 * The answer is 204 (no body) or an error object.
 */
public class CloudMediaDeleteRequest extends RPCloudRequest {

    private CloudMediaInfo.MediaItem mMediaItem;

    public CloudMediaDeleteRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
    }

    @Override
    public String baseURL() {
        // The item must not be null. Its media id goes into the path as it is.
        return "/media_info/" + mMediaItem.getMediaId();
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
        return headers;
    }
}
