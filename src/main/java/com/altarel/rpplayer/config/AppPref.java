/*
 * Static getters and setters over one private SharedPreferences file, opened through the
 * application instance on every call. A getter returns defValue when the key is missing. Setters
 * use apply: the value is seen in memory at once and written to disk in the background.
 */
package com.altarel.rpplayer.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.altarel.rpplayer.MyApplication;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class AppPref {

    private static final String PREF_NAME = "rp_app_pref";

    /**
     * The application instance must exist before any preference is read or written.
     */
    private static SharedPreferences getPreferences() {
        return MyApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getPref(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static long getPref(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static String getPref(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void setPref(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void setPref(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void setPref(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void removePref(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
