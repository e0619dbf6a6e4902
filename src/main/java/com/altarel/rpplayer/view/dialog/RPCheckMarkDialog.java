/*
 * Status dialog that shows an error, warning or success icon chosen by the type passed to its
 * constructor. Callers can then set an optional number, a message and clickable action text. All
 * views come from the checkmark layout and are looked up in loadAction.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.util.StringUtil;

public class RPCheckMarkDialog extends RPBaseDialog {
    /**
     * Type codes for the constructor. Any other value is shown with the success icon.
     */
    public final static int ERROR = -1;
    public final static int WARNING = 1;
    public final static int SUCCESS = 9;

    private ImageView mImageView;
    private TextView mTVMark;
    private TextView mTVTip;
    private TextView mTVAction;
    private int mType;

    public RPCheckMarkDialog(@NonNull Context context, int type) {
        super(context);
        this.setCanceledOnTouchOutside(true);
        this.mType = type;
        // This second call is needed because the base constructor already ran loadAction while
        // mType was still 0, which chose the success icon through the default branch. This run
        // chooses the icon for the real type.
        this.loadAction();
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_checkmark;
    }

    @Override
    public void loadAction() {
        mImageView = this.findViewById(R.id.dialog_image);
        mTVMark = this.findViewById(R.id.dialog_mark);
        mTVTip = this.findViewById(R.id.dialog_message);
        mTVAction = this.findViewById(R.id.dialog_action_text);

        //根据状态判断弹窗类型以展示不同的样式
        switch (mType) {
            case ERROR:
                mImageView.setImageResource(R.drawable.ic_checkmark_error);
                break;
            case WARNING:
                mImageView.setImageResource(R.drawable.ic_checkmark_warning);
                break;
            case SUCCESS:
            // Unknown types, including 0, fall through to the success icon.
            default:
                mImageView.setImageResource(R.drawable.ic_checkmark_success);
        }
    }

    /**
     * 自定义图片
     *
     * @param imageRes
     */
    public void setCustomImageRes(@DrawableRes int imageRes) {
        mImageView.setImageResource(imageRes);
    }

    /**
     * 设置标记数值，小于0时隐藏
     *
     * @param mark
     */
    public void setMark(int mark) {
        // Zero and above are shown. Negatives hide the view with INVISIBLE, which keeps its space.
        // The text is set either way, e.g. -1 still writes "-1" into the hidden view.
        mTVMark.setVisibility(mark > -1 ? View.VISIBLE : View.INVISIBLE);
        mTVMark.setText(String.valueOf(mark));
    }

    /**
     * 设置描述内容
     *
     * @param tip
     */
    public void setMessage(String tip) {
        // Null removes the message view from layout with GONE.
        mTVTip.setVisibility(tip == null ? View.GONE : View.VISIBLE);
        mTVTip.setText(tip);
    }

    /**
     * 设置动作内容
     *
     * @param actionText
     * @param listener
     */
    public void setActionText(String actionText, View.OnClickListener listener) {
        // Text and listener change only when StringUtil.isStringValid accepts the text; otherwise
        // both stay as they were.
        if (StringUtil.isStringValid(actionText)) {
            mTVAction.setText(actionText);
            mTVAction.setOnClickListener(listener);
        }
    }
}
