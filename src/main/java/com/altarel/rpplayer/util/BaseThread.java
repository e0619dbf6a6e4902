/*
 * Gives subclasses a stoppable worker. start() sets mIsRunning and launches a thread named after
 * the subclass that calls its run(). stop() clears the flag and interrupts that thread, and
 * sleep() pauses without throwing. A run() is expected to loop on mIsRunning and call sleep()
 * between passes, so that stop() ends it promptly.
 */
package com.altarel.rpplayer.util;

/**
 * A worker that runs run() on its own thread while mIsRunning is true. It wraps a Thread rather
 * than extending it, so stop() and sleep() are its own.
 */
public abstract class BaseThread {

    /**
     * Volatile so the worker thread sees stop() clear it without locking.
     */
    protected volatile boolean mIsRunning = false;

    private Thread mThread;

    public abstract void run();

    protected String getThreadName() {
        return getClass().getSimpleName();
    }

    public synchronized void start() {
        mIsRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BaseThread.this.run();
            }
        }, getThreadName());
        mThread.start();
    }

    /**
     * Asks run() to end: clears mIsRunning and wakes the thread from sleep().
     */
    public synchronized void stop() {
        mIsRunning = false;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Sleeps the worker thread; an interruption (from stop()) just ends the sleep early.
     */
    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // woken by stop(); the caller checks mIsRunning
        }
    }
}
