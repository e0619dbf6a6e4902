/*
 * Single access point to the Video table over one writable database, opened when the instance is
 * created. Queries return cursors the caller must close. Writes go by _ID, and update4LastPlayed
 * and update4ResumeOffset are thin wrappers over update. LibraryFactory's sync drives queryAll,
 * insert, update and deleteByID.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Video table: the phone's local library. Rows keep their _ID while the file stays, so local
 * favorites (keyed by _ID) and the player's resume offset follow the same row. Cursors project
 * TableSchema.VIDEO.COLS.
 */
public class VideoProvider extends BaseProvider {

    private static final String TAG = "VideoProvider";

    private Context mContext;
    private SQLiteDatabase mDatabase;

    private static VideoProvider mInstance;

    private VideoProvider(Context context) {
        mContext = context;
        mDatabase = new DBHelper(mContext, null).getWritableDatabase();
    }

    public static VideoProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VideoProvider.class) {
                if (mInstance == null) {
                    mInstance = new VideoProvider(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * @param orderBy ORDER BY clause, e.g. "_NAME ASC", or null
     */
    public Cursor queryAll(String orderBy) {
        // Returns every row, including rows whose file no longer exists; LibraryFactory's sync
        // relies on this to find rows to delete.
        return mDatabase.query(TableSchema.VIDEO.TABLE, TableSchema.VIDEO.COLS,
                null, null, null, null, orderBy);
    }

    /**
     * Rows whose name contains every keyword (case-insensitive for ASCII). Invalid keywords are
     * skipped; with none left every row matches.
     */
    public Cursor queryByKeyword(String[] keywords, String orderBy) {
        // Example: keywords {"cat", "", "dog"} give the selection "NAME like ? and NAME like ?"
        // with args "%cat%" and "%dog%", where NAME stands for TableSchema.VIDEO.NAME.
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (keywords != null) {
            for (String keyword : keywords) {
                if (!StringUtil.isStringValid(keyword)) {
                    continue;
                }
                if (selection.length() > 0) {
                    selection.append(" and ");
                }
                selection.append(TableSchema.VIDEO.NAME).append(" like ?");
                args.add("%" + keyword + "%");
            }
        }
        return mDatabase.query(TableSchema.VIDEO.TABLE, TableSchema.VIDEO.COLS,
                selection.length() > 0 ? selection.toString() : null,
                args.isEmpty() ? null : args.toArray(new String[0]),
                null, null, orderBy);
    }

    public Cursor queryByPath(String path) {
        // Exact match on the stored path string, so the same file stored under another path
        // spelling is not found.
        return mDatabase.query(TableSchema.VIDEO.TABLE, TableSchema.VIDEO.COLS,
                TableSchema.VIDEO.PATH + " = ?", new String[]{path}, null, null, null);
    }

    /**
     * Marks the row as played now, so it comes first in "LAST_PLAYED DESC".
     */
    public void update4LastPlayed(long id) {
        ContentValues values = new ContentValues();
        // Stored as a DateUtil string, so ordering by LAST_PLAYED compares those strings.
        values.put(TableSchema.VIDEO.LAST_PLAYED, DateUtil.nowStr());
        update(id, values);
    }

    /**
     * @return the stored resume offset in ms, 0 when the row does not exist
     */
    public int getResumeOffset(long id) {
        int offset = 0;
        Cursor cursor = mDatabase.query(TableSchema.VIDEO.TABLE, new String[]{TableSchema.VIDEO.RESUME_OFFSET},
                TableSchema.VIDEO.ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            offset = cursor.getInt(0);
        }
        cursor.close();
        return offset;
    }

    public void update4ResumeOffset(long id, long offset) {
        ContentValues values = new ContentValues();
        // Goes through update, so an unknown id changes nothing and raises no error.
        values.put(TableSchema.VIDEO.RESUME_OFFSET, offset);
        update(id, values);
    }

    /**
     * LAST_PLAYED starts empty, so unplayed rows come last in "LAST_PLAYED DESC".
     *
     * @return the new row's _ID, -1 on failure
     */
    public long insert(ContentValues values) {
        // Changes the caller's ContentValues. A caller that already set LAST_PLAYED keeps its own
        // value.
        if (!values.containsKey(TableSchema.VIDEO.LAST_PLAYED)) {
            values.put(TableSchema.VIDEO.LAST_PLAYED, "");
        }
        return mDatabase.insert(TableSchema.VIDEO.TABLE, null, values);
    }

    public int update(long id, ContentValues values) {
        // Returns the number of rows changed: 1 for an existing _ID, 0 when none matches.
        return mDatabase.update(TableSchema.VIDEO.TABLE, values,
                TableSchema.VIDEO.ID + " = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void migration() {

    }

    @Override
    public int deleteByID(String id) {
        return mDatabase.delete(TableSchema.VIDEO.TABLE, TableSchema.VIDEO.ID + " = ?", new String[]{id});
    }
}
