/*
 * Text dialog that shows a message from a string resource and a link view whose click handling the
 * caller supplies. Touches outside do not close it.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobileCN.R;

/**
 * 提供文本的弹窗
 * <p>
 */

public class RPTextDialog extends RPBaseDialog {

    private TextView mTVMessage;
    private TextView mTVLink;

    public RPTextDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVMessage = this.findViewById(R.id.dialog_message);
        mTVLink = this.findViewById(R.id.dialog_link);
    }

    public void setMessage(int resId) {
        // Takes a resource id, not a String, and an unknown id throws from setText.
        mTVMessage.setText(resId);
    }

    public void setLinkClickListener(View.OnClickListener linkClickListener) {
        // No dismiss is added here, so the listener must close the dialog itself if needed.
        mTVLink.setOnClickListener(linkClickListener);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_text;
    }

}
