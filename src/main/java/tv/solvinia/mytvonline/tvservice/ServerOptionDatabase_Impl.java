/*
 * Supplies Room with the SQLite open helper for this database. A RoomOpenHelper delegate at
 * version 1 creates only Room's bookkeeping table. It forwards create, open and
 * destructive-migration events to the registered callbacks and reports every schema as valid. The
 * same identity hash is passed twice to RoomOpenHelper and is also written into the table, and
 * RoomOpenHelper checks the stored row against it when the file is opened. All three copies must
 * therefore stay equal.
 */
package tv.solvinia.mytvonline.tvservice;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * Room database server_opt.db at schema version 1. It holds no table of its own, only Room's
 * identity row.
 */
@SuppressWarnings("unchecked")
public final class ServerOptionDatabase_Impl extends ServerOptionDatabase {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id leaves a single identity row even if this runs
                // again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a978c2f1e9a921eb766dc8190809b5f')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // The loop is skipped when mCallbacks is null.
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
                // The database is stored and the invalidation tracker set up before any callback
                // runs, so a callback's onOpen can already use them.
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
                // Any FTS sync triggers are dropped before a migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // No table of its own to check.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "1a978c2f1e9a921eb766dc8190809b5f", "1a978c2f1e9a921eb766dc8190809b5f");
        // The file name comes from the configuration, and the factory supplied with it creates the
        // actual SQLite helper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public void clearAllTables() {
        // There is nothing to clear, so the call only asserts it is off the main thread. Room
        // throws IllegalStateException here on the main thread unless main-thread queries are
        // allowed.
        super.assertNotMainThread();
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Empty maps and no table names mean the tracker observes no table.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables);
    }
}
