/*
 * Application entry point that wires up app-wide services once the user has accepted the policy
 * notice. onCreate stores the singleton, registers HeadsetButtonReceiver for media button events
 * and calls setupInit. setupInit returns at once while the rp_app_accept_policy preference is
 * false. Past that check it opens event tracking, starts library scans, creates and initialises
 * the sync handlers, device tracker and download manager, and records version changes. It also
 * registers lifecycle callbacks that track the resumed activity and reopen LauncherActivity after
 * a long pause. onTerminate releases the download manager, device tracker, network and event
 * tracking.
 */
package com.altarel.rpplayer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;

import cn.admobiletop.adsuyi.util.SuyiPackageStrategy;

import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Landscape_Activity;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity;
import com.altarel.rpplayer.ad.ADSuyiInterstitialManager;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.core.NetworkManager;
import com.altarel.rpplayer.library.LibraryFactory;
import com.altarel.rpplayer.manager.RPActivityManager;
import com.altarel.rpplayer.receiver.HeadsetButtonReceiver;
import com.altarel.rpplayer.sync.CloudMediaInfoSyncHandler;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.tracker.DeviceStatusTracker;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.transfer.Tag2DownloadManager;
import com.altarel.rpplayer.ui.activity.LauncherActivity;
import com.altarel.rpplayer.util.LogUtil;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    private static MyApplication mInstance;
    private AudioManager mAudioManager;
    private long preMillis;
    /**
     * Two minutes: 2 * 60 * 1000 = 120000 ms of pause before the launcher is shown again.
     */
    private static final long OPEN_SPLASH_ACTIVITY_INTERVAL_TIME = 2 * 60 * 1000;

    @Override

    public void onCreate() {

        super.onCreate();

		// Set before setupInit so that getInstance already returns this object while the services
		// below start.
		mInstance = this;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName componentName = new ComponentName(this, HeadsetButtonReceiver.class);
        mAudioManager.registerMediaButtonEventReceiver(componentName);

        setupInit();

    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        LogUtil.i(TAG, "MyApplication onConfigurationChanged");
    }

    @Override
    public void onTerminate() {
        close();
        LogUtil.i(TAG, "MyApplication onTerminate");
        super.onTerminate();
    }

    /**
     * Called only from onTerminate.
     */
    private void close() {
        Tag2DownloadManager.getInstance().release();
        DeviceStatusTracker.getInstance().release();
        NetworkManager.close();
        EventTracker.close();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtil.i(TAG, "MyApplication onLowMemory");
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        LogUtil.i(TAG, "MyApplication onTrimMemory");
    }

    @Override
    public String getPackageName() {
        // The package name reported to callers comes from SuyiPackageStrategy rather than the
        // platform default.
        return SuyiPackageStrategy.getSuyiPackageName(this);
    }

    public void setupInit() {

        // The preference defaults to false when unset, so a fresh install starts none of the
        // services below.
        if (!AppPref.getPref("rp_app_accept_policy", false)) {
            // wait for policy notice to be accepted
            return;
        }

        // Opened before the version check below, whose update report goes through
        // EventTracker.getInstance().
        EventTracker.open(this);

        // start scanning library
        LibraryFactory.getInstance(this).startScan();

        // check model info and setup additional Library scan
        // HUAWEI devices may need extra steps
        AppProperties.getInstanceModel();
        // extraScan runs in addition to the startScan already begun, not instead of it.
        if (AppProperties.isHUAWEI()) {
            LogUtil.d(TAG, "additional scan for HUAWEI devices");
            LibraryFactory.getInstance(this).extraScan();
        }

        // The two handlers are first obtained with this context; init is then called on them and
        // on the tracker, in that order.
        CloudMediaInfoSyncHandler.getInstance(this);
        PCDeviceSyncHandler.getInstance(this);

        DeviceStatusTracker.getInstance();
        // Their sync jobs and the tracker's listeners join once, here.
        CloudMediaInfoSyncHandler.getInstance(this).init();
        PCDeviceSyncHandler.getInstance(this).init();
        DeviceStatusTracker.getInstance().init();

        Tag2DownloadManager.getInstance(this);

        String versionName = AppProperties.getVersion(this);
        String installedVersionName = AppPref.getPref("app.install.version", "Unknown");
        // Example: a stored "1.15" with a current "1.16" reports an update from 1.15 to 1.16 and
        // then stores 1.16. On a first run the stored value is "Unknown", so nothing is reported
        // and the current name is simply saved. If the current name is itself "Unknown", the
        // stored value is left as it is.
        if (!"Unknown".equals(versionName)) {
            if (!installedVersionName.equals("Unknown") && !versionName.equals(installedVersionName)) {
                // installed version different than software version, report app was updated
                if (EventTracker.getInstance() != null) {
                    EventTracker.getInstance().reportAppUpdate(installedVersionName, versionName);
                }
            }

            AppPref.setPref("app.install.version", versionName);
        }
        LogUtil.i(TAG, "MyApplication onCreate");
        // Registers the lifecycle callbacks only after setup has passed the policy check.
        openSplashActivityAgain();
    }

    public static MyApplication getInstance(){
        return mInstance;
    }

    private void registerActivityLifeCycle() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                RPActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
    private void openSplashActivityAgain() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only the two ad stub activity types are handed over, and only while
                // INTERSTITIAL_AD_AUTO_CLOSE is on.
                if(Constants.INTERSTITIAL_AD_AUTO_CLOSE && (activity instanceof Stub_Standard_Portrait_Activity || activity instanceof Stub_Standard_Landscape_Activity)){
                    // 传入穿山甲广告展示的activity
                    ADSuyiInterstitialManager.getInstance().setAdInterstitialActivity(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                RPActivityManager.getInstance().setCurrentActivity(activity);
                checkNeedOpenSplashActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Records when an activity left the foreground; the next resume measures the gap
                // from this moment.
                preMillis = System.currentTimeMillis();
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void checkNeedOpenSplashActivity(Activity activity) {
        long curMillis = System.currentTimeMillis();
        // preMillis is zero until the first pause, so the first resume never triggers. Example:
        // paused at 1000 ms and resumed at 151000 ms gives 150000 > 120000, so LauncherActivity
        // starts unless it is the activity resuming.
        if (preMillis > 0 && (curMillis - preMillis) > OPEN_SPLASH_ACTIVITY_INTERVAL_TIME && !(activity instanceof LauncherActivity)) {
            Intent intent = new Intent(activity, LauncherActivity.class);
            activity.startActivity(intent);
        }

        // Reset on every resume, so the gap counts from the latest pause or resume.
        preMillis = curMillis;
    }
}
