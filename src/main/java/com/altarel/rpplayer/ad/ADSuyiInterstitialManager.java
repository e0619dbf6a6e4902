/*
 * Records, in a lazily created singleton, the activity in which the interstitial ad is shown. The
 * activity is held through a weak reference, and each new activity set replaces the one before it.
 */
package com.altarel.rpplayer.ad;

import android.app.Activity;

import com.altarel.rpplayer.util.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Knows the activity in which the interstitial ad shows, so that the ad can be closed there once
 * it has played (Constants.INTERSTITIAL_AD_AUTO_CLOSE). The activity is held weakly, so it is never
 * kept alive by this. The ad SDK in this build shows no ads, so nothing here waits or blocks.
 */
public class ADSuyiInterstitialManager {
    private static final String TAG = "ADSuyiInterstitialManager";

    private static ADSuyiInterstitialManager ourInstance;

    private WeakReference<Activity> mAdInterstitialActivity;

    /**
     * Synchronized, so callers on different threads all get the same single instance; the first
     * call creates it.
     */
    public static synchronized ADSuyiInterstitialManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new ADSuyiInterstitialManager();
        }
        return ourInstance;
    }

    private ADSuyiInterstitialManager() {
    }

    /**
     * The activity must not be null, because the log line calls getClass on it.
     */
    public void setAdInterstitialActivity(Activity activity) {
        // Any earlier reference is dropped here, so only the most recent activity is remembered.
        mAdInterstitialActivity = new WeakReference<>(activity);
        LogUtil.d(TAG, "interstitial ad activity: " + activity.getClass().getSimpleName());
    }
}
