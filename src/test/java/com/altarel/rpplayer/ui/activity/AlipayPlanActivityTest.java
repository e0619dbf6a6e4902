/*
 * Robolectric test that signs a free account in against a local CloudServer, opens the plans
 * screen, waits for the prices loaded from the server and then taps the annual subscribe button.
 * With no Alipay app on the device the screen must show an alert asking to install it, and the
 * plan must not be granted either on the local user or in the server's stored record. setUp opens
 * EventTracker before starting the server, and tearDown logs out before shutting it down, so no
 * signed-in user carries over into the next test.
 */
package com.altarel.rpplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cloud.CloudServer;

/**
 * The plans screen of a signed-in free user, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayPlanActivityTest {

    /**
     * Kept so the test can read the server's stored user data and shut the server down in
     * tearDown.
     */
    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        EventTracker.open(ApplicationProvider.getApplicationContext());
        mServer = CloudTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        UserManager.getInstance().logout();
        mServer.shutdown();
    }

    @Test
    public void subscribe_withoutAlipayApp_asksToInstallAlipay_andNobodyBecomesPremium() {
        CloudTestSupport.signIn("free@example.com", "secret123");
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), AlipayPlanActivity.class);
        AlipayPlanActivity activity = Robolectric.buildActivity(AlipayPlanActivity.class, intent).setup().get();
        TextView monthly = activity.findViewById(R.id.plan_monthly_price);
        // Prices arrive asynchronously, so waiting for the monthly text makes sure the plans have
        // loaded before the subscribe button is clicked.
        CloudTestSupport.waitFor("plan prices", () -> monthly.getText().toString().equals("¥18/month"));

        activity.findViewById(R.id.plan_annual_submit).performClick();
        // The alert appears after asynchronous work, so poll until Robolectric has recorded one.
        CloudTestSupport.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.install_alipay_app), shadowOf(alert).getMessage().toString());
        // Checks both sides: the client user stays free, and the server's plans array for the
        // account holds 0 entries.
        assertFalse(UserManager.getInstance().getUser().isPremium());
        assertEquals(0, mServer.data().getUser("free@example.com").getAsJsonArray("plans").size());
    }
}
