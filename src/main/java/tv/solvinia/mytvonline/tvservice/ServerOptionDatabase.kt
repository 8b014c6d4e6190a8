/*
 * Builds a Room database stored as server_opt.db under the given root directory. Each newInstance
 * call creates a new database object, so callers should keep one.
 */
package tv.solvinia.mytvonline.tvservice

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class ServerOptionDatabase : RoomDatabase() {
    companion object {
        fun newInstance(context: Context, rootDir: String): ServerOptionDatabase {
            return Room.databaseBuilder(
                    context,
                    ServerOptionDatabase::class.java,
                    "$rootDir/server_opt.db"
            ).build()
        }
    }
}
