/*
 * Builds the settings screen: it sets up the toolbar and points every row at one click handler,
 * which opens the matching sub-screen based on the clicked view's id. The account row's subtitle
 * and the premium upgrade button follow the login state through updateAccountInfo. That method
 * runs at creation, after certain activity results, and when a login notification arrives; the
 * notification's refresh is posted to the main queue. The login listener is registered under TAG
 * in onCreate and removed under the same key in onDestroy.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.AlipayPlanActivity;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.ui.activity.NotificationActivity;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.ItemSettings;
import com.altarel.rpplayer.view.ItemSettingsPremium;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Request code for opening the login screen when the accounts row is tapped while no user is
     * logged in.
     */
    private final int REQUEST_LOGIN = 18645;
    private View mAppBar;
    private Toolbar mToolbar;
    private ImageView mNotificatons;
    private ItemSettings mAccountsButton;
    private View mTechnicalSupport;
    private ItemSettingsPremium mUpgradePremiumButton;
    private UserEntity mLoggedInUser;
    private View mDeveloperButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_page);

        mAppBar = findViewById(R.id.status_bar_layout);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.settings);
        // Passing null as the theme loads the drawable without applying any theme attributes.
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mNotificatons = findViewById(R.id.btn_notifications);
        mNotificatons.setOnClickListener(this);

        mAccountsButton = findViewById(R.id.settings_accounts);
        mAccountsButton.setOnClickListener(this);
        mTechnicalSupport = findViewById(R.id.settings_technical_support);
        mTechnicalSupport.setOnClickListener(this);
        findViewById(R.id.settings_network).setOnClickListener(this);
        findViewById(R.id.settings_about).setOnClickListener(this);

        mUpgradePremiumButton = findViewById(R.id.settings_upgradetopremium);
        mUpgradePremiumButton.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upgrade button has its own listener through setOnButtonClickListener, not
                // the shared onClick, and opens the plan screen with the argument 3.
                AlipayPlanActivity.startActivity(SettingsActivity.this, 3);
            }
        });
        // Both mAccountsButton and mUpgradePremiumButton must already be looked up here, because
        // updateAccountInfo writes to both.
        updateAccountInfo();

        mDeveloperButton = findViewById(R.id.settings_developer);
        mDeveloperButton.setOnClickListener(this);
        // The developer row appears only when debug logging is enabled; otherwise GONE removes it
        // from the layout entirely.
        if (LogUtil.isEnableDebug()) {
            mDeveloperButton.setVisibility(View.VISIBLE);
        } else {
            mDeveloperButton.setVisibility(View.GONE);
        }

        // The listener is stored under TAG, and onDestroy clears that same key, so the key must
        // stay identical in both places.
        UserManager.getInstance().setLoginNotification(TAG, new UserManager.LoginNotification() {
            @Override
            public void loginSuccess() {
                // The refresh is posted to the main queue because it changes views.
                DispatchQueue.Main.async(new Runnable() {
                    @Override
                    public void run() {
                        updateAccountInfo();
                    }
                });
            }

            // Logout is ignored here, so this screen does not redraw itself while it is open when
            // a user logs out.
            @Override
            public void logout() {

            }
        });
    }


    @Override
    public void onClick(View v) {
        // Every row registered with this listener is routed by comparing its view id; an id with
        // no branch does nothing.
        int resId = v.getId();
        if (resId == R.id.settings_accounts) {
            // 判断是否有登录成功，若没登录需跳转登录页面后返回到设置页
            mLoggedInUser = UserManager.getInstance().getUser();
            // With no user, the login screen opens under REQUEST_LOGIN; with a user, account
            // settings open under request code 1100.
            if (mLoggedInUser == null) {
                Intent intent2 = new Intent(this, LoginActivity.class);
                startActivityForResult(intent2, REQUEST_LOGIN);
            } else {
                Intent localIntent = new Intent();
                localIntent.setClass(this, AccountSettingsActivity.class);
                startActivityForResult(localIntent, 1100);
            }
        } else if (resId == R.id.settings_about) {
            Intent localIntent = new Intent();
            localIntent.setClass(this, AboutSettingActivity.class);
            startActivity(localIntent);
        } else if (resId == R.id.settings_network) {
            Intent localIntent = new Intent();
            localIntent.setClass(this, NetworkSettingsActivity.class);
            startActivity(localIntent);
        } else if (resId == R.id.settings_developer) {
            Intent localIntent = new Intent();
            localIntent.setClass(this, DeveloperModeActivity.class);
            // Developer mode opens under request code 1200.
            startActivityForResult(localIntent, 1200);
        } else if (R.id.btn_notifications == resId) {
            Intent intent = new Intent();
            intent.setClass(this, NotificationActivity.class);
            startActivity(intent);
        } else if (R.id.settings_technical_support == resId) {
            startActivity(new Intent(SettingsActivity.this, TechnicalSupportActivity.class));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The login callback holds this screen; it goes with it.
        UserManager.getInstance().setLoginNotification(TAG, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "SettingsActivity onActivityResult");
        LogUtil.d(TAG, "resultcode: " + resultCode);
        // The switch checks resultCode rather than requestCode. Results of 1100 or
        // RESULT_LOGIN_SUCCESS reload the user and refresh, 1200 only refreshes, and any other
        // result (for example, a cancel) changes nothing.
        switch(resultCode) {
            case 1100:
            case LoginActivity.RESULT_LOGIN_SUCCESS:
                mLoggedInUser = UserManager.getInstance().getUser();
                updateAccountInfo();
                break;

            case 1200:
                updateAccountInfo();
                break;

            default:
                break;
        }
    }


    private void updateAccountInfo() {
        // The button is first reset to visible, so a GONE left over from a premium session is
        // undone once isLogin turns false.
        mUpgradePremiumButton.setVisibility(View.VISIBLE);
        if (!UserManager.getInstance(this).isLogin()) {
            mAccountsButton.setSubtitle(null);
        } else {
            // Only a logged-in premium user hides the upgrade button; every logged-in user gets
            // their email as the subtitle.
            if (UserManager.getInstance().getUser().isPremium()) {
                mUpgradePremiumButton.setVisibility(View.GONE);
                mAccountsButton.setSubtitle(UserManager.getInstance().getUser().getEmail());
            } else {
                mAccountsButton.setSubtitle(UserManager.getInstance().getUser().getEmail());
            }
        }
    }
}
