/*
 * Inflates the sign-in page, replaces its message with the string resource passed at construction
 * if there is one, and opens LoginActivity when the button is tapped. The message travels in the
 * fragment arguments, so the text comes back when the system re-creates the fragment through the
 * empty constructor.
 */
package com.altarel.rpplayer.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;

/**
 * Sign-in page a tab shows while nobody is signed in. After a sign in, UserManager tells the tab,
 * which then switches to its content.
 */
public class LoginFragment extends BaseOptionFragment {

    private static final String TAG = "LoginFragment";
    private static final String KEY_MESSAGE = "message";

    /**
     * Used when the framework re-creates the fragment; with no arguments, the layout's own message
     * stays.
     */
    public LoginFragment() {
    }

    /**
     * @param message the text telling what signing in opens on this tab
     */
    public LoginFragment(@StringRes int message) {
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE, message);
        setArguments(args);
    }

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        // getInt gives 0 for a missing key, so 0 means the layout text is kept.
        if (getArguments() != null && getArguments().getInt(KEY_MESSAGE) != 0) {
            ((TextView) root.findViewById(R.id.login_message)).setText(getArguments().getInt(KEY_MESSAGE));
        }
        root.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the shared COMMON_REQUEST_CODE; no code here reads the result.
                startActivityForResult(new Intent(getActivity(), LoginActivity.class), Constants.COMMON_REQUEST_CODE);
            }
        });
        return root;
    }
}
