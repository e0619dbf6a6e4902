// Stand-in for the ADSuyi SDK's native express (template) ad info
// (cn.admobiletop.adsuyi.ad.data.ADSuyiNativeExpressAdInfo).
package cn.admobiletop.adsuyi.ad.data;

import android.view.View;
import android.view.ViewGroup;

public interface ADSuyiNativeExpressAdInfo extends ADSuyiNativeAdInfo {

    View getNativeExpressAdView(ViewGroup parent);

    void render(ViewGroup container);
}
