package com.altarel.rmhd;

/**
 * Contains constants for resource IDs.
 */
public final class R {
    private R() {
    };

    /** Contains string resources IDs. */
    public static final class string {
        private string() {
        };

        public static final int app_name = 0x7f110030;
    }
}
