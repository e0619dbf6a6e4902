/*
 * Builds facts about the app and device from Build fields, BuildConfig, the package manager and
 * one stored preference. The instance id is the only value that is kept: it is created once and
 * then read back from AppPref.
 */
package com.altarel.rpplayer.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.altarel.RealPlayerMobileCN.BuildConfig;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.UUID;

/**
 * Facts about this app install and device.
 */
public class AppProperties {

    private static final String TAG = "AppProperties";

    private static final String PREF_INSTANCE_ID = "app.instance.id";

    /**
     * User-Agent of the cloud requests: "RealPlayer/<version> (Android <release>; <model>)".
     */
    public static String getDeviceUserAgent() {
        // The version comes from BuildConfig at build time, while getVersion asks the package
        // manager at run time.
        return "RealPlayer/" + BuildConfig.VERSION_NAME
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * This install's id: a random UUID made on first use and kept in the preferences.
     */
    public static synchronized String getInstanceId() {
        // Synchronized, so two threads calling at the same time on first use cannot make and store
        // two different UUIDs. Because AppPref writes with apply, the next read already sees the
        // id stored here.
        String id = AppPref.getPref(PREF_INSTANCE_ID, null);
        if (!StringUtil.isStringValid(id)) {
            id = UUID.randomUUID().toString();
            AppPref.setPref(PREF_INSTANCE_ID, id);
        }
        return id;
    }

    /**
     * The device's maker and model, e.g. "HUAWEI ELE-L29".
     */
    public static String getInstanceModel() {
        // Logs the model on every call.
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        LogUtil.d(TAG, "model: " + model);
        return model;
    }

    public static boolean isHUAWEI() {
        // The compare ignores case, so "huawei" also matches.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The app's version name, or "Unknown" when the package manager has none.
     */
    public static String getVersion(Context context) {
        // Returns "Unknown" when the version name fails StringUtil's check, and also when the
        // package cannot be found.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (StringUtil.isStringValid(info.versionName)) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, "getVersion: " + e.getMessage());
        }
        return "Unknown";
    }
}
