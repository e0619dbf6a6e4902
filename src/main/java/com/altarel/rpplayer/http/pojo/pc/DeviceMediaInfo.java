/*
 * Gson mapping of a PC's video list as MediaInfoRequest returns it. MediaInfo ids are what the
 * URL, download and played requests put into their paths. The list keeps the PC's order, so a
 * sorted request needs no re-sorting here, and results is null when the key is absent.
 */
package com.altarel.rpplayer.http.pojo.pc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The video list of a PC. Dates are milliseconds, duration is milliseconds.
 */
public class DeviceMediaInfo {

    @SerializedName("results")
    private List<MediaInfo> results;

    public List<MediaInfo> getResults() {
        return results;
    }

    public static class MediaInfo {
        /**
         * Inserted unchanged into /rpc/media_info/{id}/... paths, e.g. id 42 gives
         * /rpc/media_info/42/url.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("title")
        private String title;
        @SerializedName("file_name")
        private String fileName;
        /**
         * Windows path with '\' separators.
         */
        @SerializedName("file_path")
        private String filePath;
        /**
         * Path on the PC, joined as "http://" + instance ip + image url.
         */
        @SerializedName("image_url")
        private String imageUrl;
        /**
         * For example, 5400000 is 90 minutes.
         */
        @SerializedName("duration")
        private long duration;
        @SerializedName("add_date")
        private long addDate;
        @SerializedName("access_date")
        private long accessDate;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getImageUrl() {
            return imageUrl;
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
    }
}
