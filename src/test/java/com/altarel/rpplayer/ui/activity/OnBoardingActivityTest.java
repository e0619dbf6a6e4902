/*
 * Walks the first run from MainActivity. MainActivity starts the onboarding first, then on later
 * resumes the first-run sign in and then the guide video, and each step is recorded in AppPref or
 * UserManager. setUp resets singletons, signs out, marks the policy accepted and reruns the
 * application's init, so each test begins as on a fresh install.
 */
package com.altarel.rpplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.StartTestSupport;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The first run: the onboarding pages, then the first-run sign in, then the guide video.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSingletons();
        UserManager.getInstance().logout();
        AppPref.setPref("rp_app_accept_policy", true);
        MyApplication.getInstance().setupInit();
    }

    /** The page the pager shows at position. */
    private static View page(OnBoardingActivity onBoarding, int position) {
        // setCurrentItem without animation plus an idle scrolls the pager at once; the pager keeps
        // neighbouring pages as children, so the shown page is the child whose left edge equals
        // the scroll offset.
        ViewPager pager = onBoarding.findViewById(R.id.onboarding_pager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page at " + position);
    }

    @Test
    public void firstRun_onboardingThenSignInThenTheGuideVideo() {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // With the policy accepted and the onboarding not yet passed, MainActivity goes straight
        // to the onboarding.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), intent.getComponent().getClassName());

        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup().get();
        // Page 1 is the guide page, showing the tutorial_page_8 text.
        View guidePage = page(onBoarding, 1);
        assertEquals(onBoarding.getString(R.string.tutorial_page_8),
                ((TextView) guidePage.findViewById(R.id.content)).getText().toString());
        guidePage.findViewById(R.id.btn_confirm).performClick();
        assertTrue(onBoarding.isFinishing());
        // Confirming finishes the onboarding and records it as passed.
        assertTrue(AppPref.getPref("rp_on_boarding_passed", false));

        // Each pause and resume lets MainActivity start the next first-run step, first the sign
        // in, flagged as first run and skippable.
        mainController.pause().resume();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("FirstRun", false));
        assertTrue(login.getBooleanExtra("Skip", false));
        assertFalse(UserManager.getInstance().isFirstLaunchAPP());

        // The next resume starts the guide video from its constant URL and clears the guide-video
        // flag.
        mainController.pause().resume();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(Constants.GUIDE_VIDEO_URL, guide.getData().toString());
        assertFalse(AppPref.getPref("rp_app_play_guide_video", true));
    }

    @Test
    public void installAccessAlreadyGiven_allowEndsTheOnboardingAtOnce() {
        // Install access is already granted, so page 0's confirm has nothing to request.
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).setCanRequestPackageInstalls(true);
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();

        page(onBoarding, 0).findViewById(R.id.btn_confirm).performClick();

        assertTrue(onBoarding.isFinishing());
        // No permission request was made before finishing.
        assertNull(shadowOf(onBoarding).getLastRequestedPermission());
    }
}
