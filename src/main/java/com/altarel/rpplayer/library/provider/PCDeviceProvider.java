/*
 * Stores the PCs the phone has connected to in the PCDevice table, through one shared writable
 * database. The argument form of migration writes a PC by first trying an update on its instance
 * id, and inserts only when no row matched. Rows can be removed by instance id or by _ID.
 */
package com.altarel.rpplayer.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.rpplayer.util.DateUtil;
import com.altarel.rpplayer.util.LogUtil;

/**
 * The PCs the phone has connected to, one row per instance id in the PCDevice table.
 */
public class PCDeviceProvider extends BaseProvider {

    private static final String TAG = "PCDeviceProvider";

    private static PCDeviceProvider mInstance;

    private SQLiteDatabase mDatabase;

    private PCDeviceProvider(Context context) {
        mDatabase = new DBHelper(context, null).getWritableDatabase();
    }

    public static PCDeviceProvider getInstance(Context context) {
        if (mInstance == null) {
            // Double-checked inside the class lock, so the database helper is created at most once
            // even if two threads ask at the same time.
            synchronized (PCDeviceProvider.class) {
                if (mInstance == null) {
                    mInstance = new PCDeviceProvider(context);
                }
            }
        }
        return mInstance;
    }

    @Override
    public void migration() {

    }

    /**
     * Inserts the PC, or updates the row with the same instance id, and marks it active.
     */
    public synchronized void migration(String instanceId, String instanceName, String version,
                                       String baseUrl, String internalIp, String externalIp) {
        // One timestamp serves as UPDATE_DATE and, on insert, also as CREATE_DATE, so a new row
        // has both equal.
        String now = DateUtil.nowStr();
        ContentValues values = new ContentValues();
        values.put(TableSchema.PCDEVICE.INSTANCE_NAME, instanceName);
        values.put(TableSchema.PCDEVICE.VERSION, version);
        values.put(TableSchema.PCDEVICE.BASE_URL, baseUrl);
        values.put(TableSchema.PCDEVICE.IS_ACTIVE, 1);
        values.put(TableSchema.PCDEVICE.INTERIP, internalIp);
        values.put(TableSchema.PCDEVICE.EXTERIP, externalIp);
        values.put(TableSchema.PCDEVICE.UPDATE_DATE, now);

        // Update first, insert only when no row matched: an existing row keeps its INSTANCE_ID and
        // CREATE_DATE. The method is synchronized, so two calls through this instance for the same
        // id cannot both see 0 and insert twice.
        int updated = mDatabase.update(TableSchema.PCDEVICE.TABLE, values,
                TableSchema.PCDEVICE.INSTANCE_ID + " = ?", new String[]{instanceId});
        if (updated == 0) {
            values.put(TableSchema.PCDEVICE.INSTANCE_ID, instanceId);
            values.put(TableSchema.PCDEVICE.CREATE_DATE, now);
            mDatabase.insert(TableSchema.PCDEVICE.TABLE, null, values);
        }
        LogUtil.d(TAG, "migration " + instanceId + " updated=" + updated);
    }

    public int deleteByInstanceId(String instanceId) {
        return mDatabase.delete(TableSchema.PCDEVICE.TABLE,
                TableSchema.PCDEVICE.INSTANCE_ID + " = ?", new String[]{instanceId});
    }

    @Override
    public int deleteByID(String id) {
        // Deletes by the table's _ID, unlike deleteByInstanceId; both return the number of rows
        // removed.
        return mDatabase.delete(TableSchema.PCDEVICE.TABLE, TableSchema.PCDEVICE.ID + " = ?", new String[]{id});
    }
}
