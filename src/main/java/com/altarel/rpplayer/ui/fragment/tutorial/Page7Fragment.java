/*
 * Shows the onboarding tutorial page about the app's package-install right, and ends onboarding
 * once the user answers. The allow button runs requestPermissions, which picks a path by SDK
 * level. On Android O and later it checks canRequestPackageInstalls and, if the right is missing,
 * opens the system unknown-sources screen for this package. On M through N it asks at run time for
 * any PERMISSIONS entry not yet granted. Every path ends in nextAction, which records that
 * onboarding passed and closes the host activity: the callback from either screen, an already
 * granted right, or the cancel button.
 */
package com.altarel.rpplayer.ui.fragment.tutorial;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.ui.activity.OnBoardingActivity;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Page7Fragment extends Fragment {
    private static final String TAG = "Page7Fragment";

    private AppCompatButton mConfirmButton;
    private AppCompatButton mCancelButton;
    private AppCompatTextView mContentTV;
    private ImageView mPositionView;

    private static final int RC_HANDLE_PERM = 2;
    /**
     * Shared by the settings-screen launch and the runtime permission request, so both callbacks
     * match on this one value.
     */
    private static final int REQUEST_CODE = 7722;
    // Before Android O the app's own install right; the manifest declares it.
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.REQUEST_INSTALL_PACKAGES,
    };
    /**
     * Collects the PERMISSIONS entries that requestPermissions finds ungranted; an empty list
     * means there is nothing to ask for.
     */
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
        mConfirmButton.setText(R.string.allow);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextAction();
            }
        });

        initContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Advances whatever grantResults holds, so a denial still finishes onboarding.
        if (REQUEST_CODE == requestCode) {
            nextAction();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the unknown-sources screen advances without rechecking
        // canRequestPackageInstalls. The SDK check matches the only path that launches that
        // screen.
        if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nextAction();
        }
    }

    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = getActivity().getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                // The answer comes back through onActivityResult with REQUEST_CODE. Returning here
                // keeps the runtime-permission code below from also running.
                startActivityForResult(intent, REQUEST_CODE);
                return;
            } else {
                nextAction();
                return;
            }
        }

        // Reached only below O. Runtime checks start at M; below M the list stays empty and the
        // else branch below advances at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String s : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(getActivity(), s)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(s);
                }
            }
        }

        if (!permissionList.isEmpty()) {
            requestPermissions(permissionList.toArray(new String[0]), REQUEST_CODE);
        } else {
            nextAction();
        }

    }

    private void nextAction() {
        // Stores the onboarding-passed flag before finishing the host. The cast requires the
        // fragment to sit in an OnBoardingActivity.
        AppPref.setPref("rp_on_boarding_passed", true);
        ((OnBoardingActivity) getActivity()).finish();
    }

    private void initContent() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String targetStr = getString(R.string.tutorial_page_7);
        spannableStringBuilder.append(targetStr);
        String keyWord = getString(R.string.tutorial_page_7_focus_1);


        // A null result returns before setText, leaving the content view with its inflated text.
        // Otherwise entries 0 and 1 are used as the span's start and end in targetStr.
        int[] keyWorIndex = StringUtil.getKeyWordIndex(keyWord, targetStr);
        if (keyWorIndex == null) {
            return;
        }

        // The span only recolours the keyword in RealBlue without an underline; clicking it does
        // nothing.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.RealBlue));
                ds.setUnderlineText(false);
            }
        };

        spannableStringBuilder.setSpan(clickableSpan, keyWorIndex[0], keyWorIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A TextView passes touches on to its ClickableSpans only when LinkMovementMethod is set.
        mContentTV.setMovementMethod(LinkMovementMethod.getInstance());
        mContentTV.setText(spannableStringBuilder);
    }
}
