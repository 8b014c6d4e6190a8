/*
 * Keeps one process-wide database handle in the companion object. initialize must run before the
 * handle is used, and each call replaces the earlier handle with one built under the base data
 * directory.
 */
package tv.solvinia.mytvonline.tvservice

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import tv.solvinia.mytvonline.common.constant.BaseDataPath

class SOManager {
    companion object {
        
        private val scope = CoroutineScope(Dispatchers.IO)
        private var db: ServerOptionDatabase? = null

        fun initialize(context: Context) {
            db = ServerOptionDatabase.newInstance(
                context, BaseDataPath.get().dbBaseDir
            )
        }
        
    }
}
