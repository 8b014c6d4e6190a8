/*
 * Stores and queries a per-server channel history table through Room. The constructor prepares one
 * insert adapter, one delete-by-id adapter and six shared SQL statements, and each DAO method
 * later acquires, binds, runs and releases one of them. Write methods run inside a database
 * transaction, so a failed statement is rolled back rather than half-applied. Suspending methods
 * return their result through the passed Continuation via CoroutinesRoom or withTransaction, while
 * insert blocks the calling thread.
 */
package tv.solvinia.mytvonline.live.history;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Implements HistoryDao over the HistoryData table; every prepared statement below is bound to the
 * single RoomDatabase passed to the constructor.
 */
public final class HistoryDao_Impl implements HistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HistoryData> __insertionAdapterOfHistoryData;

  private final EntityDeletionOrUpdateAdapter<HistoryData> __deletionAdapterOfHistoryData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteWithLimit;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByChannelUid;

  private final SharedSQLiteStatement __preparedStmtOfDelete_1;

  private final SharedSQLiteStatement __preparedStmtOfDelete_2;

  private final SharedSQLiteStatement __preparedStmtOfUdpateChannelUrl;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // An id of 0 is bound as NULL through nullif, so a new entity gets a key from the database
    // instead of row id 0; OR ABORT makes a conflicting insert throw.
    this.__insertionAdapterOfHistoryData = new EntityInsertionAdapter<HistoryData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `HistoryData` (`id`,`server_id`,`type`,`group_id`,`unique_id`,`channel_url`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryData value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getServerId());
        stmt.bindLong(3, value.getType());
        stmt.bindLong(4, value.getGroupId());
        // The entity's channelUid is stored in the unique_id column, and a null string must go
        // through bindNull rather than bindString.
        if (value.getChannelUid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getChannelUid());
        }
        if (value.getChannelUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getChannelUrl());
        }
      }
    };
    // Deletes by primary key only, so an entity whose other fields changed still matches its row.
    this.__deletionAdapterOfHistoryData = new EntityDeletionOrUpdateAdapter<HistoryData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `HistoryData` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryData value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteWithLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps only the newest limitCount rows of one server by descending id: with ids 1 to 25
        // and a limit of 20, ids 1 to 5 are deleted. A limit of 0 deletes all of that server's
        // rows.
        final String _query = "DELETE FROM historydata WHERE server_id=? AND id NOT IN (SELECT id FROM historydata WHERE server_id=? ORDER BY id DESC LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM historydata WHERE server_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByChannelUid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM historydata WHERE unique_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM historydata WHERE server_id=? AND type=?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_2 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM historydata WHERE server_id=? AND type=? AND unique_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUdpateChannelUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Updates every history row with the given unique_id, whatever its server or type.
        final String _query = "UPDATE historydata SET channel_url=? WHERE unique_id=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HistoryData historyData) {
    // Room rejects this blocking call when it is made inside a suspending transaction, where it
    // could deadlock.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryData.insert(historyData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object insertByRule(final HistoryData historyData,
      final Continuation<? super Unit> continuation) {
    // Runs the interface's default insertByRule inside one suspending transaction, so all the DAO
    // calls it makes commit or roll back together.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return HistoryDao.DefaultImpls.insertByRule(HistoryDao_Impl.this, historyData, __cont);
      }
    }, continuation);
  }

  @Override
  public Object deleteWithLimit(final int serverId, final int limitCount,
      final Continuation<? super Unit> continuation) {
    // The true flag makes CoroutinesRoom run the block inside a transaction on Room's query
    // context rather than on the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteWithLimit.acquire();
        int _argIndex = 1;
        // serverId is bound twice because the query names it in both the outer DELETE and the
        // LIMIT subquery.
        _stmt.bindLong(_argIndex, serverId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, serverId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, limitCount);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Releasing the shared statement in finally lets the next caller reuse the compiled
          // query even when the delete throws.
          __preparedStmtOfDeleteWithLimit.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final int serverId, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, serverId);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteByChannelUid(final String channelUid,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByChannelUid.acquire();
        int _argIndex = 1;
        // A null uid binds SQL NULL, and since unique_id=NULL never matches, nothing is deleted.
        if (channelUid == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, channelUid);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByChannelUid.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object udpateChannelUrl(final String uniqueId, final String channelUrl,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUdpateChannelUrl.acquire();
        int _argIndex = 1;
        // The url argument comes first because the SET placeholder precedes the WHERE placeholder
        // in the query.
        if (channelUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, channelUrl);
        }
        _argIndex = 2;
        // As with deletes, a null uniqueId matches no rows, so the update changes nothing.
        if (uniqueId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, uniqueId);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUdpateChannelUrl.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getByServerId(final int serverId, final int type,
      final Continuation<? super List<HistoryData>> continuation) {
    final String _sql = "SELECT * FROM historydata WHERE server_id=? AND type=? ORDER BY id DESC";
    // The query object is acquired from Room's pool with room for two arguments and returned to it
    // only in the finally block after the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serverId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    // The false flag reads without opening a transaction; rows come newest first because of ORDER
    // BY id DESC.
    return CoroutinesRoom.execute(__db, false, new Callable<List<HistoryData>>() {
      @Override
      public List<HistoryData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once before the loop; a missing column throws instead of
          // reading wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfChannelUid = CursorUtil.getColumnIndexOrThrow(_cursor, "unique_id");
          final int _cursorIndexOfChannelUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_url");
          // An empty result still returns an empty list, never null.
          final List<HistoryData> _result = new ArrayList<HistoryData>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HistoryData _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpServerId;
            _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
            final String _tmpChannelUid;
            _tmpChannelUid = _cursor.getString(_cursorIndexOfChannelUid);
            final String _tmpChannelUrl;
            _tmpChannelUrl = _cursor.getString(_cursorIndexOfChannelUrl);
            _item = new HistoryData(_tmpId,_tmpServerId,_tmpType,_tmpGroupId,_tmpChannelUid,_tmpChannelUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
