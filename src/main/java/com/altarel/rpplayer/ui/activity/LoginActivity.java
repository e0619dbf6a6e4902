/*
 * Sign-in screen that checks the email and password fields as the user types, posts the
 * credentials with LoginRequest, and turns the reply into either a stored signed-in user or an
 * error on the form. A successful sign-in sets RESULT_LOGIN_SUCCESS for the caller. A non-premium
 * user then closes the screen, first opening the plan screen on a first run not reached from the
 * upsell screen. The intent extras "Skip", "FirstRun" and "com.FromUpsellActivity", read in
 * onCreate, decide which of these follow-up screens appear. Sign-up is started for a result and,
 * when it reports success, ends this screen the same way a sign-in does.
 */
package com.altarel.rpplayer.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.cloud.LoginRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPDialog;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Result code returned to the caller after any successful sign-in, including one completed
     * through sign-up.
     */
    public static final int RESULT_LOGIN_SUCCESS = 18644;
    /**
     * Serves as the request code when sign-up is started and as the result code onActivityResult
     * expects back from it.
     */
    public static final int RESULT_SIGNUP_SUCCESS = 18646;
    private ProgressBar loadingProgressBar;
    private TextInputLayout mUsernameLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private ImageView pswVisibilityImageView;
    /**
     * Set from the "Skip" extra: it shows or hides the skip view and is passed on to sign-up.
     */
    private boolean mNeedSkip = false;
    /**
     * Set from the "FirstRun" extra: it makes success and skip open the plan screen and makes
     * onPause write a preference.
     */
    private boolean mFirstRun = false;
    private ViewGroup mSkipView;
    /**
     * When true, a first-run success does not open the plan screen.
     */
    private boolean mFromUpsellActivity = false;
    /**
     * Static, so one value is shared by every instance. It defaults to 10, is changed only through
     * setDeviceLimitation, and is shown in the device-limit dialog title.
     */
    private static int deviceLimitation = 10;

    private void loginAction() {
        mUsernameLayout.getError();
        mPasswordLayout.getError();
        String name = usernameEditText.getText().toString();
        String pwd = passwordEditText.getText().toString();

        // Each failed check puts an error on its field and returns before any dialog is shown or
        // request is sent.
        if(!StringUtil.isStringValid(name)) {
            mUsernameLayout.setErrorEnabled(true);
            mUsernameLayout.setError(getString(R.string.error_email));
            return;
        }

        if(!StringUtil.isStringValid(pwd)) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.error_password_length));
            return;
        }

        // The loading dialog is dismissed in both the response and the error callback, so every
        // outcome of the request clears it.
        ProgressDialog progressDialog = RPDialog.createLoadingDialog(this);
        progressDialog.show();

        LoginRequest loginRequest = new LoginRequest(name, pwd);
        loginRequest.fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(final String msg, final int statusCode) {
                // Views and dialogs are touched only inside runOnUiThread, so the callback may
                // arrive on any thread.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200 and 201 count as success. Any other code that reaches response
                        // shows a toast and is reported, e.g. 401 is reported as "code is 401".
                        if(statusCode == 201 || statusCode == 200) {
                            UserEntity entity = new Gson().fromJson(msg, UserEntity.class);
                            // The user is stored before the result is set and before refresh is
                            // called, so later readers of UserManager see the signed-in user.
                            UserManager.getInstance().loginSuccess(entity, UserManager.UserType.SIGNIN_USER);

                            setResult(RESULT_LOGIN_SUCCESS);
                            UserManager.getInstance().refresh();

                            // A premium user leaves the screen open and sees the already-premium
                            // dialog instead, because finish is called only on the non-premium
                            // branch.
                            if (!entity.isPremium()) {
                                if (mFirstRun && !mFromUpsellActivity) {
                                    AlipayPlanActivity.startActivity(LoginActivity.this, 1);
                                }
                                finish();
                            } else {
                                AlipayPlanActivity.showAlreadyPremiumDialog(LoginActivity.this);
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, getString(R.string.sign_in_fail), Toast.LENGTH_LONG).show();
                            EventTracker.getInstance().reportSignInFail("code is "+statusCode);
                        }
                        // Dismissing here, after either branch, keeps the spinner up until the
                        // toast or dialog has been shown.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void error(final String msg, int code) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Whatever the cause, the server message is shown as the username field's
                        // error.
                        mUsernameLayout.setErrorEnabled(true);
                        mUsernameLayout.setError(msg);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A plain substring match on the message text decides whether the
                        // device-limit dialog opens.
                        if (msg.contains("Maximum allowed device")) {
                            showTipsDialog();
                        }
                    }

                    void showTipsDialog() {
                        RPCheckMarkDialog dialog = new RPCheckMarkDialog(LoginActivity.this, RPCheckMarkDialog.ERROR);
                        // The title takes the shared deviceLimitation count, e.g. 10 unless
                        // setDeviceLimitation stored another value.
                        dialog.setTitle(getString(R.string.device_limitation_title, String.valueOf(deviceLimitation)));
                        dialog.setMessage(getString(R.string.device_limitation_text));
                        dialog.setPositiveButton(getString(R.string.ok), view -> dialog.dismiss());

                        dialog.setNegativeButton(getString(R.string.learn_more_no_underline), view -> {
                            dialog.dismiss();
                            ActivityUtil.showDeviceLimitLearnMore(LoginActivity.this);
                        });

                        // The dialog is skipped if the activity is finishing or already destroyed
                        // by the time the error arrives.
                        if (!LoginActivity.this.isFinishing() && !LoginActivity.this.isDestroyed()) {
                            dialog.show();
                        }
                    }
                });
                // The failure is reported with the raw message at once, outside the UI-thread
                // block.
                EventTracker.getInstance().reportSignInFail(msg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch uses the result code, not the request code, so sign-up must return
        // RESULT_SIGNUP_SUCCESS for this branch to run.
        switch (resultCode) {
            case RESULT_SIGNUP_SUCCESS:
                // Mirrors the login success path: the caller gets the success, and a first run
                // opens the plan screen too.
                setResult(RESULT_LOGIN_SUCCESS);
                if (mFirstRun && !mFromUpsellActivity) {
                    AlipayPlanActivity.startActivity(LoginActivity.this, 1);
                }
                finish();
                break;

            default:
                break;
        }
    }

    public static void setDeviceLimitation(int val) {
        // Only positive values replace the count, e.g. -1 or 0 leaves the previous value, 10 at
        // first, in place.
        if (val > 0 ) {//to filter -1
            deviceLimitation = val;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsernameLayout = findViewById(R.id.layout_username);
        mPasswordLayout    = this.findViewById(R.id.layout_password);

        usernameEditText = findViewById(R.id.et_username);
        passwordEditText = findViewById(R.id.et_password);

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The username is checked on every keystroke, and the error is shown until the
                // text passes isEmailValid.
                if (StringUtil.isEmailValid(s.toString())) {
                    mUsernameLayout.setErrorEnabled(false);
                } else {
                    mUsernameLayout.setErrorEnabled(true);
                    mUsernameLayout.setError(getString(R.string.error_email));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fewer than six characters keeps the length error, e.g. "abc12" (5) fails and
                // "abc123" (6) passes.
                if (s.length() < 6) {
                    mPasswordLayout.setErrorEnabled(true);
                    mPasswordLayout.setError(getString(R.string.error_password_length));
                } else {
                    mPasswordLayout.setErrorEnabled(false);

                    // A valid password also clears a username error left over from a failed
                    // request, but only if the username now passes isEmailValid.
                    if (StringUtil.isEmailValid(usernameEditText.getText().toString()) &&
                            mUsernameLayout.isErrorEnabled()) {
                        mUsernameLayout.setErrorEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action only hides the keyboard. Returning false lets the editor's
                // default handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ActivityUtil.hideSoftKeyboard(LoginActivity.this);
                }
                return false;
            }
        });

        mSkipView = findViewById(R.id.layout_skip);
        mNeedSkip = getIntent().getBooleanExtra("Skip", false);
        if (!mNeedSkip) {
            // INVISIBLE rather than GONE keeps the skip view's space in the layout.
            mSkipView.setVisibility(View.INVISIBLE);
        }

        mFirstRun = getIntent().getBooleanExtra("FirstRun", false);
        mFromUpsellActivity = getIntent().getBooleanExtra("com.FromUpsellActivity", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On a first run, every pause writes false to the "is.frest.inlogin" preference, including
        // the pause caused by opening sign-up or the plan screen.
        if (mFirstRun) {
            AppPref.setPref("is.frest.inlogin", false);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onClick(View view) {
        // The keyboard is hidden before every click is dispatched, whichever view was clicked.
        ActivityUtil.hideSoftKeyboard(LoginActivity.this);
        switch (view.getId()) {
            case R.id.create_account:
                Intent intent = new Intent(this, SignUpActivity.class);
                // Sign-up gets the skip option only when this screen was opened with it.
                if (mNeedSkip) {
                    intent.putExtra("Skip", true);
                }
                startActivityForResult(intent, RESULT_SIGNUP_SUCCESS);
                break;

            case R.id.btn_login:
                loginAction();
                break;

            case R.id.text_forgot_psw:
                ActivityUtil.showForgetPasswordWebPage(this);
                break;

            case R.id.back:
                // Back reports RESULT_CANCELED before the default back handling closes the screen.
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;
            case R.id.layout_skip:
                // Skip also reports RESULT_CANCELED, but on a first run it opens the plan screen
                // before finishing.
                setResult(RESULT_CANCELED);
                if (mFirstRun) {
                    AlipayPlanActivity.startActivity(LoginActivity.this, 1);
                }
                finish();
                break;
        }
    }

}
