/*
 * Shared machinery for every call to a PC program on the LAN. Subclasses supply only host, path,
 * an optional query and, for POSTs, a body; this class turns them into an OkHttp request, adds the
 * signed-in account's headers and runs it. Asynchronous calls go through fetchDataByGet or
 * fetchDataByPost and report to an Executor. Transport failures and status codes are mapped onto
 * the RPCoreRequest error codes, and fetchDataResponse is the blocking variant. The client, the
 * timeouts and the error constants come from RPCoreRequest, and subclasses tune them through the
 * timeout getters.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.Authorization;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the requests to the PC program on the LAN (plain HTTP).
 * URL = "http://" + host() + path() [+ "?" + query()]; host() is "ip:port".
 * The phone's account goes in Authorization and X-RPC-USER-ID; the PC answers 401 when that account
 * is not the one signed in on it.
 */
public abstract class RPDeviceRequest extends RPCoreRequest {

    private static final String TAG = "RPDeviceRequest";

    public abstract String host();

    public abstract String path();

    /**
     * A null or invalid query means the URL gets no '?' at all.
     */
    public String query() {
        return null;
    }

    /**
     * The body of a POST; empty unless a request sends data.
     */
    public RequestBody postBody() {
        // Returns a fresh zero-length body with no media type, so a POST without data still has
        // the non-null body that OkHttp's post() requires.
        return RequestBody.create(null, new byte[0]);
    }

    @Override
    public void fetchDataByGet(Executor executor) {
        fetchData(METHOD_GET, executor);
    }

    /**
     * Only this entry point attaches postBody(). A subclass that overrides postBody() still sends
     * nothing unless the caller picks this method.
     */
    public void fetchDataByPost(Executor executor) {
        fetchData(METHOD_POST, executor);
    }

    /**
     * Blocking GET; returns the body whatever the status. Must not run on the main thread.
     */
    public String fetchDataResponse() throws IOException {
        // Unlike fetchData, a URL that fails to parse is thrown to the caller as an IOException.
        // Status codes are neither checked nor mapped here, so a 401 body comes back just like a
        // 200 one.
        Response response = getOKHttpClient().newCall(buildRequest(METHOD_GET)).execute();
        String data = response.body().string();
        LogUtil.i(TAG, "Response: " + response.code() + " " + data);
        return data;
    }

    /**
     * The Executor is called on an OkHttp thread.
     */
    private void fetchData(String method, final Executor executor) {
        // A URL that cannot be parsed fails here, before any network use. The Executor is then
        // told at once on the calling thread, not on an OkHttp thread.
        Request request;
        try {
            request = buildRequest(method);
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
            executor.error(e.getMessage(), HTTP_CODE_ERROR);
            return;
        }

        // enqueue returns at once; later exactly one of onFailure or onResponse runs on an OkHttp
        // worker thread.
        getOKHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(TAG, "request failed: " + e);
                // A refused connection and a timeout share one code, so the caller treats an
                // unreachable PC and a slow one alike.
                if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                    executor.error(e.getMessage(), HTTP_CODE_TIMEOUT_ERROR);
                } else if (e instanceof UnknownHostException) {
                    executor.error(e.getMessage(), HTTP_CODE_UNKNOWN_HOST_ERROR);
                } else {
                    executor.error(e.getMessage(), HTTP_CODE_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string before the status is checked, so error answers also
                // pass the PC's text to the Executor. Reading it consumes the stream, so it is
                // read only this once.
                String body = response.body().string();
                int code = response.code();
                LogUtil.i(TAG, "HTTP Response: " + code + " " + body);
                // Any 2xx counts as success, for example the 201 of an upload.
                if (code >= 200 && code < 300) {
                    executor.response(body, code);
                } else if (code == 401) {
                    executor.error(body, HTTP_UNAUTHORIZED_ERROR);
                } else if (code == HTTP_CODE_UNSUPPORTED_VIDEO_ERROR) {
                    executor.error(body, HTTP_CODE_UNSUPPORTED_VIDEO_ERROR);
                } else {
                    executor.error(body, HTTP_CODE_ERROR);
                }
            }
        });
    }

    private Request buildRequest(String method) throws IOException {
        String url = "http://" + host() + path();
        if (StringUtil.isStringValid(query())) {
            url = url + "?" + query();
        }
        LogUtil.i(TAG, method + " " + url);
        // HttpUrl.parse returns null for a malformed URL instead of throwing, so this check turns
        // that case into the IOException that callers handle.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("invalid url: " + url);
        }

        Request.Builder builder = new Request.Builder().url(httpUrl);
        // Both account headers are added only while a user is signed in; when signed out, the PC
        // receives neither.
        if (UserManager.getInstance().getUser() != null) {
            String token = Authorization.getInstance().getAuthorizationToken();
            // When the token is missing the header is still sent, with an empty value.
            builder.header("Authorization", StringUtil.isStringValid(token) ? token : "");
            builder.header("X-RPC-USER-ID", String.valueOf(UserManager.getInstance().getUser().getId()));
        }
        // Any method other than POST leaves the builder's default, GET.
        if (METHOD_POST.equals(method)) {
            builder.post(postBody());
        }
        return builder.build();
    }
}
