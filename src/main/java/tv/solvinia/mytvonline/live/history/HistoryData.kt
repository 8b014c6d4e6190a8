/*
 * Room entity for one history row; leaving id at 0 lets Room generate it.
 */
package tv.solvinia.mytvonline.live.history

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
data class HistoryData(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val serverId: Int,
    val type: Int,
    val groupId: Int,
    val channelUid: String,
    val channelUrl: String
)
