/*
 * Shows a live TV side panel with a group list and a channel list, both leanback vertical grids
 * whose adapters initList builds from the LiveManager singleton's current groups, channels and
 * group. Focus moves and clicks in either grid go out through the one OnChannelListListener set
 * with setOnChannelClickListener. The host drives the panel through package-private calls:
 * showChannelList, showChannelListPip, showGroupList and showSearchedChannelList fill and reveal
 * it, and hideChannelList puts LiveManager's live list back into the channel adapter. The channel
 * adapter holds the shared state (current group, favourite filter, number-search extraction,
 * search and PIP mode), which the panel reads back for icons, messages and fallbacks. Apart from
 * hideChannelList, the methods that use the adapters do not check for null, so initList has to run
 * first.
 */
package tv.solvinia.mytvonline.live.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.view.LiveSimpleView;
import tv.solvinia.mytvonline.leanback.view.LiveVerticalGridView;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.adapter.LiveChannelAdapter;
import tv.solvinia.mytvonline.live.adapter.SimpleTextAdapter;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

/**
 * The panel starts hidden and has no adapters until initList runs. Header text, title rows and the
 * filter icon are switched by hand in each show method.
 */
class LiveChannelListLayout extends FrameLayout {
    private FrameLayout mChannelListFrame;
    private LiveVerticalGridView mChannelListView;
    private LiveChannelAdapter mChannelListAdapter;

    private RelativeLayout mGroupListFrame;
    private LiveVerticalGridView mGroupListView;
    private SimpleTextAdapter mGroupListAdapter;

    private TextView mGroupName;

    private ImageView mLeftArrowImageVIew;
    private ImageView mFilterImageView;
    private RelativeLayout mChannelListTitleChannel;
    private RelativeLayout mChannelListTitleGroup;

    private OnChannelListListener mOnChannelListCallback;

    /**
     * Installed on the channel adapter so each new LiveSimpleView row gets a click handler. The
     * group is read from the adapter at click time, not when the holder is created, so a recycled
     * row reports whatever group the list shows now.
     */
    private final LiveChannelAdapter.AdapterListener mChannelListAdapterListener = new LiveChannelAdapter.AdapterListener() {
        @Override
        public void onCreateViewHolder(final ChannelAdapter.ViewHolder viewHolder) {
            if (viewHolder.getViewHolder().view instanceof LiveSimpleView) {
                ((LiveSimpleView) viewHolder.getViewHolder().view).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceInfo serviceInfo = viewHolder.getServiceInfo();
                        Clog.r("LiveChannelListLayout", "live channel list clicked - service : " + serviceInfo);
                        if (mOnChannelListCallback != null) {
                            mOnChannelListCallback.onChannelClick(getChannelAdapterGroup(), serviceInfo);
                        }
                    }
                });
            }
        }
    };

    /**
     * Reports channel focus moves to the callback, at most once per distinct channel.
     * mLastSelected starts null, so the first selection always reports. Selecting the same
     * ServiceInfo again, for example after a data refresh, is compared with equals and skipped.
     */
    private OnChildViewHolderSelectedListener mChannelSelectedListener = new OnChildViewHolderSelectedListener() {
        private ServiceInfo mLastSelected;

        @Override
        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child,
                                              int position, int subposition) {
            // -1 means nothing is selected. The upper bound skips positions left stale after the
            // adapter's list shrank.
            if (position == -1 || mChannelListAdapter.getItemCount() <= position) {
                return;
            }
            if (mOnChannelListCallback != null) {
                ServiceInfo serviceInfo = mChannelListAdapter.getItem(position);
                if (!serviceInfo.equals(mLastSelected)) {
                    // mLastSelected only changes while a callback is set, so selections made with
                    // no listener are not remembered.
                    mLastSelected = serviceInfo;
                    mOnChannelListCallback.onChannelSelected(mLastSelected);
                }
            }
        }

        @Override
        public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child,
                                                           int position, int subposition) {
            super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
        }
    };

    /**
     * Unlike the channel listener, this one does no de-duplication: every focus change in the
     * group grid rewrites the header and calls onGroupSelected, even before any click.
     */
    private OnChildViewHolderSelectedListener mGroupSelectedListener = new OnChildViewHolderSelectedListener() {
        @Override
        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child,
                                              int position, int subposition) {
            if (position == -1) {
                return;
            }
            // The cast assumes every item in the group adapter is a GroupItem, which holds because
            // initList fills it from LiveManager's group list.
            final GroupItem groupItem = (GroupItem) mGroupListAdapter.getItem(position);
            mGroupName.setText(getContext().getString(R.string.live_group,
                    groupItem.getDisplayName(getContext())));
            if (mOnChannelListCallback != null) {
                mOnChannelListCallback.onGroupSelected(groupItem);
            }
        }

        @Override
        public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child,
                                                           int position, int subposition) {
            super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
        }
    };

    /**
     * A click only forwards the group. Loading that group's channels is left to the callback
     * owner.
     */
    private final SimpleTextAdapter.OnItemClickListener mOnGroupItemClickListener = new SimpleTextAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(SimpleTextAdapter.ViewHolder viewHolder) {
            if (mOnChannelListCallback != null) {
                mOnChannelListCallback.onGroupClick((GroupItem) viewHolder.getItem());
            }
        }
    };

    private TextView mChannelListMessageTextView;
    /**
     * The empty-list text for the current list, kept so handleNumberSearchEnded can show it again
     * after a number search that set its own message. An empty string means the list set no text.
     */
    private String mLastEmptyMessage = "";

    public LiveChannelListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated with attachToRoot true, so rootView is this view and the lookups
     * search its new children.
     */
    public LiveChannelListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.layout_live_channel_list, this, true);

        mChannelListFrame = rootView.findViewById(R.id.channel_list_frame);
        mChannelListView = rootView.findViewById(R.id.channel_list);

        mGroupListFrame = rootView.findViewById(R.id.group_list_frame);
        mGroupListView = rootView.findViewById(R.id.group_vertical_grid);
        mGroupName = rootView.findViewById(R.id.live_group_name);
        mLeftArrowImageVIew = rootView.findViewById(R.id.live_channel_list_icon_channels);
        mChannelListTitleChannel = rootView.findViewById(R.id.live_channel_list_title_channels);
        mChannelListTitleGroup = rootView.findViewById(R.id.live_channel_list_title_groups);
        mChannelListMessageTextView = rootView.findViewById(R.id.channel_list_message_view);
        mFilterImageView = rootView.findViewById(R.id.image_view_filter);

        // These page sizes also set the row window that updateEpg and
        // getServicesNeedRequestShortEpg work on.
        mChannelListView.setItemCountPerPage(7);
        mGroupListView.setItemCountPerPage(9);

        setVisibility(GONE);
    }

    /**
     * Sets adapters before their listeners, and this must run before any other method that uses
     * mChannelListAdapter or mGroupListAdapter.
     */
    void initList() {
        Clog.r("LiveChannelListLayout", "initList");

        mGroupListAdapter = new SimpleTextAdapter(LiveManager.getInstance().getGroupList());
        mGroupListAdapter.setItemTextColorList(R.color.selector_list_item);
        mGroupListView.setAdapter(mGroupListAdapter);
        mGroupListAdapter.setOnItemClickListener(mOnGroupItemClickListener);
        mGroupListView.setOnChildViewHolderSelectedListener(mGroupSelectedListener);

        LiveChannelAdapter adapter = new LiveChannelAdapter(getContext(),
                LiveManager.getInstance().getChannelList(),
                LiveManager.getInstance().getGroup());
        mChannelListAdapter = adapter;
        mChannelListView.setAdapter(mChannelListAdapter);
        mChannelListAdapter.setAdapterListener(mChannelListAdapterListener);
        mChannelListView.setVerticalSpacing((int) getResources().getDimension(R.dimen.live_simple_vertical_space));
        mChannelListView.setOnChildViewHolderSelectedListener(mChannelSelectedListener);
    }

    /**
     * Acts only when result is 0 and the favourite filter is on. If the started channel is not in
     * the filtered list, the filter is dropped so the list contains that channel.
     */
    void onServiceStarted(int result, ServiceInfo channel, GroupItem group) {
        if (result == 0 && mChannelListAdapter.isFavoriteFiltered()) {
            if (!mChannelListAdapter.getExtractedChannels().contains(channel)) {
                mChannelListAdapter.setFavoriteFilter(false);
            }
        }
    }

    private void refreshChannelListMessageTextView(boolean isVisible, String message) {
        if (isVisible) {
            mChannelListMessageTextView.setText(message);
            mChannelListMessageTextView.setVisibility(VISIBLE);
        } else {
            mChannelListMessageTextView.setVisibility(GONE);
        }
    }

    /**
     * Ends a number search. restoreChannels runs first so setSelectedChannel finds the channel in
     * the full list. A locked adult group hides the message outright. Otherwise the saved
     * mLastEmptyMessage is shown if the restored list is empty.
     */
    void handleNumberSearchEnded(ServiceInfo channel) {
        mChannelListAdapter.restoreChannels();

        setSelectedChannel(channel);
        mChannelListAdapter.notifyDataSetChanged();

        GroupItem adapterGroupItem = getChannelAdapterGroup();
        if (LiveManager.getInstance().isLockedAdultGroup(adapterGroupItem)) {
            mChannelListMessageTextView.setVisibility(GONE);
        } else {
            refreshChannelListMessageTextView(mChannelListAdapter.getExtractedChannels().isEmpty(), mLastEmptyMessage);
        }
        requestFocus();
    }

    /**
     * Normal lists always use the no_channels text when empty.
     */
    void setChannels(GroupItem group, List<ServiceInfo> channels) {
        setChannelsInternal(group, channels, getResources().getString(R.string.no_channels));
    }

    /**
     * Tells null from empty. A null list becomes an empty list with no_channels, an empty list
     * gets msg_not_available, and a non-empty list keeps an empty message.
     */
    void setChannelsPip(GroupItem group, List<ServiceInfo> channels) {
        String lastEmptyMessage = "";

        if (channels == null) {
            channels = new ArrayList<>();
            lastEmptyMessage = getResources().getString(R.string.no_channels);
        } else if (channels.isEmpty()) {
            lastEmptyMessage = getResources().getString(R.string.msg_not_available);
        }
        setChannelsInternal(group, channels, lastEmptyMessage);
    }

    /**
     * channels must not be null here, since isEmpty is called on it. This is why setChannelsPip
     * swaps null for an empty list first.
     */
    private void setChannelsInternal(GroupItem group, List<ServiceInfo> channels, String lastEmptyMessage) {
        mChannelListAdapter.setChannels(channels, group);
        mChannelListAdapter.notifyDataSetChanged();

        mLastEmptyMessage = lastEmptyMessage;
        refreshChannelListMessageTextView(channels.isEmpty(), mLastEmptyMessage);
    }

    void clearChannels(GroupItem group) {
        mChannelListAdapter.clear(group);
        mChannelListAdapter.notifyDataSetChanged();
    }

    List<ServiceInfo> getChannels() {
        return mChannelListAdapter.getExtractedChannels();
    }

    /**
     * Returns null when the playing channel is in the filtered list. Otherwise it picks a
     * fallback: with one item, that item; on CHANNEL_UP, the last item; for any other key, index
     * 1. Example: filtered [A,B,C] with the playing channel absent gives C for CHANNEL_UP and B
     * for other keys.
     */
    ServiceInfo getValidServiceInfoIfFavoriteFiltered(KeyEvent keyEvent) {
        if (!isLiveChannelInFavoriteFilterChannels()) {
            if (mChannelListAdapter.getExtractedChannels().size() <= 1) {
                return mChannelListAdapter.getExtractedChannels().get(0);
            } else {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) {
                    return mChannelListAdapter.getExtractedChannels().get(mChannelListAdapter.getExtractedChannels().size() - 1);
                } else {
                    return mChannelListAdapter.getExtractedChannels().get(1);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Linear scan using ServiceInfo.equals against LiveManager's current channel.
     */
    private boolean isLiveChannelInFavoriteFilterChannels() {
        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();

        for (ServiceInfo info : mChannelListAdapter.getExtractedChannels()) {
            if (serviceInfo.equals(info)) {
                return true;
            }
        }
        return false;
    }

    boolean isNoFavItem(ServiceInfo serviceInfo) {
        return ChannelAdapter.isNoFavItem(serviceInfo);
    }

    /**
     * Narrows the adapter to channels matching chNum and shows no_channels_found when none match.
     * mLastEmptyMessage is left as is so handleNumberSearchEnded can bring back the earlier text.
     */
    List<ServiceInfo> extractChannelListServiceInfos(int chNum) {
        List<ServiceInfo> list = mChannelListAdapter.extractChannels(chNum);
        mChannelListAdapter.notifyDataSetChanged();

        refreshChannelListMessageTextView(list.isEmpty(), getResources().getString(R.string.no_channels_found));
        return list;
    }

    /**
     * Returns a channel only while the channel grid holds a focused child. A selected position in
     * an unfocused grid gives null.
     */
    ServiceInfo getSelectedChannel() {
        if (mChannelListView.getFocusedChild() != null) {
            int position = mChannelListView.getSelectedPosition();
            if (position != -1) {
                return mChannelListAdapter.getItem(position);
            }
        }
        return null;
    }

    void onChannelOptionChanged(int option, ServiceInfo channel) {
        mChannelListAdapter.onChannelOptionChanged(option, channel, getChannelAdapterGroup());
    }

    /**
     * Refreshes at most one row, the first whose ServiceInfo matches epgServiceInfo, and only
     * inside a window of about two pages around the selection, and only while the grid has focus.
     */
    void updateEpg(ServiceInfo epgServiceInfo) {
        if (mChannelListView.hasFocus()) {
            int selPos = mChannelListView.getSelectedPosition();
            int itemCnt = mChannelListView.getItemCountPerPage();
            int itemSize = mChannelListAdapter.getItemCount();

            int startPos;
            int endPos;
            // With itemCnt 7 and 50 items: selPos 3 gives rows 0..13, selPos 20 gives 14..26, and
            // selPos 48 (above 43) gives 36..49.
            if (selPos < itemCnt) {
                startPos = 0;
                endPos = startPos + ((itemCnt * 2) - 1);
            } else if (selPos > (itemSize - itemCnt)) {
                endPos = itemSize - 1;
                startPos = endPos - ((itemCnt * 2) - 1);
            } else {
                startPos = selPos - itemCnt + 1;
                endPos = selPos + itemCnt - 1;
            }
            // Clamps for lists shorter than the window. With 5 items, the first case's end of 13
            // becomes 4.
            startPos = startPos < 0 ? 0 : startPos;
            endPos = endPos < mChannelListAdapter.getItemCount() ? endPos : mChannelListAdapter.getItemCount() - 1;

            for (int pos = startPos; pos <= endPos; pos++) {
                if (BaseLiveManager.equalServiceInfo(mChannelListAdapter.getItem(pos), epgServiceInfo)) {
                    mChannelListAdapter.notifyItemChanged(pos);
                    break;
                }
            }
        }
    }

    /**
     * Clears the selected state on the first bound row that has it. Rows without a view holder,
     * which are not bound, are skipped.
     */
    void clearLiveChannel() {
        for (int i = 0; i < mChannelListAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = mChannelListView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                View view = holder.itemView;
                if (view.isSelected()) {
                    view.setSelected(false);
                    break;
                }
            }
        }
    }

    /**
     * Marks the row of the matching channel as selected. If that row has no bound view, nothing is
     * marked, but the loop still stops at the first match.
     */
    void setLiveChannel(ServiceInfo serviceInfo) {
        for (int i = 0; i < mChannelListAdapter.getItemCount(); i++) {
            if (mChannelListAdapter.getItem(i) == null) {
                continue;
            }

            if (BaseLiveManager.equalServiceInfo(mChannelListAdapter.getItem(i), serviceInfo)) {
                RecyclerView.ViewHolder holder = mChannelListView.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    View view = holder.itemView;
                    view.setSelected(true);
                }
                break;
            }
        }
    }

    /**
     * Returns the position the adapter reports so callers can use it after the selection is
     * applied.
     */
    int setSelectedChannel(ServiceInfo serviceInfo) {
        int pos = mChannelListAdapter.findPosition(serviceInfo);
        mChannelListView.setSelectedPosition(pos);
        return pos;
    }

    /**
     * Matches on group id, not identity. If no group matches, it falls back to 0, so an unknown
     * group selects the first row.
     */
    int findPosition(GroupItem groupItem) {
        for (int i = 0; i < mGroupListAdapter.getItemCount(); i++) {
            GroupItem item = (GroupItem) mGroupListAdapter.getItem(i);
            if (item.getId() == groupItem.getId()) {
                return i;
            }
        }
        return 0;
    }

    void setSelectedGroup(GroupItem groupItem) {
        mGroupName.setText(getContext().getString(R.string.live_group, groupItem.getDisplayName(getContext())));
        mGroupListView.setSelectedPosition(findPosition(groupItem));
    }

    /**
     * Exactly the groups whose id equals group's id end up activated, and all others are cleared.
     * A full rebind then repaints every row.
     */
    void setLiveGroup(GroupItem group) {
        for (int i = 0; i < mGroupListAdapter.getItemCount(); i++) {
            GroupItem item = (GroupItem) mGroupListAdapter.getItem(i);
            item.setActivated(item.getId() == group.getId());
        }
        mGroupListAdapter.notifyDataSetChanged();
    }

    GroupItem getSelectedGroup() {
        return (GroupItem) mGroupListAdapter.getItem(mGroupListView.getSelectedPosition());
    }

    GroupItem getChannelAdapterGroup() {
        return mChannelListAdapter.getGroup();
    }

    boolean isPipChannelListShown() {
        return getVisibility() == VISIBLE && mChannelListAdapter.isPipChannelList();
    }

    boolean isFavoriteFiltered() {
        return mChannelListAdapter.isFavoriteFiltered();
    }

    /**
     * The filter is turned off before findPosition, so the position refers to the unfiltered list
     * where the playing channel is present.
     */
    void releaseFavoriteFilter() {
        mChannelListAdapter.setFavoriteFilter(false);

        ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
        int pos = mChannelListAdapter.findPosition(serviceInfo);
        mChannelListView.setSelectedPosition(pos);
        refreshFilterImageViewVisibility();
    }

    /**
     * The icon shows only when all three hold: the selected group is not the favourites group, the
     * favourite filter is on, and the list is not a search result. A filtered list inside the
     * favourites group therefore shows no icon.
     */
    private void refreshFilterImageViewVisibility() {
        mFilterImageView.setVisibility(!getSelectedGroup().isFav() && mChannelListAdapter.isFavoriteFiltered()
                && !mChannelListAdapter.isSearchList()
                ? VISIBLE : GONE);
    }

    boolean isSearchList() {
        return mChannelListAdapter.isSearchList();
    }

    /**
     * Replaces the list with search results, shows the query in the header and hides the group
     * panel and arrow. Unlike showChannelListInternal it does no slide animation, and it selects
     * the first result after taking focus.
     */
    @SuppressLint("RestrictedApi")
    void showSearchedChannelList(String queryText, List<ServiceInfo> filteredChannels) {
        mChannelListAdapter.setSearchedChannels(filteredChannels);
        mChannelListAdapter.notifyDataSetChanged();

        mGroupName.setText(getContext().getString(R.string.live_find, queryText));
        mChannelListTitleGroup.setVisibility(INVISIBLE);
        mChannelListTitleChannel.setVisibility(VISIBLE);
        mLeftArrowImageVIew.setImageResource(R.drawable.new_ic_arrow_left);
        mLeftArrowImageVIew.setVisibility(INVISIBLE);
        refreshFilterImageViewVisibility();
        mGroupListFrame.setVisibility(GONE);
        setVisibility(VISIBLE);

        mChannelListView.requestFocus();
        mChannelListView.setSelectedPosition(0);
    }

    void showChannelListPip(GroupItem groupItem, GroupItem anotherGroupItem, List<ServiceInfo> lastPipChannelList, ServiceInfo lastSelectedChannel) {
        Clog.r("LiveChannelListLayout", "showChannelListPip - getGroupItem : " + groupItem);
        // The PIP flag is set before the channels are loaded. isPipChannelListShown and
        // hideChannelList read it later.
        mChannelListAdapter.setIsPipChannelList(true);

        setChannelsPip(groupItem, lastPipChannelList);
        showChannelListInternal(groupItem, anotherGroupItem, lastSelectedChannel);
    }

    void showChannelList(GroupItem groupItem, GroupItem anotherGroupItem, List<ServiceInfo> lastPipChannelList, ServiceInfo lastSelectedChannel) {
        Clog.r("LiveChannelListLayout", "showChannelList - getGroupItem : " + groupItem);
        // Clears the PIP flag first so a list left over from PIP mode is not treated as PIP.
        mChannelListAdapter.setIsPipChannelList(false);

        setChannels(groupItem, lastPipChannelList);
        showChannelListInternal(groupItem, anotherGroupItem, lastSelectedChannel);
    }

    /**
     * Callers load the channels first, so setSelectedChannel searches the new list.
     * anotherGroupItem only decides which group row is marked activated, while groupItem decides
     * which row is selected and what the header says.
     */
    private void showChannelListInternal(GroupItem groupItem, GroupItem anotherGroupItem, ServiceInfo lastSelectedChannel) {
        if (lastSelectedChannel != null) {
            setSelectedChannel(lastSelectedChannel);
        }
        setLiveGroup(anotherGroupItem);
        setSelectedGroup(groupItem);

        mGroupName.setText(getContext().getString(R.string.live_group, groupItem.getDisplayName(getContext())));
        mChannelListTitleGroup.setVisibility(INVISIBLE);
        mChannelListTitleChannel.setVisibility(VISIBLE);
        mLeftArrowImageVIew.setVisibility(VISIBLE);
        mGroupListFrame.setVisibility(GONE);
        setVisibility(VISIBLE);
        refreshFilterImageViewVisibility();

        mChannelListView.requestFocus();
        // Slides the channel frame in from the left by the group frame's width.
        mChannelListFrame.startAnimation(getAnimation(true));
    }

    /**
     * On hide, the adapter is reset to the live state. A PIP list returns to LiveManager's
     * channels. A different group reloads LiveManager's group and channels. The same group only
     * undoes a number-search extraction, if one is active.
     */
    void hideChannelList() {
        setVisibility(GONE);
        if (mChannelListAdapter != null) {
            if (mChannelListAdapter.isPipChannelList()) {
                // Leaving the PIP list: go back to the live channel list
                mChannelListAdapter.setIsPipChannelList(false);
                mChannelListAdapter.setChannels(LiveManager.getInstance().getChannelList(), LiveManager.getInstance().getGroup());
            } else if (!mChannelListAdapter.getGroup().equals(LiveManager.getInstance().getGroup())) {
                mChannelListAdapter.setChannels(LiveManager.getInstance().getChannelList(), LiveManager.getInstance().getGroup());
            } else {
                if (mChannelListAdapter.hasExtractedChannels()) {
                    mChannelListAdapter.restoreChannels();
                }
            }
        } else {
            Clog.r("LiveChannelListLayout", "hideChannelList - adapter null");
        }
    }

    /**
     * The X offset is the negated width of the group frame. Show slides from -width to 0, hide
     * from 0 to -width, over 200 ms. If the group frame has not been laid out yet, its width is 0
     * and nothing moves.
     */
    private Animation getAnimation(boolean show) {
        Animation animation;
        int width = -mGroupListFrame.getWidth();

        if (show) {
            animation = new TranslateAnimation(width, 0, 0, 0);
        } else {
            animation = new TranslateAnimation(0, width, 0, 0);
        }
        animation.setDuration(200);
        return animation;
    }

    /**
     * One Animation instance is started on both frames so they slide together.
     */
    void showGroupList(GroupItem group) {
        Clog.d("LiveChannelListLayout", "showGroupList");
        if (group != null) {
            setSelectedGroup(group);
        }

        mChannelListTitleChannel.setVisibility(INVISIBLE);
        mChannelListTitleGroup.setVisibility(VISIBLE);
        mGroupListFrame.setVisibility(VISIBLE);
        setVisibility(VISIBLE);

        mGroupListView.requestFocus();
        Animation animation = getAnimation(true);
        mGroupListFrame.startAnimation(animation);
        mChannelListFrame.startAnimation(animation);
    }

    /**
     * The group frame is set GONE only when the animation ends, so it stays visible while it
     * slides out. The listener is on the shared Animation object, so it is in place before the
     * animation starts on the group frame.
     */
    void hideGroupList() {
        mChannelListTitleChannel.setVisibility(VISIBLE);
        mChannelListTitleGroup.setVisibility(INVISIBLE);

        mChannelListView.requestFocus();
        Animation animation = getAnimation(false);
        mChannelListFrame.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGroupListFrame.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mGroupListFrame.startAnimation(animation);
    }

    /**
     * Routes channel keys to whichever grid has focus. If neither has focus, the key is dropped.
     */
    void handleChannelUpDownKey(KeyEvent keyEvent) {
        if (mChannelListView.hasFocus()) {
            mChannelListView.dispatchKeyEvent(keyEvent);
        } else if (mGroupListView.hasFocus()) {
            mGroupListView.dispatchKeyEvent(keyEvent);
        }
    }

    boolean hasChannelListFocus() {
        return mChannelListView.hasFocus();
    }

    /**
     * isShown also needs every ancestor to be visible, so this is false whenever the whole panel
     * is GONE, even if the group frame is VISIBLE.
     */
    boolean isGroupShown() {
        return mGroupListView.isShown();
    }

    boolean hasGroupListFocus() {
        return mGroupListView.hasFocus();
    }

    /**
     * Passes the selected position and page size so the adapter can choose which nearby rows need
     * short EPG data.
     */
    ArrayList<Long> getServicesNeedRequestShortEpg() {
        return mChannelListAdapter.getServicesNeedRequestShortEpg(
                mChannelListView.getSelectedPosition(), mChannelListView.getItemCountPerPage());
    }

    void setOnChannelClickListener(OnChannelListListener listener) {
        mOnChannelListCallback = listener;
    }

    /**
     * Group and channel clicks come from the click handlers, and channel and group focus changes
     * come from the selection listeners.
     */
    interface OnChannelListListener {
        void onGroupClick(GroupItem groupItem);
        void onChannelClick(GroupItem groupItem, ServiceInfo channel);
        void onChannelSelected(ServiceInfo channel);
        void onGroupSelected(GroupItem groupItem);
    }
}
