/*
 * Hosts the cloud tab and picks which child screen it shows from the login and premium state: a
 * login prompt when logged out, an upgrade prompt for users who are not premium, and the cloud
 * video list for premium users. The three children are created in loadInCreateView, and
 * onViewCreated then calls userLogin or userLogout to pick one. The video list is built lazily by
 * getVideoListFragment and dropped on logout, so the next login gets a new instance. Sort menu
 * choices go to the current child, and search text goes to the video list only while one exists.
 */
package com.altarel.rpplayer.ui.fragment.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.activity.NativePlayerActivity;
import com.altarel.rpplayer.ui.fragment.LoginFragment;
import com.altarel.rpplayer.ui.fragment.UpgradePremiumFragment;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPPopupMenu;

/**
 * Cloud Fragment
 */
public class CloudFragment extends ChildFragment {

    private static final String TAG = "CloudFragment";

    private CloudVideoListFragment mVideoListFragment;
    private LoginFragment mLoginFragment;
    private UpgradePremiumFragment mPremiumFragment;

    @Override
    public String getIdentifier() {
        return TAG;
    }

    public CloudFragment() {
        this("");
    }

    public CloudFragment(String title) {
        super(title);
    }

    @Override
    public void loadInCreateView(View v) {
        // Goes through the lazy getter, so an existing list instance is reused rather than
        // replaced.
        mVideoListFragment =  getVideoListFragment();
        mLoginFragment = new LoginFragment(R.string.login_cloud_content);
        mPremiumFragment = new UpgradePremiumFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The logout branch also clears any video list, so a logged-out start never keeps a stale
        // list.
        if(! UserManager.getInstance().isLogin()){
            userLogout();
        }else{
            userLogin();
        }

        // The hint is set again in onNavClicked after the super call, so it is restored after each
        // navigation click.
        mSearchView.setHint(R.string.search_in_cloud_library);
    }

    @Override
    public void onNavClicked(int navId) {
        super.onNavClicked(navId);
        mSearchView.setHint(R.string.search_in_cloud_library);
    }

    @Override
    public void clickOptionFolder(View view) {

    }

    @Override
    public void clickOptionSort(View view) {
        final TextView tvSort = ((TextView) view);
        RPPopupMenu popMenu = new RPPopupMenu(getContext(), view, R.menu.library_menu_sort);
        popMenu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // With no connection the choice is ignored: the label keeps its old text and no
                // sort is applied. Both paths return false.
                if(!NativePlayerActivity.checkConnection(getActivity())){
                    return false;
                }
                // The sort type comes from the item's displayed title through
                // StringUtil.getSortOption, not from its menu id.
                String title = item.getTitle().toString();
                tvSort.setText(item.getTitle());
                //set option for the current fragment according to the item title
                getCurrentFragment().Option2Selected(StringUtil.getSortOption(getContext(), title));
                return false;
            }
        });
        popMenu.show();
    }

    @Override
    public int getParentNavId() {
        return R.id.navigation_cloud;
    }

    @Override
    public void userLogin() {
        // Premium users see the list; everyone else gets the upgrade screen.
        if(UserManager.getInstance().getUser().isPremium()){
            switchFragment(getVideoListFragment());

        }else{
            switchFragment(mPremiumFragment);
        }
        // The getter builds the list even for users who are not premium, so tryToVisibleGoPremium
        // is called on it in both branches.
        getVideoListFragment().tryToVisibleGoPremium();
    }

    @Override
    public void userLogout() {
        // Null after an earlier logout.
        if (mVideoListFragment != null) {
            mVideoListFragment.tryToVisibleGoPremium();
        }
        // The old list is handed to removeHistory and then nulled, so getVideoListFragment builds
        // a new list at the next login.
        removeHistory(mVideoListFragment);
        mVideoListFragment = null;
        switchFragment(mLoginFragment);
    }

    private CloudVideoListFragment getVideoListFragment(){
        if(mVideoListFragment == null){
            mVideoListFragment = new CloudVideoListFragment();
        }
        return mVideoListFragment;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "cloudfragment onActivityResult");
    }

    @Override
    public void onSearchTextChanged(String query) {
        LogUtil.i(TAG, "Search: " + query);
        // Searches made while logged out are dropped, because userLogout leaves this field null.
        if(mVideoListFragment != null) {
            mVideoListFragment.search(query);
        }
    }
}
