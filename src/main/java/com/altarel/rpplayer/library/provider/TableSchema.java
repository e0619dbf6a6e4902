/*
 * Central list of table and column names. DBHelper builds the tables from them, and the providers
 * and entity parsers query and read rows with them. Private base constants hold names common to
 * several tables; each nested class copies those it uses, adds its own, and gives the table name
 * and a COLS array for use as a query projection. These strings are the real column names in
 * stored databases, so renaming one changes every table that refers to it and needs a matching
 * migration in DBHelper.
 */
package com.altarel.rpplayer.library.provider;

public class TableSchema {

    /**
     * Shared column names: every table that copies one of these gets exactly the same column name,
     * so the date columns, for instance, are named alike in all tables.
     */
    private static final String ID = "_ID";
    private static final String EXTID = "EXTID";
    private static final String NAME = "_NAME";
    private static final String PATH = "_PATH";
    private static final String DURATION = "_DURATION";
    private static final String SIZE = "SIZE";
    private static final String THUMBNAIL = "_THUMBNAIL";
    private static final String MIME_TYPE = "_MIME_TYPE";
    private static final String CREATE_DATE = "_CREATE_DATE";
    private static final String UPDATE_DATE = "_UPDATE_DATE";

    /**
     * COLS names all twelve columns DBHelper creates for Audio, but in a different order than the
     * CREATE statement. Readers should therefore look columns up by name with getColumnIndex
     * rather than rely on position.
     */
    public static class AUDIO {
        public static final String TABLE = "Audio";
        public static final String ID = TableSchema.ID;
        public static final String EXTID = TableSchema.EXTID;
        public static final String NAME = TableSchema.NAME;
        public static final String PATH = TableSchema.PATH;
        public static final String DURATION = TableSchema.DURATION;
        public static final String SIZE = TableSchema.SIZE;
        public static final String ALBUM = "_ALBUM";
        public static final String ARTIST = "_ARTIST";
        public static final String THUMBNAIL = TableSchema.THUMBNAIL;
        public static final String MIME_TYPE = TableSchema.MIME_TYPE;
        public static final String CREATE_DATE = TableSchema.CREATE_DATE;
        public static final String UPDATE_DATE = TableSchema.UPDATE_DATE;
        public static final String[] COLS = {
                ID,
                EXTID,
                NAME,
                PATH,
                DURATION,
                SIZE,
                ALBUM,
                ARTIST,
                THUMBNAIL,
                MIME_TYPE,
                CREATE_DATE,
                UPDATE_DATE
        };
    }

    /**
     * COLS covers all sixteen Video columns, including source and source_id, which older databases
     * gain only through DBHelper's version 2 upgrade. RealVideoInfo.parseFromCursor reads by these
     * names.
     */
    public static class VIDEO {
        public static final String TABLE = "Video";
        public static final String ID = TableSchema.ID;
        public static final String EXTID = TableSchema.EXTID;
        public static final String NAME = TableSchema.NAME;
        public static final String PATH = TableSchema.PATH;
        public static final String DURATION = TableSchema.DURATION;
        public static final String SIZE = TableSchema.SIZE;
        public static final String THUMBNAIL = TableSchema.THUMBNAIL;
        public static final String MIME_TYPE = TableSchema.MIME_TYPE;
        public static final String WIDTH = "WIDTH";
        public static final String HEIGHT = "HEIGHT";
        public static final String RESUME_OFFSET = "RESUME_OFFSET";
        public static final String LAST_PLAYED = "LAST_PLAYED";
        public static final String CREATE_DATE = TableSchema.CREATE_DATE;
        public static final String UPDATE_DATE = TableSchema.UPDATE_DATE;
        public static final String SOURCE = "source";
        public static final String SOURCE_ID = "source_id";
        public static final String[] COLS = {
                ID,
                EXTID,
                NAME,
                PATH,
                DURATION,
                SIZE,
                THUMBNAIL,
                MIME_TYPE,
                WIDTH,
                HEIGHT,
                LAST_PLAYED,
                RESUME_OFFSET,
                CREATE_DATE,
                UPDATE_DATE,
                SOURCE,
                SOURCE_ID
        };
    }

    /**
     * DOWNLOADMEDIAINFO reuses the instance names defined here, so both tables carry the same
     * instance_id and instance_name column names.
     */
    public static class PCDEVICE {
        public static final String TABLE = "PCDevice";
        public static final String ID = TableSchema.ID;
        public static final String INSTANCE_ID = "instance_id";
        public static final String INSTANCE_NAME = "instance_name";
        public static final String VERSION = "version";
        public static final String BASE_URL = "base_url";
        public static final String IS_ACTIVE = "is_active";
        public static final String INTERIP = "internal_IP";
        public static final String EXTERIP = "external_IP";
        public static final String CREATE_DATE = TableSchema.CREATE_DATE;
        public static final String UPDATE_DATE = TableSchema.UPDATE_DATE;
        public static final String[] COLS = {
                ID,
                INSTANCE_ID,
                INSTANCE_NAME,
                VERSION,
                BASE_URL,
                IS_ACTIVE,
                INTERIP,
                EXTERIP,
                CREATE_DATE,
                UPDATE_DATE
        };
    }

    public static class DOWNLOADMEDIAINFO {
        public static final String TABLE = "DownloadMediaInfo";
        public static final String ID = TableSchema.ID;
        /**
         * The constant is SOURCE but the column name is "source_id", the same string as
         * VIDEO.SOURCE_ID. DBHelper declares it an integer here.
         */
        public static final String SOURCE = "source_id";
        public static final String MIID = "mi_id";
        public static final String MEDIAID = "media_id";
        public static final String MEDIAOWNERID = "mediaowner_id";
        public static final String ASSETID = "asset_id";
        public static final String INSTANCE_ID = TableSchema.PCDEVICE.INSTANCE_ID;
        public static final String INSTANCE_NAME = TableSchema.PCDEVICE.INSTANCE_NAME;
        public static final String MITITLE = "mi_title";
        public static final String MIURL = "mi_url";
        public static final String MISTATUS = "mi_status";
        public static final String MIQUALITY = "mi_quality";
        public static final String CREATE_DATE = TableSchema.CREATE_DATE;
        public static final String UPDATE_DATE = TableSchema.UPDATE_DATE;
        /**
         * DBHelper's version 3 upgrade adds this column to existing databases. The trailing comma
         * after it in COLS is allowed by Java and adds no element.
         */
        public static final String TASK_ID = "task_id";

        public static final String[] COLS = {
                ID,
                SOURCE,
                MIID,
                MEDIAID,
                MEDIAOWNERID,
                ASSETID,
                INSTANCE_ID,
                INSTANCE_NAME,
                MITITLE,
                MIURL,
                MISTATUS,
                MIQUALITY,
                CREATE_DATE,
                UPDATE_DATE,
                TASK_ID,
        };
    }

    /**
     * Column names for the table that DBHelper builds in createTransferTaskTable; all six columns
     * appear in COLS.
     */
    public static class TRANSFERTASK {
        public static final String TABLE = "TransferTask";
        public static final String ID = TableSchema.ID;
        public static final String TYPE = "TYPE";
        public static final String STATUS = "STATUS";
        public static final String DEVICE = "DEVICE";
        public static final String TID = "TID";
        public static final String URI = "URI";
        public static final String[] COLS = {
                ID,
                TYPE,
                STATUS,
                DEVICE,
                URI,
                TID,
        };
    }

    /**
     * Playlist reuses the shared _NAME column name also used by Audio and Video, and COLS lists
     * all seven columns DBHelper creates.
     */
    public static class PLAYLIST {
        public static final String TABLE = "Playlist";
        public static final String ID = TableSchema.ID;
        public static final String NAME = TableSchema.NAME;
        public static final String TYPE = "_TYPE";
        public static final String CLIPS = "_CLIPS";
        public static final String LENGTH = "_LENGTH";
        public static final String CREATE_DATE = TableSchema.CREATE_DATE;
        public static final String UPDATE_DATE = TableSchema.UPDATE_DATE;
        public static final String[] COLS = {
                ID,
                NAME,
                TYPE,
                CLIPS,
                LENGTH,
                CREATE_DATE,
                UPDATE_DATE
        };
    }

    /**
     * COLS holds only three columns, while DBHelper also creates the shared date columns on
     * PlaylistItem, so a query with this projection returns no dates.
     */
    public static class PLAYLISTITEM {
        public static final String TABLE = "PlaylistItem";
        public static final String ID = TableSchema.ID;
        public static final String PLAYLISTID = "_PLAYLISTID";
        public static final String MEDIAID = "_MEDIAID";
        public static final String[] COLS = {
                ID,
                PLAYLISTID,
                MEDIAID
        };
    }


    /**
     * TYPE holds FavoriteProvider's codes 1, 2 and 3 for local, PC and cloud, and DEVICE_ID is
     * filled only for PC rows. FavoriteProvider's queries return every column listed in COLS.
     */
    public static class FAVORITE {
        public static final String TABLE = "Favorite";
        public static final String ID = TableSchema.ID;
        /**
         * TYPE resolves to the same string as TRANSFERTASK.TYPE, which is harmless because the two
         * belong to different tables.
         */
        public static final String TYPE = "TYPE";
        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String DEVICE_ID = "DEVICE_ID";
        public static final String CREATE_DATE = TableSchema.CREATE_DATE;
        public static final String UPDATE_DATE = TableSchema.UPDATE_DATE;
        public static final String[] COLS = {
                ID,
                TYPE,
                SOURCE_ID,
                DEVICE_ID,
                CREATE_DATE,
                UPDATE_DATE
        };
    }

}
