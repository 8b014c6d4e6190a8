/*
 * Records and reads per-server channel viewing history through a DAO from HistoryDatabase.
 * initialize must run first, because the context and DAO are lateinit and any earlier call throws.
 * Add, URL update and delete are launched on one shared IO scope and return at once. Its
 * SupervisorJob keeps one failed write from cancelling later ones. Reads block the caller until
 * the query finishes.
 */
package tv.solvinia.mytvonline.live.history

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tv.solvinia.mytvonline.common.util.Clog
import tv.solvinia.mytvonline.live.model.HistoryChannelInfo

class HistoryManager {
    companion object {
        val TAG = "HistoryManager"
        private lateinit var appContext: Context
        private val job = SupervisorJob()
        private var historyScope = CoroutineScope(Dispatchers.IO + job)
        private lateinit var historyDao: HistoryDao

        fun initialize(context: Context) {
            appContext = context
            historyDao = HistoryDatabase.getInstance(appContext).historyDao()
        }

        fun add(serverId: Int, type: Int?, groupId: Int, channelUid: String, channelUrl: String) {
            Clog.d(TAG, "add $serverId  $type  $channelUid")
            // The insert runs later on the IO scope, so a null type fails at the !! inside the
            // coroutine rather than in this call.
            historyScope.launch {
                historyDao.insertByRule(
                    HistoryData(
                        serverId = serverId,
                        type = type!!,
                        groupId = groupId,
                        channelUid = channelUid,
                        channelUrl = channelUrl
                    )
                )
            }
        }

        fun updateUrl(uniqueId: String, channelUrl: String) {
            historyScope.launch {
                historyDao.udpateChannelUrl(uniqueId, channelUrl)
            }
        }

        /**
         * runBlocking holds the calling thread while the async query runs on the IO scope. Each
         * row keeps only groupId, channelUid and channelUrl, and the result is empty when no rows
         * match.
         */
        fun getByServerId(serverId: Int, svcType: Int): List<HistoryChannelInfo> =
            runBlocking {
                val result = ArrayList<HistoryChannelInfo>()
                val dataList = historyScope.async {
                    historyDao.getByServerId(
                        serverId,
                        svcType
                    )
                }
                val list = dataList.await()
                for (info in list) {
                    result.add(HistoryChannelInfo(info.groupId, info.channelUid, info.channelUrl))
                }
                Clog.d(TAG, "getServerId $result")

                result
            }

        /**
         * remainLastChannel picks between deleteWithLimit with a limit of 1 and the plain delete
         * for the server.
         */
        fun deleteBySeverId(serverId: Int, remainLastChannel: Boolean) {
            historyScope.launch {
                if (remainLastChannel) {
                    historyDao.deleteWithLimit(serverId, 1)
                } else {
                    historyDao.delete(serverId)
                }
            }
        }
    }
}
