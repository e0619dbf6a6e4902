/*
 * Creates and versions the app's SQLite database through Android's SQLiteOpenHelper, using column
 * names from TableSchema. On a fresh install onCreate builds every table in the current version 4
 * layout. On an existing file whose stored version is lower, onUpgrade applies only the steps
 * between the stored and new version. Every CREATE uses IF NOT EXISTS, so the same table-building
 * helpers serve both paths and may run again without error. Providers such as FavoriteProvider
 * construct this helper and call getWritableDatabase, which is what triggers these callbacks.
 */
package com.altarel.rpplayer.library.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altarel.rpplayer.util.LogUtil;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = DBHelper.class.getSimpleName();

    /**
     * Name of the database file in the app's database directory. Changing it starts a new empty
     * database rather than migrating the old one.
     */
    private static final String DB_NAME = ".RP2020_DB";

    private static final int DB_INITIAL_VERSION = 1;
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;

    /**
     * Version written into the database file. Raising it makes SQLiteOpenHelper call onUpgrade
     * with the stored value as oldVersion, so each increase needs a matching block there and the
     * new layout in onCreate.
     */
    private static final int DB_VERSION = DB_VERSION_4;
    

    public DBHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DB_NAME, factory, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Date columns are NOT NULL text, so every insert into these tables must supply both
        // creation and update dates. SQLite does not enforce the varchar lengths.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.AUDIO.TABLE + " ("
                + TableSchema.AUDIO.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.AUDIO.EXTID + " integer, "
                + TableSchema.AUDIO.NAME + " varchar(255), "
                + TableSchema.AUDIO.ALBUM + " varchar(255), "
                + TableSchema.AUDIO.ARTIST + " varchar(255), "
                + TableSchema.AUDIO.DURATION + " integer,"
                + TableSchema.AUDIO.PATH + " text NOT NULL, "
                + TableSchema.AUDIO.SIZE + " integer,"
                + TableSchema.AUDIO.MIME_TYPE + " varchar(255), "
                + TableSchema.AUDIO.THUMBNAIL + " text, "
                + TableSchema.AUDIO.CREATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.AUDIO.UPDATE_DATE + " varchar(128) NOT NULL"
                + ")");
        // Already includes source and source_id, which onUpgrade adds separately for databases
        // created before version 2. Both paths must end with the same columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.VIDEO.TABLE + " ("
                + TableSchema.VIDEO.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.VIDEO.EXTID + " integer, "
                + TableSchema.VIDEO.NAME + " varchar(255), "
                + TableSchema.VIDEO.DURATION + " integer,"
                + TableSchema.VIDEO.THUMBNAIL + " text, "
                + TableSchema.VIDEO.PATH + " text NOT NULL, "
                + TableSchema.VIDEO.SIZE + " integer,"
                + TableSchema.VIDEO.MIME_TYPE + " varchar(255), "
                + TableSchema.VIDEO.WIDTH + " integer,"
                + TableSchema.VIDEO.HEIGHT + " integer,"
                + TableSchema.VIDEO.LAST_PLAYED + " varchar(128) NOT NULL, "
                + TableSchema.VIDEO.RESUME_OFFSET + " integer,"
                + TableSchema.VIDEO.CREATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.VIDEO.UPDATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.VIDEO.SOURCE + " varchar(64), "
                + TableSchema.VIDEO.SOURCE_ID + " varchar(64)"
                + ")");
        // The date columns here use the VIDEO constants, which resolve to the same shared names as
        // every other table's date columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.PCDEVICE.TABLE + " ("
                + TableSchema.PCDEVICE.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.PCDEVICE.INSTANCE_ID + " varchar(255), "
                + TableSchema.PCDEVICE.INSTANCE_NAME + " varchar(255), "
                + TableSchema.PCDEVICE.VERSION + " text, "
                + TableSchema.PCDEVICE.BASE_URL + " varchar(255), "
                + TableSchema.PCDEVICE.IS_ACTIVE + " integer, "
                + TableSchema.PCDEVICE.INTERIP + " varchar(16), "
                + TableSchema.PCDEVICE.EXTERIP + " varchar(16), "
                + TableSchema.VIDEO.CREATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.VIDEO.UPDATE_DATE + " varchar(128) NOT NULL"
                + ")");
        // task_id is part of the fresh layout here, and ALTER TABLE adds it when upgrading from
        // below version 3.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.DOWNLOADMEDIAINFO.TABLE + " ("
                + TableSchema.DOWNLOADMEDIAINFO.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.DOWNLOADMEDIAINFO.SOURCE + " integer, "
                + TableSchema.DOWNLOADMEDIAINFO.MIID + " varchar(255), "
                + TableSchema.DOWNLOADMEDIAINFO.MEDIAID + " varchar(255), "
                + TableSchema.DOWNLOADMEDIAINFO.MEDIAOWNERID + " varchar(255), "
                + TableSchema.DOWNLOADMEDIAINFO.ASSETID + " long, "
                + TableSchema.DOWNLOADMEDIAINFO.INSTANCE_ID + " varchar(255), "
                + TableSchema.DOWNLOADMEDIAINFO.INSTANCE_NAME + " varchar(255), "
                + TableSchema.DOWNLOADMEDIAINFO.MITITLE + " varchar(255), "
                + TableSchema.DOWNLOADMEDIAINFO.MIURL + " varchar(255), "
                + TableSchema.DOWNLOADMEDIAINFO.MISTATUS + " varchar(64), "
                + TableSchema.DOWNLOADMEDIAINFO.MIQUALITY + " varchar(64), "
                + TableSchema.DOWNLOADMEDIAINFO.CREATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.DOWNLOADMEDIAINFO.UPDATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.DOWNLOADMEDIAINFO.TASK_ID + " integer "
                + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.PLAYLIST.TABLE + " ("
                + TableSchema.PLAYLIST.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.PLAYLIST.NAME + " varchar(255), "
                + TableSchema.PLAYLIST.TYPE + " integer, "
                + TableSchema.PLAYLIST.CLIPS + " integer, "
                + TableSchema.PLAYLIST.LENGTH + " integer, "
                + TableSchema.PLAYLIST.CREATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.PLAYLIST.UPDATE_DATE + " varchar(128) NOT NULL"
                + ")");
        // Uses the PLAYLIST date constants, which resolve to the same shared column names.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.PLAYLISTITEM.TABLE + " ("
                + TableSchema.PLAYLISTITEM.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.PLAYLISTITEM.PLAYLISTID + " integer, "
                + TableSchema.PLAYLISTITEM.MEDIAID + " integer, "
                + TableSchema.PLAYLIST.CREATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.PLAYLIST.UPDATE_DATE + " varchar(128) NOT NULL"
                + ")");
        // Transfer and favorite tables are built by helpers because onUpgrade also calls them for
        // older databases.
        createTransferTaskTable(db);
        createFavoriteTable(db);
        LogUtil.i(TAG, "Database initialized");
    }

    /**
     * Called from onCreate and from the version 3 upgrade step; IF NOT EXISTS makes a second call
     * harmless.
     */
    private void createTransferTaskTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.TRANSFERTASK.TABLE + " ("
                + TableSchema.TRANSFERTASK.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.TRANSFERTASK.TYPE + " integer, "
                + TableSchema.TRANSFERTASK.STATUS + " integer, "
                + TableSchema.TRANSFERTASK.DEVICE + " varchar(128), "
                + TableSchema.TRANSFERTASK.URI + " varchar(1024), "
                + TableSchema.TRANSFERTASK.TID + " varchar(128)"
                + ")");
    }

    /**
     * Called from onCreate and on every upgrade, so a database upgraded from any older version
     * gains the Favorite table.
     */
    private void createFavoriteTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TableSchema.FAVORITE.TABLE + " ("
                + TableSchema.FAVORITE.ID + " integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + TableSchema.FAVORITE.SOURCE_ID + " varchar(128) NOT NULL, "
                + TableSchema.FAVORITE.TYPE + " integer, "
                + TableSchema.FAVORITE.DEVICE_ID + " varchar(128), "
                + TableSchema.FAVORITE.CREATE_DATE + " varchar(128) NOT NULL, "
                + TableSchema.FAVORITE.UPDATE_DATE + " varchar(128) NOT NULL"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "db upgrade from " + oldVersion + " to " + newVersion);
        // Each block runs when the upgrade crosses its version. Going from 1 to 4 runs both blocks
        // in order, going from 2 to 4 runs only the version 3 block, and going from 3 to 4 runs
        // neither, leaving only the favorite table step.
        if (newVersion >= DB_VERSION_2 && oldVersion < DB_VERSION_2) {
            // SQLite's ALTER TABLE ADD COLUMN has no IF NOT EXISTS form, so this step must run
            // only for databases that lack these columns. The version test ensures that.
            db.execSQL("Alter table " + TableSchema.VIDEO.TABLE + " add column " + TableSchema.VIDEO.SOURCE + " varchar(64)");
            db.execSQL("Alter table " + TableSchema.VIDEO.TABLE + " add column " + TableSchema.VIDEO.SOURCE_ID + " varchar(64)");
        }
        if (newVersion >= DB_VERSION_3 && oldVersion < DB_VERSION_3) {
            // Adds task_id to existing download rows with null values, then creates the transfer
            // table that version 3 introduced.
            db.execSQL("Alter table " + TableSchema.DOWNLOADMEDIAINFO.TABLE + " add column " + TableSchema.DOWNLOADMEDIAINFO.TASK_ID + " integer");
            createTransferTaskTable(db);
        }

        // The favorite table is created (if missing) on every upgrade.
        createFavoriteTable(db);

        LogUtil.i(TAG,"newVersion: " + newVersion + " === oldVersion: " + oldVersion);
    }
}
