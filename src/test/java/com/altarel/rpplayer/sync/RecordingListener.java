package com.altarel.rpplayer.sync;

import com.altarel.rpplayer.sync.core.SyncJob;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Records the sync events (they arrive on OkHttp threads) in order.
 */
class RecordingListener implements SyncJob.OnUpdateListener {

    static class Event {
        final String type;
        final Object data;

        Event(String type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    private final BlockingQueue<Event> mEvents = new LinkedBlockingQueue<>();

    @Override
    public void start(String id) {
    }

    @Override
    public void notifyData(String id, Object data) {
        mEvents.add(new Event("data", data));
    }

    @Override
    public void jobDone(String id) {
        mEvents.add(new Event("done", null));
    }

    @Override
    public void error(String id, String msg) {
        mEvents.add(new Event("error", msg));
    }

    /** The next event, which must be of the given type; returns its payload. */
    Object next(String type) throws InterruptedException {
        Event event = mEvents.poll(15, TimeUnit.SECONDS);
        assertNotNull("no " + type + " event", event);
        assertEquals(type, event.type);
        return event.data;
    }
}
