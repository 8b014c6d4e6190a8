/*
 * Room access for the search table: bulk insert-or-replace, a full wipe, and a raw cursor over the
 * suggestion columns.
 */
package tv.solvinia.mytvonline.search

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class SearchableDao {

    /**
     * A row with an existing _id is overwritten, so inserting the same program again replaces its
     * earlier suggestion.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(entities: List<SearchableEntity>)


    @Query("DELETE FROM SearchableEntity")
    abstract fun deleteAll()

    @Query("SELECT _id, " +
            "suggest_intent_extra_data, " +
            "suggest_text_1, " +
            "suggest_text_2, " +
            "suggest_result_card_image " +
            "FROM SearchableEntity")
    /**
     * Returns a Cursor rather than entities and leaves out type, year and duration.
     */
    abstract fun contentProviderQueryAll(): Cursor
}
