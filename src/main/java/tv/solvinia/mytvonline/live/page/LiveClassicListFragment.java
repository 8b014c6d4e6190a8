/*
 * Runs the classic live channel list screen: a group list, a channel list for the chosen group,
 * and a detail pane with the selected channel's current and next programmes. Key presses arrive
 * through dispatchKeyEvent and drive group switching, numeric channel entry, text search, sorting,
 * lock and favourite toggles and cloud timeshift. Channel changes are delegated to LiveActivity,
 * which reports back through onServiceStarted. UiHandler moves work onto the main thread: it
 * debounces group loading and detail redraws and repeats the EPG refresh every minute, while
 * EventHandler pops the screen on a forced context change. EPG detail is fetched off the main
 * thread by at most one current EpgDetailAsyncTask, and listeners added in onAttach and onResume
 * are removed in onDetach and onPause.
 */
package tv.solvinia.mytvonline.live.page;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.IAfrFragment;
import tv.solvinia.mytvonline.common.dialog.ChannelSortDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.WDate;
import tv.solvinia.mytvonline.common.view.WDigitalClockV2;
import tv.solvinia.mytvonline.epg.ChannelInfo;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.leanback.view.CustomScrollbarVerticalGrid;
import tv.solvinia.mytvonline.leanback.view.FilterItemView;
import tv.solvinia.mytvonline.leanback.view.LiveVerticalGridView;
import tv.solvinia.mytvonline.live.ILiveFragment;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.adapter.LiveClassicAdapter;
import tv.solvinia.mytvonline.live.adapter.SimpleTextAdapter;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.player.LiveExoPlayerView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTsManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

/**
 * Its dispatchKeyEvent and onServiceStarted overrides come from IDispatchKeyEvent and
 * ILiveFragment; the IAfrFragment methods return null icon views.
 */
public class LiveClassicListFragment extends Fragment implements IDispatchKeyEvent, IAfrFragment, ILiveFragment {
    /**
     * TAG is also the back stack entry name that EventHandler pops; the other pops use the same
     * string as a literal.
     */
    private static final String TAG = "LiveClassicListFragment";

    /**
     * What codes for messages on mUiHandler: MSG_DELAYED_GET_SETCHANNEL carries a GroupItem to
     * load, MSG_DELAYED_REFRESH_EPG_DETAIL re-arms itself, MSG_DELAYED_SHORT_EPG_UPDATED carries a
     * ServiceInfo and MSG_DETAIL_VIEW_UPDATE carries a DetailViewData.
     */
    private static final int MSG_DELAYED_GET_SETCHANNEL = 1;
    private static final int MSG_DELAYED_REFRESH_EPG_DETAIL = 3;
    private static final int MSG_DELAYED_ALL_EPG_UPDATED = 4;
    private static final int MSG_DELAYED_SHORT_EPG_UPDATED = 5;
    private static final int MSG_DETAIL_VIEW_UPDATE = 10;

    // notify message ids from the tv service
    private static final int MSG_FORCE_CONTEXT_CHANGE = 2307;
    private static final int MSG_CLOUD_TIMESHIFT_ERROR = 4117;
    private static final int MSG_STK_CLOUD_TIME_SHIFT = 4632;

    /**
     * Compared with loadStatus in onEpgAllStateChanged; any other status is ignored.
     */
    private static final int EPG_ALL_COMPLETE = 6;
    /**
     * Config key passed to MOLTvManager getConfig and setConfig for the sort option of
     * non-favourite groups.
     */
    private static final int CONFIG_LIVE_SORT = 71;
    /**
     * Sort dialog item id of the only-favourites entry; clicking it toggles the favourite filter
     * instead of changing the sort.
     */
    private static final int SORT_ID_ONLYFAV = 4;

    /**
     * One minute between periodic refreshes of the detail pane.
     */
    private static final long DELAY_SECTION_REFRESH = 60000L;
    /**
     * Debounce in milliseconds for detail pane redraws; a newer result inside this window replaces
     * the queued one.
     */
    private static final int DELAY_DETAIL_VIEW_UPDATE = 200;
    private RelativeLayout mGroupLayout;
    private LiveVerticalGridView mGroupListView;
    private RelativeLayout mLiveLayout;
    private TextView mGroupNameTextView;
    private TextView mChannelListMessageTextView;
    private RelativeLayout mNumberInputLayout;
    private TextView mInputText;
    private TextView mChannelName;
    private LinearLayout mChannelGuideLayout;
    private LiveSearchLayout mSearchLayout;
    WDigitalClockV2 wClock;
    WDate wDate;
    private TextView mChannelInfo;
    /**
     * Channel whose details the pane currently shows; compared on each selection so re-selecting
     * the same row does not refetch EPG, and preferred over the live channel when the full EPG
     * finishes loading.
     */
    private ServiceInfo lastSelectedService;
    /**
     * Cloud timeshift confirmation dialog while it is shown; cleared on dismiss and by hideDialog.
     */
    private CommonDialog mDialog;
    private SimpleTextAdapter mGroupListAdapter;
    private CustomShutterLayout mCustomShutterLayout;
    private CustomScrollbarVerticalGrid mChannelListView;
    /**
     * Channel waiting for cloud timeshift until its channel change completes; onServiceStarted
     * consumes it when that channel starts. While non-null, further confirm presses in the dialog
     * are ignored.
     */
    private ServiceInfo mCloudTimeShiftServiceInfo;
    private View mTimeShiftHelpView;
    private ImageView mShortcutImageSort;
    private ImageView mShortcutImageLock;
    private ImageView mShortcutImageFavorite;
    private RelativeLayout mChannelGroupIconContainer;
    private ImageView mFilterImageView;
    private TextView mEpgCurrentTime;
    private TextView mEpgCurrentName;
    private EpgProgressView mEpgProgressView;
    private TextView mEpgCurrentDescription;
    /**
     * Two slots for the programmes after the current one, index-matched with mEpgNextTimes.
     */
    private TextView[] mEpgNextNames = new TextView[2];
    private TextView[] mEpgNextTimes = new TextView[2];

    /**
     * The current EPG fetch; each new fetch cancels this one before replacing it.
     */
    private EpgDetailAsyncTask mEpgDetailAsyncTask;
    /**
     * Non-null while the sort dialog is open, so showSortList does not open a second one.
     */
    private ListDialog mSortDialog;
    /**
     * Number typed so far during numeric channel entry; set to -1 when entry ends, which the
     * digit-key handler reads as no entry in progress.
     */
    private int mInputNum = 0;

    /**
     * Timeshift URL returned for the isStalker() flow; reset by initStkCloudTimeshiftInfo.
     */
    private String mStkCloudTimeshiftUrl;

    /**
     * Set when a long press of F11 or green opened the VOD list, so the matching key-up is
     * swallowed instead of acting again.
     */
    private boolean mIsVodLongPress = false;

    /**
     * Built in onStart from the system 12/24-hour setting and used for every programme time in the
     * pane, e.g. 'H:mm' gives 9:05 and 'h:mm aa' gives 9:05 AM.
     */
    private SimpleDateFormat mSimpleDateFormat;

    /**
     * Channel whose timeshift URL has been requested; handleStkTimeShift matches the answer's
     * session against its service index and clears it after a match.
     */
    private ServiceInfo mStkCloudTimeshiftChannelInfo;

    /**
     * Given to LiveActivity's lock and favourite toggles so the changed channel comes back to
     * handleChannelOptionChanged.
     */
    private LiveActivity.OnOptionChangedListener mOnOptionChangedListener = new LiveActivity.OnOptionChangedListener() {
        @Override
        public void onOptionChanged(int flagType, ServiceInfo changedServiceInfo) {
            handleChannelOptionChanged(flagType, changedServiceInfo);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen-on, short EPG is requested again for the current selection.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                int pos = mChannelListView.getSelectedPosition();
                Clog.r(TAG, "onReceive ACTION_SCREEN_ON - posistion : "+pos);
                // Position -1 means no row is selected, so there is nothing to request.
                if (pos >= 0)
                    requestShortEpg(pos);
            }
        }
    };

    private EventHandler eventHandler = new EventHandler(this);
    private UiHandler mUiHandler = new UiHandler(this);

    /**
     * Handles the forced context change; the fragment is held weakly so queued messages do not
     * keep it alive.
     */
    private static class EventHandler extends Handler{
        WeakReference<LiveClassicListFragment> weakFragment;

        EventHandler(LiveClassicListFragment f) {
            this.weakFragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_FORCE_CONTEXT_CHANGE:
                    // Pops the back stack entry named TAG together with every entry above it.
                    weakFragment.get().getActivity().getSupportFragmentManager().popBackStack(TAG,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    break;
            }
        }
    }

    /**
     * Runs delayed UI work; all of its messages are cleared in onPause and onDetach.
     */
    private static class UiHandler extends Handler{
        WeakReference<LiveClassicListFragment> weakFragment;
        UiHandler(LiveClassicListFragment f) {
            this.weakFragment = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_DELAYED_GET_SETCHANNEL:
                    // Removing queued duplicates first means only this group loads even if several
                    // messages piled up.
                    removeMessages(MSG_DELAYED_GET_SETCHANNEL);
                    weakFragment.get().requestSetChannels((GroupItem) msg.obj, false);
                    break;
                case MSG_DELAYED_REFRESH_EPG_DETAIL:
                    // Refreshes, then re-arms itself, so the pane refreshes every
                    // DELAY_SECTION_REFRESH until the handler's messages are cleared.
                    weakFragment.get().startRefreshEpgDetail();
                    removeMessages(MSG_DELAYED_REFRESH_EPG_DETAIL);
                    sendEmptyMessageDelayed(MSG_DELAYED_REFRESH_EPG_DETAIL, DELAY_SECTION_REFRESH);
                    break;

                case MSG_DELAYED_ALL_EPG_UPDATED:
                    weakFragment.get().handleEpgAllUpdated();
                    break;

                case MSG_DELAYED_SHORT_EPG_UPDATED:
                    weakFragment.get().handleShortEpgUpdated((ServiceInfo) msg.obj);
                    break;

                case MSG_DETAIL_VIEW_UPDATE:
                    DetailViewData data = (DetailViewData) msg.obj;
                    weakFragment.get().updateDetailEpgView(data.requestedTime, data.epgList, data.currentEpgDescription);
                    break;
            }
        }
    }

    /**
     * Asks LiveActivity to switch to channel after 1500 ms in the group shown by the list; callers
     * cancel the pending change first, so each digit or selection move restarts the wait. When it
     * fires, numeric entry closes with mInputNum at -1, the list selection follows the new live
     * channel if it changed, and the full list is restored around that channel, or around the
     * current live channel when none matched.
     */
    private void changeChannelDelayed(ServiceInfo channel) {
        ((LiveActivity) getActivity()).changeChannelDelayed(channel, mChannelListView.getChannelAdapterGroup(), 1500, new LiveActivity.OnChangeChannelListener() {
            @Override
            public void onRunDelayedChannelChange(ServiceInfo serviceInfo, boolean isChannelChanged, ServiceInfo prevChannelInfo) {
                mNumberInputLayout.setVisibility(View.GONE);
                mInputNum = -1;
                if (isChannelChanged) {
                    mChannelListView.changeSelectedPosition(serviceInfo, prevChannelInfo);
                }
                handleNumberSearchEnded(serviceInfo != null ? serviceInfo : LiveManager.getInstance().getChannelInfo());
            }
        });
    }

    /**
     * Tunes service and returns what LiveActivity.changeChannel reports. Numeric entry is
     * cancelled first so the full list is back before selection moves. If a recording blocks the
     * change, the warning shows and any pending cloud timeshift is dropped. Otherwise timeshift
     * state is reset, the group is marked live, and selection moves from the previous live
     * channel, captured before the change, to the new one. A null service only logs and returns
     * false.
     */
    private boolean changeChannel(ServiceInfo service, GroupItem groupItem) {
        // cancel previous
        cancelNumberSearch(service);

        if (((LiveActivity) getActivity()).isChannelChangeBlockedByRecord(service)) {
            ((LiveActivity) getActivity()).showRecordWarningDialog();
            cancelCloudTimeShift();
            return false;
        }

        if (service != null) {
            Clog.r(TAG, "changeChannel - serviceInfo : " + service + ", id : " + service.getSvcId() + ", groupItem : " + groupItem);
            boolean requestChannel = false;

            ServiceInfo lastLiveServiceInfo = LiveManager.getInstance().getChannelInfo();
            getCloudTsManager().initCloudTimeShift();
            setLiveGroup(groupItem);
            requestChannel = ((LiveActivity) getActivity()).changeChannel(service, groupItem);
            mChannelListView.changeSelectedPosition(service, lastLiveServiceInfo);
            return requestChannel;
        } else {
            Clog.e(TAG, "changeChannel - invalid service info");
        }
        return false;
    }

    /**
     * Loads groupItem's channels into the list. A locked adult group is shown empty with its
     * header and filter icon, and the PIN dialog decides whether the channels load. With
     * isChangeGroup the group list closes after loading, or after the PIN dialog closes whatever
     * its result.
     */
    private void requestSetChannels(final GroupItem groupItem, boolean isChangeGroup) {
        Clog.r(TAG, "requestSetChannels - group : " + groupItem.getName());
        if (LiveManager.getInstance().isLockedAdultGroup(groupItem)) {
            mChannelListView.getAdapter().clear(groupItem);
            mChannelListView.getAdapter().notifyDataSetChanged();
            mGroupNameTextView.setText(getGroupInfoText());
            mChannelListMessageTextView.setVisibility(View.GONE);
            refreshFilterImageViewVisibility(groupItem);

            showAdultGroupPinDialog(groupItem, isChangeGroup);
        } else {
            setChannels(groupItem);
            if (isChangeGroup) {
                hideGroupList();
            }
        }
    }

    private void showAdultGroupPinDialog(final GroupItem groupItem, final boolean isChangeGroup) {
        ((LiveActivity) getActivity()).showPinDialog(getView(), new PinDialogFragment.OnPinDismissListener() {
            @Override
            public void onDismiss(boolean success) {
                // A wrong or cancelled PIN leaves the list empty.
                if (success) {
                    setChannels(groupItem);
                }
                if (isChangeGroup) {
                    hideGroupList();
                }
            }
        }, null, PinDialogFragment.PinType.PARENTAL);
    }

    /**
     * Over an empty list, shows message, or the no-channels text when message is null, and hides
     * the timeshift hint since no row can be selected; a null extracted list counts as empty.
     */
    private void refreshMessageTextView(GroupItem group, String message) {
        if (mChannelListView.getAdapter().getExtractedChannels() == null
                || mChannelListView.getAdapter().getItemCount() == 0) {
            Clog.r(TAG, "refreshMessageTextView - empty channels");
            mChannelListMessageTextView.setText(message != null ? message : getString(R.string.no_channels));
            mChannelListMessageTextView.setVisibility(View.VISIBLE);
            updateTimeshiftHelpVisibility(View.GONE);
        } else {
            mChannelListMessageTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the group live and highlighted in the group list, loads its channels without closing
     * the group list, then selects the live channel.
     */
    private void changeGroup(GroupItem groupItem) {
        setLiveGroup(groupItem);
        setSelectedGroup(groupItem);
        requestSetChannels(groupItem, false);
        setSelectedPositionLive();
    }

    /**
     * After the full EPG load, redraws rows and reloads the pane for the last selected channel,
     * falling back to the live channel before any selection.
     */
    private void handleEpgAllUpdated() {
        mChannelListView.notifyAdapter();
        startUpdateEpgDetail(lastSelectedService != null ? lastSelectedService : LiveManager.getInstance().getChannelInfo());
    }

    /**
     * Pops this screen when the TV service binder or server connection is missing; the screen-on
     * receiver registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Clog.r(TAG, "onCreate");
        if (!MOLTvManager.getInstance().existTVServiceBinder() || !ConnectionsManager.getInstance().isServerConnected()) {
            getActivity().getSupportFragmentManager().popBackStack("LiveClassicListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        getActivity().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * Binds views and wires listeners. The channel list is filled for LiveManager's current group
     * before the group adapter has items; onStart fills the group list and reconciles the two.
     * Radio services hide the left title icons and the right guide pane.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        Clog.r(TAG, "onCreateView");

        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_live_classic, container, false);
        mGroupLayout = root.findViewById(R.id.live_group_layout);
        mGroupListView = root.findViewById(R.id.group_vertical_grid);
        mChannelGuideLayout = root.findViewById(R.id.live_channel_guide);
        mChannelListView = root.findViewById(R.id.channel_list);
        mFilterImageView = root.findViewById(R.id.image_view_filter);
        mGroupNameTextView = root.findViewById(R.id.live_channel_group_name);
        mChannelListMessageTextView = root.findViewById(R.id.channel_list_message_view);

        mChannelInfo = root.findViewById(R.id.live_channel_info);
        mEpgCurrentTime = root.findViewById(R.id.live_channel_cur_epg_time);
        mEpgCurrentName = root.findViewById(R.id.live_channel_cur_epg_name);
        mEpgProgressView = root.findViewById(R.id.live_classic_epg_progress);
        mEpgCurrentDescription = root.findViewById(R.id.live_channel_epg_desc);
        // isDvbT2 connections show the tuner info line and allow five description lines.
        if (ConnectionsManager.getInstance().isDvbT2()) {
            mEpgCurrentDescription.setMaxLines(5);
        }
        mEpgNextNames[0] = root.findViewById(R.id.live_channel_next_epg_name);
        mEpgNextNames[1] = root.findViewById(R.id.live_channel_next_epg_name2);
        mEpgNextTimes[0] = root.findViewById(R.id.live_channel_next_epg_time);
        mEpgNextTimes[1] = root.findViewById(R.id.live_channel_next_epg_time2);

        mLiveLayout = root.findViewById(R.id.live_layout);
        mTimeShiftHelpView = root.findViewById(R.id.live_classic_shortcut_timeshift);
        updateTimeshiftHelpVisibility(View.GONE);

        mShortcutImageSort = root.findViewById(R.id.image_view_live_classic_shortcut_sort);
        mShortcutImageLock = root.findViewById(R.id.image_view_live_classic_shortcut_lock);
        mShortcutImageFavorite = root.findViewById(R.id.image_view_live_classic_shortcut_favorite);

        mGroupListView.setItemCountPerPage(9);

        if (ConnectionsManager.getInstance().isDvbT2()) {
            mChannelInfo.setVisibility(View.VISIBLE);
        }

        mNumberInputLayout = root.findViewById(R.id.live_input_layout);
        mInputText = root.findViewById(R.id.live_input_channel);
        mChannelName = root.findViewById(R.id.live_channel_name);

        mSearchLayout = root.findViewById(R.id.layout_live_search);
        mSearchLayout.setVisibility(View.GONE);
        // Search results replace the list; a null or empty result only shows a toast. Focus
        // returns to the channel list either way.
        mSearchLayout.setOnLiveSearchListener(new LiveSearchLayout.OnLiveSearchListener() {
            @Override
            public void onSearched(String text, List<ServiceInfo> channels) {
                if (channels != null && !channels.isEmpty()) {
                    showSearchedChannelList(text, channels);
                } else {
                    Toast.makeText(getContext(), R.string.no_channels_found, Toast.LENGTH_SHORT).show();
                }
                mChannelListView.requestFocus();
            }

            @Override
            public void onCanceled() {
                mChannelListView.requestFocus();
            }
        });
        wClock = root.findViewById(R.id.live_clock);
        wDate = root.findViewById(R.id.live_date);

        wDate.setFormat("EEE, MMM dd");
        mNumberInputLayout.setVisibility(View.INVISIBLE);

        mChannelGroupIconContainer = root.findViewById(R.id.live_channel_group_name_icon_container);

        // radio service
        if (LiveManager.getInstance().getServiceType() == TVConstants.ServiceType.RADIO) {
            root.findViewById(R.id.title_group_icon_left_container).setVisibility(View.GONE);
            root.findViewById(R.id.live_channel_guide_right_container).setVisibility(View.GONE);
        }

        mGroupListAdapter = new SimpleTextAdapter();
        mGroupListAdapter.setItemTextColorList(R.color.selector_list_item);

        mGroupListAdapter.setOnItemClickListener(mOnGroupItemClickListener);

        GroupItem currentGroup = LiveManager.getInstance().getGroup();
        mChannelListView.getAdapter().setChannels(LiveManager.getInstance().getChannelList(currentGroup.getId()), currentGroup);
        mChannelListView.getAdapter().setOnItemClickListener(mLiveOnItemClickListener);
        mChannelListView.setOnChildViewHolderSelectedListener(onChannelSelectedListener);
        mChannelListView.requestFocus();
        setSelectedPositionLive();

        mGroupNameTextView.setText(getGroupInfoText());
        mGroupListView.setAdapter(mGroupListAdapter);
        mGroupListView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                Clog.d(TAG, "group selected");
                // -1 arrives when the selection is cleared, so there is no group to load.
                if (position == -1) {
                    return;
                }

                GroupItem groupItem = (GroupItem) mGroupListAdapter.getItem(position);
                // Each new group selection cancels the pending load and schedules another after
                // BaseLiveFragment.getGroupSelectDelay, so scrolling through groups loads only the
                // group where it stops. Nothing is scheduled when the list already shows that
                // group.
                mUiHandler.removeMessages(MSG_DELAYED_GET_SETCHANNEL);
                if (mChannelListView.getAdapter().getGroup().getId() != groupItem.getId()) {
                    mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_DELAYED_GET_SETCHANNEL, groupItem), BaseLiveFragment.getGroupSelectDelay(groupItem));
                }
            }
        });

        mCustomShutterLayout = root.findViewById(R.id.shutter_layout);
        return root;
    }

    /**
     * EPG update callbacks stay registered for as long as the fragment is attached.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        EpgManager.getInstance().addOnEpgUpdateListener(onEpgUpdateListener);
    }

    /**
     * Cancels the EPG fetch and pending short EPG requests and clears every queued UiHandler
     * message, so no callback reaches the views after detach.
     */
    @Override
    public void onDetach() {
        cancelEpgDetailAsyncTask();
        EpgManager.getInstance().removeOnEpgUpdateListener(onEpgUpdateListener);
        EpgManager.getInstance().cancelRequestShortEpgs();
        mUiHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    /**
     * Starts the shutter overlay, rebuilds the time format and group list, then reconciles which
     * group the channel list shows. Coming back while an adult group is displayed pops the screen
     * instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        Clog.d(TAG, "onStart");

        if (((LiveActivity) getActivity()).isCameBack() && mChannelListView.getAdapter().getGroup() != null
                && LiveManager.getInstance().isAdultGroup(mChannelListView.getAdapter().getGroup().getId())) {
            Clog.d(TAG, "onStart - came back while adult info displayed - pop back stack");
            getActivity().getSupportFragmentManager().popBackStack("LiveClassicListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        LiveExoPlayerView liveExoPlayerView = ((LiveActivity) getActivity()).getLiveExoPlayerView();
        if (liveExoPlayerView != null) {
            mCustomShutterLayout.startCustomShutter(liveExoPlayerView, ((LiveActivity) getActivity()).isShutterShown(), 1, PrefManager.getInstance().getRetryInterval());
        }

        String pattern = DateFormat.is24HourFormat(getContext()) ? "H:mm" : "h:mm aa";
        mSimpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        mGroupListAdapter.setItemList(new CopyOnWriteArrayList<>(LiveManager.getInstance().getGroupList()));
        mGroupListAdapter.notifyDataSetChanged();

        GroupItem changingGroupItem = null;
        // Nothing highlighted yet or no group shown, or the shown group no longer exists: load
        // LiveManager's current group. Highlight and shown group disagree: realign on the shown
        // group. Otherwise rows are only redrawn.
        if (getSelectedGroup() == null || mChannelListView.getAdapter().getGroup() == null) {
            Clog.r(TAG, "onStart - init list");
            changingGroupItem = LiveManager.getInstance().getGroup();
        } else if (LiveManager.getInstance().getGroup(mChannelListView.getAdapter().getGroup().getId()) == null) {
            Clog.r(TAG, "onStart - group dismissed");
            changingGroupItem = LiveManager.getInstance().getGroup();
        } else if (getSelectedGroup().getId() != mChannelListView.getAdapter().getGroup().getId()) {
            Clog.r(TAG, "onStart - group position changed");
            changingGroupItem = mChannelListView.getAdapter().getGroup();
        }
        if (changingGroupItem != null) {
            changeGroup(changingGroupItem);
        } else {
            Clog.r(TAG, "onStart - not changed");
            mChannelListView.notifyAdapter();
        }
    }

    /**
     * Listens for tv service notifications while resumed, sets the service-list app state, and
     * re-tunes the live channel so list selection and shortcut icons match it before
     * LiveActivity.startLive(1).
     */
    @Override
    public void onResume() {
        super.onResume();

        Clog.r(TAG, "onResume");
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
        // app state: live
        if (MOLTvManager.getInstance().getAppState() != TAppState.STATE_SvcList) {
            LiveManager.getInstance().changeAppState(TAppState.STATE_SvcList);
        }
        ServiceInfo channelInfo = LiveManager.getInstance().getChannelInfo();
        if (channelInfo != null) {
            Clog.r(TAG, "onResume - change channel to last");
            changeChannel(channelInfo, LiveManager.getInstance().getGroup());
            refreshShortcuts(channelInfo);
        }
        ((LiveActivity) getActivity()).startLive(1);
    }

    /**
     * Undoes onResume: drops the notify listener and all queued handler work, ends numeric entry
     * on the live channel and leaves search.
     */
    @Override
    public void onPause() {
        super.onPause();

        Clog.r(TAG, "onPause");
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        eventHandler.removeCallbacksAndMessages(null);
        mUiHandler.removeCallbacksAndMessages(null);
        cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
        if (mSearchLayout.isShown()) {
            clearSearchList(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Clog.r(TAG, "onStop");
        LiveExoPlayerView liveExoPlayerView = ((LiveActivity) getActivity()).getLiveExoPlayerView();
        if (liveExoPlayerView != null) {
            mCustomShutterLayout.stopCustomShutter(liveExoPlayerView.getExoPlayerView());
        }
    }

    /**
     * Forgets any timeshift URL and pending cloud timeshift, so neither carries over to a new
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Clog.r(TAG, "onDestroyView");
        initStkCloudTimeshiftInfo();
        cancelCloudTimeShift();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Clog.r(TAG, "onDestroy");
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Clicking a group applies it and closes the group list; items that are not a GroupItem are
     * ignored.
     */
    private final SimpleTextAdapter.OnItemClickListener mOnGroupItemClickListener = new SimpleTextAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(SimpleTextAdapter.ViewHolder holder) {
            if (holder.getItem() instanceof GroupItem) {
                hideGroupListWithRefresh((GroupItem) holder.getItem(), false);
            }

        }

    };

    /**
     * Channel row click, after dropping any pending cloud timeshift. The no-favourites placeholder
     * turns the filter off. The channel already live pops the screen, first making its group live
     * if the list shows another group. In search results the channel is tuned in the all group; on
     * success search ends and the all group is shown, reloading it only when the list was not
     * already on it. Otherwise the clicked channel is tuned in the shown group.
     */
    private final LiveClassicAdapter.OnItemClickListener mLiveOnItemClickListener = new LiveClassicAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(ChannelAdapter.ViewHolder holder) {
            cancelCloudTimeShift();
            if (holder == null) {
                return;
            }

            ServiceInfo selectedService = holder.getServiceInfo();
            GroupItem selectedGroup = mChannelListView.getChannelAdapterGroup();
            if (ChannelAdapter.isNoFavItem(selectedService)) {
                setFavoriteFilter(false);
            } else if (LiveManager.getInstance().isLive(selectedService)) {
                if (LiveManager.getInstance().getGroup().getId() != selectedGroup.getId()) {
                    LiveManager.getInstance().changeGroup(selectedGroup, true);
                }
                getActivity().getSupportFragmentManager().popBackStack("LiveClassicListFragment",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (mChannelListView.getAdapter().isSearchList()) {
                if (changeChannel(selectedService, LiveManager.getInstance().getAllGroup())) {
                    if (mChannelListView.getAdapter().getGroup().isAll()) {
                        clearSearchList(true);
                        setSelectedPositionLive();
                    } else {
                        clearSearchList(false);
                        changeGroup(LiveManager.getInstance().getAllGroup());
                    }
                }
            } else {
                changeChannel(selectedService, selectedGroup);
            }
        }
    };

    private OnChildViewHolderSelectedListener onChannelSelectedListener = new OnChildViewHolderSelectedListener() {
        @Override
        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder selected, int position, int subposition) {
            if (position != -1) {
                Clog.r(TAG, "channel selected - position : " + position
                        + ", channel list size : " + LiveManager.getInstance().getChannelList().size()
                        + ", mChannelListView.getAdapter() size : " + mChannelListView.getAdapter().getItemCount()
                        + ", adapter channel list size : " + mChannelListView.getAdapter().getExtractedChannels().size());
                ServiceInfo channelInfo = mChannelListView.getAdapter().getItem(position);

                // During numeric entry, moving the selection retargets the pending delayed change
                // to the newly selected channel.
                if (mNumberInputLayout.isShown()) {
                    ((LiveActivity) getActivity()).cancelChangeChannel();
                    changeChannelDelayed(channelInfo);
                }

                // The timeshift hint shows only for channels with a non-negative id that
                // CloudTsManager accepts, on isXtreamCode() or isStalker() servers; keycodePlay
                // checks this visibility.
                if (channelInfo.getSvcId() >= 0 && getCloudTsManager().isCanCloudTimeShift(channelInfo) && (ConnectionsManager.getInstance().isXtreamCode() || ConnectionsManager.getInstance().isStalker())) {
                    updateTimeshiftHelpVisibility(View.VISIBLE);
                } else {
                    updateTimeshiftHelpVisibility(View.GONE);
                }
                // Detail work runs only for a new channel or when the name view is empty, so
                // repeated selection events for one row do not refetch EPG.
                if (!BaseLiveManager.equalServiceInfo(lastSelectedService, channelInfo)
                        || mChannelName.getText() == null
                        || mChannelName.getText().toString().isEmpty()) {

                    lastSelectedService = channelInfo;
                    mChannelName.setText(channelInfo.getName());
                    mChannelName.setSelected(false);
                    mUiHandler.removeCallbacks(mChannelNameSelectRunnable);
                    // Selected state is cleared now and set again one second later; removing the
                    // earlier runnable means fast moves apply it only for the last channel.
                    mUiHandler.postDelayed(mChannelNameSelectRunnable, 1000);

                    refreshShortcuts(channelInfo);

                    if (!ChannelAdapter.isNoFavItem(channelInfo)) {
                        // DVB channels show tuner details from the tv service and five description
                        // lines, hiding the line when no details come back. Other channels get
                        // seven lines and no tuner line. The no-favourites placeholder changes
                        // neither.
                        if (channelInfo.isDvb()) {
                            mEpgCurrentDescription.setMaxLines(5);
                            mChannelInfo.setVisibility(View.VISIBLE);
                            Bundle bundle = MOLTvManager.getInstance().appGetChInfo(channelInfo.getServiceType(), channelInfo.getServiceIndex());
                            if (bundle != null) {
                                mChannelInfo.setText(getDvbInfo(new ChannelInfo(bundle), channelInfo));
                            } else {
                                mChannelInfo.setText("");
                                mChannelInfo.setVisibility(View.GONE);
                            }
                        } else {
                            mEpgCurrentDescription.setMaxLines(7);
                            mChannelInfo.setVisibility(View.GONE);
                        }
                    }
                    // The pane is blanked before the async fetch so the previous channel's
                    // programme never shows under the new name.
                    clearEpgDetailView();
                    startUpdateEpgDetail(channelInfo);
                    requestShortEpg(position);
                }
            }
        }
    };
    /**
     * Result for a newly selected channel: queues the redraw and restarts the one-minute refresh.
     * Results arriving while not resumed are dropped.
     */
    private OnEpgAsyncTaskListener mOnUpdateEpgDetailListener = new OnEpgAsyncTaskListener() {

        @Override
        public void onChannelEpgUpdated(long requestedTime, ArrayList<Epg> epgList, String currentEpgDescription) {
            if (isResumed()) {
                reserveUpdateDetailView(requestedTime, epgList, currentEpgDescription);
                mUiHandler.removeMessages(MSG_DELAYED_REFRESH_EPG_DETAIL);
                mUiHandler.sendEmptyMessageDelayed(MSG_DELAYED_REFRESH_EPG_DETAIL, DELAY_SECTION_REFRESH);
            }
        }
    };

    /**
     * Result of the periodic refresh. An unchanged current programme only moves the progress bar,
     * avoiding a fade every minute; a new one redraws the pane, and an empty result blanks it.
     */
    private OnEpgAsyncTaskListener mOnRefreshEpgDetailListener = new OnEpgAsyncTaskListener() {

        @Override
        public void onChannelEpgUpdated(long requestedTime, ArrayList<Epg> epgList, String currentEpgDescription) {
            if (isResumed()) {
                if (!epgList.isEmpty()) {
                    Epg curEpg = epgList.get(0);
                    if (!isDuplicatedCurrentEpg(curEpg)) {
                        reserveUpdateDetailView(requestedTime, epgList, currentEpgDescription);
                    } else {
                        mEpgProgressView.setProgress(curEpg.getStartTimeMs(), curEpg.getEndTimeMs());
                    }
                } else {
                    clearEpgDetailView();
                }
            }
        }
    };

    private OnNotifyListener mNotifyListener = new OnNotifyListener() {

        @Override
        public void onNotifyMessageReceived(final int msgId, final Bundle bundle) {
            // Each handled notify hands its work to a handler instead of touching views here;
            // other ids are ignored.
            switch (msgId) {
                case MSG_FORCE_CONTEXT_CHANGE: {
                    Clog.r(TAG, "onNotifyMessageReceived - NOTIFYMSG_SYSTEM_ForcedContextChange");
                    eventHandler.sendEmptyMessage(MSG_FORCE_CONTEXT_CHANGE);
                    break;
                }
                case MSG_STK_CLOUD_TIME_SHIFT:
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleStkTimeShift(bundle);
                        }
                    });
                    break;
                case MSG_CLOUD_TIMESHIFT_ERROR:
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorLoadCloudTimeShift(bundle);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * All-EPG completion and per-channel short EPG updates are forwarded to mUiHandler; an update
     * for a channel not found in the all list is dropped.
     */
    private EpgManager.OnEpgUpdateListener onEpgUpdateListener = new EpgManager.OnEpgUpdateListener() {
        @Override
        public void onEpgAllStateChanged(int subServiceId, int serviceType, int loadStatus) {
            if (loadStatus == EPG_ALL_COMPLETE) {
                Clog.r(TAG, "onEpgAllStateChanged - EPG_ALL_COMPLETE");
                mUiHandler.sendEmptyMessage(MSG_DELAYED_ALL_EPG_UPDATED);
            }
        }

        @Override
        public void onShortEpgUpdated(long svcId, int liveState) {
            Clog.r(TAG, "onShortEpgUpdated " + svcId);
            ServiceInfo receivedChannel = LiveManager.getInstance().getChannelInfoBySvcIdInAll(svcId);
            if (receivedChannel != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_DELAYED_SHORT_EPG_UPDATED, receivedChannel));
            }
        }
    };
    /**
     * 0 when the timeshift URL could not be read, 1 for the date form and 2 for the token/now
     * form, as set by getStkCloudTimeShiftType.
     */
    private int mStkCloudTimeshiftType = 0;
    private Runnable mChannelNameSelectRunnable = new Runnable() {
        @Override
        public void run() {
            mChannelName.setSelected(true);
        }
    };

    /**
     * Sort icon shows the list's favourite filter; lock and favourite icons show the given
     * channel's flags.
     */
    private void refreshShortcuts(ServiceInfo channelInfo) {
        refreshShortcutSort(mChannelListView.getAdapter().isFavoriteFiltered());
        refreshShortcutLock(channelInfo.isLock());
        refreshShortcutFavorite(channelInfo.isFavorite());
    }

    private void refreshShortcutSort(boolean isFiltered) {
        mShortcutImageSort.setImageResource(isFiltered ? R.drawable.ic_filter_on : R.drawable.ic_filter_off);
    }

    private void refreshShortcutLock(boolean isLock) {
        mShortcutImageLock.setImageResource(isLock ? R.drawable.new_ic_lock_on : R.drawable.new_ic_lock);
    }

    private void refreshShortcutFavorite(boolean isFavorite) {
        mShortcutImageFavorite.setImageResource(isFavorite ? R.drawable.new_ic_favorites_on : R.drawable.new_ic_favorites);
    }


    /**
     * Fetches up to three programmes from REQUESTED_TIME plus the current one's description off
     * the main thread, then delivers them in onPostExecute on the main thread. The listener is
     * held weakly; both listeners passed in are fragment fields.
     */
    private static class EpgDetailAsyncTask extends AsyncTask<ServiceInfo, Void, Integer> {
        final long REQUESTED_TIME;

        ArrayList<Epg> epgList;
        String description = "";
        final WeakReference<OnEpgAsyncTaskListener> WEAK_LISTENER;

        EpgDetailAsyncTask(long time, OnEpgAsyncTaskListener listener) {
            REQUESTED_TIME = time;
            WEAK_LISTENER = new WeakReference<>(listener);
        }

        @Override
        protected Integer doInBackground(ServiceInfo... channels) {
            // current epg and the next two
            epgList = EpgManager.getInstance().getChannelEpg(channels[0], REQUESTED_TIME, 3);
            // description stays empty, never null, when there is no current programme or no
            // description; updateCurrentPlayingEpgViews compares it without a null check.
            if (!epgList.isEmpty()) {
                Epg epg = epgList.get(0);
                if (epg != null) {
                    description = EpgManager.getInstance().getEpgDescription(channels[0], epg);
                    if (description == null) {
                        description = "";
                    }
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (WEAK_LISTENER.get() != null) {
                WEAK_LISTENER.get().onChannelEpgUpdated(REQUESTED_TIME, epgList, description);
            }
        }
    }

    private interface OnEpgAsyncTaskListener {
        void onChannelEpgUpdated(long requestedTime, ArrayList<Epg> epgList, String currentEpgDescription);
    }

    /**
     * Builds the tuner line. ATSC wins, then DVB-C, else DVB-T; channel numbers are shown for all
     * but DVB-C. tpFreq is printed with one decimal digit: tpFreq 4745, chNum 21, chIdx 2 gives
     * 'DVB-T : Ch.21-2 474.5Mhz', chIdx 0 gives 'Ch.21 474.5Mhz', and DVB-C gives only '474.5Mhz'.
     */
    private String getDvbInfo(ChannelInfo channelInfo, ServiceInfo serviceInfo) {
        boolean isDvbT2 = true;
        String tunerType = "DVB-T";
        if (DvbManager.get().isAtsc()) {
            tunerType = "ATSC";
        } else if (serviceInfo.isDvbC()) {
            tunerType = "DVB-C";
            isDvbT2 = false;
        }

        if (isDvbT2) {
            if (channelInfo.chIdx != 0) {
                return tunerType + " : " + String.format(Locale.getDefault(), "Ch.%d-%d %d.%dMhz", channelInfo.chNum, channelInfo.chIdx, channelInfo.tpFreq / 10, channelInfo.tpFreq % 10);
            } else {
                return tunerType + " : " + String.format(Locale.getDefault(), "Ch.%d %d.%dMhz", channelInfo.chNum, channelInfo.tpFreq / 10, channelInfo.tpFreq % 10);
            }
        } else {
            return tunerType + " : " + String.format(Locale.getDefault(), "%d.%dMhz", channelInfo.tpFreq / 10, channelInfo.tpFreq % 10);
        }
    }

    /**
     * Requests short EPG for TV services only. On isStalker() servers the list view supplies the
     * ids that still need it and selectedPosition is not read; on isXtreamCode() servers with the
     * catch-up-in-grid setting on, only the channel at selectedPosition is requested, skipping
     * null, DVB and dummy channels. Results return through onShortEpgUpdated.
     */
    private void requestShortEpg(int selectedPosition) {
        if (LiveManager.getInstance().isTv()) {
            if (ConnectionsManager.getInstance().isStalker()) {
                ArrayList<Long> targetSvcIds = mChannelListView.getServicesNeedRequestShortEpg();
                if (!targetSvcIds.isEmpty()) {
                    EpgManager.getInstance().requestShortEpgs(targetSvcIds);
                } else {
                    Clog.r(TAG, "requestShortEpg - no need to request at this page");
                }
            } else if (ConnectionsManager.getInstance().isXtreamCode()) {
                if (ConnectionsManager.getInstance().isRequestCatchupInGridSettingsOn()) {
                    ServiceInfo channelInfo = mChannelListView.getAdapter().getItem(selectedPosition);
                    if (channelInfo == null || channelInfo.isDvb() || BaseLiveManager.isDummyChannel(channelInfo)) {
                        Clog.r(TAG, "requestShortEpg - no need to request at dvb channel:" + channelInfo);
                    } else {
                        EpgManager.getInstance().requestShortEpg(channelInfo);
                    }
                } else {
                    Clog.d(TAG, "requestShortEpg - short epg option disabled");
                }
            }
        }
    }

    /**
     * Leaves search first, sets the favourite filter, then refreshes header count, filter icon and
     * sort shortcut.
     */
    private void setFavoriteFilter(boolean isFilter) {
        if (mChannelListView.getAdapter().isSearchList()) {
            clearSearchList(true);
        }
        mChannelListView.getAdapter().setFavoriteFilter(isFilter);
        mGroupNameTextView.setText(getGroupInfoText());
        refreshFilterImageViewVisibility(getSelectedGroup());
        refreshShortcutSort(mChannelListView.getAdapter().isFavoriteFiltered());
    }

    /**
     * Shows the input view and appends the key's digit to mInputNum, returning it; a hidden view
     * starts from the digit alone. Typing 4 then 2 gives 42. Entry is capped at five digits: 12345
     * then 6 gives 123450, above 99999, so entry restarts at 6. The digit is the offset from
     * KEYCODE_0, so only digit keys may be passed.
     */
    public int handleNumberKey(KeyEvent keyEvent) {
        if (!mNumberInputLayout.isShown()) {
            mNumberInputLayout.setVisibility(View.VISIBLE);
            mInputNum = keyEvent.getKeyCode() - KeyEvent.KEYCODE_0;
        } else {
            mInputNum *= 10;
            if (mInputNum > 99999) {
                mInputNum = keyEvent.getKeyCode() - KeyEvent.KEYCODE_0;
            } else {
                mInputNum = mInputNum + (keyEvent.getKeyCode() - KeyEvent.KEYCODE_0);
            }
        }
        Clog.d(TAG, "handleNumberKey - input num : " + mInputNum);
        return mInputNum;
    }

    /**
     * Restores the full list after numeric filtering and reselects prevServiceInfo. A locked adult
     * group keeps its message hidden, as its list is empty on purpose; otherwise the empty message
     * follows the restored list.
     */
    private void handleNumberSearchEnded(ServiceInfo prevServiceInfo) {
        mChannelListView.getAdapter().restoreChannels();
        mChannelListView.setSelectedPosition(prevServiceInfo);
        mChannelListView.getAdapter().notifyDataSetChanged();
        mChannelGroupIconContainer.setVisibility(View.VISIBLE);
        
        GroupItem group = mChannelListView.getChannelAdapterGroup();
        if (LiveManager.getInstance().isLockedAdultGroup(group)) {
            mChannelListMessageTextView.setVisibility(View.GONE);
        } else {
            refreshMessageTextView(group, null);
        }
        mChannelListView.requestFocus();
    }

    /**
     * Always cancels LiveActivity's delayed channel change; only when numeric entry is visible
     * does it close it and restore the list around prevServiceInfo. The header is refreshed either
     * way so its count matches the list.
     */
    private void cancelNumberSearch(ServiceInfo prevServiceInfo) {
        ((LiveActivity) getActivity()).cancelChangeChannel();
        if (mNumberInputLayout.isShown()) {
            mNumberInputLayout.setVisibility(View.GONE);
            mInputNum = -1;
            handleNumberSearchEnded(prevServiceInfo);
        }
        mGroupNameTextView.setText(getGroupInfoText());
    }

    /**
     * Returns true when the key is consumed. While search is open, every key goes to it. Key-down
     * handles play, long press and focus moves; most actions run on key-up, so BACK and ESCAPE are
     * swallowed on down and acted on at up.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (mSearchLayout.isShown()) {
            return mSearchLayout.dispatchKeyEvent(keyEvent);
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // Handled in ACTION_UP event
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    keycodePlay();
                    return true;
                case KeyEvent.KEYCODE_F11:
                case KeyEvent.KEYCODE_PROG_GREEN: {
                    // long press opens the vod list
                    if ((keyEvent.getKeyCode() != KeyEvent.KEYCODE_F11 && !keyEvent.isFunctionPressed())
                            || !keyEvent.isLongPress()) {
                        return false;
                    }
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                    // Marks the long press so the following key-up does nothing more.
                    mIsVodLongPress = true;
                    ((LiveActivity) getActivity()).startVodListActivity(true);
                    return false;
                }
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // move direction
                    if (mGroupListView.isShown()) {
                        // Stepping through groups cancels the pending load; the selection listener
                        // schedules one for the group landed on.
                        mUiHandler.removeMessages(MSG_DELAYED_GET_SETCHANNEL);
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // Left from the channel list opens the group list; left inside the group list
                    // opens the favourite editor for TV services. Ignored in search results but
                    // always consumed.
                    if (!mChannelListView.getAdapter().isSearchList()) {
                        if (mGroupListView.hasFocus()) {
                            // tv service
                            if (LiveManager.getInstance().getServiceType() == TVConstants.ServiceType.TV) {
                                ((LiveActivity) getActivity()).startFavoriteEditorActivity();
                            }
                        } else {
                            cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                            showGroupList();
                        }
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // Right on a TV channel opens the single-channel view for it; consumed in
                    // either list so focus does not leave them.
                    if (mChannelListView.hasFocus()) {
                        int position = mChannelListView.getSelectedPosition();
                        if (position != -1) {
                            ServiceInfo selectedService = mChannelListView.getAdapter().getItem(position);
                            if (selectedService.getServiceType() == TVConstants.ServiceType.TV) {
                                cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                                ((LiveActivity) getActivity()).gotoSingle(selectedService);
                            }
                        }
                        return true;
                    } else if (mGroupListView.hasFocus()) {
                        return true;
                    }
                    return false;
                }
                default:
                    return false;
            }
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            switch (keyEvent.getKeyCode()) {
                // non-standard key code
                case -2:
                case KeyEvent.KEYCODE_F4: {
                    mUiHandler.removeMessages(MSG_DELAYED_GET_SETCHANNEL);

                    // Jumps to favourite groups: keeps the shown group when it is already a
                    // favourite group, else takes the first one. With several favourite groups the
                    // group list opens to choose among them; with exactly one, its channels load
                    // and the group list closes. With none the key is consumed with no effect.
                    List<GroupItem> favoriteGroupList = LiveManager.getInstance().getFavoriteGroupList();
                    if (!favoriteGroupList.isEmpty()) {
                        ((LiveActivity) getActivity()).cancelChangeChannel();
                        cancelNumberSearch(LiveManager.getInstance().getChannelInfo());

                        final GroupItem currentGroup = mChannelListView.getChannelAdapterGroup();
                        final GroupItem selectedGroup = currentGroup.isFav() ? currentGroup : LiveManager.getInstance().getGroup(favoriteGroupList.get(0).getId());
                        final boolean isChangedGroup = currentGroup.getId() != selectedGroup.getId();
                        if (favoriteGroupList.size() > 1) {
                            if (isChangedGroup) {
                                if (getSelectedGroup().getId() != selectedGroup.getId()) {
                                    setSelectedGroup(selectedGroup);
                                }
                                requestSetChannels(selectedGroup, false);
                            }
                            if (!mGroupListView.isShown()) {
                                showGroupList();
                            }
                        } else {
                            if (isChangedGroup) {
                                if (getSelectedGroup().getId() != selectedGroup.getId()) {
                                    setSelectedGroup(selectedGroup);
                                }
                                requestSetChannels(selectedGroup, false);
                            }

                            if (mGroupListView.isShown()) {
                                hideGroupList();
                            }
                        }
                    }
                    return true;
                }
                // non-standard key code
                case -1:
                case KeyEvent.KEYCODE_11: {
                    // Ends numeric entry and opens the group list.
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                    if (!mGroupListView.isShown()) {
                        showGroupList();
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE: {
                    mUiHandler.removeMessages(MSG_DELAYED_GET_SETCHANNEL);

                    // BACK unwinds one layer: search results first; then the group list, reverting
                    // the list to the live group; then the screen itself, after cancelling any
                    // delayed channel change.
                    if (mChannelListView.getAdapter().isSearchList()) {
                        clearSearchList(true);
                        setSelectedPositionLive();
                    } else if (mGroupListView.isShown()) {
                        GroupItem lastLiveGroupItem = LiveManager.getInstance().getGroup();
                        if (mChannelListView.getChannelAdapterGroup().getId() != lastLiveGroupItem.getId()) {
                            setSelectedGroup(lastLiveGroupItem);
                        }
                        hideGroupListWithRefresh(lastLiveGroupItem, true);
                    } else {
                        ((LiveActivity) getActivity()).cancelChangeChannel();
                        getActivity().getSupportFragmentManager().popBackStack("LiveClassicListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    // Right in the group list applies the highlighted group and closes the list.
                    if (mGroupListView.hasFocus()) {
                        hideGroupListWithRefresh(getSelectedGroup(), false);
                        return true;
                    } else if (mChannelListView.hasFocus()) {
                        return true;
                    }
                    return false;

                }
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return true;
                case KeyEvent.KEYCODE_F11:
                case KeyEvent.KEYCODE_PROG_GREEN: {
                    // Swallows the key-up that ends a long press already handled on key-down.
                    if (mIsVodLongPress) {
                        mIsVodLongPress = false;
                        return true;
                    }
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                    // Plain green opens text search unless the group list is shown; F11, or green
                    // with the function modifier, opens the VOD list as a short press.
                    if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_F11 && !keyEvent.isFunctionPressed()) {
                        if (!mGroupListView.isShown()) {
                            mNumberInputLayout.setVisibility(View.GONE);
                            mSearchLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ((LiveActivity) getActivity()).startVodListActivity(false);
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_GUIDE:
                case 297:
                case KeyEvent.KEYCODE_12: {
                    // Guide keys pop this screen and open the grid guide when the live channel is
                    // a TV service.
                    if (LiveManager.getInstance().getChannelInfo().getServiceType() == TVConstants.ServiceType.TV) {
                        getActivity().getSupportFragmentManager().popBackStack("LiveClassicListFragment",
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        ((LiveActivity) getActivity()).gotoGrid();
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9: {
                    // Digits count only while the channel list has focus or numeric entry is
                    // already open.
                    if (!mChannelListView.hasFocus() && !mNumberInputLayout.isShown()) {
                        return false;
                    }

                    ((LiveActivity) getActivity()).cancelChangeChannel();
                    // isInputting is read before the digit is applied. When the result is a single
                    // digit, as after a five-digit restart, the previous filtered list is restored
                    // so extraction runs on all channels. With mInputNum at -1 this is skipped,
                    // since handleNumberSearchEnded already restored the list when entry ended.
                    boolean isInputting = mInputNum >= 0;
                    int lastInputNum = handleNumberKey(keyEvent);
                    if (isInputting) {
                        if (lastInputNum / 10 == 0) {
                            handleNumberSearchEnded(LiveManager.getInstance().getChannelInfo());
                        }
                    }
                    // Filters the list to channels matching the number, selects the first match
                    // and re-arms the delayed change; with no match the change is armed with null
                    // and the not-found message shows.
                    List<ServiceInfo> list = mChannelListView.getAdapter().extractChannels(mInputNum);
                    mChannelListView.getAdapter().notifyDataSetChanged();
                    refreshMessageTextView(mChannelListView.getChannelAdapterGroup(), getString(R.string.no_channels_found));

                    ServiceInfo serviceInfo = null;
                    if (!list.isEmpty()) {
                        serviceInfo = list.get(0);
                        mChannelListView.setSelectedPosition(serviceInfo);
                    }
                    changeChannelDelayed(serviceInfo);

                    // The input view shows the number and the first match's name, e.g. 42 with a
                    // channel named News gives '42 News'.
                    String text = String.format(Locale.US, "%d %s", mInputNum, serviceInfo != null ? serviceInfo.getName() : "");
                    mInputText.setText(text);
                    return false;
                }
                case KeyEvent.KEYCODE_PROG_RED: {
                    // Ends numeric entry and opens the sort dialog.
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                    showSortList();
                    return true;
                }
                case KeyEvent.KEYCODE_PROG_YELLOW: {
                    // Yellow toggles lock and blue toggles favourite on the selected channel
                    // unless the function modifier is held; both return false.
                    if (!keyEvent.isFunctionPressed()) {
                        handleKeycodeF3();
                    }
                    return false;
                }
                case KeyEvent.KEYCODE_PROG_BLUE: {
                    if (!keyEvent.isFunctionPressed()) {
                        handleKeycodeF4();
                    }
                    return false;
                }
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Asks LiveActivity to toggle the selected channel's lock, with the result coming back to
     * handleChannelOptionChanged. Acts only while the channel list has focus and ignores the
     * no-favourites placeholder.
     */
    private void handleKeycodeF3() {
        Clog.r(TAG,"handleKeycodeF3");
        if (mChannelListView.hasFocus()) {
            ServiceInfo selectedService = (mChannelListView.getSelectedPosition() != -1) ? mChannelListView.getAdapter().getItem(mChannelListView.getSelectedPosition()) : null;
            if (selectedService != null) {
                if (ChannelAdapter.isNoFavItem(selectedService)) {
                    return;
                }
                cancelNumberSearch(selectedService);
                ((LiveActivity) getActivity()).changeChannelOptionLock(selectedService, mOnOptionChangedListener);
            } else {
                Clog.r(TAG, "handleKeycodeF3 - couldn't found channel");
            }
        }
    }

    /**
     * Same as handleKeycodeF3 but toggles the favourite flag.
     */
    private void handleKeycodeF4() {
        Clog.r(TAG,"handleKeycodeF4");
        if (mChannelListView.hasFocus()) {
            ServiceInfo selectedService = (mChannelListView.getSelectedPosition() != -1) ? mChannelListView.getAdapter().getItem(mChannelListView.getSelectedPosition()) : null;
            if (selectedService != null) {
                if (ChannelAdapter.isNoFavItem(selectedService)) {
                    return;
                }
                cancelNumberSearch(selectedService);
                ((LiveActivity) getActivity()).changeChannelOptionFavorite(selectedService, mOnOptionChangedListener);
            } else {
                Clog.r(TAG, "handleKeycodeF4 - couldn't found channel");
            }
        }
    }

    /**
     * Applies a lock or favourite change: rewrites the visible row when the list has focus, lets
     * the adapter update its data for the shown group, refreshes the matching shortcut icon, and
     * refreshes the header of a favourite group since its count may change.
     */
    private void handleChannelOptionChanged(int flagType, ServiceInfo changedServiceInfo) {
        if (changedServiceInfo != null) {
            if (mChannelListView.hasFocus()) {
                int position = mChannelListView.getAdapter().getPosition(changedServiceInfo);
                if (position > -1) {
                    mChannelListView.getGridView().setServiceInfo(position, changedServiceInfo, false);
                }
            }
            mChannelListView.getAdapter().onChannelOptionChanged(flagType, changedServiceInfo, mChannelListView.getChannelAdapterGroup());
            // 16: favorite flag, 8: lock flag
            if (flagType == TVConstants.ServiceFlag.FAV) {
                refreshShortcutFavorite(changedServiceInfo.isFavorite());
            } else if (flagType == TVConstants.ServiceFlag.LOCK) {
                refreshShortcutLock(changedServiceInfo.isLock());
            }

            // fav change
            if (getSelectedGroup().isFav()) {
                mGroupNameTextView.setText(getGroupInfoText());
            }
        }
    }

    /**
     * Header text: the group's display name and row count inserted into R.string.live_group, e.g.
     * a group shown as News with 12 rows passes 'News (12)'. The count is the adapter's current
     * item count, so it follows filtering.
     */
    private String getGroupInfoText() {
        return getString(R.string.live_group, mChannelListView.getChannelAdapterGroup().getDisplayName(getContext())
                + " (" + mChannelListView.getAdapter().getItemCount() + ")");
    }

    /**
     * Replaces the channel list and guide with the group list and moves focus to it.
     */
    private void showGroupList() {
        mGroupLayout.setVisibility(View.VISIBLE);
        mLiveLayout.setVisibility(View.GONE);
        mNumberInputLayout.setVisibility(View.GONE);
        mChannelGuideLayout.setVisibility(View.GONE);
        if (!mGroupListView.hasFocus()) {
            mGroupListView.requestFocus();
        }
    }

    /**
     * Highlights itemGroup by id; an unknown group highlights the first row.
     */
    void setSelectedGroup(GroupItem itemGroup) {
        int position = findGroupPosition(itemGroup);
        if (position < 0) {
            Clog.r(TAG, "setSelectedGroup - couldn't found group: " + itemGroup);
        }
        mGroupListView.setSelectedPosition(Math.max(position, 0));
    }

    /**
     * Marks only rows equal to itemGroup as activated and notifies just the rows whose flag
     * changed.
     */
    void setLiveGroup(GroupItem itemGroup) {
        for (int i = 0; i < mGroupListAdapter.getItemCount(); i++) {
            GroupItem itemList = (GroupItem) mGroupListAdapter.getItem(i);
            boolean activated = itemList.equals(itemGroup);
            if (activated != itemList.isActivated()) {
                itemList.setActivated(activated);
                mGroupListAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Linear search by id; -1 when absent.
     */
    int findGroupPosition(GroupItem group) {
        for (int idx = 0; idx < mGroupListAdapter.getItemCount(); idx++) {
            GroupItem item = (GroupItem) mGroupListAdapter.getItem(idx);
            if (item.getId() == group.getId()) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Applies groupItem and closes the group list. A group other than the shown one is loaded, and
     * requestSetChannels closes the list after loading or after the PIN dialog. For the shown
     * group the list just closes, with refresh also moving the highlight back to it.
     */
    private void hideGroupListWithRefresh(GroupItem groupItem, boolean refresh) {
        mUiHandler.removeMessages(MSG_DELAYED_GET_SETCHANNEL);
        if (mChannelListView.getChannelAdapterGroup().getId() != groupItem.getId()) {
            requestSetChannels(groupItem, true);
        } else {
            if (refresh && getSelectedGroup().getId() != groupItem.getId()) {
                setSelectedGroup(groupItem);
            }
            hideGroupList();
        }
    }

    private void hideGroupList() {
        mGroupLayout.setVisibility(View.GONE);
        mChannelGuideLayout.setVisibility(View.VISIBLE);
        mLiveLayout.setVisibility(View.VISIBLE);
        mChannelListView.requestFocus();
    }

    /**
     * Whether serviceInfo is the selected row; a missing or out-of-range selection is logged and
     * compared as null.
     */
    private boolean isCurrentServiceInfo(ServiceInfo serviceInfo) {
        ServiceInfo selectedServiceInfo = null;
        int selectedPos = mChannelListView.getSelectedPosition();
        try {
            if (selectedPos == -1 || selectedPos >= mChannelListView.getAdapter().getItemCount()) {
                throw new ArrayIndexOutOfBoundsException("wrong index!!");
            }
            selectedServiceInfo = mChannelListView.getAdapter().getItem(selectedPos);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return BaseLiveManager.equalServiceInfo(selectedServiceInfo, serviceInfo);

    }

    private void clearEpgDetailView() {
        clearCurrentPlayingEpgView();
        clearNextEpgView();
    }

    private void clearCurrentPlayingEpgView() {
        mEpgCurrentName.setText("");
        mEpgCurrentTime.setText("");
        mEpgCurrentTime.setVisibility(View.GONE);
        mEpgProgressView.setProgress(0);
        mEpgProgressView.setVisibility(View.GONE);
        mEpgCurrentDescription.setText("");
    }

    private void clearNextEpgView() {
        for (TextView v : mEpgNextNames) {
            v.setText("");
        }
        for (TextView v : mEpgNextTimes) {
            v.setText("");
        }
    }

    /**
     * Cancels with interruption; a cancelled AsyncTask calls onCancelled instead of onPostExecute,
     * so a stale fetch never reaches the pane.
     */
    private void cancelEpgDetailAsyncTask() {
        if (mEpgDetailAsyncTask != null) {
            if (!mEpgDetailAsyncTask.isCancelled()) {
                mEpgDetailAsyncTask.cancel(true);
            }
            mEpgDetailAsyncTask = null;
        }
    }

    /**
     * Starts a fetch from the current time whose result goes through mOnUpdateEpgDetailListener.
     */
    private void startUpdateEpgDetail(ServiceInfo channelInfo) {
        cancelEpgDetailAsyncTask();
        mEpgDetailAsyncTask = new EpgDetailAsyncTask(System.currentTimeMillis(), mOnUpdateEpgDetailListener);
        mEpgDetailAsyncTask.execute(channelInfo);
    }

    /**
     * Periodic refresh, only while the channel list has focus: re-fetches EPG for the selected TV
     * channel through mOnRefreshEpgDetailListener and redraws rows. Other service types get only
     * the row redraw.
     */
    private void startRefreshEpgDetail() {
        if (mChannelListView.hasFocus()) {
            int position = mChannelListView.getSelectedPosition();
            if (position != -1) {
                ServiceInfo channelInfo = mChannelListView.getAdapter().getItem(position);
                if (channelInfo.getServiceType() == TVConstants.ServiceType.TV) {
                    cancelEpgDetailAsyncTask();
                    mEpgDetailAsyncTask = new EpgDetailAsyncTask(System.currentTimeMillis(), mOnRefreshEpgDetailListener);
                    mEpgDetailAsyncTask.execute(channelInfo);
                }
                mChannelListView.notifyAdapter();
            }
        }
    }

    /**
     * A new result within DELAY_DETAIL_VIEW_UPDATE replaces the queued one, so rapid selection
     * changes draw only the last.
     */
    private void reserveUpdateDetailView(long requestedTime, ArrayList<Epg> epgList, String currentEpgDescription) {
        mUiHandler.removeMessages(MSG_DETAIL_VIEW_UPDATE);
        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_DETAIL_VIEW_UPDATE, new DetailViewData(requestedTime, epgList, currentEpgDescription)), DELAY_DETAIL_VIEW_UPDATE);
    }

    /**
     * Redraws the pane; the first entry is the current programme and the rest are the next ones.
     * The first entry is removed from the passed list before the next slots are filled. Without a
     * current programme the name shows the no-info text, faded in only when not already shown. All
     * changed views fade in together over 200 ms.
     */
    private void updateDetailEpgView(long requestedTime, ArrayList<Epg> epgList, String currentEpgDescription) {
        ArrayList<Animator> animators = new ArrayList<>();
        boolean currentPlayingEpgUpdate = false;

        if (!epgList.isEmpty()) {
            Epg curEpg = epgList.get(0);
            if (curEpg != null) {
                currentPlayingEpgUpdate = true;
                animators.addAll(updateCurrentPlayingEpgViews(curEpg, requestedTime, currentEpgDescription));
            }
            epgList.remove(0);
            animators.addAll(updateNextEpgViews(epgList));
        }

        if (!currentPlayingEpgUpdate) {
            if (!getString(R.string.noinfo).equals(mEpgCurrentName.getText().toString())) {
                mEpgCurrentName.setText(R.string.noinfo);
                animators.add(createFadeInAnimator(mEpgCurrentName));
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    private ObjectAnimator createFadeInAnimator(View target) {
        return ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
    }

    /**
     * Sets name, time range, progress and description, adding a fade only for views whose text
     * changed; e.g. a programme from 9:00 to 10:00 shows '9:00 - 10:00' with the 24-hour pattern.
     * Progress is set every time at currentTime between start and end.
     */
    private ArrayList<ObjectAnimator> updateCurrentPlayingEpgViews(Epg epg, long currentTime, String description) {
        long startTimeMs = epg.getStartTimeMs();
        long endTimeMs = epg.getEndTimeMs();
        ArrayList<ObjectAnimator> animators = new ArrayList<>();

        if (epg.getName() != null && !epg.getName().equals(mEpgCurrentName.getText().toString())) {
            mEpgCurrentName.setText(epg.getName());
            animators.add(createFadeInAnimator(mEpgCurrentName));
        }

        String curTimeText = String.format("%s - %s", mSimpleDateFormat.format(startTimeMs), mSimpleDateFormat.format(endTimeMs));
        if (!curTimeText.equals(mEpgCurrentTime.getText().toString())) {
            mEpgCurrentTime.setVisibility(View.VISIBLE);
            mEpgCurrentTime.setText(curTimeText);
            animators.add(createFadeInAnimator(mEpgCurrentTime));
            animators.add(createFadeInAnimator(mEpgProgressView));
        }

        mEpgProgressView.setVisibility(View.VISIBLE);
        mEpgProgressView.setProgress(startTimeMs, endTimeMs, currentTime, false);

        if (!description.equals(mEpgCurrentDescription.getText().toString())) {
            mEpgCurrentDescription.setText(description);
            animators.add(createFadeInAnimator(mEpgCurrentDescription));
        }
        return animators;
    }

    /**
     * Fills slot i from entry i with its name and start time only; the two slot arrays cover at
     * most two entries.
     */
    private ArrayList<ObjectAnimator> updateNextEpgViews(ArrayList<Epg> nextEpgList) {
        ArrayList<ObjectAnimator> animators = new ArrayList<>();
        for (int i = 0; i < nextEpgList.size(); i++) {
            Epg nextEpg = nextEpgList.get(i);
            if (nextEpg != null) {
                if (nextEpg.getName() != null && !nextEpg.getName().equals(mEpgNextNames[i].getText())) {
                    mEpgNextNames[i].setText(nextEpg.getName());
                    animators.add(createFadeInAnimator(mEpgNextNames[i]));
                }

                String prevNextTime = mEpgNextTimes[i].getText().toString();
                String nextTimeText = String.format("%s", mSimpleDateFormat.format(nextEpg.getStartTimeMs()));

                if (nextTimeText != null && !nextTimeText.equals(prevNextTime)) {
                    mEpgNextTimes[i].setText(nextTimeText);
                    animators.add(createFadeInAnimator(mEpgNextTimes[i]));
                }
            }
        }
        return animators;
    }

    /**
     * True when both the shown name and time range already match curEpg; the range uses the same
     * format as updateCurrentPlayingEpgViews so the strings compare equal.
     */
    private boolean isDuplicatedCurrentEpg(Epg curEpg) {
        boolean isNameDuplicated = mEpgCurrentName.getText() != null && mEpgCurrentName.getText().equals(curEpg.getName());
        boolean isTimeDuplicated = mEpgCurrentTime.getText() != null
                && mEpgCurrentTime.getText().toString().equals(String.format("%s - %s",
                mSimpleDateFormat.format(curEpg.getStartTimeMs()),
                mSimpleDateFormat.format(curEpg.getEndTimeMs())));

        return isNameDuplicated && isTimeDuplicated;
    }

    /**
     * Reloads the pane when the updated channel is the selected row, and redraws its row when it
     * is in the list.
     */
    private void handleShortEpgUpdated(ServiceInfo channelInfo) {
        if (isCurrentServiceInfo(channelInfo)) {
            startUpdateEpgDetail(channelInfo);
        }
        int position = mChannelListView.findPosition(channelInfo);
        if (position >= 0) {
            mChannelListView.getAdapter().notifyItemChanged(position);
        }
    }

    private void setSelectedPositionLive() {
        mChannelListView.setSelectedPosition(LiveManager.getInstance().getChannelInfo());
    }

    /**
     * Replaces the list with search results, selects the first, titles the header with the search
     * text and hides the group icons; the filter icon hides because search is active.
     */
    private void showSearchedChannelList(String searchText, List<ServiceInfo> channels) {
        mChannelListView.getAdapter().setSearchedChannels(channels);
        mChannelListView.getAdapter().notifyDataSetChanged();
        mChannelListView.setSelectedPosition(0);
        mGroupNameTextView.setText(getString(R.string.live_find, searchText));
        refreshFilterImageViewVisibility(getSelectedGroup());
        mChannelGroupIconContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Restores the group's channels after search; callers that reload the list right after pass
     * false to skip the extra notify.
     */
    private void clearSearchList(boolean isNotifyAdapter) {
        mChannelListView.getAdapter().restoreChannels();
        if (isNotifyAdapter) {
            mChannelListView.getAdapter().notifyDataSetChanged();
        }
        mGroupNameTextView.setText(getGroupInfoText());
        refreshFilterImageViewVisibility(getSelectedGroup());
        mChannelGroupIconContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false with no dialog for other server types or channels CloudTsManager cannot
     * timeshift. Confirming records the channel as pending and tunes it; onServiceStarted opens
     * timeshift once that channel starts.
     */
    private boolean showCloudTimeShiftDialog(final ServiceInfo serviceInfo) {
        if (!ConnectionsManager.getInstance().isXtreamCode() && !ConnectionsManager.getInstance().isStalker()) {
            Clog.r(TAG, "showCloudTimeShiftDialog connect server = " + ConnectionsManager.getInstance().getServerType());
            return false;
        }
        if (!getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
            Clog.r(TAG, "showCloudTimeShiftDialog not support");
            return false;
        }

        String title = getString(R.string.confirm);
        String text = getString(R.string.server_timeshift_enter_message);
        String positiveButton = getString(R.string.ok);
        String negativeButton = getString(R.string.cancel);
        CommonDialog dialog = new TwoButtonDialog(title, text, null, positiveButton, negativeButton, 1, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonIndex) {
                switch (buttonIndex) {
                    // positive button
                    case 0:
                        // A request is already pending, so the repeat press does nothing.
                        if (mCloudTimeShiftServiceInfo != null) {
                            return;
                        }
                        // Runs from the handler queue after this click callback returns.
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCloudTimeShiftServiceInfo = serviceInfo;
                                changeChannel(serviceInfo, mChannelListView.getChannelAdapterGroup());
                            }
                        });
                        break;
                    default:
                        break;
                }
                hideDialog();
            }
        });
        dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_info, null));
        dialog.setHoldLastSelectMode(true);
        showDialog(dialog, "TwoButtonDialog");
        return true;
    }


    private void hideDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }


    /**
     * Play key: ends numeric entry, then starts cloud timeshift for the selected channel, but only
     * while the timeshift hint is visible. A running recording shows the warning instead.
     */
    private void keycodePlay() {
        cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
        if (mTimeShiftHelpView.getVisibility() == View.VISIBLE) {
            if (((LiveActivity)getActivity()).isRecording()) {
                ((BaseActivity)getActivity()).showRecordWarningDialog();
                return;
            }
            ServiceInfo selectedService = null;
            if( mChannelListView.hasFocus()) {
                selectedService = (mChannelListView.getSelectedPosition() != -1) ? mChannelListView.getAdapter().getItem(mChannelListView.getSelectedPosition()) : null;
                if (selectedService != null) {
                    checkCloudTimeShift(selectedService);
                } else {
                    Clog.r(TAG,"handleKeycodeF3 - couldn't found channel");
                }
            }
        }
    }

    /**
     * Drops any pending request, then routes by server type: isStalker() first fetches a URL and
     * continues in handleStkTimeShift, isXtreamCode() goes straight to runCloudTimeshift. Returns
     * false for an unsupported channel, a blocking recording or another server type.
     */
    private boolean checkCloudTimeShift(ServiceInfo serviceInfo) {
        cancelCloudTimeShift();
        if (getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
            if (((LiveActivity)getActivity()).isRecording()) {
                ((LiveActivity)getActivity()).showRecordWarningDialog();
                return false;
            }
            if (ConnectionsManager.getInstance().isStalker()) {
                loadStkTimeShiftInfo(serviceInfo);
                return true;
            } else if (ConnectionsManager.getInstance().isXtreamCode()) {
                return runCloudTimeshift(serviceInfo);
            }
        }
        return false;
    }

    /**
     * For the live channel: if a PIN is still needed, records it as pending and re-tunes so
     * onServiceStarted continues after the PIN; otherwise timeshift starts at once. Another
     * channel goes through the confirm dialog, which hides numeric entry. Returns whether either
     * path started.
     */
    private boolean runCloudTimeshift(ServiceInfo serviceInfo) {
        if (LiveManager.getInstance().isLive(serviceInfo)) {
            if (LiveManager.getInstance().needPinCheck(serviceInfo)) {
                LiveManager.getInstance().resetIfPinDenied();
                cancelCloudTimeShift();
                mCloudTimeShiftServiceInfo = serviceInfo;
                changeChannel(serviceInfo, mChannelListView.getChannelAdapterGroup());
            } else {
                gotoCloudTimeShift(serviceInfo);
            }
            return true;
        } else if (showCloudTimeShiftDialog(serviceInfo)) {
            if (mNumberInputLayout.isShown()) {
                mNumberInputLayout.setVisibility(View.GONE);
            }
            return true;
        }

        return false;
    }

    /**
     * Keeps the dialog in mDialog until dismissed, so hideDialog can close it.
     */
    private void showDialog(CommonDialog dialog, String tag) {
        mDialog = dialog;
        if(dialog != null && dialog instanceof CommonDialog) {
            dialog.showDialog(getActivity().getSupportFragmentManager(), tag, getActivity());
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDialog = null;
                }
            });
        } else {
            dialog.show(getActivity().getSupportFragmentManager(), tag);
        }
    }

    /**
     * Forgets the pending request; the dialog is dismissed only when a request was pending.
     */
    private void cancelCloudTimeShift() {
        if (mCloudTimeShiftServiceInfo != null) {
            hideDialog();
        }
        mCloudTimeShiftServiceInfo = null;
    }


    /**
     * Hands a parsed isStalker() URL to CloudTsManager before starting, then opens timeshift
     * unless a recording runs, in which case the pending request is dropped.
     */
    private void gotoCloudTimeShift(ServiceInfo serviceInfo) {
        Clog.r(TAG, "gotoCloudTimeShift");
        if(isSupportStkCloudTimeshift()) {
            getCloudTsManager().updateStkTimeShift(mStkCloudTimeshiftUrl);
        }
        if (((LiveActivity)getActivity()).isRecording()) {
            ((LiveActivity)getActivity()).showRecordWarningDialog();
            cancelCloudTimeShift();
            return;
        }
        getCloudTsManager().goTimeShift(getActivity(), serviceInfo, null);
    }

    /**
     * Group highlighted in the group list, which may differ from the group whose channels are
     * shown.
     */
    private GroupItem getSelectedGroup() {
        return (GroupItem) mGroupListAdapter.getItem(mGroupListView.getSelectedPosition());
    }


    /**
     * Opens the sort dialog with the saved option highlighted: favourite groups read
     * LiveFavoriteManager's option, others CONFIG_LIVE_SORT, and an out-of-range value falls back
     * to 0. Item ids are positions in R.array.sort_option. Option 3 stays only for favourite
     * groups, and the only-favourites entry only for non-favourite groups.
     */
    private void showSortList() {
        if (mSortDialog != null) {
            return;
        }
        String[] options = getResources().getStringArray(R.array.sort_option);
        final GroupItem selectedGroup = getSelectedGroup();
        int prevPosition;
        if (selectedGroup.isFav()) {
            prevPosition = LiveFavoriteManager.getInstance().getSortOption();
        } else {
            prevPosition = MOLTvManager.getInstance().getConfig(CONFIG_LIVE_SORT);
        }
        Clog.r(TAG, "showSortList fav:" + selectedGroup.isFav());
        Clog.r(TAG, "showSortList 1 prevPosition:" + prevPosition);
        if (prevPosition < 0 || prevPosition >= options.length) {
            prevPosition = 0;
        }
        Clog.r(TAG, "showSortList 2 prevPosition:" + prevPosition);
        ArrayList<ListDialogItem> items = new ArrayList<>();

        for (int i = 0; i < options.length; i++) {
            int itemType = 1;
            String sortName = options[i];

            // the "only favorites" entry is shown as a filter item
            if (sortName.equals(getString(R.string.only_favorites))) {
                itemType = 110;
            }

            ListDialogItem item = new ListDialogItem(i, itemType, sortName);
            items.add(item);
        }


        // sort option 3 is offered for favorite groups only
        if (!selectedGroup.isFav()) {
            items.remove(getSortItemIndex(items, 3));
        }

        if (LiveManager.getInstance().getGroup(selectedGroup.getId()).isFav()) {
            items.remove(getSortItemIndex(items, SORT_ID_ONLYFAV));
        } else {
            // The last item is taken as the only-favourites entry, checked when the filter is on.
            ListDialogItem onlyFav = items.get(items.size() - 1);
            onlyFav.setChecked(mChannelListView.getAdapter().isFavoriteFiltered());
        }

        ListDialogItem selectedItem = items.get(prevPosition);
        selectedItem.setSelected(true);

        String title = getString(R.string.settings_title_channel_list_sort);
        ListDialog dialog = new ListDialog(null, null, title, items, prevPosition, null);
        dialog.setMarkingLastSelectItem(false);
        dialog.setHoldLastSelectMode(true);
        dialog.setOnItemClickListener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ListDialogItem item) {
                // The filter entry toggles in place and keeps the dialog open; any other entry
                // saves the sort if it differs from the stored one, re-sorts, and closes the
                // dialog.
                if (item.getId() == SORT_ID_ONLYFAV) {
                    item.setChecked(!item.isChecked());
                    ((FilterItemView) view).setChecked(item.isChecked());

                    setFavoriteFilter(item.isChecked());
                } else {
                    if (selectedGroup.isFav()) {
                        if (LiveFavoriteManager.getInstance().getSortOption() != item.getId()) {
                            LiveFavoriteManager.getInstance().setSortOption(item.getId());
                            changeSort();
                        }
                    } else {
                        if (MOLTvManager.getInstance().getConfig(CONFIG_LIVE_SORT) != item.getId()) {
                            MOLTvManager.getInstance().setConfig(CONFIG_LIVE_SORT, item.getId());
                            changeSort();
                        }
                    }
                    if (mSortDialog != null) mSortDialog.dismiss();
                }
            }
        });
        // Clearing mSortDialog reopens the guard in showSortList; the sort icon is refreshed
        // because the filter may have changed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mSortDialog = null;
                refreshShortcutSort(mChannelListView.getAdapter().isFavoriteFiltered());
            }
        });
        dialog.showDialog(getFragmentManager(), "ListDialog", getActivity());
        mSortDialog = dialog;
    }

    private int getSortItemIndex(ArrayList<ListDialogItem> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Loads the group's channels from LiveManager, selects the live channel, and refreshes header,
     * empty message and filter icon.
     */
    private void setChannels(GroupItem group) {
        List<ServiceInfo> channels = LiveManager.getInstance().getChannelList(group.getId());

        mChannelListView.getAdapter().setChannels(channels, group);
        mChannelListView.getAdapter().notifyDataSetChanged();
        setSelectedPositionLive();

        mGroupNameTextView.setText(getGroupInfoText());

        refreshMessageTextView(group, null);
        refreshFilterImageViewVisibility(group);
    }

    /**
     * Shown only for a non-favourite group with the favourite filter on, outside search.
     */
    private void refreshFilterImageViewVisibility(GroupItem group) {
        mFilterImageView.setVisibility(!group.isFav()
                && mChannelListView.getAdapter().isFavoriteFiltered()
                && !mChannelListView.getAdapter().isSearchList() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows ChannelSortDialog; after it closes, the group reloads in the new order and the
     * previously selected channel is found and selected 100 ms later. Position 0 needs no lookup,
     * as the fallback is 0 too. An empty result shows the no-channels message and hides the
     * timeshift hint.
     */
    private void changeSort() {
        Clog.d(TAG, "changeSort");
        ChannelSortDialog sortDialog = new ChannelSortDialog();
        sortDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ServiceInfo serviceInfo = null;
                int prevPosition = mChannelListView.getSelectedPosition();
                Clog.r(TAG, "changeSort prev position:" + prevPosition);
                if (prevPosition > 0) {
                    serviceInfo = mChannelListView.getAdapter().getItem(prevPosition);
                }
                setChannels(getSelectedGroup());

                List<ServiceInfo> channels = mChannelListView.getAdapter().getExtractedChannels();
                if (channels == null || mChannelListView.getAdapter().getItemCount() == 0) {
                    Clog.r(TAG, "changeSort null group");
                    mChannelListMessageTextView.setText(getString(R.string.no_channels));
                    mChannelListMessageTextView.setVisibility(View.VISIBLE);
                    updateTimeshiftHelpVisibility(View.GONE);
                } else {
                    mChannelListMessageTextView.setVisibility(View.GONE);
                    int position = 0;
                    if (null != serviceInfo) {
                        position = mChannelListView.getAdapter().getPosition(serviceInfo);
                    }
                    Clog.r(TAG, "changeSort position:" + position);
                    mUiHandler.postDelayed(new ChangeSortRunnable(position), 100);
                }
            }
        });
        sortDialog.show(requireActivity().getSupportFragmentManager(), "ChannelSortDialog");
    }

    /**
     * Only the main screen is handled. If the favourite filter hides the new channel, the filter
     * is turned off so the live channel stays listed. The group is marked live and rows redrawn.
     * When PIN use is allowed for the channel, a pending cloud timeshift for that same channel
     * starts now, and any pending request is then cleared.
     */
    @Override
    public void onServiceStarted(int screenType, ServiceInfo serviceInfo, GroupItem group) {
        Clog.r(TAG, "onServiceStarted - screenType : " + screenType
                + ", serviceInfo : " + serviceInfo + ", id : " + serviceInfo.getSvcId() + ", group item : " + group);

        if (screenType == TVConstants.ScreenType.MAIN) {
            if (mChannelListView.getAdapter().isFavoriteFiltered()) {
                if (!mChannelListView.getAdapter().getExtractedChannels().contains(serviceInfo)) {
                    mChannelListView.getAdapter().setFavoriteFilter(false);
                    refreshShortcutSort(mChannelListView.getAdapter().isFavoriteFiltered());
                    refreshFilterImageViewVisibility(group);
                }
            }

            setLiveGroup(group);
            mChannelListView.notifyAdapter();

            if (LiveManager.getInstance().isLockChannelPinAllowed(serviceInfo)) {
                if (mCloudTimeShiftServiceInfo != null
                        && serviceInfo.getSvcId() == mCloudTimeShiftServiceInfo.getSvcId()) {
                    gotoCloudTimeShift(mCloudTimeShiftServiceInfo);
                }
                cancelCloudTimeShift();
            }
        }
    }

    @Override
    public ImageView getAfrIconView() {
        // No use in live list
        return null;
    }

    @Override
    public ImageView getAfrFrameRateIconView() {
        // No use in live list
        return null;
    }

    @Override
    public void onShutterEnabled(boolean enabled) {
        mCustomShutterLayout.enableCustomShutter(enabled);
    }

    /**
     * Starts the isStalker() timeshift URL request. A result of 0 means accepted, and the answer
     * arrives later as a notify for handleStkTimeShift. A null bundle, another result or an
     * invalid channel clears the request, with no toast since errorLoadCloudTimeShift gets null.
     */
    void loadStkTimeShiftInfo(ServiceInfo serviceInfo) {
        Clog.r(TAG, "loadStkTimeShiftInfo serviceInfo:" + serviceInfo);
        initStkCloudTimeshiftInfo();
        if ( serviceInfo == null || serviceInfo.getSvcId() == -1) {
            Clog.r(TAG, "loadStkTimeShiftInfo service info error");
            mStkCloudTimeshiftChannelInfo = null;
            errorLoadCloudTimeShift(null);
            return;
        }

        mStkCloudTimeshiftChannelInfo = serviceInfo;

        Clog.r(TAG, "loadStkTimeShiftInfo req session:" + serviceInfo.getServiceIndex());
        Bundle res = MOLTvManager.getInstance().appOttGetLiveTimeshiftUrl(
                ConnectionsManager.getInstance().getDbId(),
                serviceInfo.getServiceIndex(),
                serviceInfo.getSvcId());
        if (res != null && res.getInt("result") == 0) {
            return;
        }
        Clog.r(TAG, "loadStkTimeShiftInfo cloud timeshift load fail");
        mStkCloudTimeshiftChannelInfo = null;
        errorLoadCloudTimeShift(null);
    }

    /**
     * Handles the URL answer. With no outstanding request state is reset; an answer whose session
     * differs from the requested channel's service index is ignored and leaves the request open.
     * An unreadable URL resets state; otherwise runCloudTimeshift proceeds. A matched answer
     * clears the request.
     */
    private void handleStkTimeShift(Bundle bundle) {
        if (bundle == null) {
            Clog.e(TAG, "handleStkTimeShift data is null");
            return;
        }
        final ServiceInfo reqService = mStkCloudTimeshiftChannelInfo;
        if (reqService == null) {
            Clog.r(TAG, "handleStkTimeShift req service is null");
            errorLoadCloudTimeShift(null);
            return;
        }
        int session = bundle.getInt("session");
        int duration = bundle.getInt("duration");
        int startPosition = bundle.getInt("start");
        String url = bundle.getString("url");
        Clog.r(TAG, "handleStkTimeShift req session:"
                + reqService.getServiceIndex());

        if (reqService.getServiceIndex() != session) {
            Clog.r(TAG, "handleStkTimeShift mismatch response session:" + session);
            return;
        }

        // the url may carry an access token, so it is not logged
        Clog.r(TAG, "handleStkTimeShift session = " + session +  ", duration:" + duration + ", startPos:" + startPosition);

        // Trims spaces; a null or empty URL is kept as is and yields type 0 below.
        mStkCloudTimeshiftUrl = TextUtils.isEmpty(url) ? url : url.trim();
        mStkCloudTimeshiftType = getStkCloudTimeShiftType(mStkCloudTimeshiftUrl);
        if (mStkCloudTimeshiftType == 0) {
            errorLoadCloudTimeShift(null);
        } else {
            runCloudTimeshift(mStkCloudTimeshiftChannelInfo);
        }
        mStkCloudTimeshiftChannelInfo = null;
    }

    private void initStkCloudTimeshiftInfo() {
        mStkCloudTimeshiftUrl = null;
        mStkCloudTimeshiftType = 0;
    }


    /**
     * Resets the URL state; only a bundle from the tv service error notify shows the not-supported
     * toast, internal failures pass null and stay silent.
     */
    private void errorLoadCloudTimeShift(Bundle bundle) {
        Clog.e(TAG, "errorLoadCloudTimeShift");
        initStkCloudTimeshiftInfo();

        if (bundle == null) {
            Clog.r(TAG, "errorLoadCloudTimeShift bundle is null");
            return;
        }

        String message = getString(R.string.server_timeshift_not_support);
        MolUtils.showToast(getActivity(), message, Toast.LENGTH_LONG);
    }

    /**
     * Classifies the last path segment. One containing 'token' and 'now' is type 2 when, after
     * dropping the query, the text after the first '-' and before the extension parses as an int,
     * e.g. 'now-3600.ts?token=x' gives 3600. Otherwise it is type 1 when the name before the
     * extension parses as yyyyMMdd-HH. Any exception, such as a null url, no extension or an
     * unparsable value, leaves 0. The offsets computed are only logged.
     */
    public int getStkCloudTimeShiftType(String url) {
        int type = 0;
        try {
            int lastIndex = url.lastIndexOf("/")+1;
            Clog.r(TAG, "getStkCloudTimeShiftType prefix = " + url.substring(0, lastIndex));

            String file = url.substring(lastIndex);
            // the query part may carry an access token, so only the path is logged
            Clog.r(TAG, "getStkCloudTimeShiftType 1 file = " + file.split("\\?")[0]);
            if(file.contains("token") && file.contains("now")) {
                Clog.r(TAG, "getStkCloudTimeShiftType support token type");
                //time-now
                file = file.split("\\?")[0];
                String ext = file.substring(file.lastIndexOf("."));
                Clog.r(TAG, "getStkCloudTimeShiftType 2 file = " + file);
                Clog.r(TAG, "getStkCloudTimeShiftType extension = " + ext);

                int nowTimesec = (int) (new Date().getTime() / 1000);
                Clog.r(TAG, "getStkCloudTimeShiftType dateTimeMs = " + nowTimesec);

                String str = file.substring(0, file.lastIndexOf(".")).split("-")[1];
                int serverTimesec = Integer.parseInt(str);
                Clog.r(TAG, "getStkCloudTimeShiftType sever timeMs = " + serverTimesec);

                Clog.r(TAG, "getStkCloudTimeShiftType offset = " + (serverTimesec-nowTimesec)/3600);
                type = 2;
            } else {
                Clog.r(TAG, "getStkCloudTimeShiftType support date type");
                //date
                int index = file.lastIndexOf(".");
                String date = file.substring(0, index);
                String extension = file.substring(index);
                Clog.r(TAG, "getStkCloudTimeShiftType date = " + date);

                String format = "yyyyMMdd-HH";
                SimpleDateFormat sdFormat = new SimpleDateFormat(format, Locale.US);
                long serverHourMs = sdFormat.parse(date).getTime();
                Clog.r(TAG, "getStkCloudTimeShiftType serverHourMs = " + serverHourMs);

                long dateTimeMs = new Date().getTime();
                Clog.r(TAG, "getStkCloudTimeShiftType dateTimeMs = " + dateTimeMs);

                Clog.r(TAG, "getStkCloudTimeShiftType offset = " + (int)((serverHourMs-dateTimeMs)/(3600*1000)));
                type = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Clog.e(TAG, "getStkCloudTimeShiftType exception:" + e.getMessage());
        }
        return type;
    }

    /**
     * True only after a URL was read as one of the two known forms.
     */
    private boolean isSupportStkCloudTimeshift() {
        return mStkCloudTimeshiftType == 1 || mStkCloudTimeshiftType == 2;
    }

    /**
     * Sets visibility only on change; keycodePlay uses this visibility as its gate.
     */
    private void updateTimeshiftHelpVisibility(int visibility) {
        Clog.r(TAG, "updateTimeshiftHelpVisibility value:" + visibility);
        if (mTimeShiftHelpView.getVisibility() != visibility) {
            mTimeShiftHelpView.setVisibility(visibility);
        }
    }

    /**
     * The activity's CloudTsManager; needs the fragment attached to a LiveActivity.
     */
    private CloudTsManager getCloudTsManager() {
        return ((LiveActivity) getActivity()).mCloudTsManager;
    }

    /**
     * Carries one EPG result as the single obj of a MSG_DETAIL_VIEW_UPDATE message.
     */
    private class DetailViewData {
        long requestedTime;
        ArrayList<Epg> epgList;
        String currentEpgDescription;
        DetailViewData(long time, ArrayList<Epg> list, String description) {
            requestedTime = time;
            epgList = list;
            currentEpgDescription = description;
        }
    }

    /**
     * Restores list selection after a re-sort; posted with a delay by changeSort.
     */
    class ChangeSortRunnable implements Runnable {
        int position = 0;
        public ChangeSortRunnable(int position) {
            this.position = position;
        }
        @Override
        public void run() {
            mChannelListView.setSelectedPosition(position);
        }
    }
}
