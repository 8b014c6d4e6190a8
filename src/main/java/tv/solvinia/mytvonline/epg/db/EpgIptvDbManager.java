/*
 * Stores IPTV programme-guide entries for one server in SQLite, spread over ten database files, so
 * that each service channel id maps by remainder to one file and to its own table inside that
 * file. initDb must run first: it builds the directory from the server id, then creates and opens
 * one helper per file. release closes the helpers and resets the server id, so any other call
 * after release needs initDb again. Channel-level calls route through getDbIndex to a single
 * helper, while the All variants and the full cleanup walk every helper. mIsCleaningDb is shared
 * by clearAllDb, removeEpgOld and cancelClearingDb, so a long cleanup can be stopped between
 * files.
 */
package tv.solvinia.mytvonline.epg.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.EpgOffsetCalculator;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;

/**
 * Shards guide data by service channel id; the inner helper class does the SQL work using this
 * class's table-name and value-quoting methods.
 */
public class EpgIptvDbManager extends EpgDbManager {

    private static final String TAG = "EpgIptvDbManager";

    // db dir (epg database name is "epg_%d.db", %d is db index )
    private String mEpgDbDir;
    // distribute to 10 db
    private final int EPG_DB_CNT = 10;
    // db version
    private final int EPG_DB_VER = 1;
    // db helper
    private EpgIptvDbHelper[] mDbHelperArr;
    // whether db cleaning is running (cleared to cancel it)
    private boolean mIsCleaningDb;

    /**
     * Resets the cleaning flag, then opens epg_0.db through epg_9.db. Each file name is appended
     * directly to the formatted directory string. Opening creates a missing file but no tables,
     * since onCreate only logs.
     */
    @Override
    public void initDb(Context context, int serverId) {
        Clog.r(TAG, "initDb start serverId = " + serverId);
        mIsCleaningDb = false;
        // set server id
        mServerId = serverId;
        // set epg db dir
        mEpgDbDir = String.format(Locale.US, BaseDataPath.get().getOttEpgDbDir(), mServerId);
        // create db helper array
        mDbHelperArr = new EpgIptvDbHelper[EPG_DB_CNT];
        // make epg db helper instance
        for (int i = 0; i < EPG_DB_CNT; i++) {
            String dbPath = mEpgDbDir + String.format(Locale.US, "epg_%d.db", i);
            mDbHelperArr[i] = new EpgIptvDbHelper(context, dbPath, null, EPG_DB_VER);
            // open db
            mDbHelperArr[i].open();
        }
        Clog.r(TAG, "initDb end");
    }

    /**
     * Ends any open transaction and closes every helper through clear, then drops the array, sets
     * the server id to -1 and the directory to null. Other methods index mDbHelperArr directly, so
     * they need a fresh initDb afterwards.
     */
    @Override
    public void release() {
        Clog.r(TAG, "release start");
        // release db helper
        for (int i = 0; i < EPG_DB_CNT; i++) {
            if (mDbHelperArr != null) {
                mDbHelperArr[i].clear();
                mDbHelperArr[i].close();
                mDbHelperArr[i] = null;
            }
        }
        mDbHelperArr = null;
        mServerId = -1;
        mEpgDbDir = null;

        Clog.r(TAG, "release end");
    }

    /**
     * Deletes all ten database files and reopens empty ones for the same server. The flag is set
     * first so cancelClearingDb can end the loop between passes.
     */
    @Override
    public void clearAllDb(Context context) {
        Clog.r(TAG, "clearAllDb start");
        mIsCleaningDb = true;
        // release and delete db file
        synchronized (mDbHelperArr) {
            for (int i = 0; i < EPG_DB_CNT && mIsCleaningDb; i++) {
                if (mDbHelperArr == null) {
                    Clog.e(TAG, "clearAllDb mDbHelperArr is null");
                    break;
                }
                // Server id and directory are copied before release, because release resets both
                // fields and the delete and reopen still need them.
                int serverId = mServerId;
                String epgDbDir = mEpgDbDir;
                release();
                removeAllDbFile(epgDbDir, serverId);
                initDb(context, serverId);
            }
            // Cleared on a normal finish so isClearingDb reports false again.
            mIsCleaningDb = false;
        }
        Clog.r(TAG, "clearAllDb end");
    }

    /**
     * True while clearAllDb or the all-file removeEpgOld loop is running and has not been
     * cancelled.
     */
    @Override
    public boolean isClearingDb() {
        return mIsCleaningDb;
    }

    /**
     * Only clears the flag; the running loop sees it at its next pass, so the work on the current
     * file still finishes.
     */
    @Override
    public void cancelClearingDb() {
        mIsCleaningDb = false;
    }

    /**
     * True if any one of the ten files has an open transaction, false only if none does.
     */
    @Override
    public boolean inTransactionAll() {
        for (int i = 0; i < EPG_DB_CNT; i++) {
            if (mDbHelperArr[i] != null && mDbHelperArr[i].mDb.inTransaction()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a transaction on every existing helper and always returns true. This holds even when a
     * helper is missing or begin throws, since the helper only logs such exceptions.
     */
    @Override
    public boolean beginTransactionAll() {
        for (int i = 0; i < EPG_DB_CNT; i++) {
            if (mDbHelperArr[i] != null) {
                mDbHelperArr[i].beginTransaction();
            }
        }
        return true;
    }

    /**
     * Routes by remainder, so channel 23 checks epg_3.db; a negative id gives a negative index and
     * falls into the false branch.
     */
    @Override
    public boolean inTransaction(long svcChannelId) {
        int dbIndex = getDbIndex(svcChannelId);
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return false; // error
        }
        if (mDbHelperArr[dbIndex] != null) {
            return mDbHelperArr[dbIndex].mDb.inTransaction();
        }
        return false;
    }

    /**
     * Starts a transaction only on the file holding this channel; writes for channels in other
     * files are not part of it.
     */
    @Override
    public boolean beginTransaction(long svcChannelId) {
        int dbIndex = getDbIndex(svcChannelId);
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return false; // error
        }
        if (mDbHelperArr[dbIndex] != null) {
            mDbHelperArr[dbIndex].beginTransaction();
            return true;
        }
        return false;
    }

    /**
     * Commits each file on its own, so a failure in one file does not undo commits already made in
     * earlier files.
     */
    @Override
    public boolean commitTransactionAll() {
        for (int i = 0; i < EPG_DB_CNT; i++) {
            if (mDbHelperArr[i] != null) {
                mDbHelperArr[i].commitTransaction();
            }
        }
        return true;
    }

    /**
     * Returns true whenever the helper exists, even if there was no open transaction to commit.
     */
    @Override
    public boolean commitTransaction(long svcChannelId) {
        int dbIndex = getDbIndex(svcChannelId);
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return false; // error
        }
        if (mDbHelperArr[dbIndex] != null) {
            mDbHelperArr[dbIndex].commitTransaction();
            return true;
        }
        return false;
    }

    /**
     * Ends the open transaction on each file without marking it successful, which discards its
     * pending changes.
     */
    @Override
    public boolean rollbackTransactionAll() {
        for (int i = 0; i < EPG_DB_CNT; i++) {
            if (mDbHelperArr[i] != null) {
                mDbHelperArr[i].rollbackTransaction();
            }
        }
        return true;
    }

    /**
     * True means the helper existed, not that a transaction was actually rolled back.
     */
    @Override
    public boolean rollbackTransaction(long svcChannelId) {
        int dbIndex = getDbIndex(svcChannelId);
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return false; // error
        }
        if (mDbHelperArr[dbIndex] != null) {
            mDbHelperArr[dbIndex].rollbackTransaction();
            return true;
        }
        return false;
    }

    /**
     * Returns every stored entry for the service ordered by start time. It returns null when the
     * index is out of range, the table does not exist yet, or there are no rows. Callers must pass
     * a non-null serviceInfo here.
     */
    @Override
    public ArrayList<Epg> getEpg(ServiceInfo serviceInfo) {
        int dbIndex = getDbIndex(serviceInfo.getSvcId());
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return null; // index error return found false
        }

        if (mDbHelperArr[dbIndex] != null) {
            return mDbHelperArr[dbIndex].getEpgList(serviceInfo);
        }
        return null; // found false
    }

    /**
     * Keeps only entries whose end is after timeMs, so a programme still running at timeMs is
     * included. With timeMs 1000, an entry ending at 1000 is dropped and one ending at 1001 is
     * kept.
     */
    @Override
    public ArrayList<Epg> getEpg(ServiceInfo serviceInfo, long timeMs) {
        if (serviceInfo == null) {
            return null; // found false
        }
        int dbIndex = getDbIndex(serviceInfo.getSvcId());
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return null; // index error return found false
        }
        if (mDbHelperArr[dbIndex] != null) {
            return mDbHelperArr[dbIndex].getEpgList(serviceInfo, timeMs);
        }
        return null; // found false
    }

    /**
     * Routes by the entry's channel id; it must equal the service channel id used at insert time
     * for the file and table to match.
     */
    @Override
    public String getEpgDescription(ServiceInfo serviceInfo, Epg epg) {
        if (epg == null || TextUtils.isEmpty(epg.getEpgId())) {
            Clog.r(TAG, "getEpgDescription epg is null");
            return null;
        }
        int dbIndex = getDbIndex(epg.getChannelId());
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return null;
        }
        if (mDbHelperArr[dbIndex] != null) {
            return mDbHelperArr[dbIndex].getEpgDescription(epg);
        }
        return null;
    }

    /**
     * Writes one entry into the file and table for svcChannelId, creating the table on first use.
     * Returns false on a bad index, a missing helper or any SQL error.
     */
    @Override
    public boolean insertEpg(long svcChannelId, String ottEpgChannelId, String epgTitle,
            String epgDesc, long epgStartTime, long epgEndTime, int isCatchup, String startDate,
            String epgJsonId) {
        int dbIndex = getDbIndex(svcChannelId);
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return false; // error
        }

        if (mDbHelperArr[dbIndex] != null) {
            return mDbHelperArr[dbIndex].insertEpg(svcChannelId, ottEpgChannelId, epgTitle, epgDesc,
                    epgStartTime, epgEndTime, isCatchup, startDate, epgJsonId);
        }
        return false;
    }

    /**
     * Drops expired entries from every file, each file in its own transaction; the shared flag
     * lets cancelClearingDb stop before the next file.
     */
    @Override
    public void removeEpgOld() {
        mIsCleaningDb = true;
        synchronized (mDbHelperArr) {
            for (int i = 0; i < EPG_DB_CNT && mIsCleaningDb; i++) {
                if (mDbHelperArr == null) {
                    Clog.r(TAG, "removeEpgOld db helper array is null");
                    break;
                }
                if (mDbHelperArr[i] != null && mDbHelperArr[i] != null) {
                    mDbHelperArr[i].removeEpgOld();
                }
            }
            mIsCleaningDb = false;
        }
    }

    /**
     * Removes expired entries from this service's table only, outside any transaction started
     * here.
     */
    @Override
    public void removeEpgOld(ServiceInfo serviceInfo) {
        int dbIndex = getDbIndex(serviceInfo.getSvcId());
        if (dbIndex < 0 || dbIndex >= EPG_DB_CNT) {
            return; // error
        }

        if (mDbHelperArr[dbIndex] != null) {
            mDbHelperArr[dbIndex].removeEpgOld(serviceInfo);
        }

    }

    /**
     * Shards by remainder, so 23 gives 3 and 40 gives 0; a negative id gives a negative result,
     * which each caller rejects with its range check.
     */
    private int getDbIndex(long svcChannelId) {
        return (int) (svcChannelId % EPG_DB_CNT);
    }

    /**
     * Each channel gets its own table, so channel 23 uses epg_tb_23 inside epg_3.db.
     */
    private String getTbName(long svcChannelId) {
        return String.format(Locale.US, "epg_tb_%d", svcChannelId);
    }

    /**
     * Looks up sqlite_master for a table of this exact name; a null or closed database counts as
     * no table.
     */
    private boolean existTable(SQLiteDatabase db, String tbName) {
        String sqlStr = "SELECT name from sqlite_master WHERE type='table' AND name='" + tbName
                + "'";
        if (db == null || !db.isOpen()) {
            Clog.r(TAG, "existTable db is null or close");
            return false;
        }
        Cursor cursor = db.rawQuery(sqlStr, null);
        int cnt = 0;
        if (cursor != null) {
            cnt = cursor.getCount();
            cursor.close();
        }
        return (cnt > 0);
    }

    /**
     * Column order here fixes the positions used by the plain VALUES insert and by index 4 in the
     * description lookup. epg_id is the primary key, which lets INSERT OR REPLACE overwrite a row
     * with the same id.
     */
    private void createTable(SQLiteDatabase db, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName);
        sb.append(" (");
        sb.append("epg_id TEXT PRIMARY KEY");
        sb.append(", ");
        sb.append("svc_channel_id INTEGER");
        sb.append(", ");
        sb.append("epg_channel_id TEXT");
        sb.append(", ");
        sb.append("name TEXT");
        sb.append(", ");
        sb.append("description TEXT");
        sb.append(", ");
        sb.append("start_time_ms INTEGER");
        sb.append(", ");
        sb.append("end_time_ms INTEGER");
        sb.append(", ");
        sb.append("is_catchup INTEGER");
        sb.append(", ");
        sb.append("start_time_date TEXT");
        sb.append(", ");
        sb.append("epg_json_id TEXT");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Builds the next SQL value with its leading comma. Empty or null text becomes the bare word
     * null, which SQL reads as NULL. Other text is quoted with each single quote doubled, so it's
     * becomes 'it''s'.
     */
    private String checkAndInsertBuildNullString(String str) {
        if (TextUtils.isEmpty(str)) {
            return ", " + null;
        }
        return ", '" + str.replaceAll("'", "''") + "'";
    }

    /**
     * Same quoting for the first value, without a comma; for empty input it returns Java null,
     * which StringBuffer appends as the text null.
     */
    private String checkAndInsertBuildNullStringForFirst(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return "'" + str.replaceAll("'", "''") + "'";
    }

    /**
     * Deletes epg_0.db to epg_9.db from the given directory; clearAllDb calls it right after
     * release, so the files are closed when deleted.
     */
    private void removeAllDbFile(String epgDbDir, int serverId) {
        for (int i = 0; i < EPG_DB_CNT; i++) {
            String dbPath = epgDbDir + String.format(Locale.US, "epg_%d.db", i);
            File file = new File(dbPath);
            if (file.exists()) file.delete();
        }
    }

    /**
     * Wraps one database file and holds its own SQLiteDatabase handle, which is null until open
     * and again after clear. Tables are made per channel on demand rather than in onCreate.
     */
    class EpgIptvDbHelper extends SQLiteOpenHelper {
        private SQLiteDatabase mDb;

        public EpgIptvDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Clog.d(TAG, "EpgIptvDbHelper onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            Clog.d(TAG, "EpgIptvDbHelper onUpgrade");
        }

        /**
         * Gets the writable database; if the file is locked it tries once more, and a second lock
         * error propagates to initDb.
         */
        public void open() {
            if (mDb == null) {
                try {
                    mDb = getWritableDatabase();
                } catch (SQLiteDatabaseLockedException e) {
                    e.printStackTrace();
                    mDb = getWritableDatabase();
                }
            } else {
                if (!mDb.isOpen()) {
                    Clog.d(TAG, "open isOpen false");
                    onOpen(mDb);
                }
            }
        }

        /**
         * Ending an open transaction without marking it successful rolls it back before the close.
         * The handle is then nulled so a later open gets a new one.
         */
        public void clear() {
            Clog.d(TAG, "clear start mDb = " + mDb);
            if (mDb != null) {
                Clog.d(TAG, "EpgIptvDbHelper clear inTransaction = " + mDb.inTransaction());
                if (mDb.inTransaction()) {
                    mDb.endTransaction();
                }
                mDb.close();
                mDb = null;
            }
            Clog.d(TAG, "clear end");
        }

        /**
         * Exceptions from begin are logged and swallowed, so callers are not told when no
         * transaction started.
         */
        public void beginTransaction() {
            if (mDb != null && mDb.isOpen()) {
                try {
                    mDb.beginTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Marking the transaction successful before ending it is what makes Android commit rather
         * than roll back. Without an open transaction nothing happens.
         */
        public void commitTransaction() {
            if (mDb != null && mDb.isOpen() && mDb.inTransaction()) {
                try {
                    mDb.setTransactionSuccessful();
                    mDb.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Ending without setTransactionSuccessful discards every change made since begin.
         */
        public void rollbackTransaction() {
            Clog.d(TAG, "rollbackTransaction start mDb = " + mDb);
            if (mDb != null && mDb.isOpen() && mDb.inTransaction()) {
                Clog.d(TAG, "rollbackTransaction is open true");
                try {
                    mDb.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Clog.d(TAG, "rollbackTransaction end mDb");
        }

        /**
         * Builds a literal INSERT OR REPLACE that lists all ten columns in createTable order.
         */
        public boolean insertEpg(long svcChannelId, String channelId, String epgTitle,
                String epgDesc, long epgStartTime, long epgEndTime, int isCatchup, String startDate,
                String epgJsonId) {
            try {
                String tbName = getTbName(svcChannelId);
                if (TextUtils.isEmpty(tbName)) {
                    Clog.e(TAG, "insertEpg tbname is null");
                    return false;
                }

                if (!existTable(mDb, tbName)) {
                    createTable(mDb, tbName);
                }

                // The id joins channel, start and end, for example 23_1000_2000, so the same
                // programme slot sent again replaces the earlier row instead of duplicating it.
                String epgId = String.format(Locale.US, "%d_%d_%d", svcChannelId, epgStartTime,
                        epgEndTime);
                StringBuffer sb = new StringBuffer();
                sb.append("INSERT OR REPLACE INTO " + tbName + " VALUES(");
                sb.append(checkAndInsertBuildNullStringForFirst(epgId));
                sb.append(", " + svcChannelId);
                sb.append(checkAndInsertBuildNullString(channelId));
                sb.append(checkAndInsertBuildNullString(epgTitle));
                sb.append(checkAndInsertBuildNullString(epgDesc));
                sb.append(", " + epgStartTime);
                sb.append(", " + epgEndTime);
                sb.append(", " + isCatchup);
                sb.append(checkAndInsertBuildNullString(startDate));
                sb.append(checkAndInsertBuildNullString(epgJsonId));
                sb.append(");");

                mDb.execSQL(sb.toString());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Maps each row by its position in the SELECT of the getEpgList methods: 0 id, 2 epg
         * channel id, 3 name, 4 and 5 start and end, 6 catchup, 7 start date, 8 json id. Column 1
         * is skipped; the service id comes from serviceInfo, along with the tp, ts and network
         * ids. Returns null when the query yields no rows.
         */
        private ArrayList<Epg> getEpgListWithSQL(ServiceInfo serviceInfo, String sql) {
            long svcChannelId = serviceInfo.getSvcId();
            if (TextUtils.isEmpty(sql)) {
                return null;
            }
            Cursor cursor = null;
            // on error, the entries read so far are returned
            ArrayList<Epg> epgArr = null;

            try {
                cursor = mDb.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    epgArr = new ArrayList<Epg>();
                    do {
                        String epgId = cursor.getString(0);
                        String epgChannelId = cursor.getString(2);
                        String title = cursor.getString(3);
                        long startTimeMs = cursor.getLong(4);
                        long endTimeMs = cursor.getLong(5);
                        int isCatchup = cursor.getInt(6);
                        String startTimeDate = cursor.getString(7);
                        String epgJsonId = cursor.getString(8);

                        Epg epg = new Epg(epgId, svcChannelId, epgChannelId, title, startTimeMs,
                                endTimeMs);
                        epg.setStartDate(startTimeDate);
                        // Catchup is stored as an int, and only the value 1 counts as true.
                        epg.setCatchup(isCatchup == 1);
                        epg.setEpgJsonId(epgJsonId);
                        epg.setTpId(serviceInfo.getTpId());
                        epg.setTsId(serviceInfo.getTsId());
                        epg.setOrgNetId(serviceInfo.getOrgNetId());

                        epgArr.add(epg);
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return epgArr;
        }

        /**
         * Returns null until the first insertEpg for this channel has created its table.
         */
        public ArrayList<Epg> getEpgList(ServiceInfo serviceInfo) {
            long svcChannelId = serviceInfo.getSvcId();
            String tbName = getTbName(svcChannelId);
            if (TextUtils.isEmpty(tbName)) {
                Clog.r(TAG, "getEpgList tbName is null");
                return null;
            }
            if (!existTable(mDb, tbName)) {
                Clog.r(TAG, "getEpgList tbName not exist : " + tbName);
                return null;
            }

            StringBuffer sb = new StringBuffer();
            sb.append("SELECT epg_id, svc_channel_id, epg_channel_id, name, start_time_ms, ");
            sb.append("end_time_ms, is_catchup, start_time_date, epg_json_id FROM " + tbName);
            sb.append(" WHERE svc_channel_id = '" + svcChannelId + "'");
            sb.append(" ORDER BY start_time_ms ASC");
            return getEpgListWithSQL(serviceInfo, sb.toString());
        }

        public ArrayList<Epg> getEpgList(ServiceInfo serviceInfo, long timeMs) {
            long svcChannelId = serviceInfo.getSvcId();
            String tbName = getTbName(svcChannelId);
            if (TextUtils.isEmpty(tbName)) {
                Clog.r(TAG, "getEpgList tbName is null");
                return null;
            }
            if (!existTable(mDb, tbName)) {
                Clog.r(TAG, "getEpgList tbName not exist : " + tbName);
                return null;
            }

            StringBuffer sb = new StringBuffer();
            sb.append("SELECT epg_id, svc_channel_id, epg_channel_id, name, start_time_ms, ");
            sb.append("end_time_ms, is_catchup, start_time_date, epg_json_id FROM " + tbName);
            sb.append(" WHERE svc_channel_id = '" + svcChannelId + "'");
            sb.append(" AND end_time_ms > " + timeMs);
            sb.append(" ORDER BY start_time_ms ASC");
            return getEpgListWithSQL(serviceInfo, sb.toString());
        }

        /**
         * Uses SELECT *, so the description is read at index 4, its position in createTable.
         * Returns null when the entry is absent or the query fails.
         */
        public String getEpgDescription(Epg epg) {
            if (epg == null || TextUtils.isEmpty(epg.getEpgId())) {
                Clog.r(TAG, "getEpgDescription epg info error");
                return null;
            }

            Cursor cursor = null;
            try {
                String tbName = getTbName(epg.getChannelId());
                if (TextUtils.isEmpty(tbName)) {
                    Clog.e(TAG, "getEpgDescription tbName is null");
                    return null;
                }
                if (!existTable(mDb, tbName)) {
                    Clog.e(TAG, "getEpgDescription tbName not exist : " + tbName);
                    return null;
                }

                String sql = "SELECT * FROM " + tbName + " WHERE epg_id=?";
                Clog.d(TAG, "getEpgDescription sql = " + sql);

                cursor = mDb.rawQuery(sql, new String[] { epg.getEpgId() });
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return cursor.getString(4);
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
         * Lists every table in this file, including the android_metadata table Android adds.
         * Returns null when there are none, the handle is closed or the query fails.
         */
        public ArrayList<String> getAllTableName() {
            Cursor cursor = null;
            try {
                if (mDb == null || !mDb.isOpen()) {
                    Clog.r(TAG, "getAllTableName data is null or close");
                    return null;
                }

                cursor = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                if (cursor != null && cursor.getCount() > 0) {
                    ArrayList<String> tbList = new ArrayList<String>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        tbList.add(cursor.getString(0));
                    }
                    return tbList;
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
         * In one transaction, deletes every row in every channel table of this file that ended at
         * or before a cutoff.
         */
        public void removeEpgOld() {
            ArrayList<String> tableNameArr = getAllTableName();
            if (tableNameArr == null || tableNameArr.size() == 0) {
                Clog.r(TAG, "removeEpgOld table is empty");
                return;
            }

            long currentTimeMs = System.currentTimeMillis();
            // truncate to the hour (1 hour = 3600000 ms)
            long currentTimeHour = currentTimeMs - currentTimeMs % 3600000L;
            // keep the last 6 hours (21600000 ms)
            long timeOffset = EpgOffsetCalculator
                    .convertTimeToServerEpgTime(currentTimeHour - 21600000L,
                            ConnectionsManager.getInstance().useUtc());

            beginTransaction();
            for (String tbName : tableNameArr) {
                // android_metadata has no end_time_ms column, so a DELETE against it would fail.
                if (tbName.equals("android_metadata")) {
                    continue;
                }
                // Stops early if the handle was closed mid-loop; the commit below then does
                // nothing, because its checks find no open database.
                if (mDb == null || !mDb.isOpen()) {
                    Clog.r(TAG, "removeEpgOld database is null");
                    break;
                }
                mDb.execSQL("DELETE FROM " + tbName + " WHERE end_time_ms<=" + timeOffset);
            }
            commitTransaction();
        }

        /**
         * Applies the same six-hour cutoff as removeEpgOld to one channel's table. A missing table
         * means nothing was ever stored for it, so the method just returns.
         */
        public void removeEpgOld(ServiceInfo serviceInfo) {
            long svcChannelId = serviceInfo.getSvcId();
            String tbName = getTbName(svcChannelId);
            if (TextUtils.isEmpty(tbName)) {
                return;
            }
            if (!existTable(mDb, tbName)) {
                Clog.r(TAG, "removeEpgOld tbName not exist : " + tbName);
                return;
            }

            long current = System.currentTimeMillis();
            // truncate to the hour and keep the last 6 hours
            long timeMs = EpgOffsetCalculator.convertTimeToServerEpgTime(
                    current - current % 3600000L - 21600000L, ConnectionsManager.getInstance().useUtc());

            Clog.r(TAG, "removeEpgOld current = " + current + ", timeMs:" + timeMs);
            mDb.execSQL("DELETE FROM " + tbName + " WHERE end_time_ms<=" + timeMs);
        }
    }
}
