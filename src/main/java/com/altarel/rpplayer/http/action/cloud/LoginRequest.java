/*
 * Describes the sign-in request: a fixed path on the "users" host, with a JSON body holding the
 * email, the password and this install's id. The body is built with Gson's JsonObject, so quotes
 * or backslashes in the email or password are escaped and the JSON stays valid.
 */
package com.altarel.rpplayer.http.action.cloud;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.core.RPCloudRequest;
import com.altarel.rpplayer.http.core.ServerHost;
import com.altarel.rpplayer.http.header.Pair;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Signs in: POST /v1/users/login on the users host with
 * {"email":..,"password":..,"device_id":<this install's id>}. 200 answers the UserEntity with its
 * session token.
 */
public class LoginRequest extends RPCloudRequest {

    private String mEmail;
    private String mPassword;

    public LoginRequest(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    @Override
    public String baseURL() {
        return "/users/login";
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
        JsonObject body = new JsonObject();
        body.addProperty("email", mEmail);
        body.addProperty("password", mPassword);
        // Sends the same install id that AppProperties keeps; if no id is stored yet, one is
        // created here.
        body.addProperty("device_id", AppProperties.getInstanceId());
        // A new body is built each time this is called; the Content-Type given here matches the
        // header set in preHeaders.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
    }
}
