// Stand-in for the ADSuyi SDK's ad helper (cn.admobiletop.adsuyi.util.ADSuyiAdUtil).
package cn.admobiletop.adsuyi.util;

import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;

public class ADSuyiAdUtil {

    /**
     * The stand-in SDK hands out no ad info, so none was ever released by it. null is accepted
     * (the caller checks for null after this call) and answers false too.
     */
    public static boolean adInfoIsRelease(ADSuyiNativeAdInfo adInfo) {
        return false;
    }
}
