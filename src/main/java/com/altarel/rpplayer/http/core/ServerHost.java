/*
 * Resolves a service endpoint and a server type into a host name of the form endpoint.host,
 * reached over https. createHost chooses the prod host for pro builds, and otherwise the
 * TYPE_INT_2_CN host with an "-int" endpoint. The typed constructor maps each listed TYPE_
 * constant to its host and falls back to prod; the two-string constructor accepts any host as
 * TYPE_CUSTOM.
 */
package com.altarel.rpplayer.http.core;

import com.altarel.rpplayer.config.Constants;

public class ServerHost {
    /**
     * The type codes are distinct powers of two.
     */
    public static final int TYPE_PROD = 4;
    public static final int TYPE_INT = 8;
    public static final int TYPE_INT_2 = 16;
    public static final int TYPE_DEV = 32;
    public static final int TYPE_CRR_US = 64;
    public static final int TYPE_CRR_JA = 128;
    public static final int TYPE_CUSTOM = 256;
    public static final int TYPE_INT_2_CN = 512;

    /**
     * HOST_PROD and HOST_INT2_CN hold the same host string, so the two builds differ only in the
     * endpoint's "-int" suffix.
     */
    private static final String HOST_PROD = "cn-host.example";

    private static final String HOST_INT2 = "int2.vendor.example";
    private static final String HOST_INT2_CN = "cn-host.example";
    private static final String HOST_INT = "int.vendor.example";
    private static final String HOST_CRR_US = "cloudws-app99.dev.cloud.example";
    private static final String HOST_CRR_JA = "cloudws-app99.dev.ap.cloud.example";
    private static final String HOST_CHINA_DEMO = "demo-cn.example";
    private static final String HOST_DEV = "dev.vendor.example";

    private static final String HOST_LOAD = "load.vendor.example";
    private static final String HOST_PREVIEW = "preview.vendor.example";
    private static final String HOST_TEST = "test.vendor.example";

    private String mEndPoint;
    private String mHost;
    private int mType;

    public static ServerHost createHost(String endPoint) {
        // For example, createHost("users") gives "users." + HOST_PROD in a pro build and
        // "users-int." + HOST_INT2_CN otherwise.
        if (Constants.IS_PRO_BUILD) {
            return new ServerHost(endPoint);
        } else {
            return new ServerHost(TYPE_INT_2_CN, endPoint + "-int");
        }
    }

    /**
     * @desc initial prod server host
     * @param endPoint   service endpoint, prefixed to the host
     */
    private ServerHost(String endPoint) {
        this.mType = TYPE_PROD;
        this.mHost = HOST_PROD;
        this.mEndPoint = endPoint;
    }

    /**
     * @param serverType one of the TYPE_ constants; unknown types fall back to prod
     * @param endPoint   service endpoint, prefixed to the host
     */
    public ServerHost(int serverType, String endPoint) {
        // TYPE_CUSTOM has no case here and so yields prod; a custom host needs the (endPoint,
        // host) constructor.
        switch (serverType) {
            case ServerHost.TYPE_PROD:
                this.mType = TYPE_PROD;
                this.mHost = HOST_PROD;
                break;
            case ServerHost.TYPE_INT:
                this.mType = TYPE_INT;
                this.mHost = HOST_INT;
                break;
            case ServerHost.TYPE_INT_2:
                this.mType = TYPE_INT_2;
                this.mHost = HOST_INT2;
                break;
            case ServerHost.TYPE_DEV:
                this.mType = TYPE_DEV;
                this.mHost = HOST_DEV;
                break;
            case ServerHost.TYPE_CRR_US:
                this.mType = TYPE_CRR_US;
                this.mHost = HOST_CRR_US;
                break;
            case ServerHost.TYPE_CRR_JA:
                this.mType = TYPE_CRR_JA;
                this.mHost = HOST_CRR_JA;
                break;
            case ServerHost.TYPE_INT_2_CN:
                this.mType = TYPE_INT_2_CN;
                this.mHost = HOST_INT2_CN;
                break;
            default:
                this.mType = TYPE_PROD;
                this.mHost = HOST_PROD;
                break;
        }
        this.mEndPoint = endPoint;
    }

    /**
     * The host is used as given; getHostUrl() still inserts the dot between endpoint and host.
     */
    public ServerHost(String endPoint, String host) {
        this.mType = TYPE_CUSTOM;
        this.mEndPoint = endPoint;
        this.mHost = host;
    }

    public String getHostUrl() {
        // The endpoint is not checked, so a null endpoint yields "null." followed by the host.
        return mEndPoint + "." + mHost;
    }

    /**
     * @return String HTTP schema
     */
    public String getSchema() {
        // The schema already includes "://", so callers put it directly in front of getHostUrl().
        return "https://";
    }
}
