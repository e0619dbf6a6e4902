/*
 * Resolves the upgrade JSON address through customizedURL. The other overridden members return
 * null, so no base path, query or extra headers are supplied.
 */
package com.altarel.rpplayer.http.action.ali;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;

import java.util.List;

public class UpgradeRequest extends RPCloudRequest {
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
        // When the "app.debug" preference is true the debug document is read; a missing preference
        // counts as false.
        boolean isDebug = AppPref.getPref("app.debug", false);

        if (isDebug) {
            return "https://cdn.example/app/upgrade-debug.json";
        } else {
            return "https://cdn.example/app/upgrade.json";
        }
    }
}
