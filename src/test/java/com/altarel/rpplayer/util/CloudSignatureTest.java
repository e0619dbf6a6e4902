package com.altarel.rpplayer.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The X-RPC-AUTHORIZATION pieces: the string to sign and its HMAC.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSignatureTest {

    @Test
    public void stringToSign_joinsPartsWithNewlines_keepsEmptyParts_dropsNull() {
        String[] parts = {"GET", "users.cn-host.example", "/v1/users/me", "",
                "Thu, 01 Jan 1970 00:00:00 GMT", "client-id", "", null};

        assertEquals("GET\nusers.cn-host.example\n/v1/users/me\n\n"
                        + "Thu, 01 Jan 1970 00:00:00 GMT\nclient-id\n",
                RequestUtil.formStringToSign(parts));
    }

    @Test
    public void hashMac_isHmacSha256() {
        // RFC 4231, test case 2
        byte[] mac = NetworkUtil.hashMac("what do ya want for nothing?", "Jefe");

        StringBuilder hex = new StringBuilder();
        for (byte b : mac) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex.toString());
    }
}
