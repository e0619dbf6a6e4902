/*
 * Gson mapping of the cloud video list. The outer object carries the start value and the items,
 * and each MediaItem is a read-only view of one video's metadata. Fields are filled by Gson
 * reflection and only read through getters. A key missing from the JSON leaves null for text, 0
 * for numbers and false for booleans. results is null, not an empty list, when its key is absent.
 */
package com.altarel.rpplayer.http.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's cloud video list: {"start":0,"results":[MediaItem,...]}.
 */
public class CloudMediaInfo {

    @SerializedName("start")
    private int start;
    @SerializedName("results")
    private List<MediaItem> results;

    public int getStart() {
        return start;
    }

    public List<MediaItem> getResults() {
        return results;
    }

    /**
     * One cloud video. Dates and times are milliseconds.
     */
    public static class MediaItem {
        /**
         * The video's id on the cloud, the value that addresses it in paths such as
         * /media_info/{media_id}/url.
         */
        @SerializedName("media_id")
        private String mediaId;
        @SerializedName("title")
        private String title;
        @SerializedName("file_name")
        private String fileName;
        /**
         * Thumbnail image URL.
         */
        @SerializedName("thumbnail")
        private String thumbnail;
        @SerializedName("duration")
        private long duration;
        @SerializedName("add_date")
        private long addDate;
        /**
         * Last time the video was played.
         */
        @SerializedName("access_date")
        private long accessDate;
        /**
         * The playback position to resume from, in milliseconds; 0 when the key is absent.
         */
        @SerializedName("resume_offset")
        private long resumeOffset;
        /**
         * Instance id of the app that uploaded the video, and its path there.
         */
        @SerializedName("source")
        private String source;
        @SerializedName("source_id")
        private String sourceId;
        /**
         * "rpcloudt2d" for a video the cloud downloaded itself (tag to download).
         */
        @SerializedName("device_type")
        private String deviceType;
        /**
         * "video", or "hidden" for a video that is never transcoded.
         */
        @SerializedName("media_type")
        private String mediaType;
        /**
         * The format names are kept as the cloud sends them, and each is null when not given.
         */
        @SerializedName("file_format")
        private String fileFormat;
        @SerializedName("audio_format")
        private String audioFormat;
        @SerializedName("video_format")
        private String videoFormat;
        /**
         * The sample videos every account starts with.
         */
        @SerializedName("default_video")
        private boolean defaultVideo;

        public String getMediaId() {
            return mediaId;
        }

        public String getTitle() {
            return title;
        }

        public String getFileName() {
            return fileName;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public long getDuration() {
            return duration;
        }

        public long getAddDate() {
            return addDate;
        }

        public long getAccessDate() {
            return accessDate;
        }

        public long getResumeOffset() {
            return resumeOffset;
        }

        public String getSource() {
            return source;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getFileFormat() {
            return fileFormat;
        }

        public String getAudioFormat() {
            return audioFormat;
        }

        public String getVideoFormat() {
            return videoFormat;
        }

        public boolean isDefaultVideo() {
            return defaultVideo;
        }
    }
}
