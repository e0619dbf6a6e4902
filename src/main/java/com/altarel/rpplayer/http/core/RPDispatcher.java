/*
 * Lazily creates one OkHttp Dispatcher per process and returns the same object on every call.
 * Clients built with it share its queue and its limits on concurrent calls.
 */
package com.altarel.rpplayer.http.core;

import okhttp3.Dispatcher;

/**
 * One OkHttp dispatcher shared by the clients of all requests, so their asynchronous calls run on
 * one pool.
 */
public class RPDispatcher {

    private static RPDispatcher mInstance;

    private final Dispatcher mDispatcher;

    private RPDispatcher() {
        // A default Dispatcher, so OkHttp's default per-host and total limits apply.
        mDispatcher = new Dispatcher();
    }

    public static synchronized RPDispatcher getInstance() {
        if (mInstance == null) {
            mInstance = new RPDispatcher();
        }
        return mInstance;
    }

    public Dispatcher getDispatcher() {
        return mDispatcher;
    }
}
