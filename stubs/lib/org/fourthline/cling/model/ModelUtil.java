// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between seconds and the "H:MM:SS" times used by AVTransport.
 */
public class ModelUtil {

    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(\\.\\d+)?");

    /**
     * Seconds as "HH:MM:SS", zero-padded.
     */
    public static String toTimeString(long seconds) {
        return String.format(java.util.Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Whole seconds of "H:MM:SS" with an optional fraction; any other text throws IllegalArgumentException.
     */
    public static long fromTimeString(String s) {
        Matcher m = TIME.matcher(s == null ? "" : s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a time string: " + s);
        }
        return Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3));
    }
}
