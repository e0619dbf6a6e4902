package com.altarel.rpplayer.view.snackbar;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.util.ActivityUtil;
import com.google.android.material.snackbar.Snackbar;

/**
 * A snackbar over the foreground activity, with an icon before its text and one action button.
 */
public class RPSnackBar {
    private Snackbar mSnackbar;

    private RPSnackBar(Snackbar snackbar) {
        mSnackbar = snackbar;
    }

    /**
     * duration takes Snackbar's values (0 = long). Returns null when no activity is in front.
     */
    public static RPSnackBar make(int duration) {
        Activity activity = ActivityUtil.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        return new RPSnackBar(Snackbar.make(content, "", duration));
    }

    public void setLabelImage(@DrawableRes int res) {
        TextView textView = mSnackbar.getView().findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
            textView.setCompoundDrawablePadding(textView.getResources().getDimensionPixelSize(R.dimen.rp_snackbar_icon_padding));
        }
    }

    public void setText(String text) {
        mSnackbar.setText(text);
    }

    public void setButtonAction(String text, View.OnClickListener listener) {
        mSnackbar.setAction(text, listener);
    }

    public void show() {
        mSnackbar.show();
    }
}
