/*
 * Reads the default display's rotation and the current display metrics to report orientation and
 * screen size. getScreenNaturalOrientation first works out whether the device is naturally
 * portrait, then maps the rotation to an ActivityInfo constant. The width and height helpers
 * ignore rotation by always taking the shorter and the longer side.
 */
package com.altarel.rpplayer.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen helpers.
 */
public class DisplayUtil {

    /**
     * The screen's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, taking the
     * device's natural orientation into account (a tablet's rotation 0 is landscape).
     */
    public static int getScreenNaturalOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // At 90 or 270 degrees the metrics are swapped relative to the natural orientation, so for
        // those rotations the comparison below is inverted.
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // Example: a phone turned sideways reports rotation 90 with 2340x1080 metrics. rotated is
        // true and width > height, so the phone is naturally portrait and the result is LANDSCAPE.
        // A tablet at rotation 0 with 2560x1600 is not naturally portrait and reaches the
        // LANDSCAPE default below.
        boolean naturalPortrait = rotated ? dm.widthPixels > dm.heightPixels
                : dm.heightPixels > dm.widthPixels;

        if (naturalPortrait) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        // On naturally landscape devices each rotation maps a quarter turn over, so 90 degrees
        // gives portrait.
        switch (rotation) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Screen width in portrait, in pixels (the shorter side).
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Screen height in portrait, in pixels (the longer side).
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }
}
