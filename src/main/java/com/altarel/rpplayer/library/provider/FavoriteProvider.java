/*
 * Stores and toggles favorite marks in the Favorite table. Each row carries a type code for local,
 * PC or cloud media, a source id and, for PC, a device id. A single process-wide instance holds
 * one writable database opened through DBHelper. The check methods count matching rows, and the
 * toggle methods run the same query, then either delete the first match by its _ID or insert a new
 * row. A toggle therefore flips the state as long as at most one row matches.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.util.DateUtil;

public class FavoriteProvider extends BaseProvider {

    private static final String TAG = FavoriteProvider.class.getSimpleName();


    private Context mContext;
    private SQLiteDatabase sqLiteDatabase;

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed provider.
     */
    private static volatile FavoriteProvider instance;

    /**
     * Opening the writable database here runs DBHelper's create or upgrade step on first use, so
     * the first getInstance call can block on disk work.
     */
    private FavoriteProvider(Context context) {
        mContext = context;
        sqLiteDatabase = new DBHelper(mContext, null).getWritableDatabase();
    }

    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static FavoriteProvider getInstance(Context context) {
        if(instance == null) {
            synchronized (FavoriteProvider.class) {
                if (instance == null) {
                    instance = new FavoriteProvider(context);
                }
            }
        }

        return instance;
    }

    public Cursor queryAll() {
        return sqLiteDatabase.query(
                TableSchema.FAVORITE.TABLE,
                TableSchema.FAVORITE.COLS,
                null,
                null,
                null,
                null,
                null
        );
    }

    public Cursor queryForLocalBySourceID(String sourceID) {
        return sqLiteDatabase.query(
                TableSchema.FAVORITE.TABLE,
                TableSchema.FAVORITE.COLS,
                TableSchema.FAVORITE.TYPE + " = ? and " + TableSchema.FAVORITE.SOURCE_ID + " =?",
                new String[]{String.valueOf(LOCAL),  sourceID},
                null,
                null,
                null
        );
    }

    /**
     * A PC favorite matches only when both source id and device id match, so the same source on
     * two devices has two separate rows.
     */
    public Cursor queryForPCBySourceIDAndDeviceID(String sourceID, String deviceId) {
        return sqLiteDatabase.query(
                TableSchema.FAVORITE.TABLE,
                TableSchema.FAVORITE.COLS,
                TableSchema.FAVORITE.TYPE + " = ? and " + TableSchema.FAVORITE.SOURCE_ID + " =? and " + TableSchema.FAVORITE.DEVICE_ID + " =?",
                new String[]{String.valueOf(PC),  sourceID, deviceId},
                null,
                null,
                null
        );
    }
    
    public Cursor queryForCloudBySourceID(String sourceID) {
        return sqLiteDatabase.query(
                TableSchema.FAVORITE.TABLE,
                TableSchema.FAVORITE.COLS,
                TableSchema.FAVORITE.TYPE + " = ? and " + TableSchema.FAVORITE.SOURCE_ID + " =?",
                new String[]{String.valueOf(CLOUD),  sourceID},
                null,
                null,
                null
        ); 
    }

	@Override
    public void migration() {

    }

    @Override
    public int deleteByID(String id) {
        return sqLiteDatabase.delete(TableSchema.FAVORITE.TABLE, TableSchema.FAVORITE.ID + " = ?", new String[]{id});
    }

    /**
     * Removes PC and cloud rows (types 2 and 3) and keeps local ones.
     */
    public int deletePCAndCloud() {
        return sqLiteDatabase.delete(TableSchema.FAVORITE.TABLE, TableSchema.FAVORITE.TYPE + " = ? or " + TableSchema.FAVORITE.TYPE + " = ?", new String[]{String.valueOf(PC),  String.valueOf(CLOUD)});
    }

    private long insertForLocal(String sourceId) {
        return insert(LOCAL, null, sourceId);
    }
    private long insertForPC(String deviceId, String sourceId) {
        return insert(PC, deviceId, sourceId);
    }
    private long insertForCloud(String sourceId) {
        return insert(CLOUD, null, sourceId);
    }

    /**
     * Both dates are set to the current time. The table declares SOURCE_ID and the date columns
     * NOT NULL, so a null sourceId makes the insert fail, which SQLiteDatabase.insert reports as
     * -1. For local and cloud rows the device id is stored as null.
     */
    private long insert(int type, String deviceId, String sourceId) {
        ContentValues values = new ContentValues();
        values.put(TableSchema.FAVORITE.TYPE, type);
        values.put(TableSchema.FAVORITE.DEVICE_ID, deviceId);
        values.put(TableSchema.FAVORITE.SOURCE_ID, sourceId);
        values.put(TableSchema.FAVORITE.CREATE_DATE, DateUtil.nowStr());
        values.put(TableSchema.FAVORITE.UPDATE_DATE, DateUtil.nowStr());

        return sqLiteDatabase.insert(TableSchema.FAVORITE.TABLE, null, values);
    }

    /**
     * Type codes stored in the TYPE column; changing a value would hide rows already saved under
     * the old code.
     */
    private static final int LOCAL = 1;
    private static final int PC = 2;
    private static final int CLOUD = 3;

    public int deleteAll() {
        return sqLiteDatabase.delete(TableSchema.FAVORITE.TABLE, null, null);
    }

    public boolean checkLocalFavorite(String sourceId) {
        Cursor cursor = queryForLocalBySourceID(sourceId);

        boolean isFavorite = cursor.getCount() > 0;

        cursor.close();

        return isFavorite;
    }

    public void toggleFavoriteForLocal(String sourceId) {
        Cursor cursor = queryForLocalBySourceID(sourceId);

        // Example: with no matching row, the call inserts one and checkLocalFavorite then returns
        // true. A second call finds that row and deletes it by _ID, and the check returns false.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            deleteByID(String.valueOf(cursor.getInt(cursor.getColumnIndex(TableSchema.FAVORITE.ID))));
        } else {
            insertForLocal(sourceId);
        }

        cursor.close();
    }

    public boolean checkPCFavorite(String sourceId, String deviceId) {
        Cursor cursor = queryForPCBySourceIDAndDeviceID(sourceId, deviceId);

        boolean isFavorite = cursor.getCount() > 0;

        cursor.close();

        return isFavorite;
    }

    public void toggleFavoriteForPC(String sourceId, String deviceId) {
        Cursor cursor = queryForPCBySourceIDAndDeviceID(sourceId, deviceId);

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            deleteByID(String.valueOf(cursor.getInt(cursor.getColumnIndex(TableSchema.FAVORITE.ID))));
        } else {
            insertForPC(deviceId, sourceId);
        }

        cursor.close();
    }

    public boolean checkCloudFavorite(String sourceId) {
        Cursor cursor = queryForCloudBySourceID(sourceId);

        boolean isFavorite = cursor.getCount() > 0;

        cursor.close();

        return isFavorite;
    }

    public void toggleFavoriteForCloud(String sourceId) {
        Cursor cursor = queryForCloudBySourceID(sourceId);

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            deleteByID(String.valueOf(cursor.getInt(cursor.getColumnIndex(TableSchema.FAVORITE.ID))));
        } else {
            insertForCloud(sourceId);
        }

        cursor.close();
    }

}
