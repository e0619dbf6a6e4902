/*
 * Describes the request for the current user's account: path /users/me on the host created for
 * "users", no query, and JSON Accept and Content-Type headers.
 */
package com.altarel.rpplayer.http.action;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

public class UserAccountInfoRequest extends RPCloudRequest
{
    @Override
    public String baseURL()
    {
        return "/users" + "/me";
    }

    @Override
    public String query()
    {
        // Returns null rather than an empty string, because this request carries no query
        // parameters.
        return null;
    }

    @Override
    public ServerHost serverHost()
    {
        return ServerHost.createHost("users");
    }

    @Override
    public List<Pair> preHeaders()
    {
        // A new list is built on each call, so a caller can add headers without changing later
        // requests.
        List<Pair> result = new ArrayList<>();
        result.add(Pair.create("Accept", "application/json"));
        result.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return result;
    }
}
