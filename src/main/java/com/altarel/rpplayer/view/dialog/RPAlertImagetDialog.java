/*
 * RPAlertDialog with an image added. createResView gives the layout for RPBaseDialog, loadAction
 * finds the image and message views, and touches outside do not close the dialog.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobileCN.R;

/**
 * An alert with a picture above its title and message.
 */
public class RPAlertImagetDialog extends RPBaseDialog {

    private ImageView mImageView;
    private TextView mTVMessage;

    public RPAlertImagetDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_alert_image;
    }

    @Override
    public void loadAction() {
        mImageView = this.findViewById(R.id.dialog_image);
        // Both setters use the fields found here, so they work only after loadAction has run.
        mTVMessage = this.findViewById(R.id.dialog_message);
    }

    /**
     * Null hides the message.
     */
    public void setMessage(String message) {
        // Only null hides the message; an empty string leaves an empty line.
        mTVMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
        mTVMessage.setText(message);
    }

    public void setImageSource(@DrawableRes int res) {
        mImageView.setImageResource(res);
    }
}
