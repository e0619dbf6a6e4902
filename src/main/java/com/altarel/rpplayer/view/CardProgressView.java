/*
 * A FrameLayout that inflates its transfer-status layout into itself and keeps references to its
 * four children. Callers then set the status text, the percent text, the bar and the cancel icon
 * one by one. hideTransferProgress hides or shows the whole strip.
 */
package com.altarel.rpplayer.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.RealPlayerMobileCN.R;

/**
 * Transfer status strip of a card: status text, percent text, a progress bar and an optional
 * cancel icon.
 */
public class CardProgressView extends FrameLayout {

    private TextView mStatusText;
    private TextView mPercentText;
    private ProgressBar mProgressBar;
    private View mCancelButton;

    public CardProgressView(Context context) {
        this(context, null);
    }

    public CardProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes this view the parent, so the find calls below search the
        // inflated children; they must run after it.
        LayoutInflater.from(context).inflate(R.layout.view_card_progress, this, true);
        mStatusText = findViewById(R.id.card_progress_status);
        mPercentText = findViewById(R.id.card_progress_percent);
        mProgressBar = findViewById(R.id.card_progress_bar);
        mCancelButton = findViewById(R.id.card_progress_cancel);
    }

    public void setShouldShowCancelIcon(boolean show) {
        // GONE also frees the icon's space in the layout.
        mCancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Callers attach their own click listener to the returned icon; this view handles no clicks
     * itself.
     */
    public View getCancelButton() {
        return mCancelButton;
    }

    public void setTransferStatusText(String text) {
        mStatusText.setText(text);
    }

    public void setTransferPercentText(String text) {
        mPercentText.setText(text);
    }

    /**
     * percent is 0..100.
     */
    public void setTransferProgress(int percent, boolean animate) {
        // setProgress with an animate flag exists from Android 7 on; older versions jump straight
        // to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mProgressBar.setProgress(percent, animate);
        } else {
            mProgressBar.setProgress(percent);
        }
    }

    /**
     * Hides or shows the whole strip. Every caller switches it at once, so animate is not used.
     */
    public void hideTransferProgress(boolean hide, boolean animate) {
        setVisibility(hide ? View.GONE : View.VISIBLE);
    }
}
