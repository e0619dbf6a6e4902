/*
 * Shows the empty computer page and starts a new device sync whenever the page becomes visible to
 * a signed-in user. There are four paths: view creation, unhiding, the retry button and
 * autoRefresh. All of them end in retry, which only calls PCDeviceSyncHandler.refresh; the results
 * go through the device sync, not back to this class.
 */
package com.altarel.rpplayer.ui.fragment.pc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.ui.fragment.base.BaseOptionFragment;
import com.altarel.rpplayer.util.LogUtil;

/**
 * Computer tab while no computer of the account is found: how to get one, and a retry. Each time
 * it shows for a signed-in user it looks for the computers again; a computer the device sync finds
 * is added by ComputerFragment, which then leaves this page.
 */
public class MyComputerFragment extends BaseOptionFragment {

    private static final String TAG = "MyComputerFragment";

    @Override
    public String getIdentifier() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_computer, container, false);
        root.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Signed-out users get no sync here. The button calls retry without this check.
        if (UserManager.getInstance().isLogin()) {
            retry();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && UserManager.getInstance().isLogin()) {
            retry();
        }
    }

    /**
     * Asks for the account's computers again. The handler exists once the app is set up, so this
     * also works before the page is attached.
     */
    public void retry() {
        LogUtil.i(TAG, "looking for computers");
        PCDeviceSyncHandler.getInstance(getContext()).refresh();
    }

    @Override
    public void autoRefresh() {
        retry();
    }
}
