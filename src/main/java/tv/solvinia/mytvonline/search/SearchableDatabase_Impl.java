/*
 * Room database implementation for the search data. It builds the SQLite open helper whose
 * callback creates, checks and drops the single search_content table. It also hands out one lazily
 * created DAO bound to this database and can empty the table. RoomOpenHelper drives the callback:
 * on a new file it runs createAllTables and then onCreate, and on every open it checks the stored
 * identity hash and the schema before onOpen runs. The invalidation tracker created here watches
 * search_content only.
 */
package tv.solvinia.mytvonline.search;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SearchableDatabase_Impl extends SearchableDatabase {
    /**
     * Cached DAO; volatile so the unsynchronized read in getDao sees an instance that another
     * thread published inside the lock.
     */
    private volatile SearchableDao _searchableDao;

    /**
     * Wires the schema callback into an open helper made by the configured factory; the Delegate
     * argument 1 is the schema version RoomOpenHelper compares with the version stored in the
     * file.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // _id is the only NOT NULL column and the primary key, so a second row with the
                // same _id conflicts; every other column is nullable TEXT. This statement must
                // stay in step with the column list in onValidateSchema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `search_content` (`type` TEXT, `_id` TEXT NOT NULL, `suggest_intent_extra_data` TEXT, `suggest_text_1` TEXT, `suggest_text_2` TEXT, `suggest_result_card_image` TEXT, `suggest_production_year` TEXT, `suggest_duration` TEXT, PRIMARY KEY(`_id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity hash in row 42; RoomOpenHelper reads it back on open,
                // and it must equal the first hash passed to RoomOpenHelper below or opening
                // fails.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '708f0079bc3ea1ce18651cb0a5360206')");
            }

            // Drops the table, then lets each registered callback react to the destructive
            // migration; mCallbacks may be null when no callbacks were added.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `search_content`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Runs only for a newly created file, after createAllTables, and forwards to the
            // registered callbacks.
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
                // Set first so the tracker initialisation and the callbacks below see the open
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
                // Removes FTS sync triggers before any migration step runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Checks the live table against the expected shape: eight TEXT columns, _id as NOT
            // NULL primary key at position 1, and no foreign keys or indices. An extra, missing or
            // retyped column makes the two TableInfo objects unequal, and the invalid result
            // carries both layouts for the error message.
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsSearchContent = new HashMap<String, TableInfo.Column>(8);
                _columnsSearchContent.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchContent.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchContent.put("suggest_intent_extra_data", new TableInfo.Column("suggest_intent_extra_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchContent.put("suggest_text_1", new TableInfo.Column("suggest_text_1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchContent.put("suggest_text_2", new TableInfo.Column("suggest_text_2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchContent.put("suggest_result_card_image", new TableInfo.Column("suggest_result_card_image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchContent.put("suggest_production_year", new TableInfo.Column("suggest_production_year", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsSearchContent.put("suggest_duration", new TableInfo.Column("suggest_duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSearchContent = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSearchContent = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSearchContent = new TableInfo("search_content", _columnsSearchContent, _foreignKeysSearchContent, _indicesSearchContent);
                // Reads the actual columns, keys and indices from the opened file.
                final TableInfo _existingSearchContent = TableInfo.read(_db, "search_content");
                if (! _infoSearchContent.equals(_existingSearchContent)) {
                    return new RoomOpenHelper.ValidationResult(false, "search_content(tv.solvinia.mytvonline.search.SearchableEntity).\n"
                            + " Expected:\n" + _infoSearchContent + "\n"
                            + " Found:\n" + _existingSearchContent);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "708f0079bc3ea1ce18651cb0a5360206", "9ea52f3608e4af7d3819db95539901aa");
        // The database file name comes from the configuration; the framework helper opens an
        // in-memory database when the name is null.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Deletes every row in one transaction and refuses to run on the main thread.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `search_content`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint moves the deletes into the main
            // database file so that VACUUM can then shrink it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is skipped while an outer transaction is still open, because SQLite does not
            // allow VACUUM inside a transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Tracks only search_content, with no FTS shadow tables and no views, so observers of that
     * table name are the only ones notified.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "search_content");
    }

    /**
     * Double-checked lazy creation: the fast path returns the cached DAO without locking. The
     * second null check inside the lock stops two threads that both saw null from each creating a
     * DAO.
     */
    @Override
    public SearchableDao getDao() {
        if (_searchableDao != null) {
            return _searchableDao;
        } else {
            synchronized(this) {
                if(_searchableDao == null) {
                    _searchableDao = new SearchableDao_Impl(this);
                }
                return _searchableDao;
            }
        }
    }
}
