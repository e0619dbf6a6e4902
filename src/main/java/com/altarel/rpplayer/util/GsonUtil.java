/*
 * Shares one Gson instance for parsing and checks whether text is structured JSON. The Class
 * overload lets parse errors propagate, while the Type overload turns them into null, so callers
 * of the first must catch.
 */
package com.altarel.rpplayer.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Gson helpers.
 */
public class GsonUtil {

    private static final String TAG = "GsonUtil";

    /**
     * Gson is thread-safe, so this one instance serves every caller.
     */
    private static final Gson sGson = new Gson();

    /**
     * Parses json into cls. Null or empty json gives null; malformed json, or json of another
     * shape, throws JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return sGson.fromJson(json, cls);
    }

    /**
     * Parses json into the given type (e.g. from a TypeToken). Null, empty or malformed json
     * gives null.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return sGson.fromJson(json, type);
        } catch (JsonParseException e) {
            LogUtil.w(TAG, "fromJson: " + e.getMessage());
            return null;
        }
    }

    /**
     * True when the text is a JSON object or array.
     */
    public static boolean isJsonFormat(String json) {
        if (!StringUtil.isStringValid(json)) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // A bare string, a number, or the text null parses but does not count as JSON format.
            return element.isJsonObject() || element.isJsonArray();
        } catch (JsonParseException e) {
            return false;
        }
    }
}
