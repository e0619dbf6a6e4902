/*
 * Tests the phone library scan. setUp writes three video samples and one text file with chosen
 * modification times under the scan root. syncAndWait starts a full scan or a refresh. It then
 * pumps the main looper until VideoSyncHandler's jobDone fires. The tests read the Video table
 * through VideoProvider, ordered by name, dates or last-played. They compare the stored paths with
 * the sample files. tearDown deletes the files and resets the singletons, so each test scans a
 * fresh database.
 */
package com.altarel.rpplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.altarel.rpplayer.StartTestSupport;
import com.altarel.rpplayer.library.provider.FavoriteProvider;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.sync.core.SyncJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone library: sample files on the device storage go through LibraryFactory.startScan (as
 * MyApplication.setupInit calls it) and VideoSyncHandler.refresh into the Video table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryFactoryTest {

    /**
     * One day in milliseconds, used to spread the modification dates.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Base modification time, in epoch milliseconds, for the samples.
     */
    private static final long JAN_2021 = 1609459200000L;

    private Application mContext;
    private File mRoot;
    private File mAlpha;
    private File mBeta;
    private File mGamma;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mRoot = StartTestSupport.storageRoot();
        // names and dates in different orders: by name Alpha, Beta, Gamma; newest Beta, Alpha, Gamma
        mAlpha = sample("Alpha.rmvb", JAN_2021 + 2 * DAY);
        // Inside a subfolder, so the scan must descend into folders.
        mBeta = sample("Movies/Beta.rm", JAN_2021 + 5 * DAY);
        mGamma = sample("Gamma.rmvb", JAN_2021);
        // Not a video: none of the expected lists include it, so the scan must skip it.
        sample("notes.txt", JAN_2021);
    }

    @After
    public void tearDown() throws Exception {
        // Removes every sample, including the subfolder, so the next test's scan sees only its own
        // files.
        StartTestSupport.deleteAll(mRoot);
        // the singletons hold the last test's database
        StartTestSupport.resetSingletons();
    }

    @Test
    public void startScanFillsTableInNameAndCreateDateOrder() throws Exception {
        syncAndWait(true);

        assertEquals(Arrays.asList(mAlpha, mBeta, mGamma), paths("_NAME ASC"));
        // Create date follows the file times: Beta (+5), Alpha (+2), Gamma (+0).
        assertEquals(Arrays.asList(mBeta, mAlpha, mGamma), paths("_CREATE_DATE DESC"));
    }

    @Test
    public void changedFileComesFirstByUpdateDateAndKeepsItsRow() throws Exception {
        syncAndWait(true);
        long id = idOf(mGamma);
        // Marks Gamma as a favourite by its row id, to check below that the rescan keeps the row.
        FavoriteProvider.getInstance(mContext).toggleFavoriteForLocal(String.valueOf(id));

        // Rewrites Gamma with a new size and a time of +9 days, newer than every other sample.
        write(mGamma, 2048, JAN_2021 + 9 * DAY);
        syncAndWait(false);

        // Gamma (+9) is now newest by update date, ahead of Beta (+5) and Alpha (+2).
        assertEquals(Arrays.asList(mGamma, mBeta, mAlpha), paths("_UPDATE_DATE DESC"));
        // The create date must not move: Gamma stays last.
        assertEquals(Arrays.asList(mBeta, mAlpha, mGamma), paths("_CREATE_DATE DESC"));
        // The same row id proves the change was an update, not a delete and reinsert.
        assertEquals(id, idOf(mGamma));
        assertTrue(FavoriteProvider.getInstance(mContext).checkLocalFavorite(String.valueOf(id)));
    }

    @Test
    public void keywordSearchMatchesPartOfTheNameIgnoringCase() throws Exception {
        syncAndWait(true);

        // The keyword ETA in upper case must match Beta as a substring; Alpha and Gamma do not
        // contain it.
        Cursor cursor = VideoProvider.getInstance(mContext).queryByKeyword(new String[]{"ETA"}, "_NAME ASC");
        assertEquals(Arrays.asList(mBeta), paths(cursor));
    }

    @Test
    public void removedFileLeavesTableOnNextRefresh() throws Exception {
        syncAndWait(true);

        // The delete must succeed, or the refresh would have nothing to remove.
        assertTrue(mBeta.delete());
        syncAndWait(false);

        assertEquals(Arrays.asList(mAlpha, mGamma), paths("_NAME ASC"));
    }

    @Test
    public void lastPlayedVideoComesFirst() throws Exception {
        syncAndWait(true);

        // none played yet: take the one listed last
        File last = paths("LAST_PLAYED DESC").get(2);
        VideoProvider.getInstance(mContext).update4LastPlayed(idOf(last));

        // After its last-played time is set, that row must come first.
        assertEquals(last, paths("LAST_PLAYED DESC").get(0));
    }

    /**
     * Runs LibraryFactory.startScan (or a refresh) and waits until the list would be told.
     */
    private void syncAndWait(boolean startScan) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Replaces the listener each time, so only the job started below counts down this latch.
        VideoSyncHandler.getInstance(mContext).setOnSyncDateUpdateListener(new SyncJob.OnUpdateListener() {
            @Override
            public void start(String id) {
            }

            @Override
            public void notifyData(String id, Object data) {
            }

            @Override
            public void jobDone(String id) {
                done.countDown();
            }

            @Override
            public void error(String id, String msg) {
            }
        });
        if (startScan) {
            LibraryFactory.getInstance(mContext).startScan();
        } else {
            VideoSyncHandler.getInstance(mContext).refresh();
        }
        // A 20 s limit for the whole sync.
        long end = System.currentTimeMillis() + 20000;
        // Waits in 20 ms steps and idles the main looper between them, so work the sync posts to
        // the main thread can run and reach jobDone.
        while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A zero count means jobDone fired; otherwise the loop ran out of time.
        assertEquals("sync finished", 0, done.getCount());
    }

    private List<File> paths(String orderBy) {
        return paths(VideoProvider.getInstance(mContext).queryAll(orderBy));
    }

    private List<File> paths(Cursor cursor) {
        List<File> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Rows are compared as File objects built from the stored path.
            list.add(new File(cursor.getString(cursor.getColumnIndex(TableSchema.VIDEO.PATH))));
        }
        // Closes the cursor after reading, for both query paths.
        cursor.close();
        return list;
    }

    private long idOf(File file) {
        Cursor cursor = VideoProvider.getInstance(mContext).queryByPath(file.getPath());
        // Fails if the path has no row.
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(TableSchema.VIDEO.ID));
        cursor.close();
        return id;
    }

    private File sample(String name, long modified) throws IOException {
        File file = new File(mRoot, name);
        // Creates the parent, such as Movies, for nested samples.
        file.getParentFile().mkdirs();
        write(file, 1024, modified);
        return file;
    }

    private static void write(File file, int size, long modified) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // The assertion makes sure the chosen time was applied, since the ordering checks depend
        // on it.
        assertTrue(file.setLastModified(modified));
    }
}
