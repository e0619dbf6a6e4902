/*
 * Adds no-op hooks to BaseFragment that subclasses may override, and manages a "go premium" button
 * and a banner ad according to the user's membership. Each time the view is created,
 * tryToVisibleGoPremium checks login and membership. It then posts a task to the main queue that
 * either shows the button and ad container and loads a banner for non-members, or hides both for
 * members. The suyiBannerAd field holds the current banner. It is released before a new one is
 * made, when the banner is closed, and when the view is destroyed.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.admobiletop.adsuyi.ad.ADSuyiBannerAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiAdInfo;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiBannerAdListener;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.AlipayPlanActivity;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.util.DialogUtil;
import com.altarel.rpplayer.util.DispatchQueue;
import com.altarel.rpplayer.util.LogUtil;

public abstract class BaseOptionFragment extends BaseFragment {

    /**
     * Holds at most one live banner. It is null when none is loaded and after unloadBannerAd.
     */
    private ADSuyiBannerAd suyiBannerAd = null;


    /**
     * Default no-op hooks. Callers can invoke any of them on any option fragment, and only
     * subclasses that override a hook react to it.
     */
    public void updateItem(String identifier, String value) {}
    // 搜索
    public void search(String key) {}

    public void setData(Object data) {}

    public void loadSearchKeyword(String key) {}

    public void switchToFolderMode() {}
    public void switchToVideoListMode() {}

    public boolean isFolderView() { return false; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tryToVisibleGoPremium();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner lives in this view's container; the next view loads its own.
        unloadBannerAd();
    }

    public void tryToVisibleGoPremium() {
        // Members are logged-in users whose account is premium or hasPlusAndExpress. Everyone
        // else, including logged-out users, gets the button and the ad.
        if (UserManager.getInstance().isLogin() && (UserManager.getInstance().getUser().isPremium() || UserManager.getInstance().getUser().hasPlusAndExpress())) {
            visibleGoPremium(false);
        } else {
            visibleGoPremium(true);
        }
    }

    private void visibleGoPremium(final boolean visible) {
        // The work runs on the main queue because it touches views. getView() is checked inside
        // the task because the view may be gone by the time the task runs.
        DispatchQueue.Main.async(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                TextView goPremiumView = getView().findViewById(R.id.go_premium);
                if (goPremiumView == null) {
                    return;
                }

                // The click listener is set again on every call and replaces the earlier one.
                goPremiumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlipayPlanActivity.startActivity(getActivity(), 2);
                    }
                });

                if (visible) {
                    goPremiumView.setVisibility(View.VISIBLE);
                } else {
                    goPremiumView.setVisibility(View.GONE);
                }
                FrameLayout myBannerContainer = getView().findViewById(R.id.ad_banner_container);
                if (myBannerContainer != null) {
                    if (visible) {
                        myBannerContainer.setVisibility(View.VISIBLE);
                        // Every call that shows the container creates a fresh banner, because
                        // loadBannerAd releases any earlier one first.
                        loadBannerAd(myBannerContainer);
                    } else {
                        myBannerContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void loadBannerAd(FrameLayout flContainer) {
        UserEntity userEntity = UserManager.getInstance().getUser();
        // Membership is checked again here from the user entity itself. A null user counts as a
        // non-member, so a banner still loads.
        if (userEntity == null || (!userEntity.isPremium() && !userEntity.hasPlusAndExpress())) {
            // The identifier is captured once, so the listener logs under the identifier in effect
            // when this banner was loaded.
            final String myIdentifier = getIdentifier();

            // 先释放上一个横幅广告，再创建横幅广告对象
            unloadBannerAd();
            suyiBannerAd = new ADSuyiBannerAd(BaseOptionFragment.this, flContainer);

            //设置刷新间隔
            suyiBannerAd.setAutoRefreshInterval(Constants.BANNER_AD_AUTO_REFRESH_INTERVAL);
            //设置指定广告平台加载广告
            suyiBannerAd.setOnlySupportPlatform(Constants.BANNER_AD_ONLY_SUPPORT_PLATFORM);

            //设置监听器
            suyiBannerAd.setListener(new ADSuyiBannerAdListener() {
                @Override
                public void onAdReceive(ADSuyiAdInfo adInfo) {
                    //广告接收成功
                    LogUtil.d(myIdentifier, "onAdReceive...");
                    // Removes the container's foreground drawable once an ad arrives, so it no
                    // longer draws over the ad.
                    flContainer.setForeground(null);
                }

                @Override
                public void onAdExpose(ADSuyiAdInfo adInfo) {
                    //广告曝光成功
                    LogUtil.d(myIdentifier, "onAdExpose...");
                }

                @Override
                public void onAdClick(ADSuyiAdInfo adInfo) {
                    //广告点击
                    LogUtil.d(myIdentifier, "onAdClick...");
                }

                @Override
                public void onAdClose(ADSuyiAdInfo adInfo) {
                    //广告已经关闭
                    LogUtil.d(myIdentifier, "onAdClose...");

                    // Closing releases the closed banner and at once loads a new one into the same
                    // container, unless the user has since become a member. After that, the
                    // premium upgrade dialog is shown.
                    unloadBannerAd();
                    // 重新加载
                    loadBannerAd(flContainer);

                    DialogUtil.showUpgradePremium(getActivity(),false);
                }

                @Override
                public void onAdFailed(ADSuyiError error) {
                    //广告加载失败，error 失败原因
                    LogUtil.d(myIdentifier, "11onAdFailed..." + error);
                    if (error != null) {
                        String errorText = error.toString();
                        LogUtil.d(myIdentifier, "onAdFailed..." + errorText);
                    }
                }
            });

            //加载广告
            suyiBannerAd.loadAd("YOUR_BANNER_AD_POSITION_ID");
        }
    }

    /**
     * Does nothing when no banner is held. The field is nulled after release, so a repeated call
     * is a no-op.
     */
    protected void unloadBannerAd() {
        if (suyiBannerAd != null) {
            suyiBannerAd.release();
            suyiBannerAd = null ;
        }
    }

    /**
     * Default name is empty; subclasses override it to return their own.
     */
    public String getFragmentName() {
        return "";
    }

    public void autoRefresh() {}

    public void Option2Selected(RPSortType sortType) {}
}
