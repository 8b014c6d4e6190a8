/*
 * Runs as a bound Android service that loads video-on-demand catalogues for one server connection
 * and answers catalogue, favourite, history and player-option queries for the app. A client binds,
 * calls start(dbId, serverType), adds VodDataListener callbacks, and later calls stop() or
 * standby()/wakeup(). MOLTvManager notifications arrive through mNotifyListener, are moved onto
 * mHandler, and become VodParser requests tagged with a session number. VodParser reports back
 * through onParserComplete, which advances the initial loading state machine, stores groups and
 * filter arrays, and notifies listeners. Most data reads and writes go straight to the VodProvider
 * singleton.
 */
package tv.solvinia.mytvonline.vod.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.storage.DiskInfo;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.previewChannel.channels.TVSeriesFavoriteChannel;
import tv.solvinia.mytvonline.previewChannel.channels.TVSeriesHistoryChannel;
import tv.solvinia.mytvonline.previewChannel.channels.VodFavoriteChannel;
import tv.solvinia.mytvonline.previewChannel.channels.VodHistoryChannel;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodConstants;
import tv.solvinia.mytvonline.vod.VodDataListener;
import tv.solvinia.mytvonline.vod.db.VodProvider;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.VodFilterData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListData;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.VodPlayerOptDBInfo;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.parser.VodParseListener;
import tv.solvinia.mytvonline.vod.parser.VodParseReqData;
import tv.solvinia.mytvonline.vod.parser.VodParseType;
import tv.solvinia.mytvonline.vod.parser.VodParser;

/**
 * Clients reach every public method through the LocalBinder returned by onBind. start() must run
 * before the listener, parser and executor paths do anything, and stop() undoes it. Shared state
 * such as the session fields, group lists and filter arrays is written from the handler, the
 * executor task and the parser callbacks.
 */
public class VodService extends Service implements VodParseListener {
    private static final String TAG = "VodService";
    /**
     * Connection id passed to every MOLTvManager request and to the provider; set by start() and
     * reset to -1 by stop().
     */
    private int mDbId;
    /**
     * Selects the request and parse path: 0 uses the STK filter, list and sort paths, 1 the XTC
     * group/list chain, 10 the playlist parser. start() sets it, refreshVodList overwrites it from
     * ConnectionsManager on the executor thread, and stop() sets -1.
     */
    private int mServerType;
    /**
     * Last session number handed out by getSession(); initSession and stop() put it back at
     * 1000000, so the first request afterwards gets 1000001.
     */
    private int mSessionCnt;
    /**
     * Self-reference set in onCreate; LocalBinder and handleErrorVodFindData call through it.
     */
    private VodService mService;

    /**
     * Session of the request currently driving the initial load. It is written on the executor
     * thread and read in onParserComplete, hence volatile. -1 means no load step is waiting, which
     * setVodInitLoadingState enforces on states 1 and 100.
     */
    private volatile int mVodInitLoadingSession;
    /**
     * Each of these holds the session of the latest request of its kind, or -1 for none. Replies
     * are routed by comparing their session with these fields, so a reply to an older request of
     * the same kind no longer matches and is dropped or treated differently.
     */
    private int mVodFilterSession;
    private int mTvSeriesFilterSession;
    private int mVodGroupSession;
    private int mTvSeriesGroupSession;
    private int mVodListSession;
    private int mTvSeriesListSession;
    private int mVodStkSeasonSession;
    private int mVodStkEpisodeSession;
    private int mVodStkQualitySession;
    private int mVodXtcInfoSession;
    private int mVodXtcSeasonSession;
    private int mTvSeriesStkSeasonSession;
    private int mTvSeriesStkEpisodeSession;
    private int mTvSeriesStkQualitySession;
    private int mTvSeriesXtcInfoSession;
    private int mTvSeriesXtcSeasonSession;
    private int mPlaylistSession;

    /**
     * Filter choices per side. The year, letter and genre arrays start null in initFilter and are
     * filled from parser results for server type 0; the sort array is picked by server type.
     */
    private VodFilterData[] mVodYearFilterArr;
    private VodFilterData[] mVodLetterFilterArr;
    private VodFilterData[] mVodGenresFilterArr;
    private VodFilterData[] mVodSortFilterArr;
    private VodFilterData[] mTvSeriesYearFilterArr;
    private VodFilterData[] mTvSeriesLetterFilterArr;
    private VodFilterData[] mTvSeriesGenresFilterArr;

    /**
     * Group lists from the last successful group parse. The adult lists hold only the groups whose
     * censored value is 1 and are rebuilt each time the matching group list is set.
     */
    private ArrayList<VodGroup> mVodGroupList;
    private ArrayList<VodGroup> mVodAdultGroupList;
    private ArrayList<VodGroup> mTvSeriesGroupList;
    private ArrayList<VodGroup> mTvSeriesAdultGroupList;

    /**
     * Created by start() and wakeup(), stopped and nulled by stop(), standby() and onDestroy().
     * Handlers read it into a local first and skip the request when it is null.
     */
    private VodParser mVodParser;
    /**
     * Single worker thread, so queued refresh tasks run one at a time in submission order. It is
     * created in onCreate and again by start() after stop() released it.
     */
    private ExecutorService mExecuteService;
    /**
     * Copy-on-write so listeners can be added or removed while a notification loop iterates. It
     * exists only between start() and stop(); while null, add and remove return false and
     * notifications are skipped.
     */
    private CopyOnWriteArrayList<VodDataListener> mVodDataListeners;

    /**
     * Sort choices for server type 0; each entry pairs a code string with a string resource label.
     * initFilter selects this array, XTC_SORT_FILTER or PLAYLIST_SORT_FILTER.
     */
    private VodFilterData[] STK_SORT_FILTER = {new VodFilterData("1", R.string.filter_by_addtime), new VodFilterData("2", R.string.filter_by_rating),
            new VodFilterData("3", R.string.filter_by_title), new VodFilterData("4", R.string.filter_rating),
            new VodFilterData("5", R.string.filter_hd_only), new VodFilterData("7", R.string.filter_not_ended)};
    private VodFilterData[] XTC_SORT_FILTER = {new VodFilterData("1", R.string.filter_by_default), new VodFilterData("2", R.string.filter_by_newly_added),
            new VodFilterData("3", R.string.filter_by_asc), new VodFilterData("4", R.string.filter_by_desc)};

    /**
     * Sort choices for every server type other than 0 and 1; getVodSortFilterArr returns null for
     * them.
     */
    private VodFilterData[] PLAYLIST_SORT_FILTER = null;

    /**
     * Filter remembered for the client. It is only stored, returned and cleared here, and no query
     * in this service reads it.
     */
    private VodFilterData mLatestFilter = null;

    /**
     * Current step of the initial load, -1 before it starts; written only through
     * setVodInitLoadingState so every change reaches the listeners.
     */
    private final AtomicInteger mVodInitLoadingState = new AtomicInteger(-1);
    /**
     * Prefix that handleInfoVodRealUrl puts in front of a returned play path lacking a protocol,
     * and the whole result when the path is empty.
     */
    private String mRequestVodCmd;
    /**
     * The delayed provider stop posted by stop(); start() runs it at once in place of the delay.
     */
    private Runnable mProviderStopRunnable;
    /**
     * Held while onParserComplete walks the listener list in its general path, so two completions
     * do not interleave their listener callbacks.
     */
    private Object PARSE_LISTENER_LOCK = new Object();

    /**
     * Bridges MOLTvManager notifications onto mHandler. The ten handled message types are
     * forwarded with their Bundle as msg.obj, and every other type is ignored. Registered by
     * start() and wakeup(), removed by stop(), standby() and onDestroy().
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msgType, Bundle data) {
            switch (msgType) {
                // info messages
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodGroup:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodChannel:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodFindData:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodFav:
                    Clog.r(TAG, "onNotifyMessageReceived msg = " + msgType);
                    // Handling is deferred to the handler thread instead of running on the
                    // notifier's thread.
                    mHandler.sendMessage(mHandler.obtainMessage(msgType, data));
                    break;
                // error messages
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodGroupList:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodChannelList:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodFindData:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodRealUrl:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodFav:
                    Clog.r(TAG, "onNotifyMessageReceived msg = " + msgType);
                    mHandler.sendMessage(mHandler.obtainMessage(msgType, data));
                    break;
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the service. It dispatches parser progress (what 1) and the forwarded notify messages to
     * their handle methods.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Progress posted by onParserUpdated: arg1 holds the downloaded count, arg2 the
                // total and obj the boxed isTvSeries flag.
                case 1:
                    if (mVodDataListeners != null) {
                        Iterator<VodDataListener> iter = mVodDataListeners.iterator();
                        while (iter.hasNext()) {
                            iter.next().onProgress(msg.arg1, msg.arg2, Boolean.valueOf((boolean) msg.obj));
                        }
                    }
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodGroup:
                    handleInfoVodGroup((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodChannel:
                    handleInfoVodChannel((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodFindData:
                    handleInfoVodFindData((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodRealUrl:
                    handleInfoVodRealUrl((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_VodFav:
                    handleInfoVodFav((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodGroupList:
                    handleErrorVodGroup((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodChannelList:
                    handleErrorVodChannel((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodFindData:
                    handleErrorVodFindData((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodRealUrl:
                    handleErrorVodRealUrl((Bundle) msg.obj);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_VodFav:
                    handleErrorVodFav((Bundle) msg.obj);
                    break;
            }
        }
    };

    @Override
    public void onParserStart(VodParseReqData reqData) {
    }

    /**
     * START_STICKY asks the system to recreate the service if its process is killed while started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Set before anything else so binder calls made after onCreate can rely on it.
        mService = this;
        super.onCreate();
        // A pool of one thread, so refreshVodList tasks never overlap and run in submission order.
        mExecuteService = Executors.newFixedThreadPool(1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh LocalBinder; all of them delegate to this same service instance.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Releases the executor, pending handler work, listeners and parser, and removes the notify,
     * storage and USB registrations. This does not go through stop().
     */
    @Override
    public void onDestroy() {
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        sm.unregisterListener(mStorageEventListener);
        unregisterUsbReceiver();

        if (mExecuteService != null) {
            mExecuteService.shutdown();
            mExecuteService = null;
        }

        // Removes every pending message and posted runnable, including a provider stop still
        // waiting from stop(), which then does not run.
        mHandler.removeCallbacksAndMessages(null);

        if (mVodDataListeners != null) {
            mVodDataListeners.clear();
            mVodDataListeners = null;
        }

        if (mVodParser != null) {
            mVodParser.stop();
            mVodParser = null;
        } else {
            Clog.r(TAG, "VodParser already released in onDestroy");
        }
        super.onDestroy();
    }

    /**
     * Brings the service up for one connection. Sessions and group lists are reset first so
     * replies left over from an earlier connection cannot match. The parser and listener list are
     * created before notifications are registered, so forwarded messages find a parser to use. It
     * ends by starting the full refresh and syncing the preview channels.
     */
    private void start(int dbId, int serverType) {
        initSession();

        mVodGroupList = null;
        mTvSeriesGroupList = null;

        // A new list drops any listener held before; clients must add their listeners after each
        // start().
        mVodDataListeners = new CopyOnWriteArrayList<>();
        mVodParser = new VodParser(this);
        mVodParser.start(this);

        mDbId = dbId;
        mServerType = serverType;
        // The provider must be started before refreshVodList clears and checks its tables.
        // A provider stop still pending from stop() runs now, before the start, not 1000 ms after it.
        if (mProviderStopRunnable != null) {
            mHandler.removeCallbacks(mProviderStopRunnable);
            mProviderStopRunnable.run();
        }
        VodProvider.getInstance().start(this, dbId, serverType);
        // Needs mServerType, assigned above, to choose the sort array.
        initFilter();

        // From here on notify messages, storage events and USB broadcasts reach this service;
        // stop() and onDestroy() undo all three.
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        sm.registerListener(mStorageEventListener);
        registerUsbReceiver();

        // Uses mExecuteService, which is created again here when stop() released it.
        if (mExecuteService == null) mExecuteService = Executors.newFixedThreadPool(1);
        refreshVodList();
        refreshVodChannels();
    }

    /**
     * Resyncs the four preview channels; each Manager.sync is a static call and does not depend on
     * the refresh above having finished.
     */
    private void refreshVodChannels() {
        VodFavoriteChannel.Manager.sync();
        VodHistoryChannel.Manager.sync();
        TVSeriesFavoriteChannel.Manager.sync();
        TVSeriesHistoryChannel.Manager.sync();
    }

    /**
     * Tears down what start() set up, except the provider, whose stop is posted 1000 ms later. The
     * session counter and load state go back to their initial values, and the movie and TV series
     * group lists are cleared and nulled.
     */
    private void stop() {
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        sm.unregisterListener(mStorageEventListener);
        unregisterUsbReceiver();

        if (mExecuteService != null) {
            mExecuteService.shutdown();
            mExecuteService = null;
        }

        if (mVodDataListeners != null) {
            mVodDataListeners.clear();
            mVodDataListeners = null;
        }

        if (mVodParser != null) {
            mVodParser.stop();
            mVodParser = null;
        } else {
            Clog.r(TAG, "VodParser already released in stop()");
        }

        // Stop turns both ids back to -1, so a request made before the next start() goes out with
        // db id -1.
        mDbId = -1;
        mServerType = -1;
        mSessionCnt = 1000000;

        setVodInitLoadingState(-1);
        mVodInitLoadingSession = -1;

        if (mVodGroupList != null) {
            mVodGroupList.clear();
            mVodGroupList = null;
        }

        if (mTvSeriesGroupList != null) {
            mTvSeriesGroupList.clear();
            mTvSeriesGroupList = null;
        }

        // A start() within the 1000 ms runs this runnable at once and removes the posted copy, so
        // the provider is always stopped before it is started again.
        mProviderStopRunnable = new Runnable() {
            @Override
            public void run() {
                VodProvider.getInstance().stop();
            }
        };
        mHandler.postDelayed(mProviderStopRunnable, 1000);
    }

    /**
     * Counterpart of standby(): brings back the parser and the notify registration, while
     * sessions, groups, listeners and the executor were kept during standby.
     */
    private void wakeup() {
        Clog.r(TAG, "wakeup");

        mVodParser = new VodParser(this);
        mVodParser.start(this);
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
    }

    /**
     * Stops notify handling and parsing but keeps everything else, so wakeup() can resume without
     * a full refresh. Requests made while in standby still go out, but their notifications are not
     * received.
     */
    private void standby() {
        Clog.r(TAG, "standby");
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        if (mVodParser != null) {
            mVodParser.stop();
            mVodParser = null;
        } else {
            Clog.r(TAG, "VodParser already released in standby");
        }
    }

    /**
     * Starts a full reload: it sets the first load state right away, then queues the clearing of
     * tables and the first request on the single executor thread. It relies on start() having
     * created mExecuteService.
     */
    private void refreshVodList() {
        Clog.r(TAG, "refreshVodList start = " + System.currentTimeMillis());
        // State 10 is set only for types 1 and 10, which drive the load state chain; type 0 loads
        // filters and leaves the state at -1.
        if (mServerType == 10 || mServerType == 1) {
            setVodInitLoadingState(10);
        }

        // The provider work runs off the caller's thread; the queued order clears both tables,
        // then checks the basic table, then sends the first request.
        mExecuteService.execute(new Runnable() {
            @Override
            public void run() {
                // Delete tables for full sync
                clearVodListTable();
                clearVodTvSeriesTable();
                // Ensure that the tables exist
                VodProvider.getInstance().checkBasicTable();
                // The server type is taken again from ConnectionsManager, so the branch below and
                // later completions follow the current connection even if start() was given
                // another value.
                mServerType = ConnectionsManager.getInstance().getServerType();
                if (mServerType == 10) {
                    // For type 10 the chain is 10, then 19 when the parse is queued, then 20 and
                    // 100 when the playlist result arrives in onParserComplete.
                    requestPlaylist(true);
                } else if (mServerType == 1) {
                    // Starts the type 1 chain at state 11. On success onParserComplete moves
                    // through 12 to 14, then 15 to 18 when TV series are supported, and ends at
                    // 100; any failure sets 1.
                    mVodInitLoadingSession = requestVodGroups(false, true);
                } else if (mServerType == 0) {
                    // Type 0 asks for the find data of both sides; the replies go through
                    // handleInfoVodFindData and fill the year, letter and genre arrays.
                    requestVodFilter(false);
                    requestVodFilter(true);
                }
            }
        });
    }

    /**
     * Puts every session field at -1, which no real session can equal because getSession never
     * returns less than 1000000.
     */
    private void initSession() {
        mSessionCnt = 1000000;

        setVodInitLoadingState(-1);
        mVodInitLoadingSession = -1;

        mVodFilterSession = -1;
        mTvSeriesFilterSession = -1;
        mVodGroupSession = -1;
        mTvSeriesGroupSession = -1;
        mVodListSession = -1;
        mTvSeriesListSession = -1;
        mVodStkSeasonSession = -1;
        mVodStkEpisodeSession = -1;
        mVodStkQualitySession = -1;
        mVodXtcInfoSession = -1;
        mVodXtcSeasonSession = -1;
        mTvSeriesStkSeasonSession = -1;
        mTvSeriesStkEpisodeSession = -1;
        mTvSeriesStkQualitySession = -1;
        mTvSeriesXtcInfoSession = -1;
        mTvSeriesXtcSeasonSession = -1;
        mPlaylistSession = -1;
    }

    /**
     * Synchronized because requests come from the executor thread and binder callers at once.
     * Values stay in 1000000..2000000: from 2000000 the increment gives 2000001, which wraps to
     * 1000000 and returns that value.
     */
    private synchronized int getSession() {
        mSessionCnt++;
        if (mSessionCnt > 2000000) mSessionCnt = 1000000;
        return mSessionCnt;
    }

    /**
     * Resets the parsed filter arrays so stale choices from an earlier connection or failed
     * request are not offered. handleErrorVodFindData calls it again when the find-data request
     * fails.
     */
    private void initFilter() {
        mVodYearFilterArr = null;
        mVodLetterFilterArr = null;
        mVodGenresFilterArr = null;
        mTvSeriesYearFilterArr = null;
        mTvSeriesLetterFilterArr = null;
        mTvSeriesGenresFilterArr = null;
        if (mServerType == 0) {
            mVodSortFilterArr = STK_SORT_FILTER;
        } else if (mServerType == 1) {
            mVodSortFilterArr = XTC_SORT_FILTER;
        } else {
            mVodSortFilterArr = PLAYLIST_SORT_FILTER;
        }
    }

    /**
     * Does nothing when the state is unchanged, so listeners never get a callback where old and
     * new are equal. getAndSet supplies the previous value passed to onChangedVodInitState.
     * Reaching 1 or 100 also clears mVodInitLoadingSession, so later replies no longer advance the
     * chain.
     */
    private void setVodInitLoadingState(int state) {
        if (mVodInitLoadingState.get() == state) return;
        int curState = mVodInitLoadingState.getAndSet(state);
        Clog.r(TAG, "** vodInitStateChanged prev: " + VodConstants.parseVodLoadStateToString(curState) + " new: " + VodConstants.parseVodLoadStateToString(mVodInitLoadingState.get()) + "**");
        if (mVodInitLoadingState.get() == 1 || mVodInitLoadingState.get() == 100) {
            mVodInitLoadingSession = -1;
        }

        // A state change made while no listener list exists (before start or after stop) is still
        // recorded but reported to no one.
        if (mVodDataListeners == null) return;

        for (VodDataListener listener : mVodDataListeners) {
            if (listener != null) {
                listener.onChangedVodInitState(curState, mVodInitLoadingState.get());
            }
        }
    }

    /**
     * Public entry for a client-made group request; it never touches the load state.
     */
    public int requestVodGroups(boolean isTvSeries) {
        return requestVodGroups(isTvSeries, false);
    }

    /**
     * byInit marks the request as the next step of the initial load: it records the session and
     * sets state 15 for TV series or 11 for movies before sending. The returned session lets
     * callers match the reply themselves.
     */
    private int requestVodGroups(boolean isTvSeries, boolean byInit) {
        int session = getSession();
        if (isTvSeries) {
            mTvSeriesGroupSession = session;
        } else {
            mVodGroupSession = session;
        }
        if (byInit) {
            mVodInitLoadingSession = session;
            setVodInitLoadingState(isTvSeries ? 15 : 11);
        }
        // The reply arrives later as a VodGroup notify message carrying the same session and a
        // file path for the parser.
        MOLTvManager.getInstance().appOttGetVodGroupList(mDbId, session, isTvSeries);
        return session;
    }

    /**
     * The matching reply is handled in handleInfoVodFindData, which uses the session to decide
     * which side's filters it fills.
     */
    public int requestVodFilter(boolean isTvSeries) {
        int session = getSession();
        if (isTvSeries) {
            mTvSeriesFilterSession = session;
        } else {
            mVodFilterSession = session;
        }
        MOLTvManager.getInstance().appOttGetVodFindItem(mDbId, session, isTvSeries);
        return session;
    }

    public int requestVodList(String groupId, int pageNum, boolean isTvSeries, String searchText) {
        return requestVodList(groupId, pageNum, isTvSeries, searchText, false);
    }

    /**
     * Shares its session fields with requestFilteredVodList, so whichever list request was sent
     * last owns the reply. With byInit it sets state 17 for TV series or 13 for movies.
     */
    private int requestVodList(String groupId, int pageNum, boolean isTvSeries, String searchText, boolean byInit) {
        int session = getSession();
        if (isTvSeries) {
            mTvSeriesListSession = session;
        } else {
            mVodListSession = session;
        }
        if (byInit) {
            mVodInitLoadingSession = session;
            setVodInitLoadingState(isTvSeries ? 17 : 13);
        }
        MOLTvManager.getInstance().appOttGetVodChannelList(mDbId, session, groupId, pageNum, searchText, isTvSeries);
        return session;
    }

    /**
     * Uses the same list session fields as requestVodList, so its reply is parsed by
     * handleInfoVodChannel in the same way, and it never changes the load state.
     */
    public int requestFilteredVodList(String categoryId, int pageNumber, boolean isTvSeries, String setSort, String abc, String year, String genres) {
        int session = getSession();
        if (isTvSeries) {
            mTvSeriesListSession = session;
        } else {
            mVodListSession = session;
        }
        MOLTvManager.getInstance().appOttGetVodFilteredList(mDbId, session, categoryId, pageNumber, setSort, abc, year, genres, isTvSeries);
        return session;
    }

    /**
     * Picks the playlist source and queues a PLAYLIST parse. With no separate VOD URL it uses the
     * server URL and reserve value 2; otherwise it uses the VOD URL and reserve value 3.
     */
    private int requestPlaylist(boolean byInit) {
        int session = getSession();
        mPlaylistSession = session;

        MolServerInfo serverInfo = MOLTvManager.getInstance().molGetServerInfo(mDbId);
        String path;
        int filePathType;
        if (TextUtils.isEmpty(serverInfo.getPlaylistVodUrl())) {
            path = serverInfo.getUrl();
            // A non-empty path that does not start with "http" and does not exist as a file falls
            // back to the copy saved for this db id; for example a missing "/sdcard/a.m3u" becomes
            // getPlaylistSavePath(mDbId). Empty paths are passed on unchanged.
            if (!TextUtils.isEmpty(path) && !path.startsWith("http") && !new File(path).exists()) {
                path = ConnectionsConstant.getPlaylistSavePath(mDbId);
            }
            filePathType = 2;
        } else {
            path = serverInfo.getPlaylistVodUrl();
            if (!TextUtils.isEmpty(path) && !path.startsWith("http") && !new File(path).exists()) {
                path = ConnectionsConstant.getPlaylistVodSavePath(mDbId);
            }
            filePathType = 3;
        }

        VodParseReqData reqData = new VodParseReqData(session, VodParseType.PLAYLIST);
        reqData.setFilePath(path);
        reqData.setReserveValue(filePathType);
        // State 19 is set only when the parse is really queued; with no parser the state stays at
        // 10 and the session is still returned.
        if (mVodParser != null) {
            if (byInit) {
                setVodInitLoadingState(19);
            }
            mVodParser.requestParse(reqData);
        } else {
            Clog.r(TAG, "VodParser already released in requestPlaylist");
        }
        return session;
    }

    /**
     * Listeners are compared by reference, so adding the same object twice returns false the
     * second time. The call also returns false while no listener list exists, before start() or
     * after stop().
     */
    public boolean addVodDataListener(VodDataListener dl) {
        boolean noAdd = true;
        if (mVodDataListeners != null) {
            Iterator<VodDataListener> iter = mVodDataListeners.iterator();
            VodDataListener curListener;

            while (iter.hasNext()) {
                curListener = iter.next();
                if (curListener == dl) {
                    noAdd = false;
                    break;
                }
            }
            if (noAdd) return mVodDataListeners.add(dl);
            return false;
        } else {
            return false;
        }
    }

    public boolean removeVodDataListener(VodDataListener dl) {
        if (mVodDataListeners != null) return mVodDataListeners.remove(dl);
        return false;
    }

    /**
     * This method and the queries below hand their arguments straight to the VodProvider singleton
     * and return its result unchanged.
     */
    public int getVodContentCount(String groupId, boolean isTvSeries) {
        return VodProvider.getInstance().getVodContentCount(groupId, isTvSeries);
    }

    public VodListData getVodListItemData(String vodId, boolean isTvSeries) {
        return VodProvider.getInstance().getVodListItemData(vodId, isTvSeries);
    }

    public ArrayList<VodItemBase> getVodIdListByTmdbIds(VodFilterData filter, String groupId, boolean isTvSeries, String... tmdbIds) {
        return VodProvider.getInstance().getVodIdListByTmdbIds(filter, groupId, isTvSeries, tmdbIds);
    }

    public ArrayList<VodItemBase> getVodIdList(String groupId, boolean isTvSeries, String searchText, VodFilterData filter) {
        return VodProvider.getInstance().getVodIdListData(groupId, isTvSeries, searchText, filter);
    }

    public ArrayList<VodItemBase> getVodIdListByActor(String groupId, boolean isTvSeries, String actorName) {
        return VodProvider.getInstance().getVodIdListByActor(groupId, isTvSeries, actorName);
    }

    public SVodData getStkVodData(String vodId, boolean isTvSeries) {
        return VodProvider.getInstance().getStkVodFullData(vodId, isTvSeries);
    }

    public XVodData getXtcVodData(String vodId, boolean isTvSeries) {
        return VodProvider.getInstance().getXtcVodFullData(vodId, isTvSeries);
    }

    public PlaylistVodData getPlaylistVodData(String uuid) {
        return VodProvider.getInstance().getPlaylistVodFullData(uuid);
    }

    /**
     * These getters return the stored arrays themselves, which are null until a filter parse
     * succeeds or after a reset by initFilter or an empty result.
     */
    public VodFilterData[] getVodLetterFilterArr(boolean isTvSeries) {
        return isTvSeries ? mTvSeriesLetterFilterArr : mVodLetterFilterArr;
    }

    public VodFilterData[] getVodYearFilterArr(boolean isTvSeries) {
        return isTvSeries ? mTvSeriesYearFilterArr : mVodYearFilterArr;
    }

    public VodFilterData[] getVodGenresFilterArr(boolean isTvSeries) {
        return isTvSeries ? mTvSeriesGenresFilterArr : mVodGenresFilterArr;
    }

    /**
     * Null for any server type other than 0 and 1, since PLAYLIST_SORT_FILTER is null.
     */
    public VodFilterData[] getVodSortFilterArr() {
        return mVodSortFilterArr;
    }

    public int getVodInitLoadingtState() {
        return mVodInitLoadingState.get();
    }

    /**
     * Returns the live list; it is null before the first successful group result and after stop().
     */
    public ArrayList<VodGroup> getVodGroupList() {
        return mVodGroupList;
    }

    public ArrayList<VodGroup> getVodAdultGroupList() {
        return mVodAdultGroupList;
    }

    /**
     * Linear search by id using equals; returns the first match, or null when the list is null or
     * holds no such id.
     */
    public VodGroup getVodGroupItem(String groupId) {
        if (mVodGroupList != null && mVodGroupList.size() >= 0) {
            Iterator<VodGroup> iterator = mVodGroupList.iterator();
            VodGroup curGroup;
            while (iterator.hasNext()) {
                curGroup = iterator.next();
                if (curGroup.getId().equals(groupId)) {
                    return curGroup;
                }
            }
        }
        return null;
    }

    /**
     * True only when the id is in the current adult list, which setVodGroupList builds from groups
     * with censored value 1.
     */
    public boolean isVodAdultGroup(String groupId) {
        if (mVodAdultGroupList != null && mVodAdultGroupList.size() >= 0) {
            Iterator<VodGroup> iterator = mVodAdultGroupList.iterator();
            VodGroup curGroup;
            while (iterator.hasNext()) {
                curGroup = iterator.next();
                if (curGroup.getId().equals(groupId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<VodGroup> getTvSeriesGroupList() {
        return mTvSeriesGroupList;
    }

    /**
     * Same search as getVodGroupItem over the TV series groups.
     */
    public VodGroup getTvSeriesGroupItem(String groupId) {
        if (mTvSeriesGroupList != null && mTvSeriesGroupList.size() >= 0) {
            Iterator<VodGroup> iterator = mTvSeriesGroupList.iterator();
            VodGroup curGroup;
            while (iterator.hasNext()) {
                curGroup = iterator.next();
                if (curGroup.getId().equals(groupId)) {
                    return curGroup;
                }
            }
        }
        return null;
    }

    public boolean isTvSeriesAdultGroup(String groupId) {
        if (mTvSeriesAdultGroupList != null && mTvSeriesAdultGroupList.size() >= 0) {
            Iterator<VodGroup> iterator = mTvSeriesAdultGroupList.iterator();
            VodGroup curGroup;
            while (iterator.hasNext()) {
                curGroup = iterator.next();
                if (curGroup.getId().equals(groupId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both clear calls go to the provider; refreshVodList calls them before every full reload.
     */
    public boolean clearVodListTable() {
        return VodProvider.getInstance().clearVodListTable();
    }

    public boolean clearVodTvSeriesTable() {
        return VodProvider.getInstance().clearVodTvSeriesTable();
    }

    /**
     * Marks each new group hidden or not from the ids the provider stores as hidden for that side,
     * changing the groups in place and returning the same list. For example, with stored hidden
     * ids ["5"], groups with ids "3" and "5" end up with hidden 0 and 1.
     */
    public ArrayList<VodGroup> syncVodGroupDb(ArrayList<VodGroup> newGroups, boolean isTvSeries) {

        Clog.r(TAG, "syncVodGroupDb isTvSeries:" + isTvSeries);

        List<String> hiddenIdList = VodProvider.getInstance().getHiddenVodGroupIdList(isTvSeries);

        if (newGroups != null && newGroups.size() > 0) {
            for (VodGroup newGroup : newGroups) {
                // Reset first so a group no longer in the hidden list loses an earlier hidden
                // value.
                newGroup.setHidden(0);
                if (hiddenIdList != null && hiddenIdList.size() > 0) {
                    for (String dbGroupId : hiddenIdList) {
                        if (newGroup.getId().equals(dbGroupId)) {
                            Clog.r(TAG, "setVodGroupList db match vod group:" + newGroup.getTitle());
                            newGroup.setHidden(1);
                            break;
                        }
                    }
                }
            }
        }
        return newGroups;
    }

    /**
     * Stores the movie groups and rebuilds the adult subset. The adult list is emptied before the
     * null check, so a null input leaves mVodGroupList null and the adult list empty.
     */
    public void setVodGroupList(ArrayList<VodGroup> groupList) {
        mVodGroupList = syncVodGroupDb(groupList, false);

        if (mVodAdultGroupList == null) {
            mVodAdultGroupList = new ArrayList<VodGroup>();
        } else {
            mVodAdultGroupList.clear();
        }
        if (groupList == null) {
            Clog.r(TAG, "setVodGroupList groupList empty");
            return;
        }

        for (int i = 0; i < mVodGroupList.size(); i++) {
            if (mVodGroupList.get(i).getCensored() == 1)
                mVodAdultGroupList.add(mVodGroupList.get(i));
        }
    }

    /**
     * TV series version of setVodGroupList with the same steps; syncVodGroupDb returns its input,
     * so checking the synced list here matches checking the argument.
     */
    public void setTvSeriesGroupList(ArrayList<VodGroup> groupList) {
        Clog.r(TAG, "setTvSeriesGroupList");
        mTvSeriesGroupList = syncVodGroupDb(groupList, true);

        if (mTvSeriesAdultGroupList == null) {
            mTvSeriesAdultGroupList = new ArrayList<VodGroup>();
        } else {
            mTvSeriesAdultGroupList.clear();
        }

        if (mTvSeriesGroupList == null) {
            Clog.r(TAG, "setTvSeriesGroupList groupList empty");
            return;
        }

        for (int i = 0; i < mTvSeriesGroupList.size(); i++) {
            if (mTvSeriesGroupList.get(i).getCensored() == 1)
                mTvSeriesAdultGroupList.add(mTvSeriesGroupList.get(i));
        }
    }

    /**
     * Favourites, history and player options below are also direct provider calls; nothing here
     * caches them.
     */
    public boolean insertFavVodListData(int vodListGroupType, boolean isTvSeries, VodListFullData favData) {
        return VodProvider.getInstance().insertFavVodListData(vodListGroupType, isTvSeries, favData);
    }

    public boolean updateFavVodListData(int vodListGroupType, boolean isTvSeries, VodListFullData favData) {
        return VodProvider.getInstance().updateFavVodListData(vodListGroupType, isTvSeries, favData);
    }

    public boolean removeFavVodItem(String vodId, boolean isTvSeries) {
        return VodProvider.getInstance().removeFavVodItem(vodId, isTvSeries);
    }

    public ArrayList<VodItemBase> getFavVodIdList(boolean isTvSeries, String searchText, VodFilterData filter) {
        return VodProvider.getInstance().getFavVodIdList(isTvSeries, searchText, filter);
    }

    public VodListData getFavVodListItem(String vodId, boolean isTvSeries) {
        return VodProvider.getInstance().getFavVodListItem(vodId, isTvSeries);
    }

    public VodListFullData getFavVodFullItem(String vodId, boolean isTvSeries) {
        return VodProvider.getInstance().getFavVodFullItem(vodId, isTvSeries);
    }

    public boolean insertHistoryVodListData(int vodListGroupType, boolean isTvSeries, VodHistoryItemData historyData) {
        return VodProvider.getInstance().insertHistoryVodListData(vodListGroupType, isTvSeries, historyData);
    }

    public boolean removeHistoryVodItem(String vodId, String seasonId, String episodeId, boolean isTvSeries) {
        return VodProvider.getInstance().removeHistoryVodItem(vodId, seasonId, episodeId, isTvSeries);
    }

    public boolean removeAllHistoryVod(boolean isTvSeries) {
        return VodProvider.getInstance().removeAllHistoryVod(isTvSeries);
    }

    public ArrayList<VodItemBase> getHistoryVodIdList(boolean isTvSeries, String searchText) {
        return VodProvider.getInstance().getHistoryVodIdList(isTvSeries, searchText);
    }

    public ArrayList<VodHistoryItemData> getHistoryVodFullList(boolean isTvSeries) {
        return VodProvider.getInstance().getHistoryVodFullList(isTvSeries);
    }

    public VodListData getHistoryVodListItem(String vodId, boolean isTvSeries) {
        return VodProvider.getInstance().getHistoryVodListItem(vodId, isTvSeries);
    }

    public VodHistoryItemData getHistoryVodFullItem(String vodId, String seasonId, String episodeId, boolean isTvSeries) {
        return VodProvider.getInstance().getHistoryVodFullItem(vodId, seasonId, episodeId, isTvSeries);
    }

    public boolean insertVodPlayerOptInfo(VodPlayerOptDBInfo info) {
        return VodProvider.getInstance().insertVodPlayerOptInfo(info);
    }

    public boolean updateVodPlayerOptInfo(VodPlayerOptDBInfo info) {
        return VodProvider.getInstance().updateVodPlayerOptInfo(info);
    }

    public VodPlayerOptDBInfo getVodPlayerOptInfo(String vodId, String seriesId, String groupId) {
        return VodProvider.getInstance().getVodPlayerOptInfo(vodId, seriesId, groupId);
    }

    public void setLatestFilter(VodFilterData f) {
        mLatestFilter = f;
    }

    public VodFilterData getLatestFilter() {
        return mLatestFilter;
    }

    public void clearLatestFilters() {
        mLatestFilter = null;
    }

    /**
     * Called by the parser with progress counts; the handler turns it into onProgress calls on its
     * own thread.
     */
    @Override
    public void onParserUpdated(int downloaded, int count, boolean isTvSeries) {
        mHandler.obtainMessage(1, downloaded, count, isTvSeries).sendToTarget();
    }

    /**
     * Single exit for parser results and for the responses synthesized by the handle methods, with
     * reason 0 meaning success. For server type 1 it first advances the initial load chain, then
     * stores filter results, then reports the response to every listener.
     */
    @Override
    public void onParserComplete(VodResData response, int reason) {
        Clog.d(TAG, "** onParserCompleted result: " + reason + " response: " + response + " **");

        if (mServerType == 1) {
            int session = response.getSession();
            // Only the reply whose session equals the current init session moves the chain; other
            // type 1 replies skip this block and are just passed to the listeners below.
            if (mVodInitLoadingSession == session) {
                if (response.isTvSeries()) {
                    if (response.getVodDataReqType() == VodDataReqType.GROUP) {
                        // TV series GROUP
                        if (reason == 0) {
                            // Groups are stored before the state changes, so a listener reacting
                            // to state 16 can read them.
                            setTvSeriesGroupList(response.getDataList());
                            setVodInitLoadingState(16);
                            mVodInitLoadingSession = requestVodList("0", 1, true, "*", true); //XTREAM LIST
                        } else {
                            setVodInitLoadingState(1);
                        }
                    } else {
                        // TV series LIST
                        if (reason == 0) {
                            // Listeners get two changes in a row, 17 to 18 and then 18 to 100,
                            // after which the init session is cleared.
                            setVodInitLoadingState(18);
                            setVodInitLoadingState(100);
                            Clog.r(TAG, "refreshVodList tv series finish = " + System.currentTimeMillis());
                        } else {
                            setVodInitLoadingState(1);
                        }
                        // The final TV series list reply is reported here and the method returns,
                        // so it does not reach the filter checks or the shared notify block below.
                        if (mVodDataListeners != null) {
                            Iterator<VodDataListener> iter = mVodDataListeners.iterator();
                            if (reason == 0) {
                                while (iter.hasNext()) {
                                    iter.next().onVodRequestSuccess(response);
                                }
                            } else {
                                while (iter.hasNext()) {
                                    iter.next().onVodRequestFail(response, reason);
                                }
                            }
                        }
                        return;
                    }
                } else {
                    if (response.getVodDataReqType() == VodDataReqType.GROUP) {
                        // VOD GROUP
                        if (reason == 0) {
                            setVodGroupList(response.getDataList());
                            setVodInitLoadingState(12);
                            // Same pattern for movies: state 12 after groups are stored, then the
                            // first list page of group "0" with search "*" moves the state to 13.
                            mVodInitLoadingSession = requestVodList("0", 1, false, "*", true); //XTREAM LIST
                        } else {
                            setVodInitLoadingState(1);
                        }
                    } else {
                        // VOD LIST
                        if (reason == 0) {
                            setVodInitLoadingState(14);
                            // When ConnectionsManager reports no TV series support, the load ends
                            // at 100 right after the movie list, with no TV series requests.
                            if (ConnectionsManager.getInstance().isSupportTvSeries()) {
                                mVodInitLoadingSession = requestVodGroups(true, true);
                            } else {
                                setVodInitLoadingState(100);
                                Clog.r(TAG, "refreshVodList vod finish = " + System.currentTimeMillis());
                            }
                        } else {
                            setVodInitLoadingState(1);
                        }
                    }
                }
            }
        } else if (mServerType == 10) {
            // Any PLAYLIST reply is accepted here without a session check; its data list becomes
            // the movie group list, with state 20 then 100.
            if (response.getVodDataReqType() == VodDataReqType.PLAYLIST) {
                setVodInitLoadingState(20);
                setVodGroupList(response.getDataList());
                setVodInitLoadingState(100);
                Clog.r(TAG, "refreshVodList vod finish = " + System.currentTimeMillis());
            }
        }

        // year and letter filters are stored without notifying the listeners
        if (response.getVodParseType() == VodParseType.STK_FILTER_YEAR) {
            // An empty or null year list resets the array to null. The year and letter branches
            // return before the listener block, while the genre branch reaches it only when the
            // list is non-empty.
            if (response.getDataList() == null || response.getDataList().size() == 0) {
                if (response.isTvSeries()) {
                    mTvSeriesYearFilterArr = null;
                } else {
                    mVodYearFilterArr = null;
                }
            } else {
                if (response.isTvSeries()) {
                    // toArray fills the pre-sized array; the array returned by toArray is what
                    // gets stored.
                    mTvSeriesYearFilterArr = new VodFilterData[response.getDataList().size()];
                    mTvSeriesYearFilterArr = (VodFilterData[]) response.getDataList().toArray(mTvSeriesYearFilterArr);
                } else {
                    mVodYearFilterArr = new VodFilterData[response.getDataList().size()];
                    mVodYearFilterArr = (VodFilterData[]) response.getDataList().toArray(mVodYearFilterArr);
                }
            }
            return;
        } else if (response.getVodParseType() == VodParseType.STK_FILTER_ABC) {
            if (response.getDataList() == null || response.getDataList().size() == 0) {
                if (response.isTvSeries()) {
                    mTvSeriesLetterFilterArr = null;
                } else {
                    mVodLetterFilterArr = null;
                }
            } else {
                if (response.isTvSeries()) {
                    mTvSeriesLetterFilterArr = new VodFilterData[response.getDataList().size()];
                    mTvSeriesLetterFilterArr = (VodFilterData[]) response.getDataList().toArray(mTvSeriesLetterFilterArr);
                } else {
                    mVodLetterFilterArr = new VodFilterData[response.getDataList().size()];
                    mVodLetterFilterArr = (VodFilterData[]) response.getDataList().toArray(mVodLetterFilterArr);
                }
            }
            return;
        } else if (response.getVodParseType() == VodParseType.STK_FILTER_GENRES) {
            if (response.getDataList() == null || response.getDataList().size() == 0) {
                if (response.isTvSeries()) {
                    mTvSeriesGenresFilterArr = null;
                } else {
                    mVodGenresFilterArr = null;
                }
                // An empty genre result returns without notifying; a non-empty one falls through
                // so listeners hear of it.
                return;
            } else {
                if (response.isTvSeries()) {
                    mTvSeriesGenresFilterArr = new VodFilterData[response.getDataList().size()];
                    mTvSeriesGenresFilterArr = (VodFilterData[]) response.getDataList().toArray(mTvSeriesGenresFilterArr);
                } else {
                    mVodGenresFilterArr = new VodFilterData[response.getDataList().size()];
                    mVodGenresFilterArr = (VodFilterData[]) response.getDataList().toArray(mVodGenresFilterArr);
                }
            }
        }

        if (mVodDataListeners != null) {
            // Listener callbacks run on whichever thread called this method, parser thread or
            // handler thread, while holding the lock.
            synchronized (PARSE_LISTENER_LOCK) {
                Iterator<VodDataListener> iter = mVodDataListeners.iterator();
                if (reason == 0) {
                    while (iter.hasNext()) {
                        iter.next().onVodRequestSuccess(response);
                    }
                } else {
                    while (iter.hasNext()) {
                        iter.next().onVodRequestFail(response, reason);
                    }
                }
            }
        }
    }

    /**
     * Handles find-data replies only for server type 0; each of the "year", "abc" and "genres"
     * values is a path handed to the parser, whose results later fill the filter arrays in
     * onParserComplete.
     */
    private void handleInfoVodFindData(Bundle bundle) {
        Clog.r(TAG, "handleInfoVodFindData");
        int dbId = bundle.getInt("db_id");
        int session = bundle.getInt("session");

        if (mServerType == 0) {
            String path;
            VodParser parser;
            // Any session other than the TV series one, including an old one, is treated as the
            // movie side.
            boolean isTvSeries = session == mTvSeriesFilterSession;

            // The year array of that side is set to null here or filled later by the
            // STK_FILTER_YEAR result.
            path = bundle.getString("year");
            // An empty or whitespace-only entry sends no request and sets the array of the
            // session's side to null.
            if (TextUtils.isEmpty(path))
                { if (isTvSeries) mTvSeriesYearFilterArr = null; else mVodYearFilterArr = null; }
            else {
                path = path.trim();
                if (TextUtils.isEmpty(path))
                    { if (isTvSeries) mTvSeriesYearFilterArr = null; else mVodYearFilterArr = null; }
                else {
                    VodParseReqData reqData = new VodParseReqData(session, VodParseType.STK_FILTER_YEAR);
                    reqData.setFilePath(path);
                    reqData.setTvSeries(isTvSeries);
                    parser = mVodParser;
                    if (parser != null) {
                        parser.requestParse(reqData);
                    } else {
                        Clog.r(TAG, "VodParser already released in handleInfoVodFindData yearPath init");
                    }
                }
            }

            // Same handling for the letter filter, parsed as STK_FILTER_ABC.
            path = bundle.getString("abc");
            if (TextUtils.isEmpty(path))
                { if (isTvSeries) mTvSeriesLetterFilterArr = null; else mVodLetterFilterArr = null; }
            else {
                path = path.trim();
                if (TextUtils.isEmpty(path))
                    { if (isTvSeries) mTvSeriesLetterFilterArr = null; else mVodLetterFilterArr = null; }
                else {
                    VodParseReqData reqData = new VodParseReqData(session, VodParseType.STK_FILTER_ABC);
                    reqData.setFilePath(path);
                    reqData.setTvSeries(isTvSeries);
                    parser = mVodParser;
                    if (parser != null) {
                        parser.requestParse(reqData);
                    } else {
                        Clog.r(TAG, "VodParser already released in handleInfoVodFindData abcPath init");
                    }
                }
            }

            // Same handling for genres; a non-empty genre result is also the one filter result
            // reported to listeners.
            path = bundle.getString("genres");
            if (TextUtils.isEmpty(path))
                { if (isTvSeries) mTvSeriesGenresFilterArr = null; else mVodGenresFilterArr = null; }
            else {
                path = path.trim();
                if (TextUtils.isEmpty(path))
                    { if (isTvSeries) mTvSeriesGenresFilterArr = null; else mVodGenresFilterArr = null; }
                else {
                    VodParseReqData reqData = new VodParseReqData(session, VodParseType.STK_FILTER_GENRES);
                    reqData.setFilePath(path);
                    reqData.setTvSeries(isTvSeries);
                    parser = mVodParser;
                    if (parser != null) {
                        parser.requestParse(reqData);
                    } else {
                        Clog.r(TAG, "VodParser already released in handleInfoVodFindData genresPath init");
                    }

                }
            }
        }
    }

    /**
     * Queues the group parse for the file a group notification points to; server type 1 parses it
     * as XTC_GROUP and every other type as STK_GROUP.
     */
    private void handleInfoVodGroup(Bundle bundle) {
        Clog.r(TAG, "handleInfoVodGroup");
        int dbId = bundle.getInt("db_id");
        int session = bundle.getInt("session");
        String path = bundle.getString("path");
        Clog.r(TAG, "dbId = " + dbId);
        Clog.r(TAG, "session = " + session);
        Clog.r(TAG, "path = " + path);

        VodParseType parseType = VodParseType.STK_GROUP;
        if (mServerType == 1) {
            parseType = VodParseType.XTC_GROUP;
        }

        VodParseReqData reqData = new VodParseReqData(session, parseType);
        reqData.setFilePath(path);

        // A session matching neither group field leaves setTvSeries uncalled on the request.
        if (session == mTvSeriesGroupSession) {
            reqData.setTvSeries(true);
        } else if (session == mVodGroupSession) {
            reqData.setTvSeries(false);
        }

        VodParser parser = mVodParser;
        if (parser != null) {
            parser.requestParse(reqData);
        } else {
            Clog.r(TAG, "VodParser already released in handleInfoVodGroup");
        }
    }

    /**
     * Maps the reply's session to a parse type: list sessions get STK_LIST for type 0 and XTC_LIST
     * otherwise, and the season, episode, quality and info sessions get their own types. A session
     * matching no tracked field, such as an older list request, queues nothing.
     */
    private void handleInfoVodChannel(Bundle bundle) {
        int dbId = bundle.getInt("db_id");
        int session = bundle.getInt("session");
        String path = bundle.getString("path");
        String groupId = bundle.getString("group_id");
        Clog.r(TAG, "handleInfoVodChannel dbId = " + dbId);
        Clog.r(TAG, "handleInfoVodChannel session = " + session);
        Clog.r(TAG, "handleInfoVodChannel path = " + path);

        VodParseReqData reqData = null;
        if (session == mVodListSession || session == mTvSeriesListSession) {
            if (mServerType == 0) {
                reqData = new VodParseReqData(session, VodParseType.STK_LIST);
            } else {
                reqData = new VodParseReqData(session, VodParseType.XTC_LIST);
            }
        } else if (session == mVodStkSeasonSession) {
            reqData = new VodParseReqData(session, VodParseType.STK_SEASON);
        } else if (session == mVodStkEpisodeSession) {
            reqData = new VodParseReqData(session, VodParseType.STK_EPISODE);
        } else if (session == mVodStkQualitySession) {
            reqData = new VodParseReqData(session, VodParseType.STK_QUALITY);
        } else if (session == mVodXtcInfoSession) {
            reqData = new VodParseReqData(session, VodParseType.XTC_INFO);
        } else if (session == mVodXtcSeasonSession) {
            reqData = new VodParseReqData(session, VodParseType.XTC_SEASON);
        }

        // The TV series flag is set only for list sessions; the path and the group id from the
        // bundle go with every request.
        if (reqData != null) {
            if (session == mTvSeriesListSession) {
                reqData.setTvSeries(true);
            } else if (session == mVodListSession) {
                reqData.setTvSeries(false);
            }
            reqData.setFilePath(path);
            reqData.setGroupId(groupId);

            VodParser parser = mVodParser;
            if (parser != null) {
                parser.requestParse(reqData);
            } else {
                Clog.r(TAG, "VodParser already released in handleInfoVodChannel");
            }
        }
    }

    /**
     * Builds a PLAY_URL response from the resolved play path and sends it through
     * onParserComplete. For example, with prefix "P" and "vod_path" "x/y", which has no "://", the
     * result is "Px/y".
     */
    private void handleInfoVodRealUrl(Bundle bundle) {
        Clog.r(TAG, "handleInfoVodRealUrl");
        int dbId = bundle.getInt("db_id");
        int session = bundle.getInt("session");
        String realUrl = bundle.getString("vod_path");

        if (TextUtils.isEmpty(realUrl)) realUrl = mRequestVodCmd;
        else if (realUrl.indexOf("://") == -1) {
            // path 에 protocol 이 없는 경우 request cmd 와 붙인다.
            realUrl = String.format("%s%s", mRequestVodCmd, realUrl);
        }

        VodResData response = new VodResData();
        response.setVodDataReqType(VodDataReqType.PLAY_URL);
        response.setSession(session);
        response.setFilePath(realUrl);

        // An empty result after the prefix step is reported as failure reason 6.
        if (!TextUtils.isEmpty(realUrl)) {
            onParserComplete(response, 0);
        } else {
            onParserComplete(response, 6);
        }
    }

    private void handleInfoVodFav(Bundle bundle) {
        Clog.r(TAG, "handleInfoVodFav");
    }

    /**
     * A failed find-data request resets all filter arrays, so clients see no year, letter or genre
     * choices.
     */
    private void handleErrorVodFindData(Bundle bundle) {
        Clog.r(TAG, "handleErrorVodFindData");
        mService.initFilter();
    }

    /**
     * Turns a failed group request into a GROUP response with reason 6, so a matching init session
     * moves the load state to 1 and listeners get onVodRequestFail.
     */
    private void handleErrorVodGroup(Bundle bundle) {
        int session = bundle.getInt("session");
        Clog.r(TAG, "handleErrorVodGroup session = " + session);

        VodResData response = new VodResData();
        response.setVodDataReqType(VodDataReqType.GROUP);
        response.setSession(session);
        onParserComplete(response, 6);
    }

    /**
     * Same for a failed list request, reported as a LIST response with reason 6.
     */
    private void handleErrorVodChannel(Bundle bundle) {
        int session = bundle.getInt("session");
        Clog.r(TAG, "handleErrorVodChannel session = " + session);

        VodResData response = new VodResData();
        response.setVodDataReqType(VodDataReqType.LIST);
        response.setSession(session);
        onParserComplete(response, 6);
    }

    private void handleErrorVodRealUrl(Bundle bundle) {
        Clog.r(TAG, "handleErrorVodRealUrl");
    }

    private void handleErrorVodFav(Bundle bundle) {
        Clog.r(TAG, "handleErrorVodFav");
    }

    /**
     * Forwards each storage and volume event to the current parser and drops it when no parser
     * exists, as during standby.
     */
    private StorageEventListener mStorageEventListener = new StorageEventListener() {
        @Override
        public void onUsbMassStorageConnectionChanged(boolean connected) {
            if (mVodParser != null) {
                mVodParser.onUsbMassStorageConnectionChanged(connected);
            }
        }

        @Override
        public void onStorageStateChanged(String path, String oldState, String newState) {
            if (mVodParser != null) {
                mVodParser.onStorageStateChanged(path, oldState, newState);
            }
        }

        @Override
        public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
            if (mVodParser != null) {
                mVodParser.onVolumeStateChanged(vol, oldState, newState);
            }
        }

        @Override
        public void onVolumeRecordChanged(VolumeRecord rec) {
            if (mVodParser != null) {
                mVodParser.onVolumeRecordChanged(rec);
            }
        }

        @Override
        public void onVolumeForgotten(String fsUuid) {
            if (mVodParser != null) {
                mVodParser.onVolumeForgotten(fsUuid);
            }
        }

        @Override
        public void onDiskScanned(DiskInfo disk, int volumeCount) {
            if (mVodParser != null) {
                mVodParser.onDiskScanned(disk, volumeCount);
            }
        }

        @Override
        public void onDiskDestroyed(DiskInfo disk) {
            if (mVodParser != null) {
                mVodParser.onDiskDestroyed(disk);
            }
        }
    };

    /**
     * Non-null only while registered; the null checks make register and unregister safe to call
     * twice.
     */
    private BroadcastReceiver mUsbReceiver;

    private void registerUsbReceiver() {
        if (mUsbReceiver != null) return;

        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Clog.r(TAG, "onReceive action = " + action);
                // Broadcasts are only logged, and only for server type 10: on Android O and later
                // the USB_STATE connected flag, on older versions the attached or detached device
                // details.
                if (mServerType == 10) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (action.equals("android.hardware.usb.action.USB_STATE")) { //Debugging only
                            boolean connected = intent.getBooleanExtra("connected", false);
                            Clog.r(TAG, "onReceive USB_STATE = " + connected);
                        }
                    } else {
                        if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                            UsbDevice device = intent.getParcelableExtra("device");
                            printUsbDevice(device);
                        } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                            UsbDevice device = intent.getParcelableExtra("device");
                            printUsbDevice(device);
                        }
                    }
                }
            }
        };
        // All three actions are always registered, though each SDK branch above acts on only part
        // of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_STATE");
        registerReceiver(mUsbReceiver, filter);
    }

    private void unregisterUsbReceiver() {
        if (mUsbReceiver != null) {
            unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }

    /**
     * Writes the device's identifying fields to the debug log, one line each.
     */
    private void printUsbDevice(UsbDevice d) {
        Clog.d(TAG, "printUsbDevice device name = " + d.getDeviceName());
        Clog.d(TAG, "printUsbDevice manufacture name = " + d.getManufacturerName());
        Clog.d(TAG, "printUsbDevice product name = " + d.getProductName());
        Clog.d(TAG, "printUsbDevice serial number = " + d.getSerialNumber());
        Clog.d(TAG, "printUsbDevice version = " + d.getVersion());
        Clog.d(TAG, "printUsbDevice device id = " + d.getDeviceId());
        Clog.d(TAG, "printUsbDevice device protocol = " + d.getDeviceProtocol());
        Clog.d(TAG, "printUsbDevice product id = " + d.getProductId());
        Clog.d(TAG, "printUsbDevice version id = " + d.getVendorId());
    }

    /**
     * Exposes the service to in-process clients; each method forwards to mService with its
     * arguments unchanged.
     */
    private class LocalBinder extends Binder implements IVodService {
        public LocalBinder() {
        }

        @Override
        public int requestVodGroups(boolean isTvSeries) {
            return mService.requestVodGroups(isTvSeries);
        }

        @Override
        public int requestVodList(String groupId, int pageNum, boolean isTvSeries, String searchText) {
            return mService.requestVodList(groupId, pageNum, isTvSeries, searchText);
        }

        @Override
        public int requestFilteredVodList(String categoryId, int pageNumber, boolean isTvSeries, String setSort, String abc, String year, String genres) {
            return mService.requestFilteredVodList(categoryId, pageNumber, isTvSeries, setSort, abc, year, genres);
        }

        @Override
        public void refreshVodList() {
            mService.refreshVodList();
        }

        @Override
        public void start(int dbId, int serverType) {
            mService.start(dbId, serverType);
        }

        @Override
        public void stop() {
            mService.stop();
        }

        @Override
        public void standby() {
            mService.standby();
        }

        @Override
        public void wakeup() {
            mService.wakeup();
        }

        @Override
        public boolean addVodDataListener(VodDataListener dl) {
            return mService.addVodDataListener(dl);
        }

        @Override
        public boolean removeVodDataListener(VodDataListener dl) {
            return mService.removeVodDataListener(dl);
        }

        @Override
        public int getVodContentCount(String groupId, boolean isTvSeries) {
            return mService.getVodContentCount(groupId, isTvSeries);
        }

        @Override
        public VodListData getVodListItemData(String vodId, boolean isTvSeries) {
            return mService.getVodListItemData(vodId, isTvSeries);
        }

        @Override
        public ArrayList<VodItemBase> getVodIdListByTmdbIds(VodFilterData filter, String groupId, boolean isTvSeries, String... tmdbIds) {
            return mService.getVodIdListByTmdbIds(filter, groupId, isTvSeries, tmdbIds);
        }

        @Override
        public ArrayList<VodItemBase> getVodIdList(String groupId, boolean isTvSeries, String searchText) {
            // The overload without a filter passes null to the filtered version.
            return getVodIdList(groupId, isTvSeries, searchText, null);
        }

        @Override
        public ArrayList<VodItemBase> getVodIdList(String groupId, boolean isTvSeries, String searchText, VodFilterData filter) {
            return mService.getVodIdList(groupId, isTvSeries, searchText, filter);
        }

        @Override
        public ArrayList<VodItemBase> getVodIdListByActor(String groupId, boolean isTvSeries, String actorName) {
            return mService.getVodIdListByActor(groupId, isTvSeries, actorName);
        }

        @Override
        public SVodData getStkVodData(String vodId, boolean isTvSeries) {
            return mService.getStkVodData(vodId, isTvSeries);
        }

        @Override
        public XVodData getXtcVodData(String vodId, boolean isTvSeries) {
            return mService.getXtcVodData(vodId, isTvSeries);
        }

        @Override
        public PlaylistVodData getPlaylistVodData(String vodId) {
            return mService.getPlaylistVodData(vodId);
        }

        @Override
        public VodFilterData[] getVodLetterFilterArr(boolean isTvSeries) {
            return mService.getVodLetterFilterArr(isTvSeries);
        }

        @Override
        public VodFilterData[] getVodYearFilterArr(boolean isTvSeries) {
            return mService.getVodYearFilterArr(isTvSeries);
        }

        @Override
        public VodFilterData[] getVodGenresFilterArr(boolean isTvSeries) {
            return mService.getVodGenresFilterArr(isTvSeries);
        }

        @Override
        public VodFilterData[] getVodSortFilterArr() {
            return mService.getVodSortFilterArr();
        }

        @Override
        public int getVodInitLoadingtState() {
            return mService.getVodInitLoadingtState();
        }

        @Override
        public ArrayList<VodGroup> getVodGroupList() {
            return mService.getVodGroupList();
        }

        @Override
        public ArrayList<VodGroup> getVodAdultGroupList() {
            return mService.getVodAdultGroupList();
        }

        @Override
        public VodGroup getVodGroupItem(String groupId) {
            return mService.getVodGroupItem(groupId);
        }

        @Override
        public boolean isVodAdultGroup(String groupId) {
            return mService.isVodAdultGroup(groupId);
        }

        @Override
        public ArrayList<VodGroup> getTvSeriesGroupList() {
            return mService.getTvSeriesGroupList();
        }

        @Override
        public void setVodGroupList(ArrayList<VodGroup> groupList) {
            mService.setVodGroupList(groupList);
        }

        @Override
        public void setTvSeriesGroupList(ArrayList<VodGroup> groupList) {
            mService.setTvSeriesGroupList(groupList);
        }

        @Override
        public VodGroup getTvSeriesGroupItem(String groupId) {
            return mService.getTvSeriesGroupItem(groupId);
        }

        @Override
        public boolean isTvSeriesAdultGroup(String groupId) {
            return mService.isTvSeriesAdultGroup(groupId);
        }

        @Override
        public boolean clearVodListTable() {
            return mService.clearVodListTable();
        }

        @Override
        public boolean clearVodTvSeriesTable() {
            return mService.clearVodTvSeriesTable();
        }

        @Override
        public boolean insertFavVodListData(int vodListGroupType, boolean isTvSeries, VodListFullData favData) {
            return mService.insertFavVodListData(vodListGroupType, isTvSeries, favData);
        }

        @Override
        public boolean updateFavVodListData(int vodListGroupType, boolean isTvSeries, VodListFullData favData) {
            return mService.updateFavVodListData(vodListGroupType, isTvSeries, favData);
        }

        @Override
        public boolean removeFavVodItem(String vodId, boolean isTvSeries) {
            return mService.removeFavVodItem(vodId, isTvSeries);
        }

        @Override
        public ArrayList<VodItemBase> getFavVodIdList(boolean isTvSeries, String searchText) {
            // The overload without a filter passes null to the filtered version.
            return getFavVodIdList(isTvSeries, searchText, null);
        }

        @Override
        public ArrayList<VodItemBase> getFavVodIdList(boolean isTvSeries, String searchText, VodFilterData filter) {
            return mService.getFavVodIdList(isTvSeries, searchText, filter);
        }

        @Override
        public VodListData getFavVodListItem(String vodId, boolean isTvSeries) {
            return mService.getFavVodListItem(vodId, isTvSeries);
        }

        @Override
        public VodListFullData getFavVodFullItem(String vodId, boolean isTvSeries) {
            return mService.getFavVodFullItem(vodId, isTvSeries);
        }

        @Override
        public boolean insertHistoryVodListData(int vodListGroupType, boolean isTvSeries, VodHistoryItemData historyData) {
            return mService.insertHistoryVodListData(vodListGroupType, isTvSeries, historyData);
        }

        @Override
        public boolean removeHistoryVodItem(String vodId, String seasonId, String episodeId, boolean isTvSeries) {
            return mService.removeHistoryVodItem(vodId, seasonId, episodeId, isTvSeries);
        }

        @Override
        public boolean removeAllHistoryVod(boolean isTvSeries) {
            return mService.removeAllHistoryVod(isTvSeries);
        }

        @Override
        public ArrayList<VodItemBase> getHistoryVodIdList(boolean isTvSeries, String searchText) {
            return mService.getHistoryVodIdList(isTvSeries, searchText);
        }

        @Override
        public ArrayList<VodHistoryItemData> getHistoryVodFullList(boolean isTvSeries) {
            return mService.getHistoryVodFullList(isTvSeries);
        }

        @Override
        public VodListData getHistoryVodListItem(String vodId, boolean isTvSeries) {
            return mService.getHistoryVodListItem(vodId, isTvSeries);
        }

        @Override
        public VodHistoryItemData getHistoryVodFullItem(String vodId, String seasonId, String episodeId, boolean isTvSeries) {
            return mService.getHistoryVodFullItem(vodId, seasonId, episodeId, isTvSeries);
        }

        @Override
        public boolean insertVodPlayerOptInfo(VodPlayerOptDBInfo info) {
            return mService.insertVodPlayerOptInfo(info);
        }

        @Override
        public boolean updateVodPlayerOptInfo(VodPlayerOptDBInfo info) {
            return mService.updateVodPlayerOptInfo(info);
        }

        @Override
        public VodPlayerOptDBInfo getVodPlayerOptInfo(String vodId, String seriesId, String groupId) {
            return mService.getVodPlayerOptInfo(vodId, seriesId, groupId);
        }

        @Override
        public void setLatestFilter(VodFilterData filter) {
            mService.setLatestFilter(filter);
        }

        @Override
        public VodFilterData getLatestFilter() {
            return mService.getLatestFilter();
        }

        @Override
        public void clearLatestFilters() {
            mService.clearLatestFilters();
        }
    }
}
