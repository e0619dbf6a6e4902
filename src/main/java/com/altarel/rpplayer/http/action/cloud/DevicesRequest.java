/*
 * Describes the device list request: a fixed path on the "users" host, with no query and no body
 * of its own, and a JSON answer. The answer lists the signed-in account's devices.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in account's devices: GET /v1/users/me/devices on the users host answers a JSON
 * array of DeviceEntity (PCs and phones).
 */
public class DevicesRequest extends RPCloudRequest {

    @Override
    public String baseURL() {
        return "/users/me/devices";
    }

    @Override
    public String query() {
        return null;
    }

    @Override
    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    @Override
    public List<Pair> preHeaders() {
        List<Pair> headers = new ArrayList<>();
        headers.add(Pair.create("Accept", "application/json"));
        return headers;
    }
}
