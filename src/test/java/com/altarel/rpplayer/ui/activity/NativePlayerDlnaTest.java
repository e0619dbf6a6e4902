/*
 * Drives the player screen through a real cast to a DlnaRenderer started on loopback for each
 * test. setUp aims SSDP discovery at that renderer. It also rebuilds the DLNAManager singleton and
 * routes binds for DLNABrowserService to a service created here, so the TV button's picker finds
 * exactly one device. Each test opens NativePlayerActivity for a phone, PC or cloud video, waits
 * for local playback, picks the renderer, and then polls the renderer's transport state, actions
 * and URI together with the player and minibar views. tearDown undoes the global changes.
 */
package com.altarel.rpplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.StartTestSupport;
import com.altarel.rpplayer.dlnacast.DLNABrowserService;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.http.action.cloud.CloudMediaInfoRequest;
import com.altarel.rpplayer.http.action.device.MediaInfoRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.ui.fragment.pc.PCVideoListFragment;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.GsonUtil;
import com.altarel.rpplayer.view.MinibarView;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import cloud.CloudServer;
import dlna.DlnaRenderer;
import pc.PcServer;

/**
 * Casting from the player screen to the stand-in renderer on loopback: the TV button's picker, the
 * phone, PC and cloud sources, the controls, and the renderer's state on the player and the minibar.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerDlnaTest {

    private Application mContext;
    private FragmentActivity mHost;
    private DlnaRenderer mRenderer;
    /**
     * Kept so tearDown can destroy the same service whose binder every bind to DLNABrowserService
     * receives.
     */
    private ServiceController<DLNABrowserService> mService;
    /**
     * The SSDP target system property as it was before setUp, written back in tearDown.
     */
    private String mSsdpTarget;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Every source reports 60 s of duration and no preparation delay, so local playback starts
        // at once and the 20 s and 26 s seeks below fall inside the video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        // Playback and casting run as on a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        EventTracker.open(mContext);
        mRenderer = new DlnaRenderer("Living Room TV");
        mRenderer.start();
        // System properties are JVM-wide, so the old target is saved before discovery is aimed at
        // this renderer's SSDP target.
        mSsdpTarget = System.getProperty(ControlPoint.SSDP_TARGET_PROPERTY);
        System.setProperty(ControlPoint.SSDP_TARGET_PROPERTY, mRenderer.getSsdpTarget());
        // Clearing the cached manager makes DLNAManager.getInstance build a fresh one bound to
        // this test's service instead of one left from an earlier test.
        ReflectionHelpers.setStaticField(DLNAManager.class, "manager", null);
        mService = Robolectric.buildService(DLNABrowserService.class).create();
        Intent upnp = new Intent(mContext, DLNABrowserService.class);
        // Any bindService with this intent connects to the service created above, because its
        // onBind result is returned as the binder.
        shadowOf(mContext).setComponentNameAndServiceForBindServiceForIntent(upnp,
                new ComponentName(mContext, DLNABrowserService.class), mService.get().onBind(upnp));
        // Hosts the list fragments; the player intents they start are recorded on this activity
        // and read back with getNextStartedActivity.
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The cast player exists only after a renderer was picked, so the test that closes the
        // picker reaches here without one.
        if (DLNAManager.getInstance().getPlayer() != null) {
            DLNAManager.getInstance().getPlayer().destroy();
        }
        mService.destroy();
        mRenderer.stop();
        System.setProperty(ControlPoint.SSDP_TARGET_PROPERTY, mSsdpTarget);
        MediaPlayerService.setMediaPlayer(null);
        UserManager.getInstance().logout();
        StartTestSupport.resetSingletons();
    }

    /**
     * Idling the main looper after the click runs the work the click posted, so the next assertion
     * sees its effect.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icons compare directly
     * with R.drawable constants.
     */
    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns only once MediaPlayerService holds a player that is playing, which every test here
     * needs as its starting point.
     */
    private NativePlayerActivity open(Intent intent) {
        NativePlayerActivity a = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
        CloudTestSupport.waitFor("local playback", () -> MediaPlayerService.getMediaPlayer() != null
                && MediaPlayerService.getMediaPlayer().isPlaying());
        return a;
    }

    /** The TV button lists the renderer; tapping its row picks it. */
    private void pickRenderer(NativePlayerActivity a) {
        click(a, R.id.btn_tv);
        // The TV button shows the device picker as the latest dialog; its list fills only as
        // discovery answers, hence the wait for one row.
        DlnaSelectDeviceDialog dialog = (DlnaSelectDeviceDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.dialog_recycle_view);
        CloudTestSupport.waitFor("the renderer listed", () -> list.getChildCount() == 1);
        assertEquals("Living Room TV", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        // Clicking the row is the pick; the tests then wait on the renderer rather than on the
        // dialog.
        list.getChildAt(0).performClick();
    }

    /** The renderer's actions but the status calls. */
    private List<String> commands() {
        // Actions starting with Get are the player's status polling, which would interleave with
        // the commands the tests compare in order.
        return mRenderer.getActions().stream().filter(c -> !c.startsWith("Get")).collect(Collectors.toList());
    }

    /**
     * The renderer's transport state and the extra condition must hold in the same check, so UI
     * state is judged only once the renderer has reached that state.
     */
    private void waitForRenderer(String state, String what, BooleanSupplier also) {
        CloudTestSupport.waitFor(what, () -> state.equals(mRenderer.getTransportState()) && also.getAsBoolean());
    }

    /** Phone videos as the phone list opens them: Alpha, then Beta. */
    private NativePlayerActivity openPhoneVideo() throws Exception {
        // Two 4096-byte files of zeros, each with a database row; the stored duration matches the
        // 60 s the shadow media player reports.
        for (String name : new String[]{"Alpha", "Beta"}) {
            File file = new File(mContext.getFilesDir(), name + ".mp4");
            Files.write(file.toPath(), new byte[4096]);
            ContentValues values = new ContentValues();
            values.put(TableSchema.VIDEO.NAME, name);
            values.put(TableSchema.VIDEO.PATH, file.getPath());
            values.put(TableSchema.VIDEO.DURATION, 60_000);
            values.put(TableSchema.VIDEO.EXTID, -1);
            values.put(TableSchema.VIDEO.CREATE_DATE, DateUtil.nowStr());
            values.put(TableSchema.VIDEO.UPDATE_DATE, DateUtil.nowStr());
            VideoProvider.getInstance(mContext).insert(values);
        }
        // Sorted by name, the first row is Alpha and the next is Beta, the order the next button
        // follows in the first test.
        Cursor cursor = VideoProvider.getInstance(mContext).queryAll("_NAME ASC");
        cursor.moveToFirst();
        // The cursor goes along with Alpha's path and id so the player can move on to the next
        // row; the started intent is recorded on mHost and opened by open.
        NativePlayerActivity.startLocalVideoPlayer(attach(new Fragment()), cursor.getString(cursor.getColumnIndex(TableSchema.VIDEO.PATH)),
                0, cursor.getInt(cursor.getColumnIndex(TableSchema.VIDEO.ID)), 4097, cursor);
        return open(shadowOf(mHost).getNextStartedActivity());
    }

    private <T extends Fragment> T attach(T fragment) {
        // commitNow attaches the fragment synchronously, so the start call that follows already
        // has a host activity to start the player from.
        mHost.getSupportFragmentManager().beginTransaction().add(fragment, "list").commitNow();
        return fragment;
    }

    private static String fetch(RPCoreRequest request) throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        // An error completes the future with null, so the caller gets null instead of waiting; get
        // still gives up with TimeoutException after 20 s.
        request.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                body.complete(result);
            }

            @Override
            public void error(String msg, int code) {
                body.complete(null);
            }
        });
        return body.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void phoneVideo_castFromVideoServer_controlsAndStateOnPlayerAndMinibar() throws Exception {
        NativePlayerActivity a = openPhoneVideo();
        pickRenderer(a);
        // the TV starts where the phone was
        waitForRenderer("PLAYING", "cast", () -> DLNAManager.getInstance().getPlayer().isPlaying()
                && icon(a, R.id.play_pause) == R.drawable.ic_pause_24 && commands().contains("Seek 00:00:00"));
        // Phone files are served over HTTP from loopback under /video/ with their file name; the
        // port is whatever the server got, so only digits are matched.
        assertTrue(mRenderer.getCurrentUri(), mRenderer.getCurrentUri().matches("http://127\\.0\\.0\\.1:\\d+/video/Alpha\\.mp4"));
        // 206 Partial Content shows the renderer read the file with a range request.
        CloudTestSupport.waitFor("the renderer reading from VideoServer", () -> mRenderer.getLastFetchStatus() == 206);
        // Local playback is paused while the renderer plays.
        assertFalse(MediaPlayerService.getMediaPlayer().isPlaying());

        // the buttons wait for the renderer's state
        click(a, R.id.play_pause);
        // The button comes back only once the renderer reports PAUSED_PLAYBACK, as the wait below
        // checks.
        assertFalse(a.findViewById(R.id.play_pause).isClickable());
        waitForRenderer("PAUSED_PLAYBACK", "pause", () -> a.findViewById(R.id.play_pause).isClickable());
        assertEquals(R.drawable.ic_play_24, icon(a, R.id.play_pause));
        SeekBar bar = a.findViewById(R.id.full_screen_seekBar);
        // setProgress alone does not seek; the end of the drag is what the activity acts on.
        // 20_000 ms becomes the command Seek 00:00:20 in hours, minutes and seconds.
        bar.setProgress(20_000);
        a.onStopTrackingTouch(bar);
        CloudTestSupport.waitFor("seek", () -> mRenderer.getActions().contains("Seek 00:00:20"));
        click(a, R.id.play_pause);
        waitForRenderer("PLAYING", "play", () -> icon(a, R.id.play_pause) == R.drawable.ic_pause_24);
        // Playback resumes from the seek point, so the position is at least 20 s.
        assertTrue(mRenderer.getPositionMs() >= 20_000);

        // next: the renderer stops and gets the next video, from its start
        click(a, R.id.next);
        waitForRenderer("PLAYING", "next video", () -> mRenderer.getCurrentUri().endsWith("/video/Beta.mp4")
                && commands().get(commands().size() - 1).startsWith("Seek"));
        // The last four non-status commands are the switch to Beta: stop, the new URI, play, and
        // then a seek to zero because Beta starts from its beginning.
        List<String> commands = commands();
        assertEquals(List.of("Stop", "SetAVTransportURI " + mRenderer.getCurrentUri(), "Play", "Seek 00:00:00"),
                commands.subList(commands.size() - 4, commands.size()));

        // the minibar takes the cast over
        CloudTestSupport.waitFor("player playing", () -> DLNAManager.getInstance().getPlayer().isPlaying());
        // Closing the player leaves a result code on the activity, which the minibar is handed
        // next.
        click(a, R.id.arrow_down);
        // The minibar is built in the host on its own layout and given the same 4097 the player
        // was started with, together with the player's result code.
        mHost.setContentView(R.layout.view_minibar);
        MinibarView minibar = new MinibarView(mHost);
        minibar.onActivityResult(4097, shadowOf(a).getResultCode(), null);
        assertEquals(View.VISIBLE, mHost.findViewById(R.id.mini_bar_Container).getVisibility());
        assertEquals("Beta", ((TextView) mHost.findViewById(R.id.mini_bar_musicInfo)).getText().toString());
        click(mHost, R.id.btn_pause);
        // Like the player's button, the minibar's pause stays disabled until the renderer confirms
        // the new state.
        assertFalse(mHost.findViewById(R.id.btn_pause).isEnabled());
        waitForRenderer("PAUSED_PLAYBACK", "minibar pause", () -> mHost.findViewById(R.id.btn_pause).isEnabled());
        assertEquals(R.drawable.ic_play_24_mini, icon(mHost, R.id.btn_pause));
        click(mHost, R.id.btn_pause);
        waitForRenderer("PLAYING", "minibar play", () -> mHost.findViewById(R.id.btn_pause).isEnabled());
        assertEquals(R.drawable.ic_pause_24_mini, icon(mHost, R.id.btn_pause));
    }

    @Test
    public void closingThePickerWithoutAPick_resumesLocalPlayback() throws Exception {
        NativePlayerActivity a = openPhoneVideo();
        // Paused locally first, so the assertion after the cancel shows that playback was resumed,
        // not merely left running.
        click(a, R.id.play_pause);
        assertFalse(MediaPlayerService.getMediaPlayer().isPlaying());

        click(a, R.id.btn_tv);
        // Cancelling rather than picking; the idle runs what the cancel posted.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MediaPlayerService.getMediaPlayer().isPlaying());
        // No device was picked, so the renderer received no action at all, not even status calls.
        assertTrue(mRenderer.getActions().isEmpty());
    }

    @Test
    public void pcVideo_rendererGetsThePcUrl() throws Exception {
        // Signed in as the account the PcServer below is created with.
        UserManager.getInstance().loginSuccess(GsonUtil.fromJson(
                "{\"id\":\"u1001\",\"email\":\"free@example.com\",\"token\":\"t1001\"}", UserEntity.class),
                UserManager.UserType.SIGNIN_USER);
        PcServer server = new PcServer("pc-x", "Study PC", "2.5", "u1001", null);
        server.start();
        try {
            DevicePingEntity pc = GsonUtil.fromJson("{\"instance_id\":\"pc-x\",\"instance_name\":\"Study PC\",\"version\":\"2.5\"}", DevicePingEntity.class);
            // The ping entity is pointed at the server's address.
            pc.setInstanceIp(server.getInterface());
            DeviceMediaInfo.MediaInfo item = GsonUtil.fromJson(fetch(new MediaInfoRequest(pc, RPSortType.NAME)),
                    DeviceMediaInfo.class).getResults().get(0);
            NativePlayerActivity.startPCVideoPlayer(attach(new PCVideoListFragment(pc)), pc, item, 4097);
            // The player is started only after the PC answers, so the start is awaited instead of
            // read at once.
            CloudTestSupport.waitFor("player started", () -> shadowOf(mHost).peekNextStartedActivity() != null);
            NativePlayerActivity a = open(shadowOf(mHost).getNextStartedActivity());
            SeekBar bar = a.findViewById(R.id.full_screen_seekBar);
            // Local seek to 26 s before casting, so the cast can be checked for carrying the
            // position over.
            bar.setProgress(26_000);
            a.onStopTrackingTouch(bar);
            CloudTestSupport.waitFor("local seek", () -> MediaPlayerService.getMediaPlayer().getCurrentPosition() >= 26_000);

            pickRenderer(a);

            // 200 rather than 206: the renderer's fetch from the PC got a full response.
            waitForRenderer("PLAYING", "cast", () -> mRenderer.getLastFetchStatus() == 200);
            assertTrue(mRenderer.getCurrentUri(), mRenderer.getCurrentUri().startsWith("http://" + server.getInterface() + "/"));
            // The title from the PC's list reaches the renderer in the metadata sent with the URI.
            assertTrue(mRenderer.getCurrentMetadata().contains("<dc:title>Beach Holiday</dc:title>"));
            // the TV starts where the video was
            CloudTestSupport.waitFor("start position", () -> mRenderer.getActions().contains("Seek 00:00:26"));
            assertTrue(mRenderer.getPositionMs() >= 26_000);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void cloudVideo_rendererGetsTheCloudUrl() throws Exception {
        // A cloud server plus a premium sign in; the first item of the cloud list by name is the
        // video cast.
        CloudServer server = CloudTestSupport.startServer();
        try {
            CloudTestSupport.signIn("premium@example.com", "secret123");
            CloudMediaInfo.MediaItem item = GsonUtil.fromJson(fetch(new CloudMediaInfoRequest(0, RPSortType.NAME)),
                    CloudMediaInfo.class).getResults().get(0);
            NativePlayerActivity.startCloudVideoPlayer(attach(new Fragment()), item, 4097);
            NativePlayerActivity a = open(shadowOf(mHost).getNextStartedActivity());

            pickRenderer(a);

            // Cloud videos reach the renderer as an https URL with the item's media id under
            // /files/, and with its title in the metadata.
            waitForRenderer("PLAYING", "cast", () -> mRenderer.getCurrentUri().startsWith("https://"));
            assertTrue(mRenderer.getCurrentUri(), mRenderer.getCurrentUri().contains("/files/" + item.getMediaId() + "/"));
            assertTrue(mRenderer.getCurrentMetadata().contains("<dc:title>" + item.getTitle() + "</dc:title>"));
        } finally {
            server.shutdown();
        }
    }
}
