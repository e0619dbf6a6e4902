/*
 * A horizontal row that inflates its premium layout and exposes only the clicks of its button.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.RealPlayerMobileCN.R;

/**
 * The "upgrade to premium" settings row: a short pitch and an upgrade button.
 */
public class ItemSettingsPremium extends LinearLayout {

    private View mButton;

    public ItemSettingsPremium(Context context) {
        this(context, null);
    }

    public ItemSettingsPremium(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_item_settings_premium, this, true);
        mButton = findViewById(R.id.settings_premium_button);
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        // Only taps on the button reach the listener; the row itself gets none.
        mButton.setOnClickListener(listener);
    }
}
