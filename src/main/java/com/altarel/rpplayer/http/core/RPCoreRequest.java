/*
 * Holds the shared HTTP constants, the Executor callback contract and a per-instance OkHttpClient
 * whose timeouts come from overridable getters. Subclasses send their calls through
 * getOKHttpClient() and report results to an Executor.
 */
package com.altarel.rpplayer.http.core;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class RPCoreRequest {

    // 读取超时时间为3秒
    public static final int HTTP_CLIENT_READ_TIME_OUT = 3 * 1000;
    /**
     * Connect timeout of 15 s, which is also used as the write timeout; the 30 s call timeout caps
     * the whole call.
     */
    public static final int HTTP_CLIENT_CONNECTION_TIME_OUT = 15 * 1000;
    public static final int HTTP_CLIENT_CALL_TIME_OUT = 30 * 1000;

    // METHOD
    protected static final String METHOD_GET = "GET";
    protected static final String METHOD_POST = "POST";
    protected static final String METHOD_DELETE = "DELETE";

    // 错误码
    public static final int HTTP_CODE_ERROR = -10001;
    public static final int HTTP_CODE_TIMEOUT_ERROR = -10002;
    public static final int HTTP_CODE_UNKNOWN_HOST_ERROR = -10003;
    public static final int HTTP_UNAUTHORIZED_ERROR = -10838;
    public static final int HTTP_CODE_UNSUPPORTED_VIDEO_ERROR = 412;

    public static final int TIME_OUT_20S  = 20 * 1000;

    /**
     * Built in a field initializer, so the timeout getters run inside this class's constructor. A
     * subclass override therefore runs before the subclass's own fields are set and must not
     * depend on them.
     */
    private OkHttpClient mOKHttpClient = new OkHttpClient()
            .newBuilder()
            .dispatcher(RPDispatcher.getInstance().getDispatcher())
            .connectTimeout(getHttpClientConnectionTimeOut(), TimeUnit.MILLISECONDS)
            .callTimeout(getHttpClientCallTimeOut(), TimeUnit.MILLISECONDS)
            .readTimeout(getHttpClientReadTimeOut(), TimeUnit.MILLISECONDS)
            .writeTimeout(getHttpClientConnectionTimeOut(), TimeUnit.MILLISECONDS)
            .build();

    /**
     * response() carries data along with the HTTP status. In the shown callers, error() always
     * gets one of the negative local codes, never the HTTP status.
     */
    public interface Executor {
        void response(String result, int code);
        void error(String msg, int code);
    }

    /**
     * Asynchronous GET; the result goes to the executor.
     */
    public abstract void fetchDataByGet(Executor executor);

    public OkHttpClient getOKHttpClient() {
        return mOKHttpClient;
    }

    public int getHttpClientConnectionTimeOut() {
        return HTTP_CLIENT_CONNECTION_TIME_OUT;
    }

    public int getHttpClientCallTimeOut() {
        return HTTP_CLIENT_CALL_TIME_OUT;
    }

    public int getHttpClientReadTimeOut() {
        return HTTP_CLIENT_READ_TIME_OUT;
    }
}
