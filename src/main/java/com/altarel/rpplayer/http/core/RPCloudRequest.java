/*
 * Builds, signs and sends HTTPS requests with OkHttp for subclasses that supply the path, query,
 * extra headers and optional body. A caller picks GET, POST or DELETE through one of the fetch
 * methods. Each method stores the verb in mMethodType; then preExecute() assembles the URL and
 * headers, and defaultHeaders() signs the request with that stored verb, so the verb must be set
 * before the builder is made. The asynchronous path sorts the reply body and hands the result to
 * the stored Executor. The fetchData...Response methods block and return the raw body.
 */
package com.altarel.rpplayer.http.core;

import android.util.Base64;

import com.altarel.rpplayer.config.AppProperties;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.http.pojo.ErrorEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.LoginActivity;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.NetworkUtil;
import com.altarel.rpplayer.util.RequestUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * @desc 这里是用来执行Android中的HTTPs请求的。
 */
public abstract class RPCloudRequest extends RPCoreRequest {

    private final static String TAG = "RPCloudRequest";
    /**
     * HTTP verb of the request being built. createRpcTokenHash reads it, so it must hold the final
     * verb before preExecute() runs; it starts as GET.
     */
    protected String mMethodType;
    /**
     * Callback target for the asynchronous fetches. The OkHttp callbacks read this field only when
     * they fire, so a second fetch started on the same instance before the first answers also
     * receives the first reply.
     */
    private Executor mExecutor;

    public RPCloudRequest() {
        mMethodType = METHOD_GET;
    }

    /**
     * Path placed after nameSuffix() in both the URL and the signed canonical URI; for example, a
     * baseURL() of "/x" becomes "/v1/x".
     */
    public abstract String baseURL();

    /**
     * @desc: 如果只是在某个url地址特殊指定, 那么就将这个函数就在所需要的子类里重写即可.
     */
    public String customizedURL() {
        // Null makes preExecute() build the address from serverHost(), nameSuffix() and baseURL().
        // A non-empty value replaces that address, but query() is still appended, and the
        // signature is still computed from the built parts.
        return null;
    }

    /**
     * Query string without the leading '?'. preExecute() adds the '?' only when this is non-empty,
     * and the same text is signed as the canonical query.
     */
    public abstract String query();


    /**
     * Defaults to the "users" endpoint; ServerHost.createHost picks the prod host or the "-int"
     * variant depending on the build type.
     */
    public ServerHost serverHost() {
        return ServerHost.createHost("users");
    }

    /**
     * Version prefix placed between the host and baseURL(), both in the URL and in the signed URI.
     */
    public String nameSuffix() {
        return "/v1";
    }

    /**
     * Only POST uses this. It is called twice per POST, once for the null check and once for the
     * body, so an override should return an equivalent body each time.
     */
    public RequestBody postBody() {
        return null;
    }

    /**
     * @desc: 对外调用GET请求
     */
    public void fetchDataByGet(Executor executor) {
        // The verb and executor are stored before fetchData() because preExecute() signs with
        // mMethodType and the callbacks report to mExecutor.
        mMethodType = RPCoreRequest.METHOD_GET;
        mExecutor = executor;
        fetchData();
    }

    /**
     * @desc: 对外调用POST请求
     */
    public void fetchDataByPost(Executor executor) {
        mMethodType = RPCoreRequest.METHOD_POST;
        mExecutor = executor;
        fetchData();
    }

    /**
     * @desc: 对外调用DELETE请求
     */
    public void fetchDataByDelete(Executor executor) {
        mMethodType = RPCoreRequest.METHOD_DELETE;
        mExecutor = executor;
        fetchData();
    }

    /**
     * Builds the request from preExecute(), attaches the verb-specific body and enqueues it. A
     * build failure is reported through the executor instead of being thrown.
     */
    private void fetchData() {
        Request.Builder requestBuilder = preExecute();

        // A POST without a body of its own sends an empty one, so it stays the POST it is signed as.
        if (mMethodType.equals(RPCoreRequest.METHOD_POST)) {
            requestBuilder.post(postBody() != null ? postBody() : RequestBody.create(null, new byte[0]));
        }

        if (mMethodType.equals(RPCoreRequest.METHOD_DELETE)) {
            // OkHttp's delete() without arguments sends an empty body.
            requestBuilder.delete();
        }

        Request request;
        try {
            // build() throws IllegalStateException when no URL was set, which happens when
            // preExecute() could not parse the address; that case is reported as HTTP_CODE_ERROR.
            request = requestBuilder.build();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
            mExecutor.error(e.getMessage(), HTTP_CODE_ERROR);
            return;
        }

        // enqueue() runs the call on OkHttp's dispatcher threads, so both callbacks below reach
        // the executor off the Android main thread.
        getOKHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // ConnectException is reported with the timeout code, like SocketTimeoutException.
                // UnknownHostException gets its own code, and any other IOException gets
                // HTTP_CODE_ERROR.
                if (e instanceof ConnectException) {
                    mExecutor.error(e.getMessage(), HTTP_CODE_TIMEOUT_ERROR);
                } else if (e instanceof SocketTimeoutException) {
                    mExecutor.error(e.getMessage(), HTTP_CODE_TIMEOUT_ERROR);
                } else if (e instanceof UnknownHostException) {
                    mExecutor.error(e.getMessage(), HTTP_CODE_UNKNOWN_HOST_ERROR);
                } else {
                    mExecutor.error(e.getMessage(), HTTP_CODE_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 更新客户端时间于服务器的差值
                RequestUtil.getDateFromHeader(response);

                // string() reads the whole body and closes it, so the body is read once here and
                // the result is reused below.
                String responseStr = response.body().string();
                int responseCode = response.code();
                LogUtil.i(TAG, "HTTP Response: " + responseStr);

                // Replies are routed by the body's outer characters rather than by the status
                // code; a JSON array goes to response() even when the status is not 2xx.
                if (responseStr.startsWith("[") && responseStr.endsWith("]")) {
                    // e.g. response is "[{...}]", for all data
                    mExecutor.response(responseStr, response.code());
                } else if (responseStr.startsWith("{") && responseStr.endsWith("}")) {
                    // e.g. response is "{...}", for single data
                    ErrorEntity errorEntity = GsonUtil.fromJson(responseStr, ErrorEntity.class);
                    // An object counts as a server error only when it parses and both type and
                    // code are non-empty. For example, {"type":"x","code":"y","message":"m"} calls
                    // error("m", HTTP_CODE_ERROR), while {"id":1} is passed on as data.
                    if (errorEntity != null && StringUtil.isStringValid(errorEntity.getType())
                            && StringUtil.isStringValid(errorEntity.getCode())) {

                        if ("device_limit_exceeded".equals(errorEntity.getSubcode())) {
                            // The limit arrives as the entity's string value, so Integer.parseInt
                            // needs a decimal integer there. The limit is recorded before the
                            // error is reported.
                            LoginActivity.setDeviceLimitation(Integer.parseInt(errorEntity.getValue()));
                        }

                        mExecutor.error(errorEntity.getMessage(), HTTP_CODE_ERROR);
                    } else {
                        mExecutor.response(responseStr, responseCode);
                    }
                } else {
                    // 获取请求码
                    if (responseCode >= 200 && responseCode < 300) {
                        mExecutor.response(responseStr, responseCode);
                    } else {
                        // A non-JSON body with a non-2xx status, such as a plain-text error page,
                        // is passed whole as the error message.
                        mExecutor.error(responseStr, HTTP_CODE_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Extra headers from the subclass; null or empty adds none. They are appended after the
     * defaults, and builder.header() replaces earlier values, so a header named like a default,
     * such as "Date", overrides it.
     */
    public abstract List<Pair> preHeaders();

    /**
     * @desc: 内容的返回: 是一个字符串类型，再根据具体的对象自定义执行返回即可.
     */
    public String fetchDataGetResponse() throws IOException {
        // Blocking GET: call.execute() runs on the caller's thread, so this must not be called on
        // the Android main thread. It returns the raw body whatever the status, returns null when
        // the request cannot be built, and lets network IOExceptions propagate.
        String data = null;
        mMethodType = RPCoreRequest.METHOD_GET;

        Request.Builder requestBuilder = preExecute();

        if (mMethodType.equals(RPCoreRequest.METHOD_POST) && postBody() != null) {
            requestBuilder.post(postBody());
        }

        try {
            Request request = requestBuilder.build();

            Call call = getOKHttpClient().newCall(request);
            Response response = call.execute();
            // 更新客户端时间于服务器的差值
            RequestUtil.getDateFromHeader(response);
            data = response.body().string();

            // 打印相关数据
            LogUtil.i(TAG, "Response: " + data);

        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return data;
    }

    public String fetchDataPostResponse() throws IOException {
        // Same contract as the blocking GET, but the request is signed and sent as POST, with an
        // empty body when postBody() is null.
        String data = null;
        mMethodType = RPCoreRequest.METHOD_POST;

        Request.Builder requestBuilder = preExecute();
        if (mMethodType.equals(RPCoreRequest.METHOD_POST)) {
            requestBuilder.post(postBody() != null ? postBody() : RequestBody.create(null, new byte[0]));
        }

        try {
            Request request = requestBuilder.build();

            Call call = getOKHttpClient().newCall(request);
            Response response = call.execute();
            // 更新客户端时间于服务器的差值
            RequestUtil.getDateFromHeader(response);
            data = response.body().string();

            // 打印相关数据
            LogUtil.i(TAG, "Response: " + data);

        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return data;
    }

    public String fetchDataDeleteResponse() throws IOException {
        // Blocking DELETE. As with the other blocking methods, the body is returned as-is, so
        // callers must detect error JSON themselves.
        String data = null;
        mMethodType = RPCoreRequest.METHOD_DELETE;

        Request.Builder requestBuilder = preExecute();

        requestBuilder.delete();

        try {
            Request request = requestBuilder.build();

            Call call = getOKHttpClient().newCall(request);
            Response response = call.execute();
            // 更新客户端时间于服务器的差值
            RequestUtil.getDateFromHeader(response);
            data = response.body().string();

            // 打印相关数据
            LogUtil.i(TAG, "Response: " + data);

        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return data;
    }

    /**
     * @desc: 构建通用请求体, 通用的Header
     */
    protected Request.Builder preExecute() {
        // Called after the verb is set because the signature built inside depends on mMethodType
        // and query(). defaultHeaders() returns a fresh list, so appending to it here affects only
        // this request.
        List<Pair> headers = preHeaders();
        List<Pair> defaultHeaders = defaultHeaders();

        // 如果有特别指定的Headers则添加到Request中
        if (headers != null && headers.size() > 0) {
            defaultHeaders.addAll(headers);
        }

        String httpURL;
        if (StringUtil.isStringValid(customizedURL())) {
            httpURL = customizedURL();
        } else {
            httpURL = serverHost().getSchema() + serverHost().getHostUrl() + nameSuffix()
                    + baseURL();
        }

        if (StringUtil.isStringValid(query())) {
            httpURL = httpURL + "?" + query();
        }

        Request.Builder builder = new Request.Builder();

        for (Pair pair : defaultHeaders) {
            builder.header(pair.getKey(), pair.getValue());
            // 授权相关的Header不打印其值
            String logValue = pair.getKey() != null && pair.getKey().toLowerCase().contains("authorization")
                    ? "***" : pair.getValue();
            LogUtil.i(TAG, pair.getKey() + " : " + logValue);
        }

        LogUtil.i(TAG, "httpURL: " + httpURL);

        // HttpUrl.parse returns null for a string it cannot parse. The fallback below then logs
        // the exception and leaves the builder without a URL, so build() fails later.
        HttpUrl url = HttpUrl.parse(httpURL);
        if (url != null) {
            builder.url(url);
        } else {
            // URL里含有非URL字符时会抛出异常IllegalArgumentException
            try {
                builder.url(httpURL);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }
        return builder;
    }

    /**
     * @desc 公共Headers在这里添加
     */
    public List<Pair> defaultHeaders() {
        // Headers are added in this order: Authorization, User-Agent, X-RPC-CLIENT-VERSION,
        // X-RPC-AUTHORIZATION, Date.
        List<Pair> defaultHeaders = new ArrayList<>();

        String authToken;

        // A logged-in user sends getAuthorizationToken(); otherwise getAuthorization() is used.
        if (UserManager.getInstance().getUser() != null) {
            authToken = Authorization.getInstance().getAuthorizationToken();
        } else {
            authToken = Authorization.getInstance().getAuthorization();
        }

        String networkType = NetworkManager.getInstance().getNetworkType();
        // One timestamp feeds both the Date header and the signature, so the two always agree;
        // reading the clock twice could give values a second apart.
        String currentDate = DateUtil.formatGMTDate(RequestUtil.getCurrentCloudDate());

        if (StringUtil.isStringValid(authToken)) {
            defaultHeaders.add(new Pair("Authorization", authToken));
        } else {
            // A missing token still sends the header with an empty value, and when the token is
            // null or empty the signature leaves out the authorization line.
            defaultHeaders.add(new Pair("Authorization", ""));
        }

        // 添加 User-Agent
        defaultHeaders.add(new Pair("User-Agent",
                AppProperties.getDeviceUserAgent()));

        // 添加 X-RPC-CLIENT-VERSION
        defaultHeaders.add(new Pair("X-RPC-CLIENT-VERSION",
                RequestUtil.getClientVersionHeader()));

        // X-RPC-AUTHORIZATION: <clientID>:<tokenHash>
        String xRpcTokenAuth = createRpcTokenHash(authToken, networkType, currentDate);
        defaultHeaders.add(new Pair("X-RPC-AUTHORIZATION", xRpcTokenAuth));

        // 添加请求时间
        defaultHeaders.add(new Pair("Date", currentDate));

        return defaultHeaders;
    }

    /**
     * Signs the verb, host name, version path plus baseURL(), query, date, client ID and
     * lowercased token with the selected environment's secret via NetworkUtil.hashMac. It returns
     * the client ID, a colon and the Base64 of the MAC.
     */
    private String createRpcTokenHash(String authToken, String networkType, String currentDate) {
        String tokenHash;
        // HTTP Method[ GET | POST | DELETE ]
        String httpMethod = mMethodType;
        // 设置HTTP Date[ DATE Header中的时间]
        String httpDate = currentDate;
        // 设置Canonical Resource
        String canonicalResource = serverHost().getHostUrl();
        // 设置Canonical URI
        String canonicalUri = nameSuffix() + baseURL();
        // 设置Canonical Query
        String canonicalQuery = "";
        if (StringUtil.isStringValid(query())) {
            canonicalQuery = query();
        }

        // 设置 <clientKey>
        String tokenClientKey = CloudEnvironment.getSelectedEnvironment().getClientID();

        // 设置 Authorization Header
        String authTokenHeader;

        if (authToken == null || authToken.isEmpty()) {
            authTokenHeader = "";
        } else {
            // Only the signed copy is lowercased; the Authorization header itself keeps the
            // token's original case.
            authTokenHeader = "authorization:" + authToken.toLowerCase();
        }

        // generated string-to-sign:
        String[] ArgsStringToSign = {
                httpMethod,
                canonicalResource,
                canonicalUri,
                canonicalQuery,
                httpDate,
                tokenClientKey,
                authTokenHeader,
                null
        };
        // The order and count of these entries are part of what is signed, so changing either
        // changes every signature.
        String stringToSign = RequestUtil.formStringToSign(ArgsStringToSign);

        byte[] hashBytes = NetworkUtil.hashMac(
                stringToSign,
                CloudEnvironment.getSelectedEnvironment().getSecret());

        // NO_WRAP keeps the Base64 text on one line, as a header value requires.
        String encodedHash = Base64.encodeToString(hashBytes, Base64.NO_WRAP);

        tokenHash = tokenClientKey + ":" + encodedHash;

        return tokenHash;
    }
}
