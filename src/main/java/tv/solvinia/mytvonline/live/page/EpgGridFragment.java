/*
 * Drives a channel-by-time program guide. It has a detail panel for the focused program, a group
 * picker and number-key channel search, all tied to the player in the hosting LiveActivity.
 * Guide-manager and TV-service callbacks are turned into numbered messages on two Handlers, which
 * touch the views. Focus moves from the grid's activated cell into mSelectedEpg and the detail
 * views; a delayed message then asks for the description, matched back by session id. Enter and
 * the colour and media keys branch on the selected program's times against now, leading to an
 * alarm dialog, a channel change or a catchup request. Cloud timeshift is staged in fields across
 * an async URL request or a channel change, then launched later. Listeners are added in onStart
 * and removed, with all queued messages, in onStop.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.config.TAlarmType;
import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.IAfrFragment;
import tv.solvinia.mytvonline.alarm.AlarmEditHelper;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.alarm.AlarmSettingDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.epg.CatchupRequestData;
import tv.solvinia.mytvonline.epg.CatchupVodData;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.epg.EpgTimeManager;
import tv.solvinia.mytvonline.epg.OnEpgDescriptionListener;
import tv.solvinia.mytvonline.epg.adapter.EpgGridAdapter;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.view.EpgGridItemView;
import tv.solvinia.mytvonline.epg.view.EpgGridItemViewMargin;
import tv.solvinia.mytvonline.leanback.presenter.EpgGridPresenter;
import tv.solvinia.mytvonline.leanback.view.EpgVerticalGridView;
import tv.solvinia.mytvonline.leanback.view.LiveVerticalGridView;
import tv.solvinia.mytvonline.live.ChannelNumberInputLayout;
import tv.solvinia.mytvonline.live.ILiveFragment;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.adapter.SimpleTextAdapter;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.player.LiveExoPlayerView;
import tv.solvinia.mytvonline.live.player.pvr.OnPvrListener;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTsManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

public class EpgGridFragment extends Fragment implements IDispatchKeyEvent, OnPvrListener, IAfrFragment, ILiveFragment {

    private static final String TAG = "EpgGridFragment";

    RelativeLayout mProgress;
    View mEpgTimeContainer;
    View epgTimeLineCurrent;
    TextView mEpgName;
    TextView mEpgTime;
    TextView mEpgDate;
    EpgProgressView mEpgProgressView;
    TextView mEpgDuration;
    TextView mEpgDesc;
    TextView epgGroup;
    ImageView mEpgClockIcon;
    ImageView mRecIcon;
    TextView mChannelNameTextView;
    EpgVerticalGridView mEpgVerticalGridView;
    /**
     * Presenter of the row that currently holds selection, cached by the grid's selection listener
     * and set to null when a new group replaces the rows; horizontal keys, day jumps and
     * setSelectedIndex all reach cells through it.
     */
    EpgGridPresenter mCurEpgGridPresenter;
    EpgGridAdapter mEpgGridAdapter;
    private ProgressBar mLoadingView;
    private ChannelNumberInputLayout mNumberInputLayout;
    private TextView mChannelListMessageView;
    private ImageView mFilterImageView;

    private RelativeLayout mGroupLayout;
    private LiveVerticalGridView mGroupVerticalGridView;
    private TextView mGroupName;

    /**
     * Overlay tied to the player view; started in onStart and stopped in onStop, and
     * onShutterEnabled toggles it.
     */
    private CustomShutterLayout mCustomShutterLayout;

    /**
     * Both save and delete go to the same refresh, so editing an alarm from the dialog redraws the
     * clock and record icons and the grid's alarm markers either way.
     */
    private AlarmEditHelper mAlarmEditHelper = new AlarmEditHelper() {
        @Override
        public void handleAlarmSaved(AlarmItem alarmItem) {
            handleAlarmChanged();
        }

        @Override
        public void handleAlarmDeleted(AlarmItem alarmItem) {
            handleAlarmChanged();
        }
    };

    private void handleAlarmChanged() {
        refreshIcon();
        // The grid keeps its own alarm markers on cells, so it must be told separately from the
        // detail-panel icons.
        mEpgVerticalGridView.notifyAlarmChanged();
    }

    /**
     * Holds the five header labels in left-to-right order as added in onCreateView; index i shows
     * visible start plus i times 30 minutes, and size times 30 is taken as the visible span in
     * minutes.
     */
    ArrayList<TextView> mEpgTimeTextViews = new ArrayList<>();
    private GroupItem mSelectedGroupItem = null;
    /**
     * Row under the grid's selection, replaced on each selection event and reset to the tuned
     * channel by setChannelList; its service is attached to each description request.
     */
    private ServiceInfo mSelectedService = null;
    /**
     * Program shown in the detail panel, or null when the focused cell has no program; Enter, the
     * alarm keys and the timeshift checks all branch on it.
     */
    Epg mSelectedEpg = null;
    /**
     * Program of the latest catchup VOD request, read back when the asynchronous URL or error
     * arrives.
     */
    Epg mLastRequestVodEpg = null;
    /**
     * Posts the numbered UI messages handled in UiHandler: 2 minute tick, 4 description request, 5
     * full refresh, 6 and 7 loading spinner, 16 catchup row update, 32 and 33 catchup VOD result.
     */
    private Handler uiHandler = new UiHandler(this);
    private EventHandler eventHandler = new EventHandler(this);

    /**
     * Name of the back-stack entry popped inclusively to leave the guide; the same string is used
     * literally in EventHandler.
     */
    private static final String GROUP_FRAGMENT_TAG = "EpgGridFragment";

    private SimpleTextAdapter mGroupSimpleAdapter;

    /**
     * Session id of the outstanding description request; -1 means none, and onDescriptionUpdated
     * only shows text whose session equals this value.
     */
    private int mLastRequestDescSession = -1;
    /**
     * Session returned by the latest catchup VOD request; replies carrying any other session are
     * ignored, so a superseded request cannot open a player.
     */
    private int mLastRequestVodSession;

    /**
     * URL and its parsed type from the last Stalker timeshift reply; gotoCloudTimeShift hands the
     * URL on only when the type is 1 or 2.
     */
    private String mStkCloudTimeshiftUrl;
    /**
     * Program and channel staged for a cloud timeshift that must wait until the channel change
     * finishes; onServiceStarted launches it when the started channel matches.
     */
    private Epg mCloudTimeShiftEpg;
    private ServiceInfo mCloudTimeShiftServiceInfo;
    /**
     * Channel and program of an in-flight Stalker timeshift URL request, set before asking and
     * cleared once a reply or error is handled.
     */
    private ServiceInfo mStkCloudTimeshiftChannelInfo;
    private Epg mStkCloudTimeshiftEpg;
    /**
     * 0 when no usable URL is known, otherwise the 1 or 2 returned by getStkCloudTimeShiftType.
     */
    int mStkCloudTimeshiftType = 0;

    /**
     * Timeshift confirmation dialog, nulled both by hideDialog and by its own dismiss listener.
     */
    private TwoButtonDialog mDialog;

    /**
     * Holds the fragment only through a weak reference, so pending delayed messages such as the
     * minute tick do not keep it strongly reachable.
     */
    private static class UiHandler extends Handler {
        WeakReference<EpgGridFragment> weakFragment;

        UiHandler(EpgGridFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Minute tick: removes any duplicate, refreshes the timeline marker and progress
                // bar, then re-arms itself for 60000 ms; onStop's purge of the handler ends the
                // loop.
                case 2:
                    removeMessages(2);
                    weakFragment.get().updateTimeline();
                    weakFragment.get().updateEpgProgress();
                    sendEmptyMessageDelayed(2, 60000L);
                    break;

                // Debounced description request posted by onActivated, with the program in obj and
                // the service in the data bundle under "service_info".
                case 4:
                    Epg epg = (Epg) msg.obj;
                    ServiceInfo serviceInfo = msg.getData().getParcelable("service_info");
                    weakFragment.get().handleRequestDescription(serviceInfo, epg);
                    break;

                // Full guide load finished or timed out, so every row is redrawn.
                case 5:
                    weakFragment.get().handleAllEpgUpdated();
                    break;

                // Catchup guide loading began; the spinner shows until message 7.
                case 6:
                    Clog.r(TAG, "MSG_CATCHUP_REQUEST_STARTED");
                    weakFragment.get().mLoadingView.setVisibility(View.VISIBLE);
                    break;

                case 7:
                    Clog.r(TAG, "MSG_CATCHUP_REQUEST_ENDED");
                    weakFragment.get().mLoadingView.setVisibility(View.GONE);
                    break;

                // Catchup data arrived for one channel and date, carried in a
                // CatchupEpgHandlerData.
                case 16:
                    CatchupEpgHandlerData handlerData = (CatchupEpgHandlerData) msg.obj;
                    weakFragment.get().handleCatchupEpgUpdated(handlerData.channelId, handlerData.date);
                    break;

                // Catchup VOD URL is ready; the data was assembled before posting so this step
                // only opens the player.
                case 32:
                    weakFragment.get().handleCatchupVodUpdated((CatchupVodData) msg.obj);
                    break;

                // Catchup VOD failed; only the blocking progress overlay is cleared.
                case 33:
                    weakFragment.get().handleCatchupVodError();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles only the forced context change forwarded by mNotifyListener, by popping the guide's
     * back-stack entry so the guide closes.
     */
    private static class EventHandler extends Handler {
        WeakReference<EpgGridFragment> weakFragment;

        EventHandler(EpgGridFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TTVNotifyMessage.NOTIFYMSG_SYSTEM_ForcedContextChange:
                    weakFragment.get().getActivity().getSupportFragmentManager().popBackStack("EpgGridFragment",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Pairs a channel id with a date so both travel through a single Message obj for code 16.
     */
    private class CatchupEpgHandlerData {
        long channelId;
        String date;

        CatchupEpgHandlerData(long channelId, String date) {
            this.channelId = channelId;
            this.date = date;
        }
    }

    /**
     * Applies a clicked group only when it has channels; locked adult groups first need a parental
     * PIN, and a failed or cancelled PIN leaves the current group unchanged.
     */
    private final SimpleTextAdapter.OnItemClickListener mOnGroupItemClickListener = new SimpleTextAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(SimpleTextAdapter.ViewHolder holder) {
            if (holder.getItem() instanceof GroupItem) {
                final GroupItem groupItem = (GroupItem) holder.getItem();
                final List<ServiceInfo> serviceInfos = LiveManager.getInstance().getChannelList(groupItem.getId());
                // A null or empty list returns early, so the picker stays open on the current
                // group.
                if (serviceInfos == null || serviceInfos.size() == 0) {
                    LiveManager.getInstance().getChannelList(mSelectedGroupItem.getId());
                    return;
                }

                if (LiveManager.getInstance().isLockedAdultGroup(groupItem)) {
                    ((LiveActivity) getActivity()).showPinDialog(getView(),
                            new PinDialogFragment.OnPinDismissListener() {
                                @Override
                                public void onDismiss(boolean pinMatched) {
                                    if (pinMatched) {
                                        handleGroupClicked(groupItem, serviceInfos);
                                    }
                                }
                            }, null, PinDialogFragment.PinType.PARENTAL);
                } else {
                    handleGroupClicked(groupItem, serviceInfos);
                }
            }
        }

        // mSelectedGroupItem must be set first, because the label, setChannelList and the filter
        // icon all read it; the cached presenter is cleared as its row is being replaced.
        private void handleGroupClicked(final GroupItem groupItem, final List<ServiceInfo> serviceInfo) {
            mSelectedGroupItem = groupItem;
            mGroupLayout.setVisibility(View.GONE);
            epgGroup.setText(getString(R.string.live_group, mSelectedGroupItem.getDisplayName(getContext())));
            mCurEpgGridPresenter = null;
            clearEpgDetailView();
            setChannelList(serviceInfo);
            mEpgVerticalGridView.requestFocus();
        }
    };

    /**
     * Delivery may come from any thread, so the text is set inside runOnUiThread; a reply is
     * skipped if the activity is already gone.
     */
    private OnEpgDescriptionListener mOnEpgDescriptionListener = new OnEpgDescriptionListener() {
        @Override
        public void onDescriptionUpdated(String description, int session) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty reply always clears the text, while a non-empty one is shown
                        // only if the panel is visible and its session is the latest request, so a
                        // slow answer for an earlier program is dropped.
                        if (TextUtils.isEmpty(description)) {
                            mEpgDesc.setText("");
                        } else {
                            if ((mEpgTimeContainer.getVisibility() == View.VISIBLE)
                                    && (mLastRequestDescSession >= 0)
                                    && (mLastRequestDescSession == session)) {
                                mEpgDesc.setText(description);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs whenever the grid activates a program cell. The detail panel updates at once, but the
     * description request waits 500 ms; removing any pending message 4 first means quickly
     * scrolling past three cells sends only one request, for the cell where focus stops.
     */
    private EpgGridAdapter.OnEpgItemActivatedListener mOnEpgItemSelectedListener = new EpgGridAdapter.OnEpgItemActivatedListener() {
        @Override
        public void onActivated(Epg epg) {
            Clog.r(TAG, "onActivated - " + (epg != null ? epg.getName() : "no info")
                    + ", focus time : "
                    + EpgTimeManager.DATE_FORMAT_NO_YEAR.format(EpgTimeManager.getInstance().getFocusTime()));
            // Nothing happens while no channel is tuned.
            if (LiveManager.getInstance().getChannelInfo() != null) {
                updateEpgDetailView(epg);
                uiHandler.removeMessages(4);
                Message msgToDescription = uiHandler.obtainMessage(4, epg);
                msgToDescription.getData().putParcelable("service_info", mSelectedService);
                uiHandler.sendMessageDelayed(msgToDescription, 500L);
            }
        }
    };


    /**
     * Scans the listed rows for the service id and tells the adapter only if that channel is
     * shown; e.g. an id absent from the current group leaves the index at -1 and the update is
     * skipped.
     */
    private void handleCatchupEpgUpdated(long serviceInfoId, String date) {
        int currentCatchupItemIndex = -1;

        for (int i = 0; i < mEpgGridAdapter.getItemCount(); i++) {
            if (serviceInfoId == mEpgGridAdapter.getItem(i).getSvcId()) {
                currentCatchupItemIndex = i;
                break;
            }
        }

        if (currentCatchupItemIndex >= 0) {
            mEpgGridAdapter.onCatchupUpdated(serviceInfoId, date);
        }
    }

    /**
     * The progress overlay is hidden before the lifecycle check so it clears even when the reply
     * is ignored.
     */
    private void handleCatchupVodUpdated(CatchupVodData catchupVodData) {
        mProgress.setVisibility(View.GONE);
        // If the activity is below RESUMED the URL is dropped rather than launching a player over
        // a hidden screen.
        if (getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) == false) {
            return;
        }

        // Xtream Code servers play catchup through the timeshift manager with the program's
        // channel; other servers open the VOD player with the returned URL and the program list
        // built in onCatchupVodUpdated.
        if (ConnectionsManager.getInstance().isXtreamCode()) {
            ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfoByUniqueId(mLastRequestVodEpg.getServiceInfoUniqueId());
            getCloudTsManager().gotoXtcTimeShiftFromCatchup(getActivity(), serviceInfo, mLastRequestVodEpg);
        } else {
            MolUtils.startVodPlayerActivity(getActivity(),
                    mLastRequestVodEpg.getName(),
                    catchupVodData.url,
                    3,
                    mLastRequestVodEpg,
                    catchupVodData.epgList);
        }
    }

    private void handleCatchupVodError() {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * A null program resets the session to -1, so any late reply is discarded; a null session from
     * the manager keeps the previous id.
     */
    private void handleRequestDescription(ServiceInfo serviceInfo, Epg epg) {
        if (epg != null) {
            Integer session = EpgManager.getInstance().requestEpgDescription(serviceInfo, epg, mOnEpgDescriptionListener);
            if (session != null) {
                mLastRequestDescSession = session;
            }
        } else {
            mLastRequestDescSession = -1;
        }
    }

    /**
     * Forwards guide-manager events to uiHandler as messages, doing only lookups here and leaving
     * view changes to the handler.
     */
    private EpgManager.OnEpgUpdateListener epgUpdateListener = new EpgManager.OnEpgUpdateListener() {

        @Override
        public void onEpgAllStateChanged(int dbId, int reqSession, int state) {
            Clog.r(TAG, "onEpgAllStateChanged - dbId: " + dbId + ", state: " + state);

            // Only the complete state triggers a redraw; other states are just logged.
            if (state == EpgService.EPG_ALL_COMPLETE) {
                uiHandler.sendEmptyMessage(5);
            }
        }

        @Override
        public void onEpgAllTimeout(int reqSession) {
            Clog.r(TAG, "onEpgAllTimeout");
            uiHandler.sendEmptyMessage(5);
        }

        @Override
        public void onCatchupEpgRequestStarted() {
            Clog.r(TAG, "onCatchupEpgRequestStarted");
            // Removing before sending keeps at most one pending spinner-show message.
            uiHandler.removeMessages(6);
            uiHandler.sendEmptyMessage(6);
        }

        @Override
        public void onCatchupEpgUpdated(long serviceInfoId, int reqSession,
                                        boolean lastPage,
                                        boolean isXtreamCode,
                                        CatchupRequestData catchupRequestData) {
            // Only the last page names the channel, so rows are refreshed once per request; for a
            // three-page reply only the third posts message 16, though each page may hide the
            // spinner.
            handleCatchupUpdated(lastPage ? Long.valueOf(serviceInfoId) : null, catchupRequestData.getDate());
        }

        @Override
        public void onCatchupEpgError(int dbId, int reqSession, long serviceInfoId, String date) {
            // An error still refreshes that channel's row and may hide the spinner, so loading
            // does not stay shown.
            handleCatchupUpdated(serviceInfoId, date);
        }

        @Override
        public void onCatchupVodUpdated(int dbId, int reqSession, String url) {
            // Builds the playback data here, finding the program's channel among all services of
            // the current type and extracting the catchup programs from that channel's guide.
            if (reqSession == mLastRequestVodSession) {
                int serviceType = LiveManager.getInstance().getServiceType();
                ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(
                        serviceType,
                        mLastRequestVodEpg.getServiceInfoUniqueId());

                CatchupVodData catchupVodData = new CatchupVodData(
                        url,
                        EpgManager.extractCatchupEpg(mLastRequestVodEpg,
                                EpgManager.getInstance().getChannelEpg(serviceInfo)));

                uiHandler.sendMessage(uiHandler.obtainMessage(32, catchupVodData));
            } else {
                Clog.r(TAG, "onCatchupVodUpdated mismatch session");
            }
        }

        @Override
        public void onCatchupVodError(int dbId, int reqSession) {
            // Errors for older sessions are ignored, like successful replies.
            if (reqSession == mLastRequestVodSession) {
                uiHandler.sendMessage(uiHandler.obtainMessage(33));
            }
        }

        // A null id means no row refresh; the spinner is hidden only once the manager reports no
        // further catchup request reserved, with removeMessages keeping a single hide queued.
        private void handleCatchupUpdated(Long serviceInfoId, String date) {
            if (serviceInfoId != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(16,
                        new CatchupEpgHandlerData(serviceInfoId, date)));
            }

            if (EpgManager.getInstance().isCatchupRequestReserved() == false) {
                uiHandler.removeMessages(7);
                uiHandler.sendEmptyMessage(7);
            }
        }
    };

    /**
     * Needs the host to be a LiveActivity and reads its field on each call.
     */
    private CloudTsManager getCloudTsManager() {
        return ((LiveActivity) getActivity()).mCloudTsManager;
    }

    /**
     * Guarded because the manager's completion can be reported before the adapter is created in
     * onCreateView.
     */
    private void handleAllEpgUpdated() {
        if (mEpgGridAdapter != null) {
            mEpgGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Backs out at once when the TV service binder is missing or the server is not connected, by
     * popping the guide's back-stack entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Clog.r(TAG, "onCreate");

        if (!MOLTvManager.getInstance().existTVServiceBinder()
                || ConnectionsManager.getInstance().isServerConnected() == false) {
            getActivity().getSupportFragmentManager().popBackStack(GROUP_FRAGMENT_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Binds the views, sets the initial time window, wires the grid and group picker adapters and
     * listeners, and starts the minute tick through updateTimeline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");
        final View root = inflater.inflate(R.layout.fragment_epg_grid, container, false);
        root.setBackground(MolUtils.getWallpaper(getContext()));

        mLoadingView = root.findViewById(R.id.epg_grid_fragment_loading);
        mEpgVerticalGridView = (EpgVerticalGridView) root.findViewById(R.id.epg_vertical_grid);
        mEpgVerticalGridView.setVerticalSpacing((int) getActivity().getResources().getDimension(R.dimen.default_vertical_grid_spacing));

        mNumberInputLayout = (ChannelNumberInputLayout) root.findViewById(R.id.channel_number_input_layout);
        mChannelListMessageView = root.findViewById(R.id.channel_list_message_view);

        mEpgDate = root.findViewById(R.id.epg_grid_date);
        mEpgTimeTextViews.add((TextView) root.findViewById(R.id.epg_grid_time0));
        mEpgTimeTextViews.add((TextView) root.findViewById(R.id.epg_grid_time1));
        mEpgTimeTextViews.add((TextView) root.findViewById(R.id.epg_grid_time2));
        mEpgTimeTextViews.add((TextView) root.findViewById(R.id.epg_grid_time3));
        mEpgTimeTextViews.add((TextView) root.findViewById(R.id.epg_grid_time4));

        mChannelNameTextView = root.findViewById(R.id.epg_desc_channel_name);
        mEpgName = root.findViewById(R.id.epg_name);
        mEpgTimeContainer = root.findViewById(R.id.epg_time_container);
        mEpgTime = root.findViewById(R.id.epg_time);
        mEpgProgressView = root.findViewById(R.id.epg_progress);
        mEpgDuration = root.findViewById(R.id.epg_duration);
        mEpgDesc = root.findViewById(R.id.epg_desc);
        epgTimeLineCurrent = root.findViewById(R.id.epg_grid_timeline_current);
        epgGroup = (TextView) root.findViewById(R.id.epg_group);
        mFilterImageView = (ImageView) root.findViewById(R.id.image_view_filter);

        mEpgClockIcon = (ImageView) root.findViewById(R.id.epg_clock_icon);
        mRecIcon = root.findViewById(R.id.epg_help_record_icon);

        long currentTime = System.currentTimeMillis();
        // Rounds down to a whole multiple of one hour since the epoch; e.g. 14:37:12 gives a
        // window start of 14:00:00 while the focus time stays at 14:37:12.
        long startTime = currentTime - currentTime % 3600000L;
        EpgTimeManager.getInstance().setVisibleViewStartTime(startTime);
        updateTimeViews(startTime);
        // Focus is set after the window start so it is applied against the new window.
        EpgTimeManager.getInstance().setFocusTime(currentTime);

        mEpgGridAdapter = new EpgGridAdapter(getContext());
        mEpgGridAdapter.setOnEpgItemSelectedListener(mOnEpgItemSelectedListener);
        mEpgVerticalGridView.setAdapter(mEpgGridAdapter);
        mEpgVerticalGridView.requestFocus();

        // Returning true consumes every touch, so the grid is driven only by key navigation.
        mEpgVerticalGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Likewise consumes pointer and scroll motion.
        mEpgVerticalGridView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return true;
            }
        });

        // On each row change, records the selected service and its name; if the number input is
        // showing, the pending channel change restarts for the newly selected row.
        mEpgVerticalGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // -1 means no row is selected, and nothing is updated.
                if (position != -1) {
                    mSelectedService = mEpgGridAdapter.getItem(position);
                    mChannelNameTextView.setText(mSelectedService.getName());

                    if (mNumberInputLayout.isShown()) {
                        ((LiveActivity) getActivity()).cancelChangeChannel();
                        changeChannelDelayed(mSelectedService);
                    }

                    // The row's presenter is cached for horizontal keys; a null holder keeps the
                    // previous one.
                    if (child != null) {
                        mCurEpgGridPresenter = (EpgGridPresenter) ((ChannelAdapter.ViewHolder) child).getPresenter();
                    }
                }
            }
        });

        // Also schedules the first minute tick.
        updateTimeline();

        mGroupLayout = root.findViewById(R.id.epg_group_layout);
        mGroupVerticalGridView = root.findViewById(R.id.group_vertical_grid);
        mGroupName = root.findViewById(R.id.epg_group_name);
        mGroupLayout.setVisibility(View.GONE);

        // The adapter gets its own CopyOnWriteArrayList built from the manager's group list.
        mGroupSimpleAdapter = new SimpleTextAdapter(new CopyOnWriteArrayList<>(LiveManager.getInstance().getGroupList()));
        mGroupSimpleAdapter.setItemTextColorList(R.color.selector_list_item);
        mGroupVerticalGridView.setAdapter(mGroupSimpleAdapter);
        mGroupSimpleAdapter.setOnItemClickListener(mOnGroupItemClickListener);
        mGroupVerticalGridView.setItemCountPerPage(5);

        // Keeps the group name label in step with the highlighted group.
        mGroupVerticalGridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                if (position != -1) {
                    final GroupItem groupItem = (GroupItem) mGroupSimpleAdapter.getItem(position);
                    mGroupName.setText(groupItem.getDisplayName(getContext()));
                }
            }

            @Override
            public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
            }
        });

        // Overlay shown while a catchup VOD request is running; while it is visible, key handling
        // swallows most keys.
        mProgress = root.findViewById(R.id.epg_loading_progress);

        mCustomShutterLayout = root.findViewById(R.id.shutter_layout);

        return root;
    }

    /**
     * Order matters: the adult-group back-out runs before any listener is added, then listeners,
     * loading state, shutter, group, channels, alarms and timeline are set up.
     */
    @Override
    public void onStart() {
        super.onStart();
        Clog.r(TAG, "onStart");
        // When returning to the activity with an adult group on screen, the guide is popped
        // instead of shown again, and nothing is registered.
        if (((LiveActivity) getActivity()).isCameBack()
                && mEpgGridAdapter.getGroup() != null
                && LiveManager.getInstance().isAdultGroup(mEpgGridAdapter.getGroup().getId())) {
            Clog.d(TAG, "onStart - came back while adult info displayed - pop back stack");
            getActivity().getSupportFragmentManager().popBackStack(GROUP_FRAGMENT_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);

        EpgManager.getInstance().addOnEpgUpdateListener(epgUpdateListener);
        // A catchup request left pending from before keeps the spinner showing.
        if (EpgManager.getInstance().isCatchupRequestReserved()) {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        LiveExoPlayerView liveExoPlayerView = ((LiveActivity) getActivity()).getLiveExoPlayerView();
        if (liveExoPlayerView != null) {
            mCustomShutterLayout.startCustomShutter(liveExoPlayerView,
                    ((LiveActivity) getActivity()).isShutterShown(),
                    2,
                    PrefManager.getInstance().getRetryInterval());
        }

        // The group label and channel rows follow the manager's current group each time the
        // fragment starts.
        mSelectedGroupItem = LiveManager.getInstance().getGroup();
        epgGroup.setText(getString(R.string.live_group, mSelectedGroupItem.getDisplayName(getContext())));

        mEpgGridAdapter.setChannels(LiveManager.getInstance().getChannelList(), LiveManager.getInstance().getGroup());

        AlarmManager.getInstance().updateAlarmList();

        List<ServiceInfo> channels = LiveManager.getInstance().getChannelList();
        setChannelList(channels);
        // An empty channel list shows the message view in place of rows.
        mChannelListMessageView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);

        updateTimeline();
    }

    /**
     * Drops any pending delayed change, hides number entry, switches the app state to the guide if
     * needed and re-tunes the current channel before starting live playback.
     */
    @Override
    public void onResume() {
        super.onResume();
        Clog.r(TAG, "onResume - mSelectedService : " + mSelectedService);
        ((LiveActivity) getActivity()).cancelChangeChannel();
        mNumberInputLayout.setVisibility(View.GONE);
        if (MOLTvManager.getInstance().getAppState() != TAppState.STATE_Epg) {
            LiveManager.getInstance().changeAppState(TAppState.STATE_Epg);
        }

        ServiceInfo channelInfo = LiveManager.getInstance().getChannelInfo();
        if (channelInfo != null) {
            Clog.r(TAG, "onResume - change channel to last");
            changeChannel(channelInfo, LiveManager.getInstance().getGroup());
        }

        ((LiveActivity) getActivity()).startLive(2);
    }

    /**
     * Cancels any delayed change and closes number search, restoring the full list at the tuned
     * channel.
     */
    @Override
    public void onPause() {
        super.onPause();
        Clog.r(TAG, "onPause");
        ((LiveActivity) getActivity()).cancelChangeChannel();
        cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
    }

    /**
     * Mirrors onStart: stops the shutter, clears catchup requests, removes listeners, drops a
     * staged timeshift and purges both handlers so no tick or delayed description runs while
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Clog.r(TAG, "onStop");

        LiveExoPlayerView liveExoPlayerView = ((LiveActivity) getActivity()).getLiveExoPlayerView();
        if (liveExoPlayerView != null) {
            mCustomShutterLayout.stopCustomShutter(liveExoPlayerView.getExoPlayerView());
        }

        EpgManager.getInstance().clearCatchupEpgRequests();
        EpgManager.getInstance().removeOnEpgUpdateListener(epgUpdateListener);

        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

        cancelCloudTimeShift();

        eventHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the Stalker URL and type before the views go away.
     */
    @Override
    public void onDestroyView() {
        initStkCloudTimeshiftInfo();

        super.onDestroyView();
        Clog.r(TAG, "onDestroyView");
    }

    /**
     * Enter on the grid: returns true only when a catchup request was made. With now at 20:10, a
     * program from 21:00 opens the alarm dialog, one from 20:00 to 21:00 tunes or leaves, and an
     * earlier catchup program requests its URL.
     */
    private boolean handleEpgItemClicked() {
        int position = mEpgVerticalGridView.getSelectedPosition();
        if (position == -1) return false;

        ServiceInfo serviceInfo = mEpgGridAdapter.getItem(position);

        // The placeholder row shown for an empty favourites filter turns the filter off instead.
        if (ChannelAdapter.isNoFavItem(serviceInfo)) {
            mEpgGridAdapter.setFavoriteFilter(false);
            refreshFilterImageViewVisibility();
        } else if (mNumberInputLayout.isShown()) {
            currentEpgItemSelected(position);
            handleNumberSearchEnded(LiveManager.getInstance().getChannelInfo());
        } else {
            long currentTimeMillis = System.currentTimeMillis();

            if (mSelectedEpg != null) {
                if (mSelectedEpg.getStartTimeMs() > currentTimeMillis) {
                    // An existing alarm for this program is edited; otherwise a new recording
                    // alarm is created for it.
                    AlarmItem alarmData = AlarmManager.getInstance().getAlarm(mSelectedEpg);
                    if (alarmData == null) {
                        alarmData = AlarmManager.getInstance().createAlarmItem(
                                ConnectionsManager.getInstance().getDbId(),
                                TAlarmType.Alarm_Recording,
                                mSelectedEpg,
                                serviceInfo,
                                mSelectedGroupItem);
                    }
                    showAlarmSettingDialog(alarmData);
                } else if ((mSelectedEpg.getStartTimeMs() < currentTimeMillis) && (currentTimeMillis <= mSelectedEpg.getEndTimeMs())) {
                    currentEpgItemSelected(position);
                } else if (mSelectedEpg.isCatchup()) {
                    requestCatchupVod(mSelectedEpg);
                    return true;
                }
            } else {
                // With no program under focus the visible window decides: if now lies within the
                // window, counted from its start over the fixed span here, the row is tuned; a
                // window wholly in the future leads to an alarm.
                long startTime = EpgTimeManager.getInstance().getVisibleViewStartTime();
                if ((startTime <= currentTimeMillis) && (currentTimeMillis < startTime + 7892744L)) {
                    currentEpgItemSelected(position);

                } else if (startTime > currentTimeMillis) {
                    // Future EPG. Set alarm
                    EpgGridItemView activatedEpgItemView = mCurEpgGridPresenter.getActivatedEpgItemView();
                    // Times come from the activated cell; zero for either means there is no cell
                    // span, and no dialog opens.
                    long startTimeMs = activatedEpgItemView.getStartTime();
                    long endTimeMs = activatedEpgItemView.getEndTime();

                    if (startTimeMs != 0 && endTimeMs != 0) {
                        AlarmItem alarmData = AlarmManager.getInstance().createAlarmItem(
                                ConnectionsManager.getInstance().getDbId(),
                                TAlarmType.Alarm_Recording,
                                startTimeMs,
                                serviceInfo,
                                mSelectedGroupItem);
                        showAlarmSettingDialog(alarmData);
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the row is the live channel, a different picked group is applied before leaving the
     * guide; otherwise any staged timeshift is dropped and the channel changes.
     */
    private void currentEpgItemSelected(int position) {
        ServiceInfo serviceInfo = mEpgGridAdapter.getItem(position);
        if (LiveManager.getInstance().isLive(serviceInfo)) {
            if (mSelectedGroupItem != null && mSelectedGroupItem.getId() != LiveManager.getInstance().getGroup().getId()) {
                LiveManager.getInstance().changeGroup(mSelectedGroupItem, true);
            }
            getActivity().getSupportFragmentManager().popBackStack(GROUP_FRAGMENT_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            cancelCloudTimeShift();
            changeChannel(serviceInfo, mSelectedGroupItem);
        }
    }

    /**
     * Needs mSelectedGroupItem set; after loading rows it reselects the tuned channel's row and
     * updates the filter icon.
     */
    private void setChannelList(List<ServiceInfo> epgServiceInfoList) {
        mEpgGridAdapter.setChannels(epgServiceInfoList, mSelectedGroupItem);
        mEpgGridAdapter.notifyDataSetChanged();
        refreshFilterImageViewVisibility();
        mSelectedService = LiveManager.getInstance().getChannelInfo();
        mEpgVerticalGridView.setSelectedPosition(mEpgGridAdapter.findPosition(mSelectedService));
    }

    /**
     * The filter icon shows only when the group is not the favourites group and the adapter has
     * its favourites filter on.
     */
    private void refreshFilterImageViewVisibility() {
        boolean isVisible = !mSelectedGroupItem.isFav() && mEpgGridAdapter.isFavoriteFiltered();
        mFilterImageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the full list and selects the given channel's row, then sets the empty message from
     * the adapter's extracted channels and returns focus to the grid.
     */
    private void handleNumberSearchEnded(ServiceInfo currentServiceInfo) {
        mEpgGridAdapter.restoreChannels();
        mEpgVerticalGridView.setSelectedPosition(mEpgGridAdapter.findPosition(currentServiceInfo));
        mEpgGridAdapter.notifyDataSetChanged();
        mChannelListMessageView.setVisibility(mEpgGridAdapter.getExtractedChannels().isEmpty() ? View.VISIBLE : View.GONE);
        mEpgVerticalGridView.requestFocus();
    }

    /**
     * Each call cancels a pending delayed change; the list is restored only if the number input is
     * showing.
     */
    private void cancelNumberSearch(ServiceInfo currentServiceInfo) {
        ((LiveActivity) getActivity()).cancelChangeChannel();
        if (mNumberInputLayout.isShown()) {
            mNumberInputLayout.setVisibility(View.GONE);
            handleNumberSearchEnded(currentServiceInfo);
        }
    }

    /**
     * Returns true to consume a key. Back, escape and play are swallowed on down so they act on
     * up; left and right act on down and still return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // While the catchup progress overlay is up, every key-down is swallowed.
            if (mProgress.isShown()) {
                return true;
            }

            keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handleHorizontalKey(event.getKeyCode());
                    break;
            }

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            keyCode = event.getKeyCode();
            switch (keyCode) {

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (mProgress.isShown()) {
                        return true;
                    }

                    // With the group picker open this returns false so the focused picker row gets
                    // the key.
                    return !mGroupLayout.isShown() && handleEpgItemClicked();

                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    ((LiveActivity) getActivity()).cancelChangeChannel();

                    // If the input was already showing and the returned number has one digit, the
                    // list is first restored; e.g. 7 / 10 == 0 restores, 12 / 10 == 1 does not.
                    boolean wasVisible = mNumberInputLayout.isAlreadyVisible();
                    int channelNumber = mNumberInputLayout.handleNumberKey(event);

                    if (wasVisible && (channelNumber / 10) == 0) {
                        handleNumberSearchEnded(LiveManager.getInstance().getChannelInfo());
                    }

                    // The list is filtered to matching numbers and the first match is selected;
                    // the delayed change goes to that match, or null when nothing matches.
                    List<ServiceInfo> filteredList = mEpgGridAdapter.extractChannels(channelNumber);
                    mEpgGridAdapter.notifyDataSetChanged();
                    ServiceInfo firstItem = null;
                    if (filteredList.isEmpty()) {
                        mChannelListMessageView.setVisibility(View.VISIBLE);
                    } else {
                        mChannelListMessageView.setVisibility(View.GONE);
                        firstItem = filteredList.get(0);
                        mEpgVerticalGridView.setSelectedPosition(mEpgGridAdapter.getPosition(firstItem));
                    }

                    mNumberInputLayout.setChannelName((firstItem != null) ? firstItem.getName() : "");
                    changeChannelDelayed(firstItem);
                    break;

                // Closes number search and opens the group picker.
                case KeyEvent.KEYCODE_11:
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                    showGroupList();

                    break;

                // On release, back closes an open group picker, otherwise it leaves the guide.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (mGroupLayout.isShown()) {
                        mGroupLayout.setVisibility(View.GONE);
                        mEpgVerticalGridView.requestFocus();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack(GROUP_FRAGMENT_TAG,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    return true;

                case -1:
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                    showGroupList();
                    break;


                // Consumed only while the progress overlay is showing; otherwise passed on.
                case -4:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (mProgress.isShown()) {
                        return true;
                    }
                    break;

                // Blue moves the window one day later; focus goes to the now-playing cell of the
                // new window.
                case KeyEvent.KEYCODE_PROG_BLUE:
                    if (mProgress.isShown()) {
                        return true;
                    }
                    if (!event.isFunctionPressed()) {
                        if (!mGroupLayout.isShown()) {
                            if (mEpgVerticalGridView.getSelectedPosition() > -1) {
                                cancelNumberSearch(mEpgGridAdapter.getItem(mEpgVerticalGridView.getSelectedPosition()));
                            }
                            long nextDay = EpgTimeManager.getInstance().getVisibleViewStartTime() + 86400000L;
                            changeVisibleViewStartTime(nextDay, -1);
                        }
                    }
                    break;

                // Red moves the window one day earlier in the same way.
                case KeyEvent.KEYCODE_PROG_RED:
                    if (mProgress.isShown()) {
                        return true;
                    }
                    if (!event.isFunctionPressed()) {
                        if (!mGroupLayout.isShown()) {
                            if (mEpgVerticalGridView.getSelectedPosition() > -1) {
                                cancelNumberSearch(mEpgGridAdapter.getItem(mEpgVerticalGridView.getSelectedPosition()));
                            }
                            changeVisibleViewStartTime(EpgTimeManager.getInstance().getVisibleViewStartTime() - 86400000L, -1);
                        }
                    }
                    break;

                // Yellow jumps back to the current hour, e.g. now 15:42 gives a start of 15:00
                // with focus at 15:42.
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    if (mProgress.isShown()) {
                        return true;
                    }
                    if (!event.isFunctionPressed()) {
                        if (!mGroupLayout.isShown()) {
                            if (mEpgVerticalGridView.getSelectedPosition() > -1) {
                                cancelNumberSearch(mEpgGridAdapter.getItem(mEpgVerticalGridView.getSelectedPosition()));
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            Clog.r(TAG, "goToNow - time : "
                                    + EpgTimeManager.DATE_FORMAT_WITH_YEAR.format(currentTimeMillis));
                            changeVisibleViewStartTime(currentTimeMillis - currentTimeMillis % 3600000L,
                                    currentTimeMillis);
                        }
                    }
                    break;

                // Always consumed; tries a live cloud timeshift for the selected program when the
                // picker is closed and a row is selected.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (mProgress.isShown()) {
                        return true;
                    }
                    if (!mGroupLayout.isShown()) {
                        int position = mEpgVerticalGridView.getSelectedPosition();
                        if (position == -1) {
                            return true;
                        }
                        if (checkLiveCloudTimeshift()) {
                            return true;
                        }
                    }
                    return true;

                // Always consumed; green sets a play alarm, record sets a recording alarm, and
                // dummy channels are skipped.
                case KeyEvent.KEYCODE_MEDIA_RECORD:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    if (!event.isFunctionPressed() && !mProgress.isShown() && !mGroupLayout.isShown()) {
                        int position = mEpgVerticalGridView.getSelectedPosition();
                        if (position != -1) {
                            ServiceInfo serviceInfo = mEpgGridAdapter.getItem(position);
                            if (BaseLiveManager.isDummyChannel(serviceInfo)) {
                                Clog.r(TAG, "KEYCODE_RECORD - dummy channel");
                            } else {
                                handleAlarmKeyEvent(serviceInfo, event.getKeyCode() == KeyEvent.KEYCODE_PROG_GREEN ? TAlarmType.Alarm_Play : TAlarmType.Alarm_Recording);
                            }
                        }
                    }
                    return true;

                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Dummy channels never open the dialog; the check uses the alarm's channel id.
     */
    private void showAlarmSettingDialog(AlarmItem alarmItem) {
        if (BaseLiveManager.isDummyChannel(alarmItem.getChannel().getId())) {
            Clog.r(TAG, "showAlarmSettingDialog - dummy channel");
        } else {
            AlarmSettingDialog.showAlarmSettingDialog(alarmItem, getActivity(), mAlarmEditHelper);
        }
    }

    /**
     * Closes number search at the target first; if a recording blocks the change, the warning
     * shows and any staged timeshift is dropped.
     */
    private void changeChannel(ServiceInfo serviceInfo, GroupItem group) {
        cancelNumberSearch(serviceInfo);

        if (((LiveActivity) getActivity()).isChannelChangeBlockedByRecord(serviceInfo)) {
            ((LiveActivity) getActivity()).showRecordWarningDialog();
            cancelCloudTimeShift();
            return;
        }

        Clog.r(TAG, "changeChannel - serviceInfo : " + serviceInfo + ", id : " + serviceInfo.getSvcId()
                + ", groupItem : " + group);
        // Resets the timeshift manager before the change; the previous channel is read before
        // changing so the grid can move its selection from the old row to the new one.
        getCloudTsManager().initCloudTimeShift();
        ServiceInfo previousServiceInfo = LiveManager.getInstance().getChannelInfo();
        ((LiveActivity) getActivity()).changeChannel(serviceInfo, group);
        mEpgVerticalGridView.changeSelectedPosition(serviceInfo, previousServiceInfo);
    }

    /**
     * Asks the activity to change channel after 1500 ms; when it fires, number entry hides, the
     * selection moves if the channel changed, and the list is restored at the target or, if null,
     * the tuned channel.
     */
    private void changeChannelDelayed(ServiceInfo serviceInfo) {
        ((LiveActivity) getActivity()).changeChannelDelayed(serviceInfo, mSelectedGroupItem,
                1500, new LiveActivity.OnChangeChannelListener() {
                    @Override
                    public void onRunDelayedChannelChange(
                            ServiceInfo serviceInfo,
                            boolean isChanged,
                            ServiceInfo prevServiceInfo) {
                        mNumberInputLayout.setVisibility(View.GONE);
                        if (isChanged) {
                            mEpgVerticalGridView.changeSelectedPosition(serviceInfo, prevServiceInfo);
                        }
                        handleNumberSearchEnded(serviceInfo == null ?
                                LiveManager.getInstance().getChannelInfo() : serviceInfo);
                    }
                });
    }

    /**
     * An empty grid or null program clears the panel and mSelectedEpg; otherwise the times,
     * progress, duration and name are filled and the description is cleared to await its reply.
     */
    private void updateEpgDetailView(final Epg epg) {
        if (mEpgGridAdapter.getItemCount() <= 0 || epg == null) {
            clearEpgDetailView();
            mSelectedEpg = null;
        } else {
            mEpgTimeContainer.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()), Locale.US);
            mEpgTime.setText(String.format("%s - %s", sdf.format(epg.getStartTimeMs()), sdf.format(epg.getEndTimeMs())));

            mEpgProgressView.setProgress(epg.getStartTimeMs(), epg.getEndTimeMs(),
                    System.currentTimeMillis(), false);
            // Duration is in milliseconds; e.g. 5400000 / 60000 gives 90 before the minutes
            // suffix.
            mEpgDuration.setText(epg.getDuration() / 60000L + getString(R.string.min));
            // The name is set only when it differs from the text shown.
            if (epg.getName() != null && !epg.getName().equals(mEpgName.getText().toString())) {
                mEpgName.setText(epg.getName());
            }

            mEpgDesc.setText("");
            mSelectedEpg = epg;
        }
    }

    /**
     * Called on each minute tick to move the bar, and only when the progress view is shown.
     */
    private void updateEpgProgress() {
        if (mEpgProgressView.isShown()) {
            mEpgProgressView.setProgress(mSelectedEpg.getStartTimeMs(), mSelectedEpg.getEndTimeMs());
        }
    }

    private void clearEpgDetailView() {
        mEpgName.setText(R.string.no_information);
        mEpgTimeContainer.setVisibility(View.GONE);
        mEpgTime.setText("");
        mEpgProgressView.setProgress(0);
        mEpgDuration.setText("");
        mEpgDesc.setText("");
    }

    /**
     * With a program selected the helper sets the alarm; otherwise, for a real row, an alarm is
     * built from the visible window start only when that start is later than now.
     */
    private void handleAlarmKeyEvent(ServiceInfo serviceInfo, int alarmType) {
        cancelNumberSearch(serviceInfo);
        if (mSelectedEpg != null) {
            mAlarmEditHelper.setAlarm(getActivity(), serviceInfo, mSelectedEpg, alarmType);
        } else {
            if (!ChannelAdapter.isNoFavItem(serviceInfo)) {
                long startTimeMs = EpgTimeManager.getInstance().getVisibleViewStartTime();
                long endTimeMs = EpgTimeManager.getInstance().getVisibleViewEndTime();

                if (startTimeMs > System.currentTimeMillis() && startTimeMs != 0 && endTimeMs != 0) {
                    AlarmItem alarmData = AlarmManager.getInstance().createAlarmItem(
                            ConnectionsManager.getInstance().getDbId(),
                            alarmType,
                            startTimeMs,
                            serviceInfo,
                            mSelectedGroupItem);
                    showAlarmSettingDialog(alarmData);
                }
            }
        }
    }

    /**
     * Adds a weekday to the date pattern when it has no 'E', then labels each header in 30-minute
     * steps; a 14:00 start gives 14:00, 14:30, 15:00, 15:30 and 16:00.
     */
    private void updateTimeViews(long visibleStartTime) {
        String format = TimeUtils.getDateFormat(getActivity());
        if (!format.contains("E")) {
            format += " EEE";
        }

        mEpgDate.setText(DateFormat.format(format, visibleStartTime));

        SimpleDateFormat sdf = new SimpleDateFormat(TimeUtils.getTimeFormat(getActivity()), Locale.US);
        for (int i = 0; i < mEpgTimeTextViews.size(); i++) {
            String text = sdf.format(visibleStartTime + i * 1800000);
            mEpgTimeTextViews.get(i).setText(text);
        }
    }

    /**
     * Five labels give a 150-minute span; e.g. start 14:00 and now 15:10 give 70 minutes, 70 / 30
     * = 2, so the 15:00 label is highlighted; times before start or 150 minutes on give -1.
     */
    private int getHighlightedTimeItemIndex(long visibleStartTime) {
        int viewPeriod = mEpgTimeTextViews.size() * 30;
        int periodFromViewStartTime = (int) ((System.currentTimeMillis() - visibleStartTime) / 60000/*msec to mins*/);
        if (periodFromViewStartTime < 0 || periodFromViewStartTime >= viewPeriod) {
            return -1;
        } else {
            return periodFromViewStartTime / 30;
        }
    }

    /**
     * Places the now marker when current time lies in the window, highlights the matching label
     * and re-arms the minute tick.
     */
    private void updateTimeline() {
        long currentTime = System.currentTimeMillis();
        if (EpgTimeManager.getInstance().isTimeInVisibleView(currentTime)) {
            epgTimeLineCurrent.setVisibility(View.VISIBLE);

            // Truncates to the whole minute, e.g. 15:10:42 becomes 15:10:00, so the marker moves
            // once per tick.
            long currentTimeForTimeline = currentTime / 60000L * 60000L;
            // The offset from the window start is turned into pixels by the shared RATE and added
            // to the left margin of the first label.
            int visibleTimeLine = (int) (EpgTimeManager.getInstance().getVisibleTime(currentTimeForTimeline) *
                    EpgGridItemViewMargin.getInstance().RATE);

            int dimensionPixelOffset = getResources().getDimensionPixelOffset(R.dimen.epg_grid_time_guide_timeline0_margin_left);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) epgTimeLineCurrent.getLayoutParams();
            layoutParams.setMargins(dimensionPixelOffset + visibleTimeLine, layoutParams.topMargin, 0, 0);
            epgTimeLineCurrent.requestLayout();

        } else {
            epgTimeLineCurrent.setVisibility(View.GONE);
        }

        long visibleViewStartTime = EpgTimeManager.getInstance().getVisibleViewStartTime();
        int index = getHighlightedTimeItemIndex(visibleViewStartTime);

        for (int i = 0; i < mEpgTimeTextViews.size(); i++) {
            mEpgTimeTextViews.get(i).setTextColor(getResources().getColor(i == index ?
                    R.color.epg_grid_time_text_highlighted : android.R.color.white, null));
        }

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessageDelayed(2, 60000L);
    }

    /**
     * Focuses the cell at the index; when that index has no cell, the now-playing cell is used,
     * and the activation listener updates the panel.
     */
    private void setSelectedIndex(int index) {
        Clog.r(TAG, "setSelectedIndex - index : " + index);
        updateTimeline();

        EpgGridItemView epgGridItemView = mCurEpgGridPresenter.getEpgGridItemView(index);
        if (epgGridItemView == null) {
            Clog.r(TAG, "setSelectedIndex - call findNowPlayingItem");
            // search now-playing event item in case of no event item at focused index.
            epgGridItemView = mCurEpgGridPresenter.findNowPlayingItem();
        }

        setFocusedItem(epgGridItemView);
        mOnEpgItemSelectedListener.onActivated(epgGridItemView.getEpg());
    }

    /**
     * Sets the window start, refreshes labels, timeline and rows, then chooses a cell. With a
     * focus time of 0 or more, focus is set to it and the now-playing cell is activated without
     * moving focus; with -1 that cell is chosen and focus follows it.
     */
    private void changeVisibleViewStartTime(long timeMs, long focusTime) {
        Clog.r(TAG, "changeVisibleViewStartTime - startTime : " + timeMs
                + ", focusTime : " + focusTime);

        EpgTimeManager.getInstance().setVisibleViewStartTime(timeMs);
        updateTimeViews(timeMs);
        updateTimeline();
        mEpgVerticalGridView.updateEpgView();

        EpgGridItemView epgGridItem;
        if (focusTime >= 0) {
            EpgTimeManager.getInstance().setFocusTime(focusTime);
            epgGridItem = mCurEpgGridPresenter.findNowPlayingItem();
        } else {
            epgGridItem = mCurEpgGridPresenter.findNowPlayingItem();
            setFocusedItem(epgGridItem);

        }

        mCurEpgGridPresenter.activateFocusedItem(epgGridItem);
        updateEpgDetailView(epgGridItem.getEpg());
    }

    /**
     * Focus time is taken from the cell, then the cell is activated and its program fills the
     * panel.
     */
    private void setFocusedItem(EpgGridItemView epgGridItemView) {
        Clog.r(TAG, "setFocusedItem - focus time : " +
                EpgTimeManager.DATE_FORMAT_WITH_YEAR.format(EpgTimeManager.getInstance().getFocusTime())
                + ", epg : " + (epgGridItemView.getEpg() != null ?
                epgGridItemView.getEpg().getName() : "no info"));

        EpgTimeManager.getInstance().setFocusTime(epgGridItemView);
        mCurEpgGridPresenter.activateFocusedItem(epgGridItemView);
        updateEpgDetailView(epgGridItemView.getEpg());
    }

    /**
     * Does nothing while the group picker is open, before a row presenter is cached or with no row
     * selected; number search is closed first.
     */
    private void handleHorizontalKey(int keyCode) {
        if (!mGroupLayout.isShown()) {
            if (mCurEpgGridPresenter == null) {
                return;
            }

            int position = mEpgVerticalGridView.getSelectedPosition();
            if (position == -1) {
                return;
            }
            cancelNumberSearch(mEpgGridAdapter.getItem(position));

            // move within the row, or shift the visible window by an hour at its edges
            int itemSize = mCurEpgGridPresenter.getEpgItemSize() - 1;
            int index = mCurEpgGridPresenter.getFocusEpgIndex();
            int nextIndex = index + ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ? -1 : 1);
            // itemSize is the last cell index; e.g. with four cells, right from index 3 gives 4 >
            // 3 and the window moves one hour later, as does an index of -1.
            if (index == -1 || nextIndex < 0 || nextIndex > itemSize) {
                long timeMs = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ?
                        EpgTimeManager.getInstance().getVisibleViewStartTime() - 3600000L
                        : EpgTimeManager.getInstance().getVisibleViewStartTime() + 3600000L;
                changeVisibleViewStartTime(timeMs, -1);
            } else {
                setSelectedIndex(nextIndex);
            }
        }
    }

    /**
     * Marks only the current group as activated and selects its row, falling back to row 0 if no
     * group id matches.
     */
    private void showGroupList() {
        mGroupLayout.setVisibility(View.VISIBLE);
        mGroupVerticalGridView.requestFocus();

        int position = 0;
        for (int i = 0; i < mGroupSimpleAdapter.getItemCount(); ++i) {
            GroupItem groupItem = (GroupItem) mGroupSimpleAdapter.getItem(i);
            if (groupItem.getId() == mSelectedGroupItem.getId()) {
                position = i;
                groupItem.setActivated(true);
            } else {
                groupItem.setActivated(false);
            }
        }

        mGroupSimpleAdapter.notifyDataSetChanged();
        mGroupVerticalGridView.setSelectedPosition(position);
    }

    private void hideDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Redraws the clock and record icons so they reflect the changed alarm state.
     */
    private void refreshIcon() {
        mRecIcon.invalidate();
        mEpgClockIcon.invalidate();
    }

    /**
     * Blocked while recording. Needs both a tuned channel and the program's own channel; Xtream
     * Code goes to timeshift, others ask a parental PIN if needed, then send the request.
     */
    private void requestCatchupVod(Epg epg) {
        Clog.r(TAG, "requestCatchupVod E - name : " + epg.getName() + ", is catchup " + epg.isCatchup());

        if (((LiveActivity) getActivity()).isRecording()) {
            Clog.e(TAG, "requestCatchupVod now recording");
            ((BaseActivity) getActivity()).showRecordWarningDialog();
            return;
        }

        int dbId = ConnectionsManager.getInstance().getDbId();
        ServiceInfo currServiceInfo = LiveManager.getInstance().getChannelInfo();

        ServiceInfo epgServiceInfo = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(
                LiveManager.getInstance().getServiceType(),
                epg.getServiceInfoUniqueId());

        if (currServiceInfo != null && epgServiceInfo != null) {
            if (ConnectionsManager.getInstance().isXtreamCode()) {
                checkXtcCatchupCloudTimeshift();
            } else {
                if (LiveManager.getInstance().needPinCheck(epgServiceInfo)) {
                    ((LiveActivity) getActivity()).showPinDialog(getView(),
                            new PinDialogFragment.OnPinDismissListener() {
                                @Override
                                public void onDismiss(boolean pinMatched) {
                                    if (pinMatched) {
                                        // A matched PIN is stored for that channel before the
                                        // request is sent.
                                        LiveManager.getInstance().setLockPinResult(epgServiceInfo, true);
                                        requestCatchupVodStk(epg, dbId);
                                    }
                                }
                            }, null, PinDialogFragment.PinType.PARENTAL);
                } else {
                    requestCatchupVodStk(epg, dbId);
                }
            }
        }

        Clog.r(TAG, "requestCatchupVod X ");
    }

    /**
     * The program and session are stored before the overlay shows, so the reply (message 32 or 33)
     * can be matched and clears it.
     */
    private void requestCatchupVodStk(Epg epg, int dbId) {
        mLastRequestVodEpg = epg;
        mLastRequestVodSession = EpgManager.getInstance().requestCatchupVod(dbId, epg);
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public ImageView getAfrIconView() {
        return null;
    }

    @Override
    public ImageView getAfrFrameRateIconView() {
        return null;
    }

    /**
     * Timeshift URL replies and errors are posted to uiHandler so they run in order with the other
     * UI work; a forced context change goes to eventHandler.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(final int type, final Bundle data) {
            switch (type) {
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_GetTimeshiftUrl:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleStkTimeShift(data);
                        }
                    });
                    break;

                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_GetTimeshiftUrl:
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorLoadCloudTimeShift(data);
                        }
                    });
                    break;

                case TTVNotifyMessage.NOTIFYMSG_SYSTEM_ForcedContextChange:
                    Clog.r(TAG, "NOTIFYMSG_SYSTEM_ForcedContextChange");
                    eventHandler.sendEmptyMessage(TTVNotifyMessage.NOTIFYMSG_SYSTEM_ForcedContextChange);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Acts only for the main screen and a channel whose PIN is allowed; if it is the staged
     * timeshift channel, timeshift starts, and the staged pair is cleared either way.
     */
    @Override
    public void onServiceStarted(int screenType, final ServiceInfo startedInfo, GroupItem startedGroup) {
        Clog.r(TAG, "onServiceStarted - screenType : " + screenType + ", serviceInfo : "
                + startedInfo + ", id : " + startedInfo.getSvcId() + ", group item : " + startedGroup);
        if (screenType != TVConstants.ScreenType.MAIN
                || !LiveManager.getInstance().isLockChannelPinAllowed(startedInfo)) {
            return;
        }

        if (mCloudTimeShiftServiceInfo != null && startedInfo.getSvcId() == mCloudTimeShiftServiceInfo.getSvcId()) {
            gotoCloudTimeShift(mCloudTimeShiftEpg);
        }

        cancelCloudTimeShift();
    }

    @Override
    public void onShutterEnabled(boolean show) {
        mCustomShutterLayout.enableCustomShutter(show);
    }

    /**
     * Only Xtream Code and Stalker servers qualify, and only for a program on air, start <= now <
     * end; e.g. 20:00 to 21:00 at 20:10 passes, at 21:00 it does not. Stalker fetches a URL first,
     * others run at once.
     */
    private boolean checkLiveCloudTimeshift() {
        boolean serverType = ConnectionsManager.getInstance().isXtreamCode()
                || ConnectionsManager.getInstance().isStalker();

        if (!serverType) {
            return false;
        }

        cancelCloudTimeShift();

        if (mSelectedEpg == null) {
            return false;
        }

        long startTime = mSelectedEpg.getStartTimeMs();
        long endTime = mSelectedEpg.getEndTimeMs();
        long currentTime = System.currentTimeMillis();

        if (currentTime >= startTime && currentTime < endTime) {
            int position = mEpgVerticalGridView.getSelectedPosition();
            if (position == -1) {
                return false;
            }

            ServiceInfo serviceInfo = mEpgGridAdapter.getItem(position);
            if (getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
                if (ConnectionsManager.getInstance().isStalker()) {
                    loadStkTimeShiftInfo(serviceInfo, mSelectedEpg);
                    return true;
                } else {
                    return runCloudTimeshift(serviceInfo, mSelectedEpg);
                }
            }
        }

        return false;
    }

    /**
     * Xtream Code catchup path: drops any staged pair, then runs timeshift for the selected row
     * and program.
     */
    private boolean checkXtcCatchupCloudTimeshift() {
        cancelCloudTimeShift();

        if (mSelectedEpg == null) {
            return false;
        }

        int position = mEpgVerticalGridView.getSelectedPosition();
        if (position == -1) {
            return false;
        }

        return runCloudTimeshift(mEpgGridAdapter.getItem(position), mSelectedEpg);
    }

    /**
     * Returns true whenever it acted: launched, tuned for a PIN, warned about a recording or
     * showed the dialog; it returns false when the channel lacks timeshift or the dialog could not
     * show.
     */
    private boolean runCloudTimeshift(ServiceInfo serviceInfo, Epg epg) {

        if (!getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
            // fail
        } else if (LiveManager.getInstance().isLive(serviceInfo)) {
            // When a PIN is needed, the pair is staged and the channel changed; onServiceStarted
            // launches timeshift once the channel starts.
            if (LiveManager.getInstance().needPinCheck(serviceInfo)) {
                LiveManager.getInstance().resetIfPinDenied();
                cancelCloudTimeShift();

                mCloudTimeShiftServiceInfo = serviceInfo;
                mCloudTimeShiftEpg = epg;

                changeChannel(serviceInfo, mSelectedGroupItem);
                // success
                return true;
            }
            gotoCloudTimeShift(epg);
            // success
            return true;
        } else if (((LiveActivity) getActivity()).isRecording()) {

            ((BaseActivity) getActivity()).showRecordWarningDialog();
            // success
            return true;
        } else {
            // A channel that is not live asks for confirmation before the change and timeshift.
            if (showCloudTimeShiftDialog(serviceInfo, epg)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For Stalker the fetched URL is handed to the manager first; a recording blocks the launch
     * and drops the staged pair.
     */
    private void gotoCloudTimeShift(Epg launchEpg) {
        if (isSupportStkCloudTimeshift()) {
            getCloudTsManager().updateStkTimeShift(mStkCloudTimeshiftUrl);
        }

        if (((LiveActivity) getActivity()).isRecording()) {
            ((LiveActivity) getActivity()).showRecordWarningDialog();
            cancelCloudTimeShift();
            return;
        }

        getCloudTsManager().goTimeShift(
                getActivity(),
                LiveManager.getInstance().getChannelInfo(),
                launchEpg);
    }

    /**
     * The dialog is closed only when a pair is staged; the pair is cleared in every case.
     */
    private void cancelCloudTimeShift() {
        if (mCloudTimeShiftServiceInfo != null) {
            hideDialog();
        }

        mCloudTimeShiftServiceInfo = null;
        mCloudTimeShiftEpg = null;
    }

    /**
     * Shows an OK/Cancel confirmation; OK stages the pair and changes channel through a posted
     * runnable, so timeshift starts from onServiceStarted.
     */
    private boolean showCloudTimeShiftDialog(final ServiceInfo serviceInfo, final Epg epg) {
        boolean serverType = ConnectionsManager.getInstance().isXtreamCode()
                || ConnectionsManager.getInstance().isStalker();

        if (!serverType) {
            Clog.r(TAG, "showCloudTimeShiftDialog connect server = " + ConnectionsManager.getInstance().getServerType());
            return false;
        }

        if (!getCloudTsManager().isCanCloudTimeShift(serviceInfo)) {
            Clog.r(TAG, "showCloudTimeShiftDialog not support");
            return false;
        }

        String topText = this.getString(R.string.confirm);
        String bodyText = this.getString(R.string.server_timeshift_enter_message);
        final String btn1 = this.getString(R.string.ok);
        final String btn2 = this.getString(R.string.cancel);

        mDialog = new TwoButtonDialog(topText, bodyText, null, btn1, btn2,
                1, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonPosition) {
                // Position 0 is OK; a press while a pair is already staged does nothing except
                // close the dialog.
                if (buttonPosition == 0) {
                    if (mCloudTimeShiftServiceInfo != null) {
                        Clog.r(TAG, "showCloudTimeShiftDialog invalid service info");
                        return;
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCloudTimeShiftServiceInfo = serviceInfo;
                            mCloudTimeShiftEpg = epg;
                            changeChannel(serviceInfo, mSelectedGroupItem);
                        }
                    });
                }
                hideDialog();
            }
        });

        mDialog.setTopIcon(getResources().getDrawable(R.drawable.ic_info, null));
        mDialog.setHoldLastSelectMode(true);

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mDialog = null;
            }
        });

        // Opened through the activity's fragment manager; mDialog is cleared on dismiss.
        mDialog.showDialog(getActivity().getSupportFragmentManager(), "TwoButtonDialog", getActivity());
        return true;
    }

    // Cloud time shift
    void loadStkTimeShiftInfo(ServiceInfo serviceInfo, Epg launchEpg) {
        // Clears the old URL, then records the channel and program before asking the TV service;
        // the URL arrives later as a notify message handled in handleStkTimeShift.
        Clog.r(TAG, "loadStkTimeShiftInfo serviceInfo:" + serviceInfo);

        initStkCloudTimeshiftInfo();

        // A null channel or service id -1 fails at once, clearing the pair; errors are reported
        // with a null bundle, so no toast shows.
        if (serviceInfo == null || serviceInfo.getSvcId() == -1) {
            Clog.r(TAG, "loadStkTimeShiftInfo service info error");
            mStkCloudTimeshiftEpg = null;
            mStkCloudTimeshiftChannelInfo = null;
            errorLoadCloudTimeShift(null);
            return;
        }

        mStkCloudTimeshiftEpg = launchEpg;
        mStkCloudTimeshiftChannelInfo = serviceInfo;

        Bundle res = MOLTvManager.getInstance().appOttGetLiveTimeshiftUrl(
                ConnectionsManager.getInstance().getDbId(),
                serviceInfo.getServiceIndex(),
                serviceInfo.getSvcId());

        // A result of 0 means the request was accepted; anything else, or no bundle, clears the
        // pair.
        if (res == null || res.getInt("result") != 0) {
            Clog.r(TAG, "loadStkTimeShiftInfo cloud timeshift load fail");
            mStkCloudTimeshiftEpg = null;
            mStkCloudTimeshiftChannelInfo = null;
            errorLoadCloudTimeShift(null);
        }
    }

    /**
     * Reply handler: a null bundle only resets the URL, and a reply with no pending request
     * reports an error.
     */
    private void handleStkTimeShift(Bundle data) {
        if (data == null) {
            Clog.r(TAG, "handleStkTimeShift data is null");
            initStkCloudTimeshiftInfo();
            return;
        }

        if (mStkCloudTimeshiftChannelInfo == null) {
            Clog.r(TAG, "handleStkTimeShift req service is null");
            errorLoadCloudTimeShift(null);
            return;
        }

        int session = data.getInt("session");
        int duration = data.getInt("duration");
        int startPos = data.getInt("start");
        String url = data.getString("url");

        Clog.r(TAG, "handleStkTimeShift req session:" + mStkCloudTimeshiftChannelInfo.getServiceIndex());

        // The reply's session must equal the pending channel's service index; a mismatch returns
        // without clearing the pair, leaving it for the matching reply.
        if (mStkCloudTimeshiftChannelInfo.getServiceIndex() != session) {
            Clog.r(TAG, "handleStkTimeShift mismatch response session:" + session);
            return;
        }

        Clog.r(TAG, "handleStkTimeShift session = " + session
                + ", duration:" + duration
                + ", startPos:" + startPos);

        // Null or empty URLs are kept as is and trimmed only when non-empty; either way an
        // unusable URL parses to type 0 and reports an error.
        mStkCloudTimeshiftUrl = TextUtils.isEmpty(url) ? url : url.trim();
        mStkCloudTimeshiftType = getStkCloudTimeShiftType(mStkCloudTimeshiftUrl);

        if (mStkCloudTimeshiftType == 0) {
            errorLoadCloudTimeShift(null);
        } else {
            runCloudTimeshift(mStkCloudTimeshiftChannelInfo, mStkCloudTimeshiftEpg);
        }

        // The pending pair is cleared after a matched reply whatever its outcome.
        mStkCloudTimeshiftEpg = null;
        mStkCloudTimeshiftChannelInfo = null;
    }

    private void initStkCloudTimeshiftInfo() {
        mStkCloudTimeshiftUrl = null;
        mStkCloudTimeshiftType = 0;
    }

    /**
     * Resets the URL and type; the toast shows only when the service sent an error bundle, while
     * local failures pass null and stay silent.
     */
    private void errorLoadCloudTimeShift(Bundle data) {
        Clog.e(TAG, "errorLoadCloudTimeShift");
        initStkCloudTimeshiftInfo();

        if (data == null) {
            Clog.r(TAG, "errorLoadCloudTimeShift bundle is null");
        } else {
            MolUtils.showToast(getActivity(),
                    this.getString(R.string.server_timeshift_not_support),
                    Toast.LENGTH_LONG);
        }
    }


    // returns 2 for a token url, 1 for a dated file url, 0 if the url can't be parsed
    public int getStkCloudTimeShiftType(String url) {
        // Looks only at the part after the last slash. The token form needs both "token" and "now"
        // in it: e.g. "live-1700000000.ts?token=x&now=1" loses its query and extension, and the
        // part after the first dash is parsed as seconds. Otherwise the name before the extension
        // must match yyyyMMdd-HH.
        try {
            int idx = url.lastIndexOf("/") + 1;
            Clog.r(TAG, "getStkCloudTimeShiftType prefix = " + url.substring(0, idx));
            String file = url.substring(idx);
            Clog.r(TAG, "getStkCloudTimeShiftType 1 file = " + file.split("\\?")[0]);

            if (file.contains("token") && file.contains("now")) {
                Clog.r(TAG, "getStkCloudTimeShiftType support token type");
                String[] files = file.split("\\?");
                file = files[0];
                String extension = file.substring(file.lastIndexOf("."));
                Clog.r(TAG, "getStkCloudTimeShiftType 2 file = " + file);
                Clog.r(TAG, "getStkCloudTimeShiftType extension = " + extension);

                int nowTimesec = (int) (new Date().getTime() / 1000);
                Clog.r(TAG, "getStkCloudTimeShiftType dateTimeMs = " + nowTimesec);
                int serverTimesec = Integer.parseInt(file.substring(0, file.lastIndexOf(".")).split("-")[1]);
                Clog.r(TAG, "getStkCloudTimeShiftType sever timeMs = " + serverTimesec);
                // The offset in hours is logged only and does not change the return value.
                int offset = (serverTimesec - nowTimesec) / (60 * 60);
                Clog.r(TAG, "getStkCloudTimeShiftType offset = " + offset);
                return 2;
            } else {
                Clog.r(TAG, "getStkCloudTimeShiftType support date type");
                String extension = file.substring(file.lastIndexOf("."));
                String date = file.substring(0, file.lastIndexOf("."));

                Clog.r(TAG, "getStkCloudTimeShiftType date = " + date);

                // A name not matching the pattern throws ParseException, caught below, giving 0.
                Date serverDate = new SimpleDateFormat("yyyyMMdd-HH", Locale.US).parse(date);
                long serverTimeMs = serverDate.getTime();
                Clog.r(TAG, "getStkCloudTimeShiftType serverHourMs = " + serverTimeMs);

                long curTimeMs = new Date().getTime();
                Clog.r(TAG, "getStkCloudTimeShiftType dateTimeMs = " + curTimeMs);

                int offset = (int) ((serverTimeMs - curTimeMs) / (1000 * 60 * 60));
                Clog.r(TAG, "getStkCloudTimeShiftType offset = " + offset);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Clog.e(TAG, "getStkCloudTimeShiftType exception:" + e.getMessage());
        }

        return 0;
    }

    /**
     * True only after a URL was parsed as token (2) or dated (1).
     */
    private boolean isSupportStkCloudTimeshift() {
        return mStkCloudTimeshiftType == 1
                || mStkCloudTimeshiftType == 2;
    }
}
