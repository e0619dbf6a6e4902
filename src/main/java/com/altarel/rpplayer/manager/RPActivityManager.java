/*
 * Keeps a weak reference to the last activity passed to setCurrentActivity, so holding it never
 * stops a finished activity from being garbage collected.
 */
package com.altarel.rpplayer.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity in front (the last one resumed).
 */
public class RPActivityManager {

    private static RPActivityManager mInstance;

    private WeakReference<Activity> mCurrentActivity;

    public static synchronized RPActivityManager getInstance() {
        if (mInstance == null) {
            mInstance = new RPActivityManager();
        }
        return mInstance;
    }

    public void setCurrentActivity(Activity activity) {
        // Each call replaces the reference; passing null makes getCurrentActivity return null.
        mCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * The last resumed activity, or null once it has been collected.
     */
    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }
}
