/*
 * Routes log calls to android.util.Log and gates only debug lines on isEnableDebug. The check runs
 * anew at each call, so toggling the preference takes effect at once.
 */
package com.altarel.rpplayer.util;

import android.util.Log;

import com.altarel.RealPlayerMobileCN.BuildConfig;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.config.AppPref;

/**
 * Log wrapper. Debug lines are written only in development mode; info, warnings and errors always.
 */
public class LogUtil {

    /**
     * Development mode: a debug build, or the "app.debug" flag set from the About page.
     */
    public static boolean isEnableDebug() {
        // Debug builds log everything without reading preferences.
        if (BuildConfig.DEBUG) {
            return true;
        }
        // The preferences need the application; before it exists only the build type counts.
        return MyApplication.getInstance() != null && AppPref.getPref("app.debug", false);
    }

    public static void d(String tag, String msg) {
        if (isEnableDebug()) {
            // String.valueOf turns a null message into "null", because Log rejects a null message.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
