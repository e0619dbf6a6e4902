package com.altarel.rpplayer.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.altarel.rpplayer.library.entity.RealVideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Without Google Play services the Cast framework cannot start: Cast is not available, and the
 * player's calls are answered as "no session" instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
public class CastKitsTest {

    @Test
    public void castIsNotAvailableWithoutPlayServices() {
        CastKits kits = CastKits.getInstance(RuntimeEnvironment.getApplication());
        assertSame(kits, CastKits.getInstance());

        kits.addSessionListener();
        kits.open("http://127.0.0.1:1/video/a.mp4", new RealVideoInfo(), 0);

        assertFalse(kits.isConnected());
        assertFalse(kits.hasPlayer());
        assertFalse(kits.isInPlayback());
        assertEquals(0, kits.getCurrentPosition());
        kits.removeSessionListener();
        kits.release();
    }
}
