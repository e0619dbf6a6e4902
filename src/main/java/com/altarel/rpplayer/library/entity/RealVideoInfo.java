/*
 * Holds one video's metadata in memory, adding format, size, thumbnail and source fields to the
 * media fields inherited from RealMediaInfo. parseFromCursor builds an instance from the current
 * row of a cursor whose columns are named by TableSchema.VIDEO, the same names DBHelper uses to
 * create the Video table.
 */
package com.altarel.rpplayer.library.entity;

import android.database.Cursor;
import android.database.StaleDataException;

import com.altarel.rpplayer.library.provider.TableSchema;

public class RealVideoInfo extends RealMediaInfo {
    /**
     * parseFromCursor fills this from the MIME_TYPE column. It does not set AudioFormat or
     * VideoFormat, so they stay null unless a caller sets them.
     */
    private String FileFormat;
    private String AudioFormat;
    private String VideoFormat;
    private int Width;
    private int Height;
    private String Thumbnail;

    /**
     * source and sourceId come from the source and source_id columns, which DBHelper adds to
     * databases older than version 2.
     */
    private String source;
    private String sourceId;

    public RealVideoInfo() {
        super();
    }

    public void setFileFormat(String fileFormat) {
        FileFormat = fileFormat;
    }

    public String getFileFormat() {
        return FileFormat;
    }

    public void setAudioFormat(String audioFormat) {
        AudioFormat = audioFormat;
    }

    public String getAudioFormat() {
        return AudioFormat;
    }

    public void setVideoFormat(String videoFormat) {
        VideoFormat = videoFormat;
    }

    public String getVideoFormat() {
        return VideoFormat;
    }

    public void setWidth(int width) {
        Width = width;
    }

    public int getWidth() {
        return Width;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public int getHeight() {
        return Height;
    }

    public void setThumbnail(String thumbnail) {
        Thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must move the cursor first and still
     * owns and closes it. LAST_PLAYED, CREATE_DATE and UPDATE_DATE are not read.
     */
    public static RealVideoInfo parseFromCursor(Cursor data) {
        RealVideoInfo videoInfo = new RealVideoInfo();

        // Set before the try so the clip type is present even when reading the row fails.
        videoInfo.setClipType(REALMEDIATYPE.REALMEDIAVIDEO);
        // If the cursor throws IllegalStateException or StaleDataException partway, the fields set
        // before that point keep their values and later ones keep Java defaults (null or 0). The
        // partly filled object is still returned.
        try {
            videoInfo.setId(data.getLong(data.getColumnIndex(TableSchema.VIDEO.ID)));
            videoInfo.setExtID(data.getLong(data.getColumnIndex(TableSchema.VIDEO.EXTID)));
            videoInfo.setClipUrl(data.getString(data.getColumnIndex(TableSchema.VIDEO.PATH)));
            videoInfo.setClipName(data.getString(data.getColumnIndex(TableSchema.VIDEO.NAME)));
            videoInfo.setDuration(data.getLong(data.getColumnIndex(TableSchema.VIDEO.DURATION)));
            videoInfo.setFileFormat(data.getString(data.getColumnIndex(TableSchema.VIDEO.MIME_TYPE)));
            videoInfo.setWidth(data.getInt(data.getColumnIndex(TableSchema.VIDEO.WIDTH)));
            videoInfo.setHeight(data.getInt(data.getColumnIndex(TableSchema.VIDEO.HEIGHT)));
            videoInfo.setSize(data.getLong(data.getColumnIndex(TableSchema.VIDEO.SIZE)));
            videoInfo.setThumbnail(data.getString(data.getColumnIndex(TableSchema.VIDEO.THUMBNAIL)));
            videoInfo.setResumeOffset(data.getLong(data.getColumnIndex(TableSchema.VIDEO.RESUME_OFFSET)));
            videoInfo.setSource(data.getString(data.getColumnIndex(TableSchema.VIDEO.SOURCE)));
            videoInfo.setSourceId(data.getString(data.getColumnIndex(TableSchema.VIDEO.SOURCE_ID)));
        } catch (IllegalStateException | StaleDataException ignored) {
        }

        return videoInfo;

    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
