/*
 * Shows the signed-in user's e-mail and plan, and offers sign out and account deletion. Every path
 * that changes or loses the account sets result 1100 and finishes. The delete path confirms in an
 * RPAlertDialog, sends UserAccountDeleteRequest behind a loading dialog, and on a 2xx reply runs
 * the same signOut as the button. Callback UI work is posted to the main thread through
 * DispatchQueue.Main.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.cloud.UserAccountDeleteRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.dialog.RPAlertDialog;
import com.altarel.rpplayer.view.dialog.RPLoadingDialog;

/**
 * The signed-in account: e-mail and plan, sign out, delete the account. SettingsActivity opens it
 * for request 1100 and refreshes its account row when the result is 1100.
 */
public class AccountSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AccountSettingsActivity";
    /**
     * Compared by value in SettingsActivity, so both sides must keep 1100.
     */
    private static final int RESULT_ACCOUNT_CHANGED = 1100;

    private RPLoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_account_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_account_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        UserEntity user = UserManager.getInstance(this).getUser();
        // Finishes before the loading dialog and click listeners are set up, so nothing else runs
        // for a missing user.
        if (user == null) {
            // signed out meanwhile: nothing to show
            setResult(RESULT_ACCOUNT_CHANGED);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.account_email)).setText(user.getEmail());
        ((TextView) findViewById(R.id.account_plan)).setText(getPlanText(user));

        findViewById(R.id.account_sign_out).setOnClickListener(this);
        findViewById(R.id.account_delete).setOnClickListener(this);

        mLoadingDialog = new RPLoadingDialog(this);
        mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.account_sign_out) {
            signOut();
        } else if (id == R.id.account_delete) {
            confirmDelete();
        }
    }

    private String getPlanText(UserEntity user) {
        // Example: a premium user with Plus but not Express gets the premium text, a comma and the
        // Plus text; a free user with neither gets only the free text.
        StringBuilder plan = new StringBuilder(getString(user.isPremium()
                ? R.string.settings_plan_premium : R.string.settings_plan_free));
        if (user.hasRP20Plus()) {
            plan.append(", ").append(getString(R.string.settings_plan_plus));
        }
        if (user.hasRP20Express()) {
            plan.append(", ").append(getString(R.string.settings_plan_express));
        }
        return plan.toString();
    }

    private void signOut() {
        if (EventTracker.getInstance() != null) {
            // The tracker is restored before logout, and only when an instance exists.
            EventTracker.getInstance().restore();
        }
        // Sign out and a successful delete both end here, setting the changed result and
        // finishing.
        UserManager.getInstance(this).logout();
        setResult(RESULT_ACCOUNT_CHANGED);
        finish();
    }

    private void confirmDelete() {
        final RPAlertDialog dialog = new RPAlertDialog(this);
        dialog.setTitle(getString(R.string.settings_delete_account));
        dialog.setMessage(getString(R.string.settings_delete_account_message));
        dialog.setPositiveButton(getString(R.string.settings_delete_account), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteAccount();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.show();
    }

    private void deleteAccount() {
        mLoadingDialog.show();
        new UserAccountDeleteRequest().fetchDataByDelete(new RPCoreRequest.Executor() {
            @Override
            public void response(String body, int statusCode) {
                // Any status outside 200 to 299 is routed to error. Example: 204 signs out, and
                // 404 shows the failure toast.
                if (statusCode < 200 || statusCode >= 300) {
                    error(body, statusCode);
                    return;
                }
                LogUtil.i(TAG, "account deleted: " + statusCode);
                // The callback may arrive off the main thread, so dismissing the dialog and
                // signing out are posted to the main queue.
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        // the server dropped the account and its sessions
                        signOut();
                    }
                });
            }

            @Override
            public void error(String errorMessage, final int statusCode) {
                // The failure is logged with its code, and the user only sees the generic toast;
                // the account and the screen stay as they were.
                LogUtil.w(TAG, "delete account failed: " + errorMessage + " code=" + statusCode);
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        Toast.makeText(AccountSettingsActivity.this,
                                R.string.settings_delete_account_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
