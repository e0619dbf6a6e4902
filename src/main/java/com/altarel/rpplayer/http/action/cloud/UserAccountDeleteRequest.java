/*
 * Targets the current user's resource at "/users/me" on the "users" host with JSON headers and no
 * query. It overrides no HTTP method or body, so the verb the base class uses applies.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class UserAccountDeleteRequest extends RPCloudRequest{

    @Override
    public String baseURL() {
        return "/users"+"/me";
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
    public String query() {
        return null;
    }

}
