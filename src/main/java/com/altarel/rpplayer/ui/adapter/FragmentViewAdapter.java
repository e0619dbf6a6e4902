/*
 * Serves the given ChildFragment array as pager pages. The count is the array length, and each
 * position returns the same instance every time, with that fragment's own title.
 */
package com.altarel.rpplayer.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.altarel.rpplayer.ui.fragment.base.ChildFragment;

/**
 * Pages of a library tab: one ChildFragment per page, titled by the fragment.
 */
public class FragmentViewAdapter extends FragmentPagerAdapter {

    private ChildFragment[] mModels;

    public FragmentViewAdapter(FragmentManager fm, ChildFragment[] models) {
        // Only the page on screen is resumed; off-screen pages stop at STARTED, so a page's
        // onResume runs when it becomes current.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mModels = models;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the caller's instance as it is; this adapter never creates a page.
        return mModels[position];
    }

    @Override
    public int getCount() {
        return mModels.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mModels[position].getTitle();
    }
}
