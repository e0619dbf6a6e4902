/*
 * Dialog for urgent notices that shows a message, a signature and a publish date in three text
 * views from the emergency layout. The setters copy the given strings into those views, and
 * touching outside does not close it.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobileCN.R;

/**
 * 专门为紧急事件提供的弹窗
 * <p>
 */

public class RPEmergencyDialog extends RPBaseDialog {

    private TextView mTVMessage;
    private TextView mTVSignature;
    private TextView mTVDate;

    public RPEmergencyDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVMessage = findViewById(R.id.dialog_message);
        mTVSignature = findViewById(R.id.dialog_signature);
        mTVDate = findViewById(R.id.dialog_date);
    }

    public void setMessage(String message) {
        mTVMessage.setText(message);
    }

    public void setSignature(String signature) {
        mTVSignature.setText(signature);
    }

    /**
     * The date is shown exactly as passed, with no formatting applied.
     */
    public void setPublishDate(String date) {
        mTVDate.setText(date);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_emergency;
    }

}
