/*
 * Mutable holder for one local media file. Ids, path, names, duration, size, resume offset and
 * type are set through setters. Most of them are read back through getters, and toString prints
 * all of them.
 */
package com.altarel.rpplayer.library.entity;

/**
 * Base entry of the local library: one media file. ExtID is the MediaStore id, or -1 for a file
 * found by the app's own storage walk (its thumbnail path is then stored in the Video table).
 */
public class RealMediaInfo {

    public enum REALMEDIATYPE {
        REALMEDIAVIDEO
    }

    private long mId;
    private long mExtID;
    private String mClipUrl;
    private String mClipName;
    private String mClipTitle;
    private long mDuration;
    private long mSize;
    private long mResumeOffset;
    /**
     * Null until setClipType is called; REALMEDIAVIDEO is the only value the enum offers.
     */
    private REALMEDIATYPE mClipType;

    public RealMediaInfo() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getExtID() {
        return mExtID;
    }

    public void setExtID(long extID) {
        mExtID = extID;
    }

    /**
     * The file path.
     */
    public String getClipUrl() {
        return mClipUrl;
    }

    public void setClipUrl(String clipUrl) {
        mClipUrl = clipUrl;
    }

    public String getClipName() {
        return mClipName;
    }

    public void setClipName(String clipName) {
        mClipName = clipName;
    }

    /**
     * The title from the file's metadata, or null.
     */
    public String getClipTitle() {
        return mClipTitle;
    }

    public void setClipTitle(String clipTitle) {
        mClipTitle = clipTitle;
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setResumeOffset(long resumeOffset) {
        mResumeOffset = resumeOffset;
    }

    public void setClipType(REALMEDIATYPE clipType) {
        mClipType = clipType;
    }

    @Override
    public String toString() {
        // The only place where size, resume offset and type can be read, since they have no
        // getters.
        return "RealMediaInfo{id=" + mId
                + ", extId=" + mExtID
                + ", url=" + mClipUrl
                + ", name=" + mClipName
                + ", title=" + mClipTitle
                + ", duration=" + mDuration
                + ", size=" + mSize
                + ", resumeOffset=" + mResumeOffset
                + ", type=" + mClipType
                + "}";
    }
}
