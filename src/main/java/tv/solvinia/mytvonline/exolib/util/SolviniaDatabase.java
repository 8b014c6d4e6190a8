/*
 * Stores long, double and string values under path strings in an SQLite file through one shared
 * helper. Each path is a row in the path table whose ID is the hasher's value for the path's bytes
 * and whose ftype names the value table: 1 for string, 2 for long, 3 for double. The value itself
 * sits in that table under the same ID. Callers get the shared instance, call open() for a
 * Directory, then write, read, move or delete by exact path or by SQLite GLOB pattern. Overwrites
 * clear all three value tables for that ID, so a path holds one value at a time.
 */
package tv.solvinia.mytvonline.exolib.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * STB 자체 Database API를 제공한다. Singleton패턴으로 구성.  <br/>
 * this class is <b>DataBase API</b> that stores data strutured folder and file<br/>
 */
public class SolviniaDatabase {

    public static final Logger logger = new Logger("ExampleExo", "FDatabase");
    /**
     * DB파일 버전.
     */
    private static final int DB_VERSION = 1;
    private static final String DATABASE_FILENAME = "db.fdb";

    private static final String TABLE_PATH = "path";
    private static final String TABLE_LONG = "longfiles";
    private static final String TABLE_DOUBLE = "doublefiles";
    private static final String TABLE_STRING = "stringfiles";
    private static final String PRIMARY_KEY = "ID";
    private static final String PRIMARY_KEY_STATE = "ID=?";
    private static final String COL_PATH = "path";
    private static final String COL_FTYPE = "ftype";
    private static final String COL_VALUE = "value";
    /**
     * ID is the primary key and the path column is UNIQUE, so an insert whose ID or path text
     * already exists conflicts; insertOrUpdate relies on this to detect an existing path.
     */
    private static final String SQL_TABLE =
            "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY, %s text UNIQUE, %s SMALLINT)";
    /**
     * Value tables hold only the ID and one value column, whose SQL type createTables fills in per
     * table.
     */
    private static final String SQL_TABLE_VALUE = "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY, %s %s)";

    /**
     * DB는 항상 단일 Singleton이어야 하므로 이 클래스 변수가 존재 한다.
     */
    public static SolviniaDatabase instance;
    public final DatabaseOpenHelper dbHelper;

    public SolviniaDatabase(Context context) {
        dbHelper = new DatabaseOpenHelper(context, DATABASE_FILENAME, DB_VERSION);
    }

    /**
     * 이 클래스가Singleton으로 구성되어 있다.
     */
    public synchronized static SolviniaDatabase getSingletonInstance(Context context) {
        // The first caller's Context creates the helper; later calls return the same instance and
        // ignore their Context.
        if (instance == null) {
            instance = new SolviniaDatabase(context);
        }
        return instance;
    }

    /**
     * Directory file system을 핸들 하는 객체를 새로 만든다.
     *
     * @return open된 {@link Directory} 객체.
     */
    public Directory open() {
        // Each call wraps the helper's writable database in a new Directory with its own hasher.
        // getWritableDatabase opens or creates the file, running onCreate or onUpgrade when
        // needed.
        return new Directory(dbHelper.getWritableDatabase());
    }

    /**
     * Chooses both the value table to query and the Java type of the returned values: Long, Double
     * or String.
     */
    public enum ReadType {
        LONG, DOUBLE, STRING,
    }

    /**
     * 설정값 등을 디렉토리 구조의 path로 DB에 저장 하며 하위데이터 읽기 및 저장을 관리한다.
     * integer(long64), double, string 3종을 저장하며 path의 hash를 key로 쓴다.
     */
    public class Directory {
        public final SQLiteDatabase database;
        /**
         * The hasher keeps state between update and getValue, so one Directory must not hash paths
         * from two threads at once.
         */
        public final Utils.FNV32 hasher;

        /**
         * ignore parameter로 open()사용 하면 된다.
         */
        public Directory(SQLiteDatabase database) {
            this.database = database;
            hasher = new Utils.FNV32();
        }

        public final long hashPath(String path) {
            hasher.reset();
            // The ID depends on these bytes, so it follows the platform default charset.
            byte[] decoded = path.getBytes();
            hasher.update(decoded, 0, decoded.length);
            return hasher.getValue();
        }

        public boolean logDeleted(String path) {
            if (logger.isEnableI()) {
                logger.i("deleted %s", path);
            }
            // Returning true every time makes this usable as an rm predicate that deletes every
            // matched path while logging each one.
            return true;
        }

        /**
         * Returns false when src has no path row. Otherwise the path row is renamed and re-keyed
         * to the hash of dst, then the value row is re-keyed the same way so the two stay joined,
         * all in one transaction.
         */
        public boolean mv(String src, String dst) {
            long srcID = hashPath(src);
            long dstID = hashPath(dst);

            Cursor cursor = database.query(TABLE_PATH, new String[]{COL_FTYPE}, PRIMARY_KEY_STATE,
                    new String[]{String.valueOf(srcID)}, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

            // ftype is read before the transaction because it selects which value table holds the
            // row to re-key.
            short ftype = cursor.getShort(0);
            cursor.close();

            database.beginTransaction();
            try {
                // An existing dst is overwritten, as write() does: its path row and value rows are
                // deleted first, unless dst is src itself.
                if (dstID != srcID) {
                    // With equal IDs these deletes would remove the source's own rows before they
                    // are moved. Deleting dst first also frees its ID and path text, so the update
                    // below does not hit the primary key or the UNIQUE constraint.
                    String[] dstArgs = new String[]{String.valueOf(dstID)};
                    database.delete(TABLE_PATH, PRIMARY_KEY_STATE, dstArgs);
                    database.delete(TABLE_LONG, PRIMARY_KEY_STATE, dstArgs);
                    database.delete(TABLE_DOUBLE, PRIMARY_KEY_STATE, dstArgs);
                    database.delete(TABLE_STRING, PRIMARY_KEY_STATE, dstArgs);
                }

                ContentValues cv = new ContentValues();
                cv.put(PRIMARY_KEY, dstID);
                cv.put(COL_PATH, dst);
                database.update(TABLE_PATH, cv, PRIMARY_KEY_STATE,
                        new String[]{String.valueOf(srcID)});

                String tableName = null;

                if (ftype == 2) {
                    tableName = TABLE_LONG;
                } else if (ftype == 3) {
                    tableName = TABLE_DOUBLE;
                } else if (ftype == 1) {
                    tableName = TABLE_STRING;
                }

                // The same ContentValues is cleared and reused so only the ID is written to the
                // value row, leaving its value untouched.
                cv.clear();
                cv.put(PRIMARY_KEY, dstID);
                database.update(tableName, cv, PRIMARY_KEY_STATE, new String[]{String.valueOf(srcID)});
                // If any step throws, setTransactionSuccessful is not reached and endTransaction
                // rolls back all the deletes and updates.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return true;
        }

        public List<Object> read(String filterPath, ReadType type) {
            String tableName = null;

            if (type == ReadType.LONG) {
                tableName = TABLE_LONG;
            } else if (type == ReadType.DOUBLE) {
                tableName = TABLE_DOUBLE;
            } else if (type == ReadType.STRING) {
                tableName = TABLE_STRING;
            }

            String sql = String
                    .format("SELECT %s FROM %s INNER JOIN %s USING(%s) WHERE %s GLOB ?",
                            COL_VALUE, TABLE_PATH, tableName, PRIMARY_KEY, COL_PATH);

            // The pattern is bound as a parameter, while the table and column names are constants
            // formatted into the SQL.
            Cursor cursor = database.rawQuery(sql, new String[]{filterPath});

            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }

            ArrayList<Object> list = new ArrayList<>();

            try {
                // Rows come in SQLite's result order, since the query has no ORDER BY.
                while (!cursor.isAfterLast()) {

                    if (type == ReadType.LONG) {
                        list.add(cursor.getLong(0));
                    } else if (type == ReadType.DOUBLE) {
                        list.add(cursor.getDouble(0));
                    } else if (type == ReadType.STRING) {
                        list.add(cursor.getString(0));
                    } else {
                        logger.w("Un-reachable!");
                        return null;
                    }

                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
            return list;
        }

        /**
         * Finds the path row by its text, then reads the value by the hash of that text from the
         * table chosen by type. Null comes back when the path is absent or stores a different
         * type, for example reading STRING for a path written as long.
         */
        public Object read1(String path, ReadType type) {
            long ID = hashPath(path);

            Cursor cursor = database.query(TABLE_PATH, new String[]{PRIMARY_KEY},
                    COL_PATH + "=?", new String[]{path}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                if (logger.isEnableD()) {
                    logger.d("File %s is not exist", path);
                }
                return null;
            }
            // The stored ID only feeds this debug check; the value queries below use the freshly
            // computed hash.
            if (logger.isEnableD() && ID != cursor.getLong(0)) {
                logger.d("ID is not match!");
            }
            cursor.close();

            if (type == ReadType.LONG) {
                cursor = database.query(TABLE_LONG, new String[]{COL_VALUE},
                        PRIMARY_KEY_STATE, new String[]{String.valueOf(ID)}, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    logger.w("value is not exist");
                    return null;
                }
                long value = cursor.getLong(0);
                cursor.close();
                return value;
            } else if (type == ReadType.DOUBLE) {
                cursor = database.query(TABLE_DOUBLE, new String[]{COL_VALUE},
                        PRIMARY_KEY_STATE, new String[]{String.valueOf(ID)}, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    logger.w("value is not exist");
                    return null;
                }

                double value = cursor.getDouble(0);
                cursor.close();
                return value;
            } else if (type == ReadType.STRING) {
                cursor = database.query(TABLE_STRING, new String[]{COL_VALUE},
                        PRIMARY_KEY_STATE, new String[]{String.valueOf(ID)}, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    logger.w("value is not exist");
                    return null;
                }

                String value = cursor.getString(0);
                cursor.close();
                return value;
            }

            logger.w("Un-reachable!");
            return null;
        }

        /**
         * glob filter에 매칭 되는 모든 path/file을 지운다. 지울 때마다 로그를 남기고 true를 리턴하는 필터를
         * 사용한다.
         *
         * @param path Glob 필터.
         */
        public void rm(String path) {
            rm(path, this::logDeleted);
        }

        /**
         * String데이터를 지정한 path에 value에 해당 하는 데이터 쓴다. 이때 해당 path에 데이터가 존재 하여도 덮어 쓰기 한다.
         */
        public boolean write(String path, String value) {
            return write(path, value, false);
        }

        /**
         * Deletes each GLOB match that the predicate accepts, finding its value row through the
         * stored ftype. All deletes run in one transaction, which is begun only when the query
         * returned a row.
         */
        public void rm(String filterPath, java.util.function.Predicate<String> predicate) {
            Cursor cursor = database.query(TABLE_PATH, new String[]{COL_PATH, PRIMARY_KEY, COL_FTYPE},
                    COL_PATH + " GLOB ?", new String[]{filterPath}, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        database.beginTransaction();
                        while (!cursor.isAfterLast()) {
                            // The predicate is given the path text, column 0 of the query.
                            if (predicate.test(cursor.getString(0))) {
                                long ID = cursor.getLong(1);
                                short ftype = cursor.getShort(2);
                                String[] whereArgs = new String[]{String.valueOf(ID)};
                                database.delete(TABLE_PATH, PRIMARY_KEY_STATE, whereArgs);
                                String tableName = null;
                                if (ftype == 2) {
                                    tableName = TABLE_LONG;
                                } else if (ftype == 3) {
                                    tableName = TABLE_DOUBLE;
                                } else if (ftype == 1) {
                                    tableName = TABLE_STRING;
                                }
                                database.delete(tableName, PRIMARY_KEY_STATE, whereArgs);
                            }

                            cursor.moveToNext();
                        }
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    }
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        public boolean write(String path, String value, boolean noUpdate) {
            long ID = hashPath(path);
            ContentValues path_cv = new ContentValues();
            path_cv.put(PRIMARY_KEY, ID);
            path_cv.put(COL_PATH, path);
            // ftype 1 pairs this path with the string table, the same mapping that mv and rm use
            // to find the value row.
            path_cv.put(COL_FTYPE, (short) 1);

            ContentValues value_cv = new ContentValues();
            value_cv.put(PRIMARY_KEY, ID);
            value_cv.put(COL_VALUE, value);

            return insertOrUpdate(ID, TABLE_STRING, path_cv, value_cv, noUpdate);
        }

        /**
         * Writes one path and its value in a single transaction. A new path gets both rows; an
         * existing path is overwritten unless noUpdate is set, in which case false is returned and
         * nothing changes.
         */
        public final boolean insertOrUpdate(long ID, String tableName, ContentValues path_cv,
                                            ContentValues value_cv, boolean noUpdate) {
            long txPath = -1;
            database.beginTransaction();
            try {
                // CONFLICT_IGNORE makes the insert return -1 when the ID or the path text already
                // exists, which is how an existing path is detected.
                txPath = database.insertWithOnConflict(TABLE_PATH, null, path_cv,
                        SQLiteDatabase.CONFLICT_IGNORE);

                // Clearing all three value tables lets a path change type: after write("a/b", 5L),
                // write("a/b", "x") sets ftype to 1, deletes the long row and then inserts the
                // string row.
                if (txPath == -1 && !noUpdate) {//already
                    String[] whereArgs = new String[]{String.valueOf(ID)};
                    database.update(TABLE_PATH, path_cv, PRIMARY_KEY_STATE, whereArgs);
                    database.delete(TABLE_LONG, PRIMARY_KEY_STATE, whereArgs);
                    database.delete(TABLE_DOUBLE, PRIMARY_KEY_STATE, whereArgs);
                    database.delete(TABLE_STRING, PRIMARY_KEY_STATE, whereArgs);
                } else if (txPath == -1) {
                    // Returning inside the try skips setTransactionSuccessful, so endTransaction
                    // in finally closes the transaction without committing.
                    return false;
                }

                // The value row is added under the same ID.
                database.insert(tableName, null, value_cv);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            return true;
        }

        /**
         * long64 부호의 데이터를 지정한 path에 value에 해당하는 데이터 쓴다. 이때 해당 path에 데이터가 존재 하여도 덮어 쓰기 한다.
         */
        public boolean write(String path, long value) {
            return write(path, value, false);
        }

        public boolean write(String path, long value, boolean noUpdate) {
            long ID = hashPath(path);
            ContentValues path_cv = new ContentValues();
            path_cv.put(PRIMARY_KEY, ID);
            path_cv.put(COL_PATH, path);

            // ftype 2 pairs this path with the long table, matching the mapping in mv and rm.
            path_cv.put(COL_FTYPE, (short) 2);

            ContentValues value_cv = new ContentValues();
            value_cv.put(PRIMARY_KEY, ID);
            value_cv.put(COL_VALUE, value);

            return insertOrUpdate(ID, TABLE_LONG, path_cv, value_cv, noUpdate);
        }

        /**
         * double 부호의 데이터를 지정한 path에 value에 해당하는 데이터 쓴다. 이때 해당 path에 데이터가 존재 하여도 덮어 쓰기
         * 한다.
         */
        public boolean write(String path, double value) {
            return write(path, value, false);
        }

        public boolean write(String path, double value, boolean noUpdate) {
            long ID = hashPath(path);

            ContentValues path_cv = new ContentValues();
            path_cv.put(PRIMARY_KEY, ID);
            path_cv.put(COL_PATH, path);

            // ftype 3 pairs this path with the double table.
            path_cv.put(COL_FTYPE, (short) 3);

            ContentValues value_cv = new ContentValues();
            value_cv.put(PRIMARY_KEY, ID);
            value_cv.put(COL_VALUE, value);

            return insertOrUpdate(ID, TABLE_DOUBLE, path_cv, value_cv, noUpdate);
        }
    }

    /**
     * Creates the four tables when the file is new and recreates them empty when the helper
     * reports an older stored version.
     */
    public class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        public final void createTables(SQLiteDatabase db) {
            // Each statement uses IF NOT EXISTS, so running createTables on a database that
            // already has the tables leaves them and their rows as they are.
            db.execSQL(String.format(SQL_TABLE, TABLE_PATH, PRIMARY_KEY, COL_PATH, COL_FTYPE));
            db.execSQL(String.format(SQL_TABLE_VALUE, TABLE_LONG, PRIMARY_KEY, COL_VALUE, "BIGINT"));
            db.execSQL(String.format(SQL_TABLE_VALUE, TABLE_DOUBLE, PRIMARY_KEY, COL_VALUE, "DOUBLE"));
            db.execSQL(String.format(SQL_TABLE_VALUE, TABLE_STRING, PRIMARY_KEY, COL_VALUE, "TEXT"));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                // Dropping every table before recreating them discards all stored paths and values
                // on a version change.
                db.execSQL(String.format("DROP TABLE %s", TABLE_PATH));
                db.execSQL(String.format("DROP TABLE %s", TABLE_LONG));
                db.execSQL(String.format("DROP TABLE %s", TABLE_DOUBLE));
                db.execSQL(String.format("DROP TABLE %s", TABLE_STRING));
                createTables(db);
            }
        }
    }
}
