/*
 * Keeps live-TV favorite groups and their channel lists in a per-source SQLite file, behind one
 * shared instance that callers set up with init and close with release. init picks the file
 * location from the given id and type, opens it through the inner SQLiteOpenHelper, and then
 * copies any favorites still held by the TV service into the local group before asking the service
 * to clear them. Groups are rows of tb_group, each group's channels sit in their own table named
 * after the group's row id, and an edit-history table sits alongside. Group ids handed to callers
 * carry bit 15 set and are stripped back to the row id before any SQL, so masked and raw ids both
 * work. Every public method delegates to the helper, which holds the one open database handle;
 * group calls tolerate a missing helper, while channel and history calls expect init to have run.
 */
package tv.solvinia.mytvonline.live.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

/**
 * State set by init is shared by every caller of the single instance, so init must run before the
 * other calls, and release ends their use until the next init.
 */
public class LiveFavoriteProvider {
    private static final String TAG = "LiveFavoriteProvider";
    /**
     * -1 means no database is open; init sets it and release resets it. It is also formatted into
     * the OTT directory path and passed to the TV service when favorites are read or cleared.
     */
    private int mDbId = -1;
    /**
     * Kept from init; in checkStackFavorite only 0, 1 and 2 select a clear call, and in init only
     * 2 selects the shared DVB directory.
     */
    private int mMolDbType;
    private String mDbPath = null;
    /**
     * Folder holding the database file; openDB widens its permissions when the first open fails.
     * release leaves this value set.
     */
    private String mDbDir = null;
    /**
     * Null before init and after release; the group methods check for that, while the channel,
     * transaction and history methods dereference it directly.
     */
    private FavoriteDbHelper mDbHelper = null;

    /**
     * Holder class: the instance is created when getInstance first touches this class, which JVM
     * class initialization performs once and thread-safely.
     */
    private static class Singleton {
        private static LiveFavoriteProvider instance = new LiveFavoriteProvider();
    }

    /**
     * Private so getInstance is the only way to reach the instance.
     */
    private LiveFavoriteProvider() {
    }

    public static LiveFavoriteProvider getInstance() {
        return Singleton.instance;
    }

    /**
     * DB init
     *
     * @param context context
     * @param dbId dbId
     * @param dbType Ott(0) or M3u(1) or DvbT2(2)
     */
    public void init(Context context, int dbId, int dbType) {
        mDbId = dbId;
        mMolDbType = dbType;

        // Type 2 shares one DVB directory whatever the id is; every other type gets a directory
        // per id, the id being substituted into a format pattern with Locale.US so the digits stay
        // ASCII.
        if (dbType == 2) {
            mDbDir = BaseDataPath.get().getDvbLiveFavoriteDbDir();
        } else {
            mDbDir = String.format(Locale.US, BaseDataPath.get().getOttLiveFavoriteDbDir(), mDbId);
        }

        mDbPath = mDbDir + "/live_favorite.db";
        Clog.d(TAG, "db path:" + mDbPath);

        // Version 1 is passed, so onCreate builds the tables only when the file is new, and
        // onUpgrade has nothing to do while the version stays 1.
        mDbHelper = new FavoriteDbHelper(context, mDbPath, null, 1);
        // Opening must come before checkStackFavorite, because the backup queries and writes
        // through the helper's handle.
        mDbHelper.openDB();

        // Runs on every init; its backup only writes when the single group of a type has no
        // channel table yet, so a repeated init does not copy the same channels again.
        checkStackFavorite();
    }

    /**
     * DB close
     */
    public void release() {
        // The helper closes and nulls its handle, and dropping the helper means any later call
        // needs a new init first. mDbDir and mMolDbType keep their old values.
        if (mDbHelper != null) {
            mDbHelper.releaseDB();
            mDbHelper = null;
        }

        mDbId = -1;
        mDbPath = null;
    }
    
    /**
     * Copies favorites held by the TV service into the local database, first for service type 0
     * and then for type 1, and clears the service's copy only when the backup covered every list
     * that had entries. Example: the type 0 list has 5 channels and is stored, the type 1 list is
     * empty, so the flag stays true and the clear runs; if the type 0 store failed while type 1
     * succeeded, the combined flag is false and nothing is cleared.
     */
    private void checkStackFavorite() {
        List<ServiceInfo> tvList = null;
        // The branch follows the connection state, while the clear step below follows mMolDbType.
        // A DVB-T2 read needs the favorite group index, and a missing index (-1) leaves the list
        // null so no backup runs.
        if (ConnectionsManager.getInstance().isDvbT2()) {
            int tvDvbT2FavIndex = findDvbFavIndex();
            Clog.r(TAG, "checkStackFavorite dvb tv group id:" + tvDvbT2FavIndex);
            if (tvDvbT2FavIndex != -1) {
                tvList = MOLTvManager.getInstance().getDvbT2LiveFavList(tvDvbT2FavIndex, mDbId, 0, false);
            }
        } else {
            tvList = MOLTvManager.getInstance().getOttLiveFavList(mMolDbType, mDbId, 0, false);
        }
        
        boolean isBkSuccess = false;
        
        if (tvList != null && tvList.size() > 0) {
            // A null or empty list skips the backup and leaves the flag false for now; the type 1
            // step decides whether that still allows clearing.
            isBkSuccess = backupStackFavorite(tvList, 0);
        }
        
        List<ServiceInfo> radioList = null;
        if (ConnectionsManager.getInstance().isDvbT2()) {
            int radioDvbT2FavIndex = findDvbFavIndex();
            Clog.r(TAG, "checkStackFavorite dvb radio group id:" + radioDvbT2FavIndex);
            if (radioDvbT2FavIndex != -1) {
                radioList = MOLTvManager.getInstance().getDvbT2LiveFavList(radioDvbT2FavIndex, mDbId, 1, false);
            }
        } else {
            radioList = MOLTvManager.getInstance().getOttLiveFavList(mMolDbType, mDbId, 1, false);
        }
        
        // The stack favorites are cleared only if every non-empty list was backed up
        if (radioList != null && radioList.size() > 0) {
            // backupStackFavorite is evaluated first, so the type 1 list is stored even when the
            // type 0 backup failed; the right-hand side accepts a failed type 0 result only when
            // that list had nothing in it.
            isBkSuccess = backupStackFavorite(radioList, 1) && (isBkSuccess || tvList == null || tvList.size() == 0);
        }

        // clear the stack favorites once they are backed up
        if (isBkSuccess) {
            // When neither list had entries the flag is still false, so nothing is cleared. A type
            // other than 0, 1 or 2 can be backed up but has no clear call.
            if (mMolDbType == 0) {
                MOLTvManager.getInstance().appOttClearLiveFavList(mDbId);
            } else if (mMolDbType == 1) {
                MOLTvManager.getInstance().appM3uClearLiveFavList(mDbId);
            } else if (mMolDbType == 2) {
                Clog.r(TAG, "checkStackFavorite clear dvb data");
                MOLTvManager.getInstance().appModifyFavorite(0, 2);
            }
        }
    }
    
    /**
     * Asks the TV service for its favorite groups and returns the fav_idx of the first entry whose
     * name equals the fixed marker string, or -1 when the bundle is null or no entry matches. Each
     * item bundle is cleared after it is read, and the outer bundle after the loop, so the
     * returned int is all that is kept.
     */
    private int findDvbFavIndex() {
        int dvbFavIndex = -1;
        // find favorite index
        Bundle favItemInfo = MOLTvManager.getInstance().appGetFavoriteItem();
        if (favItemInfo != null) {
            ArrayList<Bundle> items = favItemInfo.getParcelableArrayList("item_list");
            for (int i = 0; i < items.size(); i++) {
                Bundle item = items.get(i);
                int fav_idx = item.getInt("fav_idx");
                item.getInt("is_lock");
                String fav_name = item.getString("fav_name");
                
                item.clear();
                
                if (TextUtils.equals("<&>favg_fav", fav_name)) {
                    dvbFavIndex = fav_idx;
                    break;
                }
            }
            
            favItemInfo.clear();
        }
        
        return dvbFavIndex;
    }
    
    /**
     * Stores up to 100 channel ids from the service list into the single local group of the given
     * type and returns true only when that insert succeeds. It returns false when the type has
     * zero or several groups, or when that group already has a channel table, so it only fills a
     * group that has never held channels. Example: a 250-entry list stores its first 100 ids at
     * positions 0 to 99 of an empty group.
     */
    private boolean backupStackFavorite(List<ServiceInfo> stackFavList, int favSvcType) {
        Clog.r(TAG, "backupStackFavorite svcType:" + favSvcType);
        boolean isBkSuccess = false;
        
        if (stackFavList != null && stackFavList.size() > 0) {
       
            List<GroupItem> groupList = getGroupList(favSvcType);
            if (groupList != null && groupList.size() == 1) {
                GroupItem groupItem = groupList.get(0);
                Clog.r(TAG, "backupStackFavorite group name:" + groupItem.getName());
                
                if (!existTable(groupItem.getId())) {
                    String[] chIdArr;
                    // Caps the copy at 100 entries; shorter lists are copied whole.
                    int size = (stackFavList.size() < 100) ? stackFavList.size() : 100;
                    Clog.r(TAG, "backupStackFavorite stack fav size:" + stackFavList.size());
                    Clog.r(TAG, "backupStackFavorite backup count:" + size);
                    chIdArr = new String[size];
                    for (int i = 0; i < size; i++) {
                        ServiceInfo serviceInfo = stackFavList.get(i);
                        Clog.r(TAG, "backupStackFavorite serviceInfo:" + serviceInfo);
                        chIdArr[i] = buildFavoriteChannelId(serviceInfo);
                    }
                    
                    // The array insert runs as one transaction, so a repeated id among the copied
                    // entries rolls it back and the backup reports failure.
                    if (insertChannel(groupItem.getId(), chIdArr)) {
                        isBkSuccess = true;
                    }
                }
            }
        }
        
        return isBkSuccess;
    }

    /**
     * Pairs with commitTransaction; no rollback is exposed here, and both calls need the database
     * opened by init.
     */
    public void beginTransaction() {
        mDbHelper.beginTransaction();
    }

    public void commitTransaction() {
        mDbHelper.commitTransaction();
    }

    /**
     * Accepts a masked or raw group id and reports whether that group's channel table exists,
     * which is true only after a first channel insert or replace.
     */
    public boolean existTable(int groupId) {
        return mDbHelper.existTable(groupId);
    }

    /**
     * The key stored in channel tables is the service's unique id string; the replace and backup
     * paths build keys this way, so lookups must pass ids built the same way.
     */
    public String buildFavoriteChannelId(ServiceInfo info) {
        return info.getUniqueId();
    }

    /**
     * group api
     */
    public GroupItem insertGroup(
        String name, boolean activate, boolean enable, boolean hidden, int favSvcType, String favoriteName) {
        if (mDbHelper == null) {
            Clog.e(TAG, "insertGroup db helper null");
            return null;
        }

        return mDbHelper.insertGroup(name, activate, enable, hidden, favSvcType, favoriteName);
    }

    /**
     * Returns false without a helper, for an empty name, for a name already present in that type,
     * or when the group table is missing.
     */
    public boolean updateGroup(int groupId, String name, int position, boolean activate, boolean enable, boolean hidden, int favSvcType) {
        if (mDbHelper == null) {
            Clog.e(TAG, "updateGroup db helper null");
            return false;
        }

        return mDbHelper.updateGroup(groupId, name, position, activate, enable, hidden, favSvcType);
    }

    /**
     * Ids and positions pair up by index and must be non-empty arrays of equal length.
     */
    public boolean updateGroupPosition(int[] groupId, int[] position, int favSvcType) {
        if (mDbHelper == null) {
            Clog.e(TAG, "updateGroupPosition db helper null");
            return false;
        }

        return mDbHelper.updateGroupPosition(groupId, position, favSvcType);
    }

    public boolean updateGroupActivate(int groupId, String activate, int favSvcType) {
        if (mDbHelper == null) {
            Clog.e(TAG, "updateGroupActivate db helper null");
            return false;
        }

        return mDbHelper.updateGroupActivate(groupId, activate, favSvcType);
    }

    public boolean deleteGroup(int groupId, int favSvcType, String favoriteName) {
        if (mDbHelper == null) {
            Clog.e(TAG, "deleteGroup db helper null");
            return false;
        }

        return mDbHelper.deleteGroup(groupId, favSvcType, favoriteName);
    }

    /**
     * Returns an empty list rather than null when there is no helper, so callers can iterate
     * without a check.
     */
    public List<GroupItem> getGroupList(int favSvcType) {
        if (mDbHelper == null) {
            Clog.e(TAG, "getGroupList db helper null");
            return new ArrayList<GroupItem>();
        }

        return mDbHelper.getGroupList(favSvcType);
    }

    /**
     * channel item api
     */
    public boolean insertChannel(int favGroupId, String chId) {
        return mDbHelper.insertChannel(favGroupId, chId);
    }

    public boolean insertChannel(int favGroupId, String[] chIdArr) {
        return mDbHelper.insertChannel(favGroupId, chIdArr);
    }

    /**
     * Rebuilds the group's channel table from the list in one transaction; see the helper for the
     * empty and repeated-id cases.
     */
    public boolean replaceAllChannel(int favGroupId, List<ServiceInfo> serviceInfoList) {
        return mDbHelper.replaceAllChannel(favGroupId, serviceInfoList);
    }

    /*
     * When edit a position of favorite CH online, update all channel.
     */
    public boolean updateFavoriteChannelInfoPosition(int favGroupId, String[] chId, int[] iChPosition) {
        return mDbHelper.updateFavoriteChannelInfoPosition(favGroupId, chId, iChPosition);
    }

    /**
     * The remaining channels are renumbered after the delete, closing the gap.
     */
    public boolean deleteFavoriteChannelInfo(int favGroupIdx, String chId) {
        return mDbHelper.deleteFavoriteChannelInfo(favGroupIdx, chId);
    }

    public FavoriteChannelInfo getFavoriteChannelInfo(int favGroupIdx, String chId) {
        return mDbHelper.getFavoriteChannelInfo(favGroupIdx, chId);
    }

    public List<FavoriteChannelInfo> getFavoriteChannelInfoList(int favGroupIdx) {
        return mDbHelper.getFavoriteChannelInfoList(favGroupIdx);
    }
    
    /**
     * Renames stored channel ids pairwise, each oldIdList entry becoming the oldValueList entry at
     * the same index, then marks the group activated; the helper's boolean outcome is not
     * returned.
     */
    public void updateOldFavoriteChId(int groupTableId, int favGroupId, List<String> oldIdList, List<String> oldValueList) {
        mDbHelper.updateOldFavoriteChId(groupTableId, favGroupId, oldIdList, oldValueList);
    }

    public void addFavEditHistory(String text) {
        mDbHelper.addFavEditHistory(text);
    }

    public void deleteFavEditHistory(String text) {
        mDbHelper.deleteFavEditHistory(text);
    }

    /**
     * Entries come newest first.
     */
    public ArrayList<String> getFavEditHistories() {
        return mDbHelper.getFavEditHistories();
    }

    /**
     * Doubles each single quote so the text can sit inside a quoted SQL literal: Tom's becomes
     * Tom''s. The pattern holds no regex metacharacters, and the quoted name and channel-id
     * queries below rely on this escaping.
     */
    public static String convertApostrophe(String str) {
        return str.replaceAll("'", "''");
    }

    /**
     * Non-static inner helper: it reads mDbDir from the outer instance when retrying an open, and
     * keeps the single SQLiteDatabase handle that every query uses between openDB and releaseDB.
     */
    private class FavoriteDbHelper extends SQLiteOpenHelper {
        private SQLiteDatabase mDb = null;
        private String favoriteName;

        public FavoriteDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

            // The localized favorite label becomes the name of the default groups created in
            // onCreate.
            favoriteName = context.getString(R.string.favorite);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once for a new file: it creates tb_group with one default group for each of
            // service types 0 and 1, then the history table. Channel tables are created later, one
            // per group, on demand.
            createGroupTable(db, favoriteName);
            createFavEditHistoryTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * Opens the writable database once. A failed open is retried a single time after making
         * the directory readable, writable and executable for all users, and a second failure
         * propagates to init.
         */
        public void openDB() {
            if (mDb == null) {
                try {
                    mDb = getWritableDatabase();

                } catch (SQLiteCantOpenDatabaseException e) {
                    e.printStackTrace();
                    File FPath = new File(mDbDir);
                    if (FPath.exists()) {
                        FPath.setExecutable(true, false);
                        FPath.setWritable(true, false);
                        FPath.setReadable(true, false);
                    }
                    mDb = getWritableDatabase();
                }
            } else if (!mDb.isOpen()) {
                // A handle that exists but is closed is passed to onOpen, which here does only
                // what the base class does.
                onOpen(mDb);
            }
        }

        /**
         * Closing and nulling the handle lets a later openDB start from scratch.
         */
        public void releaseDB() {
            Clog.d(TAG, "releaseDB start mDb = " + mDb);
            if (mDb != null) {
                mDb.close();
                mDb = null;
            }
            Clog.d(TAG, "releaseDB end");
        }

        /**
         * Android SQLite transactions nest: each commit or rollback here ends only the innermost
         * level, and if any level ends without setTransactionSuccessful the whole outer
         * transaction is rolled back.
         */
        public void beginTransaction() {
            mDb.beginTransaction();
        }

        public void commitTransaction() {
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        }

        /**
         * Ending without setTransactionSuccessful discards the changes made since the matching
         * beginTransaction.
         */
        public void rollbackTransaction() {
            mDb.endTransaction();
        }

        /**
         * Counts rows in sqlite_master for a table of exactly that name; any count above zero
         * means it exists. The names passed in are fixed strings or tb_channel_ names built from
         * integers.
         */
        private boolean existTable(SQLiteDatabase db, String tableName) {
            String existSql = "SELECT name from sqlite_master WHERE type='table' AND name='" + tableName + "'";
            Cursor c = db.rawQuery(existSql, null);

            int count = 0;
            if (c != null) {
                count = c.getCount();
                c.close();
            }

            if (count > 0) {
                return true;
            }

            return false;
        }

        /**
         * Same check addressed by group id, always against mDb; the id may be masked or raw.
         */
        public boolean existTable(int favGroupId) {
            String groupDbName = getChannelTableName(getRealGroupDbId(favGroupId));
            String existSql = "SELECT name from sqlite_master WHERE type='table' AND name='" + groupDbName + "'";
            Cursor c = mDb.rawQuery(existSql, null);

            int count = 0;
            if (c != null) {
                count = c.getCount();
                c.close();
            }

            if (count > 0) {
                return true;
            }

            return false;
        }

        /*
         * ****************************************************************************** Group ******************************************************************************
         */
        private void createGroupTable(SQLiteDatabase db, String favoriteName) {

            // IF NOT EXISTS lets insertGroup and insertDefaultGroup call this when they find the
            // table missing, without failing if it is present.
            String sql = "CREATE TABLE IF NOT EXISTS tb_group ("
                + "_group_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "_group_name TEXT, " + "_group_position INTEGER, "
                + "_group_enable INTEGER, " + "_group_lock INTEGER, " + "_group_hidden INTEGER, "
                + "_group_svc_type INTEGER" + "_group_reserve1 TEXT, " + "_group_reserve2 TEXT, " + "_group_reserve3 TEXT, "
                + "_group_reserve4 TEXT, " + "_group_reserve5 TEXT);"; // Activate status is on
                // "_group_reserve2"

            Clog.d(TAG, "createGroupTable sql:" + sql);

            db.execSQL(sql);

            // Default groups are added right after the table, one per service type;
            // insertDefaultGroup skips a type that already has a group.
            insertDefaultGroup(db, 0, favoriteName);
            insertDefaultGroup(db, 1, favoriteName);
        }

        private void createFavEditHistoryTable(SQLiteDatabase db) {
            // History rows get an increasing id, which getFavEditHistories uses to list the newest
            // first.
            String sql = "CREATE TABLE IF NOT EXISTS tb_fav_edit_history_group ("
                + "_history_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_history_string TEXT);";

            db.execSQL(sql);
        }

        /**
         * Don't use this method directly externally!
         */
        private synchronized boolean removeGroupNChannelTable(SQLiteDatabase db, int favGroupId) {
            boolean bSuccess = true;
            int realGroupDbId = getRealGroupDbId(favGroupId);
            String removeGroupTableSql = "DROP TABLE IF EXISTS " + getChannelTableName(realGroupDbId);
            String removeFavoriteGroupSql = "DELETE FROM tb_group WHERE _group_id=" + realGroupDbId;
            Clog.r(TAG, "removeGroupNChannelTable channel sql:" + removeGroupTableSql);
            Clog.r(TAG, "removeGroupNChannelTable group sql:" + removeFavoriteGroupSql);
            Clog.r(TAG, "removeGroupNChannelTable start");
            db.execSQL(removeGroupTableSql);
            db.execSQL(removeFavoriteGroupSql);

            Clog.r(TAG, "removeGroupNChannelTable end");
            return bSuccess;
        }

        /**
         * Rewrites the positions of one type's groups to 0..n-1 in their current order, closing
         * gaps: positions 0, 2, 3 become 0, 1, 2. The in-memory items are updated too, so the
         * returned list matches the table.
         */
        public List<GroupItem> refreshgDbGroupPosition(int favSvcType) {
            List<GroupItem> groupList = getGroupList(favSvcType);
            if (groupList != null && groupList.size() != 0) {
                for (int i = 0; i < groupList.size(); i++) {
                    GroupItem groupItem = groupList.get(i);
                    Clog.d(TAG, "refreshgDbGroupPosition prev:" + groupItem.getPosition() + ", set:" + i);
                    updateGroupPosition(groupItem.getId(), i, favSvcType);
                    groupItem.setPosition(i);
                }
            }
            return groupList;
        }

        /**
         * Adds the fallback group only when the type has no group at all, returning false when one
         * already exists or the insert fails; exceptions are logged and reported as false. It is
         * used at creation and again when deleteGroup removes a type's last group.
         */
        public boolean insertDefaultGroup(SQLiteDatabase db, int favSvcType, String favoriteName) {
            try {
                if (!existTable(db, "tb_group")) {
                    createGroupTable(db, favoriteName);
                }

                int groupCount = getGroupCount(db, favSvcType);
                if (groupCount > 0) {
                    Clog.r(TAG, "insertDefaultGroup fail svcType:" + favSvcType + ",  group count:" + groupCount);
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("_group_name", favoriteName);
                values.put("_group_position", 0);
                values.put("_group_enable", 1);
                values.put("_group_lock", 0);
                values.put("_group_hidden", 0);
                values.put("_group_svc_type", favSvcType);
                values.put("_group_reserve2", "1"); // activated
                long rowid = db.insert("tb_group", null, values);
                return rowid != -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public GroupItem insertGroup(String name, boolean activate, boolean enable, boolean hidden, int favSvcType, String favoriteName) {
            if (TextUtils.isEmpty(name)) {
                Clog.r(TAG, "insertGroup empty name");
                return null;
            }

            GroupItem insertItem = null;

            try {
                // Recreates the group table, with its default groups, if it has gone missing.
                if (!existTable(mDb, "tb_group")) {
                    createGroupTable(mDb, favoriteName);
                }

                // Names are unique per service type only; the same name may exist under the other
                // type.
                insertItem = getGroupByName(mDb, name, favSvcType);
                if (insertItem != null) {
                    Clog.r(TAG, "insertGroup duplicate name:" + name);
                    return null;
                }

                // The new group is appended: with three groups of this type at positions 0 to 2,
                // it gets position 3.
                int position = getGroupCount(favSvcType);
                Clog.r(TAG, "insertGroup name:" + name);
                Clog.r(TAG, "insertGroup position:" + position);

                ContentValues values = new ContentValues();
                values.put("_group_name", name);
                values.put("_group_position", position);
                // The activate flag is written to _group_enable and the enable flag to
                // _group_lock; updateGroup writes the same mapping.
                values.put("_group_enable", activate ? 1 : 0);
                values.put("_group_lock", enable ? 1 : 0);
                values.put("_group_hidden", hidden ? 1 : 0);
                values.put("_group_svc_type", favSvcType);
                values.put("_group_reserve2", "1"); // activated
                long rowid = mDb.insert("tb_group", null, values);
                Clog.r(TAG, "insertGroup rowId:" + rowid);
                if (rowid != -1) {
                    // 등록에 성공하면 id 가 필요하므로 다시 조회
                    insertItem = getGroupByName(mDb, name, favSvcType);
                    Clog.r(TAG, "insertGroup " + insertItem.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return insertItem;
        }

        /**
         * Overwrites every column of one group row from the arguments, using the quote-escaped
         * name. The duplicate check matches any group of the type with the new name, the group
         * being updated included, so a call that keeps the current name returns false.
         */
        public boolean updateGroup(int favGroupId, String name, int position, boolean activate, boolean enable, boolean hidden, int favSvcType) {
            if (TextUtils.isEmpty(name)) {
                Clog.r(TAG, "updateGroup empty name");
                return false;
            }

            String cName = convertApostrophe(name);

            try {
                if (!existTable(mDb, "tb_group")) {
                    Clog.r(TAG, "updateGroup not exist group table");
                    return false;
                }

                GroupItem insertItem = getGroupByName(mDb, name, favSvcType);
                if (insertItem != null) {
                    Clog.r(TAG, "updateGroup duplicate cName:" + cName);
                    return false;
                }

                // The row id comes from clearing bit 15 of the id the caller holds.
                int realGroupDbId = getRealGroupDbId(favGroupId);
                Clog.r(TAG, "updateGroupPosition groupId:" + favGroupId + ", real:" + realGroupDbId);

                StringBuffer sb = new StringBuffer();
                sb.append("UPDATE tb_group SET _group_name='" + cName + "'");
                sb.append(", _group_position=" + position);
                sb.append(", _group_enable=" + (activate ? "1" : "0"));
                sb.append(", _group_lock=" + (enable ? "1" : "0"));
                sb.append(", _group_hidden=" + (hidden ? "1" : "0"));
                sb.append(", _group_svc_type=" + favSvcType);
                sb.append(" WHERE _group_id=" + realGroupDbId + ";");

                String sql = sb.toString();
                Clog.r(TAG, "updateGroup sql:" + sql);

                mDb.execSQL(sql);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Used by refreshgDbGroupPosition. The type argument plays no part in the SQL, which
         * targets the row by id alone.
         */
        public boolean updateGroupPosition(int favGroupId, int position, int favSvcType) {
            try {
                if (!existTable(mDb, "tb_group")) {
                    Clog.r(TAG, "updateGroupPosition not exist group table");
                    return false;
                }

                int realGroupDbId = getRealGroupDbId(favGroupId);
                Clog.r(TAG, "updateGroupPosition groupId:" + favGroupId + ", real:" + realGroupDbId);

                String sql = "UPDATE tb_group SET _group_position=" + position;
                sql += " WHERE _group_id=" + realGroupDbId + ";";

                Clog.r(TAG, "updateGroupPosition sql:" + sql);

                mDb.execSQL(sql);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Rejects null, empty or mismatched arrays before any write. Each pair is its own
         * statement with no enclosing transaction, so an exception part way through leaves the
         * earlier rows updated and returns false.
         */
        public boolean updateGroupPosition(int[] favGroupId, int[] position, int favSvcType) {
            try {
                if (!existTable(mDb, "tb_group")) {
                    Clog.r(TAG, "updateGroupPosition not exist group table");
                    return false;
                }

                if (favGroupId == null || favGroupId.length == 0 || position == null || position.length == 0
                    || (favGroupId.length != position.length)) {
                    Clog.r(TAG, "updateGroupPosition id or position error:" + favGroupId + ", " + position);
                    return false;
                }

                String sql;
                int realGroupDbId = -1;
                for (int i = 0; i < favGroupId.length; i++) {
                    realGroupDbId = getRealGroupDbId(favGroupId[i]);
                    Clog.r(TAG, "updateGroupPosition groupId:" + favGroupId[i] + ", real:" + realGroupDbId);

                    sql = "UPDATE tb_group SET _group_position=" + position[i];
                    sql += " WHERE _group_id=" + realGroupDbId + ";";
                    Clog.r(TAG, "updateGroupPosition sql[" + i + "]:" + sql);

                    mDb.execSQL(sql);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The activate text is placed into the SQL unquoted, so it must be a literal SQLite
         * accepts, such as the "1" that updateOldFavoriteChId passes. The type argument is not
         * used in the statement.
         */
        public boolean updateGroupActivate(int favGroupId, String activate, int favSvcType) {
            try {
                if (!existTable(mDb, "tb_group")) {
                    Clog.r(TAG, "updateGroupActivate not exist group table");
                    return false;
                }

                int realGroupDbId = getRealGroupDbId(favGroupId);
                Clog.r(TAG, "updateGroupActivate groupId:" + favGroupId + ", real:" + realGroupDbId);

                String sql = "UPDATE tb_group SET _group_reserve2=" + activate;
                sql += " WHERE _group_id=" + realGroupDbId + ";";

                Clog.r(TAG, "updateGroupActivate sql:" + sql);

                mDb.execSQL(sql);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Removes a group and its channels, renumbers what is left of that type, and puts a
         * default group back if none remain, so each type keeps at least one group. Example:
         * deleting the group at position 1 of 0, 1, 2 leaves positions 0, 1. favoriteName names
         * that replacement group.
         */
        public boolean deleteGroup(int favGroupId, int favSvcType, String favoriteName) {
            try {
                int realGroupDbId = getRealGroupDbId(favGroupId);
                Clog.r(TAG, "deleteGroup groupId:" + favGroupId + ", real:" + realGroupDbId);
                // realGroupDbId is already unmasked; removeGroupNChannelTable masks it again,
                // which leaves it unchanged.
                removeGroupNChannelTable(mDb, realGroupDbId);
                List<GroupItem> groupList = refreshgDbGroupPosition(favSvcType);
                if (groupList == null || groupList.size() == 0) {
                    insertDefaultGroup(mDb, favSvcType, favoriteName);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Matches the exact escaped name within one service type and returns the first matching
         * row as an item, or null when none matches.
         */
        public GroupItem getGroupByName(SQLiteDatabase db, String name, int favSvcType) {
            String sql = "SELECT * FROM tb_group WHERE _group_name='" + convertApostrophe(name)
                + "' AND _group_svc_type=" + favSvcType;
            return getGroupItem(db, sql, favSvcType);
        }

        /**
         * Builds an item from the first row only and returns null when there are no rows or the
         * query fails. The row id is handed out with bit 15 set, so row 3 becomes 32771 and
         * callers hold the masked form.
         */
        private GroupItem getGroupItem(SQLiteDatabase db, String sql, int favSvcType) {
            GroupItem item = null;
            try {
                Clog.r(TAG, "getGroupItem sql:" + sql);
                Cursor cursor = db.rawQuery(sql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        int id = cursor.getInt(0);
                        int newId = setFavoriteGroupMask(id);
                        Clog.r(TAG, "getGroupItem id:" + newId);

                        String name = cursor.getString(1);
                        int position = cursor.getInt(2);
                        // enable type not use
                        cursor.getInt(3);
                        // Column 4 feeds the activate flag and column 5 the hidden flag.
                        boolean activate = cursor.getInt(4) == 1 ? true : false;
                        boolean hidden = cursor.getInt(5) == 1 ? true : false;
                        // A non-empty value at index 7 forces the item activated; an empty or null
                        // value leaves the flag taken from column 4 as it is.
                        String lockType = cursor.getString(7);
                        item = new GroupItem(newId, name, activate, hidden, position);
                        if (!TextUtils.isEmpty(lockType)) {
                            item.setActivated(true);
                        }
                    }

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }

        /**
         * Returns the groups of one type ordered by position, each with its masked id and built
         * the same way as getGroupItem; the result is an empty list, never null, when there are
         * none or the query fails.
         */
        public List<GroupItem> getGroupList(int favSvcType) {
            List<GroupItem> dbGroupList = new ArrayList<GroupItem>();

            try {
                String sql = "SELECT * FROM tb_group WHERE _group_svc_type=" + favSvcType + " ORDER BY _group_position ASC";
                Clog.d(TAG, "getGroupList sql:" + sql);
                Cursor cursor = mDb.rawQuery(sql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            int id = cursor.getInt(0);
                            int newId = setFavoriteGroupMask(id);
                            Clog.r(TAG, "getGroupList id:" + newId);
                            String name = cursor.getString(1);
                            int position = cursor.getInt(2);
                            // enable type not use
                            cursor.getInt(3);
                            boolean activate = cursor.getInt(4) == 1 ? true : false;
                            boolean hidden = cursor.getInt(5) == 1 ? true : false;
                            String lockType = cursor.getString(7);
                            GroupItem item = new GroupItem(newId, name, activate, hidden, position);
                            if (!TextUtils.isEmpty(lockType)) {
                                item.setActivated(true);
                            }

                            Clog.r(TAG, "getGroupList " + item.toString());

                            dbGroupList.add(item);

                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return dbGroupList;
        }

        public int getGroupCount(int favSvcType) {
            return getGroupCount(mDb, favSvcType);
        }

        /**
         * Returns 0 when tb_group is missing or the query throws; insertGroup uses the count as
         * the next position and insertDefaultGroup treats 0 as no group yet.
         */
        public int getGroupCount(SQLiteDatabase db, int favSvcType) {
            int count = 0;
            try {
                if (!existTable(db, "tb_group")) {
                    Clog.r(TAG, "getGroupCount not exist group");
                    return count;
                }

                String sql = "SELECT COUNT(*) FROM tb_group WHERE _group_svc_type=" + favSvcType;
                Clog.r(TAG, "getGroupCount sql:" + sql);
                Cursor cursor = db.rawQuery(sql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        count = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return count;
        }

        /*
         * ****************************************************************************** FavoriteChannelInfo ******************************************************************************
         */
        private void createChannelTable(SQLiteDatabase db, String groupDbName) {
            Clog.r(TAG, "createChannelTable name:" + groupDbName);
            String sql = "CREATE TABLE IF NOT EXISTS " + groupDbName + " ("
                + "_ch_id TEXT PRIMARY KEY, " + "_ch_position INTEGER, "
                + "_ch_reserve1 TEXT, " + "_ch_reserve2 TEXT, " + "_ch_reserve3 TEXT);";

            Clog.d(TAG, "createChannelTable sql:" + sql);

            db.execSQL(sql);
        }

        private void removeChannelTable(SQLiteDatabase db, String channelDbName) {
            String sql = "DROP TABLE IF EXISTS " + channelDbName;
            db.execSQL(sql);
        }

        /**
         * Dropping first empties the table, so the rows inserted afterwards are the only ones
         * left.
         */
        private void reCreateChannelTable(SQLiteDatabase db, String channelDbName) {
            removeChannelTable(db, channelDbName);
            createChannelTable(db, channelDbName);
        }

        /**
         * Renumbers a group's channels to 0..n-1 in their stored order inside one transaction;
         * positions 0, 2, 3 left by a delete become 0, 1, 2. Masked and raw ids both work. Returns
         * the list with updated positions, or an empty list when the table is missing.
         */
        public List<FavoriteChannelInfo> refreshDbFavoriteChannelInfoPosition(int favGroupId) {
            int realGroupDbId = getRealGroupDbId(favGroupId);
            getChannelTableName(realGroupDbId);
            List<FavoriteChannelInfo> infoList = getFavoriteChannelInfoList(realGroupDbId);
            if (infoList != null && infoList.size() != 0) {
                beginTransaction();
                for (int i = 0; i < infoList.size(); i++) {
                    FavoriteChannelInfo channelInfo = infoList.get(i);

                    Clog.d(TAG, "refreshDbFavoriteChannelInfoPosition prev:" + channelInfo.getPosition() + ", set:" + i);

                    updateFavoriteChannelInfoPosition(realGroupDbId, channelInfo.getChId(), i);
                    channelInfo.setPosition(i);
                }
                commitTransaction();
            }
            return infoList;
        }

        /**
         * Appends one id at a position equal to the current row count, creating the group's table
         * if needed; a group with 4 channels at 0 to 3 gets the new one at 4. Returns false for an
         * empty id, an id already in the group, or a failed insert.
         */
        public boolean insertChannel(int favGroupId, String chId) {
            if (TextUtils.isEmpty(chId)) {
                Clog.r(TAG, "insertChannel empty ch id");
                return false;
            }

            int realGroupDbId = getRealGroupDbId(favGroupId);
            // The count is taken before the table is created; a missing table counts as 0.
            int position = getFavoriteChannelInfoCount(realGroupDbId);

            Clog.r(TAG, "insertChannel position:" + position);

            try {
                String channelTableName = getChannelTableName(realGroupDbId);
                if (!existTable(mDb, channelTableName)) {
                    createChannelTable(mDb, channelTableName);
                }

                FavoriteChannelInfo favoriteItem = getFavoriteChannelInfo(realGroupDbId, chId);
                if (favoriteItem != null) {
                    Clog.r(TAG, "insertChannel duplicate ch id:" + chId);
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put("_ch_id", chId);
                values.put("_ch_position", position);
                long rowid = mDb.insert(channelTableName, null, values);
                return rowid != -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Appends the ids in array order, continuing from the current count: 2 existing rows and 3
         * new ids give positions 2, 3 and 4. The inserts share one transaction, and an id repeated
         * within the array is found by the lookup after its first insert, so the call returns
         * false and rolls back.
         */
        public boolean insertChannel(int favGroupId, String[] chId) {
            if (chId == null || chId.length == 0) {
                Clog.r(TAG, "insertChannel empty ch id");
                return false;
            }

            int realGroupDbId = getRealGroupDbId(favGroupId);
            boolean success = false;
            int position = getFavoriteChannelInfoCount(realGroupDbId);
            try {
                String channelTableName = getChannelTableName(realGroupDbId);
                // The table is created before the transaction starts, so it remains even when the
                // inserts are rolled back.
                if (!existTable(mDb, channelTableName)) {
                    createChannelTable(mDb, channelTableName);
                }

                beginTransaction();
                for (int i = 0; i < chId.length; i++) {
                    FavoriteChannelInfo favoriteItem = getFavoriteChannelInfo(realGroupDbId, chId[i]);
                    if (favoriteItem != null) {
                        Clog.r(TAG, "insertChannel duplicate ch id:" + chId[i]);
                        success = false;
                        return false;
                    }

                    Clog.r(TAG, "insertChannel position:" + position);

                    ContentValues values = new ContentValues();
                    values.put("_ch_id", chId[i]);
                    values.put("_ch_position", position);
                    long rowid = mDb.insert(channelTableName, null, values);
                    if (rowid != -1) {
                        position++;
                        success = true;
                    } else {
                        success = false;
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block also runs on the early return, so a duplicate found after
                // earlier inserts still ends the transaction, with a rollback because success was
                // set false.
                if (mDb.inTransaction()) {
                    if (success) {
                        commitTransaction();
                    } else {
                        rollbackTransaction();
                    }
                }
            }

            return success;
        }

        /**
         * Replaces a group's channels with the given services in list order at positions 0 to n-1,
         * all in one transaction. An empty list drops the table; a null list returns false before
         * anything is touched. If the list holds the same channel twice, the second lookup finds
         * the first row and the whole call rolls back, so the drop and recreate are undone and the
         * old channels stay.
         */
        public synchronized boolean replaceAllChannel(int favGroupId, List<ServiceInfo> serviceInfoList) {
            if (serviceInfoList == null) {
                Clog.e(TAG, "replaceAllChannel service list is null");
                return false;
            }
            Clog.r(TAG, "replaceAllChannel start");

            boolean success = false;
            try {
                beginTransaction();

                int realGroupDbId = getRealGroupDbId(favGroupId);
                String channelTableName = getChannelTableName(realGroupDbId);
                if (serviceInfoList.size() == 0) {
                    removeChannelTable(mDb, channelTableName);
                    success = true;
                } else {
                    reCreateChannelTable(mDb, channelTableName);
                    int size = serviceInfoList.size();
                    int position = 0;
                    for (int i = 0; i < size; i++) {
                        ServiceInfo serviceInfo = serviceInfoList.get(i);
                        String chId = buildFavoriteChannelId(serviceInfo);
                        FavoriteChannelInfo favoriteItem = getFavoriteChannelInfo(realGroupDbId, chId);
                        if (favoriteItem != null) {
                            Clog.r(TAG, "replaceAllChannel duplicate ch id:" + chId);
                            success = false;
                            return false;
                        }

                        Clog.r(TAG, "replaceAllChannel position:" + position);

                        ContentValues values = new ContentValues();
                        values.put("_ch_id", chId);
                        values.put("_ch_position", position);
                        long rowid = mDb.insert(channelTableName, null, values);
                        if (rowid != -1) {
                            position++;
                            success = true;
                        } else {
                            success = false;
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } finally {
                Clog.r(TAG, "replaceAllChannel success:" + success);
                if (mDb.inTransaction()) {
                    if (success) {
                        commitTransaction();
                    } else {
                        rollbackTransaction();
                    }
                }
                Clog.r(TAG, "replaceAllChannel end");
            }

            return success;
        }

        /*
         * When edit a position of favorite CH online, update a channel. NOTE : Use , "updateFavoriteChannelInfoPosition(int favGroupIdx, String[] chId, int[] iChPosition)" function,
         * If it needs to update multiple channels.
         */
        public boolean updateFavoriteChannelInfoPosition(int favGroupId, String chId, int iChPosition) {
            try {
                int realGroupDbId = getRealGroupDbId(favGroupId);
                String channelTableName = getChannelTableName(realGroupDbId);
                if (!existTable(mDb, channelTableName)) {
                    Clog.r(TAG, "updateFavoriteChannelInfoPosition not exist group table");
                    return false;
                }

                String sql = "UPDATE " + channelTableName + " SET _ch_position=" + iChPosition;
                sql += " WHERE _ch_id='" + convertApostrophe(chId) + "';";

                mDb.execSQL(sql);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /*
         * [Direction] When edit a position of favorite CH online, update all channel.
         */
        public boolean updateFavoriteChannelInfoPosition(int favGroupId, String[] chId, int[] iChPosition) {
            boolean bSuccess = false;
            try {
                int realGroupDbId = getRealGroupDbId(favGroupId);
                String channelTableName = getChannelTableName(realGroupDbId);

                if (!existTable(mDb, channelTableName)) {
                    Clog.r(TAG, "updateFavoriteChannelInfoPosition not exist group table:" + channelTableName);
                    return bSuccess;
                }

                // Validation happens before the transaction starts, so these early returns need no
                // rollback.
                if (chId == null || chId.length == 0 || iChPosition == null || iChPosition.length == 0
                    || (chId.length != iChPosition.length)) {
                    Clog.r(TAG, "updateFavoriteChannelInfoPosition id or position error:" + chId + ", "
                        + iChPosition);
                    return bSuccess;
                }

                beginTransaction();

                String sql;
                for (int i = 0; i < chId.length; i++) {
                    sql = "UPDATE " + channelTableName + " SET _ch_position=" + iChPosition[i];
                    sql += " WHERE _ch_id='" + convertApostrophe(chId[i]) + "';";
                    Clog.r(TAG, "updateFavoriteChannelInfoPosition sql[" + i + "]:" + sql);
                    mDb.execSQL(sql);
                }

                // The return inside try still passes through finally, which is where the commit
                // happens; an exception leaves bSuccess false and the finally block rolls back.
                bSuccess = true;
                return bSuccess;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mDb.inTransaction()) {
                    if (bSuccess) {
                        commitTransaction();
                    } else {
                        rollbackTransaction();
                    }
                }
            }

            return bSuccess;
        }

        /**
         * Deletes the id and then closes the position gap. When the group has no channel table the
         * DELETE throws, which is caught and reported as false.
         */
        public boolean deleteFavoriteChannelInfo(int favGroupIdx, String chId) {
            try {
                int realGroupDbId = getRealGroupDbId(favGroupIdx);
                String channelTableName = getChannelTableName(realGroupDbId);
                String sql = "DELETE FROM " + channelTableName + " WHERE _ch_id='" + convertApostrophe(chId) + "'";
                Clog.r(TAG, "deleteFavoriteChannelInfo sql:" + sql);
                mDb.execSQL(sql);
                refreshDbFavoriteChannelInfoPosition(realGroupDbId);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Looks up one id in a group's table and returns null when the table is missing or the id
         * is absent; the duplicate checks in the insert and replace methods rely on this.
         */
        public FavoriteChannelInfo getFavoriteChannelInfo(int favGroupIdx, String chId) {
            int realGroupDbId = getRealGroupDbId(favGroupIdx);
            String tableName = getChannelTableName(realGroupDbId);
            String sql = "SELECT * FROM " + tableName + " WHERE _ch_id='" + convertApostrophe(chId) + "'";
            return getFavoriteChannelInfo(mDb, sql, realGroupDbId, tableName);
        }

        /**
         * favGroupIdx arrives unmasked, and masking again changes nothing; the item's group id is
         * set to the raw row id, not the masked form callers hold.
         */
        private FavoriteChannelInfo getFavoriteChannelInfo(SQLiteDatabase db, String sql, int favGroupIdx, String tbName) {
            FavoriteChannelInfo favoriteItem = null;

            if (!existTable(db, tbName)) {
                Clog.r(TAG, "getFavoriteChannelInfo not exist table:" + tbName);
                return favoriteItem;
            }
            try {
                Clog.r(TAG, "getFavoriteChannelInfo sql:" + sql);
                Cursor cursor = db.rawQuery(sql, null);
                int realGroupDbId = getRealGroupDbId(favGroupIdx);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        favoriteItem = new FavoriteChannelInfo();
                        // Columns are read by position in the order createChannelTable defines:
                        // id, position, then three reserve texts.
                        favoriteItem.setChId(cursor.getString(0));
                        favoriteItem.setPosition(cursor.getInt(1));
                        favoriteItem.setR1(cursor.getString(2));
                        favoriteItem.setR2(cursor.getString(3));
                        favoriteItem.setR3(cursor.getString(4));
                        favoriteItem.setGroupId(realGroupDbId);
                    }

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return favoriteItem;
        }

        /**
         * Returns every channel of a group ordered by position, or an empty list when the table is
         * missing or the query fails; group ids on the items are raw row ids.
         */
        public List<FavoriteChannelInfo> getFavoriteChannelInfoList(int favGroupIdx) {
            List<FavoriteChannelInfo> favoriteList = new ArrayList<FavoriteChannelInfo>();
            try {
                int realGroupDbId = getRealGroupDbId(favGroupIdx);
                String channelTableName = getChannelTableName(realGroupDbId);
                if (!existTable(mDb, channelTableName)) {
                    Clog.r(TAG, "getFavoriteChannelInfoList not exist table:" + channelTableName);
                    return favoriteList;
                }

                String sql = "SELECT * FROM " + channelTableName + " ORDER BY _ch_position ASC";
                Clog.r(TAG, "getFavoriteChannelInfoList sql:" + sql);
                Cursor cursor = mDb.rawQuery(sql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        do {
                            FavoriteChannelInfo favoriteItem = new FavoriteChannelInfo();
                            favoriteItem.setChId(cursor.getString(0));
                            favoriteItem.setPosition(cursor.getInt(1));
                            favoriteItem.setR1(cursor.getString(2));
                            favoriteItem.setR2(cursor.getString(3));
                            favoriteItem.setR3(cursor.getString(4));
                            favoriteItem.setGroupId(realGroupDbId);
                            favoriteList.add(favoriteItem);
                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return favoriteList;
        }

        /**
         * Returns 0 for a missing table or a failed query; the insert methods use the count as the
         * next free position.
         */
        public int getFavoriteChannelInfoCount(int favGroupId) {
            int count = 0;
            try {
                int realGroupDbId = getRealGroupDbId(favGroupId);
                String tableName = getChannelTableName(realGroupDbId);
                if (!existTable(mDb, tableName)) {
                    Clog.r(TAG, "getFavoriteChannelInfoCount not exist table:" + tableName);
                    return count;
                }

                String sql = "SELECT COUNT(*) FROM " + tableName;
                Clog.r(TAG, "getFavoriteChannelInfoCount sql:" + sql);
                Cursor cursor = mDb.rawQuery(sql, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        count = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return count;
        }

        /**
         * Rewrites stored channel ids pairwise inside one transaction, each oldIdList entry
         * becoming the oldValueList entry at the same index, then sets the group's activation
         * value to 1 and commits only if that update succeeds. A shorter oldValueList throws
         * inside the loop, and since _ch_id is the primary key, a new value equal to an id already
         * present also throws; the catch then rolls everything back.
         */
        public boolean updateOldFavoriteChId(int groupTableId, int favSvcType, List<String> oldIdList, List<String> oldValueList) {
            boolean began = false;
            try {
                String channelTableName = getChannelTableName(getRealGroupDbId(groupTableId));
                if (!existTable(mDb, channelTableName)) {
                    Clog.r(TAG, "updateOldFavoriteChId not exist group table");
                    return false;
                }

                // These early returns happen before any transaction, so there is nothing to roll
                // back.
                if (oldIdList == null || oldIdList.size() == 0) {
                    Clog.r(TAG, "updateOldFavoriteChId channel list empty");
                    return false;
                }

                // began records that this call opened the transaction, so the catch rolls back
                // only its own.
                beginTransaction();
                began = true;
                for (int i = 0; i < oldIdList.size(); i++) {
                    String oldFavoriteChId = oldIdList.get(i);
                    String sql = "UPDATE " + channelTableName + " SET _ch_id='" + convertApostrophe(oldValueList.get(i)) + "'";
                    sql += " WHERE _ch_id='" + convertApostrophe(oldFavoriteChId) + "';";

                    mDb.execSQL(sql);
                }
                boolean success = updateGroupActivate(groupTableId, "1", favSvcType);

                if(success) commitTransaction();
                else rollbackTransaction();

                return success;
            } catch (Exception e) {
                e.printStackTrace();
                if (began && mDb.inTransaction()) rollbackTransaction();
            }
            return false;
        }

        /**
         * Group row 3 maps to tb_channel_3; Locale.US keeps the digits ASCII so the name is the
         * same in every locale.
         */
        private String getChannelTableName(int realDbGroupId) {
            return String.format(Locale.US, "tb_channel_%d", realDbGroupId);
        }
        
        /**
         * Creates the history table if needed and appends the text as a new row; the same text can
         * be stored more than once.
         */
        public void addFavEditHistory(String text) {
            Clog.d(TAG, "addFavEditHistory - text: " + text);
            if (!existTable(mDb, "tb_fav_edit_history_group")) {
                createFavEditHistoryTable(mDb);
            }
            
            ContentValues values = new ContentValues();
            values.put("_history_string", text);
            mDb.insert("tb_fav_edit_history_group", null, values);
        }
        
        /**
         * Removes every row whose text matches exactly, escaped for the quoted literal.
         */
        public void deleteFavEditHistory(String text) {
            Clog.d(TAG, "deleteFavEditHistory - text: " + text);
            String deleteSql = "DELETE FROM tb_fav_edit_history_group WHERE _history_string='" + convertApostrophe(text) + "'";
            mDb.execSQL(deleteSql);
        }
        
        /**
         * Newest first, since _history_id grows with each insert; column 1 holds the text. A
         * missing table makes the query throw, which is caught, so the result is an empty list.
         */
        public ArrayList<String> getFavEditHistories() {
            ArrayList<String> histories = new ArrayList<String>();
            try {
                String sql = "SELECT * FROM tb_fav_edit_history_group ORDER BY _history_id DESC";
                Cursor cursor = mDb.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
    
                        do {
                            histories.add(cursor.getString(1));
                        } while (cursor.moveToNext());
                    }
                    
                    cursor.close();
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            return histories;
        }
        
        /**
         * Clears bit 15 to turn a caller's group id back into the tb_group row id: 0x8003 (32771)
         * becomes 3. A raw id below 0x8000 passes through unchanged, so applying it twice gives
         * the same value.
         */
        private int getRealGroupDbId(int favGroupId) {
            return favGroupId & 0xFFFF7FFF; // Mask 0x00008000
        }
        
        /**
         * Sets bit 15 on a row id before it leaves the helper: 3 becomes 0x8003 (32771).
         * getRealGroupDbId restores the row id only for row ids below 0x8000.
         */
        private int setFavoriteGroupMask(int realDbGroupId) {
            return realDbGroupId | 0x00008000; // Mask 0x00008000
        }
    }
}
