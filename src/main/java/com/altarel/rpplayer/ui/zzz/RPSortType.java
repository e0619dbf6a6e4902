/*
 * Lists the orders a video list can be sorted in.
 */
package com.altarel.rpplayer.ui.zzz;

/**
 * Sort orders of the video lists.
 */
public enum RPSortType {
    DATE,
    NAME,
    LAST_PLAYED,
    NUMBER_OF_VIDEOS
}
