/*
 * Builds a tabbed page whose tabs are the ChildFragment array from onCreateFragment, shown in a
 * ViewPager tied to a TabLayout. Shared folder and sort buttons sit above the tabs. The view is
 * inflated once and reused on re-entry. Button clicks and page changes go to the child at the
 * current pager position, and that child also decides whether the folder button is visible.
 */
package com.altarel.rpplayer.ui.fragment.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.adapter.FragmentViewAdapter;

public abstract class MainFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "MainFragment";

    private View mView = null;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TextView mOptionSort;
    private ImageButton mOptionFolder;
    private ChildFragment[] mModels;

    abstract public ChildFragment[] onCreateFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is detached from its old parent before reuse. onCreateFragment is not
        // called again, so mModels keeps the first set of children.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }

            Log.d(TAG, "library onCreateView reenter");
            return mView;
        }

        mView = inflater.inflate(R.layout.fragment_library, container, false);

        mTabLayout = mView.findViewById(R.id.tab_layout);
        mViewPager = mView.findViewById(R.id.view_pager);
        mOptionFolder = mView.findViewById(R.id.option_folder);
        mOptionSort = mView.findViewById(R.id.option_sort);
        mOptionFolder.setOnClickListener(this);
        mOptionSort.setOnClickListener(this);

        // Array indexes must match pager positions, because onClick and onPageSelected look
        // children up by getCurrentItem. Index 0 sets the folder button's first visibility.
        mModels = onCreateFragment();
        mViewPager.setAdapter(new FragmentViewAdapter(getChildFragmentManager(), mModels));
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(this);

        mOptionFolder.setVisibility(mModels[0].showOptionFolder() ?View.VISIBLE: View.GONE);
        return mView;
    }

    @Override
    public void onClick(View v) {
        ChildFragment fragment = mModels[mViewPager.getCurrentItem()];
        switch (v.getId()) {
            case R.id.option_folder: {
                fragment.clickOptionFolder(v);
            } break;
            case R.id.option_sort: {
                fragment.clickOptionSort(v);
            } break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // 页面切换 重置 选项 状态
    @Override
    public void onPageSelected(int position) {
        ChildFragment fragment = mModels[mViewPager.getCurrentItem()];
        mOptionFolder.setVisibility(fragment.showOptionFolder() ?View.VISIBLE: View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setLabelName(int resource) {
        // Renames the selected tab. Its view is first set to wrap-content width so the tab sizes
        // to the new text, then the text is set from the string resource.
        TabLayout.Tab t = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition());
        TabLayout.TabView tabView = t.view;
        ViewGroup.LayoutParams params = tabView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tabView.setLayoutParams(params);
        tabView.getTab().setText(resource);
    }

    public void setFolderIcon(int resource) {
        mOptionFolder.setImageResource(resource);
    }
}
