/*
 * Dialog shown while data loads or is submitted, inflating the loading layout with one message
 * view that setMessage fills. Touches outside do not dismiss it.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobileCN.R;

/**
 * 用于数据正在加载或提交时使用的弹窗
 * <p>
 */

public class RPLoadingDialog extends RPBaseDialog {

    private TextView mTVMessage;

    public RPLoadingDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVMessage = this.findViewById(R.id.dialog_message);
    }

    /**
     * 设置加载时的提示信息
     *
     * @param message
     */
    public void setMessage(String message) {
        // Can be called while the dialog is showing to change the text in place.
        mTVMessage.setText(message);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_loading;
    }

}
