/*
 * Picks the JSON document address for this request from the "app.debug" preference. Headers, query
 * and base URL are left null, so only customizedURL supplies the address.
 */
package com.altarel.rpplayer.http.action.ali;

import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;

import java.util.List;

public class EmergencyRequest extends RPCloudRequest {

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
        // With the preference unset, the default false selects the release document.
        boolean isDebug = AppPref.getPref("app.debug", false);

        if (isDebug)
            return "https://cdn.example/app/emergency-debug.json";
        else
            return "https://cdn.example/app/emergency.json";

    }

}
