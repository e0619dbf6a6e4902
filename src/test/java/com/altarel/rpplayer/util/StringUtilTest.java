/*
 * Checks StringUtil's monthly price, keyword span and email validation against fixed inputs.
 */
package com.altarel.rpplayer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void monthlyPrice_isAnnualOverTwelve_roundedToCents_withoutZeroFraction() {
        // 99 / 12 is exactly 8.25; 99.99 / 12 = 8.3325, which rounds to 8.33; 120.00 / 12 gives
        // 10.00, which drops its zero fraction and becomes 10.
        assertEquals("8.25", StringUtil.getMonthlyPrice("99"));
        assertEquals("8.33", StringUtil.getMonthlyPrice("99.99"));
        assertEquals("10", StringUtil.getMonthlyPrice("120.00"));
    }

    @Test
    public void keyWordIndex_givesStartAndExclusiveEnd_orNullWhenAbsent() {
        // "here" starts at index 6 of "Click here to sign in", and 10 is one past its last letter.
        assertArrayEquals(new int[]{6, 10}, StringUtil.getKeyWordIndex("here", "Click here to sign in"));
        assertNull(StringUtil.getKeyWordIndex("there", "Click here to sign in"));
    }

    @Test
    public void emailValid_needsNameAtDomainWithDot() {
        assertTrue(StringUtil.isEmailValid("user.name@mail.example.com"));
        // A domain without a dot fails. So does text with no @, and so does the empty string.
        assertFalse(StringUtil.isEmailValid("user@localhost"));
        assertFalse(StringUtil.isEmailValid("user.example.com"));
        assertFalse(StringUtil.isEmailValid(""));
    }
}
