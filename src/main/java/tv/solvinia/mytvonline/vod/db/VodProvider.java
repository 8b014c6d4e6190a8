/*
 * Stores video-on-demand data for one database id in two SQLite files. mol_vod_data.db holds the
 * movie and series catalogs, favorites, watch history, lock tables and hidden groups. mol_vod.db
 * holds the audio and subtitle track positions for each item. start builds both helpers and opens
 * the data file once; the data helper reuses that one handle, lets callers group writes in
 * transactions, and is released in stop, while the options helper opens and closes a handle on
 * each call. Statements are built as strings with single quotes in values doubled, and history
 * rows for episodes are keyed vodId_seasonId_episodeId, which readers cut back at the first
 * underscore.
 */
package tv.solvinia.mytvonline.vod.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.Diacritical;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.VodFilterData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListData;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.VodPlayerOptDBInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;

/**
 * One process-wide instance, reached through getInstance. start binds it to a database id and stop
 * unbinds it. Public methods forward to the two inner helpers. The favorite, history,
 * hidden-group, transaction and player-option forwarders return false, null or an empty list while
 * their helper is null. The catalog forwarders call mVodDataHelper directly, so they need a
 * successful start.
 */
public class VodProvider {
    private static final String TAG = "VodProvider";

    private Context mContext = null;
    /**
     * -1 means no database is bound; start rejects -1 and stop resets the field to it.
     */
    private int mDbId = -1;
    private int mServerType = -1;

    /**
     * Null until start succeeds and again after stop. Its methods open and close their own
     * database handle on every call, so it holds no connection between calls.
     */
    private VodPlayerOptDBHelper mPlayerOptDBHelper;
    /**
     * Holds one long-lived handle that is opened in start and released in stop. All catalog,
     * favorite, history and hidden-group access goes through it.
     */
    private VodDataDBHelper mVodDataHelper;

    /**
     * Keeps audio and subtitle positions in vod_player_opt_tb, keyed by vod id, series id and
     * group id. Each method opens a handle, creates the table if it is missing or bails out, runs
     * one string-built statement, and closes the handle in finally. Insert and update are separate
     * paths: insert refuses a key that already matches, and update rewrites the rows that match.
     */
    public class VodPlayerOptDBHelper extends SQLiteOpenHelper {
        public final String TAG = "VodPlayerOptDBHelper";

        public VodPlayerOptDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Column order matters. getVodPlayerOptInfo reads by index 0 to 8, and
            // insertVodPlayerOptInfo supplies values by position, with null for _id so that
            // AUTOINCREMENT assigns the key.
            String sql = "CREATE TABLE IF NOT EXISTS vod_player_opt_tb (_id INTEGER PRIMARY KEY AUTOINCREMENT, _vod_id TEXT, _series_id TEXT, _group_id TEXT, _audio_pos INTEGER, _subt_pos INTEGER, _reserve1 TEXT, _reserve2 TEXT, _reserve3 TEXT);";
            db.execSQL(sql);
        }

        /**
         * Does nothing. start constructs this helper with version 1, and SQLite calls onUpgrade
         * only when that number is higher than the stored one.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Looks the table up in sqlite_master on the handle it is given. The caller owns that
         * handle and closes it. The other methods call this first because the table may not have
         * been made yet in a fresh file.
         */
        public boolean existTable(SQLiteDatabase db) {
            boolean isExist = false;
            Cursor cursor = null;

            try {
                String sql = "SELECT name from sqlite_master WHERE type='table' AND name='vod_player_opt_tb'";
                cursor = db.rawQuery(sql, null);

                if (cursor.getCount() > 0) {
                    isExist = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return isExist;
        }

        /**
         * Counts the rows that match the vod id and, when they are non-empty, the series and group
         * ids. The answer is true on a match, but also when vodId is empty, when the cursor is
         * null, or when anything throws. insertVodPlayerOptInfo therefore treats all of those
         * cases as already present and writes nothing.
         */
        public boolean existVodPlayerOptInfo(String vodId, String seriesId, String groupId) {
            Clog.d(TAG, "existVodPlayerOptInfo vodId = " + vodId);
            Clog.d(TAG, "existVodPlayerOptInfo seriesId = " + seriesId);
            Clog.d(TAG, "existVodPlayerOptInfo groupId = " + groupId);

            SQLiteDatabase db = null;
            Cursor cursor = null;
            boolean result = false;
            String query_vod_id = null;

            try {
                // Opens a fresh handle here; the finally block closes it. A missing table is
                // created on this same handle, so the count below has a table to query.
                db = getReadableDatabase();

                if (!existTable(db)) {
                    onCreate(db);
                }

                // An empty vodId is reported as present without touching the table, so no options
                // row is ever written for an item without an id.
                if (TextUtils.isEmpty(vodId)) {
                    Clog.r(TAG, "ignore save option vod: " + vodId);
                    result = true;
                } else {
                    // A null series id becomes an empty string, which then adds no series
                    // condition below.
                    if (seriesId == null) {
                        seriesId = "";
                    }

                    // Doubling single quotes keeps the id inside one SQL literal, e.g. O'Neil
                    // becomes O''Neil.
                    query_vod_id = convertApostrophe(vodId);
                    Clog.d(TAG, "existVodPlayerOptInfo query vod id:" + query_vod_id);

                    String sql = "SELECT count(*) FROM vod_player_opt_tb " +
                                    "WHERE _vod_id='" + query_vod_id + "'";

                    // Empty series or group ids widen the match rather than matching empty
                    // columns. For example, vodId 12 alone counts every row whose _vod_id is 12,
                    // whatever its series and group.
                    if (!TextUtils.isEmpty(seriesId)) {
                        sql += " AND _series_id='" + convertApostrophe(seriesId) + "'";
                    }

                    if (!TextUtils.isEmpty(groupId)) {
                        sql += " AND _group_id='" + convertApostrophe(groupId) + "'";
                    }

                    sql += ";";
                    Clog.d(TAG, "existVodPlayerOptInfo sql = " + sql);
                    cursor = db.rawQuery(sql, null);

                    if (cursor != null) {
                        // count(*) yields exactly one row, so moving to the first row and reading
                        // column 0 gives the count.
                        cursor.moveToFirst();

                        int size = cursor.getInt(0);
                        Clog.r(TAG, "existVodPlayerOptInfo cursor size = " + size);
                        if (size > 0) {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                }
            } catch (Exception e) {
                // An error is reported as present, so the caller's insert is skipped.
                e.printStackTrace();
                result = true;
            } finally {
                if (db != null) {
                    db.close();
                    db = null;
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return result;
        }

        /**
         * Adds one options row and returns true once execSQL runs. It returns false for null input
         * and whenever existVodPlayerOptInfo says yes, which includes errors and empty ids.
         * Existing rows are changed through updateVodPlayerOptInfo instead. The existence check
         * opens and closes its own handle before this method opens a writable one.
         */
        public boolean insertVodPlayerOptInfo(VodPlayerOptDBInfo vodOptInfo) {
            Clog.d(TAG, "insertVodPlayerOptInfo vodOptInfo = " + vodOptInfo);

            boolean result = false;

            // Null input returns false before any database access.
            if (vodOptInfo == null) {
                return result;
            }

            final String vodId = vodOptInfo.getVodId();
            String seriesId = vodOptInfo.getSeriesId();
            String groupId = vodOptInfo.getGroupId();

            Clog.d(TAG, "insertVodPlayerOptInfo vodId = " + vodId);
            Clog.d(TAG, "insertVodPlayerOptInfo seriesId = " + seriesId);
            Clog.d(TAG, "insertVodPlayerOptInfo groupId = " + groupId);

            // A true answer here means a match, an empty vod id or a failed check, and all three
            // end the insert with false.
            if (existVodPlayerOptInfo(vodId, seriesId, groupId)) {
                return false;
            }

            SQLiteDatabase db = null;

            try {
                db = getWritableDatabase();

                // Creates the table on the first insert into a fresh file.
                if (!existTable(db)) {
                    onCreate(db);
                }

                // Values follow the table's column order: null for _id, then the vod, series and
                // group ids, the two integer positions, and the three reserve texts.
                // checkAndInsertBuildNullString writes empty strings as SQL NULL, e.g. an empty
                // group id becomes ", null".
                StringBuilder sql = new StringBuilder("INSERT INTO vod_player_opt_tb VALUES(null")
                        .append(checkAndInsertBuildNullString(vodOptInfo.getVodId()))
                        .append(checkAndInsertBuildNullString(vodOptInfo.getSeriesId()))
                        .append(checkAndInsertBuildNullString(vodOptInfo.getGroupId()))
                        .append(", " + vodOptInfo.getAudioPos())
                        .append(", " + vodOptInfo.getSubtPos())
                        .append(checkAndInsertBuildNullString(vodOptInfo.getReserve1()))
                        .append(checkAndInsertBuildNullString(vodOptInfo.getReserve2()))
                        .append(checkAndInsertBuildNullString(vodOptInfo.getReserve3()))
                        .append(");");

                Clog.d(TAG, "insertVodPlayerOptInfo sql = " + sql.toString());

                db.execSQL(sql.toString());
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (db != null) {
                    db.close();
                    db = null;
                }
            }

            return result;
        }

        /**
         * Rewrites every option column of the rows that match the vod id and, when they are
         * non-empty, the series and group ids. getId must be zero or more, though the WHERE clause
         * matches on the text ids. It returns true once execSQL runs, even if no row matched. A
         * missing table returns false and is not created.
         */
        public boolean updateVodPlayerOptInfo(VodPlayerOptDBInfo vodOptInfo) {
            Clog.d(TAG, "updateVodPlayerOptInfo vodOptInfo = " + vodOptInfo);

            boolean result = false;

            // Validation runs before any handle is opened, so an id of -1 or an empty vod id never
            // reaches the database.
            if (vodOptInfo == null || TextUtils.isEmpty(vodOptInfo.getVodId()) || vodOptInfo.getId() < 0) {
                Clog.r(TAG, "updateVodPlayerOptInfo vodInfo is invalid");
                return false;
            }

            SQLiteDatabase db = null;

            try {
                db = getWritableDatabase();

                // With no table there are no rows to update, so false comes back and the finally
                // block closes the handle.
                if (!existTable(db)) {
                    return false;
                }

                String query_vod_id = convertApostrophe(vodOptInfo.getVodId());

                // SET begins with _vod_id so each later fragment can start with ", ". Empty
                // series, group and reserve values are set to NULL, and the WHERE clause then adds
                // no condition for those ids. So an empty series id sets _series_id to NULL on
                // every row of that vod id.
                StringBuilder sql = new StringBuilder("UPDATE vod_player_opt_tb SET ")
                        .append("_vod_id='" + query_vod_id + "'")
                        .append(checkAndUpdateBuildNullString("_series_id", vodOptInfo.getSeriesId()))
                        .append(checkAndUpdateBuildNullString("_group_id", vodOptInfo.getGroupId()))
                        .append(", _audio_pos=" + vodOptInfo.getAudioPos())
                        .append(", _subt_pos=" + vodOptInfo.getSubtPos())
                        .append(checkAndUpdateBuildNullString("_reserve1", vodOptInfo.getReserve1()))
                        .append(checkAndUpdateBuildNullString("_reserve2", vodOptInfo.getReserve2()))
                        .append(checkAndUpdateBuildNullString("_reserve3", vodOptInfo.getReserve3()))
                        .append(" WHERE ")
                        .append("_vod_id" + "='" + query_vod_id + "'");

                // Series and group conditions are joined with AND only when non-empty, as in
                // existVodPlayerOptInfo, so both methods pick the same rows for the same
                // arguments.
                if (!TextUtils.isEmpty(vodOptInfo.getSeriesId())) {
                    sql.append(" AND ").append("_series_id" + "='" + convertApostrophe(vodOptInfo.getSeriesId()) + "'");
                }

                if (!TextUtils.isEmpty(vodOptInfo.getGroupId())) {
                    sql.append(" AND ").append("_group_id" + "='" + convertApostrophe(vodOptInfo.getGroupId()) + "'");
                }

                sql.append(";");
                Clog.d(TAG, "updateVodPlayerOptInfo sql = " + sql.toString());

                db.execSQL(sql.toString());
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (db != null) {
                    db.close();
                    db = null;
                }
            }

            return result;
        }

        /**
         * Package-private lookup that returns the first matching row as VodPlayerOptDBInfo. It
         * returns null when the table or row is missing or a read fails. Empty group or series ids
         * add no condition, so the first row SQLite returns for the vod id is used.
         */
        VodPlayerOptDBInfo getVodPlayerOptInfo(String vodId, String seriesId, String groupId) {
            Clog.d(TAG, "getVodPlayerOptInfo vodId = " + vodId);
            Clog.d(TAG, "getVodPlayerOptInfo seriesId = " + seriesId);
            Clog.d(TAG, "getVodPlayerOptInfo groupId = " + groupId);

            SQLiteDatabase db = null;
            Cursor cursor = null;
            VodPlayerOptDBInfo vodInfo = null;

            try {
                db = getReadableDatabase();

                // Returns null without creating the table; finally still closes the handle.
                if (!existTable(db)) {
                    return null;
                }

                // A null vodId throws here, and the catch turns that into a null result.
                String query_vod_id = convertApostrophe(vodId);
                Clog.d(TAG, "getVodPlayerOptInfo query vod id:" + query_vod_id);

                String sql = "SELECT * FROM vod_player_opt_tb WHERE _vod_id='" + query_vod_id + "'";

                if (!TextUtils.isEmpty(groupId)) {
                    sql += " AND _group_id='" + convertApostrophe(groupId) + "'";
                }

                if (!TextUtils.isEmpty(seriesId)) {
                    sql += " AND _series_id='" + convertApostrophe(seriesId) + "';";
                } else {
                    sql += ";";
                }

                Clog.d(TAG, "getVodPlayerOptInfo sql = " + sql);

                cursor = db.rawQuery(sql, null);

                if (cursor != null) {
                    // An empty result returns null early; finally still closes both the cursor and
                    // the handle.
                    if (cursor.getCount() == 0) {
                        return null;
                    }

                    // The loop breaks after one row, so only the first match is mapped. Indexes 0
                    // to 8 follow the CREATE TABLE column order above.
                    while (cursor.moveToNext()) {
                        vodInfo = new VodPlayerOptDBInfo();
                        vodInfo.setId(cursor.getInt(0));
                        vodInfo.setVodId(cursor.getString(1));
                        vodInfo.setSeriesId(cursor.getString(2));
                        vodInfo.setGroupId(cursor.getString(3));
                        vodInfo.setAudioPos(cursor.getInt(4));
                        vodInfo.setSubtPos(cursor.getInt(5));
                        vodInfo.setReserve1(cursor.getString(6));
                        vodInfo.setReserve2(cursor.getString(7));
                        vodInfo.setReserve3(cursor.getString(8));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                vodInfo = null;
            } finally {
                if (db != null) {
                    db.close();
                    db = null;
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return vodInfo;
        }
    }

    /**
     * Owns mol_vod_data.db through the single handle mDb, which openDB sets and releaseDB clears.
     * Its table methods assume openDB has run; with mDb null they throw on first use. Tables come
     * from checkBasicTable and createTable, not from onCreate. Writes can be grouped with
     * beginTransaction and then commitTransaction or rollbackTransaction.
     */
    public class VodDataDBHelper extends SQLiteOpenHelper {
        /**
         * The handle shared by all table methods of this helper; null before openDB and after
         * releaseDB.
         */
        private SQLiteDatabase mDb;

        public VodDataDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Creates nothing; the tables appear later through checkBasicTable and createTable, once
         * openDB has stored the handle.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Clog.r(TAG, "VodDataDBHelper onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Clog.r(TAG, "VodDataDBHelper onUpgrade");
        }

        /**
         * The first call stores a writable handle. Later calls leave an open handle as it is and
         * pass a closed one to onOpen.
         */
        public void openDB() {
            if (mDb == null) {
                mDb = getWritableDatabase();
            } else if (!mDb.isOpen()) {
                onOpen(mDb);
            }
        }

        /**
         * Rolls back any open transaction before closing, so writes made since beginTransaction
         * without a commit are discarded. mDb is then nulled, so a later openDB asks SQLite for a
         * new handle.
         */
        public void releaseDB() {
            Clog.r(TAG, "VodDataDBHelper releaseDB start mDb = " + mDb);
            rollbackTransaction();

            if (mDb != null) {
                mDb.close();
                mDb = null;
            }

            Clog.r(TAG, "VodDataDBHelper releaseDB end");
        }

        /**
         * Creates any missing catalog, favorite, lock and hidden-group tables. The history tables
         * are checked column by column first. If one lacks vod_play_duration, season_number,
         * season_title or episode_number, or does not exist at all (the column check then answers
         * false), it is dropped with its rows. It is then recreated with the current 40-column
         * layout.
         */
        public void checkBasicTable() {
            if (!existTable("vod_list_tb")) {
                createTable("vod_list_tb");
            }

            if (!existTable("vod_tvseries_tb")) {
                createTable("vod_tvseries_tb");
            }

            if (!existTable("vod_fav_tb")) {
                createTable("vod_fav_tb");
            }

            if (!existTable("vod_fav_series_tb")) {
                createTable("vod_fav_series_tb");
            }

            if (!existsColumnInTable("vod_history_tb", "vod_play_duration")
                    || !existsColumnInTable("vod_history_tb", "season_number")
                    || !existsColumnInTable("vod_history_tb", "season_title")
                    || !existsColumnInTable("vod_history_tb", "episode_number")
                    || !existsColumnInTable("vod_history_tb", "season_title")) {
                removeTable("vod_history_tb");
            }

            if (!existsColumnInTable("vod_history_series_tb", "vod_play_duration")
                    || !existsColumnInTable("vod_history_series_tb", "season_number")
                    || !existsColumnInTable("vod_history_series_tb", "season_title")
                    || !existsColumnInTable("vod_history_series_tb", "episode_number")
                    || !existsColumnInTable("vod_history_series_tb", "season_title")) {
                removeTable("vod_history_series_tb");
            }

            // Runs after the drop checks, so a table dropped above is recreated here with the
            // history layout, as is one that never existed.
            if (!existTable("vod_history_tb")) {
                createTable("vod_history_tb");
            }

            if (!existTable("vod_history_series_tb")) {
                createTable("vod_history_series_tb");
            }

            if (!existTable("vod_lock_tb")) {
                createTable("vod_lock_tb");
            }

            if (!existTable("vod_lock_series_tb")) {
                createTable("vod_lock_series_tb");
            }

            // The hidden-group table has its own two-column layout, so createTable does not build
            // it.
            if (!existTable("vod_group_hidden_tb")) {
                createHiddenVodGroupTable();
            }
        }

        /**
         * Starts a transaction on the shared handle only when it is open. A failure is printed and
         * leaves no transaction, and the matching commit or rollback then does nothing.
         */
        public void beginTransaction() {
            Clog.d(TAG, "VodDataDBHelper beginTransaction mDb = " + mDb);

            if (mDb != null && mDb.isOpen()) {
                try {
                    Clog.d(TAG, "VodDataDBHelper beginTransaction beginTransaction");
                    mDb.beginTransaction();
                    Clog.d(TAG, "VodDataDBHelper beginTransaction 2 inTransaction = " + mDb.inTransaction());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Marks the transaction successful and ends it, which commits. It does nothing when no
         * transaction is active, so a commit without a begin has no effect.
         */
        public void commitTransaction() {
            Clog.d(TAG, "VodDataDBHelper commitTransaction mDb = " + mDb);

            if (mDb != null && mDb.isOpen() && mDb.inTransaction()) {
                try {
                    Clog.d(TAG, "VodDataDBHelper commitTransaction endTransaction");
                    // setTransactionSuccessful has to come before endTransaction; without it,
                    // ending the transaction rolls back.
                    mDb.setTransactionSuccessful();
                    mDb.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Ends the transaction without marking it successful, so SQLite rolls back every write
         * since beginTransaction.
         */
        public void rollbackTransaction() {
            Clog.d(TAG, "VodDataDBHelper rollbackTransaction mDb = " + mDb);

            if (mDb != null && mDb.isOpen() && mDb.inTransaction()) {
                try {
                    Clog.d(TAG, "VodDataDBHelper rollbackTransaction endTransaction");
                    mDb.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Checks sqlite_master on mDb for a table with exactly this name. It is called with the
         * fixed table names used in this class and needs openDB to have run first.
         */
        public boolean existTable(String tbname) {
            String sql = "SELECT name from sqlite_master WHERE type='table' AND name='" + tbname + "'";

            Cursor cursor = null;
            try {
                // Throws NullPointerException if openDB has not run, because mDb is then null.
                cursor = mDb.rawQuery(sql, null);

                if (cursor.getCount() > 0) {
                    return true;
                }

                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        /**
         * Reads only the column names by selecting zero rows. A missing table makes the query
         * throw and the method answer false, the same answer as a missing column.
         */
        private boolean existsColumnInTable(String tableName, String columnToCheck) {
            Cursor cursor = null;
            try {
                // Query no rows, only the column names
                cursor = mDb.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

                // getColumnIndex returns -1 for a name that is not among the result's columns.
                return cursor.getColumnIndex(columnToCheck) != -1;
            } catch (Exception e) {
                // Something went wrong. Missing the database? The table?
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Builds the shared 28-column layout, vod_id through youtube_trailer, for each content
         * table. The two history tables get twelve more columns for season, episode, play
         * position, play duration, record time and reserves, making 40. Inserts elsewhere pass
         * values by position and readers use numeric indexes. A column added or moved here must
         * therefore be matched in each insert and each cursor read.
         */
        public void createTable(String tbName) {
            StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
            sb.append(tbName);
            sb.append(" (vod_id TEXT PRIMARY KEY, ");
            sb.append("vod_name TEXT, ");
            sb.append("category_id TEXT, ");
            sb.append("poster TEXT, ");
            sb.append("genres TEXT, ");
            sb.append("director TEXT, ");
            sb.append("actors TEXT, ");
            sb.append("description TEXT, ");
            sb.append("duration INTEGER, ");
            sb.append("censored INTEGER, ");
            sb.append("year TEXT, ");
            sb.append("rating TEXT, ");
            sb.append("update_date TEXT, ");
            sb.append("o_name TEXT, ");
            sb.append("fname TEXT, ");
            sb.append("is_series INTEGER, ");
            sb.append("series TEXT, ");
            sb.append("status INTEGER, ");
            sb.append("kinopoisk_id TEXT, ");
            sb.append("age TEXT, ");
            sb.append("autocomplete_provider TEXT, ");
            sb.append("fav INTEGER, ");
            sb.append("cmd TEXT, ");
            sb.append("has_files INTEGER, ");

            sb.append("stream_type TEXT, ");
            sb.append("container_extension TEXT, ");
            sb.append("backdrop_path TEXT, ");

            // Only the history tables get the extra columns. Both branches end the statement with
            // ")", so the CREATE closes either way.
            if (tbName.equals("vod_history_tb")
                    || tbName.equals("vod_history_series_tb")) {
                sb.append("youtube_trailer TEXT, ");
                sb.append("vod_season_id TEXT, ");
                sb.append("season_number INTEGER, ");
                sb.append("season_title TEXT, ");
                sb.append("vod_episode_id TEXT, ");
                sb.append("episode_number INTEGER, ");
                sb.append("episode_title TEXT, ");
                sb.append("vod_play_position INTEGER, ");
                sb.append("vod_play_duration INTEGER, ");
                sb.append("history_record_time INTEGER, ");
                sb.append("_reserve1 TEXT, ");
                sb.append("_reserve2 TEXT, ");
                sb.append("_reserve3 TEXT)");
            } else {
                sb.append("youtube_trailer TEXT)");
            }

            // IF NOT EXISTS leaves an existing table untouched, even one with an older layout;
            // checkBasicTable handles that case for history by dropping first.
            mDb.execSQL(sb.toString());

            // Adds a unique index on vod_id for each table, named after it, e.g. vod_fav_tb_index.
            StringBuffer sb_index  = new StringBuffer("CREATE UNIQUE INDEX IF NOT EXISTS ");

            sb_index.append(tbName + "_index");
            sb_index.append(" ON ");
            sb_index.append(tbName + "(vod_id)");

            mDb.execSQL(sb_index.toString());
        }

        /**
         * vod_group_id and vod_group_series together are the primary key, so a group id can be
         * hidden once for movies and once for series.
         */
        private void createHiddenVodGroupTable() {
            StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
            sb.append("vod_group_hidden_tb");
            sb.append(" (vod_group_id TEXT, ");
            sb.append("vod_group_series INTEGER, PRIMARY KEY (vod_group_id, vod_group_series))");

            mDb.execSQL(sb.toString());
        }

        /**
         * Drops the table and its rows. It returns true when execSQL succeeds, which includes the
         * case where the table did not exist.
         */
        public boolean removeTable(String tbName) {
            String sql = "DROP TABLE IF EXISTS " + tbName;

            try {
                mDb.execSQL(sql);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Returns the list-view fields of one catalog row. The name comes from o_name when that is
         * non-empty and from vod_name otherwise. It returns null when the table or row is missing
         * or the read throws.
         */
        public VodListData getVodListItemData(String vod_id, boolean isSeries) {
            Clog.d(TAG, "getVodListItemData vodId = " + vod_id);

            // isSeries picks the series catalog, otherwise the movie catalog; the other catalog
            // methods that take isSeries make the same choice.
            String tb_name = isSeries ? "vod_tvseries_tb" : "vod_list_tb";
            Cursor cursor = null;
            VodListData vod_info = null;

            // This check sits outside the try, so it throws rather than returning null when openDB
            // has not run.
            if (!existTable(tb_name)) {
                Clog.r(TAG, "getVodListItemData vod list table not exist");
                return null;
            }

            try {
                String query_vod_id = convertApostrophe(vod_id);
                Clog.d(TAG, "getVodListItemData query vod id:" + query_vod_id);

                // The selected column order sets the cursor indexes below: 0 vod_id, 1 vod_name, 2
                // category_id, 3 poster, 4 genres, 5 censored, 6 year, 7 o_name.
                String sql = String.format(Locale.US, "SELECT %s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s='%s'",
                        "vod_id", "vod_name", "category_id", "poster",
                        "genres", "censored", "year", "o_name", tb_name, "vod_id", query_vod_id);

                Clog.d(TAG, "getVodListData sql = " + sql);

                cursor = mDb.rawQuery(sql, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    vod_info = new VodListData();
                    vod_info.setId(cursor.getString(0));
                    vod_info.setCategoryId(cursor.getString(2));
                    vod_info.setPoster(cursor.getString(3));
                    vod_info.setGenres(cursor.getString(4));
                    vod_info.setCensored(cursor.getInt(5));
                    vod_info.setYear(cursor.getString(6));

                    String oName = cursor.getString(7);

                    if (TextUtils.isEmpty(oName)) {
                        vod_info.setName(cursor.getString(1));
                    } else {
                        vod_info.setName(oName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return vod_info;
        }

        // Filter ids: "1" no order, "2" latest update first, "3" name ascending, "4" name descending
        private String parseFilterToQuery(VodFilterData data) {
            StringBuilder output = new StringBuilder("ORDER BY");

            // Null filter data falls back to id 1. A non-null filter whose id is null or unknown
            // reaches the last branch. Both cases return an empty string, so no ORDER BY is added.
            String filterId = "1";

            if (data != null) {
                filterId = data.getId();
            }

            if ("1".equals(filterId)) {
                return "";
            } else if ("2".equals(filterId)) {
                output.append(" update_date")
                        .append(" DESC");
            } else if ("3".equals(filterId)) {
                // TRIM and COLLATE NOCASE keep leading or trailing spaces and ASCII letter case
                // from affecting the order, e.g. " abc" sorts next to "Abc".
                output.append(" TRIM(vod_name)")
                        .append(" COLLATE NOCASE")
                        .append(" ASC");
            } else if ("4".equals(filterId)) {
                output.append(" TRIM(vod_name)")
                        .append(" COLLATE NOCASE")
                        .append(" DESC");
            } else {
                return "";
            }

            return output.toString();
        }

        /**
         * Builds a WHERE clause that excludes each adult group id read from VodManager, joined
         * with AND. A null or empty list gives an empty string. Example: groups 5 and 9 give "
         * WHERE category_id!='5' AND category_id!='9'".
         */
        private String buildIgnoredAdultQuery(List<VodGroup> filteredGroupList) {
            String query = "";
            List<VodGroup> adultGroupList = VodManager.get().getVodAdultGroupList();

            if (adultGroupList != null && 0 < adultGroupList.size()) {
                for (int i = 0; i < adultGroupList.size(); i++) {
                    if (i == 0) {
                        query += " WHERE category_id!='" + convertApostrophe(String.valueOf(adultGroupList.get(i).getId())) + "'";
                    } else {
                        query += " AND category_id!='" + convertApostrophe(String.valueOf(adultGroupList.get(i).getId())) + "'";
                    }
                }
            }

            return query;
        }

        /**
         * Returns the ids of catalog rows whose kinopoisk_id matches any of the given ids,
         * skipping adult groups and ordered by the filter. It returns null when the table is
         * missing or no row matches. There is no catch here, so a query error reaches the caller,
         * after finally closes the cursor.
         */
        public ArrayList<VodItemBase> getVodIdListByTmdbIds(VodFilterData filterData, String groupId, boolean isSeries,
                                                            String... tmdbIdList) {
            String tb_name = isSeries ? "vod_tvseries_tb" : "vod_list_tb";
            Cursor cursor = null;
            ArrayList<VodItemBase> vodIdList = null;

            if (!existTable(tb_name)) {
                return null;
            }

            try {
                String sql = String.format(Locale.US, "SELECT %s, %s FROM %s",
                        "vod_id", "category_id", tb_name);

                List<VodGroup> filteredGroupList = VodManager.get().getVodAdultGroupList();
                String ignoredAdultQuery = buildIgnoredAdultQuery(filteredGroupList);
                sql += ignoredAdultQuery;

                // The id condition is joined with WHERE when no adult clause was added and with
                // AND after one. Example with no adult groups and converted ids X and Y: "SELECT
                // vod_id, category_id FROM vod_list_tb WHERE (kinopoisk_id GLOB 'X' OR
                // kinopoisk_id GLOB 'Y')".
                String queryNext = TextUtils.isEmpty(ignoredAdultQuery) ? " WHERE " : " AND ";
                sql += queryNext;

                sql += buildSearchByTmdbIdQuery(tmdbIdList);

                // An empty filter string leaves only a trailing space, which SQLite ignores.
                String filterQuery = parseFilterToQuery(filterData);
                sql += " " + filterQuery;

                cursor = mDb.rawQuery(sql, null);

                if (cursor != null && cursor.getCount() > 0) {
                    vodIdList = new ArrayList<>();
                    cursor.moveToFirst();

                    // The do/while after moveToFirst reads each row once. Only vod_id is kept, and
                    // category_id is selected but not mapped.
                    do {
                        VodItemBase vodItemBase = new VodItemBase();
                        vodItemBase.setId(cursor.getString(0));
                        vodIdList.add(vodItemBase);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return vodIdList;
        }

        /**
         * Returns ids for one group, or for all groups when groupId is "0", optionally narrowed by
         * a name search and ordered by the filter. Group "0" leaves out adult groups; a specific
         * group id is queried as given. Null is returned for a missing table, for no rows, or on
         * an error. A null groupId is one such error: it throws at equals inside the try.
         */
        public ArrayList<VodItemBase> getVodIdListData(String groupId, boolean isSeries, String searchText, VodFilterData filterData) {
            Clog.d(TAG, "getVodIdListData groupId = " + groupId);
            Clog.d(TAG, "getVodIdListData searchText = " + searchText);

            String tb_name = isSeries ? "vod_tvseries_tb" : "vod_list_tb";
            Cursor cursor = null;
            ArrayList<VodItemBase> vod_id_list = null;

            if (!existTable(tb_name)) {
                Clog.r(TAG, "getVodIdListData vod list table not exist");
                return null;
            }

            try {
                String sql = String.format(Locale.US, "SELECT %s, %s FROM %s",
                        "vod_id", "category_id", tb_name);

                if (!groupId.equals("0")) {
                    sql += " WHERE category_id='" + convertApostrophe(groupId) + "'";

                    if (!TextUtils.isEmpty(searchText)) {
                        searchText = parseTextToDiacritical(searchText);
                        // GLOB matches the whole value, so the pattern is wrapped in "*" to find
                        // the text anywhere in vod_name. For letters that Diacritical does not
                        // map, "ab" becomes '*[aA][bB]*', which matches "Abba" and "cab".
                        sql += " AND vod_name GLOB '*" + searchText + "*'";
                    }
                } else {
                    // For all groups, each adult group is excluded first. The search is then
                    // joined with AND after those conditions, or with WHERE when there are none
                    // (the branch below).
                    List<VodGroup> filteredGroupList = VodManager.get().getVodAdultGroupList();
                    if (filteredGroupList != null && 0 < filteredGroupList.size()) {
                        for (int i = 0; i < filteredGroupList.size(); i++) {
                            if (i == 0) {
                                sql += " WHERE category_id!='" + convertApostrophe(String.valueOf(filteredGroupList.get(i).getId())) + "'";
                            } else {
                                sql += " AND category_id!='" + convertApostrophe(String.valueOf(filteredGroupList.get(i).getId())) + "'";
                            }
                        }

                        if (!TextUtils.isEmpty(searchText)) {
                            searchText = parseTextToDiacritical(searchText);
                            sql += " AND vod_name GLOB '*" + searchText + "*'";
                        }
                    } else {
                        // If there is no filtered group id,
                        // check if there is search query or not.
                        if (!TextUtils.isEmpty(searchText)) {
                            searchText = parseTextToDiacritical(searchText);
                            sql += " WHERE vod_name GLOB '*" + searchText + "*'";
                        }
                    }
                }

                // Ordering is appended last, after any WHERE conditions, as SQL requires.
                String filterQuery = parseFilterToQuery(filterData);
                sql += " " + filterQuery;

                Clog.d(TAG, "getVodIdListData sql = " + sql);
                cursor = mDb.rawQuery(sql, null);

                if (cursor != null && cursor.getCount() > 0) {
                    vod_id_list = new ArrayList<VodItemBase>();
                    cursor.moveToFirst();

                    do {
                        VodItemBase item = new VodItemBase();
                        item.setId(cursor.getString(0));
                        vod_id_list.add(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return vod_id_list;
        }

        /**
         * Returns the ids of rows whose actors column contains the given text, across all
         * non-adult groups. LIKE with % on both sides finds the text anywhere, and SQLite's LIKE
         * ignores ASCII case. Empty actors adds no condition, so every non-adult row comes back.
         * There is no catch, so a query error reaches the caller.
         */
        public ArrayList<VodItemBase> getVodIdListByActor(String groupId, boolean isSeries, String actors) {
            String tb_name = isSeries ? "vod_tvseries_tb" : "vod_list_tb";
            Cursor cursor = null;
            ArrayList<VodItemBase> vod_id_list = null;

            if (!existTable(tb_name)) {
                Clog.r(TAG, "getVodIdListData vod list table not exist");
                return null;
            }

            if (!TextUtils.isEmpty(actors)) {
                // Apostrophes are doubled here because the text goes straight into the LIKE
                // literal below.
                actors = actors.replace("'", "''");
            }

            try {
                String sql = String.format(Locale.US, "SELECT %s, %s FROM %s",
                        "vod_id", "category_id", tb_name);

                List<VodGroup> filteredGroupList = VodManager.get().getVodAdultGroupList();
                if (filteredGroupList != null && 0 < filteredGroupList.size()) {
                    for (int i = 0; i < filteredGroupList.size(); i++) {
                        if (i == 0) {
                            sql += " WHERE category_id!='" + convertApostrophe(String.valueOf(filteredGroupList.get(i).getId())) + "'";
                        } else {
                            sql += " AND category_id!='" + convertApostrophe(String.valueOf(filteredGroupList.get(i).getId())) + "'";
                        }
                    }

                    if (!TextUtils.isEmpty(actors)) {
                        sql += " AND actors LIKE '%" + actors + "%'";
                    }
                } else {
                    if (!TextUtils.isEmpty(actors)) {
                        sql += " WHERE actors LIKE '%" + actors + "%'";
                    }
                }

                cursor = mDb.rawQuery(sql, null);

                if (cursor != null && cursor.getCount() > 0) {
                    vod_id_list = new ArrayList<VodItemBase>();
                    cursor.moveToFirst();

                    do {
                        VodItemBase item = new VodItemBase();
                        item.setId(cursor.getString(0));
                        vod_id_list.add(item);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return vod_id_list;
        }

        /**
         * Writes or replaces one row in vod_list_tb or vod_tvseries_tb. The 24 given values are
         * followed by four NULLs for stream_type, container_extension, backdrop_path and
         * youtube_trailer, 28 in all to match createTable. INSERT OR REPLACE on the vod_id key
         * means a second insert of the same id overwrites the first. It returns false when execSQL
         * throws, e.g. on a missing table.
         */
        public boolean insertStkVodListData(String vodId, String vodName, String categoryId, String poster,
                                            String genres, String director, String actors, String description,
                                            int duration, int censored, String year, String rating,
                                            String updateDate, String oName, String fName, int isSeries,
                                            String series, int status, String kinopoisk_id, String age,
                                            String autocomplete_provider, int fav, String cmd, int has_files, boolean isSeriesType) {
            String tb_name = isSeriesType ? "vod_tvseries_tb" : "vod_list_tb";

            try {
                // Values are positional, so their order here has to follow createTable's column
                // order exactly.
                StringBuffer sb = new StringBuffer("INSERT OR REPLACE INTO " + tb_name + " VALUES(");
                // An empty vodId becomes the bare word null, giving "VALUES(null, ..." with no
                // leading comma.
                sb.append(checkAndInsertBuildNullStringForFirst(vodId))
                        .append(checkAndInsertBuildNullString(vodName))
                        .append(checkAndInsertBuildNullString(categoryId))
                        .append(checkAndInsertBuildNullString(poster))
                        .append(checkAndInsertBuildNullString(genres))
                        .append(checkAndInsertBuildNullString(director))
                        .append(checkAndInsertBuildNullString(actors))
                        .append(checkAndInsertBuildNullString(description))
                        .append(", " + duration)
                        .append(", " + censored)
                        .append(checkAndInsertBuildNullString(year))
                        .append(checkAndInsertBuildNullString(rating))
                        .append(checkAndInsertBuildNullString(updateDate))
                        .append(checkAndInsertBuildNullString(oName))
                        .append(checkAndInsertBuildNullString(fName))
                        .append(", " + isSeries)
                        .append(checkAndInsertBuildNullString(series))
                        .append(", " + status)
                        .append(checkAndInsertBuildNullString(kinopoisk_id))
                        .append(checkAndInsertBuildNullString(age))
                        .append(checkAndInsertBuildNullString(autocomplete_provider))
                        .append(", " + fav)
                        .append(checkAndInsertBuildNullString(cmd))
                        .append(", " + has_files)
                        .append(", " + null)
                        .append(", " + null)
                        .append(", " + null)
                        .append(", " + null)
                        .append(");");

                // Runs inside any transaction opened with beginTransaction, so a bulk load can be
                // committed or discarded as one unit.
                mDb.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Reads a whole catalog row by vod id into SVodData, passing 0 for two constructor
         * arguments that have no column. It returns null when the table or row is missing or the
         * read throws.
         */
        public SVodData getStkVodFullData(String vodId, boolean isSeries) {
            Clog.d(TAG, "getStkVodFullData vodId = " + vodId);
            Clog.d(TAG, "getStkVodFullData isTvSeries = " + isSeries);

            String tb_name = isSeries ? "vod_tvseries_tb" : "vod_list_tb";
            Cursor cursor = null;
            SVodData retData = null;

            if (!existTable(tb_name)) {
                Clog.r(TAG, "getStkVodFullData vod list table not exist");
                return null;
            }

            try {
                String query_vod_id = convertApostrophe(vodId);
                Clog.d(TAG, "getStkVodFullData query vod id:" + query_vod_id);

                // SELECT * returns the columns in createTable order, and the numeric indexes below
                // depend on that order.
                String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s='%s'", tb_name, "vod_id", query_vod_id);
                Clog.d(TAG, "getStkVodFullData sql = " + sql);

                cursor = mDb.rawQuery(sql, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // Column 16 holds the series as comma-joined ints, e.g. "1,2,5" becomes {1, 2,
                    // 5}. An entry that is not a number makes parseInt throw before SVodData is
                    // built, so the method returns null.
                    String vod_series_str = cursor.getString(16);
                    int vod_series[] = null;

                    if (!TextUtils.isEmpty(vod_series_str)) {
                        String[] series_arr = vod_series_str.split(",");
                        if (series_arr != null && series_arr.length > 0) {
                            vod_series = new int[series_arr.length];
                            for (int i = 0; i < series_arr.length; i++) {
                                vod_series[i] = Integer.parseInt(series_arr[i]);
                            }
                        }
                    }

                    retData = new SVodData(
                            cursor.getString(0),            // vod_id
                            cursor.getString(1),            // vod_name
                            cursor.getString(13),           // o_name
                            cursor.getString(14),           // fname
                            cursor.getString(7),            // description
                            0,
                            cursor.getInt(8),               // duration
                            cursor.getInt(9),               // censored
                            vod_series,                     // series
                            cursor.getString(2),            // category_id
                            cursor.getString(5),            // director
                            cursor.getString(6),            // actors
                            cursor.getString(10),           // year
                            0,
                            cursor.getInt(17),              // status
                            cursor.getString(18),           // kinopoisk_id
                            cursor.getString(19),           // age
                            cursor.getString(11),           // rating
                            cursor.getInt(15),              // is_series
                            cursor.getString(20),           // autocomplete_provider
                            cursor.getInt(21),              // fav
                            cursor.getString(3),            // poster
                            cursor.getString(4),            // genres
                            cursor.getString(22),           // cmd
                            cursor.getString(12),           // update_date
                            cursor.getInt(23));             // has_files

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return retData;
        }

        /**
         * Writes or replaces a catalog row from the given fields. Columns with no source get NULL
         * (o_name, fname, series, age, autocomplete_provider, cmd) or 0 (is_series, status, fav,
         * has_files). tmdb_id goes into kinopoisk_id at index 18, where getXtcVodFullData reads it
         * back.
         */
        public boolean insertXtcVodListData(String vodId, String vodName, String categoryId, String poster,
                                            String genre, String director, String actors, String plot,
                                            int duration, int is_censored, String year, String rating,
                                            String release_data, String tmdb_id, String stream_type, String container_ext,
                                            String[] backdrop_path_arr, String youtube_trailer, boolean isSeriesType) {
            String tb_name = isSeriesType ? "vod_tvseries_tb" : "vod_list_tb";

            try {
                StringBuffer sb = new StringBuffer("INSERT OR REPLACE INTO " + tb_name + " VALUES(");
                sb.append(checkAndInsertBuildNullStringForFirst(vodId))
                        .append(checkAndInsertBuildNullString(vodName))
                        .append(checkAndInsertBuildNullString(categoryId))
                        .append(checkAndInsertBuildNullString(poster))
                        .append(checkAndInsertBuildNullString(genre))
                        .append(checkAndInsertBuildNullString(director))
                        .append(checkAndInsertBuildNullString(actors))
                        .append(checkAndInsertBuildNullString(plot))
                        .append(", " + duration)
                        .append(", " + is_censored)
                        .append(checkAndInsertBuildNullString(year))
                        .append(checkAndInsertBuildNullString(rating))
                        .append(checkAndInsertBuildNullString(release_data))
                        .append(checkAndInsertBuildNullString(null) /* No OName */)
                        .append(checkAndInsertBuildNullString(null) /* No FName */)
                        .append(", 0" /* No IsSeries */)
                        .append(checkAndInsertBuildNullString(null) /* No Series */)
                        .append(", 0" /* No Status */)
                        .append(checkAndInsertBuildNullString(tmdb_id))
                        .append(checkAndInsertBuildNullString(null) /* No Age */)
                        .append(checkAndInsertBuildNullString(null) /* No AutoCompeteProvider */)
                        .append(", 0" /* No Fav */)
                        .append(checkAndInsertBuildNullString(null) /* No Cmd */)
                        .append(", 0" /* No HasFiles */)
                        .append(checkAndInsertBuildNullString(stream_type))
                        .append(checkAndInsertBuildNullString(container_ext));

                // Backdrop paths are joined with commas, e.g. {"a.jpg", "b.jpg"} becomes
                // "a.jpg,b.jpg". A null or empty array gives an empty string, which is then stored
                // as NULL.
                StringBuffer backdrop_path_sb = new StringBuffer();
                if (backdrop_path_arr != null && backdrop_path_arr.length > 0) {
                    for (int i = 0; i < backdrop_path_arr.length; i++) {
                        if (i == 0) {
                            backdrop_path_sb.append(backdrop_path_arr[i]);
                        } else {
                            backdrop_path_sb.append("," + backdrop_path_arr[i]);
                        }
                    }
                }

                // These last two values close the VALUES list at 28 entries.
                sb.append(checkAndInsertBuildNullString(backdrop_path_sb.toString()))
                        .append(checkAndInsertBuildNullString(youtube_trailer))
                        .append(");");

                mDb.execSQL(sb.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Maps a whole catalog row into XVodData and splits backdrop_path back on commas. For
         * movies it also builds a relative play path from the stream type, the URI-encoded user id
         * and password from ConnectionsManager, the vod id and the container extension.
         */
        public XVodData getXtcVodFullData(String vodId, boolean isSeries) {
            Clog.d(TAG, "getXtcVodFullData vodId = " + vodId);
            Clog.d(TAG, "getXtcVodFullData isTvSeries = " + isSeries);

            String tb_name = isSeries ? "vod_tvseries_tb" : "vod_list_tb";
            Cursor cursor = null;
            XVodData retData = null;

            if (!existTable(tb_name)) {
                Clog.r(TAG, "getXtcVodFullData vod list table not exist");
                return null;
            }

            try {
                String query_vod_id = convertApostrophe(vodId);
                Clog.d(TAG, "getXtcVodFullData query vod id:" + query_vod_id);

                String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s='%s'", tb_name, "vod_id", query_vod_id);
                Clog.d(TAG, "getXtcVodFullData sql = " + sql);
                cursor = mDb.rawQuery(sql, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    retData = new XVodData();
                    retData.setId(cursor.getString(0));        // vod_id
                    retData.setName(cursor.getString(1));      // vod_name
                    retData.setCategoryId(cursor.getString(2));    // category_id
                    retData.setStreamIcon(cursor.getString(3));    // poster
                    retData.setGenre(cursor.getString(4));     // genres
                    retData.setDirector(cursor.getString(5));  // director
                    retData.setCast(cursor.getString(6));      // actors
                    retData.setPlot(cursor.getString(7));      // description
                    retData.setDuration(cursor.getInt(8)); // duration
                    retData.setReleaseDate(cursor.getString(10));
                    retData.setRating(cursor.getString(11));
                    retData.setTmdbId(cursor.getInt(18));      // kinopoisk_id holds the tmdb id
                    retData.setStreamType(cursor.getString(24));      // stream_type
                    retData.setContainerExtension(cursor.getString(25));                   // container_extension
                    // An empty or null column gives a null array rather than an empty one.
                    String backdrop_path_str = cursor.getString(26);
                    String backdrop_path_arr[] = null;
                    if(!TextUtils.isEmpty(backdrop_path_str)){
                        backdrop_path_arr = backdrop_path_str.split(",");
                    }
                    retData.setBackdropPath(backdrop_path_arr);
                    retData.setYoutubeTrailer(cursor.getString(27));

                    // Uses the vodId argument; for a row found by this query it equals the stored
                    // id.
                    if (!isSeries && !TextUtils.isEmpty(vodId)) {
                        String user_id = Uri.encode(ConnectionsManager.getInstance().getUserId());
                        String password = Uri.encode(ConnectionsManager.getInstance().getPassword());
                        // Example: stream type a, user id "u 1", password p, vod id 12 and
                        // extension mkv give /a/u%201/p/12.mkv. Series rows get no path.
                        String real_path = String.format("/%s/%s/%s/%s.%s", retData.getStreamType(), user_id, password, vodId, retData.getContainerExtension());
                        retData.setRealPath(real_path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return retData;
        }

        /**
         * Writes only six named columns into vod_list_tb; the rest take NULL. INSERT OR REPLACE
         * replaces the whole row, so fields that another insert stored earlier for the same id are
         * reset to NULL.
         */
        public boolean insertPlaylistVodListData(String vod_id, String vod_name, String category_id, String poster,
                                                 int duration, int censored) {
            String tb_name = "vod_list_tb";

            try {
                StringBuffer sb = new StringBuffer("INSERT OR REPLACE INTO " + tb_name + "(vod_id, vod_name, category_id, poster, duration, censored)  VALUES(");
                sb.append(checkAndInsertBuildNullStringForFirst(vod_id))
                        .append(checkAndInsertBuildNullString(vod_name))
                        .append(checkAndInsertBuildNullString(category_id))
                        .append(checkAndInsertBuildNullString(poster))
                        .append(", " + duration)
                        .append(", " + censored)
                        .append(");");

                mDb.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Reads five columns of a vod_list_tb row into PlaylistVodData. It returns null when the
         * table or row is missing or the read throws.
         */
        public PlaylistVodData getPlaylistVodFullData(String vod_id) {
            Clog.d(TAG, "getPlaylistVodFullData vodId = " + vod_id);

            String tb_name = "vod_list_tb";

            if (!existTable(tb_name)) {
                Clog.r(TAG, "getPlaylistVodFullData vod list table not exist");
                return null;
            }

            Cursor cursor = null;
            PlaylistVodData ret_data = null;

            try {
                String query_vod_id = convertApostrophe(vod_id);
                Clog.d(TAG, "getPlaylistVodFullData qeury vodId = " + query_vod_id);

                String query = String.format(Locale.US, "SELECT %s,%s,%s,%s,%s FROM %s WHERE %s='%s'",
                        "vod_id", "vod_name", "category_id",
                        "duration", "poster", "vod_list_tb", "vod_id", query_vod_id);

                Clog.d(TAG, "getPlaylistVodFullData sql = " + query);

                cursor = mDb.rawQuery(query, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    ret_data = new PlaylistVodData();
                    ret_data.setId(cursor.getString(0));           // vod_id
                    ret_data.setName(cursor.getString(1));         // vod_name
                    ret_data.setGroupId(cursor.getString(2));      // category_id
                    // The stored id is also used as the play URL, so whatever
                    // insertPlaylistVodListData saved as vod_id is what gets played.
                    ret_data.setPlayUrl(ret_data.getId());
                    ret_data.setDuration(cursor.getInt(3));        // duration
                    ret_data.setLogoUrl(cursor.getString(4));      // poster
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return ret_data;
        }

        /**
         * Copies a VodListFullData into vod_fav_tb or vod_fav_series_tb, replacing any row with
         * the same id. vodListGroupType picks a source table (2 favorites, 3 history, else
         * catalog) that is only created here if it is missing; the values themselves come from
         * favData. A null favData throws inside the try and returns false.
         */
        public boolean insertFavVodListData(final int vodListGroupType, final boolean vodSeries, final VodListFullData favData) {
            String tb_name = vodSeries ? "vod_fav_series_tb" : "vod_fav_tb"; // insert fav info
            String select_tb_name;

            if (vodListGroupType == 2) {
                select_tb_name = vodSeries ? "vod_fav_series_tb" : "vod_fav_tb"; // select fav info
            } else if (vodListGroupType == 3) {
                select_tb_name = vodSeries ? "vod_history_series_tb" : "vod_history_tb"; // select history info
            } else {
                select_tb_name = vodSeries ? "vod_tvseries_tb" : "vod_list_tb"; // select vod list info
            }

            // Only makes sure the source table exists; no rows are read from it.
            if (!existTable(select_tb_name)) {
                createTable(select_tb_name);
            }

            try {
                if (!existTable(tb_name)) {
                    createTable(tb_name);
                }

                // The key is favData's id as given, so an id such as 12_3_7 stays whole in the
                // favorite table, and readers cut it at the first underscore.
                StringBuffer sb = new StringBuffer("INSERT OR REPLACE INTO " + tb_name + " VALUES(");
                sb.append(checkAndInsertBuildNullStringForFirst(favData.getId()))
                        .append(checkAndInsertBuildNullString(favData.getName()))
                        .append(checkAndInsertBuildNullString(favData.getCategoryId()))
                        .append(checkAndInsertBuildNullString(favData.getPoster()))
                        .append(checkAndInsertBuildNullString(favData.getGenres()))
                        .append(checkAndInsertBuildNullString(favData.getDirector()))
                        .append(checkAndInsertBuildNullString(favData.getActors()))
                        .append(checkAndInsertBuildNullString(favData.getDescription()))
                        .append(", " + favData.getDuration())
                        .append(", " + favData.getCensored())
                        .append(checkAndInsertBuildNullString(favData.getYear()))
                        .append(checkAndInsertBuildNullString(favData.getRating()))
                        .append(checkAndInsertBuildNullString(favData.getUpdateDate()))
                        .append(checkAndInsertBuildNullString(favData.getoName()))
                        .append(checkAndInsertBuildNullString(favData.getfName()))
                        .append(", " + favData.getIsSeries());

                // The int series list is stored comma-joined, e.g. {1, 2} as "1,2", and an empty
                // list becomes NULL. The readers split it back with Integer.parseInt.
                int series_arr[] = favData.getSeries();
                StringBuilder series_sb = new StringBuilder();
                if (series_arr != null && series_arr.length > 0) {
                    for (int i = 0; i < series_arr.length; i++) {
                        series_sb.append(series_arr[i]);

                        if (i != series_arr.length - 1) {
                            series_sb.append(",");
                        }
                    }
                }
                sb.append(checkAndInsertBuildNullString(series_sb.toString()))
                        .append(", " + favData.getStatus())
                        .append(checkAndInsertBuildNullString(favData.getKinopoiskId()))
                        .append(checkAndInsertBuildNullString(favData.getAge()))
                        .append(checkAndInsertBuildNullString(favData.getAutoCompeteProvider()))
                        .append(", " + favData.getFav())
                        .append(checkAndInsertBuildNullString(favData.getCmd()))
                        .append(", " + favData.getHasFiles())
                        .append(checkAndInsertBuildNullString(favData.getStreamType()))
                        .append(checkAndInsertBuildNullString(favData.getContainerExtension()));

                // Joined like the series list, e.g. two paths give "p1,p2"; these are the 27th and
                // 28th values.
                StringBuilder backdrop_path_sb = new StringBuilder();
                String[] backdropPathArray = favData.getBackdropArr();

                if (backdropPathArray != null && backdropPathArray.length > 0) {
                    for (int i = 0; i < backdropPathArray.length; i++) {
                        backdrop_path_sb.append(backdropPathArray[i]);

                        if (i != backdropPathArray.length - 1) {
                            backdrop_path_sb.append(",");
                        }
                    }
                }
                sb.append(checkAndInsertBuildNullString(backdrop_path_sb.toString()));
                sb.append(checkAndInsertBuildNullString(favData.getYoutubeTrailer()));
                sb.append(");");
                mDb.execSQL(sb.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Rewrites every column except vod_id in the table chosen by vodListGroupType (2
         * favorites, 3 history, else catalog). It updates the row with the id itself and any row
         * whose id begins with it plus an underscore. In the history tables that covers each
         * stored episode of the content, but only the first 28 columns, so season, episode and
         * playback values are kept. It returns true after execSQL even when nothing matched.
         */
        public boolean updateFavVodListData(final int vodListGroupType, final boolean vodSeries, final VodListFullData favData) {
            String select_tb_name;

            if (vodListGroupType == 2) {
                select_tb_name = vodSeries ? "vod_fav_series_tb" : "vod_fav_tb"; // select fav info
            } else if (vodListGroupType == 3) {
                select_tb_name = vodSeries ? "vod_history_series_tb" : "vod_history_tb"; // select history info
            } else {
                select_tb_name = vodSeries ? "vod_tvseries_tb" : "vod_list_tb"; // select vod list info
            }

            if (!existTable(select_tb_name)) {
                createTable(select_tb_name);
            }

            // The create check and the UPDATE both use the table chosen above.
            String tb_name = select_tb_name;
            try {
                if (!existTable(tb_name)) {
                    createTable(tb_name);
                }

                // A null name gives vod_name=null. This first assignment has no leading comma, so
                // every later fragment can start with ", ".
                String query_name = favData.getName() != null ? convertApostrophe(favData.getName()) : null;
                String query_vod_id = favData.getId() != null ? convertApostrophe(favData.getId()) : null;

                StringBuffer sb = new StringBuffer("UPDATE " + tb_name + " SET ")
                        .append("vod_name" + "=" + (query_name != null ? "'" + query_name + "'" : null))
                        .append(checkAndUpdateBuildNullString("category_id", favData.getCategoryId()))
                        .append(checkAndUpdateBuildNullString("poster", favData.getPoster()))
                        .append(checkAndUpdateBuildNullString("genres", favData.getGenres()))
                        .append(checkAndUpdateBuildNullString("director", favData.getDirector()))
                        .append(checkAndUpdateBuildNullString("actors", favData.getActors()))
                        .append(checkAndUpdateBuildNullString("description", favData.getDescription()))
                        .append(", " + "duration" + "=" + favData.getDuration())
                        .append(", " + "censored" + "=" + favData.getCensored())
                        .append(checkAndUpdateBuildNullString("year", favData.getYear()))
                        .append(checkAndUpdateBuildNullString("rating", favData.getRating()))
                        .append(checkAndUpdateBuildNullString("update_date", favData.getUpdateDate()))
                        .append(checkAndUpdateBuildNullString("o_name", favData.getoName()))
                        .append(checkAndUpdateBuildNullString("fname", favData.getfName()))
                        .append(", " + "is_series" + "=" + favData.getIsSeries());

                int series_arr[] = favData.getSeries();
                StringBuilder series_sb = new StringBuilder();
                if (series_arr != null && series_arr.length > 0) {
                    for (int i = 0; i < series_arr.length; i++) {
                        series_sb.append(series_arr[i]);

                        if (i != series_arr.length - 1) {
                            series_sb.append(",");
                        }
                    }
                }
                // Series, backdrop and the remaining fields follow the same rule: empty text is
                // written as column=null.
                sb.append(checkAndUpdateBuildNullString("series", series_sb.toString()))
                        .append(", " + "status" + "=" + favData.getStatus())
                        .append(checkAndUpdateBuildNullString("kinopoisk_id", favData.getKinopoiskId()))
                        .append(checkAndUpdateBuildNullString("age", favData.getAge()))
                        .append(checkAndUpdateBuildNullString("autocomplete_provider", favData.getAutoCompeteProvider()))
                        .append(", " + "fav" + "=" + favData.getFav())
                        .append(checkAndUpdateBuildNullString("cmd", favData.getCmd()))
                        .append(", " + "has_files" + "=" + favData.getHasFiles())

                        .append(checkAndUpdateBuildNullString("stream_type", favData.getStreamType()))
                        .append(checkAndUpdateBuildNullString("container_extension", favData.getContainerExtension()));

                StringBuilder backdrop_path_sb = new StringBuilder();
                String[] backdropPathArray = favData.getBackdropArr();

                if (backdropPathArray != null && backdropPathArray.length > 0) {
                    for (int i = 0; i < backdropPathArray.length; i++) {
                        backdrop_path_sb.append(backdropPathArray[i]);

                        if (i != backdropPathArray.length - 1) {
                            backdrop_path_sb.append(",");
                        }
                    }
                }

                sb.append(checkAndUpdateBuildNullString("backdrop_path", backdrop_path_sb.toString()));
                sb.append(checkAndUpdateBuildNullString("youtube_trailer", favData.getYoutubeTrailer()));

                // Matches the exact id, plus any id that begins with it followed by an underscore,
                // which covers history keys such as 12_3_7 for id 12. The ESCAPE clause makes the
                // underscore in the pattern a literal underscore.
                sb.append(" WHERE ")
                        .append("vod_id")
                        .append("=")
                        .append("'" + query_vod_id + "'")
                        .append(" OR ")
                        .append("vod_id")
                        .append(" LIKE ")
                        .append("'" + query_vod_id + "\\_%'")
                        .append(" ESCAPE '\\'");

                String sql = sb.toString();
                Clog.d(TAG, "updateFavVodListData sql = " + sql);
                mDb.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Deletes the favorite row whose vod_id equals the id exactly. It returns false when the
         * table is missing or execSQL throws, and true otherwise, even if no row existed.
         */
        public boolean removeFavVodItem(String id, boolean isTvSeries) {
            String tableName = isTvSeries ? "vod_fav_series_tb" : "vod_fav_tb";

            if (!existTable(tableName)) {
                return false;
            }

            try {
                String query_vod_id = convertApostrophe(id);
                Clog.d(TAG, "removeFavVodItem vod id:" + id);
                Clog.d(TAG, "removeFavVodItem query vod id:" + query_vod_id);

                String sql = String.format(Locale.US, "DELETE FROM %s WHERE %s='%s'", tableName, "vod_id", query_vod_id);
                Clog.d(TAG, "removeFavVodItem sql = " + sql);
                mDb.execSQL(sql);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Returns the favorites as VodItemBase ids, optionally narrowed by a name search and
         * ordered by the filter. It returns null for no table, no rows or a read error, and never
         * an empty list.
         */
        public ArrayList<VodItemBase> getFavVodIdList(boolean vodSeries, String searchText, VodFilterData filterData) {
            String tableName = vodSeries ? "vod_fav_series_tb" : "vod_fav_tb"; // select fav info
            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;
            ArrayList<VodItemBase> idList = null;

            try {
                String sql = String.format(Locale.US, "SELECT %s, %s FROM %s", "vod_id", "vod_name", tableName);

                // The search uses the same GLOB pattern from parseTextToDiacritical as the catalog
                // search, so case and mapped accents are ignored.
                if (!TextUtils.isEmpty(searchText)) {
                    searchText = parseTextToDiacritical(searchText);
                    sql += " WHERE vod_name GLOB '*" + searchText + "*'";
                }

                String filterQuery = parseFilterToQuery(filterData);
                sql += " " + filterQuery;

                Clog.d(TAG, "getFavVodIdList sql = " + sql);
                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }

                idList = new ArrayList<VodItemBase>();

                // The cursor starts before the first row, so moveToNext visits every row, starting
                // with the first.
                while (cursor.moveToNext()) {
                    String str_vod_id = cursor.getString(0);
                    // The id is the text before the first underscore: 12 stays 12, and 12_3_7
                    // becomes 12. A null vod_id throws, and the catch turns the whole list into
                    // null.
                    String tmp_arr[] = str_vod_id.split("_");
                    String vod_id = tmp_arr[0];
                    VodItemBase item = new VodItemBase(vod_id, null);
                    idList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                idList = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return idList;
        }

        /**
         * Fetches one favorite by exact vod_id with the list-view columns. The name comes from
         * o_name when present, else vod_name, and the returned id is cut at the first underscore.
         */
        public VodListData getFavVodListItem(String id, boolean isTvSeries) {
            String tableName = isTvSeries ? "vod_fav_series_tb" : "vod_fav_tb";

            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;
            VodListData itemData = null;

            try {
                // The quoted id is built here and placed after "vod_id=" below.
                String query_vod_id = convertApostrophe(id);
                query_vod_id = "'" + query_vod_id + "'";
                String sql = "SELECT vod_id, vod_name, category_id, poster, genres, censored, year, o_name FROM " +
                        tableName + " WHERE vod_id=" + query_vod_id;
                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    itemData = new VodListData();
                    String str_vod_id = cursor.getString(0);
                    String tmp_arr[] = str_vod_id.split("_");
                    String vod_id = tmp_arr[0];
                    itemData.setId(vod_id);
                    itemData.setCategoryId(cursor.getString(2));
                    itemData.setPoster(cursor.getString(3));
                    itemData.setGenres(cursor.getString(4));
                    itemData.setCensored(cursor.getInt(5));
                    itemData.setYear(cursor.getString(6));

                    String oName = cursor.getString(7);
                    if (TextUtils.isEmpty(oName)) {
                        itemData.setName(cursor.getString(1));
                    } else {
                        itemData.setName(oName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                itemData = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return itemData;
        }

        /**
         * Maps every favorite row into VodHistoryItemData and reads columns 0 to 27. The id is cut
         * at the first underscore, the series and backdrop lists are split back on commas, and
         * movies get a play path as in getXtcVodFullData. One bad series entry makes the whole
         * result null.
         */
        public ArrayList<VodListFullData> getFavVodFullItemList(boolean isSeries) {
            String tableName = isSeries ? "vod_fav_series_tb" : "vod_fav_tb";

            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;
            ArrayList<VodListFullData> listData = null;

            try {
                String sql = String.format(Locale.US, "SELECT * FROM %s", tableName);

                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }

                listData = new ArrayList<VodListFullData>();

                while (cursor.moveToNext()) {
                    // VodHistoryItemData is added to a VodListFullData list. The season and
                    // playback fields stay unset because the favorite tables have no such columns.
                    VodHistoryItemData item = new VodHistoryItemData();
                    String str_vod_id = cursor.getString(0);
                    String tmp_arr[] = str_vod_id.split("_");
                    String vod_id = tmp_arr[0];

                    item.setId(vod_id);
                    item.setName(cursor.getString(1));
                    item.setCategoryId(cursor.getString(2));
                    item.setPoster(cursor.getString(3));
                    item.setGenres(cursor.getString(4));
                    item.setDirector(cursor.getString(5));
                    item.setActors(cursor.getString(6));
                    item.setDescription(cursor.getString(7));
                    item.setDuration(cursor.getInt(8));
                    item.setCensored(cursor.getInt(9));
                    item.setYear(cursor.getString(10));
                    item.setRating(cursor.getString(11));
                    item.setUpdateDate(cursor.getString(12));
                    item.setoName(cursor.getString(13));
                    item.setfName(cursor.getString(14));
                    item.setIsSeries(cursor.getInt(15));

                    String vod_series_str = cursor.getString(16);
                    int vod_series[] = null;

                    if (!TextUtils.isEmpty(vod_series_str)) {
                        String[] series_arr = vod_series_str.split(",");
                        if (series_arr != null && series_arr.length > 0) {
                            vod_series = new int[series_arr.length];
                            for (int i = 0; i < series_arr.length; i++) {
                                vod_series[i] = Integer.parseInt(series_arr[i]);
                            }
                        }
                    }
                    item.setSeries(vod_series);
                    item.setStatus(cursor.getInt(17));
                    item.setKinopoiskId(cursor.getString(18));
                    item.setAge(cursor.getString(19));
                    item.setAutoCompeteProvider(cursor.getString(20));
                    item.setFav(cursor.getInt(21));
                    item.setCmd(cursor.getString(22));
                    item.setHasFiles(cursor.getInt(23));

                    item.setStreamType(cursor.getString(24));
                    item.setContainerExtension(cursor.getString(25));

                    String backdrop_path_str = cursor.getString(26);
                    String backdrop_path_arr[] = null;
                    if(!TextUtils.isEmpty(backdrop_path_str)){
                        backdrop_path_arr = backdrop_path_str.split(",");
                    }
                    item.setBackdropArr(backdrop_path_arr);
                    item.setYoutubeTrailer(cursor.getString(27));

                    // The movie play path is built from the shortened id, the stored stream type
                    // and extension, and the encoded credentials.
                    if (!isSeries && !TextUtils.isEmpty(vod_id)) {
                        String user_id = Uri.encode(ConnectionsManager.getInstance().getUserId());
                        String password = Uri.encode(ConnectionsManager.getInstance().getPassword());
                        String real_path = String.format("/%s/%s/%s/%s.%s", item.getStreamType(), user_id, password, vod_id, item.getContainerExtension());
                        item.setRealPath(real_path);
                    }

                    listData.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                listData = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return listData;
        }

        /**
         * Same mapping as getFavVodFullItemList, but for one exact vod_id. It returns the first
         * row, or null when there is no table, no row, or a read error.
         */
        public VodListFullData getFavVodFullItem(String id, boolean isSeries) {
            String tableName = isSeries ? "vod_fav_series_tb" : "vod_fav_tb";

            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;
            try {
                String query_vod_id = convertApostrophe(id);
                String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s='%s'", tableName, "vod_id", query_vod_id);
                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }
                // Only the first row is used
                while (cursor.moveToNext()) {
                    VodHistoryItemData item = new VodHistoryItemData();
                    String str_vod_id = cursor.getString(0);
                    String tmp_arr[] = str_vod_id.split("_");
                    String vod_id = tmp_arr[0];

                    item.setId(vod_id);

                    item.setName(cursor.getString(1));
                    item.setCategoryId(cursor.getString(2));
                    item.setPoster(cursor.getString(3));
                    item.setGenres(cursor.getString(4));
                    item.setDirector(cursor.getString(5));
                    item.setActors(cursor.getString(6));
                    item.setDescription(cursor.getString(7));
                    item.setDuration(cursor.getInt(8));
                    item.setCensored(cursor.getInt(9));
                    item.setYear(cursor.getString(10));
                    item.setRating(cursor.getString(11));
                    item.setUpdateDate(cursor.getString(12));
                    item.setoName(cursor.getString(13));
                    item.setfName(cursor.getString(14));
                    item.setIsSeries(cursor.getInt(15));

                    String vod_series_str = cursor.getString(16);
                    int vod_series[] = null;

                    if (!TextUtils.isEmpty(vod_series_str)) {
                        String[] series_arr = vod_series_str.split(",");
                        if (series_arr != null && series_arr.length > 0) {
                            vod_series = new int[series_arr.length];
                            for (int i = 0; i < series_arr.length; i++) {
                                vod_series[i] = Integer.parseInt(series_arr[i]);
                            }
                        }
                    }
                    item.setSeries(vod_series);
                    item.setStatus(cursor.getInt(17));

                    item.setKinopoiskId(cursor.getString(18));
                    item.setAge(cursor.getString(19));
                    item.setAutoCompeteProvider(cursor.getString(20));
                    item.setFav(cursor.getInt(21));
                    item.setCmd(cursor.getString(22));
                    item.setHasFiles(cursor.getInt(23));
                    item.setStreamType(cursor.getString(24));
                    item.setContainerExtension(cursor.getString(25));
                    String backdrop_path_str = cursor.getString(26);
                    String backdrop_path_arr[] = null;
                    if(!TextUtils.isEmpty(backdrop_path_str)){
                        backdrop_path_arr = backdrop_path_str.split(",");
                    }
                    item.setBackdropArr(backdrop_path_arr);


                    item.setYoutubeTrailer(cursor.getString(27));

                    if (!isSeries && !TextUtils.isEmpty(vod_id)) {
                        String user_id = Uri.encode(ConnectionsManager.getInstance().getUserId());
                        String password = Uri.encode(ConnectionsManager.getInstance().getPassword());
                        String real_path = String.format("/%s/%s/%s/%s.%s", item.getStreamType(), user_id, password, vod_id, item.getContainerExtension());
                        item.setRealPath(real_path);
                    }
                    return item;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * Stores one history row in vod_history_tb or vod_history_series_tb under a unique key,
         * replacing any row with the same key. vodListGroupType only picks a table to create if it
         * is missing (3 history, 2 favorites, else catalog); the stored values come from history.
         * The values fill all 40 history columns in createTable order.
         */
        public boolean insertHistoryVodListData(final int vodListGroupType, final boolean vodSeries, final VodHistoryItemData history) {
            String selectTbName = "vod_history_tb";
            String tb_name = vodSeries ? "vod_history_series_tb" : "vod_history_tb"; // insert history info
            String uniqueId = "";
            String vodId = history.getId();
            String seasonId = history.getSeasonId();
            String episodeId = history.getEpisodeId();

            if (vodListGroupType == 3) {
                selectTbName = vodSeries ? "vod_history_series_tb" : "vod_history_tb"; // select history info
            } else if (vodListGroupType == 2) {
                selectTbName = vodSeries ? "vod_fav_series_tb" : "vod_fav_tb"; // select fav info
            } else {
                selectTbName = vodSeries ? "vod_tvseries_tb" : "vod_list_tb"; // select vod list info
            }

            if (!existTable(selectTbName)) {
                createTable(selectTbName);
            }

            try {
                // A null vodId throws here inside the try, so the method returns false.
                StringBuilder sb_vod_id = new StringBuilder(vodId);
                // The key becomes vodId_seasonId_episodeId when both season and episode ids are
                // non-empty and vodId does not already contain "_" followed by either one.
                // Example: 12, 3, 7 give 12_3_7. Passing 12_3_7 again leaves it unchanged. An
                // empty episode id keeps plain 12, so movies are keyed by their id.
                if (!vodId.contains("_" + seasonId) && !vodId.contains("_" + episodeId)
                        && !TextUtils.isEmpty(seasonId) && !TextUtils.isEmpty(episodeId)) {
                    sb_vod_id.append("_");
                    sb_vod_id.append(seasonId);
                    sb_vod_id.append("_");
                    sb_vod_id.append(episodeId);
                }
                uniqueId = sb_vod_id.toString();


                if (!existTable(tb_name)) {
                    createTable(tb_name);
                }

                // INSERT OR REPLACE on the unique key means playing the same episode again
                // overwrites its row, including position and record time.
                StringBuffer sb = new StringBuffer("INSERT OR REPLACE INTO " + tb_name + " VALUES(");
                sb.append(checkAndInsertBuildNullStringForFirst(uniqueId))
                        .append(checkAndInsertBuildNullString(history.getName()))
                        .append(checkAndInsertBuildNullString(history.getCategoryId()))
                        .append(checkAndInsertBuildNullString(history.getPoster()))
                        .append(checkAndInsertBuildNullString(history.getGenres()))
                        .append(checkAndInsertBuildNullString(history.getDirector()))
                        .append(checkAndInsertBuildNullString(history.getActors()))
                        .append(checkAndInsertBuildNullString(history.getDescription()))
                        .append(", " + history.getDuration())
                        .append(", " + history.getCensored())
                        .append(checkAndInsertBuildNullString(history.getYear()))
                        .append(checkAndInsertBuildNullString(history.getRating()))
                        .append(checkAndInsertBuildNullString(history.getUpdateDate()))
                        .append(checkAndInsertBuildNullString(history.getoName()))
                        .append(checkAndInsertBuildNullString(history.getfName()))
                        .append(", " + history.getIsSeries());

                int series_arr[] = history.getSeries();
                StringBuilder series_sb = new StringBuilder();
                if (series_arr != null && series_arr.length > 0) {
                    for (int i = 0; i < series_arr.length; i++) {
                        series_sb.append(series_arr[i]);

                        if (i != series_arr.length - 1) {
                            series_sb.append(",");
                        }
                    }
                }
                sb.append(checkAndInsertBuildNullString(series_sb.toString()))
                        .append(", " + history.getStatus())
                        .append(checkAndInsertBuildNullString(history.getKinopoiskId()))
                        .append(checkAndInsertBuildNullString(history.getAge()))
                        .append(checkAndInsertBuildNullString(history.getAutoCompeteProvider()))
                        .append(", " + history.getFav())
                        .append(checkAndInsertBuildNullString(history.getCmd()))
                        .append(", " + history.getHasFiles())
                        .append(checkAndInsertBuildNullString(history.getStreamType()))
                        .append(checkAndInsertBuildNullString(history.getContainerExtension()));

                StringBuilder backdrop_path_sb = new StringBuilder();
                String[] backdropPathArray = history.getBackdropArr();

                if (backdropPathArray != null && backdropPathArray.length > 0) {
                    for (int i = 0; i < backdropPathArray.length; i++) {
                        backdrop_path_sb.append(backdropPathArray[i]);

                        if (i != backdropPathArray.length - 1) {
                            backdrop_path_sb.append(",");
                        }
                    }
                }

                // After the shared 28 values come the season and episode ids, numbers and titles,
                // then play position, play duration, record time and three reserves, which are
                // history columns 28 to 39.
                sb.append(checkAndInsertBuildNullString(backdrop_path_sb.toString()))
                        .append(checkAndInsertBuildNullString(history.getYoutubeTrailer()))
                        .append(checkAndInsertBuildNullString(seasonId))
                        .append(", " + history.getSeasonNum())
                        .append(checkAndInsertBuildNullString(history.getSeasonName()))
                        .append(checkAndInsertBuildNullString(episodeId))
                        .append(", " + history.getEpisodeNum())
                        .append(checkAndInsertBuildNullString(history.getEpisodeName()))
                        .append(", " + history.getPlayPosition())
                        .append(", " + history.getPlayDuration())
                        .append(", " + history.getRecordTime())
                        .append(checkAndInsertBuildNullString(history.getReserve1()))
                        .append(checkAndInsertBuildNullString(history.getReserve2()))
                        .append(checkAndInsertBuildNullString(history.getReserve3()))
                        .append(");");

                mDb.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Deletes by exact key and by prefix. For series the key is vodId_seasonId_episodeId, but
         * the LIKE part matches vodId plus an underscore, so every episode row of that content is
         * removed. Example: 12, 3, 7 removes 12_3_7, 12_1_1 and 12_3_8, but not 120_1_1, because
         * the escaped underscore is matched literally.
         */
        public boolean removeHistoryVodItem(String vodId, String seasonId, String episodeId, boolean isTvSeries) {
            String tableName = isTvSeries ? "vod_history_series_tb" : "vod_history_tb";
            String unique_id = isTvSeries ? vodId + "_" + seasonId + "_" + episodeId : vodId;
            if (!existTable(tableName)) {
                return false;
            }

            try {
                String query_vod_id = convertApostrophe(vodId);
                String query_unique_id = convertApostrophe(unique_id);
                Clog.d(TAG, "removeHistoryVodItem void id:" + unique_id);
                Clog.d(TAG, "removeHistoryVodItem history id:" + unique_id);
                Clog.d(TAG, "removeHistoryVodItem query vod id:" + query_vod_id);
                Clog.d(TAG, "removeHistoryVodItem query history id:" + query_unique_id);

                StringBuffer sb = new StringBuffer();
                sb.append("DELETE FROM ").append(tableName).append(" WHERE ")
                        .append("vod_id").append("=").append("'").append(query_unique_id).append("'")
                        .append(" OR ")
                        .append("vod_id").append(" LIKE ").append("'").append(query_vod_id).append("\\_%").append("'")
                        .append(" ESCAPE ").append("'").append("\\").append("'");

                mDb.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Empties a history table by dropping and recreating it, which also brings it to the
         * current 40-column layout. Nothing happens when the table is missing.
         */
        public boolean removeAllHistoryVod(boolean isTvSeries) {
            String tb_name = isTvSeries ? "vod_history_series_tb" : "vod_history_tb";
            if (existTable(tb_name)) {
                removeTable(tb_name);
                createTable(tb_name);
            }

            return false;
        }

        /**
         * Returns one entry per content id, newest first. Rows are ordered by history_record_time
         * DESC, and the LinkedHashMap keeps the first row it sees for each id, in the order seen.
         */
        public ArrayList<VodItemBase> getHistoryVodIdList(boolean isSeries, String search) {
            String tableName = isSeries ? "vod_history_series_tb" : "vod_history_tb";

            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;
            ArrayList<VodItemBase> idList = null;

            try {
                String sql = String.format(Locale.US, "SELECT %s, %s FROM %s", "vod_id", "vod_name", tableName);

                if (!TextUtils.isEmpty(search)) {
                    search = parseTextToDiacritical(search);
                    sql += " WHERE vod_name GLOB '*" + search + "*'";
                }

                // Newest first matters, because the de-duplication below keeps the first row it
                // meets for each content id.
                sql += " ORDER BY " + "history_record_time" + " DESC";

                Clog.d(TAG, "getHistoryVodIdList sql = " + sql);
                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }

                idList = new ArrayList<VodItemBase>();
                Map<String, VodItemBase> vodMap = new LinkedHashMap<>();

                while (cursor.moveToNext()) {
                    String uniqueId = cursor.getString(0);
                    // Keys with at least three underscore-separated parts are read as vod, season
                    // and episode ids. Shorter keys are a plain id with empty season and episode.
                    String tmpArr[] = uniqueId.split("_");
                    String vodId = uniqueId;
                    String seasonId = "";
                    String episodeId = "";
                    if(tmpArr.length>=3){
                        vodId = tmpArr[0];
                        seasonId = tmpArr[1];
                        episodeId = tmpArr[2];
                    }

                    //for limit one vodid in history
                    VodHistoryItemData historyItemData =  new VodHistoryItemData(uniqueId,vodId,seasonId,episodeId,null);
                    // Example: rows 12_3_7 at time 200, 45 at 150 and 12_3_6 at 100 give [12_3_7,
                    // 45]; the older episode row of 12 is dropped.
                    if(vodMap.containsKey(vodId) == false){
                        vodMap.put(vodId, historyItemData);
                    }
                }

                // LinkedHashMap values keep insertion order, so the returned list stays newest
                // first.
                idList.addAll(vodMap.values());
            } catch (Exception e) {
                e.printStackTrace();
                idList = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return idList;
        }

        /**
         * Maps all 40 columns of every row in one history table, in the order SQLite returns them,
         * since there is no ORDER BY. The full unique key is kept next to the content id.
         */
        public ArrayList<VodHistoryItemData> getHistoryVodFullList(boolean isSeries) {
            String tableName = isSeries ? "vod_history_series_tb" : "vod_history_tb";

            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;
            ArrayList<VodHistoryItemData> listData = null;

            try {
                String sql = String.format(Locale.US, "SELECT * FROM %s", tableName);

                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }

                listData = new ArrayList<VodHistoryItemData>();

                while (cursor.moveToNext()) {
                    VodHistoryItemData item = new VodHistoryItemData();
                    String unique_vod_id = cursor.getString(0);
                    String vod_id_arr[] = unique_vod_id.split("_");
                    String vod_id = unique_vod_id;
                    // For a key with text before the first underscore, the content id is that
                    // text, e.g. 12_3_7 gives 12 and 45 gives 45.
                    if(vod_id_arr.length>0 || isSeries){
                        vod_id = vod_id_arr[0];
                    }
                    item.setUniqueId(unique_vod_id);
                    item.setId(vod_id);
                    item.setName(cursor.getString(1));
                    item.setCategoryId(cursor.getString(2));
                    item.setPoster(cursor.getString(3));
                    item.setGenres(cursor.getString(4));
                    item.setDirector(cursor.getString(5));
                    item.setActors(cursor.getString(6));
                    item.setDescription(cursor.getString(7));
                    item.setDuration(cursor.getInt(8));
                    item.setCensored(cursor.getInt(9));
                    item.setYear(cursor.getString(10));
                    item.setRating(cursor.getString(11));
                    item.setUpdateDate(cursor.getString(12));
                    item.setoName(cursor.getString(13));
                    item.setfName(cursor.getString(14));
                    item.setIsSeries(cursor.getInt(15));

                    String vod_series_str = cursor.getString(16);
                    int vod_series[] = null;

                    if (!TextUtils.isEmpty(vod_series_str)) {
                        String[] series_arr = vod_series_str.split(",");
                        if (series_arr != null && series_arr.length > 0) {
                            vod_series = new int[series_arr.length];
                            for (int i = 0; i < series_arr.length; i++) {
                                vod_series[i] = Integer.parseInt(series_arr[i]);
                            }
                        }
                    }
                    item.setSeries(vod_series);
                    item.setStatus(cursor.getInt(17));

                    item.setKinopoiskId(cursor.getString(18));
                    item.setAge(cursor.getString(19));
                    item.setAutoCompeteProvider(cursor.getString(20));
                    item.setFav(cursor.getInt(21));
                    item.setCmd(cursor.getString(22));
                    item.setHasFiles(cursor.getInt(23));
                    item.setStreamType(cursor.getString(24));
                    item.setContainerExtension(cursor.getString(25));
                    String backdrop_path_str = cursor.getString(26);
                    String backdrop_path_arr[] = null;
                    if(!TextUtils.isEmpty(backdrop_path_str)){
                        backdrop_path_arr = backdrop_path_str.split(",");
                    }
                    item.setBackdropArr(backdrop_path_arr);


                    item.setYoutubeTrailer(cursor.getString(27));

                    // The movie play path uses the shortened id together with the stored stream
                    // type and extension.
                    if (!isSeries && !TextUtils.isEmpty(vod_id)) {
                        String user_id = Uri.encode(ConnectionsManager.getInstance().getUserId());
                        String password = Uri.encode(ConnectionsManager.getInstance().getPassword());
                        String real_path = String.format("/%s/%s/%s/%s.%s", item.getStreamType(), user_id, password, vod_id, item.getContainerExtension());
                        item.setRealPath(real_path);
                    }

                    // Columns 28 to 39 exist only in the history layout that createTable gives
                    // these tables and that checkBasicTable enforces by dropping older ones.
                    item.setSeasonId(cursor.getString(28));
                    item.setSeasonNum(cursor.getInt(29));
                    item.setSeasonName(cursor.getString(30));
                    item.setEpisodeId(cursor.getString(31));
                    item.setEpisodeNum(cursor.getInt(32));
                    item.setEpisodeName(cursor.getString(33));

                    item.setPlayPosition(cursor.getInt(34));
                    item.setPlayDuration(cursor.getInt(35));
                    // Record time is read as a long; position and duration are read as int.
                    item.setRecordTime(cursor.getLong(36));

                    item.setReserve1(cursor.getString(37));
                    item.setReserve2(cursor.getString(38));
                    item.setReserve3(cursor.getString(39));

                    listData.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                listData = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return listData;
        }

        /**
         * Finds the first history row whose key is the id, or starts with the id plus an
         * underscore, e.g. id 12 finds 12 or 12_3_7 but not 120. It returns the list-view fields,
         * with the id cut at the first underscore.
         */
        public VodListData getHistoryVodListItem(String id, boolean isSeries) {
            String tableName = isSeries ? "vod_history_series_tb" : "vod_history_tb";

            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;
            VodListData itemData = null;

            try {
                String query_vod_id = convertApostrophe(id);
                Clog.d(TAG, "getHistoryVodListItem vod id:" + id);
                Clog.d(TAG, "getHistoryVodListItem query vod id:" + query_vod_id);

                // The backslash escapes the underscore, which LIKE would otherwise treat as a
                // one-character wildcard, and ESCAPE '\' declares that backslash.
                String like_vod_id = "'" + query_vod_id + "\\_%'";
                query_vod_id = "'" + query_vod_id + "'";
                String sql = "SELECT vod_id, vod_name, category_id, poster, genres, censored, year, o_name FROM " +
                        tableName + " WHERE vod_id=" + query_vod_id + " OR vod_id LIKE " +
                        like_vod_id + " ESCAPE '\\'";

                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    itemData = new VodListData();
                    String str_vod_id = cursor.getString(0);
                    String tmp_arr[] = str_vod_id.split("_");
                    String vod_id = str_vod_id;
                    if(tmp_arr.length>0 || isSeries){
                        vod_id = tmp_arr[0];
                    }
                    itemData.setId(vod_id);
                    itemData.setCategoryId(cursor.getString(2));
                    itemData.setPoster(cursor.getString(3));
                    itemData.setGenres(cursor.getString(4));
                    itemData.setCensored(cursor.getInt(5));
                    itemData.setYear(cursor.getString(6));

                    String oName = cursor.getString(7);

                    if (TextUtils.isEmpty(oName)) {
                        itemData.setName(cursor.getString(1));
                    } else {
                        itemData.setName(oName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                itemData = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return itemData;
        }

        /**
         * Builds the same key as insertHistoryVodListData, then returns the first row whose key
         * equals it or starts with it plus an underscore. Example: 12, 3, 7 search for 12_3_7. 12
         * with an empty season id searches for 12 and the 12_ prefix, so any episode row of 12 may
         * come back. It returns null when nothing matches or a read fails, including for a null
         * id.
         */
        public VodHistoryItemData getHistoryVodFullItem(String id, String seasonId, String episodeId, boolean isSeries) {
            String tableName = isSeries ? "vod_history_series_tb" : "vod_history_tb";

            if (!existTable(tableName)) {
                return null;
            }

            Cursor cursor = null;

            try {
                // This key rule matches the insert, so a lookup with the ids used when saving
                // finds that row.
                StringBuilder sb_vod_id = new StringBuilder(id);
                if (!id.contains("_" + seasonId) && !id.contains("_" + episodeId)
                        && !TextUtils.isEmpty(seasonId) && !TextUtils.isEmpty(episodeId)) {
                    sb_vod_id.append("_");
                    sb_vod_id.append(seasonId);
                    sb_vod_id.append("_");
                    sb_vod_id.append(episodeId);
                }
                String tmpId = sb_vod_id.toString();

                String query_vod_id = convertApostrophe(tmpId);
                Clog.d(TAG, "getHistoryVodFullItem vod id:" + tmpId);
                Clog.d(TAG, "getHistoryVodFullItem query vod id:" + query_vod_id);

                String like_vod_id = "'" + query_vod_id + "\\_%'";
                query_vod_id = "'" + query_vod_id + "'";
                String sql = "SELECT * FROM " +
                        tableName + " WHERE vod_id=" + query_vod_id + " OR vod_id LIKE " +
                        like_vod_id + " ESCAPE '\\'";
                Clog.d(TAG, "getHistoryVodFullItem sql = " + sql);
                cursor = mDb.rawQuery(sql, null);

                if (cursor == null || cursor.getCount() == 0) {
                    return null;
                }
                // Only the first row is used
                while (cursor.moveToNext()) {
                    VodHistoryItemData item = new VodHistoryItemData();
                    String unique_vod_id = cursor.getString(0);
                    String vod_id_arr[] = unique_vod_id.split("_");
                    String vod_id = unique_vod_id;
                    if(vod_id_arr.length>0 || isSeries){
                        vod_id = vod_id_arr[0];
                    }
                    item.setUniqueId(unique_vod_id);
                    item.setId(vod_id);
                    item.setName(cursor.getString(1));
                    item.setCategoryId(cursor.getString(2));
                    item.setPoster(cursor.getString(3));
                    item.setGenres(cursor.getString(4));
                    item.setDirector(cursor.getString(5));
                    item.setActors(cursor.getString(6));
                    item.setDescription(cursor.getString(7));
                    item.setDuration(cursor.getInt(8));
                    item.setCensored(cursor.getInt(9));
                    item.setYear(cursor.getString(10));
                    item.setRating(cursor.getString(11));
                    item.setUpdateDate(cursor.getString(12));
                    item.setoName(cursor.getString(13));
                    item.setfName(cursor.getString(14));
                    item.setIsSeries(cursor.getInt(15));

                    String vod_series_str = cursor.getString(16);
                    int vod_series[] = null;

                    if (!TextUtils.isEmpty(vod_series_str)) {
                        String[] series_arr = vod_series_str.split(",");
                        if (series_arr != null && series_arr.length > 0) {
                            vod_series = new int[series_arr.length];
                            for (int i = 0; i < series_arr.length; i++) {
                                vod_series[i] = Integer.parseInt(series_arr[i]);
                            }
                        }
                    }
                    item.setSeries(vod_series);
                    item.setStatus(cursor.getInt(17));

                    item.setKinopoiskId(cursor.getString(18));
                    item.setAge(cursor.getString(19));
                    item.setAutoCompeteProvider(cursor.getString(20));
                    item.setFav(cursor.getInt(21));
                    item.setCmd(cursor.getString(22));
                    item.setHasFiles(cursor.getInt(23));
                    item.setStreamType(cursor.getString(24));
                    item.setContainerExtension(cursor.getString(25));
                    String backdrop_path_str = cursor.getString(26);
                    String backdrop_path_arr[] = null;
                    if(!TextUtils.isEmpty(backdrop_path_str)){
                        backdrop_path_arr = backdrop_path_str.split(",");
                    }
                    item.setBackdropArr(backdrop_path_arr);


                    item.setYoutubeTrailer(cursor.getString(27));

                    if (!isSeries && !TextUtils.isEmpty(vod_id)) {
                        String user_id = Uri.encode(ConnectionsManager.getInstance().getUserId());
                        String password = Uri.encode(ConnectionsManager.getInstance().getPassword());
                        String real_path = String.format("/%s/%s/%s/%s.%s", item.getStreamType(), user_id, password, vod_id, item.getContainerExtension());
                        item.setRealPath(real_path);
                    }

                    item.setSeasonId(cursor.getString(28));
                    item.setSeasonNum(cursor.getInt(29));
                    item.setSeasonName(cursor.getString(30));
                    item.setEpisodeId(cursor.getString(31));
                    item.setEpisodeNum(cursor.getInt(32));
                    item.setEpisodeName(cursor.getString(33));

                    item.setPlayPosition(cursor.getInt(34));
                    item.setPlayDuration(cursor.getInt(35));
                    item.setRecordTime(cursor.getLong(36));

                    item.setReserve1(cursor.getString(37));
                    item.setReserve2(cursor.getString(38));
                    item.setReserve3(cursor.getString(39));

                    // Returns inside the loop, so only the first matching row is mapped; with a
                    // prefix match, whichever row SQLite returns first wins.
                    return item;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * Counts the catalog rows of one category, and returns 0 when the table is missing or the
         * query fails. Unlike the list queries, no adult filter applies and group "0" is not
         * treated as all groups.
         */
        public int getVodContentCount(String groupId, boolean isSeries) {
            Clog.d(TAG, "getVodContentCount groupId = " + groupId);

            int count = 0;
            String tableName = isSeries ? "vod_tvseries_tb" : "vod_list_tb";
            Cursor cursor = null;

            if (!existTable(tableName)) {
                Clog.d(TAG, "getVodContentCount vod list table not exist");
                return 0;
            }

            try {
                String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s='%s'", tableName, "category_id", convertApostrophe(groupId));
                Clog.d(TAG, "getVodContentCount sql = " + sql);
                cursor = mDb.rawQuery(sql, null);

                // COUNT(*) returns one row, so column 0 of the first row is the count.
                if (cursor != null && cursor.getCount() > 0) {
                    Clog.d(TAG, "getVodContentCount cursor count:" + cursor.getCount());

                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return count;
        }

        /**
         * isHidden 1 adds the pair (groupId, series flag) to vod_group_hidden_tb, and any other
         * value removes it. Each branch first calls getHiddenVodGroupId and returns early when the
         * row already exists or is already gone. The plain INSERT therefore never meets the
         * composite primary key twice.
         */
        public void setHiddenVodGroup(boolean isSeries, String groupId, int isHidden) {
            Clog.r(TAG, "setHiddenVodGroup vod group:" + groupId + ", hidden:" + isHidden);

            try {
                if (isHidden == 1) {
                    String vodGroupId = getHiddenVodGroupId(isSeries, groupId);
                    if (vodGroupId != null) {
                        Clog.r(TAG, "setHiddenVodGroup already hidden vod group:" + groupId);
                        return;
                    }

                    StringBuffer sb = new StringBuffer("INSERT INTO " + "vod_group_hidden_tb" + " VALUES(");
                    // groupId is stored as text and the series flag as 1 or 0, e.g. series group 7
                    // gives VALUES('7', 1).
                    sb.append(checkAndInsertBuildNullStringForFirst(groupId));

                    int vodGroupSeries = isSeries ? 1 : 0;
                    sb.append(", " + vodGroupSeries + ")");

                    Clog.d(TAG, "setHiddenVodGroup sql:" + sb.toString());
                    mDb.execSQL(sb.toString());
                } else {
                    String vodGroupId = getHiddenVodGroupId(isSeries, groupId);
                    if (vodGroupId == null) {
                        Clog.r(TAG, "setHiddenVodGroup not exist hidden vod group:" + groupId);
                        return;
                    }

                    int vodGroupSeries = isSeries ? 1 : 0;
                    // Deletes only the row with this series flag, so hiding the same group id for
                    // the other kind stays in place.
                    StringBuffer sb = new StringBuffer("DELETE FROM " + "vod_group_hidden_tb");
                    sb.append(" WHERE " + "vod_group_id" + "='" + convertApostrophe(groupId) + "' AND " + "vod_group_series" + "=" + vodGroupSeries);
                    Clog.d(TAG, "setHiddenVodGroup sql = " + sb.toString());
                    mDb.execSQL(sb.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the stored group id when the pair (groupId, series flag) is hidden, else null. A
         * query error also gives null, which setHiddenVodGroup reads as not hidden.
         */
        public String getHiddenVodGroupId(boolean isSeries, String groupId) {
            String hiddenVodGroupId = null;
            int vodGroupSeries = isSeries ? 1 : 0;
            Cursor cursor = null;

            try {
                StringBuffer sb = new StringBuffer("SELECT * FROM " + "vod_group_hidden_tb");
                sb.append(" WHERE " + "vod_group_id" + "='" + convertApostrophe(groupId) + "' AND " + "vod_group_series" + "=" + vodGroupSeries);
                Clog.d(TAG, "getHiddenVodGroupId sql = " + sb.toString());

                cursor = mDb.rawQuery(sb.toString(), null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Column 0 is vod_group_id.
                    hiddenVodGroupId = cursor.getString(0);

                    cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return hiddenVodGroupId;
        }

        /**
         * Lists every hidden group id for movies (flag 0) or series (flag 1). The result is never
         * null: it is empty when nothing is hidden or the query fails.
         */
        public List<String> getHiddenVodGroupIdList(boolean isSeries) {
            List<String> hiddenVodGroupIdList = new ArrayList<>();
            int vodGroupSeries = isSeries ? 1 : 0;
            Cursor cursor = null;

            try {
                StringBuffer sb = new StringBuffer("SELECT * FROM " + "vod_group_hidden_tb");
                sb.append(" WHERE " + "vod_group_series" + "=" + vodGroupSeries);
                Clog.d(TAG, "getHiddenVodGroupIdList sql = " + sb.toString());

                cursor = mDb.rawQuery(sb.toString(), null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        hiddenVodGroupIdList.add(cursor.getString(0));
                    } while (cursor.moveToNext());

                    cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return hiddenVodGroupIdList;
        }
    }

    /**
     * Holder class: the JVM creates the instance when getInstance first touches Singleton, and
     * class initialization runs once.
     */
    static class Singleton {
        private static VodProvider instance = new VodProvider();
    }

    /**
     * Private, so getInstance is the only way to get the provider; both helpers stay null until
     * start.
     */
    private VodProvider() {
        mPlayerOptDBHelper = null;
        mVodDataHelper = null;
    }

    public static VodProvider getInstance() {
        return Singleton.instance;
    }

    /**
     * Binds the provider to database id dbId and returns false for -1. Both helpers are cleared
     * first, so after a failed start the guarded methods return their defaults. It then builds
     * both helpers at version 1 under getVodDbDir(dbId) and opens the data file at once; the
     * options file is opened on each call.
     */
    public boolean start(Context context, int dbId, int serverType) {
        Clog.r(TAG, "start start");
        Clog.r(TAG, "start dbId = " + dbId);
        Clog.r(TAG, "start serverType = " + serverType);

        mPlayerOptDBHelper = null;
        mVodDataHelper = null;

        if (dbId == -1) {
            return false;
        }

        mContext = context;
        mDbId = dbId;
        mServerType = serverType;

        // Example: with base path P and dbId 4, the files are P4/mol_vod.db and
        // P4/mol_vod_data.db.
        String player_opt_db_path = getVodDbDir(mDbId) + "/mol_vod.db";
        mPlayerOptDBHelper = new VodPlayerOptDBHelper(context, player_opt_db_path, null, 1);

        String media_db_path = getVodDbDir(mDbId) + "/mol_vod_data.db";
        mVodDataHelper = new VodDataDBHelper(context, media_db_path, null, 1);

        // openDB has to run before any VodDataDBHelper table method, because those methods use
        // mDb.
        mVodDataHelper.openDB();

        Clog.r(TAG, "start end");

        return true;
    }

    /**
     * The id is appended with no separator, so base path P and id 4 give P4. The base path comes
     * from BaseDataPath.
     */
    public static String getVodDbDir(int dbId) {
        return BaseDataPath.get().getVodDbDir() + dbId;
    }

    /**
     * Resets the bound ids, drops the options helper, and releases the data helper, which rolls
     * back an open transaction before closing. Afterwards the guarded methods return their
     * defaults and the unguarded ones throw.
     */
    public void stop() {
        Clog.r(TAG, "stop start");
        mContext = null;
        mDbId = -1;
        mServerType = -1;

        mPlayerOptDBHelper = null;

        if (mVodDataHelper != null) {
            mVodDataHelper.releaseDB();
            mVodDataHelper = null;
        }

        Clog.r(TAG, "stop end");
    }

    /**
     * Acts on the shared data handle. A begin should be closed with commit before stop, because
     * stop ends any open transaction with a rollback.
     */
    public void beginVodDataTransaction() {
        if (mVodDataHelper != null) {
            mVodDataHelper.beginTransaction();
        }
    }

    public void commitVodDataTransaction() {
        if (mVodDataHelper != null) {
            mVodDataHelper.commitTransaction();
        }
    }

    public void rollbackVodDataTransaction() {
        if (mVodDataHelper != null) {
            mVodDataHelper.rollbackTransaction();
        }
    }

    /**
     * Does nothing while stopped; otherwise it creates missing tables and rebuilds outdated
     * history tables.
     */
    public void checkBasicTable() {
        if (mVodDataHelper != null) {
            mVodDataHelper.checkBasicTable();
        }
    }

    /**
     * Calls the helper without a null check, so it needs a successful start. IF NOT EXISTS leaves
     * an existing table as it is, and the result is true whenever no exception is thrown.
     */
    public boolean createVodListTable() {
        mVodDataHelper.createTable("vod_list_tb");
        return true;
    }

    public boolean createVodTvSeriesTable() {
        mVodDataHelper.createTable("vod_tvseries_tb");
        return true;
    }

    /**
     * Empties the movie catalog by dropping and recreating vod_list_tb. The table is recreated
     * only when the drop succeeded, and the drop result is returned.
     */
    public boolean clearVodListTable() {
        boolean result = false;

        result = mVodDataHelper.removeTable("vod_list_tb");
        if (result) {
            mVodDataHelper.createTable("vod_list_tb");
        }

        return result;
    }

    /**
     * Same as clearVodListTable, for the series catalog.
     */
    public boolean clearVodTvSeriesTable() {
        boolean result = false;

        result = mVodDataHelper.removeTable("vod_tvseries_tb");
        if (result) {
            mVodDataHelper.createTable("vod_tvseries_tb");
        }

        return result;
    }

    /**
     * Forwards without a null check; the helper method of the same name documents the value order.
     */
    public boolean insertStkVodListData(String vod_id, String vod_name, String category_id, String poster,
                                        String genres, String director, String actors, String description,
                                        int duration, int censored, String year, String rating,
                                        String update_date, String o_name, String f_name, int is_series,
                                        String series, int status, String kinopoisk_id, String age,
                                        String autocomplete_provider, int fav, String cmd, int has_files, boolean isSeriesType) {
        return mVodDataHelper.insertStkVodListData(vod_id, vod_name, category_id, poster,
                genres, director, actors, description,
                duration, censored, year, rating,
                update_date, o_name, f_name, is_series,
                series, status, kinopoisk_id, age,
                autocomplete_provider, fav, cmd, has_files, isSeriesType);
    }

    /**
     * Forwards without a null check; the row gets 0 or NULL for the columns with no parameter.
     */
    public boolean insertXtcVodListData(String vod_id, String vod_name, String category_id, String poster,
                                        String genre, String director, String actors, String plot,
                                        int duration, int is_censored, String year, String rating,
                                        String release_data, String tmdb_id, String stream_type, String container_ext,
                                        String[] backdrop_path_arr, String youtube_trailer, boolean isSeriesType) {
        return mVodDataHelper.insertXtcVodListData(vod_id, vod_name, category_id, poster,
                genre, director, actors, plot,
                duration, is_censored, year, rating,
                release_data, tmdb_id, stream_type, container_ext,
                backdrop_path_arr, youtube_trailer, isSeriesType);
    }

    /**
     * Forwards without a null check; the row always goes to vod_list_tb.
     */
    public boolean insertPlaylistVodListData(String vod_id, String vod_name, String category_id, String poster,
                                             int duration, int censored) {
        return mVodDataHelper.insertPlaylistVodListData(vod_id, vod_name, category_id, poster, duration, censored);
    }

    public VodListData getVodListItemData(String vod_id, boolean isSeries) {
        return mVodDataHelper.getVodListItemData(vod_id, isSeries);
    }

    /**
     * The ids are passed on as a varargs array, and each becomes one GLOB test on kinopoisk_id.
     */
    public ArrayList<VodItemBase> getVodIdListByTmdbIds(VodFilterData filterData, String groupId, boolean isSeries, String... tmdbId) {
        return mVodDataHelper.getVodIdListByTmdbIds(filterData, groupId, isSeries, tmdbId);
    }

    /**
     * Group "0" means all non-adult groups; any other value restricts the query to that category.
     */
    public ArrayList<VodItemBase> getVodIdListData(String groupId, boolean isSeries, String search, VodFilterData filterData) {
        return mVodDataHelper.getVodIdListData(groupId, isSeries, search, filterData);
    }

    public ArrayList<VodItemBase> getVodIdListByActor(String groupId, boolean isSeries, String actors) {
        return mVodDataHelper.getVodIdListByActor(groupId, isSeries, actors);
    }

    public SVodData getStkVodFullData(String vodId, boolean isSeries) {
        return mVodDataHelper.getStkVodFullData(vodId, isSeries);
    }

    public XVodData getXtcVodFullData(String vodId, boolean isSeries) {
        return mVodDataHelper.getXtcVodFullData(vodId, isSeries);
    }

    public PlaylistVodData getPlaylistVodFullData(String vod_id) {
        return mVodDataHelper.getPlaylistVodFullData(vod_id);
    }

    /**
     * Creates the movie and series catalog tables when they are missing. It uses mVodDataHelper
     * directly, so it needs a started provider.
     */
    public void createListTable() {
        if (!mVodDataHelper.existTable("vod_list_tb")) {
            createVodListTable();
        }

        if (!mVodDataHelper.existTable("vod_tvseries_tb")) {
            createVodTvSeriesTable();
        }
    }

    public int getVodContentCount(String groupId, boolean isSeries) {
        return mVodDataHelper.getVodContentCount(groupId, isSeries);
    }

    /**
     * Returns false while stopped instead of throwing; the favorite and history forwarders below
     * follow the same pattern.
     */
    public boolean insertFavVodListData(final int vodListGroupType, final boolean vodSeries, final VodListFullData favData) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.insertFavVodListData(vodListGroupType, vodSeries, favData);
        }

        return false;
    }

    public boolean updateFavVodListData(final int vodListGroupType, final boolean vodSeries, final VodListFullData favData) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.updateFavVodListData(vodListGroupType, vodSeries, favData);
        }

        return false;
    }

    public boolean removeFavVodItem(String id, boolean isTvSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.removeFavVodItem(id, isTvSeries);
        }

        return false;
    }

    public ArrayList<VodItemBase> getFavVodIdList(boolean vodSeries, String searchText, VodFilterData filterData) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getFavVodIdList(vodSeries, searchText, filterData);
        }

        return null;
    }

    public VodListData getFavVodListItem(String id, boolean isTvSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getFavVodListItem(id, isTvSeries);
        }

        return null;
    }

    public ArrayList<VodListFullData> getFavVodFullItemList(boolean vodSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getFavVodFullItemList(vodSeries);
        }

        return null;
    }

    public VodListFullData getFavVodFullItem(String id, boolean isSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getFavVodFullItem(id, isSeries);
        }

        return null;
    }

    public boolean insertHistoryVodListData(final int vodListGroupType, final boolean vodSeries, final VodHistoryItemData history) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.insertHistoryVodListData(vodListGroupType, vodSeries, history);
        }

        return false;
    }

    /**
     * The second argument is passed on as the season id of the history key.
     */
    public boolean removeHistoryVodItem(String id, String seriesId, String episodeId, boolean isSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.removeHistoryVodItem(id, seriesId, episodeId, isSeries);
        }
        return false;
    }

    public boolean removeAllHistoryVod(boolean isTvSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.removeAllHistoryVod(isTvSeries);
        }
        return false;
    }

    public ArrayList<VodItemBase> getHistoryVodIdList(boolean isSeries, String searchText) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getHistoryVodIdList(isSeries, searchText);
        }

        return null;
    }

    public ArrayList<VodHistoryItemData> getHistoryVodFullList(boolean isSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getHistoryVodFullList(isSeries);
        }

        return null;
    }

    public VodListData getHistoryVodListItem(String id, boolean isTvSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getHistoryVodListItem(id, isTvSeries);
        }

        return null;
    }

    public VodHistoryItemData getHistoryVodFullItem(String id, String seasonId, String episodeId ,boolean isSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getHistoryVodFullItem(id, seasonId,episodeId, isSeries);
        }

        return null;
    }

    /**
     * Only logs when stopped, so hide changes made then are lost.
     */
    public void setHiddenVodGroup(boolean isSeries, String groupId, int isHidden) {
        if (mVodDataHelper != null) {
            mVodDataHelper.setHiddenVodGroup(isSeries, groupId, isHidden);
        } else {
            Clog.r(TAG, "setHiddenVodGroup helper null");
        }
    }

    /**
     * Returns a new empty list when stopped, so callers can iterate the result without a null
     * check.
     */
    public List<String> getHiddenVodGroupIdList(boolean isSeries) {
        if (mVodDataHelper != null) {
            return mVodDataHelper.getHiddenVodGroupIdList(isSeries);
        }

        Clog.r(TAG, "getHiddenVodGroupIdList helper null");

        return new ArrayList<>();
    }

    /**
     * The insert goes to mol_vod.db, separate from the data file and its transactions.
     */
    public boolean insertVodPlayerOptInfo(VodPlayerOptDBInfo vodOptInfo) {
        Clog.r(TAG, "insertVodPlayerOptInfo mPlayerOptDBHelper = " + mPlayerOptDBHelper);

        if (mPlayerOptDBHelper == null) {
            return false;
        }

        return mPlayerOptDBHelper.insertVodPlayerOptInfo(vodOptInfo);
    }

    /**
     * Returns false while stopped; otherwise the helper's validation and matching rules apply.
     */
    public boolean updateVodPlayerOptInfo(VodPlayerOptDBInfo vodOptInfo) {
        if (mPlayerOptDBHelper == null) {
            return false;
        }

        return mPlayerOptDBHelper.updateVodPlayerOptInfo(vodOptInfo);
    }

    /**
     * Returns null while stopped, the same as for a missing row.
     */
    public VodPlayerOptDBInfo getVodPlayerOptInfo(String vodId, String seriesId, String groupId) {
        if (mPlayerOptDBHelper == null) {
            return null;
        }

        return mPlayerOptDBHelper.getVodPlayerOptInfo(vodId, seriesId, groupId);
    }

    /**
     * Returns one value for an INSERT list, with a leading comma. Empty or null text gives ",
     * null" through string concatenation of null. Otherwise apostrophes are doubled and the text
     * is quoted, e.g. O'Neil gives ", 'O''Neil'".
     */
    public String checkAndInsertBuildNullString(String s) {
        if (TextUtils.isEmpty(s)) {
            return ", " + null;
        }

        s = s.replaceAll("'", "''");
        return ", '" + s + "'";
    }

    /**
     * The column=value form of the insert helper, e.g. ("year", "") gives ", year=null" and
     * ("year", "1999") gives ", year='1999'".
     */
    public String checkAndUpdateBuildNullString(String column, String s) {
        if (TextUtils.isEmpty(s)) {
            return ", " + column + "=" + null;
        }

        s = s.replaceAll("'", "''");
        return ", " + column + "='" + s + "'";
    }

    /**
     * For the first value in a VALUES list, so it has no leading comma. Empty text returns Java
     * null, which the caller's concatenation writes as null.
     */
    private String checkAndInsertBuildNullStringForFirst(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }

        return "'" + convertApostrophe(s) + "'";
    }

    /**
     * Turns search text into a GLOB pattern that ignores case and, where Diacritical returns a
     * set, lists that character's accent variants. Empty or null input is returned unchanged,
     * which callers avoid by checking first.
     */
    private String parseTextToDiacritical(String searchText) {
        if (TextUtils.isEmpty(searchText)) {
            Clog.e(TAG,"parse diacritical failed. searchText must not be null");
            return searchText;
        }

        // Lowercasing first means each letter branch adds one lower-case and one upper-case form.
        searchText = searchText.toLowerCase();

        final char[] charArray = searchText.toCharArray();
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < charArray.length; i++) {
            final char c = charArray[i];

            final Diacritical diacritical = Diacritical.parseStringToDiacritical(c);

            // Each character becomes one of five things, checked in order: the accent set in both
            // cases inside brackets, a doubled apostrophe, a bracketed wildcard, the character
            // itself for non-letters, or a lower/upper pair in brackets. Example with unmapped
            // letters: "x?1" gives "[xX][?]1".
            if (diacritical != null) {
                sb.append("[")
                        .append(diacritical.accentCharacters)
                        .append(String.valueOf(diacritical.accentCharacters).toUpperCase())
                        .append("]");
            } else if (isApostrophe(c)) {
                // Prefixing a second apostrophe keeps it inside the surrounding SQL string
                // literal, so ' becomes ''.
                sb.append("'")
                        .append(c);
            } else if (isUnixWildcardCharacter(c)) {
                // GLOB reads these characters literally inside brackets, so * becomes [*] and
                // matches only a star.
                sb.append("[")
                        .append(c)
                        .append("]");
            } else if (!Character.isLetter(c)) {
                // Digits, spaces and other non-letters are copied as they are and match themselves
                // in GLOB.
                sb.append(c);
            } else {
                sb.append("[")
                        .append(c)
                        .append(String.valueOf(c).toUpperCase())
                        .append("]");
            }
        }

        return sb.toString();
    }

    /**
     * Builds a parenthesised OR list of kinopoisk_id GLOB tests, one per id, each passed through
     * parseTextToDiacritical. With no ids the result is "()".
     */
    private String buildSearchByTmdbIdQuery(String... tmdbIdList) {
        final StringBuilder output = new StringBuilder();

        output.append("(");

        int i = 0;
        for (String tmdbId : tmdbIdList) {
            // The counter puts " OR " before every id except the first, e.g. two ids give "(t1 OR
            // t2)".
            if (i != 0) {
                output.append(" OR ");
            }

            output.append("kinopoisk_id")
                    .append(" GLOB ")
                    .append("'")
                    .append(parseTextToDiacritical(tmdbId))
                    .append("'");

            i += 1;
        }

        output.append(")");

        return output.toString();
    }

    /**
     * Doubles single quotes for use inside a SQL string literal, e.g. it's becomes it''s. A null
     * argument throws NullPointerException, and the callers' catch blocks or return paths handle
     * that.
     */
    private String convertApostrophe(String src) {
        return src.replaceAll("'", "''");
    }

    private boolean isApostrophe(char ch) {
        return ((ch == '\''));
    }

    /**
     * These are the characters that GLOB treats specially outside brackets.
     */
    private boolean isUnixWildcardCharacter(char ch) {
        return ((ch == '[') || (ch == ']') || (ch == '*') || (ch == '?'));
    }
}
