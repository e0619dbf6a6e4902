// Stand-in for the ADSuyi SDK's banner ad loader (cn.admobiletop.adsuyi.ad.ADSuyiBannerAd).
// No ad service is behind it: every load answers "no ad" through the listener's
// onAdFailed, on the main thread. Nothing is ever put into the container.
package cn.admobiletop.adsuyi.ad;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiBannerAdListener;

public class ADSuyiBannerAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ADSuyiBannerAdListener mListener;

    public ADSuyiBannerAd(Fragment fragment, ViewGroup container) {
    }

    // No ad is ever shown, so there is nothing to refresh.
    public void setAutoRefreshInterval(int seconds) {
    }

    public void setOnlySupportPlatform(String platform) {
    }

    public void setListener(ADSuyiBannerAdListener listener) {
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
