// Stand-in for the ADSuyi SDK's ad size (cn.admobiletop.adsuyi.ad.entity.ADSuyiAdSize).
// The stand-in SDK loads no ads, so the size is not kept.
package cn.admobiletop.adsuyi.ad.entity;

public class ADSuyiAdSize {

    public ADSuyiAdSize(int width) {
    }

    public ADSuyiAdSize(int width, int height) {
    }
}
