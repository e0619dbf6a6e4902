/*
 * Base for the app's custom dialogs. Each constructor calls initView, which sizes the content from
 * the screen orientation, inflates the layout id returned by the subclass's createResView, makes
 * the window background transparent and then calls the subclass's loadAction. Both hooks run
 * inside the base constructor, so subclass field initializers and constructor bodies have not run
 * yet when they execute. After loadAction the base looks up the shared views (close button, title,
 * positive and negative buttons) by id. The setters below do nothing when the inflated layout
 * lacks that view.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.util.DisplayUtil;

/**
 * 专门承载自定义Dialog对话框
 * <p>
 */

public abstract class RPBaseDialog extends AppCompatDialog {
    private View mCloseBtn;
    private TextView mTVTitle;
    private Button mPositiveBtn;
    private Button mNegativeBtn;

    public RPBaseDialog(@NonNull Context context) {
        super(context);
        this.initView();
    }

    public RPBaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.initView();
    }

    protected RPBaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.initView();
    }

    private void initView() {
        final int orientation = DisplayUtil.getScreenNaturalOrientation(getContext());

        // A non-landscape orientation uses three quarters of the screen width and wraps the
        // height, e.g. a width of 1080 gives 1080*3/4 = 810. In landscape the width comes from the
        // screen height and the height from the screen width, both scaled by 3/4 with integer
        // division.
        int width;
        int height;

        // 对屏幕旋转后的类型进行判断
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            width = DisplayUtil.getScreenWidth(getContext()) * 3 / 4;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            height = DisplayUtil.getScreenWidth(getContext()) * 3 / 4;
            width = DisplayUtil.getScreenHeight(getContext()) * 3 / 4;
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        // Inflated with no parent, so the size comes only from the params given to setContentView.
        View root = LayoutInflater.from(getContext()).inflate(createResView(), null);
        this.setContentView(root, params);
        // A transparent window background means only the inflated layout's own drawing shows.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Runs after setContentView so the subclass's findViewById calls resolve, but before the
        // base view fields below are assigned.
        this.loadAction();

        mCloseBtn = this.findViewById(R.id.dialog_cancel);
        // Layouts without a dialog_cancel view skip this. Otherwise the close button dismisses
        // until setOnCloseButtonListener replaces the handler.
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        mTVTitle = this.findViewById(R.id.dialog_title);
        mPositiveBtn = this.findViewById(R.id.dialog_btn_positive);
        mNegativeBtn = this.findViewById(R.id.dialog_btn_negative);
    }

    /**
     * Called once during construction, before inflation, and must return a layout resource id.
     */
    public abstract int createResView();

    /**
     * Looks up and wires subclass views. It is called from the base constructor, so state set in
     * the subclass constructor is not visible yet.
     */
    public abstract void loadAction();

    /**
     * 设置主标题
     *
     * @param message
     */
    public void setTitle(String message) {
        // This overload takes String arguments. A null message hides the title with GONE, and any
        // non-null one shows it.
        if (mTVTitle == null) {
            return;
        }

        mTVTitle.setVisibility(message == null ? View.GONE : View.VISIBLE);
        mTVTitle.setText(message);
    }

    /**
     * 设置点击mCloseBtn后的监听事件
     *
     * @param listener
     */
    public void setOnCloseButtonListener(View.OnClickListener listener) {
        // Replaces the default dismiss handler, so a new listener must dismiss the dialog itself
        // if needed. A null listener keeps the current handler.
        if (mCloseBtn != null && listener != null) {
            mCloseBtn.setOnClickListener(listener);
        }
    }

    /**
     * 设置弹窗的按钮文本、且添加点击事件
     *
     * @param positiveBtnText
     * @param listener
     */
    public void setPositiveButton(String positiveBtnText, View.OnClickListener listener) {
        if (mPositiveBtn == null) {
            return;
        }

        // Null text hides the button. The listener is replaced only when non-null, and a click
        // does not dismiss the dialog.
        mPositiveBtn.setVisibility(positiveBtnText == null ? View.GONE : View.VISIBLE);
        mPositiveBtn.setText(positiveBtnText);
        if (listener != null) {
            mPositiveBtn.setOnClickListener(listener);
        }
    }

    /**
     * 设置弹窗的按钮文本、且添加点击事件
     *
     * @param negativeBtnText
     * @param onClickListener
     */
    public void setNegativeButton(String negativeBtnText, final View.OnClickListener onClickListener) {
        if (mNegativeBtn == null) {
            return;
        }

        mNegativeBtn.setVisibility(negativeBtnText == null ? View.GONE : View.VISIBLE);
        mNegativeBtn.setText(negativeBtnText);
        if (onClickListener != null) {
            // The caller's listener is wrapped so the dialog dismisses first and the callback then
            // receives the negative button as its view. A null listener keeps any earlier handler.
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    onClickListener.onClick(mNegativeBtn);
                }
            });
        }
    }

    /**
     * 控制closeBtn是否显示
     *
     * @param visible
     */
    public void setCancelButtonVisible(boolean visible) {
        if (mCloseBtn != null) {
            // INVISIBLE rather than GONE, so the hidden close button keeps its space in the
            // layout.
            mCloseBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
