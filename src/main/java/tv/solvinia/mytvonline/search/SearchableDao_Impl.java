/*
 * Room DAO for the search_content table. insertAll writes a batch of SearchableEntity rows in one
 * transaction, deleteAll empties the table, and contentProviderQueryAll returns every row as a raw
 * Cursor. The insert and delete statements are built once in the constructor and reused.
 */
package tv.solvinia.mytvonline.search;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public final class SearchableDao_Impl extends SearchableDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SearchableEntity> __insertionAdapterOfSearchableEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SearchableDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchableEntity = new EntityInsertionAdapter<SearchableEntity>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, SearchableEntity value) {
        if (value.getType() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getType());
        }
        if (value.get_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.get_id());
        }
        if (value.getSuggest_intent_extra_data() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSuggest_intent_extra_data());
        }
        if (value.getSuggest_text_1() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSuggest_text_1());
        }
        if (value.getSuggest_text_2() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSuggest_text_2());
        }
        if (value.getSuggest_result_card_image() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSuggest_result_card_image());
        }
        if (value.getSuggest_production_year() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSuggest_production_year());
        }
        if (value.getSuggest_duration() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSuggest_duration());
        }
      }

      @Override
      public String createQuery() {
        // A row that conflicts on a key or unique constraint replaces the existing row instead of
        // failing the batch.
        return "INSERT OR REPLACE INTO `search_content` (`type`,`_id`,`suggest_intent_extra_data`,`suggest_text_1`,`suggest_text_2`,`suggest_result_card_image`,`suggest_production_year`,`suggest_duration`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Delete from search_content";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<SearchableEntity> datas) {
    // All rows go in one transaction. If any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back the whole batch.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchableEntity.insert(datas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally, after the transaction ends, so it goes back
    // even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Cursor contentProviderQueryAll() {
    final String _sql = "SELECT * FROM search_content";
    // There are no bind arguments, hence 0. The caller owns the returned cursor and must close it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    return _cursor;
  }
}
