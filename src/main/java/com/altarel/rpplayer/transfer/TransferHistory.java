/*
 * Keeps the transfer history table. New rows are inserted with both date columns stamped. Later
 * changes go through update, which refreshes only the update date and skips rows that were never
 * inserted. queryAll reads every row back for display. One shared instance holds a single writable
 * database handle, opened on first use, so inserts and updates from different tasks go through the
 * same connection.
 */
package com.altarel.rpplayer.transfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.library.provider.DBHelper;
import com.altarel.rpplayer.library.provider.TableSchema;
import com.altarel.rpplayer.util.DateUtil;

/**
 * The transfer history: one DownloadMediaInfo row per download or upload, with the mi_status codes
 * RecentNotificationAdapter shows (2000 preparing, 2001 downloading, 2002 download queued,
 * 3000 upload starting, 3001 uploading, 3002 upload queued, 2 done, 0 failed, -1 cancelled).
 * source_id: 2 download, 3 upload; media_id "-1" marks a PC row; task_id is the TransferTask row.
 */
public class TransferHistory {

    private static final String TAG = "TransferHistory";

    public static final int SOURCE_DOWNLOAD = 2;
    public static final int SOURCE_UPLOAD = 3;

    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_CANCELLED = -1;
    public static final int STATUS_DOWNLOAD_PREPARING = 2000;
    public static final int STATUS_DOWNLOADING = 2001;
    public static final int STATUS_DOWNLOAD_QUEUED = 2002;
    public static final int STATUS_UPLOAD_INIT = 3000;
    public static final int STATUS_UPLOADING = 3001;
    public static final int STATUS_UPLOAD_QUEUED = 3002;

    /**
     * Created by the first getInstance call, which opens the database with the Context passed
     * then; later Contexts are ignored.
     */
    private static TransferHistory mInstance;

    private SQLiteDatabase mDatabase;

    private TransferHistory(Context context) {
        mDatabase = new DBHelper(context, null).getWritableDatabase();
    }

    public static synchronized TransferHistory getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TransferHistory(context);
        }
        return mInstance;
    }

    /**
     * Newest first.
     */
    public Cursor queryAll() {
        // Sorts on the row id, descending. The caller gets the Cursor and must close it.
        return mDatabase.query(TableSchema.DOWNLOADMEDIAINFO.TABLE, null, null, null, null, null,
                TableSchema.DOWNLOADMEDIAINFO.ID + " DESC");
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, and update then ignores that
     * value. The passed values are changed in place, gaining the two date columns.
     */
    long insert(ContentValues values) {
        String now = DateUtil.nowStr();
        values.put(TableSchema.DOWNLOADMEDIAINFO.CREATE_DATE, now);
        values.put(TableSchema.DOWNLOADMEDIAINFO.UPDATE_DATE, now);
        return mDatabase.insert(TableSchema.DOWNLOADMEDIAINFO.TABLE, null, values);
    }

    void update(long id, ContentValues values) {
        // A negative id is the not-inserted marker (-1), so there is no row to change and the call
        // does nothing.
        if (id < 0) {
            return;
        }
        values.put(TableSchema.DOWNLOADMEDIAINFO.UPDATE_DATE, DateUtil.nowStr());
        mDatabase.update(TableSchema.DOWNLOADMEDIAINFO.TABLE, values,
                TableSchema.DOWNLOADMEDIAINFO.ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Only the status column and the update date change; every other column keeps its value.
     */
    void updateStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(TableSchema.DOWNLOADMEDIAINFO.MISTATUS, status);
        update(id, values);
    }
}
