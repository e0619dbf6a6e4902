/*
 * Prompt dialog with a message, a loading indicator and an action area. The caller shows or hides
 * the indicator and the action area independently. Touches outside do not close it.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerMobileCN.R;

/**
 * 带加载视图与操作区域的提示弹窗
 * <p>
 */

public class RPOOHDialog extends RPBaseDialog {

    private TextView mTVMessage;
    private View mLoadingView;
    private View mActionView;

    public RPOOHDialog(Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mTVMessage = findViewById(R.id.dialog_message);
        mLoadingView = findViewById(R.id.dialog_loading);
        mActionView = findViewById(R.id.dialog_action_layout);
    }

    public void setMessage(String message) {
        mTVMessage.setText(message);
    }

    public void showLoadingView(boolean visible) {
        // Both areas are hidden with GONE, so they take no layout space while off.
        mLoadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showActionLayout(boolean visible) {
        mActionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_ooh;
    }

}
