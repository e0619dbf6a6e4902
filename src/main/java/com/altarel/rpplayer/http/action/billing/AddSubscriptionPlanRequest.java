/*
 * Sends a subscription plan for the current user as a JSON POST body to "/users/me/plans" on the
 * "users" host under "/v1". The constructor only stores the body; nothing is read from it until
 * postBody is called.
 */
package com.altarel.rpplayer.http.action.billing;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.billing.SubscriptionPlanPostBody;
import com.altarel.rpplayer.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class AddSubscriptionPlanRequest extends RPCloudRequest {

    private SubscriptionPlanPostBody mPlanPostBody;

    public AddSubscriptionPlanRequest(SubscriptionPlanPostBody planPostBody){
        this.mPlanPostBody = planPostBody;
    }

    @Override
    public String baseURL() {
        return "/users/me" + "/plans" ;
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
        // toJsonString runs twice per call, once for the body and once for the log line, so the
        // logged text is a separate serialisation of the same object. A null body given to the
        // constructor throws here on the first call.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mPlanPostBody.toJsonString());

        LogUtil.i("TAG", "mPlanPostBody: "+mPlanPostBody.toJsonString());
        return requestBody ;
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
