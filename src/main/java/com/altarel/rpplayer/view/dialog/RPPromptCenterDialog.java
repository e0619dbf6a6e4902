/*
 * Notice dialog with one message and an OK button that dismisses it. The message is set by
 * setMessage, and touches outside do not close the dialog.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.altarel.RealPlayerMobileCN.R;

/**
 * 带确认按钮的提示弹窗
 * <p>
 */

public class RPPromptCenterDialog extends RPBaseDialog {

    private TextView mTVTip;
    private AppCompatButton mOKButton;

    public RPPromptCenterDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVTip = this.findViewById(R.id.dialog_tip);
        mOKButton = this.findViewById(R.id.dialog_btn_ok);
        // The class offers no setter for this listener; a click only dismisses the dialog.
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(String tip) {
        mTVTip.setText(tip);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_go_center;
    }


}
