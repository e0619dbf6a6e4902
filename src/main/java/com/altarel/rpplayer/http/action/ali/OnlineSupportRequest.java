/*
 * Follows the same shape as the other fixed-document requests: headers, query and base URL are
 * null, and customizedURL alone chooses between a debug and a release JSON address.
 */
package com.altarel.rpplayer.http.action.ali;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;

import java.util.List;

public class OnlineSupportRequest extends RPCloudRequest {
    @Override
    public List<Pair> preHeaders() {
        return null;
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public String baseURL() {
        return null;
    }

    @Override
    public String customizedURL() {
        // The "app.debug" flag defaults to false, so the release address is used unless the flag
        // is set to true.
        boolean isDebug = AppPref.getPref("app.debug", false);

        if (isDebug)
            return "https://cdn.example/app/online-support-debug.json";

        else
            return "https://cdn.example/app/online-support.json";
    }
}
