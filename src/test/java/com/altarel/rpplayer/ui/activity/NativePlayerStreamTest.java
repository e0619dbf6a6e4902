/*
 * Starts NativePlayerActivity for PC and cloud videos the way the list screens do, then checks the
 * URL and title the player ends up with. setUp makes the network Wi-Fi, clears the DLNAManager
 * singleton, routes DLNABrowserService binds to a fresh service and creates a host activity for
 * the list fragments. The PC tests run a PcServer for the same account the phone signs in with,
 * and they fetch its list through MediaInfoRequest before starting the player. The cloud test runs
 * a CloudServer on an edited copy of its data file. Starts are read from the host's recorded
 * intents and errors from ShadowDialog.
 */
package com.altarel.rpplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.dlnacast.DLNABrowserService;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.http.action.cloud.CloudMediaInfoRequest;
import com.altarel.rpplayer.http.action.device.MediaInfoRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.util.GsonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;
import pc.PcServer;

/**
 * PC and cloud videos play from the URLs the stand-ins resolve, a PC list that left its screen
 * starts no player, and an unreachable PC shows the code's error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerStreamTest {

    /**
     * Hosts attached fragments and records the activities they start.
     */
    private FragmentActivity mHost;

    @Before
    public void setUp() throws Exception {
        // 60 s of duration and no preparation delay for every source, so playback begins as soon
        // as the activity is set up.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // on Wi-Fi: Robolectric's default network is mobile data, which asks before streaming
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Context app = RuntimeEnvironment.getApplication();
        EventTracker.open(app);
        // Clears the cached manager by reflection, so getInstance builds one bound to this test's
        // service.
        Field manager = DLNAManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        Intent upnp = new Intent(app, DLNABrowserService.class);
        // The created service's onBind result is returned to any bind with this intent.
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(upnp,
                new ComponentName(app, DLNABrowserService.class),
                Robolectric.buildService(DLNABrowserService.class).create().get().onBind(upnp));
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        MediaPlayerService.setMediaPlayer(null);
        UserManager.getInstance().logout();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, including delayed
     * posts that a plain idle would leave waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Fragment> T attach(T fragment) {
        // commitNow attaches synchronously, so the fragment has its host before the player is
        // started from it.
        mHost.getSupportFragmentManager().beginTransaction().add(fragment, "list").commitNow();
        return fragment;
    }

    /**
     * A PC described as a ping reply describes it, placed at the given host and port.
     */
    private static DevicePingEntity pcAt(String ip) {
        DevicePingEntity pc = GsonUtil.fromJson("{\"instance_id\":\"pc-x\",\"instance_name\":\"Study PC\",\"version\":\"2.5\"}", DevicePingEntity.class);
        pc.setInstanceIp(ip);
        return pc;
    }

    /**
     * Both callbacks complete the future, a failure with null, so a waiter returns either way.
     */
    private static RPCoreRequest.Executor executor(CompletableFuture<String> body) {
        return new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                body.complete(result);
            }

            @Override
            public void error(String msg, int code) {
                body.complete(null);
            }
        };
    }

    /** A PC that serves the cloud account signed in on it, which is signed in on the phone too. */
    private static PcServer signedInPc() throws Exception {
        // The PC is created for account u1001, the same id the phone signs in with here.
        UserManager.getInstance().loginSuccess(GsonUtil.fromJson(
                "{\"id\":\"u1001\",\"email\":\"free@example.com\",\"token\":\"t1001\"}", UserEntity.class),
                UserManager.UserType.SIGNIN_USER);
        PcServer server = new PcServer("pc-x", "Study PC", "2.5", "u1001", null);
        server.start();
        return server;
    }

    /** The first video of the PC's list, by name, as the computer tab lists it. */
    private static DeviceMediaInfo.MediaInfo firstItem(DevicePingEntity pc) throws Exception {
        CompletableFuture<String> list = new CompletableFuture<>();
        new MediaInfoRequest(pc, RPSortType.NAME).fetchDataByGet(executor(list));
        // Waits up to 20 s for the list and returns its first result.
        return GsonUtil.fromJson(list.get(20, TimeUnit.SECONDS), DeviceMediaInfo.class).getResults().get(0);
    }

    @Test
    public void pcVideo_playsFromTheUrlThePcGives() throws Exception {
        PcServer server = signedInPc();
        try {
            DevicePingEntity pc = pcAt(server.getInterface());
            DeviceMediaInfo.MediaInfo item = firstItem(pc);
            PCVideoListFragment list = attach(new PCVideoListFragment(pc));
            NativePlayerActivity.startPCVideoPlayer(list, pc, item, 4097);
            CloudTestSupport.waitFor("player started", () -> shadowOf(mHost).peekNextStartedActivity() != null);
            Intent intent = shadowOf(mHost).getNextStartedActivity();
            // The intent already carries the PC's URL as its data, resolved before the start.
            assertTrue(intent.getDataString().startsWith("http://" + server.getInterface() + "/"));

            NativePlayerActivity a = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
            // Lets the new screen's posted and delayed work run before the title and the player
            // are checked.
            idle(100);
            assertEquals("Beach Holiday", ((TextView) a.findViewById(R.id.title)).getText().toString());
            assertTrue(MediaPlayerService.getMediaPlayer().isPlaying());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void pcVideo_listLeftBeforeTheUrlComes_startsNoPlayerButMarksPlayed() throws Exception {
        PcServer server = signedInPc();
        try {
            DevicePingEntity pc = pcAt(server.getInterface());
            // the list is no longer on a screen
            NativePlayerActivity.startPCVideoPlayer(new PCVideoListFragment(pc), pc, firstItem(pc), 4097);

            // Re-fetches the list sorted by last played on each poll; the first item getting a
            // non-zero access date shows the video was marked played.
            CloudTestSupport.waitFor("played", () -> {
                CompletableFuture<String> list = new CompletableFuture<>();
                new MediaInfoRequest(pc, RPSortType.LAST_PLAYED).fetchDataByGet(executor(list));
                return GsonUtil.fromJson(list.join(), DeviceMediaInfo.class).getResults().get(0).getAccessDate() > 0;
            });
            // The unattached fragment has no activity, and nothing was started on the host either.
            assertTrue(shadowOf(mHost).peekNextStartedActivity() == null);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void unreachablePc_showsFailedToConnectWithItsName() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket frees it again, so connecting
        // there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DevicePingEntity pc = pcAt("127.0.0.1:" + closedPort);
        DeviceMediaInfo.MediaInfo item = GsonUtil.fromJson("{\"id\":\"v1\"}", DeviceMediaInfo.MediaInfo.class);
        NativePlayerActivity.startPCVideoPlayer(attach(new PCVideoListFragment(pc)), pc, item, 4097);

        // The failure is reported through a dialog that appears asynchronously, hence the wait.
        CloudTestSupport.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is the failed_to_connect string, a space and the PC's instance name.
        assertEquals(mHost.getString(R.string.failed_to_connect) + " Study PC",
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertTrue(shadowOf(mHost).peekNextStartedActivity() == null);
    }

    @Test
    public void cloudVideo_premiumUser_playsFromTheResolvedUrlEvenWhenTheScreenOpensLate() throws Exception {
        // the stand-in's data, with a video in the premium user's cloud
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(CloudServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        // Copies the first entry of users[0].media into users[1].media; the server reads a
        // temporary copy, so the data file itself is unchanged.
        JsonArray users = data.getAsJsonArray("users");
        users.get(1).getAsJsonObject().get("media").getAsJsonArray().add(
                users.get(0).getAsJsonObject().getAsJsonArray("media").get(0));
        // The edited data is written to a temp file, and the CloudServer is started on that file.
        File dataFile = File.createTempFile("cloud-data", ".json");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        CloudServer server = new CloudServer(dataFile, null);
        server.start();
        try {
            CloudTestSupport.signIn("premium@example.com", "secret123");
            // the item as the cloud tab lists it
            CompletableFuture<String> list = new CompletableFuture<>();
            new CloudMediaInfoRequest(0, RPSortType.NAME).fetchDataByGet(executor(list));
            CloudMediaInfo.MediaItem item = GsonUtil.fromJson(list.get(20, TimeUnit.SECONDS), CloudMediaInfo.class)
                    .getResults().get(0);
            NativePlayerActivity.startCloudVideoPlayer(attach(new Fragment()), item, 4097);
            // The cloud start is read at once, with no wait, unlike the PC start.
            Intent intent = shadowOf(mHost).getNextStartedActivity();
            // the stand-in answers fast; the screen comes up only afterwards
            Thread.sleep(500);
            // Runs what the answer posted to the main thread before any player screen exists.
            idle(100);

            NativePlayerActivity a = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
            CloudTestSupport.waitFor("cloud playback", () -> MediaPlayerService.getMediaPlayer() != null
                    && MediaPlayerService.getMediaPlayer().isPlaying());
            // The source the player got is an https URL.
            assertTrue(MediaPlayerService.getSource().startsWith("https://"));
            assertEquals(item.getTitle(), ((TextView) a.findViewById(R.id.title)).getText().toString());
            // The screen that opened late stays open.
            assertFalse(a.isFinishing());
            // no pause ad for a premium user
            a.findViewById(R.id.play_pause).performClick();
            // Pausing leaves the ad layout gone.
            assertEquals(View.GONE, a.findViewById(R.id.express_ad_layout).getVisibility());
        } finally {
            server.shutdown();
        }
    }
}
