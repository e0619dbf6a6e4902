package com.altarel.rpplayer.ui.zzz;

import android.graphics.Bitmap;

import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaMetadataExtractor {
    private final static String TAG = "CloudUtil";

    private String mPath;

    public MediaMetadataExtractor() {
        mPath = null;
    }

    public MediaMetadataExtractor(String videoPath) {
        mPath = videoPath;
    }

    /**
     * get thumbnail
     *
     * @param videoPath local path or url of the video
     * @return the bitmap of thumbnail
     */
    public Bitmap getThumbnail(String videoPath) {

        // Stays null if the source cannot be opened or no frame is returned. Errors are printed,
        // not thrown.
        Bitmap bitmap = null;

        if (!StringUtil.isStringValid(videoPath)) {
            LogUtil.w(TAG, "invalid path");
            return null;
        }

        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();

        try {
            retriever.setDataSource(videoPath);
            // The time is in microseconds, so this is the sync frame closest to 1 s, scaled to
            // 640x360.
            bitmap = retriever.getScaledFrameAtTime(
                    1000000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC, 640, 360);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Frees the retriever's native resources on success and on failure.
            retriever.release();
        }
        return bitmap;
    }

    public RealMediaInfo getFormatInfo(String videoPath) {
        if (!StringUtil.isStringValid(videoPath)) {
            LogUtil.w(TAG, "invalid path");
            return null;
        }

        // Created before the try so a partial result is still returned. Metadata.getString throws
        // for a key the file lacks, so a file without a video size (audio only) or a title keeps
        // those unset and the rest is still read. A valid path never yields null.
        RealVideoInfo videoInfo = new RealVideoInfo();
        videoInfo.setClipUrl(videoPath);

        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);

            FFmpegMediaMetadataRetriever.Metadata metadata = retriever.getMetadata();
            videoInfo.setFileFormat(metadata.getString("key_mime"));
            if (metadata.has(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) {
                videoInfo.setWidth(Integer.valueOf(metadata.getString(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                videoInfo.setHeight(Integer.valueOf(metadata.getString(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            }
            if (metadata.has(FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE)) {
                videoInfo.setClipTitle(metadata.getString(FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE));
            }
            videoInfo.setDuration(Long.valueOf(metadata.getString(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)));

            LogUtil.d(TAG, "meta:" + metadata.toString());

        } catch (Exception e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        } finally {
            retriever.release();
        }

        return videoInfo;
    }

    /**
     * Uses the constructor path. With the no-arg constructor the path is null, so this returns
     * null.
     */
    public String getFormatInfo() {
        RealMediaInfo info = getFormatInfo(mPath);
        return info == null ? null : info.toString();
    }

}
