/*
 * Holds one row's title, optional subtitle and checked state. There are no setters, so
 * NetworkSettingsActivity builds a fresh Choice for every row on each click instead of changing
 * one in place.
 */
package com.altarel.rpplayer.ui.activity.settings;

/**
 * One option of a settings choice list: a title, an optional subtitle, and whether it is the
 * chosen one.
 */
public class Choice {

    private String mTitle;
    private String mSubtitle;
    private boolean mChecked;

    public Choice(String title, String subtitle, boolean checked) {
        mTitle = title;
        mSubtitle = subtitle;
        mChecked = checked;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean isChecked() {
        return mChecked;
    }
}
