/*
 * Robolectric tests of signing in and signing up from the login screen against a local
 * CloudServer, checking UserManager state, result codes and the next started activity. The helpers
 * open the activity, fill the fields and click, but never wait; each test then polls with
 * CloudTestSupport.waitFor until the asynchronous server reply has changed the screen. Success
 * finishes the login with RESULT_LOGIN_SUCCESS, and with the "FirstRun" extra it also starts
 * AlipayPlanActivity. Errors from both local checks and the server are read from the email field's
 * TextInputLayout. setUp and tearDown both log out, so each test starts and ends signed out.
 */
package com.altarel.rpplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;

/**
 * Sign in and sign up from the login screen, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Kept so tests can check accounts the server stored and shut it down afterwards.
     */
    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        EventTracker.open(ApplicationProvider.getApplicationContext());
        // Logging out here as well as in tearDown guards against a session left by an earlier test
        // class.
        UserManager.getInstance().logout();
        mServer = CloudTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        UserManager.getInstance().logout();
        mServer.shutdown();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready to use.
     */
    private static LoginActivity open(Intent intent) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Only fills the fields and clicks; callers wait for the outcome themselves.
     */
    private static void signIn(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Returns null while no error is set, which is why the polling conditions check for null
     * first.
     */
    private static CharSequence usernameError(Activity activity) {
        return ((TextInputLayout) activity.findViewById(R.id.layout_username)).getError();
    }

    @Test
    public void rightPassword_firstRunFreeUser_signsInAndOpensPlansWithServerPrices() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class);
        // With this extra, a successful sign-in goes on to open the plans screen.
        intent.putExtra("FirstRun", true);
        LoginActivity activity = open(intent);

        signIn(activity, "free@example.com", "secret123");
        // The server reply is asynchronous; the activity finishing marks the sign-in as done.
        CloudTestSupport.waitFor("sign in", activity::isFinishing);

        assertTrue(UserManager.getInstance().isLogin());
        assertEquals("free@example.com", UserManager.getInstance().getUser().getEmail());
        assertEquals(LoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(activity).getResultCode());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlipayPlanActivity.class.getName(), next.getComponent().getClassName());
        // The plans screen is built from the very intent the login started, so any extras it
        // carries are kept. The annual figure asserted below is 99 / 12 = 8.25 per month.
        AlipayPlanActivity plans = Robolectric.buildActivity(AlipayPlanActivity.class, next).setup().get();
        TextView monthly = plans.findViewById(R.id.plan_monthly_price);
        CloudTestSupport.waitFor("plan prices", () -> monthly.getText().toString().equals("¥18/month"));
        // 99 a year is shown per month.
        assertEquals("¥8.25/month", ((TextView) plans.findViewById(R.id.recommend_annual_price)).getText().toString());
    }

    @Test
    public void wrongPassword_showsTheServerMessageUnderTheEmail() {
        LoginActivity activity = open(new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class));

        signIn(activity, "free@example.com", "wrong-password");
        // The local R.string.error_email message is excluded so the wait ends only once the
        // server's reply has set its own message.
        CloudTestSupport.waitFor("error", () -> usernameError(activity) != null
                && !usernameError(activity).toString().equals(activity.getString(R.string.error_email)));

        assertEquals("Incorrect e-mail or password", usernameError(activity).toString());
        assertFalse(UserManager.getInstance().isLogin());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyEmail_isRefusedBeforeAnyRequest() {
        LoginActivity activity = open(new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class));

        ((EditText) activity.findViewById(R.id.et_password)).setText("secret123");
        activity.findViewById(R.id.btn_login).performClick();
        // No server call is expected, so idling the main looper is enough and no polling is
        // needed.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_email), usernameError(activity).toString());
        // No dialog has appeared, which fits the field check rejecting the input before any
        // request is sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(UserManager.getInstance().isLogin());
    }

    @Test
    public void deviceLimit_showsTheDeviceLimitDialogWithTheServersLimit() {
        LoginActivity activity = open(new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class));

        signIn(activity, "limit@example.com", "secret123");
        // Requiring the dialog_title view tells the device limit dialog apart from any other
        // dialog that may be showing.
        CloudTestSupport.waitFor("device limit dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_title) != null;
        });

        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        // The server's limit of 2 is passed as the string "2" into the title format, so the
        // expected text is built the same way.
        assertEquals(activity.getString(R.string.device_limitation_title, "2"), title.getText().toString());
        // Besides the dialog, the server message also appears under the email field.
        assertTrue(usernameError(activity).toString().contains("Maximum allowed device"));
        assertFalse(UserManager.getInstance().isLogin());
    }

    @Test
    public void signUpFromLogin_createsTheAccountAndReturnsSignUpSuccess() {
        LoginActivity login = open(new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class));
        login.findViewById(R.id.create_account).performClick();
        // Sign-up is started for a result, so its outcome later comes back to the login screen.
        Intent signUpIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().get();
        ((EditText) signUp.findViewById(R.id.et_email)).setText("new.user@example.com");
        ((EditText) signUp.findViewById(R.id.et_password)).setText("newpass1");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        // Sign-up is asynchronous; the sign-up screen finishing marks it as complete.
        CloudTestSupport.waitFor("sign up", signUp::isFinishing);

        assertEquals(LoginActivity.RESULT_SIGNUP_SUCCESS, shadowOf(signUp).getResultCode());
        assertNotNull(mServer.data().getUser("new.user@example.com"));
        // A successful sign-up also signs the new account in locally.
        assertEquals("new.user@example.com", UserManager.getInstance().getUser().getEmail());

        // Robolectric does not pass results between these separate activities, so the sign-up
        // result is handed to the login by hand; the login must turn it into RESULT_LOGIN_SUCCESS
        // and finish.
        shadowOf(login).receiveResult(signUpIntent, LoginActivity.RESULT_SIGNUP_SUCCESS, null);
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(login).getResultCode());
    }

    @Test
    public void signUpOnTheFirstRun_returnsLoginSuccessAndOpensThePlans() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class);
        intent.putExtra("FirstRun", true);
        LoginActivity login = open(intent);
        login.findViewById(R.id.create_account).performClick();
        Intent signUpIntent = shadowOf(login).getNextStartedActivityForResult().intent;

        // The sign-up screen never runs here; only its success result is delivered, to show that
        // on a first run the login also goes on to the plans screen.
        shadowOf(login).receiveResult(signUpIntent, LoginActivity.RESULT_SIGNUP_SUCCESS, null);

        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.RESULT_LOGIN_SUCCESS, shadowOf(login).getResultCode());
        assertEquals(AlipayPlanActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
