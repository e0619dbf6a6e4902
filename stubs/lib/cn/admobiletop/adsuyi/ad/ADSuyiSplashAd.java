// Stand-in for the ADSuyi SDK's splash ad loader (cn.admobiletop.adsuyi.ad.ADSuyiSplashAd).
// No ad service is behind it: every load answers "no ad" through the listener's
// onAdFailed, on the main thread. Nothing is ever put into the container.
package cn.admobiletop.adsuyi.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiSplashAdListener;

public class ADSuyiSplashAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ADSuyiSplashAdListener mListener;

    public ADSuyiSplashAd(Activity activity, ViewGroup container) {
    }

    public void setOnlySupportPlatform(String platform) {
    }

    public void setListener(ADSuyiSplashAdListener listener) {
        mListener = listener;
    }

    /**
     * posId is ignored here, whereas the SDK uses it to pick the ad slot it requests.
     */
    public void loadAd(String posId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // released in the meantime: nobody waits for the answer
                if (mListener != null) {
                    mListener.onAdFailed(new ADSuyiError(ADSuyiNativeAd.ERROR_NO_AD, "no ad"));
                }
            }
        });
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
