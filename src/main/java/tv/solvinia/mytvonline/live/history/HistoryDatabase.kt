/*
 * Room database with only the history table, opened once per process as "history.db" through
 * getInstance.
 */
package tv.solvinia.mytvonline.live.history

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [HistoryData::class], version = 1, exportSchema = false)
abstract class HistoryDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile
        private var instance: HistoryDatabase? = null

        fun getInstance(context: Context): HistoryDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context, HistoryDatabase::class.java, "history.db").build()
                    .also { instance = it }
            }
    }
}
