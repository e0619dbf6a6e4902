/*
 * Keeps the phone's Video table in step with the video files on the device. startScan and
 * extraScan only ask VideoSyncHandler to refresh. scan does the actual walk with a ScanEngine,
 * collects the paths it reports, and runs sync in scanFinished. sync loads every existing row into
 * a path map, merges MediaStore entries and then the walked files through store, and finally
 * deletes rows whose file no longer exists. store writes each new size and date back into the map
 * as it goes. Once the extra-scan flag is set, every later walk uses the wider type list.
 */
package com.altarel.rpplayer.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.altarel.rpplayer.library.entity.RealMediaInfo;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.library.scan.ScanEngine;
import com.altarel.rpplayer.library.scan.VideoScan;
import com.altarel.rpplayer.sync.VideoSyncHandler;
import com.altarel.rpplayer.ui.zzz.MediaMetadataExtractor;
import com.altarel.rpplayer.util.BitmapUtils;
import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's video library: builds the Video table from MediaStore and from a walk over the storage (VideoScan,
 * for the RealMedia types MediaStore does not know). New files are added, changed files updated,
 * rows whose file is gone removed; unchanged rows keep their _ID.
 */
public class LibraryFactory {

    private static final String TAG = "LibraryFactory";

    /**
     * Built from the first Context passed to getInstance; later calls ignore their Context
     * argument.
     */
    private static LibraryFactory mInstance;
    private Context mContext;
    /**
     * Set by extraScan: from then on the walk also looks for the other video types.
     */
    private volatile boolean mExtraScan;

    private LibraryFactory(Context context) {
        mContext = context;
    }

    public static LibraryFactory getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LibraryFactory(context);
        }
        return mInstance;
    }

    /**
     * Runs the local library sync in the background; the phone list is told when it ends.
     */
    public void startScan() {
        VideoSyncHandler.getInstance(mContext).refresh();
    }

    /**
     * Some devices (HUAWEI) leave videos out of MediaStore: the walk then looks for every video
     * type the app plays, in every folder, not only the RealMedia ones.
     */
    public void extraScan() {
        mExtraScan = true;
        VideoSyncHandler.getInstance(mContext).refresh();
    }

    /**
     * Walks the storage, then brings the Video table in step, on the scan thread. done runs
     * afterwards, also when the sync failed.
     */
    public void scan(final Runnable done) {
        // Chosen on every call, so the walk that follows an extraScan already uses ExtraVideoScan.
        // mExtraScan is volatile because it is written by the extraScan caller and read on
        // whichever thread runs scan. Nothing in this class resets it.
        ScanEngine engine = mExtraScan ? new ExtraVideoScan() : new VideoScan();
        // Filled by scanned and handed whole to sync in scanFinished.
        final List<String> found = new ArrayList<>();
        engine.setScanListener(new ScanEngine.ScanListener() {
            @Override
            public void scanned(String path) {
                found.add(path);
            }

            @Override
            public void scanFinished() {
                // The finally block runs done even when sync throws, so a caller waiting on done
                // is always released. A RuntimeException is logged and swallowed; an Error still
                // propagates after done has run.
                try {
                    sync(found);
                } catch (RuntimeException e) {
                    LogUtil.e(TAG, "library sync failed: " + e);
                } finally {
                    if (done != null) {
                        done.run();
                    }
                }
            }

            @Override
            public void logPath(String path) {

            }
        });
        engine.scan();
    }

    /**
     * synchronized so two scans on this instance never rewrite the table at once. The rows map is
     * the working copy of the table: store updates it as it writes, so the walk step and the
     * delete pass see the table as it is now, not as it was loaded.
     */
    private synchronized void sync(List<String> walked) {
        VideoProvider provider = VideoProvider.getInstance(mContext);

        // existing rows by path: {_ID, SIZE, _UPDATE_DATE}
        Map<String, String[]> rows = new HashMap<>();
        // Size and date are kept as strings so they compare directly with the strings isUnchanged
        // builds.
        Cursor cursor = provider.queryAll(null);
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(TableSchema.VIDEO.PATH));
            String[] row = {
                    cursor.getString(cursor.getColumnIndex(TableSchema.VIDEO.ID)),
                    cursor.getString(cursor.getColumnIndex(TableSchema.VIDEO.SIZE)),
                    cursor.getString(cursor.getColumnIndex(TableSchema.VIDEO.UPDATE_DATE))
            };
            rows.put(path, row);
        }
        cursor.close();

        int added = 0;
        // MediaStore first: its rows keep the MediaStore id in EXTID
        Cursor media = queryMediaStore();
        if (media != null) {
            while (media.moveToNext()) {
                String path = media.getString(1);
                // Entries with no path, or whose file is gone, are skipped. They never update the
                // map, so any row for such a file falls to the delete pass.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(TableSchema.VIDEO.EXTID, media.getLong(0));
                values.put(TableSchema.VIDEO.NAME, media.getString(2));
                values.put(TableSchema.VIDEO.DURATION, media.getLong(3));
                values.put(TableSchema.VIDEO.SIZE, media.getLong(4));
                values.put(TableSchema.VIDEO.MIME_TYPE, media.getString(5));
                values.put(TableSchema.VIDEO.WIDTH, media.getInt(6));
                values.put(TableSchema.VIDEO.HEIGHT, media.getInt(7));
                // MediaStore dates are in seconds, so they are scaled to milliseconds to match
                // File.lastModified. For example, a DATE_ADDED of 1000 becomes 1000000 ms and
                // becomes the creation date of a new row.
                added += store(provider, rows, path, values,
                        media.getLong(8) * 1000, media.getLong(9) * 1000);
            }
            media.close();
        }

        // walked files that are new or changed (a file MediaStore listed is unchanged here)
        for (String path : walked) {
            File file = new File(path);
            // Checking here keeps readMetadata from running on unchanged files. For a path with no
            // row, store runs the same check afterwards.
            if (rows.containsKey(path) && isUnchanged(rows.get(path), file.length(), file.lastModified())) {
                continue;
            }
            ContentValues values = new ContentValues();
            // -1 marks a row that came from the walk, not from MediaStore.
            values.put(TableSchema.VIDEO.EXTID, -1);
            values.put(TableSchema.VIDEO.NAME, file.getName());
            values.put(TableSchema.VIDEO.SIZE, file.length());
            readMetadata(path, values);
            // The modification time serves as both creation and update date, because java.io.File
            // exposes no creation time.
            added += store(provider, rows, path, values, file.lastModified(), file.lastModified());
        }

        // rows whose file is gone
        int removed = 0;
        for (Map.Entry<String, String[]> row : rows.entrySet()) {
            // Every path left in the map is checked against the file system, including rows just
            // inserted or updated. Rows for files that still exist but that neither source
            // reported are kept.
            if (!new File(row.getKey()).exists()) {
                // deleteByID returns the number of rows deleted, so removed counts actual
                // deletions.
                removed += provider.deleteByID(row.getValue()[0]);
            }
        }
        LogUtil.i(TAG, "library sync: " + walked.size() + " walked, " + added + " added/changed, "
                + removed + " removed");
    }

    /**
     * Inserts a new file, or updates the row of a changed one (its _CREATE_DATE stays).
     *
     * @return 1 if the table changed
     */
    private int store(VideoProvider provider, Map<String, String[]> rows, String path,
                      ContentValues values, long created, long modified) {
        String[] row = rows.get(path);
        // Precondition: values holds SIZE, which both callers put before calling; it is unboxed
        // here.
        long size = values.getAsLong(TableSchema.VIDEO.SIZE);
        // Example: a row holding "5000" and the same date string as modified returns 0 untouched.
        // A new size of 6000 falls through to the update.
        if (row != null && isUnchanged(row, size, modified)) {
            return 0;
        }
        values.put(TableSchema.VIDEO.PATH, path);
        values.put(TableSchema.VIDEO.UPDATE_DATE, DateUtil.dateStr(new Date(modified)));
        if (row == null) {
            values.put(TableSchema.VIDEO.CREATE_DATE, DateUtil.dateStr(new Date(created)));
            long id = provider.insert(values);
            // Adding the new _ID to the map lets the delete pass reach this row. Its size and date
            // are filled in just below.
            rows.put(path, new String[]{String.valueOf(id), null, null});
        } else {
            // Updating by _ID, rather than deleting and reinserting, keeps the row's _ID for a
            // changed file.
            provider.update(Long.parseLong(row[0]), values);
        }
        // the row now holds this size and date, so the walk below sees it unchanged
        rows.get(path)[1] = String.valueOf(size);
        rows.get(path)[2] = values.getAsString(TableSchema.VIDEO.UPDATE_DATE);
        return 1;
    }

    private boolean isUnchanged(String[] row, long size, long modified) {
        // Both values are compared as strings. The date goes through DateUtil.dateStr, so two
        // times that format to the same string count as equal.
        return String.valueOf(size).equals(row[1])
                && DateUtil.dateStr(new Date(modified)).equals(row[2]);
    }

    private Cursor queryMediaStore() {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_MODIFIED
        };
        try {
            // No sort order is requested; sync does not depend on the row order.
            return mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);
        } catch (RuntimeException e) {
            // no permission / no media provider: the walk still runs
            LogUtil.w(TAG, "MediaStore query failed: " + e);
            return null;
        }
    }

    /**
     * Duration, size and thumbnail where the extractor can read the file. Its native library may
     * be missing (UnsatisfiedLinkError): the file still enters the library without them.
     */
    private void readMetadata(String path, ContentValues values) {
        try {
            MediaMetadataExtractor extractor = new MediaMetadataExtractor(path);
            RealMediaInfo info = extractor.getFormatInfo(path);
            if (info != null) {
                values.put(TableSchema.VIDEO.DURATION, info.getDuration());
                // The cast is needed for width and height. Any Throwable from extraction, casting
                // or saving goes to the catch, and values already put stay in place, so a partly
                // read file is still stored with what was read.
                values.put(TableSchema.VIDEO.WIDTH, ((RealVideoInfo) info).getWidth());
                values.put(TableSchema.VIDEO.HEIGHT, ((RealVideoInfo) info).getHeight());
            }
            Bitmap bitmap = extractor.getThumbnail(path);
            if (bitmap != null) {
                File dir = new File(mContext.getFilesDir(), "thumbnails");
                dir.mkdirs();
                // The name is the path's hash code in hex, so the same path always gets the same
                // thumbnail name; a hash of 255 gives ff.jpg.
                String name = Integer.toHexString(path.hashCode()) + ".jpg";
                // THUMBNAIL is set only when saveBitmap reports success.
                if (BitmapUtils.saveBitmap(bitmap, name, dir.getPath())) {
                    values.put(TableSchema.VIDEO.THUMBNAIL, new File(dir, name).getPath());
                }
            }
        } catch (Throwable t) {
            LogUtil.w(TAG, "no metadata for " + path + ": " + t);
        }
    }

    /**
     * The walk for extraScan: RealMedia and the other video types the app plays.
     */
    private static class ExtraVideoScan extends ScanEngine {
        @Override
        public String[] fileTypes() {
            // Adding an extension here widens only the walks made after extraScan.
            return new String[]{".rmhd", ".rmvb", ".rv", ".rm", ".wmv", ".asf",
                    ".mp4", ".m4v", ".3gp", ".mkv", ".avi", ".mov", ".flv", ".ts", ".webm"};
        }
    }
}
