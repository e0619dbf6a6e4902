// Stand-in for the ADSuyi SDK's ad info type (cn.admobiletop.adsuyi.ad.data.ADSuyiAdInfo).
// The stand-in SDK serves no ads, so no instance is ever handed out.
package cn.admobiletop.adsuyi.ad.data;

public interface ADSuyiAdInfo {
}
