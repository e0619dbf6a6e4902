/*
 * Turns the system's screen-on, screen-off and unlock broadcasts into calls on a single listener.
 * requestScreenStateUpdate stores the listener and registers one broadcast receiver on the given
 * context. stopScreenStateUpdate unregisters that receiver and drops the listener. Calls must
 * pair: a request without a later stop leaves the receiver registered on the context.
 */
package com.altarel.rpplayer.ui.zzz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.altarel.rpplayer.util.LogUtil;

/**
 * Reports the screen turning on or off and the user unlocking the device.
 */
public class ScreenObserver {
    private static final String TAG = "ScreenObserver";

    private Context mContext;
    private ScreenStateListener mListener;
    private BroadcastReceiver mReceiver;

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    public ScreenObserver(Context context) {
        mContext = context;
    }

    /**
     * Starts reporting to listener until stopScreenStateUpdate.
     */
    public void requestScreenStateUpdate(ScreenStateListener listener) {
        mListener = listener;
        // A second request only swaps the listener, because registering another receiver would
        // deliver each broadcast twice.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.d(TAG, "screen state " + action);
                // The listener is read at each broadcast, so the latest one passed to a request
                // receives it, and a listener cleared by stop gets nothing.
                if (mListener == null || action == null) {
                    return;
                }
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mListener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mListener.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    mListener.onUserPresent();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(mReceiver, filter);
    }

    public void stopScreenStateUpdate() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Clearing the field lets a later request register afresh, and unregistering a
            // receiver twice would throw.
            mReceiver = null;
        }
        mListener = null;
    }
}
