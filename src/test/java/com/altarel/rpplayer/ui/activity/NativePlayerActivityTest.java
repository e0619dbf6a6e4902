/*
 * Robolectric tests of NativePlayerActivity on phone videos. setUp makes every media source report
 * a length of DURATION and inserts three library rows with matching files. It opens the tracker,
 * resets the DLNA manager singleton, and registers the DLNA service's binder for bind requests. It
 * also builds a bare FragmentActivity as host. openLocal reads the name-sorted library cursor and
 * starts the player from a fragment of that host. It then builds the player activity from the
 * intent the host recorded. The helpers advance the main looper's clock with idleFor, which is
 * what lets simulated playback move forward. tearDown clears the shared media player and the
 * singletons so the next test starts empty.
 */
package com.altarel.rpplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.RealPlayerMobileCN.R;
import com.altarel.rpplayer.StartTestSupport;
import com.altarel.rpplayer.dlnacast.DLNABrowserService;
import com.altarel.rpplayer.dlnacast.DLNAManager;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.tracker.EventTracker;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.ui.service.MediaPlayerService;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.Verticalseekbar;
import com.altarel.rpplayer.view.MinibarView;
import com.altarel.rpplayer.view.ijkview.IjkVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The player screen on phone videos, opened the way the phone list opens it
 * (startLocalVideoPlayer from a fragment). Robolectric's media player plays every source for
 * DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {

    /**
     * The same value is reported by the shadow media player and written to every library row, so
     * both sources agree on the length.
     */
    private static final int DURATION = 60_000;

    private Application mContext;
    private FragmentActivity mHost;
    /**
     * The controller is kept so a test can send a configuration change, and is replaced when the
     * player is opened again.
     */
    private ActivityController<NativePlayerActivity> mPlayer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay; a delay of 0 makes every source
        // ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // By name the rows sort as Alpha, Beta, Gamma, which are indices 0, 1 and 2 for openLocal.
        addVideo("Alpha.mp4");
        addVideo("Beta.mp4");
        addVideo("Gamma.mp4");
        EventTracker.open(mContext);
        // DLNAManager is a process-wide singleton; Robolectric does not create bound services
        // itself, so the host hands over the DLNA service's binder
        Field manager = DLNAManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // Setting the static field to null means the next DLNAManager use builds a new manager
        // bound in this test.
        manager.set(null, null);
        Intent upnp = new Intent(mContext, DLNABrowserService.class);
        // Any bind to this intent now gets the binder of a service that Robolectric created.
        shadowOf(mContext).setComponentNameAndServiceForBindServiceForIntent(upnp,
                new ComponentName(mContext, DLNABrowserService.class),
                Robolectric.buildService(DLNABrowserService.class).create().get().onBind(upnp));
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The player is static and shared across tests, so it is cleared here; the next test's
        // player() starts as null.
        MediaPlayerService.setMediaPlayer(null);
        // the singletons hold this test's database
        StartTestSupport.resetSingletons();
    }

    /** A video file on the phone and its library row. */
    private File addVideo(String fileName) throws IOException {
        // The name is the text before the first dot, so "Broken.avi" gives "Broken"; a file name
        // without a dot makes substring throw.
        String name = fileName.substring(0, fileName.indexOf('.'));
        File file = new File(mContext.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        ContentValues values = new ContentValues();
        values.put(TableSchema.VIDEO.NAME, name);
        values.put(TableSchema.VIDEO.PATH, file.getPath());
        values.put(TableSchema.VIDEO.DURATION, DURATION);
        // EXTID and both dates are filled so the row is complete alongside name, path and
        // duration.
        values.put(TableSchema.VIDEO.EXTID, -1);
        values.put(TableSchema.VIDEO.CREATE_DATE, DateUtil.nowStr());
        values.put(TableSchema.VIDEO.UPDATE_DATE, DateUtil.nowStr());
        VideoProvider.getInstance(mContext).insert(values);
        return file;
    }

    /** Taps the row at index of the name-sorted list, as PhoneVideoListFragment does. */
    private NativePlayerActivity openLocal(int index) {
        Fragment list = new Fragment();
        // commitNow attaches the empty fragment at once, so it can start an activity through the
        // host.
        mHost.getSupportFragmentManager().beginTransaction().add(list, "list").commitNow();
        // The cursor uses the same name order as the index argument; an index outside the rows
        // leaves the cursor invalid and getString throws.
        Cursor cursor = VideoProvider.getInstance(mContext).queryAll("_NAME ASC");
        cursor.moveToPosition(index);
        String path = cursor.getString(cursor.getColumnIndex(TableSchema.VIDEO.PATH));
        int id = cursor.getInt(cursor.getColumnIndex(TableSchema.VIDEO.ID));
        // The request code 4097 is the one later handed to MinibarView.onActivityResult.
        NativePlayerActivity.startLocalVideoPlayer(list, path, index, id, 4097, cursor);
        // A fragment starts activities through its host, so the started intent is read from the
        // host's shadow.
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        mPlayer = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        // 100 ms of looper time lets preparation and the start of playback run.
        idle(100);
        return mPlayer.get();
    }

    private static void idle(long ms) {
        // idleFor moves the clock forward and runs every task due by then, so timed playback
        // advances by exactly ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static IMediaPlayer player() {
        return MediaPlayerService.getMediaPlayer();
    }

    private static String title(NativePlayerActivity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    private static void click(NativePlayerActivity a, int id) {
        a.findViewById(id).performClick();
        // 10 ms is enough for work the click posts to run.
        idle(10);
    }

    /**
     * A horizontal drag on the controller overlay (x as fractions of the width), above the center
     * buttons. The overlay sits 60 px right of and 100 px below the screen's corner, as beside a
     * display cutout, so the events' screen coordinates are not the view's.
     */
    private static void swipe(View v, float fromX, float toX) {
        // 30 % of the height keeps the drag above the center play buttons.
        float y = v.getHeight() * 0.3f;
        long t = SystemClock.uptimeMillis();
        // For a width of 1000 px, fromX 0.3 and toX 0.7 give a drag from 300 to 700.
        float x1 = v.getWidth() * fromX;
        float x2 = v.getWidth() * toX;
        // All four events share the down time t and follow 20 ms apart, with a midpoint move
        // between the two ends.
        touch(v, t, t, MotionEvent.ACTION_DOWN, x1, y);
        touch(v, t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y);
        touch(v, t, t + 40, MotionEvent.ACTION_MOVE, x2, y);
        touch(v, t, t + 60, MotionEvent.ACTION_UP, x2, y);
        idle(10);
    }

    /** The point (x, y) of the view, which is (x + 60, y + 100) on the screen. */
    private static void touch(View v, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x + 60, y + 100, 0);
        // offsetLocation moves only the view coordinates back to (x, y); the raw coordinates keep
        // the screen point shifted by 60 and 100.
        event.offsetLocation(-60, -100);
        v.dispatchTouchEvent(event);
    }

    @Test
    public void phoneVideo_playPauseSeekBarSwipeAndTenSecondSteps() {
        NativePlayerActivity a = openLocal(0);
        assertEquals("Alpha", title(a));
        // The player starts playing as soon as it opens.
        assertTrue(player().isPlaying());

        click(a, R.id.play_pause);
        assertFalse(player().isPlaying());
        // The center button toggles the same playback, and the final tap leaves the player paused.
        click(a, R.id.play_pause_center);
        assertTrue(player().isPlaying());
        click(a, R.id.play_pause);

        SeekBar bar = a.findViewById(R.id.full_screen_seekBar);
        bar.setProgress(20_000);
        // Setting the progress alone does not seek; the seek happens when the stop-tracking
        // handler runs, and the bar's progress is in milliseconds.
        a.onStopTrackingTouch(bar);
        idle(10);
        assertEquals(20_000, player().getCurrentPosition());

        click(a, R.id.play_fastward);
        // Each step is 10 s: 20,000 forward to 30,000, then back twice to 10,000.
        assertEquals(30_000, player().getCurrentPosition());
        click(a, R.id.play_backward);
        click(a, R.id.play_backward);
        assertEquals(10_000, player().getCurrentPosition());

        // 40 % of the width over 80 % = half the duration forward
        swipe(a.findViewById(R.id.video_controller_layout), 0.3f, 0.7f);
        // A drag over 40 % of the width seeks half of 60,000 = 30,000 ms, so 10,000 becomes
        // 40,000, with 100 ms of tolerance.
        assertEquals(40_000, player().getCurrentPosition(), 100);
    }

    @Test
    public void phoneVideo_nextPreviousWrapAndLoopKeepsTheItemAtItsEnd() {
        NativePlayerActivity a = openLocal(0);

        // Previous from the first item wraps to the last, and next from the last wraps back to the
        // first.
        click(a, R.id.previous);
        assertEquals("Gamma", title(a));
        click(a, R.id.next);
        assertEquals("Alpha", title(a));

        click(a, R.id.replay);
        assertTrue(player().isLooping());
        // With looping on, idling past the end (62 s) keeps the same item.
        idle(DURATION + 2_000);
        assertEquals("Alpha", title(a));

        click(a, R.id.replay);
        assertFalse(player().isLooping());
        // With looping off, one full duration reaches the end and playback moves on to the next
        // item, Beta.
        idle(DURATION);
        assertEquals("Beta", title(a));

        click(a, R.id.play_shuffle);
        click(a, R.id.next);
        // With shuffle on, next picks an item other than the current one and keeps playing.
        assertFalse("Beta".equals(title(a)));
        assertTrue(player().isPlaying());
    }

    @Test
    public void phoneVideo_speedLockRotationAndVolumeBar() {
        NativePlayerActivity a = openLocal(0);

        click(a, R.id.play_ffspeed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.dialog_recycle_view);
        // Adapter position 4 is the item that sets 2.0x; the change keeps playing once 300 ms of
        // looper time has run.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        idle(300);
        assertEquals(2.0f, ((IjkVideoView) a.findViewById(R.id.surface_view)).getPlaybackParams().getSpeed(), 0f);
        assertTrue(player().isPlaying());

        click(a, R.id.btn_fflock);
        // The lock button pins the orientation and shows as selected; a second tap clears the
        // selection.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
        assertTrue(a.findViewById(R.id.btn_fflock).isSelected());
        click(a, R.id.btn_fflock);
        assertFalse(a.findViewById(R.id.btn_fflock).isSelected());

        IMediaPlayer before = player();
        RuntimeEnvironment.setQualifiers("+land");
        mPlayer.configurationChange(new Configuration(mContext.getResources().getConfiguration()));
        idle(10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_controller_bottom_landscape).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.video_controller_bottom_portrait).getVisibility());
        // The player is compared by identity, so the rotation must keep the same media player
        // running rather than make a new one.
        assertTrue(before == player() && player().isPlaying());

        // the volume bar runs in hundredths of a volume step
        Verticalseekbar volume = a.findViewById(R.id.volume_bar);
        // 300 hundredths of a step set the music stream volume to 3.
        volume.setProgress(300);
        a.volumeOnSeekBarChangeListener.onStopTrackingTouch(volume);
        assertEquals(3, ((AudioManager) a.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void arrowDownHandsOverToTheMinibar_closeStops_positionIsKept() {
        NativePlayerActivity a = openLocal(1);
        // Beta plays for 20 s before the hand-over to the minibar.
        idle(20_000);

        click(a, R.id.arrow_down);
        assertTrue(a.isFinishing());
        // The result code must not carry every bit of 0x1002.
        assertTrue((shadowOf(a).getResultCode() & 0x1002) != 0x1002);
        // Finishing the screen leaves playback running for the minibar.
        assertTrue(player().isPlaying());

        // the main screen holds the minibar and hands it the player's result
        mHost.setContentView(R.layout.view_minibar);
        MinibarView bar = new MinibarView(mHost);
        bar.onActivityResult(4097, shadowOf(a).getResultCode(), null);
        assertEquals(View.VISIBLE, mHost.findViewById(R.id.mini_bar_Container).getVisibility());
        assertEquals("Beta", ((TextView) mHost.findViewById(R.id.mini_bar_musicInfo)).getText().toString());
        mHost.findViewById(R.id.btn_pause).performClick();
        assertFalse(player().isPlaying());
        long pos = player().getCurrentPosition();
        // The minibar's next button seeks 5 s forward while paused; the next pause tap resumes
        // playback.
        mHost.findViewById(R.id.btn_next).performClick();
        idle(10);
        assertEquals(pos + 5_000, player().getCurrentPosition());
        mHost.findViewById(R.id.btn_pause).performClick();
        assertTrue(player().isPlaying());

        mHost.findViewById(R.id.arrow_up).performClick();
        // The minibar's arrow starts the player through the host, and the screen is built from
        // that intent.
        mPlayer = Robolectric.buildActivity(NativePlayerActivity.class, shadowOf(mHost).getNextStartedActivity()).setup();
        a = mPlayer.get();
        assertEquals("Beta", title(a));
        assertTrue(player().isPlaying());
        click(a, R.id.btn_close);
        // Closing releases the shared player, and a result with request code 1 hides the minibar.
        assertNull(player());
        bar.onActivityResult(1, shadowOf(a).getResultCode(), null);
        assertEquals(View.GONE, mHost.findViewById(R.id.mini_bar_Container).getVisibility());

        openLocal(1);
        // Reopening Beta resumes near the position saved before closing, within 1 s.
        assertEquals(pos + 5_000, player().getCurrentPosition(), 1_000);
    }

    @Test
    public void unsupportedFile_showsThePlaybackErrorDialogAndOkQuits() throws Exception {
        File bad = addVideo("Broken.avi");
        // the engine cannot open it
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("unsupported format"));

        // Broken sorts between Beta and Gamma, so it is at index 2.
        NativePlayerActivity a = openLocal(2); // Alpha, Beta, Broken, Gamma
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.dialog_message);
        assertEquals(mContext.getString(R.string.playback_err_not_available), message.getText().toString());
        dialog.findViewById(R.id.dialog_btn_positive).performClick();
        idle(10);
        // OK on the error dialog finishes the screen and releases the player.
        assertTrue(a.isFinishing());
        assertNull(player());
    }

    @Test
    public void castButton_saysCastIsNotAvailable_andPlaybackGoesOn() {
        NativePlayerActivity a = openLocal(0);

        click(a, R.id.play_cast);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mContext.getString(R.string.cast_not_possible),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(a.isFinishing());
        // The cast dialog is only a message: the screen stays open and playback continues.
        assertTrue(player().isPlaying());
    }
}
