/*
 * Robolectric tests of the main screen against a local PC server and a local cloud server. setUp
 * clears singletons and signs out, then starts the PC server. It then starts the cloud server and
 * gives it the PC's port. It writes three backdated sample videos into storage and records the
 * accepted terms before running the app's initialisation. Each test builds the activity and drives
 * its views by id. It idles the main looper so posted work runs, and polls with
 * CloudTestSupport.waitFor for anything loaded in the background. tearDown signs out, stops both
 * servers and deletes the sample folder.
 */
package com.altarel.rpplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.StartTestSupport;
import com.altarel.rpplayer.config.AppPref;
import com.altarel.rpplayer.config.Constants;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.EmergencyManager;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.PCDeviceSyncHandler;
import com.altarel.rpplayer.ui.fragment.cloud.CloudFragment;
import com.altarel.rpplayer.view.dialog.RPCheckMarkDialog;
import com.altarel.rpplayer.view.dialog.RPEmergencyDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cloud.CloudServer;
import pc.PcServer;

/**
 * The main screen as the launcher opens it once the terms are accepted: the three libraries, their
 * sign-in pages, multi-selection, a video handed over by another app and the service notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Milliseconds in a day, kept long so that daysAgo * DAY is multiplied in long arithmetic; in
     * int, 25 days (2,160,000,000 ms) would already pass Integer.MAX_VALUE.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Both servers are started fresh in every setUp and shut down in every tearDown.
     */
    private CloudServer mCloud;
    private PcServer mPc;
    private File mRoot;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSingletons();
        UserManager.getInstance().logout();
        // The PC is named "Study PC"; that name is what the computer tab's title is later expected
        // to show.
        mPc = new PcServer("pc-instance-1001", "Study PC", "2.5", "u1001", null);
        mPc.start();
        // The PC server is started first, so its port exists when the cloud server is told about
        // it.
        mCloud = CloudTestSupport.startServer();
        mCloud.setPcPort(mPc.getPort());

        // three videos, the newest first by date: City, Beach, Birthday
        mRoot = StartTestSupport.storageRoot();
        // Ages of 1, 2 and 3 days give the date order City, Beach, Birthday, while name order is
        // Beach, Birthday, City; the two orders differ, so the sort test can tell them apart.
        sample("Movies/Beach Holiday.rmvb", 2);
        sample("Movies/City Lights.rm", 1);
        sample("Clips/Birthday Party.rmhd", 3);

        // the terms accepted, the first run behind
        AppPref.setPref("rp_app_accept_policy", true);
        AppPref.setPref("rp_on_boarding_passed", true);
        AppPref.setPref(Constants.IS_FIRST_LAUNCH, false);
        // Called last, once the servers, the files and the preferences are all in place.
        MyApplication.getInstance().setupInit();
    }

    @After
    public void tearDown() throws Exception {
        // Signing out before the servers stop keeps the user state from leaking into the next
        // test's setUp.
        UserManager.getInstance().logout();
        mCloud.shutdown();
        mPc.shutdown();
        StartTestSupport.deleteAll(mRoot);
    }

    /**
     * Writes 1024 zero bytes under the storage root and backdates the file's modification time;
     * for example, daysAgo 2 sets it to now minus 172,800,000 ms.
     */
    private void sample(String name, int daysAgo) throws Exception {
        File file = new File(mRoot, name);
        // Creates folders such as "Movies" or "Clips" on first use; later calls find them already
        // there.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1024]);
        file.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
    }

    private static MainActivity open() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // tab fragments exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View tab(MainActivity main, int navId) {
        // Tab fragments are found by the tag "nav-" plus the menu item id; a tab that was never
        // added returns null here and the call throws NullPointerException.
        return main.getSupportFragmentManager().findFragmentByTag("nav-" + navId).getView();
    }

    private static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.search_edit)).setText(text);
        // The looper is idled so the filtering posted by the text change has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneTab_listsTheSampleVideos_sortsAndSearches() {
        MainActivity main = open();
        View phone = tab(main, R.id.navigation_phone);
        // The phone list loads asynchronously, so the test polls until all three samples are
        // listed.
        CloudTestSupport.waitFor("phone videos", () -> StartTestSupport.titles(phone).size() == 3);
        assertEquals("Phone", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        assertEquals(Arrays.asList("City Lights.rm", "Beach Holiday.rmvb", "Birthday Party.rmhd"),
                StartTestSupport.titles(phone));

        main.findViewById(R.id.option_sort).performClick();
        // The popup item is picked by its visible label, so it must match the string resource
        // exactly.
        StartTestSupport.pickPopupItem(main.getString(R.string.menu_sort_name));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Beach Holiday.rmvb", "Birthday Party.rmhd", "City Lights.rm"),
                StartTestSupport.titles(phone));

        // "b" keeps "Birthday Party.rmhd" only through its capital B, so matching ignores case;
        // "City Lights.rm" has no b at all. The filtered rows stay in name order.
        search(main, "b");
        assertEquals(Arrays.asList("Beach Holiday.rmvb", "Birthday Party.rmhd"), StartTestSupport.titles(phone));

        // No title contains "zebra", so the list is empty and the empty view shows the not-found
        // text.
        search(main, "zebra");
        assertTrue(StartTestSupport.titles(phone).isEmpty());
        TextView empty = phone.findViewById(R.id.empty_text);
        assertTrue(empty.isShown());
        assertEquals(main.getString(R.string.search_result_not_found), empty.getText().toString());
    }

    @Test
    public void serviceNotice_answeredAfterTheMainScreenLeft_showsNothing() {
        EmergencyManager notice = EmergencyManager.getInstance(ApplicationProvider.getApplicationContext());
        // The request is started and the manager is exited at once, so the answer can only arrive
        // after the screen is gone.
        notice.async();
        // the main screen is destroyed before the answer comes
        notice.exit();

        // A stored message count above zero shows that the answer was handled.
        CloudTestSupport.waitFor("the notice's answer", () -> AppPref.getPref("alert.msg.count", 0L) > 0);
        // Waits a further 300 ms, so a dialog posted late by the answer would have been shown
        // before the check.
        long end = System.currentTimeMillis() + 300;
        CloudTestSupport.waitFor("a moment", () -> System.currentTimeMillis() > end);
        assertFalse(ShadowDialog.getLatestDialog() instanceof RPEmergencyDialog);
    }

    @Test
    public void computerTab_asksToSignIn_thenListsThePcVideos() {
        MainActivity main = open();
        // The tab switch is posted, so the looper is idled before the computer fragment's view is
        // read.
        main.findViewById(R.id.navigation_computer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View computer = tab(main, R.id.navigation_computer);
        TextView message = computer.findViewById(R.id.login_message);
        assertTrue(message.isShown());
        assertEquals(main.getString(R.string.login_pc_content), message.getText().toString());
        // The button only starts LoginActivity; the sign-in itself happens through the support
        // helper two steps below.
        computer.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        CloudTestSupport.signIn("free@example.com", "secret123");
        // The signed-in account's PC lists five titles, all without file extensions.
        CloudTestSupport.waitFor("PC videos", () -> StartTestSupport.titles(computer).size() == 5);
        assertTrue(StartTestSupport.titles(computer).containsAll(
                Arrays.asList("Beach Holiday", "City Lights", "Mountain Trip", "Birthday Party", "Cat and Dog")));
        assertEquals("Study PC", main.getTitleTextView().getText().toString());
    }

    /** A PC on the free account, signed in there, serving a folder of one video; it replaces one of its id. */
    private PcServer addPc(String instanceId, String name, File mediaDir, String video) throws Exception {
        // The one video this PC serves is written into its media folder first.
        Files.write(new File(mediaDir, video).toPath(), new byte[1024]);
        PcServer pc = new PcServer(instanceId, name, "2.5", "u1001", mediaDir);
        pc.start();
        JsonObject device = mCloud.data().getUser("free@example.com").getAsJsonArray("devices").get(0).getAsJsonObject();
        device.addProperty("id", instanceId);
        device.addProperty("name", name);
        // The interfaces array is replaced with a new one, so the record ends up with only this
        // server's interface.
        device.add("interfaces", new JsonArray());
        device.getAsJsonArray("interfaces").add(pc.getInterface());
        mCloud.data().putDevice("free@example.com", device);
        return pc;
    }

    private static void pickPc(MainActivity main, String name, String video) {
        // Pending UI work is idled first, so the title popup lists the current PCs.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.title_layout).performClick();
        StartTestSupport.pickPopupItem(name);
        View computer = tab(main, R.id.navigation_computer);
        // Waits until the list is exactly this PC's single video, named without its extension,
        // which shows that the page belongs to the PC that was picked.
        CloudTestSupport.waitFor(name + "'s video",
                () -> StartTestSupport.titles(computer).equals(Collections.singletonList(video)));
    }

    @Test
    public void computerTab_aPcDroppedAfterItsError_comesBackWithoutTakingAnotherPcsPlace() throws Exception {
        // Each extra PC serves its own temporary folder, removed in the finally block.
        File officeDir = Files.createTempDirectory("office").toFile();
        File laptopDir = Files.createTempDirectory("laptop").toFile();
        PcServer office = addPc("pc-instance-1002", "Office PC", officeDir, "Budget Review.mp4");
        PcServer laptop = addPc("pc-instance-1003", "Laptop", laptopDir, "Road Trip.mp4");
        // Left null until the Office PC is started again, so the finally block knows whether it
        // has a third server to stop.
        PcServer officeAgain = null;
        try {
            MainActivity main = open();
            main.findViewById(R.id.navigation_computer).performClick();
            CloudTestSupport.signIn("free@example.com", "secret123");
            // The handler's own list is polled, so changes made by later syncs are visible through
            // this reference.
            List<DevicePingEntity> pcs = PCDeviceSyncHandler.getInstance(main).getPCList();
            CloudTestSupport.waitFor("three PCs", () -> pcs.size() == 3);
            CloudTestSupport.waitFor("Study PC's videos",
                    () -> StartTestSupport.titles(tab(main, R.id.navigation_computer)).size() == 5);

            // the Office PC goes off; its list fails, and the error's OK drops it and shows the Study PC
            office.shutdown();
            main.findViewById(R.id.title_layout).performClick();
            StartTestSupport.pickPopupItem("Office PC");
            // the service notice may show meanwhile, so the error dialog is looked up by its kind
            CloudTestSupport.waitFor("error dialog", () -> ShadowDialog.getShownDialogs().stream()
                    .anyMatch(d -> d instanceof RPCheckMarkDialog && d.isShowing()));
            // Clicks OK on the first check-mark dialog still showing; dialogs of other kinds are
            // skipped.
            ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RPCheckMarkDialog && d.isShowing())
                    .findFirst().get().findViewById(R.id.dialog_btn_positive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Study PC", main.getTitleTextView().getText().toString());

            // the Office PC is back at the next device sync, and each PC keeps its own page
            officeAgain = addPc("pc-instance-1002", "Office PC", officeDir, "Budget Review.mp4");
            // The entry at index 2 is kept by reference; a sync puts new objects in the list, so a
            // different object there shows that the refresh has landed.
            DevicePingEntity laptopBefore = pcs.get(2);
            PCDeviceSyncHandler.getInstance(main).refresh();
            CloudTestSupport.waitFor("the device sync", () -> pcs.get(2) != laptopBefore);
            // Each PC is picked in turn and must show its own video, proving the returning Office
            // PC did not take the Laptop's page.
            pickPc(main, "Office PC", "Budget Review");
            pickPc(main, "Laptop", "Road Trip");
        } finally {
            // Every server started here is stopped and both folders deleted, even when an
            // assertion fails.
            office.shutdown();
            laptop.shutdown();
            if (officeAgain != null) {
                officeAgain.shutdown();
            }
            StartTestSupport.deleteAll(officeDir);
            StartTestSupport.deleteAll(laptopDir);
        }
    }

    @Test
    public void cloudTab_signIn_plansForAFreeUser_listForAPremiumUser() {
        MainActivity main = open();
        main.findViewById(R.id.navigation_cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View cloud = tab(main, R.id.navigation_cloud);
        // While signed out, the cloud tab shows the sign-in message.
        assertTrue(cloud.findViewById(R.id.login_message).isShown());

        CloudTestSupport.signIn("free@example.com", "secret123");
        // The upgrade button exists only after the plans page is inflated, so it is checked for
        // null before isShown.
        CloudTestSupport.waitFor("plans page", () -> cloud.findViewById(R.id.btn_upgrade) != null
                && cloud.findViewById(R.id.btn_upgrade).isShown());
        cloud.findViewById(R.id.btn_upgrade).performClick();
        assertEquals(AlipayPlanActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
        // a second logout of the tab (its view made again while signed out) keeps the sign-in page
        CloudFragment cloudFragment = (CloudFragment) main.getSupportFragmentManager()
                .findFragmentByTag("nav-" + R.id.navigation_cloud).getChildFragmentManager().getFragments().get(0);
        // A second logout, sent straight to the fragment after the first one has already rebuilt
        // its view, must leave the sign-in page showing.
        cloudFragment.userLogout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cloud.findViewById(R.id.login_message).isShown());

        CloudTestSupport.signIn("premium@example.com", "secret123");
        // "Harbour Lights" comes from the premium account's data on the cloud server; the list
        // view is null-checked because it appears only after sign-in.
        CloudTestSupport.waitFor("cloud list", () -> cloud.findViewById(R.id.recycler_view) != null
                && StartTestSupport.titles(cloud).contains("Harbour Lights"));
        assertFalse(cloud.findViewById(R.id.login_message).isShown());
    }

    @Test
    public void longPress_selectsWithThePhoneActions_backLeavesSelectionFirst() {
        MainActivity main = open();
        View phone = tab(main, R.id.navigation_phone);
        CloudTestSupport.waitFor("phone videos", () -> StartTestSupport.titles(phone).size() == 3);

        ((ViewGroup) phone.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.item_image).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.selection_bar).isShown());
        assertFalse(main.findViewById(R.id.title_bar).isShown());
        // The selection bar replaces the title bar; on the phone tab it offers the two upload
        // actions but no download.
        assertEquals("1 selected", ((TextView) main.findViewById(R.id.selection_count)).getText().toString());
        assertTrue(main.findViewById(R.id.action_cloud_upload).isShown());
        assertTrue(main.findViewById(R.id.action_pc_upload).isShown());
        assertFalse(main.findViewById(R.id.action_download).isShown());

        // The first back press only leaves selection mode: the activity keeps running and the
        // row's selection layout is hidden.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.selection_bar).isShown());
        assertTrue(main.findViewById(R.id.title_bar).isShown());
        assertFalse(main.isFinishing());
        assertFalse(phone.findViewById(R.id.item_selection_layout).isShown());
    }

    @Test
    public void videoFromAnotherApp_opensThePlayer() throws Exception {
        File video = new File(mRoot, "Movies/City Lights.rm");
        // An ACTION_VIEW intent carrying a file URI, aimed explicitly at MainActivity as another
        // app's hand-over would arrive.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video));
        view.setClass(ApplicationProvider.getApplicationContext(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();

        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the plain file path as its data, and the title extra is the file
        // name with its extension.
        assertEquals(video.getPath(), player.getData().toString());
        assertEquals("City Lights.rm", player.getStringExtra("title"));
    }
}
