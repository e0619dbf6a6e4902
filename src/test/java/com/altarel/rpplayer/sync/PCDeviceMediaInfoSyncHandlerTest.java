package com.altarel.rpplayer.sync;

import android.content.Context;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.http.action.device.PCMetadataUpdateRequest;
import com.altarel.rpplayer.http.action.device.PingRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.library.PCLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.altarel.rpplayer.util.GsonUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pc.PcServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PCDeviceMediaInfoSyncHandlerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private PcServer mPc;

    @After
    public void tearDown() throws Exception {
        if (mPc != null) {
            mPc.shutdown();
        }
    }

    /** Signs u1001 in on the phone, starts a PC where pcUserId is signed in and pings it. */
    private DevicePingEntity connect(String instanceId, String pcUserId) throws Exception {
        UserEntity user = GsonUtil.fromJson("{\"id\":\"u1001\",\"email\":\"free@example.com\",\"token\":\"t1001\"}",
                UserEntity.class);
        UserManager.getInstance().loginSuccess(user, UserManager.UserType.SIGNIN_USER);
        mPc = new PcServer(instanceId, "Test PC", "2.5", pcUserId, null);
        mPc.start();
        DevicePingEntity entity = GsonUtil.fromJson(
                new PingRequest(instanceId, mPc.getInterface()).fetchDataResponse(), DevicePingEntity.class);
        entity.setInstanceIp(mPc.getInterface());
        return entity;
    }

    private static List<String> titles(Object data) {
        List<String> titles = new ArrayList<>();
        for (DeviceMediaInfo.MediaInfo item : (List<DeviceMediaInfo.MediaInfo>) data) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void listsVideosInEachSortOrder() throws Exception {
        DevicePingEntity pc = connect("pc-sort", "u1001");
        PCDeviceMediaInfoSyncHandler handler = new PCDeviceMediaInfoSyncHandler(mContext, pc);
        RecordingListener listener = new RecordingListener();
        handler.setOnSyncDateUpdateListener(listener);

        handler.setOrderBy(RPSortType.NAME);
        handler.refresh();
        Object byName = listener.next("data");
        listener.next("done");
        assertEquals(Arrays.asList("Beach Holiday", "Birthday Party", "Cat and Dog", "City Lights", "Mountain Trip"),
                titles(byName));
        assertSame(byName, PCLibrary.getInstance().getMediaList("pc-sort"));

        handler.setOrderBy(RPSortType.DATE);
        handler.refresh();
        // the sample files were added one day apart, Beach Holiday first
        assertEquals(Arrays.asList("Cat and Dog", "Birthday Party", "Mountain Trip", "City Lights", "Beach Holiday"),
                titles(listener.next("data")));
        listener.next("done");

        // the player marks City Lights as played
        DeviceMediaInfo.MediaInfo cityLights = ((List<DeviceMediaInfo.MediaInfo>) byName).get(3);
        CountDownLatch played = new CountDownLatch(1);
        new PCMetadataUpdateRequest(pc, cityLights).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                played.countDown();
            }

            @Override
            public void error(String msg, int code) {
            }
        });
        assertTrue(played.await(10, TimeUnit.SECONDS));

        handler.setOrderBy(RPSortType.LAST_PLAYED);
        handler.refresh();
        assertEquals("City Lights", titles(listener.next("data")).get(0));
        listener.next("done");
    }

    @Test
    public void autoSyncReloadsOnlyWhenModDateChanged() throws Exception {
        DevicePingEntity pc = connect("pc-auto", "u1001");
        PCDeviceMediaInfoSyncHandler handler = new PCDeviceMediaInfoSyncHandler(mContext, pc);
        RecordingListener listener = new RecordingListener();
        handler.setOnSyncDateUpdateListener(listener);

        handler.autoSync();
        assertEquals(5, titles(listener.next("data")).size());
        listener.next("done");

        // same mod date: the job ends without data
        handler.autoSync();
        listener.next("done");

        File added = new File(mPc.getMediaDir(), "Clips/New Clip.mp4");
        Files.write(added.toPath(), new byte[]{1, 2, 3});
        added.setLastModified(System.currentTimeMillis() + 60_000);
        handler.autoSync();
        assertTrue(titles(listener.next("data")).contains("New Clip"));
        listener.next("done");
    }

    @Test
    public void listFailedAfterAChangedModDate_isReloadedAtTheNextAutoSync() throws Exception {
        DevicePingEntity pc = connect("pc-flaky", "u1001");
        // a PC whose first media list request fails
        AtomicBoolean listFails = new AtomicBoolean(true);
        MockWebServer flaky = new MockWebServer();
        flaky.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/rpc/status")) {
                    return new MockResponse().setBody("{\"mod_date\":1000,\"user_login\":true}");
                }
                return listFails.getAndSet(false) ? new MockResponse().setResponseCode(500)
                        : new MockResponse().setBody("{\"results\":[]}");
            }
        });
        flaky.start(InetAddress.getLoopbackAddress(), 0);
        pc.setInstanceIp("127.0.0.1:" + flaky.getPort());
        PCDeviceMediaInfoSyncHandler handler = new PCDeviceMediaInfoSyncHandler(mContext, pc);
        RecordingListener listener = new RecordingListener();
        handler.setOnSyncDateUpdateListener(listener);

        handler.autoSync();
        listener.next("error");
        // the mod date is unchanged, but the list was never loaded
        handler.autoSync();
        assertEquals(0, titles(listener.next("data")).size());
        flaky.shutdown();
    }

    @Test
    public void otherAccountOnThePcIsUnauthorized() throws Exception {
        DevicePingEntity pc = connect("pc-other", "u2002");
        PCDeviceMediaInfoSyncHandler handler = new PCDeviceMediaInfoSyncHandler(mContext, pc);
        RecordingListener listener = new RecordingListener();
        handler.setOnSyncDateUpdateListener(listener);

        handler.autoSync();
        assertEquals(mContext.getString(R.string.pc_resolve_unauthorized), listener.next("error"));
    }
}
