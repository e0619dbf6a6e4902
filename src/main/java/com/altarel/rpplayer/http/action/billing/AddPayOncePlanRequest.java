/*
 * Posts a one-time product plan for the current user. The constructor stores the body, postBody
 * serialises it to JSON, and the path, the "users" host and the "/v1" suffix place the call. The
 * same JSON content type is sent both as a header and on the body.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.billing.PayOncePlanPostBody;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class AddPayOncePlanRequest extends RPCloudRequest {

    private PayOncePlanPostBody mPlanPostBody;

    /**
     * The body is held by reference and serialised only when postBody runs, so changes made to it
     * before then are what gets sent.
     */
    public AddPayOncePlanRequest(PayOncePlanPostBody planPostBody){
        this.mPlanPostBody = planPostBody;
    }

    @Override
    public String baseURL() {
        return "/users/me" + "/one_time_products" ;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers ;
    }

    @Override
    public RequestBody postBody() {
        // A null body passed to the constructor fails here, not at construction.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mPlanPostBody.toJsonString());
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public String nameSuffix() {
        return "/v1" ;
    }
}
