// Stand-in for the ADSuyi SDK's view helper (cn.admobiletop.adsuyi.util.ADSuyiViewUtil).
package cn.admobiletop.adsuyi.util;

import android.view.View;
import android.view.ViewGroup;

public class ADSuyiViewUtil {

    /**
     * Puts the ad view into the container, taking it out of any parent it still has.
     */
    public static void addAdViewToAdContainer(ViewGroup container, View adView) {
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }
}
