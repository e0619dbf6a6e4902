// Stand-in for the ADSuyi SDK's native ad info (cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo).
// The stand-in SDK serves no ads, so no instance is ever handed out.
package cn.admobiletop.adsuyi.ad.data;

public interface ADSuyiNativeAdInfo extends ADSuyiAdInfo {

    boolean isNativeExpress();
}
