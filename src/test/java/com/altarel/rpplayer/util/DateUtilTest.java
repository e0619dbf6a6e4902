/*
 * Checks DateUtil's GMT date text and its relative "time ago" text against fixed English strings.
 */
package com.altarel.rpplayer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    @Test
    public void formatGMTDate_formatsTheGivenDate() {
        // The expected text holds whatever the default time zone is, because epoch zero is
        // formatted in GMT.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", DateUtil.formatGMTDate(new Date(0)));
    }

    @Test
    public void timeAgoText_countsWholeUnits() {
        Context context = ApplicationProvider.getApplicationContext();
        long now = System.currentTimeMillis();

        // Three hours and five seconds ago reads as "3 hours ago", so a partial unit is dropped
        // and not rounded up.
        assertEquals("3 hours ago",
                DateUtil.getTimeAgoText(context, new Date(now - 3 * 60 * 60 * 1000L - 5000)));
        // A date one minute in the future also reads as "Just now".
        assertEquals("Just now", DateUtil.getTimeAgoText(context, new Date(now + 60 * 1000L)));
    }
}
