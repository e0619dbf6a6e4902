/*
 * Robolectric tests of the launcher's consent flow, reading AppPref afterwards to see what each
 * choice stored. Declining finishes the launcher without starting anything and leaves acceptance
 * unset. Accepting stores acceptance, runs the app setup that records the install version, starts
 * MainActivity and finishes. A launcher opened with acceptance already stored and not as the task
 * root hides the consent layout and only finishes.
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

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.config.AppPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's entry: the terms consent, the splash (its ad stand-in answers "no ad") and the way on.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void declining_closesTheApp() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.consent_layout).getVisibility());

        launcher.findViewById(R.id.btn_disagree).performClick();
        // Runs work posted by the click handler before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // Reading with a default of false shows acceptance was never stored as true.
        assertFalse(AppPref.getPref("rp_app_accept_policy", false));
    }

    @Test
    public void accepting_setsTheAppUpAndOpensTheMainScreen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Before agreeing the install version is unset, so the default comes back; this makes the
        // later "1.16" check prove that agreeing wrote it.
        assertEquals("Unknown", AppPref.getPref("app.install.version", "Unknown"));

        launcher.findViewById(R.id.btn_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppPref.getPref("rp_app_accept_policy", false));
        // MyApplication.setupInit ran: it records the installed version
        assertEquals("1.16", AppPref.getPref("app.install.version", "Unknown"));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void reopenedOnTopOfTheRunningApp_onlyCloses() {
        // Acceptance is stored in advance so the consent step should not apply.
        AppPref.setPref("rp_app_accept_policy", true);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class);
        // Set on the shadow before setup() so it is already in effect while the activity runs
        // through its lifecycle.
        shadowOf(controller.get()).setIsTaskRoot(false);
        LauncherActivity launcher = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // GONE rather than VISIBLE shows the consent was skipped because acceptance was already
        // stored.
        assertEquals(View.GONE, launcher.findViewById(R.id.consent_layout).getVisibility());
        assertTrue(launcher.isFinishing());
        // Finishing without starting another activity is the whole expected behaviour in this
        // case.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
