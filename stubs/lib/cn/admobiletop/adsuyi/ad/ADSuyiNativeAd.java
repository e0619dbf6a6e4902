// Stand-in for the ADSuyi SDK's native ad loader (cn.admobiletop.adsuyi.ad.ADSuyiNativeAd).
// No ad service is behind it: every load answers "no ad" through the listener's
// onAdFailed, on the main thread. onAdReceive is never called.
package cn.admobiletop.adsuyi.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiNativeAdListener;

public class ADSuyiNativeAd {

    // error code of the "no ad" answer, shared with ADSuyiBannerAd
    static final int ERROR_NO_AD = -1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ADSuyiNativeAdListener mListener;

    public ADSuyiNativeAd(Activity activity) {
    }

    public void setLocalExtraParams(ADSuyiExtraParams params) {
    }

    public void setOnlySupportPlatform(String platform) {
    }

    public void setListener(ADSuyiNativeAdListener listener) {
        mListener = listener;
    }

    /**
     * posId and count are ignored here, whereas the SDK requests up to count ads for that slot.
     */
    public void loadAd(String posId, int count) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // released in the meantime: nobody waits for the answer
                if (mListener != null) {
                    mListener.onAdFailed(new ADSuyiError(ERROR_NO_AD, "no ad"));
                }
            }
        });
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
