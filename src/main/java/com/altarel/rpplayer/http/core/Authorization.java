/*
 * Produces the Authorization header value from the user that UserManager currently holds. It reads
 * that user again on every call, so a sign-in or sign-out takes effect on the next request without
 * any reset. The single instance holds no state, and RPDeviceRequest also uses
 * getAuthorizationToken for PC calls.
 */
package com.altarel.rpplayer.http.core;

import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.StringUtil;

/**
 * Value of the Authorization header of the cloud requests.
 */
public class Authorization {

    private static Authorization mInstance;

    private Authorization() {
    }

    /**
     * Creates the instance lazily under the class lock, so concurrent first callers share one
     * instance.
     */
    public static synchronized Authorization getInstance() {
        if (mInstance == null) {
            mInstance = new Authorization();
        }
        return mInstance;
    }

    /**
     * Signed in: "Bearer <session token>" of the signed-in user, or "" when the user has no token.
     */
    public String getAuthorizationToken() {
        UserEntity user = UserManager.getInstance().getUser();
        if (user == null || !StringUtil.isStringValid(user.getToken())) {
            return "";
        }
        return "Bearer " + user.getToken();
    }

    /**
     * Signed out there is no session, so the header stays empty (sign in and sign up send their
     * credentials in the body).
     */
    public String getAuthorization() {
        return "";
    }
}
