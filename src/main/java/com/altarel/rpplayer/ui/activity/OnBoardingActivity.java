/*
 * Shows the tutorial as a ViewPager of fragments. An intent flag chooses between a two-page flow
 * that starts with the permission page and a one-page flow without it. Page7Fragment and
 * Page8Fragment are created anew whenever the pager asks for an item.
 */
package com.altarel.rpplayer.ui.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.ui.fragment.tutorial.Page7Fragment;
import com.altarel.rpplayer.ui.fragment.tutorial.Page8Fragment;

/**
 * The tutorial pages in a pager; a page's buttons end the onboarding. With "bNeedAction" false
 * (help, from About) the page that asks for a permission is left out.
 */
public class OnBoardingActivity extends AppCompatActivity {

    private static final String TAG = "OnBoardingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Defaults to true, so the first-run launch from MainActivity, which sends no extra, gets
        // both pages.
        final boolean needAction = getIntent().getBooleanExtra("bNeedAction", true);
        ViewPager pager = findViewById(R.id.onboarding_pager);
        // With this behavior only the visible page reaches the resumed state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Example: with needAction, page 0 is Page7Fragment and page 1 is Page8Fragment;
                // without it, the single page 0 is Page8Fragment.
                if (needAction && position == 0) {
                    return new Page7Fragment();
                }
                return new Page8Fragment();
            }

            @Override
            public int getCount() {
                return needAction ? 2 : 1;
            }
        });
    }
}
