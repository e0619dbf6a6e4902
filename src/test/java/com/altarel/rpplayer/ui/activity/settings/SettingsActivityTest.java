/*
 * Drives the settings screens under Robolectric against a local CloudServer that is started before
 * each test and shut down after it. Each screen is built with Robolectric.buildActivity. A child
 * screen is built from the intent its parent last started, so it gets the extras it would really
 * receive. Asynchronous answers are awaited by idling the main looper or by
 * CloudTestSupport.waitFor on a condition. A result a child screen sets is handed back to its
 * parent by hand.
 */
package com.altarel.rpplayer.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.http.action.cloud.PlaybackURLRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.manager.UpgradeManager;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.LogUtil;
import com.altarel.rpplayer.view.dialog.RPUpgradeDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloud.CloudServer;

/**
 * The settings screens against the cloud stand-in: the account row, sign out and account
 * deletion, the streaming quality the player's request sends, About's upgrade check, the support
 * contacts and the developer switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Reassigned in about_saysLatestWhenTheServerHasNoNewerBuild to a server on edited data, so
     * tearDown always shuts down whichever server is current.
     */
    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = CloudTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Signing out before the server stops means the next test starts signed out, whatever this
        // one did.
        UserManager.getInstance().logout();
        mServer.shutdown();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so UI updates that were posted rather than
        // applied at once are in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String subtitleOf(View row) {
        TextView subtitle = row.findViewById(R.id.settings_item_subtitle);
        // A hidden subtitle gives null, so a signed-out row (null) is told apart from a visible
        // subtitle with empty text.
        return subtitle.getVisibility() == View.VISIBLE ? subtitle.getText().toString() : null;
    }

    /** Opens the activity the given screen started last, fed with that screen's intent. */
    private static <T extends android.app.Activity> T openNext(android.app.Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once with both class names if the click started a different screen than
        // expected.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void accountRow_followsSignInAndSignOut() {
        // The screen is built before signing in, so the row has to follow the sign-in state while
        // already shown, not only when created.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = settings.findViewById(R.id.settings_accounts);
        assertNull(subtitleOf(row));

        CloudTestSupport.signIn("free@example.com", "secret123");
        // Idling lets whatever the sign-in posted reach the row before its subtitle is read.
        idle();
        assertEquals("free@example.com", subtitleOf(row));

        row.performClick();
        AccountSettingsActivity account = openNext(settings, AccountSettingsActivity.class);
        assertEquals("free@example.com", ((TextView) account.findViewById(R.id.account_email)).getText().toString());
        assertEquals("Free", ((TextView) account.findViewById(R.id.account_plan)).getText().toString());
        account.findViewById(R.id.account_sign_out).performClick();

        assertFalse(UserManager.getInstance().isLogin());
        assertTrue(account.isFinishing());
        // Sign-out is expected to finish the account screen with result 1100. Robolectric does not
        // pass that result back to the settings screen, so the next line delivers it by hand. Only
        // after that is the row expected to clear.
        assertEquals(1100, shadowOf(account).getResultCode());
        shadowOf(settings).receiveResult(new Intent(settings, AccountSettingsActivity.class), 1100, null);
        assertNull(subtitleOf(row));
    }

    @Test
    public void deleteAccount_signsOutAndTheServerForgetsTheAccount() {
        CloudTestSupport.signIn("free@example.com", "secret123");
        // The user signs in first, because this account screen is built directly rather than
        // opened from the settings row.
        AccountSettingsActivity account = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();

        account.findViewById(R.id.account_delete).performClick();
        // The delete click is expected to open a confirmation dialog, and its positive button
        // confirms the deletion.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_btn_positive).performClick();
        // The deletion completes asynchronously, so the test waits for the sign-out instead of
        // asserting right after the click.
        CloudTestSupport.waitFor("sign out", () -> !UserManager.getInstance().isLogin());

        // The server's own store has lost the user, which shows that the request reached the
        // server and did more than sign out locally.
        assertNull(mServer.data().getUser("free@example.com"));
        assertEquals(1100, shadowOf(account).getResultCode());
    }

    @Test
    public void cloudStreamingQuality_isWhatThePlaybackRequestSends() {
        // Before any quality is chosen in this test, a fresh playback request ends with
        // max_bitrate=800.
        assertTrue(new PlaybackURLRequest(new CloudMediaInfo.MediaItem()).query().endsWith("max_bitrate=800"));
        NetworkSettingsActivity network = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
        idle();
        RecyclerView cloud = network.findViewById(R.id.network_quality_cloud);
        // Three cloud qualities are expected; position 0 is High.
        assertEquals(3, cloud.getChildCount());

        cloud.getChildAt(0).performClick(); // High
        idle();

        // A new request reads back the choice the click stored: picking High gives
        // max_bitrate=4900 after delivery_type=hls.
        assertEquals("delivery_type=hls&max_bitrate=4900", new PlaybackURLRequest(new CloudMediaInfo.MediaItem()).query());
        // Only the chosen row shows its check. The other rows are INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, cloud.getChildAt(0).findViewById(R.id.videoquality_ckbtn).getVisibility());
        assertEquals(View.INVISIBLE, cloud.getChildAt(2).findViewById(R.id.videoquality_ckbtn).getVisibility());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void pcStreamingQuality_aRowReusedForABitrateShowsItsSubtitle() {
        NetworkSettingsActivity network = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
        RecyclerView pc = network.findViewById(R.id.network_quality_pc);
        RecyclerView.Adapter adapter = pc.getAdapter();
        // one holder shows Original (no subtitle), then is recycled for High
        RecyclerView.ViewHolder holder = adapter.createViewHolder(pc, 0);
        adapter.bindViewHolder(holder, 0);
        // The holder is created and bound by hand, so one holder is bound to row 0 and then to row
        // 1. Binding row 1 must make the subtitle visible again after row 0 hid it; a bind that
        // only ever hides it would leave High showing no kbps text.
        adapter.bindViewHolder(holder, 1);

        TextView description = holder.itemView.findViewById(R.id.videoquality_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("Up to 2500 kbps", description.getText().toString());
    }

    @Test
    public void about_showsTheVersion_andOffersTheNewerBuild() {
        AboutSettingActivity about = Robolectric.buildActivity(AboutSettingActivity.class).setup().get();
        assertEquals("1.16", ((TextView) about.findViewById(R.id.settings_about_version_content)).getText().toString());

        about.findViewById(R.id.settings_checking_upgrade).performClick();
        // The check answers asynchronously. The test waits until the latest dialog is an
        // RPUpgradeDialog, which needs the default server data to offer a newer build.
        CloudTestSupport.waitFor("upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof RPUpgradeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void about_leftBeforeTheCheckAnswers_showsNothing() {
        AboutSettingActivity about = Robolectric.buildActivity(AboutSettingActivity.class).setup().get();
        about.findViewById(R.id.settings_checking_upgrade).performClick();
        // Finishing right after the click makes the check's answer arrive for a screen that is
        // already finishing.
        about.finish();

        // A finished screen shows nothing, so the test learns the answer has arrived by reading
        // the fields of UpgradeManager's mInstance through reflection.
        Object manager = ReflectionHelpers.getStaticField(UpgradeManager.class, "mInstance");
        CloudTestSupport.waitFor("the check's answer", () -> ReflectionHelpers.getField(manager, "mUpgradeEntity") != null);
        // Once the answer is in, a further 300 ms passes so that any dialog posted in response has
        // time to appear before the test asserts that none did.
        long end = System.currentTimeMillis() + 300;
        CloudTestSupport.waitFor("a moment", () -> System.currentTimeMillis() > end);
        assertFalse(ShadowDialog.getLatestDialog() instanceof RPUpgradeDialog);
    }

    @Test
    public void about_saysLatestWhenTheServerHasNoNewerBuild() throws Exception {
        // Shuts the running server down and starts another on a temporary copy of the default
        // data, with the upgrade entry's version_code set to 60. mServer now points to the new
        // server, so tearDown stops it.
        mServer.shutdown();
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                new File(CloudServer.DEFAULT_DATA_FILE).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        data.getAsJsonObject("cdn").getAsJsonObject("upgrade.json").addProperty("version_code", 60);
        File file = File.createTempFile("cloud-data", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        mServer = new CloudServer(file, null);
        mServer.start();

        AboutSettingActivity about = Robolectric.buildActivity(AboutSettingActivity.class).setup().get();
        about.findViewById(R.id.settings_checking_upgrade).performClick();
        String latest = about.getString(R.string.checking_upgrade_latest);
        // The expected text comes from the app's string resource, so the test follows the app's
        // wording rather than a copied literal.
        CloudTestSupport.waitFor("latest toast", () -> latest.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void technicalSupport_listsTheServersContacts() {
        TechnicalSupportActivity support = Robolectric.buildActivity(TechnicalSupportActivity.class).setup().get();
        RecyclerView list = support.findViewById(R.id.recycler_view);
        // The contacts come from the server, so the test waits until both rows are laid out before
        // reading them.
        CloudTestSupport.waitFor("contacts", () -> list.getChildCount() == 2);

        assertEquals("WeChat: scan to chat with support",
                ((TextView) list.getChildAt(0).findViewById(R.id.item_description)).getText().toString());
        assertEquals("QQ group: 123456789",
                ((TextView) list.getChildAt(1).findViewById(R.id.item_description)).getText().toString());
    }

    @Test
    public void developerMode_switchesDebugOff() {
        // With app.debug set before the screen is built, the developer row is expected to be
        // visible.
        AppPref.setPref("app.debug", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = settings.findViewById(R.id.settings_developer);
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        DeveloperModeActivity developer = openNext(settings, DeveloperModeActivity.class);
        // Tapping the debug switch is expected to turn LogUtil's debug output off and to set
        // result 1200 on the developer screen.
        developer.findViewById(R.id.developer_debug).performClick();

        assertFalse(LogUtil.isEnableDebug());
        assertEquals(1200, shadowOf(developer).getResultCode());
    }
}
