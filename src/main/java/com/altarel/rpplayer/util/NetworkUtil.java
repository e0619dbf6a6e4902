/*
 * Computes an HMAC-SHA256 digest over UTF-8 text with a UTF-8 key and returns the raw 32 bytes.
 */
package com.altarel.rpplayer.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Network helpers.
 */
public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * HMAC-SHA256 of data (UTF-8) with key (UTF-8). An empty array if the MAC cannot be made.
     */
    public static byte[] hashMac(String data, String key) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            LogUtil.e(TAG, "hashMac: " + e.getMessage());
            return new byte[0];
        }
    }
}
