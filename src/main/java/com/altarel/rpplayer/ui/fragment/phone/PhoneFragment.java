/*
 * Hosts the phone tab and picks its child: the video list when DeviceUtil reports the needed
 * permissions, otherwise the settings prompt, which later calls switchVideoListFragment. Search
 * text, sort picks and login or logout events are forwarded to the video list child.
 */
package com.altarel.rpplayer.ui.fragment.phone;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.fragment.base.ChildFragment;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.util.DeviceUtil;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.util.StringUtil;
import com.altarel.rpplayer.view.RPPopupMenu;

public class PhoneFragment extends ChildFragment {

    private static final String TAG = "PhoneFragment";

    private PhoneVideoListFragment mVideoListFragment;
    private OpenSettingsFragment mOpenSettingsFragment;

    /**
     * The system re-creates fragments through a public no-arg constructor; this one gives an empty
     * title.
     */
    public PhoneFragment() {
        this("");
    }

    public PhoneFragment(String title) {
        super(title);
    }

    @Override
    public String getIdentifier() {
        return TAG;
    }

    /**
     * Both children are created here, and onViewCreated, the login handlers and
     * onSearchTextChanged dereference them, so this must run first.
     */
    @Override
    public void loadInCreateView(View root) {
        mVideoListFragment = new PhoneVideoListFragment();
        mOpenSettingsFragment = new OpenSettingsFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DeviceUtil.checkPermissions(getContext())) {
            switchVideoListFragment();
        } else {
            switchFragment(mOpenSettingsFragment);
        }
    }

    @Override
    public void onNavClicked(int id) {
        super.onNavClicked(id);
        // Runs after the base handling, giving this tab its own search hint.
        mSearchView.setHint(R.string.search_in_phone_library);
    }

    @Override
    public int getParentNavId() {
        return R.id.navigation_phone;
    }

    @Override
    public void userLogin() {
        // Login and logout both just recheck the premium prompt in the list.
        mVideoListFragment.tryToVisibleGoPremium();
    }

    @Override
    public void userLogout() {
        mVideoListFragment.tryToVisibleGoPremium();
    }

    @Override
    public void clickOptionSort(View view) {
        final TextView tvSort = (TextView) view;
        RPPopupMenu popupMenu = new RPPopupMenu(getContext(), view, R.menu.library_menu_sort);
        popupMenu.setOnMenuItemClickListener(new RPPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String text = menuItem.getTitle().toString();
                tvSort.setText(menuItem.getTitle());
                // The sort type is found from the picked item's title text, so menu titles must
                // match what StringUtil.getSortOption recognizes; the choice goes to whichever
                // child is current.
                RPSortType option = StringUtil.getSortOption(PhoneFragment.this.getContext(), text);
                PhoneFragment.this.getCurrentFragment().Option2Selected(option);
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    public void clickOptionFolder(View view) {
    }

    public void switchVideoListFragment() {
        switchFragment(mVideoListFragment);
    }

    @Override
    public void onSearchTextChanged(String text) {
        LogUtil.i(TAG, "Search: " + text);
        mVideoListFragment.search(text);
    }
}
