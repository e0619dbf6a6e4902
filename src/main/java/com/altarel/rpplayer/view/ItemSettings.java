/*
 * A vertical LinearLayout that inflates its row layout, then fills the title and subtitle from the
 * layout's attributes.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerMobileCN.R;

/**
 * A settings row: a title and an optional subtitle, both settable from the layout
 * (app:settingsTitle, app:settingsSubtitle). Clicks go through the usual OnClickListener.
 */
public class ItemSettings extends LinearLayout {

    private TextView mTitle;
    private TextView mSubtitle;

    public ItemSettings(Context context) {
        this(context, null);
    }

    public ItemSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Clickable even before a listener is attached, so the row itself takes the touches.
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_item_settings, this, true);
        mTitle = findViewById(R.id.settings_item_title);
        mSubtitle = findViewById(R.id.settings_item_subtitle);

        // A missing attribute reads as null: the title is then blank, and setSubtitle hides the
        // subtitle line. recycle returns the TypedArray after both reads, so it must come last.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemSettings);
        mTitle.setText(a.getString(R.styleable.ItemSettings_settingsTitle));
        setSubtitle(a.getString(R.styleable.ItemSettings_settingsSubtitle));
        a.recycle();
    }

    /**
     * Null or empty hides the subtitle line.
     */
    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
        mSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
