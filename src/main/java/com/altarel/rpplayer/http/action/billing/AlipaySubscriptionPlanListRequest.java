/*
 * Lists Alipay subscription plans with JSON headers and no query. It overrides neither serverHost
 * nor nameSuffix, so both come from the base class, unlike the "/v3" product requests beside it.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class AlipaySubscriptionPlanListRequest extends RPCloudRequest {
    @Override
    public String baseURL() {
        return "/system/plans/type/alipay";
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers ;
    }

    @Override
    public String query() {
        return null;
    }
}
