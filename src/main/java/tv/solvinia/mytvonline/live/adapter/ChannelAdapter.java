/*
 * Keeps a channel list for a RecyclerView in two copies: the full list set for a group, and the
 * shown list the rows are bound from. Favorite filtering, channel-number matching and search
 * results narrow or replace the shown list. setChannels and restoreChannels rebuild the shown list
 * from the full one and then apply the favorite-only preference, while extractChannels and
 * extractFavorites filter whatever is shown now, so their effects stack. When the favorite filter
 * matches nothing, a shared placeholder row is shown instead. Subclasses create and bind the rows,
 * and getServicesNeedRequestShortEpg picks a window of channels around the selection.
 */
package tv.solvinia.mytvonline.live.adapter;

import android.content.Context;
import android.view.View;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public abstract class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    /**
     * Placeholder row shown when the favorite filter matches nothing. isNoFavItem compares against
     * this one static instance, and each constructor call overwrites its name and short name from
     * string resources.
     */
    private static final ServiceInfo NO_FAVORITE_ITEM =
            new ServiceInfo(-1L, -1, -1, -1, "", "", -1, -1, -1, -1, 0);

    /**
     * True while the shown list holds search results. setSearchedChannels sets it, and
     * setChannels, restoreChannels and clear reset it.
     */
    private boolean mIsSearchListShown;

    private GroupItem mCurrentGroupItem;
    /**
     * Full channel list of the current group, copied in setChannels so that later changes to the
     * caller's list do not reach it.
     */
    private List<ServiceInfo> mOriginalChannels;
    /**
     * List the rows are bound from; getItem, getItemCount and all positions refer to it.
     */
    private List<ServiceInfo> mExtractedChannels;

    /**
     * Pairs a leanback Presenter and its presenter holder with the RecyclerView holder, and
     * remembers the ServiceInfo bound last so that click handlers can read the row's channel.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final Presenter mPresenter;
        final Presenter.ViewHolder mHolder;
        ServiceInfo mServiceInfo;

        public final Presenter getPresenter() {
            return mPresenter;
        }

        public final Presenter.ViewHolder getViewHolder() {
            return mHolder;
        }

        public final ServiceInfo getServiceInfo() {
            return mServiceInfo;
        }

        public final void setServiceInfo(ServiceInfo serviceInfo) {
            mServiceInfo = serviceInfo;
        }

        public ViewHolder(Presenter presenter, View v, Presenter.ViewHolder holder) {
            super(v);
            mPresenter = presenter;
            mHolder = holder;
        }
    }

    public ChannelAdapter(Context context) {
        NO_FAVORITE_ITEM.setName(context.getString(R.string.msg_no_favorites));
        NO_FAVORITE_ITEM.setShortName(context.getString(R.string.msg_clear_filter));
    }

    @Override
    public int getItemCount() {
        // The list is null until setChannels runs, so the count is zero rather than failing.
        if (mExtractedChannels == null)
            return 0;
        return mExtractedChannels.size();
    }

    public void clear(GroupItem group) {
        mCurrentGroupItem = group;
        mIsSearchListShown = false;
        // Both lists are created only in setChannels, so this needs setChannels to have run first.
        mOriginalChannels.clear();
        mExtractedChannels.clear();
    }

    public GroupItem getGroup() {
        return mCurrentGroupItem;
    }

    public void setChannels(List<ServiceInfo> channels, GroupItem group) {
        mCurrentGroupItem = group;
        mIsSearchListShown = false;
        mOriginalChannels = new ArrayList<>(channels);
        mExtractedChannels = new ArrayList<>(mOriginalChannels);
        // Favorite groups are not filtered again; for any other group, the stored favorite-only
        // preference narrows the shown list.
        if (group != null && !group.isFav() && isFavoriteFiltered())
            extractFavorites();
        Clog.r("ChannelAdapter", "setChannels - original size: " + mOriginalChannels.size() +
                ", extracted size: " + mExtractedChannels.size());
    }

    public void restoreChannels() {
        mIsSearchListShown = false;
        boolean isFavoriteFiltered = isFavoriteFiltered();
        Clog.r("ChannelAdapter", "restoreChannels - isFavoriteFiltered: " + isFavoriteFiltered);
        // Recopying the full list drops any search or channel-number filtering before the favorite
        // filter is applied again.
        mExtractedChannels = new ArrayList<>(mOriginalChannels);
        if (isFavoriteFiltered)
            extractFavorites();
    }

    public boolean isSearchList() {
        return mIsSearchListShown;
    }

    public boolean hasExtractedChannels() {
        // List.equals compares elements in order, so this is false whenever the shown list matches
        // the full list, including after a filter that kept every channel.
        return !mOriginalChannels.equals(mExtractedChannels);
    }

    public List<ServiceInfo> getExtractedChannels() {
        return mExtractedChannels;
    }

    public ServiceInfo getItem(int position) {
        return mExtractedChannels.get(position);
    }

    public int getPosition(ServiceInfo item) {
        // Linear scan that matches with BaseLiveManager.equalServiceInfo rather than equals, and
        // returns -1 when nothing matches.
        for (int i = 0; i < getItemCount(); i++) {
            if (BaseLiveManager.equalServiceInfo(getItem(i), item))
                return i;
        }
        return -1;
    }

    public int findPosition(ServiceInfo svc) {
        int position = svc != null ? getPosition(svc) : -1;
        // Falls back to 0 for a null channel or one that is not shown, so the result is never
        // negative.
        return position > -1 ? position : 0;
    }

    /**
     * Keeps the shown channels whose display number, as text, starts with the given digits; for
     * example, 12 keeps 12, 120 and 1234 but not 212. It works on the current shown list, so
     * repeated calls narrow the list further.
     */
    public List<ServiceInfo> extractChannels(int originalChannelNumber) {
        // The list is copied first because mExtractedChannels is cleared and refilled below.
        List<ServiceInfo> originChannels = new ArrayList<>(mExtractedChannels);
        String channelNumber = String.valueOf(originalChannelNumber);
        mExtractedChannels.clear();
        for (ServiceInfo channel : originChannels) {
            String dpNumber = String.valueOf(channel.getDpNumber());
            if (dpNumber.startsWith(channelNumber)) {
                mExtractedChannels.add(channel);
            }
        }

        // A nonzero favorite sort option re-sorts the matches through sortServiceInfoList with 0,
        // and the returned list replaces the shown one.
        if (LiveFavoriteManager.getInstance().getSortOption() != 0) {
            mExtractedChannels = LiveFavoriteManager.getInstance().sortServiceInfoList(
                    mExtractedChannels, 0);
        }
        return mExtractedChannels;
    }

    public boolean isFavoriteFiltered() {
        boolean isFavorite = PrefManager.getInstance().getBoolean("PREF_ONLY_FAVORITE_FILTER", false);
        Clog.r("ChannelAdapter", "isFavoriteFiltered: " + isFavorite);
        return isFavorite;
    }

    public void setFavoriteFilter(boolean isFilter) {
        Clog.r("ChannelAdapter", "setFavoriteFilter: " + isFilter);
        PrefManager.getInstance().putBoolean("PREF_ONLY_FAVORITE_FILTER", isFilter);

        // Turning the filter on narrows the current shown list; turning it off rebuilds the list
        // from the full one, which also discards any search results.
        if (isFilter)
            extractFavorites();
        else
            restoreChannels();
        // A full refresh is used because the shown list may have been replaced rather than edited.
        notifyDataSetChanged();
    }

    private List<ServiceInfo> extractFavorites() {
        List<ServiceInfo> originChannels = new ArrayList<>(mExtractedChannels);
        mExtractedChannels.clear();

        for (ServiceInfo channel : originChannels) {
            if (channel.isFavorite()) {
                mExtractedChannels.add(channel);
            }
        }
        // An empty result gets the placeholder, so the list still shows one row with the
        // no-favorites text.
        if (mExtractedChannels.isEmpty())
            mExtractedChannels.add(NO_FAVORITE_ITEM);
        return mExtractedChannels;
    }

    public void addNoFavoriteItem() {
        mExtractedChannels.add(NO_FAVORITE_ITEM);
    }

    public static boolean isNoFavItem(ServiceInfo svc) {
        return NO_FAVORITE_ITEM.equals(svc);
    }

    public void setSearchedChannels(List<ServiceInfo> searchResultList) {
        mIsSearchListShown = true;
        // Only the shown list is replaced; the full list stays, so restoreChannels can return to
        // it.
        mExtractedChannels = new ArrayList<>(searchResultList);
    }

    /**
     * Applies a changed channel option to the first shown row that equals updatedSvc. A channel
     * losing its favorite flag is removed when the current group is a favorite group or the
     * favorite filter is on; any other change replaces the row in place.
     */
    public void onChannelOptionChanged(int optType, ServiceInfo updatedSvc, GroupItem currentGroup) {
        List<ServiceInfo> adapterList = getExtractedChannels();
        boolean updateItem = false;
        for (int i = 0; i < adapterList.size(); i++) {
            if (adapterList.get(i).equals(updatedSvc)) {
                // 16: favorite flag changed
                if (optType == TVConstants.ServiceFlag.FAV && !updatedSvc.isFavorite()) {
                    if (currentGroup.isFav()) {
                        adapterList.remove(i);
                        notifyItemRemoved(i);
                        // When group channel numbers are on, the remaining channels are
                        // renumbered, and rows from i to the end are redrawn so that their numbers
                        // update.
                        if (!adapterList.isEmpty() && ConnectionsManager.getInstance().isGroupChannelNumberOn()) {
                            LiveManager.getInstance().setChannelDisplayNumber(adapterList);
                            notifyItemRangeChanged(i, adapterList.size() - i);
                        }
                        updateItem = true;
                    } else if (isFavoriteFiltered()) {
                        adapterList.remove(i);
                        notifyItemRemoved(i);
                        // Removing the last favorite inserts the placeholder at 0, matching what
                        // extractFavorites does for an empty result.
                        if (adapterList.isEmpty()) {
                            addNoFavoriteItem();
                            notifyItemInserted(0);
                        }
                        updateItem = true;
                    }
                }
                if (!updateItem) {
                    adapterList.set(i, updatedSvc);
                    notifyItemChanged(i);
                }
                break;
            }
        }
    }

    /**
     * Returns the inclusive start and end of a window of about maxItemCount rows around centerPos,
     * shifted to stay inside the list. For example, with listSize 20 and maxItemCount 7: centerPos
     * 1 gives 0..6, centerPos 10 gives 7..13, and centerPos 18 gives 13..19. A list shorter than
     * maxItemCount returns its whole range.
     */
    private static int[] getBothEndPosition(int centerPos, int listSize, int maxItemCount) {
        int beforePositions = maxItemCount / 2;
        int afterPositions = beforePositions;
        int start = 0;
        int end = listSize - 1;
        if (listSize >= maxItemCount) {
            start = centerPos - beforePositions;
            end = centerPos + afterPositions;
            if (start >= 0) {
                if (end > (listSize - 1)) {
                    start = listSize - maxItemCount;
                    end = listSize - 1;
                }
            } else {
                start = 0;
                end = maxItemCount - 1;
            }
        }
        return new int[]{start, end};
    }

    /**
     * Collects service IDs in the window around selectedPosition. Only TV services that are not
     * DVB and not dummy channels are kept, with the selected one placed first in the list; other
     * services are logged and skipped.
     */
    public ArrayList<Long> getServicesNeedRequestShortEpg(int selectedPosition, int itemCount) {
        ArrayList<Long> svcIds = new ArrayList<>();
        int[] position = getBothEndPosition(selectedPosition, getItemCount(), itemCount);
        for (int index = position[0]; index <= position[1]; index++) {
            ServiceInfo svc = getItem(index);
            if (svc.getServiceType() == TVConstants.ServiceType.TV &&
                    !svc.isDvb() && !BaseLiveManager.isDummyChannel(svc)) {
                if (selectedPosition == index)
                    svcIds.add(0, svc.getSvcId());
                else
                    svcIds.add(svc.getSvcId());
            } else {
                Clog.r("ChannelAdapter", "getServicesNeedRequestShortEpg - wrong service : " + svc);
            }
        }
        return svcIds;
    }
}
