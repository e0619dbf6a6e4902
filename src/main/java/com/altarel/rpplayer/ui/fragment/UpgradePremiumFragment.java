/*
 * Shows the upgrade page and opens the plan screen with the FROM_CLOUD entry point. When that
 * screen returns, the fragment rechecks the user from UserManager instead of reading the result.
 * If the user is now Premium, it asks its parent tab to switch to its content.
 */
package com.altarel.rpplayer.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.AlipayPlanActivity;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.util.LogUtil;

/**
 * Cloud tab for a signed-in user without Premium: it leads to the plans.
 */
public class UpgradePremiumFragment extends BaseOptionFragment {

    private static final String TAG = "UpgradePremiumFragment";

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_upgrade_premium, container, false);
        root.findViewById(R.id.btn_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlipayPlanActivity.startActivity(UpgradePremiumFragment.this, AlipayPlanActivity.FROM_CLOUD);
            }
        });
        return root;
    }

    /**
     * Back from the plans: a user who is Premium now gets the tab's content.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request or result code is accepted; only the user state decides, so this also passes
        // if the user became Premium some other way. getUser is read only after isLogin is true.
        // The parent must be a ChildFragment, otherwise nothing happens.
        if (UserManager.getInstance().isLogin() && UserManager.getInstance().getUser().isPremium()
                && getParentFragment() instanceof ChildFragment) {
            LogUtil.i(TAG, "premium now");
            ((ChildFragment) getParentFragment()).userLogin();
        }
    }
}
