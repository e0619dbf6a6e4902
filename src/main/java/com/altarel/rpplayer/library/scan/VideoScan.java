/*
 * Limits the scan to four video extensions, each given with the leading dot the matcher needs.
 */
package com.altarel.rpplayer.library.scan;

public class VideoScan extends ScanEngine {

    @Override
    public String[] fileTypes() {
        return new String[] { ".rmhd", ".rmvb", ".rv", ".rm" };
    }
}
