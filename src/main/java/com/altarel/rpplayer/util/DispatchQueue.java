/*
 * Hands Runnables from any thread to the main thread's looper.
 */
package com.altarel.rpplayer.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Queues for running work on a given thread.
 */
public class DispatchQueue {

    /**
     * The main (UI) thread.
     */
    public static class Main {

        /**
         * Posts the runnable to the main thread; it runs later even when called from the main thread.
         */
        public static void async(Runnable runnable) {
            // Each call makes a new Handler, but all of them post into the main looper's single
            // queue, so runnables run in call order.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
