/*
 * Integration tests of DLNA casting against a local renderer found over SSDP. setUp starts the
 * renderer and points the control point's SSDP target at it. It resets the DLNAManager singleton,
 * serves a small clip through VideoServer and binds DLNABrowserService by hand. The helpers chain
 * discover, then connect, then optionally setDataSource and start. Listener events go into
 * mStateEvents, and command results go into a Results queue. The tests wait on both because the
 * callbacks arrive on other threads. tearDown undoes each step in reverse and restores the system
 * property.
 */
package com.altarel.rpplayer.dlnacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.StartTestSupport;
import com.altarel.rpplayer.cast.CastKits;
import com.altarel.rpplayer.dlnacast.bean.UpnpDeviceInfo;
import com.altarel.rpplayer.dlnacast.listener.DLNAControlCallback;
import com.altarel.rpplayer.dlnacast.listener.DLNADeviceConnectListener;
import com.altarel.rpplayer.dlnacast.listener.DLNARegistryListener;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.server.VideoServer;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dlna.DlnaRenderer;

/**
 * DLNAPlayer against the stand-in renderer on loopback: completion, a refused command, the end of
 * the event subscription, the metadata it sends, and DLNAManager set up again after a destroy. The
 * player screen's cast jobs are in NativePlayerDlnaTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DLNACastTest {

    /**
     * A fresh renderer for each test; its subscriber count, transport state, URI and metadata are
     * what the assertions inspect.
     */
    private DlnaRenderer mRenderer;
    /**
     * The SSDP target property before the test, put back in tearDown so other test classes see the
     * old value.
     */
    private String mSsdpTarget;
    private String mMediaUrl;
    private ServiceController<DLNABrowserService> mService;
    private Application mApp;
    /**
     * Written from callback threads while the test thread reads it in waitFor, hence a
     * copy-on-write list.
     */
    private final List<String> mStateEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mRenderer = new DlnaRenderer("Living Room TV");
        mRenderer.start();
        mSsdpTarget = System.getProperty(ControlPoint.SSDP_TARGET_PROPERTY);
        // Makes discovery query the renderer's own target, so no real network search is needed.
        System.setProperty(ControlPoint.SSDP_TARGET_PROPERTY, mRenderer.getSsdpTarget());
        // DLNAManager is a process-wide singleton: each test starts with a new one.
        ReflectionHelpers.setStaticField(DLNAManager.class, "manager", null);
        mApp = RuntimeEnvironment.getApplication();
        // the phone's media server hands a video file to the renderer
        File clip = new File(mApp.getFilesDir(), "clip.mp4");
        // A 2048-byte file of zeros is enough: the renderer only needs a URL it can reach, not
        // playable media.
        Files.write(clip.toPath(), new byte[2048]);
        VideoServer.getInstance().start();
        // The cast URL for the clip, reused by the tests as the data source.
        mMediaUrl = VideoServer.getInstance().resolveCastUri(clip.getPath(), null);
        startService();
    }

    /** Robolectric does not create bound services itself; the host hands over the real binder. */
    private void startService() {
        // create runs onCreate only; the binding is wired up below.
        mService = Robolectric.buildService(DLNABrowserService.class).create();
        Intent intent = new Intent(mApp, DLNABrowserService.class);
        // Registers the service's real binder for this intent, so the bindService call made by
        // init delivers onServiceConnected with it.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, DLNABrowserService.class), mService.get().onBind(intent));
        DLNAManager.getInstance().init(mApp);
        // Runs the posted service-connection callback; until then DLNAManager has no bound service
        // to discover with.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the player a test has left set on the manager, ending its subscription before
        // the renderer stops.
        if (DLNAManager.getInstance().getPlayer() != null) {
            DLNAManager.getInstance().getPlayer().destroy();
        }
        mService.destroy();
        mRenderer.stop();
        System.setProperty(ControlPoint.SSDP_TARGET_PROPERTY, mSsdpTarget);
        // Clears the app singletons the casting path may have created, so the next test starts
        // without them.
        StartTestSupport.resetSingletons();
    }

    @Test
    public void destroyEndsTheSubscription() throws Exception {
        DLNAPlayer player = connect(discover());

        player.destroy();

        // The renderer must see the unsubscribe, which happens asynchronously after destroy
        // returns.
        CloudTestSupport.waitFor("unsubscribe", () -> mRenderer.getSubscriberCount() == 0);
        // The disconnect listener must have fired with exactly this type and code.
        assertTrue(mStateEvents.contains("disconnect 1 212001"));
    }

    @Test
    public void rendererReachingTheEndReportsCompletion() throws Exception {
        // A 1.5 s clip lets the renderer reach the end, and so the completion callback, within the
        // wait.
        mRenderer.setMediaDurationMs(1500);

        DLNAPlayer player = castAndPlay();

        CloudTestSupport.waitFor("completion", () -> mStateEvents.contains("complete"));
        assertEquals("STOPPED", mRenderer.getTransportState());

        // looping starts the same player again: the renderer plays again
        Results results = new Results();
        // Calls start on the same player after completion; it must succeed and the renderer must
        // return to PLAYING.
        player.start(results);
        assertEquals("success", results.next());
        CloudTestSupport.waitFor("playing again", () -> "PLAYING".equals(mRenderer.getTransportState()));
    }

    @Test
    public void titleAndUrlWithAmpersands_reachTheRendererAsTheyAre() throws Exception {
        DLNAPlayer player = connect(discover());
        RealVideoInfo video = new RealVideoInfo();
        // The characters &, < and > must be escaped in the metadata XML but must reach the
        // renderer unchanged as a title.
        video.setClipTitle("Tom & Jerry <1>");
        player.setDataSource(mMediaUrl + "?a=1&b=2", video);
        Results results = new Results();

        player.start(results);

        assertEquals("success", results.next());
        // The URL with its query string must arrive byte for byte, not entity-escaped.
        assertEquals(mMediaUrl + "?a=1&b=2", mRenderer.getCurrentUri());
        // Inside the metadata document the title appears in escaped form; the message argument
        // prints the whole metadata on failure.
        assertTrue(mRenderer.getCurrentMetadata(), mRenderer.getCurrentMetadata().contains("Tom &amp; Jerry &lt;1&gt;"));
    }

    @Test
    public void destroyedBeforeTheServiceConnected_initAgainFindsTheRenderer() {
        // Starts from a new manager so init below is the first binding.
        ReflectionHelpers.setStaticField(DLNAManager.class, "manager", null);
        // a binding that has not connected yet
        DLNAManager.getInstance().init(new ContextWrapper(mApp) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                return true;
            }

            @Override
            public void unbindService(ServiceConnection conn) {
            }
        });
        // destroy runs while no service connection has arrived yet; unbindService is a no-op so
        // that path does not fail.
        DLNAManager.getInstance().destroy();

        // the service starts anew for the next binding
        mService.destroy();
        // A new service and binder, then init on the real application, as a fresh start would do.
        startService();

        // Discovery after the earlier destroy must still find the one renderer.
        assertEquals("Living Room TV", discover().getName());
    }

    @Test
    public void playRefusedByTheRendererReportsFailure() throws Exception {
        DLNAPlayer player = connect(discover());
        Results results = new Results();

        // nothing was cast yet, so the renderer has no media to play
        player.play(results);

        String result = results.next();
        // The failure must carry the BUFFER code, and its message must contain the renderer's 701
        // error.
        assertTrue(result, result.startsWith("failure " + DLNAPlayer.BUFFER) && result.contains("701"));
    }

    // ---- helpers ----

    private UpnpDeviceInfo discover() {
        // Each callback's list is copied, so a recorded snapshot cannot change afterwards.
        List<List<UpnpDeviceInfo>> lists = new ArrayList<>();
        DLNAManager.getInstance().registerListener(new DLNARegistryListener() {
            @Override
            public void onDeviceChanged(List<UpnpDeviceInfo> devices) {
                lists.add(new ArrayList<>(devices));
            }
        });
        // Waits until the latest reported list is non-empty; earlier empty reports are ignored.
        CloudTestSupport.waitFor("the renderer found", () -> !lists.isEmpty() && !lists.get(lists.size() - 1).isEmpty());
        List<UpnpDeviceInfo> devices = lists.get(lists.size() - 1);
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    private DLNAPlayer connect(UpnpDeviceInfo device) {
        DLNAManager.getInstance().connect(device);
        DLNAPlayer player = new DLNAPlayer(mApp);
        // Set on the manager before connecting, so tearDown's getPlayer call can find and destroy
        // it.
        DLNAManager.getInstance().setPlayer(player);
        player.setConnectListener(new DLNADeviceConnectListener() {
            @Override
            public void onConnect(UpnpDeviceInfo deviceInfo, int ret) {
                mStateEvents.add("connect " + ret);
            }

            @Override
            public void onDisconnect(UpnpDeviceInfo deviceInfo, int type, int ret) {
                mStateEvents.add("disconnect " + type + " " + ret);
            }
        });
        player.setCallback(new CastKits.Callback() {
            @Override
            public void onPlay() {
                mStateEvents.add("play");
            }

            @Override
            public void onPause() {
                mStateEvents.add("pause");
            }

            @Override
            public void onComplete() {
                mStateEvents.add("complete");
            }
        });
        player.connect(device);
        // Checked without waiting, so onConnect must already have been delivered when
        // player.connect returns.
        assertTrue(mStateEvents.contains("connect 100000"));
        // The player subscribes to the renderer's events after connecting; tests that depend on
        // events must not start before this.
        CloudTestSupport.waitFor("subscription", () -> mRenderer.getSubscriberCount() == 1);
        return player;
    }

    private DLNAPlayer castAndPlay() throws InterruptedException {
        DLNAPlayer player = connect(discover());
        // The cast to RealVideoInfo picks the overload; with no video info, the metadata has no
        // title.
        player.setDataSource(mMediaUrl, (RealVideoInfo) null);
        Results results = new Results();
        player.start(results);
        assertEquals("success", results.next());
        // start's success only means the command was accepted; playback state is awaited
        // separately.
        CloudTestSupport.waitFor("playing", () -> player.isPlaying());
        return player;
    }

    /**
     * Collects the results of DLNAPlayer commands.
     */
    private static class Results implements DLNAControlCallback {
        /**
         * Callbacks come from the control point's threads; a blocking queue hands them to the test
         * thread in arrival order.
         */
        private final BlockingQueue<String> mQueue = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(ActionInvocation invocation) {
            mQueue.add("success");
        }

        /**
         * Received data is ignored; only success or failure is recorded.
         */
        @Override
        public void onReceived(ActionInvocation invocation, Object... extra) {
        }

        @Override
        public void onFailure(ActionInvocation invocation, int errorCode, String errorMsg) {
            mQueue.add("failure " + errorCode + " " + errorMsg);
        }

        String next() throws InterruptedException {
            // Waits up to 10 s for the next result; a missing answer becomes the text timeout, so
            // assertions show it instead of null.
            String result = mQueue.poll(10, TimeUnit.SECONDS);
            return result == null ? "timeout" : result;
        }
    }
}
