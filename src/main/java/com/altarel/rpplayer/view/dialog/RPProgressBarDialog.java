/*
 * Progress dialog with a bar, a percentage label, a message and two optional positive buttons, all
 * looked up in loadAction from the progressbar layout. setProgress(int) passes its update to
 * DispatchQueue.Main.async. The two-argument form updates the views directly with a label the
 * caller formats. Touches outside do not close it.
 */
package com.altarel.rpplayer.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.StringUtil;

/**
 * 展示进度时所使用的弹窗
 * <p>
 */

public class RPProgressBarDialog extends RPBaseDialog {
    private ProgressBar mProgressBar;
    private TextView mProgressValue;
    private TextView mMsgTV;
    private Button mPositiveBtn1;
    private Button mPositiveBtn2;

    public RPProgressBarDialog(@NonNull Context context) {
        super(context);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void loadAction() {
        mProgressBar = findViewById(R.id.progressbar);
        mProgressValue = findViewById(R.id.progress_value);
        mMsgTV = findViewById(R.id.dialog_tip);
        mPositiveBtn1 = this.findViewById(R.id.dialog_btn_positive_1);
        mPositiveBtn2 = this.findViewById(R.id.dialog_btn_positive_2);
    }

    /**
     * Returns the bar itself, so callers can change it beyond what setProgress does.
     */
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setProgress(int p) {
        // Copied into a final local for the anonymous Runnable. For example, 42 sets the bar to 42
        // and the label to "42%" when the queued task runs.
        final int progress = p;
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progress);
                mProgressValue.setText(progress + "%");
            }
        });
    }

    public void setProgress(int value, String downloadStr) {
        // Runs inline on the calling thread, and the label is the given string plus a percent
        // sign. For example, value 41 with "41.7" shows "41.7%" while the bar is at 41.
        mProgressBar.setProgress(value);
        mProgressValue.setText(downloadStr + "%");
    }

    public void setMessage(String message) {
        mMsgTV.setText(message);
    }

    public void setPositiveButton1(String positiveBtnText, View.OnClickListener listener) {
        // Valid text shows the button with the new listener. Otherwise the button is hidden with
        // GONE and keeps its old listener.
        if (StringUtil.isStringValid(positiveBtnText)) {
            mPositiveBtn1.setText(positiveBtnText);
            mPositiveBtn1.setVisibility(View.VISIBLE);
            mPositiveBtn1.setOnClickListener(listener);
        } else {
            mPositiveBtn1.setVisibility(View.GONE);
        }
    }

    public void setPositiveButton2(String positiveBtnText, View.OnClickListener listener) {
        if (StringUtil.isStringValid(positiveBtnText)) {
            mPositiveBtn2.setText(positiveBtnText);
            mPositiveBtn2.setVisibility(View.VISIBLE);
            mPositiveBtn2.setOnClickListener(listener);
        } else {
            mPositiveBtn2.setVisibility(View.GONE);
        }
    }

    @Override
    public int createResView() {
        return R.layout.view_dialog_progressbar;
    }

}
