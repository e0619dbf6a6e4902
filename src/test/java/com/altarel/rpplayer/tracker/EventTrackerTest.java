package com.altarel.rpplayer.tracker;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    @Test
    public void reportedEventIsLoggedWithItsProperties() {
        // opened the way MyApplication.setupInit opens it
        EventTracker.open(RuntimeEnvironment.getApplication());

        EventTracker.getInstance().reportTagToDownload("https://videos.example.com/watch?v=1");

        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixPanelEvent")) {
            logged |= item.msg.contains("Tag2Download") && item.msg.contains("Domain=videos.example.com");
        }
        assertTrue(ShadowLog.getLogsForTag("MixPanelEvent").toString(), logged);
    }
}
