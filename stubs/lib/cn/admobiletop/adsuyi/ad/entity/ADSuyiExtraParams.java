// Stand-in for the ADSuyi SDK's extra load parameters (cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams).
// The stand-in SDK loads no ads, so the builder keeps none of the values.
package cn.admobiletop.adsuyi.ad.entity;

public class ADSuyiExtraParams {

    public static class Builder {

        public Builder adSize(ADSuyiAdSize adSize) {
            return this;
        }

        public Builder nativeAdMediaViewSize(ADSuyiAdSize size) {
            return this;
        }

        public Builder nativeAdPlayWithMute(boolean mute) {
            return this;
        }

        public Builder nativeStyle(ADSuyiAdNativeStyle style) {
            return this;
        }

        public ADSuyiExtraParams build() {
            return new ADSuyiExtraParams();
        }
    }
}
