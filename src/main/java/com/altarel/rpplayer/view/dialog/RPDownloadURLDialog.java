/*
 * Input dialog that shows a message above a Material text field. Callers set the hint and the
 * message, then read the typed text with getInputText. Touching outside leaves the dialog and its
 * typed text in place.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.altarel.RealPlayerMobileCN.R;

/**
 * 用于输入下载URL的弹窗
 * <p>
 */

public class RPDownloadURLDialog extends RPBaseDialog {

    private TextInputLayout mInputLayout;
    private TextInputEditText mInputET;
    private String mErrorHint;
    private TextView mTVTip;

    public RPDownloadURLDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVTip = this.findViewById(R.id.dialog_message);
        mInputLayout = this.findViewById(R.id.dialog_input_layout);
        mInputET = this.findViewById(R.id.dialog_input_et);
    }

    /**
     * 为输入框设置提示信息
     *
     * @param hint
     */
    public void setInputHint(String hint) {
        // The hint goes on the edit text itself, not on the surrounding TextInputLayout.
        mInputET.setHint(hint);
    }

    public void setMessage(String tip) {
        mTVTip.setText(tip);
    }

    /**
     * 获取输入框中的文本信息
     *
     * @return
     */
    public String getInputText() {
        // Reads the field at call time with no trimming or checking.
        return mInputET.getText().toString();
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_input;
    }

}
