/*
 * Room data access for the history table. It covers deletes, trimming per server, listing by
 * server and type, and channel URL updates. Everything is combined in a transactional insert that
 * first drops the channel's earlier entries, then trims the server's list.
 */
package tv.solvinia.mytvonline.live.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import tv.solvinia.mytvonline.common.util.Clog

@Dao
interface HistoryDao {

    @Query("DELETE FROM history WHERE id = :id")
    suspend fun delete(id: Int)

    @Query("DELETE FROM history WHERE channelUid = :channelUid")
    suspend fun deleteByChannelUid(channelUid: String)

    /**
     * With ids sorted highest first, this skips the newest `limit` rows and deletes up to `limit`
     * rows after them. For example, with limit 15 and 20 rows, the 5 oldest go.
     */
    @Query(
        """
            DELETE FROM history 
            WHERE id IN (
             SELECT id FROM history
             WHERE serverId = :serverId
             ORDER BY id DESC
             LIMIT :limit OFFSET :limit
        )
        """
    )
    suspend fun deleteWithLimit(serverId: Int, limit: Int)

    @Insert
    fun insert(data: HistoryData)

    /**
     * Highest id first, so the most recently inserted rows lead.
     */
    @Query("SELECT * FROM history WHERE serverId = :serverId AND type = :type ORDER BY id DESC")
    suspend fun getByServerId(serverId: Int, type: Int): List<HistoryData>

    @Query("UPDATE history SET channelUrl = :channelUrl WHERE channelUid = :channelUid")
    suspend fun udpateChannelUrl(channelUid: String, channelUrl: String)

    // Replaces any entry for the same channel and keeps the per-server history bounded before inserting.
    @Transaction
    suspend fun insertByRule(item: HistoryData) {
        Clog.d(TAG, "insertByRule $item")
        // Matches channelUid across every server, so a replayed channel leaves no older duplicate.
        deleteByChannelUid(item.channelUid)
        // Trimming runs before the insert, so a server can end with 16 rows.
        deleteWithLimit(item.serverId, 15)
        insert(item)
    }

    companion object {
        val TAG = "HistoryDao"
    }
}
