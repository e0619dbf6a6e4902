// Stand-in for the ADSuyi SDK's native ad style (cn.admobiletop.adsuyi.ad.entity.ADSuyiAdNativeStyle).
// The stand-in SDK loads no ads, so the style is not kept.
package cn.admobiletop.adsuyi.ad.entity;

public class ADSuyiAdNativeStyle {

    public ADSuyiAdNativeStyle(int width) {
    }
}
