/*
 * Static string helpers: checking that a string has content, escaping search text for regular
 * expressions, mapping sort menu titles to sort types, finding a keyword, and formatting prices.
 * Most helpers call isStringValid first and return null or empty input unchanged, so a null
 * argument gives a null result. The price helpers parse with BigDecimal, and getMonthlyPrice
 * passes its quotient through getNumberIfInt to drop a zero fraction.
 */
package com.altarel.rpplayer.util;

import android.content.Context;
import android.util.Patterns;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.zzz.RPSortType;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Every character here, the backslash included, gets a backslash put in front of it by
     * makeQueryStringAllRegExp.
     */
    private static final String REGEXP_SPECIAL_CHARS = "\\^$.|?*+()[]{}";

    /**
     * True for a non-null, non-empty string.
     */
    public static boolean isStringValid(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Escapes every regular expression metacharacter, so the text matches literally.
     */
    public static String makeQueryStringAllRegExp(String str) {
        if (!isStringValid(str)) {
            return str;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Example: a.b(1) becomes a\.b\(1\), which a pattern then matches literally.
            if (REGEXP_SPECIAL_CHARS.indexOf(c) >= 0) {
                builder.append('\\');
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Milliseconds as h:mm:ss, or m:ss below one hour.
     */
    public static String formatTimeSignature(long millis) {
        return DateUtil.formatTime(millis);
    }

    /**
     * Maps a sort menu title back to its sort type. An unknown title sorts by date.
     */
    public static RPSortType getSortOption(Context context, String menuTitle) {
        // Titles are compared with the strings of the context's current locale, so a title in any
        // other language falls through to DATE.
        if (context == null || menuTitle == null) {
            return RPSortType.DATE;
        }
        if (menuTitle.equals(context.getString(R.string.menu_sort_name))) {
            return RPSortType.NAME;
        } else if (menuTitle.equals(context.getString(R.string.menu_sort_last_played))) {
            return RPSortType.LAST_PLAYED;
        } else if (menuTitle.equals(context.getString(R.string.menu_sort_number_of_videos))) {
            return RPSortType.NUMBER_OF_VIDEOS;
        }
        return RPSortType.DATE;
    }

    /**
     * Position of the first occurrence of keyWord in text as {start, end (exclusive)}, or null when
     * either is empty or the keyword does not occur.
     */
    public static int[] getKeyWordIndex(String keyWord, String text) {
        if (!isStringValid(keyWord) || !isStringValid(text)) {
            return null;
        }
        // indexOf is case-sensitive and finds only the first match: keyword "ab" in "xabab" gives
        // {1, 3}.
        int start = text.indexOf(keyWord);
        if (start < 0) {
            return null;
        }
        return new int[]{start, start + keyWord.length()};
    }

    /**
     * Drops a zero fraction ("99.00" gives "99"); any other string is returned unchanged.
     */
    public static String getNumberIfInt(String number) {
        if (!isStringValid(number)) {
            return number;
        }
        try {
            BigDecimal value = new BigDecimal(number.trim());
            // Zero is caught by signum, so "0.00" gives "0" whatever scale its stripped form
            // keeps. For any other value, a scale of zero or less after stripping means there are
            // no fraction digits: "99.00" strips to 99, and "1E+3" strips to scale -3.
            if (value.signum() == 0 || value.stripTrailingZeros().scale() <= 0) {
                // UNNECESSARY cannot throw here, because only zeros lie past the point;
                // toPlainString writes "1E+3" as "1000".
                return value.setScale(0, RoundingMode.UNNECESSARY).toPlainString();
            }
        } catch (NumberFormatException | ArithmeticException e) {
            // not a number
        }
        return number;
    }

    /**
     * The monthly share of an annual price, rounded half up to cents, without a zero fraction:
     * "99" gives "8.25", "120" gives "10". A string that is not a number is returned unchanged.
     */
    public static String getMonthlyPrice(String annualPrice) {
        if (!isStringValid(annualPrice)) {
            return annualPrice;
        }
        try {
            // Example: "100" divided by 12 at two places, rounded half up, gives 8.33. The divisor
            // is never zero, so only the parse can fail.
            BigDecimal monthly = new BigDecimal(annualPrice.trim())
                    .divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP);
            return getNumberIfInt(monthly.toPlainString());
        } catch (NumberFormatException e) {
            return annualPrice;
        }
    }

    /**
     * True for a string shaped like an e-mail address (name@domain.tld).
     */
    public static boolean isEmailValid(String email) {
        return isStringValid(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
