package com.altarel.rpplayer.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.http.action.cloud.MetadataUpdateRequest;
import com.altarel.rpplayer.http.action.cloud.PlaybackURLRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.CloudFetchURLEntity;
import com.altarel.rpplayer.http.pojo.CloudMediaInfo;
import com.altarel.rpplayer.library.CloudLibrary;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.sync.core.SyncJob;
import com.altarel.rpplayer.ui.zzz.RPSortType;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The cloud video list (sync job) and playing a cloud video, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMediaInfoSyncHandlerTest {

    private CloudServer mServer;
    private final AtomicReference<List<CloudMediaInfo.MediaItem>> mList = new AtomicReference<>();

    private final SyncJob.OnUpdateListener mListener = new SyncJob.OnUpdateListener() {
        @Override
        public void start(String id) {
        }

        @Override
        @SuppressWarnings("unchecked")
        public void notifyData(String id, Object data) {
            mList.set(data == null ? null : new ArrayList<>((List<CloudMediaInfo.MediaItem>) data));
        }

        @Override
        public void jobDone(String id) {
        }

        @Override
        public void error(String id, String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = CloudTestSupport.startServer();
        CloudTestSupport.signIn("free@example.com", "secret123");
        CloudMediaInfoSyncHandler handler = CloudMediaInfoSyncHandler.getInstance(ApplicationProvider.getApplicationContext());
        handler.init();
        handler.setOnSyncDateUpdateListener(mListener);
    }

    @After
    public void tearDown() throws Exception {
        UserManager.getInstance().logout();
        mServer.shutdown();
    }

    private List<CloudMediaInfo.MediaItem> load(RPSortType sort) {
        mList.set(null);
        CloudMediaInfoSyncHandler handler = CloudMediaInfoSyncHandler.getInstance(ApplicationProvider.getApplicationContext());
        handler.setOrderBy(sort);
        handler.refresh();
        CloudTestSupport.waitFor("cloud list", () -> mList.get() != null);
        return mList.get();
    }

    private static List<String> titles(List<CloudMediaInfo.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (CloudMediaInfo.MediaItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void refresh_listsTheUsersVideosInTheAskedOrder_withoutDefaultVideos() {
        List<CloudMediaInfo.MediaItem> byName = load(RPSortType.NAME);
        assertEquals(List.of("Autumn Walk", "Beach Holiday", "Concert Night"), titles(byName));
        assertEquals(3, CloudLibrary.getInstance().getVideoItemList().size());

        assertEquals(List.of("Concert Night", "Autumn Walk", "Beach Holiday"), titles(load(RPSortType.DATE)));
    }

    @Test
    public void search_findsTheTitle_pastAVideoWithoutFileName() {
        List<CloudMediaInfo.MediaItem> items = load(RPSortType.NAME);
        items.add(new Gson().fromJson("{\"media_id\":\"m-no-name\",\"title\":\"Untitled\"}", CloudMediaInfo.MediaItem.class));
        CloudLibrary.getInstance().updateVideoList(items);

        assertEquals(List.of("Concert Night"), titles(CloudLibrary.getInstance().searchByKeyword(new String[]{"concert"})));
    }

    @Test
    public void playbackUrl_pointsAtTheServedFile_andPlayingMovesTheVideoFirstInLastPlayed() throws Exception {
        CloudMediaInfo.MediaItem concert = load(RPSortType.NAME).get(2);
        assertEquals("Concert Night", concert.getTitle());

        AtomicReference<String> body = new AtomicReference<>();
        new PlaybackURLRequest(concert).fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                body.set(result);
            }

            @Override
            public void error(String msg, int code) {
                body.set("error " + msg);
            }
        });
        CloudTestSupport.waitFor("playback url", () -> body.get() != null);
        String url = new Gson().fromJson(body.get(), CloudFetchURLEntity.class).getUrl();
        assertTrue(url, url.startsWith("https://media.cn-host.example/"));
        try (Response file = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, file.code());
            assertEquals(64 * 1024, file.body().bytes().length);
        }

        AtomicReference<Integer> played = new AtomicReference<>();
        new MetadataUpdateRequest(concert).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                played.set(code);
            }

            @Override
            public void error(String msg, int code) {
                played.set(code);
            }
        });
        CloudTestSupport.waitFor("played", () -> played.get() != null);
        assertEquals(200, (int) played.get());

        assertEquals("Concert Night", load(RPSortType.LAST_PLAYED).get(0).getTitle());
    }
}
