/*
 * Registers a runtime receiver for the close-system-dialogs broadcast and maps its reason extra to
 * callbacks. "homekey" calls onHomePressed and "recentapps" calls onHomeLongPressed; other reasons
 * are only logged. Call startWatch and later stopWatch on the same context. A listener set after
 * startWatch still takes effect, because the receiver reads the field on each broadcast.
 */
package com.altarel.rpplayer.ui.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.altarel.rpplayer.util.LogUtil;

/**
 * Reports presses of the home key (and the recent-apps key as a long press), which the system
 * announces by closing its dialogs.
 */
public class HomeListener {
    private static final String TAG = "HomeListener";

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private Context mContext;
    private OnHomePressedListener mListener;
    private BroadcastReceiver mReceiver;

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    public HomeListener(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        // A second start is ignored, so the receiver is never registered twice.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                LogUtil.d(TAG, "close system dialogs, reason " + reason);
                // Broadcasts without a reason, or arriving before a listener is set, are dropped.
                if (mListener == null || reason == null) {
                    return;
                }
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    mListener.onHomePressed();
                } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                    mListener.onHomeLongPressed();
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        if (mReceiver != null) {
            // Clearing the field lets a later startWatch register again; a stop without a start
            // does nothing.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
