/*
 * Reports whether the device is on Wi-Fi, mobile data or neither, by asking Connectivity on every
 * call with the application context that open() kept. The instance is a process-wide singleton:
 * open() must run first for real answers, and close() drops it. A getInstance() call before open()
 * creates a context-less instance that always reports none, and a later open() then has no effect
 * until close() is called.
 */
package com.altarel.rpplayer.http.core;

import android.content.Context;

import com.altarel.rpplayer.util.Connectivity;

/**
 * Knows the current network type of the device for the cloud requests.
 */
public class NetworkManager {

    private static final String TAG = "NetworkManager";

    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_MOBILE = "mobile";
    public static final String TYPE_NONE = "none";

    private static NetworkManager mInstance;

    private Context mContext;

    private NetworkManager(Context context) {
        mContext = context;
    }

    /**
     * Keeps the application context. Later calls do nothing.
     */
    public static synchronized void open(Context context) {
        if (mInstance == null) {
            // The application context is kept rather than the caller's, so an Activity passed in
            // is not held after it ends.
            mInstance = new NetworkManager(context.getApplicationContext());
        }
    }

    public static synchronized void close() {
        // After close, the next getInstance() builds a context-less instance again.
        mInstance = null;
    }

    /**
     * Before open() the instance has no context and reports TYPE_NONE.
     */
    public static synchronized NetworkManager getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkManager(null);
        }
        return mInstance;
    }

    public String getNetworkType() {
        if (mContext == null) {
            return TYPE_NONE;
        }
        // Wi-Fi is checked first, so a device connected to both networks reports wifi.
        if (Connectivity.isConnectedToWifi(mContext)) {
            return TYPE_WIFI;
        }
        if (Connectivity.isConnectedToMobile(mContext)) {
            return TYPE_MOBILE;
        }
        return TYPE_NONE;
    }
}
