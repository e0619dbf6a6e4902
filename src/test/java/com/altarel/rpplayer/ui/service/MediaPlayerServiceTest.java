package com.altarel.rpplayer.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A library video plays through the video view into the shared player (the ijk stand-in on the
 * platform MediaPlayer), and where it was is kept when the player screen's close releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    @After
    public void tearDown() {
        MediaPlayerService.setMediaPlayer(null, null);
        // the singleton holds this test's database
        ReflectionHelpers.setStaticField(VideoProvider.class, "mInstance", null);
    }

    @Test
    public void localVideoPlaysAndItsPositionIsKeptOnClose() {
        Application app = RuntimeEnvironment.getApplication();
        String path = new File(app.getFilesDir(), "clip.mp4").getPath();
        ContentValues values = new ContentValues();
        values.put(TableSchema.VIDEO.PATH, path);
        values.put(TableSchema.VIDEO.NAME, "clip.mp4");
        values.put(TableSchema.VIDEO.DURATION, 60000);
        values.put(TableSchema.VIDEO.CREATE_DATE, "2021-01-01 00:00:00");
        values.put(TableSchema.VIDEO.UPDATE_DATE, "2021-01-01 00:00:00");
        int id = (int) VideoProvider.getInstance(app).insert(values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // as the player screen's start sets it up
        MediaPlayerService.SourceContent source = MediaPlayerService.SourceContent.getInstance();
        source.setLocalMediaId(id);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IjkVideoView view = new IjkVideoView(activity);
        List<IMediaPlayer> prepared = new ArrayList<>();
        view.setOnPreparedListener(mp -> {
            prepared.add(mp);
            mp.start();
        });
        view.setVideoPath(path);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertSame(MediaPlayerService.getMediaPlayer(), prepared.get(0));
        assertEquals(path, MediaPlayerService.getSource());
        assertTrue(prepared.get(0).isPlaying());
        assertEquals(60000, view.getDuration());

        // the close button releases the view's player, then finish() keeps the previous item
        view.release(true);
        source.updatePreviousVideoInfo();

        assertNull(MediaPlayerService.getMediaPlayer());
        assertEquals(5000, MediaPlayerService.SourceContent.getLocalResumeOffset(app, id));
    }
}
