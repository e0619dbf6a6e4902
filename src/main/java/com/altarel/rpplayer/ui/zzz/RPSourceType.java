/*
 * Tags each video with the kind of place it came from.
 */
package com.altarel.rpplayer.ui.zzz;

/**
 * Where a video comes from: this phone, a PC on the LAN, or the cloud.
 */
public enum RPSourceType {
    LOCAL,
    PC,
    CLOUD
}
