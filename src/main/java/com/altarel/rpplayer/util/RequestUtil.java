/*
 * Learns the server clock's offset from each response's Date header, so getCurrentCloudDate can
 * give server time even when the device clock is off. It also builds the client version header and
 * the newline-joined string to sign. Until getDateFromHeader has seen a response with a Date
 * header, the offset stays zero and the device clock is used.
 */
package com.altarel.rpplayer.util;

import com.altarel.RealPlayerMobileCN.BuildConfig;

import java.util.Date;

import okhttp3.Response;

/**
 * Helpers for the cloud request headers and signature.
 */
public class RequestUtil {

    /**
     * Server clock minus device clock, in milliseconds, from the last response's Date header.
     */
    private static volatile long mServerTimeOffset = 0;

    /**
     * Reads the response's Date header and keeps the server clock's offset from the device clock.
     * Returns the server date, or null when the header is missing or unreadable.
     */
    public static Date getDateFromHeader(Response response) {
        if (response == null) {
            return null;
        }
        Date serverDate = response.headers().getDate("Date");
        if (serverDate != null) {
            // Example: the server reads 12:00:05 while the device reads 12:00:00, so the offset is
            // +5000 and later calls add five seconds.
            mServerTimeOffset = serverDate.getTime() - System.currentTimeMillis();
        }
        return serverDate;
    }

    /**
     * The current time on the server's clock.
     */
    public static Date getCurrentCloudDate() {
        return new Date(System.currentTimeMillis() + mServerTimeOffset);
    }

    /**
     * Value of the X-RPC-CLIENT-VERSION header: "android/<versionName>.<versionCode>".
     */
    public static String getClientVersionHeader() {
        return "android/" + BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;
    }

    /**
     * The string to sign: the non-null parts joined with "\n", in order. Empty parts stay as
     * empty lines; a null part (the array's terminator) is left out.
     */
    public static String formStringToSign(String[] parts) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            // Example: {"GET", "", "/path", null} becomes GET, newline, newline, /path. The empty
            // part keeps its line and the null part adds nothing.
            if (part == null) {
                continue;
            }
            if (!first) {
                builder.append('\n');
            }
            builder.append(part);
            first = false;
        }
        return builder.toString();
    }
}
