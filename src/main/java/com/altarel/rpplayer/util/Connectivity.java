/*
 * Reads the active network from ConnectivityManager and answers whether it is connected, whether
 * it is Wi-Fi or mobile, and which speed family it belongs to. getNetworkTypeFamily(Context) reads
 * the type and subtype of the active network and hands them to the int overload, which maps them
 * to a NetworkTypeFamily. Each family carries fixed download and upload figures from the constants
 * below.
 */
package com.altarel.rpplayer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity Utility
 *
 */
public class Connectivity {

    /**
     * Type_Unknown has the same figures as Type_3G, so an unclassified network is estimated like
     * 3G.
     */
    public enum NetworkTypeFamily {
        Type_3G(DOWNLOAD_SPEED_3G, UPLOAD_SPEED_3G),
        Type_4G(DOWNLOAD_SPEED_4G, UPLOAD_SPEED_4G),
        Type_WiFi(DOWNLOAD_SPEED_WIFI, UPLOAD_SPEED_WIFI),
        Type_Unknown(DOWNLOAD_SPEED_UNKNWON, UPLOAD_SPEED_UNKNWON);

        private final long downloadSpeed;
        private final long uploadSpeed;

        /**
         * Arguments come in download, upload order, as in the constant list above.
         */
        NetworkTypeFamily(long download, long upload) {
            this.uploadSpeed = upload;
            this.downloadSpeed = download;
        }

        public long getDownloadSpeed() { return this.downloadSpeed; }

        public long getUploadSpeed() { return this.uploadSpeed; }
    }

    /**
     * These are compile-time constants, so the enum constants above can use them although they are
     * declared later; for example 200 * 1024 = 204800.
     */
    private static final long DOWNLOAD_SPEED_3G = 200 * 1024;
    private static final long UPLOAD_SPEED_3G = 100 * 1024;

    private static final long DOWNLOAD_SPEED_4G = 400 * 1024;
    private static final long UPLOAD_SPEED_4G = 300 * 1024;

    private static final long DOWNLOAD_SPEED_WIFI = 800 * 1024;
    private static final long UPLOAD_SPEED_WIFI = 400 * 1024;

    private static final long DOWNLOAD_SPEED_UNKNWON = 200 * 1024;
    private static final long UPLOAD_SPEED_UNKNWON = 100 * 1024;

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which is why every
        // caller below checks for null.
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Check if there is any connectivity
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected());
    }

    /**
     * Check if there is any connectivity to a Wifi network
     */
    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Check if there is any connectivity to a mobile network
     */
    public static boolean isConnectedToMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static NetworkTypeFamily getNetworkTypeFamily(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info != null && info.isConnected()) {
            return getNetworkTypeFamily(info.getType(), info.getSubtype());
        } else {
            // A missing or disconnected network yields null rather than Type_Unknown, so callers
            // must check for null.
            return null;
        }
    }

    /**
     * Wi-Fi is checked before mobile; any other type, such as Ethernet, is Type_Unknown.
     */
    public static NetworkTypeFamily getNetworkTypeFamily(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return NetworkTypeFamily.Type_WiFi;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes are grouped here: UMTS gives Type_3G, HSDPA or LTE gives Type_4G,
            // and an unlisted subtype gives Type_Unknown.
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return NetworkTypeFamily.Type_3G;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return NetworkTypeFamily.Type_4G;
                default:
                    return NetworkTypeFamily.Type_Unknown;
            }
        } else {
            return NetworkTypeFamily.Type_Unknown;
        }
    }

}
