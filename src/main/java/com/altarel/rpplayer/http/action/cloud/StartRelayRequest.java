/*
 * Describes the relay start request for one device: the path is built from the device id on the
 * "users" host, and the body is an empty JSON object.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Asks the cloud to start the relay for a PC that cannot be reached on the LAN:
 * POST /v1/users/me/devices/{device_id}/relay on the users host (empty JSON body).
 */
public class StartRelayRequest extends RPCloudRequest {

    private String mDeviceId;

    public StartRelayRequest(String deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    public String baseURL() {
        // The device id goes into the path as given; a null id would put the text "null" into the
        // path.
        return "/users/me/devices/" + mDeviceId + "/relay";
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
        headers.add(Pair.create("Content-Type", "application/json; charset=utf-8"));
        return headers;
    }

    @Override
    public RequestBody postBody() {
        // Sends an empty JSON object, so the body matches the JSON Content-Type header even though
        // there is nothing to send.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}");
    }
}
