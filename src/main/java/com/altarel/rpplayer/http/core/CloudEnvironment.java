/*
 * Holds the client id and secret as a single enum constant, so every request reads the same pair
 * through getSelectedEnvironment. Adding an environment means adding a constant and changing what
 * that method returns.
 */
package com.altarel.rpplayer.http.core;

/**
 * Client id and secret of the cloud environment the requests are signed for
 * (X-RPC-AUTHORIZATION). The values are placeholders; a real build fills them in.
 */
public enum CloudEnvironment {

    PROD("YOUR_CLOUD_CLIENT_ID", "YOUR_CLOUD_CLIENT_SECRET");

    /**
     * Both values are fixed when the enum is initialised and cannot change at run time.
     */
    private final String mClientID;
    private final String mSecret;

    CloudEnvironment(String clientID, String secret) {
        mClientID = clientID;
        mSecret = secret;
    }

    /**
     * The environment every request uses. ServerHost picks the host; the credentials are the
     * same for prod and "-int" builds.
     */
    public static CloudEnvironment getSelectedEnvironment() {
        return PROD;
    }

    public String getClientID() {
        return mClientID;
    }

    public String getSecret() {
        return mSecret;
    }
}
