/*
 * Holds one instance, created on first use with the application context. Both getInstance
 * overloads lock the class, and release() empties the slot so the next getInstance builds a new
 * instance.
 */
package com.altarel.rpplayer.transfer;

import android.content.Context;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.util.LogUtil;

/**
 * "Tag to download": videos the user sends to be downloaded by a PC or by the cloud. The app
 * creates it at start, a PC coming online makes sure it exists, and it is released when the app
 * ends.
 */
public class Tag2DownloadManager {

    private static final String TAG = "Tag2DownloadManager";

    private static Tag2DownloadManager mInstance;

    private Context mContext;

    private Tag2DownloadManager(Context context) {
        mContext = context.getApplicationContext();
        LogUtil.d(TAG, "created");
    }

    public static synchronized Tag2DownloadManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Tag2DownloadManager(context);
        }
        return mInstance;
    }

    /**
     * Created with the application context when nothing created it before.
     */
    public static synchronized Tag2DownloadManager getInstance() {
        return getInstance(MyApplication.getInstance());
    }

    public void release() {
        synchronized (Tag2DownloadManager.class) {
            // The slot is cleared only when this object is still the stored instance, so releasing
            // an older instance leaves a newer one in place.
            if (mInstance == this) {
                mInstance = null;
            }
        }
        LogUtil.d(TAG, "released");
    }
}
