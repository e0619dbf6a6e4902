/*
 * Requests the Alipay product list under the "/v3" suffix with JSON Accept and Content-Type
 * headers and no query. Unlike the user requests, it does not override serverHost, so the host
 * comes from the base class.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class AlipayPlanListRequest extends RPCloudRequest {
    @Override
    public String baseURL() {
        return "/system/products/alipay/";
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers ;
    }

    @Override
    public String nameSuffix() {
        return "/v3" ;
    }
}
