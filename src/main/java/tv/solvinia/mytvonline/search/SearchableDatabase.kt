/*
 * Room database holding the search table, created once per process through a double-checked
 * singleton.
 */
package tv.solvinia.mytvonline.search

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [SearchableEntity::class], version = 1, exportSchema = false)
abstract class SearchableDatabase : RoomDatabase() {
    abstract val dao : SearchableDao

    companion object {
        @Volatile
        private var instance: SearchableDatabase? = null
        fun getInstance(context: Context): SearchableDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each building a database, and @Volatile makes the stored
                // instance visible to other threads.
                instance ?: Room.databaseBuilder(context, SearchableDatabase::class.java, "search_content.db").build()
                    .also { instance = it }
            }
    }
}
