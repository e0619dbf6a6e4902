/*
 * Settings "about" screen that shows the app version and this device's IPv4 address, opens the
 * help, legal and support pages, and triggers a manual upgrade check. onCreate wires the views to
 * the single onClick dispatcher, fills the network row once through updateNetworkUI and prepares
 * the loading dialog. checkingUpgrade shows that dialog until UpgradeManager reports checkDone.
 * UpgradeManager is also told about onResume and finish, and repeated taps on the version label
 * switch on the app.debug preference.
 */
package com.altarel.rpplayer.ui.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.manager.UpgradeManager;
import com.altarel.rpplayer.ui.activity.OnBoardingActivity;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.dialog.RPLoadingDialog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class AboutSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = AboutSettingActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mVersionTextView;
    private TextView mMediaServerIpTextView;
    private View mHelpButton;
    private View mTermsOfServiceButton;
    private View mPrivacyButton;
    private View mCopyrightNoticesButton;
    private View mSupportButton;
    private View mCheckingUpgrade;
    private RPLoadingDialog mLoadingDialog;
    /**
     * Counts taps on the version label; reset in finish.
     */
    private int mVersionClickedCount = 0;

    private View.OnClickListener mVersionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mVersionClickedCount++;
            // Fires from the 11th tap on and again on every later tap, each time writing the
            // preference and showing the toast.
            if (mVersionClickedCount > 10) {
                AppPref.setPref("app.debug", true);
                Toast.makeText(
                        AboutSettingActivity.this,
                        "Open development mode. Please restart app",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_about_page);
        mVersionTextView = findViewById(R.id.settings_about_version_content);
        // In debug logging mode, a fixed version string replaces the one from AppProperties.
        if (LogUtil.isEnableDebug()) {
            mVersionTextView.setText("v1.1.0916");
        } else {
            mVersionTextView.setText(AppProperties.getVersion(this));
        }
        mVersionTextView.setOnClickListener(mVersionClickListener);

        mMediaServerIpTextView = findViewById(R.id.settings_about_ip_content);

        mHelpButton = findViewById(R.id.settings_help);
        mHelpButton.setOnClickListener(this);

        mTermsOfServiceButton = findViewById(R.id.settings_terms_and_privacy);
        mTermsOfServiceButton.setOnClickListener(this);

        mPrivacyButton = findViewById(R.id.settings_privacy);
        mPrivacyButton.setOnClickListener(this);

        mCopyrightNoticesButton = findViewById(R.id.settings_copyright_notices);
        mCopyrightNoticesButton.setOnClickListener(this);

        mSupportButton = findViewById(R.id.settings_support);
        mSupportButton.setOnClickListener(this);

        mCheckingUpgrade = findViewById(R.id.settings_checking_upgrade);
        mCheckingUpgrade.setOnClickListener(this);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.helpabout);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back, null));
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Runs only here, so the IP row and button states reflect the network at creation and are
        // not refreshed on resume or when connectivity changes.
        updateNetworkUI();
        mLoadingDialog = new RPLoadingDialog(this);
        mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpgradeManager.getInstance(this).onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // UpgradeManager.exit pairs with the onResume call above and runs on every finish,
        // including the toolbar back arrow.
        mVersionClickedCount = 0;
        UpgradeManager.getInstance(this).exit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.settings_help:
                showHelp();
                break;
            case R.id.settings_terms_and_privacy:
                ActivityUtil.showTermsOfService(this);
                break;
            case R.id.settings_privacy:
                ActivityUtil.showPrivacy(this);
                break;
            case R.id.settings_copyright_notices:
                ActivityUtil.showCopyrightNotices(this);
                break;
            case R.id.settings_support:
                ActivityUtil.showSupportWebPage(this);
                break;
            case R.id.settings_checking_upgrade:
                checkingUpgrade();
                break;
            // Only the six registered views reach this listener, so any other id means a view was
            // wired to it without a matching case here.
            default:
                throw new IllegalArgumentException("no such option");
        }
    }

    public boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the service is missing, when there is no active network, or when that network
        // is not connected.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * get the private address, for reference only.
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress ret = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                for (Enumeration<InetAddress> inet = nif.getInetAddresses(); inet.hasMoreElements(); ) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        if (ip.isSiteLocalAddress()) {
                            return ip;
                        } else {
                            ret = ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't resolve my IP address!", e);
        }
        return ret;
    }

    public String getHostAddress() {
        try {
            InetAddress myip = getLocalInetAddress();
            // Null when no suitable address exists; updateNetworkUI turns that into "-".
            return myip != null ? myip.getHostAddress() : null;
        } catch (Exception e) {
            Log.e(TAG, "Can't resolve my wifi IP address!", e);
            return null;
        }
    }

    /**
     * 更新用户UI界面， 网络状态
     */
    private void updateNetworkUI() {
        boolean networkConnected = hasNetworkConnection(this);
        if (mMediaServerIpTextView != null) {
            String ip = getHostAddress();
            // An address is shown only when connected; when offline, or when there is no valid
            // address, the row reads "-".
            if (!StringUtil.isStringValid(ip) || !networkConnected) {
                ip = "-";
            }
            mMediaServerIpTextView.setText(ip);
        }
        if (mHelpButton != null) {
            mHelpButton.setEnabled(networkConnected);
        }
        if (mTermsOfServiceButton != null) {
            mTermsOfServiceButton.setEnabled(networkConnected);
        }
    }

    private void showHelp() {
        Intent intent = new Intent(this, OnBoardingActivity.class);
        intent.putExtra("bNeedAction", false);
        startActivity(intent);
    }


    private void checkingUpgrade() {
        // Dismissing first and then showing re-displays a dialog that was already up, instead of
        // calling show on it a second time.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog.show();
        UpgradeManager.getInstance(this)
                .setListener(new UpgradeManager.UpgradeManagerListener() {
                    @Override
                    public void checkDone() {
                        // The dismissal is posted to the main queue, so the dialog is touched
                        // there whichever thread calls checkDone; the isShowing check handles a
                        // dialog that is already gone.
                        DispatchQueue.Main.async(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadingDialog.isShowing()) {
                                    mLoadingDialog.dismiss();
                                }
                            }
                        });
                    }
                })
                .async(true);
    }
}
