/*
 * Asks the "media" host for a download URL for one media item, choosing query parameters by how
 * the item will be used. The single-argument constructor checks once whether the item is
 * virtual-cloud and whether it needs transcoding. The Chromecast constructor skips that check, so
 * its transcode and virtual flags stay false. query then tests virtual cloud, Chromecast,
 * preference and transcode, in that order.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;

import java.util.List;

public class DownloadURLRequest extends RPCloudRequest {

    /**
     * CLOUD_MP4 selects the mp4 profile in query; both constructors set ORIGINAL.
     */
    public enum Preference {
        ORIGINAL,
        CLOUD_MP4
    }

    private CloudMediaInfo.MediaItem mMediaItem;
    private Preference mDownloadPreference;
    private boolean mIsForChromeCast = false;
    private boolean mEnableTranscode = false;
    //virtual cloud t2d
    private boolean isVirtualCloud = false;

    public DownloadURLRequest(CloudMediaInfo.MediaItem mediaItem, boolean isForChromeCast) {
        mMediaItem = mediaItem;
        mDownloadPreference = Preference.ORIGINAL;
        mIsForChromeCast = isForChromeCast;
    }

    public DownloadURLRequest(CloudMediaInfo.MediaItem mediaItem) {
        mMediaItem = mediaItem;
        mDownloadPreference = Preference.ORIGINAL;
        // Device type "rpcloudt2d" marks a virtual-cloud item; a null device type counts as not
        // virtual.
        isVirtualCloud = mediaItem.getDeviceType() != null && mediaItem.getDeviceType().equals("rpcloudt2d");
        checkTranscode();
    }

    /**
     * Transcoding is needed unless container, audio and video match mp4, aac and h264 ignoring
     * case, and a missing codec counts as supported. For example, mkv with aac and h264 gives
     * true, while MP4 with null audio and H264 gives false. Hidden items never transcode, and
     * virtual-cloud items leave the flag false.
     */
    private void checkTranscode() {
        if (isVirtualCloud) {
            return;
        }
        if (mMediaItem.getMediaType().equals("hidden")) {
            mEnableTranscode = false;
            return;
        }
        boolean isContainerSupported = mMediaItem.getFileFormat().toLowerCase().equals("mp4");
        String audioCodec = mMediaItem.getAudioFormat();
        if (audioCodec == null)
            audioCodec = "aac";
        boolean isAudioCodecSupported = audioCodec.toLowerCase().equals("aac");
        String videoCodec = mMediaItem.getVideoFormat();
        if (videoCodec == null)
            videoCodec = "h264";
        boolean isVideoCodecSupported = videoCodec.toLowerCase().equals("h264");
        mEnableTranscode = (!isContainerSupported || !isAudioCodecSupported || !isVideoCodecSupported);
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
        // The order decides ties: a virtual-cloud item gets no query whatever the other flags are,
        // and Chromecast takes precedence over the preference and transcode checks.
        if (isVirtualCloud) {
            return null;
        } else if (mIsForChromeCast) {
            return "delivery_type=download" + "&profile=mp4_h264_aac&target=chromecast";
        } else if (Preference.CLOUD_MP4 == mDownloadPreference || mEnableTranscode) {
            return "delivery_type=download" + "&profile=mp4_h264_aac";
        } else {
            return "delivery_type=download" + "&download_format=src";
        }
    }

    public CloudMediaInfo.MediaItem getMediaItem() {
        return mMediaItem;
    }

    public boolean isTranscode() {
        return mEnableTranscode;
    }

    /**
     * Returns the 20-second read timeout constant instead of the base class value.
     */
    @Override
    public int getHttpClientReadTimeOut() {
        return TIME_OUT_20S;
    }
}
