package com.altarel.rpplayer.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseThreadTest {

    @Test
    public void stop_wakesALongSleepAndEndsTheLoop() throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        BaseThread worker = new BaseThread() {
            @Override
            public void run() {
                started.countDown();
                while (mIsRunning) {
                    sleep(60 * 60 * 1000L);
                }
                finished.countDown();
            }
        };

        worker.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        worker.stop();

        assertTrue(finished.await(5, TimeUnit.SECONDS));
    }
}
