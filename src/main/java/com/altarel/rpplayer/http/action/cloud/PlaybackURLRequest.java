/*
 * Requests an HLS streaming URL for one media item from the "media" host under "/v1", with the
 * bitrate capped by a stored preference and a 20-second read timeout. It shares its path with the
 * download request and differs only in the query.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;

import java.util.List;

public class PlaybackURLRequest extends RPCloudRequest {

    private CloudMediaInfo.MediaItem mMediaItem;

    public PlaybackURLRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
    }

    @Override
    public String baseURL() {
        String mediaId = mMediaItem.getMediaId();
        String baseUrl = "/media_info/" + mediaId;
        return baseUrl + "/url";
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("media");
    }

    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        // When the preference is unset, the low cloud bitrate constant is used. For example, a
        // stored 4000 gives "delivery_type=hls&max_bitrate=4000".
        long maxBitRate = AppPref.getPref("VQ_STREAMING_FROM_CLOUD", (long) Constants.STREAMING_CLOUD_BITRATE_LOW);
        return "delivery_type=hls&max_bitrate=" + String.valueOf(maxBitRate);
    }

    @Override
    public String nameSuffix() {
        return "/v1";
    }

    @Override
    public int getHttpClientReadTimeOut() {
        return TIME_OUT_20S;
    }
}
