/*
 * Keeps per-channel playback options in one SQLite table, in a database file placed in the
 * directory that BaseDataPath reports. Each row is found by an integer db id together with a
 * unique id string. The constructor opens the writable database at once, so onCreate builds the
 * table on first open. A write first asks existChannelOpt whether a row matches both keys, then
 * either updates one column of that row or inserts a new row holding the keys and that value.
 * getChannelOpt reads the first matching row back into a ChannelOptDbInfo.
 */
package tv.solvinia.mytvonline.live.channeldb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.util.Clog;

public class ChannelDbHelper extends SQLiteOpenHelper {
    private static final String LIVE_CHANNEL_TAG = "ChannelDbHelper";
    private static final String LIVE_CHANNEL_DB = "live_channel.db";

    private static final String CHANNEL_OPT_TABLE_NAME = "channel_opt_tb";
    private static final String CHANNEL_OPT_DBID = "db_id";
    private static final String CHANNEL_OPT_UNIQUEID = "ch_unique_id";
    // r1: subtitle, r2: audio track, r3: audio mode, the rest are reserved
    private static final String CHANNEL_OPT_R1 = "r1";
    private static final String CHANNEL_OPT_R2 = "r2";
    private static final String CHANNEL_OPT_R3 = "r3";
    private static final String CHANNEL_OPT_R4 = "r4";
    private static final String CHANNEL_OPT_R5 = "r5";
    private static final String CHANNEL_OPT_R6 = "r6";
    private static final String CHANNEL_OPT_R7 = "r7";
    private static final String CHANNEL_OPT_R8 = "r8";
    private static final String CHANNEL_OPT_R9 = "r9";
    private static final String CHANNEL_OPT_R10 = "r10";

    /**
     * Opened once in the constructor and shared by every query and write below; the db passed to
     * onCreate is used only to create the table.
     */
    private SQLiteDatabase mDb;

    public ChannelDbHelper(Context context) {
        // Giving a path instead of a bare name puts the file in the BaseDataPath directory; the
        // schema version is 1.
        super(context, String.format(Locale.US, "%s/%s", BaseDataPath.get().getLiveChOptDbDir(), LIVE_CHANNEL_DB), null, 1);
        // Opening here runs onCreate on a new file, so the table exists before any public method
        // is called; an open failure surfaces from the constructor.
        mDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createChannelOptTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Looks the name up in sqlite_master with it bound as a parameter; a null cursor is treated
     * the same as no match.
     */
    public boolean existTable(String tbName) {
        int cnt = 0;

        String sql = "SELECT name from sqlite_master WHERE type='table' AND name=?";
        Cursor cursor = mDb.rawQuery(sql, new String[] {tbName});
        if (cursor != null) {
            cnt = cursor.getCount();
            cursor.close();
        }

        return cnt > 0 ? true : false;
    }

    /**
     * IF NOT EXISTS lets setOptColumn call this again without error. The column order fixes the
     * cursor indices that getChannelOpt reads: 0 is _id, 1 db_id, 2 ch_unique_id, 3 r1, 4 r2, 5
     * r3.
     */
    private void createChannelOptTable(SQLiteDatabase db) {
        Clog.r(LIVE_CHANNEL_TAG, "createGroupTable");

        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(CHANNEL_OPT_TABLE_NAME);
        builder.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
               builder.append(CHANNEL_OPT_DBID + " INTEGER, ");
               builder.append(CHANNEL_OPT_UNIQUEID + " TEXT, ");
               builder.append(CHANNEL_OPT_R1 + " TEXT, ");
               builder.append(CHANNEL_OPT_R2 + " TEXT, ");
               builder.append(CHANNEL_OPT_R3 + " TEXT, ");
               builder.append(CHANNEL_OPT_R4 + " TEXT, ");
               builder.append(CHANNEL_OPT_R5 + " TEXT, ");
               builder.append(CHANNEL_OPT_R6 + " TEXT, ");
               builder.append(CHANNEL_OPT_R7 + " TEXT, ");
               builder.append(CHANNEL_OPT_R8 + " TEXT, ");
               builder.append(CHANNEL_OPT_R9 + " TEXT, ");
               builder.append(CHANNEL_OPT_R10 + " TEXT);");

        db.execSQL(builder.toString());
    }

    public boolean setOptSubtitle(int dbId, String uniqueId, String value) {
        return setOptColumn(CHANNEL_OPT_R1, dbId, uniqueId, value);
    }

    public boolean setOptAudioTrack(int dbId, String uniqueId, String value) {
        return setOptColumn(CHANNEL_OPT_R2, dbId, uniqueId, value);
    }

    /**
     * The column name is pasted into the SQL instead of being bound, so callers pass only the
     * constants above. Example: a first call with (5, "abc", "en") for r1 inserts a row whose
     * other r columns are null; a later setOptAudioTrack(5, "abc", "2") updates r2 on that same
     * row.
     */
    private boolean setOptColumn(String column, int dbid, String uniqueId, String value) {
        if (existTable(CHANNEL_OPT_TABLE_NAME) == false) {
            createChannelOptTable(mDb);
        }

        // An insert happens only when no row matches both keys, so this class adds one row per key
        // pair; the UPDATE changes every row that matches.
        if (existChannelOpt(dbid, uniqueId)) {
            StringBuilder builder = new StringBuilder();
            builder.append("UPDATE " + CHANNEL_OPT_TABLE_NAME);
            builder.append(" SET ");
            builder.append(column + "=");
            builder.append("?");
            builder.append(" WHERE ");
            builder.append(CHANNEL_OPT_DBID);
            builder.append("=");
            // The int id is appended as text, while uniqueId and value are bound through the ?
            // placeholders.
            builder.append(dbid);
            builder.append(" AND ");
            builder.append(CHANNEL_OPT_UNIQUEID);
            builder.append("=");
            builder.append("?");
            builder.append(";");

            String sql = builder.toString();
            Clog.d(LIVE_CHANNEL_TAG, "setOptColumn sql:" + sql);

            mDb.execSQL(sql, new Object[] {value, uniqueId});

            // The update path reports success without checking how many rows changed.
            return true;
        } else {
            ContentValues cv = new ContentValues();
            cv.put(CHANNEL_OPT_DBID, dbid);
            cv.put(CHANNEL_OPT_UNIQUEID, uniqueId);
            cv.put(column, value);

            // insert returns -1 on failure, which becomes false here.
            return mDb.insert(CHANNEL_OPT_TABLE_NAME, null, cv) == -1 ? false : true;
        }
    }

    /**
     * Returns null when the table is missing or no row matches the two keys.
     */
    public ChannelOptDbInfo getChannelOpt(int dbid, String uniqueId) {
        if (existTable(CHANNEL_OPT_TABLE_NAME) == false) {
            Clog.d(LIVE_CHANNEL_TAG, "getChannelOpt not exist table:" + CHANNEL_OPT_TABLE_NAME);
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(CHANNEL_OPT_TABLE_NAME);
        builder.append(" WHERE ");
        builder.append(CHANNEL_OPT_DBID);
        builder.append("=");
        builder.append(dbid);
        builder.append(" AND ");
        builder.append(CHANNEL_OPT_UNIQUEID);
        builder.append("=");
        builder.append("?");

        String sql = builder.toString();
        Clog.d(LIVE_CHANNEL_TAG, "getChannelOpt sql:" + sql);

        ChannelOptDbInfo info = null;
        Cursor cursor = mDb.rawQuery(sql, new String[] {uniqueId});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // If several rows match, only the first is read.
                cursor.moveToFirst();
                info = new ChannelOptDbInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
                info.setSubtitle(cursor.getString(3));
                info.setAudioTrack(cursor.getString(4));
                info.setAudioMode(cursor.getString(5));
            }

            cursor.close();
        }

        return info;
    }

    public boolean existChannelOpt(int dbid, String uniqueId) {
        if (existTable(CHANNEL_OPT_TABLE_NAME) == false) {
            Clog.d(LIVE_CHANNEL_TAG, "existChannelOpt not exist table:" + CHANNEL_OPT_TABLE_NAME);
            return false;
        }

        int cnt = 0;
        StringBuilder builder = new StringBuilder();
        // COUNT(*) always yields a single row, so cnt reads that row's value, which is zero when
        // nothing matches.
        builder.append("SELECT COUNT(*) FROM ");
        builder.append(CHANNEL_OPT_TABLE_NAME);
        builder.append(" WHERE ");
        builder.append(CHANNEL_OPT_DBID);
        builder.append("=");
        builder.append(dbid);
        builder.append(" AND ");
        builder.append(CHANNEL_OPT_UNIQUEID);
        builder.append("=");
        builder.append("?");

        String sql = builder.toString();
        Clog.d(LIVE_CHANNEL_TAG, "existChannelOpt sql:" + sql);

        Cursor cursor = mDb.rawQuery(sql, new String[] {uniqueId});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                cnt = cursor.getInt(0);
            }

            cursor.close();
        }

        return cnt > 0 ? true : false;
    }
}
