/*
 * Base for fragments that each supply an identifier and share one loading dialog. The dialog is
 * built when the view is created, and it is shown or hidden only when its state differs from the
 * one asked for.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.view.dialog.RPLoadingDialog;

public abstract class BaseFragment extends Fragment {

    private RPLoadingDialog mLoadingDialog;
    public static final int REQUEST_BACKGROUND = 0x1001;

    /**
     * 获取Fragment Tag（e.g. autoMobile，因为TabLayout下的FragmentView有所不同。所以确保唯一）
     */
    public abstract String getIdentifier();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog is created in onViewCreated, so showLoadingDialog and dismissLoadingDialog do
        // nothing before then, while the field is still null.
        mLoadingDialog = new RPLoadingDialog(getActivity());
        mLoadingDialog.setMessage(getString(R.string.sync_data_to_server));
    }

    public void showLoadingDialog() {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
