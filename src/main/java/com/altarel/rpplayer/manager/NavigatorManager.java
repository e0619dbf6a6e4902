/*
 * Routes bottom navigation clicks. Each screen registers one listener under its navigation id.
 * navClicked looks up that id and forwards the click, doing nothing when no listener is
 * registered.
 */
package com.altarel.rpplayer.manager;

import android.content.Context;
import android.util.SparseArray;

/**
 * Passes bottom navigation clicks to the screen registered for that navigation item.
 */
public class NavigatorManager {

    private static NavigatorManager mInstance;

    private final SparseArray<NavigatorListener> mListeners = new SparseArray<>();

    public interface NavigatorListener {
        void navClicked(int navId);
    }

    public static synchronized NavigatorManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NavigatorManager();
        }
        return mInstance;
    }

    /**
     * One listener per navigation id; a new one replaces the old.
     */
    public synchronized void setNavigateListener(int navId, NavigatorListener listener) {
        mListeners.put(navId, listener);
    }

    /**
     * Called by the main screen when navigation item navId is selected.
     */
    public void navClicked(int navId) {
        NavigatorListener listener;
        // The listener is read under the lock but called outside it, so a slow callback does not
        // block other threads that register listeners.
        synchronized (this) {
            listener = mListeners.get(navId);
        }
        if (listener != null) {
            listener.navClicked(navId);
        }
    }
}
