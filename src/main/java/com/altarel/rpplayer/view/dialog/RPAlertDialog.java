/*
 * A dialog built on RPBaseDialog, which takes the layout from createResView and finds the views in
 * loadAction; touches outside it do not close it.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobileCN.R;

/**
 * A question with a title, a message and yes/no buttons.
 */
public class RPAlertDialog extends RPBaseDialog {

    private TextView mTVMessage;

    public RPAlertDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_alert;
    }

    @Override
    public void loadAction() {
        // setMessage uses this field, so it works only after loadAction has run.
        mTVMessage = this.findViewById(R.id.dialog_message);
    }

    /**
     * Null hides the message.
     */
    public void setMessage(String message) {
        // An empty string still shows an empty line; only null hides it.
        mTVMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
        mTVMessage.setText(message);
    }
}
