/*
 * Stands in, on the host, for the native part of FFmpegMediaMetadataRetriever: its libraries are
 * Android builds that don't load on the JVM. As a device's library reads a file, this answers from
 * what the host's media framework (Robolectric's ShadowMediaMetadataRetriever) holds for the path,
 * and fails as the native code does for a path it knows nothing of. Used by Start.
 */
package com.altarel.rpplayer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import wseemann.media.FFmpegMediaMetadataRetriever;

@Implements(FFmpegMediaMetadataRetriever.class)
public class ShadowFFmpegMediaMetadataRetriever {

    private MediaMetadataRetriever mHost;

    @Implementation
    protected static void __staticInitializer__() {
        // no native libraries to load
    }

    @Implementation
    protected void setDataSource(String path) {
        MediaMetadataRetriever host = new MediaMetadataRetriever();
        host.setDataSource(path);
        if (host.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            throw new IllegalArgumentException("setDataSource failed: " + path);
        }
        mHost = host;
    }

    @Implementation
    protected HashMap<String, String> native_getMetadata(boolean update, boolean applyFilter,
            HashMap<String, String> reply) {
        if (mHost == null) {
            return null;
        }
        HashMap<String, String> metadata = new HashMap<>();
        put(metadata, FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_DURATION);
        put(metadata, FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        put(metadata, FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        put(metadata, FFmpegMediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_TITLE);
        // the MIME type under the name MediaMetadataExtractor reads
        put(metadata, "key_mime", MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        return metadata;
    }

    private void put(HashMap<String, String> metadata, String key, int hostKey) {
        String value = mHost.extractMetadata(hostKey);
        if (value != null) {
            metadata.put(key, value);
        }
    }

    /** The frame at that time, scaled and encoded as the native code hands it to BitmapFactory. */
    @Implementation
    protected byte[] _getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Bitmap frame = mHost == null ? null : mHost.getFrameAtTime(timeUs, option);
        if (frame == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(frame, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Implementation
    protected void release() throws IOException {
        if (mHost != null) {
            mHost.release();
            mHost = null;
        }
    }
}
