/*
 * Room opens the database through createOpenHelper, whose delegate creates, drops and checks the
 * HistoryData table and passes create, open and destructive-migration events on to the registered
 * callbacks. The invalidation tracker watches the same table so observers learn of writes.
 * clearAllTables wipes the table off the main thread, and historyDao hands out one
 * HistoryDao_Impl, built on the first call under a lock.
 */
package tv.solvinia.mytvonline.live.history;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database holding the single `HistoryData` table that HistoryDao_Impl reads and writes, at
 * schema version 1, with one lazily created DAO.
 */
@SuppressWarnings("unchecked")
public final class HistoryDatabase_Impl extends HistoryDatabase {
    /**
     * volatile so the unlocked read in historyDao sees a fully built DAO once another thread has
     * set it.
     */
    private volatile HistoryDao _historyDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1; the two hash strings passed after the delegate let Room check that the
        // database on disk matches this schema.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column names, types and nullability here must match onValidateSchema exactly, or
                // a freshly created database would fail its own check.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `group_id` INTEGER NOT NULL, `unique_id` TEXT, `channel_url` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row, so running creation again never duplicates
                // the identity record.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6f51c221e2cf807a413b87ac38d8e5db')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs on destructive migration: the table is dropped, then each callback is told,
                // in the order they were registered.
                _db.execSQL("DROP TABLE IF EXISTS `HistoryData`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the tracker and the callbacks run, so they find the open
                // database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text-search sync triggers before Room's migration steps run.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each column gives name, type, not-null, primary-key position and default: id is
                // NOT NULL with key position 1, the other integers are NOT NULL with position 0,
                // and unique_id and channel_url may be null.
                final HashMap<String, TableInfo.Column> _columnsHistoryData = new HashMap<String, TableInfo.Column>(6);
                _columnsHistoryData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoryData.put("server_id", new TableInfo.Column("server_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoryData.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoryData.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoryData.put("unique_id", new TableInfo.Column("unique_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHistoryData.put("channel_url", new TableInfo.Column("channel_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHistoryData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHistoryData = new TableInfo("HistoryData", _columnsHistoryData, _foreignKeysHistoryData, _indicesHistoryData);
                final TableInfo _existingHistoryData = TableInfo.read(_db, "HistoryData");
                // Any difference in columns, foreign keys or indices fails validation, and the
                // message carries both the expected and the found table.
                if (! _infoHistoryData.equals(_existingHistoryData)) {
                    return new RoomOpenHelper.ValidationResult(false, "HistoryData(tv.solvinia.mytvonline.live.history.HistoryData).\n"
                            + " Expected:\n" + _infoHistoryData + "\n"
                            + " Found:\n" + _existingHistoryData);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "6f51c221e2cf807a413b87ac38d8e5db", "679c6c3c4f8edbbb7977380a75227872");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "HistoryData");
    }

    @Override
    public void clearAllTables() {
        // Fails at once if called on the main thread, since the delete and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction; the finally block still ends it if the delete
            // throws, so no transaction is left open.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `HistoryData`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The WAL checkpoint writes the log back into the main file, and VACUUM then shrinks
            // the file; VACUUM runs only outside a transaction, as SQLite requires.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public HistoryDao historyDao() {
        // Fast path without locking once the DAO exists; the second null check inside the lock
        // stops two threads from each building one.
        if (_historyDao != null) {
            return _historyDao;
        } else {
            synchronized(this) {
                if(_historyDao == null) {
                    _historyDao = new HistoryDao_Impl(this);
                }
                return _historyDao;
            }
        }
    }
}
