package com.altarel.rpplayer.dlnacast.bean;

/**
 * Media description for a renderer. DLNAPlayer takes its values from the data source instead and
 * always passes null.
 */
public class MediaInfo {
}
