package com.altarel.rpplayer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPrefTest {

    @Test
    public void valuesRoundTrip_andRemoveRestoresTheDefault() {
        AppPref.setPref("app.debug", true);
        AppPref.setPref("player.open.counts", 7L);
        AppPref.setPref("alert.msg.id", "notice-1");

        assertTrue(AppPref.getPref("app.debug", false));
        assertEquals(7L, AppPref.getPref("player.open.counts", 1L));
        assertEquals("notice-1", AppPref.getPref("alert.msg.id", null));

        AppPref.removePref("alert.msg.id");
        assertNull(AppPref.getPref("alert.msg.id", null));
    }
}
