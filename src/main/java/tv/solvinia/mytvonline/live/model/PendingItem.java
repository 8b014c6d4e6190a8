/*
 * Marker interface with no methods, implemented by HistoryChannelInfo and RecentVodPendingItem.
 */
package tv.solvinia.mytvonline.live.model;

public interface PendingItem {
}
