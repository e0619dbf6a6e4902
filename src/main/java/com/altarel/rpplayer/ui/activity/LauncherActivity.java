/*
 * Decides on each launch between the consent screen and the splash by reading the stored
 * acceptance flag in onCreate. Agreeing stores the flag, runs the app's deferred setup and moves
 * on to the splash, while declining closes the activity. The splash skips its ad for Premium or
 * Plus users and otherwise loads one into the container. Every way the ad can end leads to
 * splashDone, which acts only once. The ad object is released in onDestroy.
 */
package com.altarel.rpplayer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.admobiletop.adsuyi.ad.ADSuyiSplashAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiAdInfo;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiSplashAdListener;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.base.RPCompatActivity;
import com.altarel.rpplayer.util.ActivityUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

/**
 * The app's entry: the terms and privacy consent until it is accepted, then the splash (with its ad
 * for users without Premium), then the main screen. When MyApplication opens it again after the app
 * was in the background, it only shows the splash and closes, so the previous screen comes back.
 */
public class LauncherActivity extends RPCompatActivity implements View.OnClickListener {

    private static final String TAG = "LauncherActivity";

    private View mConsentLayout;
    private FrameLayout mSplashContainer;
    /**
     * Null when no ad was requested; onDestroy releases it when set.
     */
    private ADSuyiSplashAd mSplashAd;
    /**
     * Guards splashDone, since the skip, close and failure callbacks can each arrive for the same
     * ad.
     */
    private boolean mSplashDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        mConsentLayout = findViewById(R.id.consent_layout);
        mSplashContainer = findViewById(R.id.splash_container);
        findViewById(R.id.btn_agree).setOnClickListener(this);
        findViewById(R.id.btn_disagree).setOnClickListener(this);

        // The same key is written in onClick on agreement, so a user who agreed once never sees
        // the consent again.
        if (AppPref.getPref("rp_app_accept_policy", false)) {
            showSplash();
        } else {
            showConsent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSplashAd != null) {
            mSplashAd.release();
            mSplashAd = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_agree) {
            LogUtil.i(TAG, "policy accepted");
            // Stored first, so the acceptance holds even if the app is closed before the splash
            // ends.
            AppPref.setPref("rp_app_accept_policy", true);
            // setupInit waited for this: it runs now, once
            MyApplication.getInstance().setupInit();
            mConsentLayout.setVisibility(View.GONE);
            showSplash();
        } else if (v.getId() == R.id.btn_disagree) {
            LogUtil.i(TAG, "policy declined");
            // Declining stores nothing, so the consent shows again on the next launch.
            finish();
        }
    }

    private void showConsent() {
        TextView content = findViewById(R.id.consent_content);
        String text = getString(R.string.consent_content);
        SpannableString spannable = new SpannableString(text);
        // Each keyword becomes a tappable span over the consent text; a keyword not found in the
        // text stays unlinked.
        addLink(spannable, text, getString(R.string.consent_terms_link), new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ActivityUtil.showTermsOfService(LauncherActivity.this);
            }
        });
        addLink(spannable, text, getString(R.string.consent_privacy_link), new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ActivityUtil.showPrivacy(LauncherActivity.this);
            }
        });
        content.setText(spannable);
        // Without LinkMovementMethod the spans are drawn but tapping them does nothing.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        mConsentLayout.setVisibility(View.VISIBLE);
    }

    private static void addLink(SpannableString spannable, String text, String keyword, ClickableSpan span) {
        int[] index = StringUtil.getKeyWordIndex(keyword, text);
        // index holds the start and end offsets; null means the keyword is not in the text, and no
        // span is added.
        if (index != null) {
            spannable.setSpan(span, index[0], index[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Premium and plus users get no splash ad, as they get no banners.
     */
    private void showSplash() {
        UserEntity user = UserManager.getInstance().getUser();
        // A null user gets the ad, like any user without those plans.
        if (user != null && (user.isPremium() || user.hasPlusAndExpress())) {
            splashDone();
            return;
        }
        mSplashAd = new ADSuyiSplashAd(this, mSplashContainer);
        // Limits which ad platforms may serve the splash, as set in Constants.
        mSplashAd.setOnlySupportPlatform(Constants.SPLASH_AD_ONLY_SUPPORT_PLATFORM);
        mSplashAd.setListener(new ADSuyiSplashAdListener() {
            @Override
            public void onAdReceive(ADSuyiAdInfo adInfo) {
                LogUtil.d(TAG, "splash onAdReceive");
            }

            @Override
            public void onAdExpose(ADSuyiAdInfo adInfo) {
                LogUtil.d(TAG, "splash onAdExpose");
            }

            @Override
            public void onAdClick(ADSuyiAdInfo adInfo) {
                LogUtil.d(TAG, "splash onAdClick");
            }

            @Override
            public void onAdSkip(ADSuyiAdInfo adInfo) {
                splashDone();
            }

            @Override
            public void onAdClose(ADSuyiAdInfo adInfo) {
                splashDone();
            }

            @Override
            public void onAdFailed(ADSuyiError error) {
                LogUtil.d(TAG, "splash onAdFailed " + error);
                splashDone();
            }
        });
        mSplashAd.loadAd(Constants.SPLASH_AD_POS_ID);
    }

    /**
     * A cold start goes on to the main screen; a reopen on top of the running app only closes.
     */
    private void splashDone() {
        // Example: the ad is skipped and then its close callback fires. The second call returns
        // here, so MainActivity starts once and finish is not repeated.
        if (mSplashDone) {
            return;
        }
        mSplashDone = true;
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        // finish runs in both cases, so the launcher never stays in the back stack.
        finish();
    }
}
