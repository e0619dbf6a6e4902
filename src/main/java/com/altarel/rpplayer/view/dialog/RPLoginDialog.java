/*
 * Login prompt whose link text opens SignUpActivity and then dismisses the dialog. With the
 * default request code -1, the activity is started plainly from the dialog's context. Any other
 * code starts it for a result through the MainActivity given to the constructor, so that activity
 * receives the result. updateTagText swaps the title and message for two other string resources.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.activity.MainActivity;
import com.altarel.rpplayer.ui.activity.SignUpActivity;

/**
 * 专门用于登录的弹窗
 * <p>
 */

public class RPLoginDialog extends RPBaseDialog {

    private TextView mTVLink;
    /**
     * -1 means no result is requested.
     */
    private int mRequestCode = -1;
    private Context mContext;

    public RPLoginDialog(Context context) {
        super(context);
        mRequestCode = -1;
        this.setCanceledOnTouchOutside(false);
        mRequestCode = -1;
        mContext = context;
    }

    public RPLoginDialog(Context context, int requestCode) {
        super(context);

        mRequestCode = requestCode;
        this.setCanceledOnTouchOutside(false);
        mContext = context;
    }

    @Override
    public void loadAction() {
        mTVLink = this.findViewById(R.id.dialog_link);
        // The listener is registered during the base constructor, but mRequestCode and mContext
        // are read only at click time, so it sees the values the constructors set afterwards.
        mTVLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭当前弹窗并跳转至注册页
                Intent intent = new Intent(getContext(), SignUpActivity.class);
                // Any code other than -1 requires the constructor's context to be a MainActivity,
                // otherwise the cast throws.
                if (-1 == mRequestCode) {
                    getContext().startActivity(intent);
                } else {
                    ((MainActivity) mContext).startActivityForResult(intent, mRequestCode);
                }
                dismiss();
            }
        });
    }

    public void updateTagText() {
        // Both views are looked up on each call, and the login layout must contain dialog_title
        // and dialog_message.
        TextView dialog_title = findViewById(R.id.dialog_title);
        TextView dialog_message = findViewById(R.id.dialog_message);
        dialog_title.setText(R.string.tag_add_to_realplayer);
        dialog_message.setText(R.string.tag_login_in_dialog);
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_login;
    }

}
