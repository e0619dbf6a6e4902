package com.altarel.rpplayer.util;

import android.content.Context;

import com.altarel.RealPlayerMobileCN.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DateUtility
 */

public class DateUtil {

    /**
     * Get date string to the format : yyyy:MM:dd HH:mm:ss
     *
     * @param date with Date type
     */
    public static String dateStr(Date date) {
        // Colons separate the date fields as well as the time fields. Default time zone and locale
        // apply.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Get current date string to the format : yyyy:MM:dd HH:mm:ss
     */
    public static String nowStr() {
        Date date = new Date();
        return dateStr(date);
    }

    /**
     * Format a time to a string
     *
     * @param millis milli second
     * @return a formatted string in the format h:mm:ss, or m:ss below one hour
     */
    public static String formatTime(long millis) {
        if (millis <= 0)
            return "0:00";

        long sec = (millis / 1000) % 60;
        long min = (millis / (1000 * 60)) % 60;
        long hours = millis / (1000 * 60 * 60);

        StringBuilder builder = new StringBuilder();

        if (hours > 0) {
            builder.append(hours).append(':');
        }
        if (hours > 0 && min < 10) {
            builder.append('0');
        }
        builder.append(min).append(':');
        if (sec < 10) {
            builder.append('0');
        }
        builder.append(sec);

        return builder.toString();
    }

    /**
     * Format the given date as a GMT date for cloud HTTP header
     */
    public static String formatGMTDate(Date date) {
        // Locale.US keeps day and month names in English as HTTP dates require. The z field prints
        // the zone name, and any text from '+' on is cut.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedDate = dateFormat.format(date);
        if (formattedDate.contains("+")) {
            formattedDate = formattedDate.substring(0, formattedDate.indexOf("+"));
        }
        return formattedDate;
    }

    /**
     * Gets a standard timestamp date
     */
    public static Date getTimestamp() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS");
        Date result = new Date();
        String date = format.format(result);

        try {
            // parse the string back into a Date Object
            result = format.parse(date);
        } catch (Exception e) {
            // keep the unparsed date
        }

        return result;
    }

    /**
     * Months count as 31 days and years as 372, so 40 days gives 1 month. Each bucket needs
     * strictly more than one unit, so exactly 60,000 ms is "just now", as is a date in the future.
     */
    public static String getTimeAgoText(Context context, Date date) {
        if (date == null) {
            return null;
        }

        Date now = getTimestamp();
        long deltaMillis = now.getTime() - date.getTime();

        if (deltaMillis > 1000L * 60 * 60 * 24 * 31 * 12) {
            return context.getString(R.string.year_ago, String.valueOf(deltaMillis / (1000L * 60 * 60 * 24 * 31 * 12)));
        } else if (deltaMillis > 1000 * 60 * 60 * 24 * 31L) {
            return context.getString(R.string.month_ago, String.valueOf(deltaMillis / (1000 * 60 * 60 * 24 * 31L)));
        } else if (deltaMillis > 1000 * 60 * 60 * 24) {
            return context.getString(R.string.day_ago, String.valueOf(deltaMillis / (1000 * 60 * 60 * 24)));
        } else if (deltaMillis > 1000 * 60 * 60) {
            return context.getString(R.string.hour_ago, String.valueOf(deltaMillis / (1000 * 60 * 60)));
        } else if (deltaMillis > 1000 * 60) {
            return context.getString(R.string.min_ago, String.valueOf(deltaMillis / (1000 * 60)));
        }
        return context.getString(R.string.just_now);
    }

    /**
     * Parse string to milliseconds, 0 if it cannot be parsed
     */
    public static long parseDateStr(String dateStr) {
        // The pattern uses dashes, so strings from dateStr or nowStr, which use colons, do not
        // parse here and give 0. Parsing uses the default time zone.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long millseconds = 0;

        try {
            Date date = dateformat.parse(dateStr);
            millseconds = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return millseconds;
    }

}
