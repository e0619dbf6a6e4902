/*
 * Builds the account web page addresses the app opens and reads the PC's login-status reply.
 * isUserLoginSuccessByJson accepts only a JSON object whose user_login is the boolean true.
 * getSupportLink appends the user's e-mail as a query parameter when one is known.
 */
package com.altarel.rpplayer.util;

import android.net.Uri;

import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Cloud account helpers: the account web pages and the PC's sign-in answer.
 */
public class CloudUtil {

    private static final String TAG = "CloudUtil";

    private static final String SUPPORT_URL = "https://customer.player-site.example/hc/zh-cn/requests/new";

    /**
     * True when the PC's status JSON ({"mod_date":..,"user_login":true}) says this phone's account
     * is signed in on the PC. Null, non-JSON or any other answer is false.
     */
    public static boolean isUserLoginSuccessByJson(String json) {
        if (!StringUtil.isStringValid(json)) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // A JSON array, string or number parses without error, so it is turned away here; the
            // bare text true gives false.
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject object = element.getAsJsonObject();
            JsonElement login = object.get("user_login");
            // The key must hold a real boolean, so "user_login":"true" (a string) or 1 gives
            // false, although getAsBoolean alone would have accepted the string.
            return login != null && login.isJsonPrimitive() && login.getAsJsonPrimitive().isBoolean()
                    && login.getAsBoolean();
        } catch (JsonParseException e) {
            LogUtil.w(TAG, "isUserLoginSuccessByJson: " + e.getMessage());
            return false;
        }
    }

    public static String getForgotPasswordURL() {
        return Constants.REAL_COM + "/account/forgot-password";
    }

    /**
     * The support request page; for a signed-in user (user may be null) the e-mail is filled in.
     */
    public static String getSupportLink(UserEntity user) {
        if (user == null || !StringUtil.isStringValid(user.getEmail())) {
            return SUPPORT_URL;
        }
        // Uri.encode escapes characters such as '+' and '@', so the whole address stays one query
        // value.
        return SUPPORT_URL + "?email=" + Uri.encode(user.getEmail());
    }
}
