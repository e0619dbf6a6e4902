/*
 * Shows the onboarding tutorial page that asks whether the play guide video should be on, then
 * ends onboarding. Each button stores its choice under rp_app_play_guide_video, true for confirm
 * and false for cancel, then calls nextAction. nextAction records that onboarding passed and
 * closes the host activity. initContent turns a keyword in the page text into a link that opens
 * WebBrowserActivity, and relabels both buttons. The confirm button shows only on the app's first
 * launch, so on later launches only the cancel choice is offered.
 */
package com.altarel.rpplayer.ui.fragment.tutorial;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.OnBoardingActivity;
import com.altarel.rpplayer.ui.activity.WebBrowserActivity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Page8Fragment extends Fragment {
    private static final String TAG = "Page8Fragment";

    private AppCompatButton mConfirmButton;
    private AppCompatButton mCancelButton;
    private AppCompatTextView mContentTV;
    private ImageView mPositionView;

    private List<String> permissionList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        mPositionView = (ImageView) view.findViewById(R.id.position);
        mConfirmButton = (AppCompatButton) view.findViewById(R.id.btn_confirm);
        mCancelButton = (AppCompatButton) view.findViewById(R.id.btn_cancel);
        mContentTV = (AppCompatTextView) view.findViewById(R.id.content);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPositionView.setImageResource(R.drawable.ic_dot_4_page_4);
        // This label is replaced by play_now in initContent, which runs after this line.
        mConfirmButton.setText(R.string.allow);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 打开
                AppPref.setPref("rp_app_play_guide_video", true);
                nextAction();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPref.setPref("rp_app_play_guide_video", false);
                nextAction();
            }
        });


        initContent();
    }


    /**
     * Same ending as the install page: flag onboarding as passed, then finish the
     * OnBoardingActivity the fragment is cast to.
     */
    private void nextAction() {
        AppPref.setPref("rp_on_boarding_passed", true);
        ((OnBoardingActivity) getActivity()).finish();
    }

    private void initContent() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String targetStr = getString(R.string.tutorial_page_8);
        spannableStringBuilder.append(targetStr);

        String keyWord1 = getString(R.string.tutorial_page_8_focus_1);

        int[] keyWorIndex = StringUtil.getKeyWordIndex(keyWord1, targetStr);
        // Unlike the install page, a missing keyword skips only the span and the text. The button
        // labels and visibility below are still set either way.
        if (keyWorIndex != null) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    String title = getString(R.string.app_name);
                    // Passes the app name and the focus string itself to WebBrowserActivity.
                    WebBrowserActivity.startActivity(getActivity(), title, getString(R.string.tutorial_page_8_focus_1));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.RealBlue));
                    ds.setUnderlineText(false);
                }
            };

            spannableStringBuilder.setSpan(clickableSpan, keyWorIndex[0], keyWorIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mContentTV.setMovementMethod(LinkMovementMethod.getInstance());
            mContentTV.setText(spannableStringBuilder);
        }

        mConfirmButton.setText(R.string.play_now);
        mCancelButton.setText(R.string.string_off);
        // INVISIBLE rather than GONE keeps the confirm button's space in the layout, so the cancel
        // button does not move.
        if(UserManager.getInstance(getActivity()).isFirstLaunchAPP()){
            mConfirmButton.setVisibility(View.VISIBLE);
        }else{
            mConfirmButton.setVisibility(View.INVISIBLE);
        }
    }
}
