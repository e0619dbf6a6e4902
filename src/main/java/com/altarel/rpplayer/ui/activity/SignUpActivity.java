/*
 * Checks the e-mail and password locally, then posts SignUpRequest behind a loading dialog. The
 * request callbacks move their UI work onto the main thread. A 200 or 201 reply with a parsable
 * body signs the user in and returns a success result; any other outcome shows an error and
 * reports the failure to EventTracker.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.cloud.SignUpRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPDialog;

/**
 * Creates a cloud account with e-mail and password. On success the new account is signed in and
 * the caller gets LoginActivity.RESULT_SIGNUP_SUCCESS; back and "Skip" give RESULT_CANCELED.
 */
public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = "SignUpActivity";

    private TextInputLayout mEmailLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputEditText mEmailEditText;
    private TextInputEditText mPasswordEditText;
    private ViewGroup mSkipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        mEmailLayout = findViewById(R.id.layout_email);
        mPasswordLayout = findViewById(R.id.layout_password);
        mEmailEditText = findViewById(R.id.et_email);
        mPasswordEditText = findViewById(R.id.et_password);
        mSkipView = findViewById(R.id.layout_skip);

        // Like the login screen, the skip row keeps its space when hidden.
        if (!getIntent().getBooleanExtra("Skip", false)) {
            mSkipView.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.btn_sign_up).setOnClickListener(v -> {
            ActivityUtil.hideSoftKeyboard(SignUpActivity.this);
            signUpAction();
        });
        findViewById(R.id.text_terms).setOnClickListener(v -> ActivityUtil.showTermsOfService(this));
        findViewById(R.id.back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        mSkipView.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    private void signUpAction() {
        // The e-mail is trimmed but the password is not, so spaces count toward its length.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();

        // Checks stop at the first failure, and a field that passes clears its old error.
        if (!StringUtil.isEmailValid(email)) {
            mEmailLayout.setErrorEnabled(true);
            mEmailLayout.setError(getString(R.string.error_email));
            return;
        }
        mEmailLayout.setErrorEnabled(false);

        // Example: "abc12" (5 characters) is rejected, and "abc123" passes.
        if (password.length() < 6) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.error_password_length));
            return;
        }
        mPasswordLayout.setErrorEnabled(false);

        ProgressDialog progressDialog = RPDialog.createLoadingDialog(this);
        progressDialog.show();

        new SignUpRequest(email, password).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                // The callbacks may arrive off the main thread, so dismissing the dialog and
                // touching views run in runOnUiThread.
                runOnUiThread(() -> {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Only 200 and 201 are parsed. Any other code, or a body that Gson turns into
                    // null (such as an empty one), takes the failure toast path.
                    UserEntity entity = (code == 200 || code == 201)
                            ? new Gson().fromJson(result, UserEntity.class) : null;
                    if (entity != null) {
                        // The account is signed in before finishing, so the caller already sees a
                        // signed-in user when it handles the result.
                        UserManager.getInstance().loginSuccess(entity, UserManager.UserType.SIGNUP_USER);
                        setResult(LoginActivity.RESULT_SIGNUP_SUCCESS);
                        finish();
                    } else {
                        Toast.makeText(SignUpActivity.this, R.string.signup_fail, Toast.LENGTH_LONG).show();
                        reportFail("code is " + code);
                    }
                });
            }

            @Override
            public void error(String msg, int code) {
                runOnUiThread(() -> {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    mEmailLayout.setErrorEnabled(true);
                    // The server's message appears under the e-mail field, or the generic failure
                    // text when the message is empty.
                    mEmailLayout.setError(StringUtil.isStringValid(msg) ? msg : getString(R.string.signup_fail));
                });
                // Reported on the callback's thread, outside the runOnUiThread block.
                reportFail(msg);
            }
        });
    }

    private void reportFail(String msg) {
        // EventTracker.getInstance() may return null, so reporting is skipped then.
        if (EventTracker.getInstance() != null) {
            EventTracker.getInstance().reportSignUpFail(msg);
        }
    }
}
