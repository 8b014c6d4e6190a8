/*
 * Runs a bound Android service that fetches electronic programme guide data, parses it into a
 * database and reports progress to registered update listeners. Request methods draw session
 * numbers from EpgSession and then post work to EpgHandler on a private HandlerThread or pass it
 * to the short and catchup requesters, which share that thread's looper. Replies arrive as notify
 * messages from MOLTvManager. mNotifyListener routes them into the all-guide parser, the
 * per-channel parser or straight to listener callbacks. Parser callbacks update the static
 * mEpgAllState, schedule retries and timeouts on the handler, and notify the static listener list.
 * init must follow onCreate before any request, because it builds the provider, the parsers and
 * the pending-parse list; release tears these down again.
 */
package tv.solvinia.mytvonline.epg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.storage.DiskInfo;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.os.storage.VolumeRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.db.EpgProviders;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.parser.EpgAllParser;
import tv.solvinia.mytvonline.epg.parser.EpgParseListener;
import tv.solvinia.mytvonline.epg.parser.EpgParseRequestData;
import tv.solvinia.mytvonline.epg.parser.EpgParseType;
import tv.solvinia.mytvonline.epg.parser.EpgParser;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

/**
 * Implements EpgParseListener so both parsers report download, parse progress and completion back
 * through the callbacks further down.
 */
public class EpgService extends Service implements EpgParseListener {
    private static final String TAG = "EpgService";

    /**
     * Hands the service object itself to a client bound in the same process, so the client calls
     * its methods directly instead of through IPC.
     */
    class LocalBinder extends Binder {
        EpgService getServiceInstance() {
            return EpgService.this;
        }
    }

    /**
     * Every HANDLE_MSG_* message is handled on mEpgHandlerThread, so old-entry removal, all-guide
     * requests, buffered parses and description lookups run off the main thread, one after another
     * in posting order.
     */
    private EpgHandler epgHandler;
    private HandlerThread mEpgHandlerThread;

    private final IBinder mBinder = new LocalBinder();
    /**
     * One instance per service. It hands out session numbers from three separate ranges, so a
     * reply's session shows which kind of request it answers.
     */
    private EpgSession mEpgSession = new EpgSession();
    private ShortEpgRequester mShortEpgRequester;
    private CatchupEpgRequester mCatchupEpgRequester;

    /**
     * Static and copy-on-write, so each notification loop walks a snapshot and listeners may
     * register or unregister while a loop is running. release swaps in a new empty list rather
     * than clearing this one.
     */
    private static List<EpgManager.OnEpgUpdateListener> onEpgUpdateListenerArray = new CopyOnWriteArrayList<>();

    /**
     * Shared through the static getEpgAllState. init and release replace the object, so a caller
     * that kept an earlier reference keeps seeing the old values.
     */
    private static EpgAllState mEpgAllState;

    /**
     * Uses identity (==) rather than equals to detect duplicates. The same object registered twice
     * is stored once, but two distinct objects that are equal are both kept.
     */
    static synchronized void addOnEpgUpdateListener(EpgManager.OnEpgUpdateListener listener) {
        boolean find = false;
        for (int i = 0; i < onEpgUpdateListenerArray.size(); i++) {
            if (onEpgUpdateListenerArray.get(i) == listener) {
                find = true;
                break;
            }
        }

        if (!find) {
            Clog.r(TAG, "addOnEpgUpdateListener");
            onEpgUpdateListenerArray.add(listener);
        }
    }

    /**
     * List.remove matches by equals and returns false when the listener is absent; that result is
     * only logged.
     */
    static synchronized void removeOnEpgUpdateListener(EpgManager.OnEpgUpdateListener listener) {
        boolean success = onEpgUpdateListenerArray.remove(listener);

        Clog.r(TAG, "removeOnEpgUpdateListener isSuccess : " + success);
        Clog.r(TAG, "removeOnEpgUpdateListener onEpgUpdateListener : " + listener);
    }

    /**
     * Creates the handler thread and both requesters. The parsers and the provider are not built
     * until init.
     */
    @Override
    public void onCreate() {
        Clog.r(TAG, "onCreate");
        super.onCreate();

        // The thread must be started before getLooper, which waits until the looper exists.
        // epgHandler and both requesters then share this one looper, so their messages never run
        // at the same time.
        mEpgHandlerThread = new HandlerThread("EpgService_HandlerThread");
        mEpgHandlerThread.start();
        epgHandler = new EpgHandler(mEpgHandlerThread.getLooper());

        mShortEpgRequester = new ShortEpgRequester(mEpgHandlerThread.getLooper());
        // The only callback from the catchup requester forwards its request-started event to every
        // registered listener.
        mCatchupEpgRequester = new CatchupEpgRequester(mEpgHandlerThread.getLooper(),
                new CatchupEpgRequester.OnCatchupEgpRequesterListener() {
                    @Override
                    public void onRequestStarted() {
                        for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                            if (onEpgUpdateListener != null) {
                                onEpgUpdateListener.onCatchupEpgRequestStarted();
                            }
                        }
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Clog.r(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clears queued handler work before stopping the thread. quitSafely still lets messages that
     * are already due finish.
     */
    @Override
    public void onDestroy() {
        Clog.r(TAG, "onDestroy");
        epgHandler.removeCallbacksAndMessages(null);
        mEpgHandlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Clog.r(TAG, "onBind");
        // Registering here means OTT replies are routed as soon as a client binds, even before
        // init runs.
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Clog.r(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Overrides Context.unbindService on the service itself. release therefore runs only when code
     * unbinds through this service object, not from onUnbind.
     */
    @Override
    public void unbindService(ServiceConnection conn) {
        Clog.r(TAG, "unbindService conn = " + conn);
        super.unbindService(conn);

        release();
    }

    /**
     * EpgProviders
     */
    private EpgProviders mEpgProvider;
    /**
     * The per-channel parser takes short and catchup parses; the all-guide parser takes full-guide
     * jobs and can be paused. The init methods replace them and the stop methods null them, which
     * is why callbacks check both for null.
     */
    private EpgParser mEpgParser;
    private EpgAllParser mEpgAllParser;
    /**
     * Holds parse requests that arrived while the provider was clearing its database, until
     * HANDLE_MSG_REQUEST_EPG_SHORT flushes them. It is null before init, after standby and after
     * release.
     */
    private ArrayList<EpgParseRequestData> mEpgParseReadyToDbList;

    /**
     * Message payloads: REQUEST_EPG_ALL carries the db id in arg1 and the session in arg2;
     * EPG_ALL_TIMEOUT carries the session in arg1; REMOVE_EPG_OLD carries an optional ServiceInfo
     * in obj; REQUEST_EPG_DESCRIPTION carries an EpgDescriptionData in obj.
     */
    private static final int HANDLE_MSG_REQUEST_EPG_ALL = 1;
    private static final int HANDLE_MSG_REQUEST_EPG_SHORT = 2;
    private static final int HANDLE_MSG_REQUEST_REMOVE_EPG_OLD = 3;
    private static final int HANDLE_MSG_NOTIFY_EPG_ALL = 5;
    private static final int HANDLE_MSG_EPG_ALL_TIMEOUT = 6;
    private static final int HANDLE_MSG_REQUEST_EPG_DESCRIPTION = 0x1100;

    /**
     * Order matters. The provider must exist before initEpgParser, which passes it to the parser.
     * The state object is reset before any all-guide request. Old-entry removal is posted before
     * requestEpgAll, so the handler runs the removal first.
     */
    void init() {
        Clog.r(TAG, "init start");
        mEpgParseReadyToDbList = new ArrayList<EpgParseRequestData>();
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);

        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        // Storage events are forwarded to the all-guide parser by mStorageEventListener.
        storageManager.registerListener(mStorageEventListener);

        // The provider is keyed to the server type and db id current at this moment. A later
        // server change needs release and init again.
        mEpgProvider = new EpgProviders();
        mEpgProvider.init(this, ConnectionsManager.getInstance().getServerType(),
                ConnectionsManager.getInstance().getDbId());
        // A new state starts at EPG_ALL_NONE with session 0, so replies that carry an older
        // session fail the session checks in the notify handlers.
        mEpgAllState = new EpgAllState();
        initEpgAllParser();
        initEpgParser();

        mShortEpgRequester.init();

        // Both calls only post messages; the removal and the all-guide request run later on the
        // handler thread.
        removeOldEpg();
        requestEpgAll(ConnectionsManager.getInstance().getDbId());
        Clog.r(TAG, "init end");
    }

    /**
     * Full teardown. After it, methods that use mEpgProvider, the parsers or
     * mEpgParseReadyToDbList need another init.
     */
    public void release() {
        Clog.d(TAG, "release start");
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);

        stopEpgAllParser();
        stopEpgParser();

        // Replacing the list stops callbacks to every client that registered before this point.
        onEpgUpdateListenerArray = new CopyOnWriteArrayList<>();
        epgHandler.removeCallbacksAndMessages(null);
        mShortEpgRequester.release();
        mCatchupEpgRequester.release();
        mEpgAllState = new EpgAllState();
        if (mEpgParseReadyToDbList != null) {
            mEpgParseReadyToDbList.clear();
        }
        mEpgParseReadyToDbList = null;

        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        storageManager.unregisterListener(mStorageEventListener);

        Clog.r(TAG, "release end");
        // The provider is released on a separate thread, so release returns without waiting for
        // it. The field is nulled at once; the thread keeps its own reference.
        EpgProviderStopThread task = new EpgProviderStopThread(mEpgProvider);
        task.start();
        mEpgProvider = null;
    }

    /**
     * Lighter than release. Listeners, the notify listener, the storage listener and mEpgAllState
     * stay as they are. New parsers replace the old ones, dropping their work, and the buffered
     * parse list is discarded. mEpgProvider must still be non-null here, because initEpgParser
     * passes it on.
     */
    void standby() {
        Clog.r(TAG, "standby start");

        initEpgAllParser();
        initEpgParser();
        // Clearing the queue also drops any scheduled all-guide refresh or retry, any all-guide
        // timeout and a pending delayed database clear.
        epgHandler.removeCallbacksAndMessages(null);

        mCatchupEpgRequester.release();
        if (mEpgParseReadyToDbList != null) {
            mEpgParseReadyToDbList.clear();
        }
        mEpgParseReadyToDbList = null;

        mEpgProvider.cancelClearingDb();
        Clog.r(TAG, "standby end All State = " + mEpgAllState);
    }

    /**
     * Rebuilds the parsers and the pending list that standby removed. It then goes through the
     * EpgManager singleton rather than calling removeOldEpg and requestEpgAll here directly.
     */
    void wakeup() {
        Clog.r(TAG, "wakeup start");
        initEpgAllParser();
        initEpgParser();
        mShortEpgRequester.init();

        mEpgParseReadyToDbList = new ArrayList<EpgParseRequestData>();
        Clog.r(TAG, "wakeup server = " + ConnectionsManager.getInstance().getServerType());

        Clog.r(TAG, "wakeup All State = " + mEpgAllState);
        EpgManager.getInstance().removeEpgOld();
        EpgManager.getInstance()
                .requestEpgAll(ConnectionsManager.getInstance().getDbId());
        Clog.r(TAG, "wakeup end");
    }

    /**
     * Parsers restart and catchup requests stop at once, but the clear itself runs 10000 ms (10 s)
     * later on the handler thread. Two calls post the runnable twice. A standby or release in
     * between removes it.
     */
    void clearEpgDb() {
        Clog.r(TAG, "clearEpgDb");
        initEpgAllParser();
        initEpgParser();
        mCatchupEpgRequester.release();
        epgHandler.postDelayed(clearEpgRunnable, 10000);
    }

    private Runnable clearEpgRunnable = new Runnable() {
        @Override
        public void run() {
            Clog.r(TAG, "clearEpgRunnable start");
            // Runs on the handler thread, then tells every listener that the guide data was
            // cleared.
            mEpgProvider.clearAllDb(EpgService.this);
            Clog.r(TAG, "clearEpgRunnable end");

            for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                Clog.r(TAG, "clearEpgRunnable listener:" + onEpgUpdateListener);
                if (onEpgUpdateListener != null) {
                    onEpgUpdateListener.onEpgClearAll();
                }
            }
        }
    };

    /**
     * Download callbacks are only logged; state changes begin with onParserStart.
     */
    @Override
    public void onDownloadStart(EpgParseRequestData epgRequestData, String fromUrlPath,
                                long downloadTotalSize) {
        Clog.d(TAG, "onDownloadStart url = " + fromUrlPath);
        Clog.r(TAG, "onDownloadStart totalSize = " + downloadTotalSize);
    }

    @Override
    public void onDownloadSuccess(EpgParseRequestData epgRequestData, String fromUrlPath,
                                  String toFilePath) {
        Clog.r(TAG, "onDownloadSuccess saveFilePath:" + toFilePath);
        Clog.d(TAG, "onDownloadSuccess urlPath = " + fromUrlPath);
    }

    /**
     * Only the two all-guide parse types move mEpgAllState; short and catchup parses report only
     * on completion.
     */
    @Override
    public void onParserStart(EpgParseRequestData epgRequestData) {
        Clog.r(TAG, "onParserStart type = " + epgRequestData.getType() + ", path = " + epgRequestData.getFilePath());
        if (epgRequestData.getType() == EpgParseType.XML_ALL
                || epgRequestData.getType() == EpgParseType.STK_JSON_ALL) {
            notifyEpgAllState(epgRequestData.getDbId(), epgRequestData.getSession(),
                    EPG_ALL_PARSING_STARTED);
        }
    }

    @Override
    public void onParserUpdate(EpgParseRequestData epgRequestData) {
        Clog.d(TAG, "onParserUpdate type = " + epgRequestData.getType() + ", path = " + epgRequestData.getFilePath());
        if (epgRequestData.getType() == EpgParseType.XML_ALL
                || epgRequestData.getType() == EpgParseType.STK_JSON_ALL) {
            notifyEpgAllState(epgRequestData.getDbId(), epgRequestData.getSession(),
                    EPG_ALL_PARSING_UPDATED);
        }
    }

    /**
     * A result of 0 counts as success for all-guide jobs; any other value counts as failure. The
     * null checks drop completions that arrive after the matching parser was stopped by standby,
     * clearEpgDb or release.
     */
    @Override
    public void onParserComplete(EpgParseRequestData epgRequestData, int result, int count) {
        Clog.r(TAG, "onParserComplete type = " + epgRequestData.getType()
                + ", path : " + epgRequestData.getFilePath() + ", result = " + result
                + ",  count = " + count);

        EpgParseType type = epgRequestData.getType();

        if (type == EpgParseType.XML_ALL || type == EpgParseType.STK_JSON_ALL) {
            if (mEpgAllParser == null) {
                Clog.r(TAG, "onParserComplete all parser already destory");
                return;
            }
            if (result == 0) {
                handleEpgAllCompleted(epgRequestData.getDbId(), epgRequestData.getSession());
            } else {
                handleEpgAllFailed(epgRequestData.getDbId(), epgRequestData.getSession());
            }
        } else {
            if (mEpgParser == null) {
                Clog.r(TAG, "onParserComplete parser already destory");
                return;
            }
            // For short and catchup parses, listeners are told first. Then, if the per-channel
            // queue is empty, the paused all-guide parser is resumed one second later.
            if (type == EpgParseType.STK_JSON_SHORT || type == EpgParseType.XTC_JSON_SHORT) {
                for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                    if (onEpgUpdateListener != null) {
                        onEpgUpdateListener.onShortEpgUpdated(
                                epgRequestData.getSvcId(),
                                epgRequestData.getSession());
                    }
                }

                // removeMessages before sending keeps a single pending resume, so a burst of
                // completions resumes the all-guide parser only once, 1000 ms after the last one.
                if (mEpgParser != null && mEpgParser.isEmptyQueue()) {
                    epgHandler.removeMessages(HANDLE_MSG_NOTIFY_EPG_ALL);
                    epgHandler.sendEmptyMessageDelayed(HANDLE_MSG_NOTIFY_EPG_ALL, 1000);
                }
            } else if (type == EpgParseType.STK_JSON_CATCHUP
                    || type == EpgParseType.XTC_JSON_CATCHUP) {
                // Multi-EPG catchup results record their channel and date in the requester's map;
                // single-EPG requests are not recorded.
                if (!epgRequestData.getCatchupRequestData().isSingleEpg()) {
                    mCatchupEpgRequester.updateCatchupRequestMap(
                            epgRequestData.getSvcId(),
                            epgRequestData.getCatchupRequestData().date);
                }
                for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                    if (onEpgUpdateListener != null) {
                        // The last-page flag was set from reply code 0 in
                        // handleNotifyOttInfoEpgCatchup. The fourth argument is true only for the
                        // XTC catchup type.
                        onEpgUpdateListener.onCatchupEpgUpdated(
                                epgRequestData.getSvcId(),
                                epgRequestData.getSession(),
                                epgRequestData.isCatchupEpgLastPage(),
                                type == EpgParseType.XTC_JSON_CATCHUP,
                                epgRequestData.getCatchupRequestData());
                    }
                }

                if (mEpgParser != null && mEpgParser.isEmptyQueue()) {
                    epgHandler.removeMessages(HANDLE_MSG_NOTIFY_EPG_ALL);
                    epgHandler.sendEmptyMessageDelayed(HANDLE_MSG_NOTIFY_EPG_ALL, 1000);
                }
            }
        }
    }

    /**
     * EPG ALL
     */
    public static final int EPG_ALL_NONE = 0x1;
    public static final int EPG_ALL_DOWNLOAD = 0x2;
    public static final int EPG_ALL_PARSING_STARTED = 0x3;
    public static final int EPG_ALL_SHORT_LOOP = 0x4;
    public static final int EPG_ALL_PARSING_UPDATED = 0x5;
    public static final int EPG_ALL_COMPLETE = 0x6;
    public static final int EPG_ALL_FAIL = 0x7;

    /**
     * Converts a state code to a log label. Two labels differ from the constant names:
     * PARSING_STARTED logs as PARSING_START and PARSING_UPDATED as PARSING_UPDATE. Codes not
     * listed give "unknown".
     */
    public static String epgAllStateToString(int state) {
        switch (state) {
            case EpgService.EPG_ALL_NONE:
                return "EPG_ALL_NONE";
            case EpgService.EPG_ALL_DOWNLOAD:
                return "EPG_ALL_DOWNLOAD";
            case EpgService.EPG_ALL_PARSING_STARTED:
                return "EPG_ALL_PARSING_START";
            case EpgService.EPG_ALL_SHORT_LOOP:
                return "EPG_ALL_SHORT_LOOP";
            case EpgService.EPG_ALL_PARSING_UPDATED:
                return "EPG_ALL_PARSING_UPDATE";
            case EpgService.EPG_ALL_COMPLETE:
                return "EPG_ALL_COMPLETE";
            case EpgService.EPG_ALL_FAIL:
                return "EPG_ALL_FAIL";
            default:
                return "unknown";
        }
    }

    /**
     * Holds the latest all-guide state and the session it belongs to. In this class both fields
     * are written only by notifyEpgAllState. The usual path is NONE, then DOWNLOAD, then
     * PARSING_STARTED and PARSING_UPDATED, ending in COMPLETE or FAIL.
     */
    public static class EpgAllState {
        int state = EpgService.EPG_ALL_NONE;
        int session = 0;

        EpgAllState() {
        }

        public int getState() {
            return state;
        }

        public int getSession() {
            return session;
        }
    }

    /**
     * Session carried by the most recent all-guide timeout message; 0 until a timeout fires.
     */
    private int mLastEpgAllTimeoutSession;

    boolean isCatchupRequestReserved() {
        return mCatchupEpgRequester.isRequestScheduled();
    }

    /**
     * After a success, the next all-guide fetch is scheduled 1000*60*60*6 = 21,600,000 ms (6 h)
     * later. The handler reads arg2 as the session, so this refresh reuses the finished session
     * rather than taking a new one from EpgSession.
     */
    private void handleEpgAllCompleted(int dbId, int session) {
        notifyEpgAllState(dbId, session, EPG_ALL_COMPLETE);

        epgHandler.removeMessages(HANDLE_MSG_REQUEST_EPG_ALL);
        epgHandler.sendMessageDelayed(
                epgHandler.obtainMessage(HANDLE_MSG_REQUEST_EPG_ALL, dbId, session),
                1000 * 60 * 60 * 6);
    }

    /**
     * After a failure, the retry comes sooner: 1000*60*60 = 3,600,000 ms (1 h). Removing first
     * leaves only one scheduled all-guide request.
     */
    private void handleEpgAllFailed(int dbId, int session) {
        notifyEpgAllState(dbId, session, EPG_ALL_FAIL);

        epgHandler.removeMessages(HANDLE_MSG_REQUEST_EPG_ALL);
        epgHandler.sendMessageDelayed(
                epgHandler.obtainMessage(HANDLE_MSG_REQUEST_EPG_ALL, dbId, session),
                1000 * 60 * 60);
    }

    int getLastEpgAllTimeoutSession() {
        return mLastEpgAllTimeoutSession;
    }

    /**
     * Stores the state before notifying listeners, whatever the session. DOWNLOAD arms a 300,000
     * ms (5 min) timeout keyed by session; COMPLETE and FAIL cancel it; the parsing states leave
     * it running. Example: a download for session 7 posts a timeout with arg1 7. If COMPLETE
     * arrives at minute 4, the timeout is removed. Otherwise, at minute 5, the handler records 7
     * and calls onEpgAllTimeout(7).
     */
    private void notifyEpgAllState(int dbId, int session, int state) {
        Clog.r(TAG, "notifyEpgAllState - dbId : " + dbId
                + ", session : " + session + ", state : " + epgAllStateToString(state));

        mEpgAllState.state = state;
        mEpgAllState.session = session;
        switch (state) {
            case EPG_ALL_COMPLETE:
            case EPG_ALL_FAIL:
            case 16:
                epgHandler.removeMessages(EpgService.HANDLE_MSG_EPG_ALL_TIMEOUT);
                break;
            case EPG_ALL_DOWNLOAD:
                epgHandler.removeMessages(EpgService.HANDLE_MSG_EPG_ALL_TIMEOUT);
                epgHandler.sendMessageDelayed(
                        epgHandler.obtainMessage(EpgService.HANDLE_MSG_EPG_ALL_TIMEOUT, session, 0),
                        1000 * 60 * 5);
                break;
            default:
                break;
        }

        for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
            if (onEpgUpdateListener != null) {
                onEpgUpdateListener.onEpgAllStateChanged(dbId, session, state);
            }
        }
    }

    /**
     * Stops any existing parser first, so only one all-guide parser exists at a time. The server
     * type is captured at construction.
     */
    private void initEpgAllParser() {
        stopEpgAllParser();

        mEpgAllParser = new EpgAllParser(this, ConnectionsManager.getInstance().getServerType());
    }

    /**
     * The new parser is started with whatever mEpgProvider holds at the moment of the call.
     */
    private void initEpgParser() {
        stopEpgParser();

        mEpgParser = new EpgParser(this);
        mEpgParser.start(this, mEpgProvider);
    }

    private void stopEpgAllParser() {
        if (mEpgAllParser != null) {
            mEpgAllParser.stop();
            mEpgAllParser = null;
        }
    }

    private void stopEpgParser() {
        if (mEpgParser != null) {
            mEpgParser.stop();
            mEpgParser = null;
        }
    }

    /**
     * A service id of -1 marks a request that covers all channels. mEpgAllParser must be non-null,
     * so this needs init or standby or wakeup first.
     */
    private void requestAllParse(int id, int session, EpgParseType type, String path) {
        EpgParseRequestData epgRequestData = new EpgParseRequestData(
                id, session, -1L, type, path, null);
        mEpgAllParser.start(epgRequestData, this, mEpgProvider);
    }

    /**
     * Adds a short or catchup parse to the per-channel queue, or buffers it while the provider
     * clears its database.
     */
    private void requestParse(int id, int session, long svcId,
                              EpgParseType type, String filePath, boolean isCatchupEpgLastPage, CatchupRequestData catchupRequestData) {
        // While an all-guide job is downloading or parsing, the all-guide parser is paused.
        // HANDLE_MSG_NOTIFY_EPG_ALL resumes it once the per-channel queue drains in
        // onParserComplete.
        if ((mEpgAllState.state == EPG_ALL_DOWNLOAD
                || mEpgAllState.state == EPG_ALL_PARSING_STARTED
                || mEpgAllState.state == EPG_ALL_PARSING_UPDATED)) {
            mEpgAllParser.parsingWait();
        }

        EpgParseRequestData epgRequestData = new EpgParseRequestData(
                id, session, svcId, type, filePath, catchupRequestData);
        epgRequestData.setCatchupEpgLastPage(isCatchupEpgLastPage);

        // During a database clear, requests collect in the pending list behind one flush message
        // that retries every 1000 ms. Example: three short replies arriving mid-clear leave three
        // list entries and a single pending flush.
        if (mEpgProvider != null && mEpgProvider.isCleaningDb()) {
            epgHandler.removeMessages(HANDLE_MSG_REQUEST_EPG_SHORT);
            mEpgParseReadyToDbList.add(epgRequestData);
            epgHandler.sendEmptyMessageDelayed(HANDLE_MSG_REQUEST_EPG_SHORT, 1000);
        } else {
            if (mEpgParser != null) {
                mEpgParser.requestParse(epgRequestData);
            }
        }
    }

    /**
     * Passes each storage and volume event to the all-guide parser when it exists; events that
     * arrive while no parser exists are dropped.
     */
    private StorageEventListener mStorageEventListener = new StorageEventListener() {
        @Override
        public void onUsbMassStorageConnectionChanged(boolean connected) {
            if (mEpgAllParser != null) {
                mEpgAllParser.onUsbMassStorageConnectionChanged(connected);
            }
        }

        @Override
        public void onStorageStateChanged(String path, String oldState, String newState) {
            if (mEpgAllParser != null) {
                mEpgAllParser.onStorageStateChanged(path, oldState, newState);
            }
        }

        @Override
        public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
            if (mEpgAllParser != null) {
                mEpgAllParser.onVolumeStateChanged(vol, oldState, newState);
            }
        }

        @Override
        public void onVolumeRecordChanged(VolumeRecord rec) {
            if (mEpgAllParser != null) {
                mEpgAllParser.onVolumeRecordChanged(rec);
            }
        }

        @Override
        public void onVolumeForgotten(String fsUuid) {
            if (mEpgAllParser != null) {
                mEpgAllParser.onVolumeForgotten(fsUuid);
            }
        }

        @Override
        public void onDiskScanned(DiskInfo disk, int volumeCount) {
            if (mEpgAllParser != null) {
                mEpgAllParser.onDiskScanned(disk, volumeCount);
            }
        }

        @Override
        public void onDiskDestroyed(DiskInfo disk) {
            if (mEpgAllParser != null) {
                mEpgAllParser.onDiskDestroyed(disk);
            }
        }
    };

    /**
     * Routes each OTT notify code to its handler; codes not listed are ignored. Info codes carry a
     * reply file path in the bundle, and error codes carry only ids.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int what, Bundle bundle) {
            switch (what) {
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_EpgAll:
                    handleNotifyOttErrorEpgAll(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_EpgCh:
                    handleNotifyOttErrorEpgCh();
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_EpgShort:
                    handleNotifyOttErrorEpgShort(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_EpgCatchup:
                    handleNotifyOttErrorEpgCatchup(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_EpgCatchupPage:
                    handleNotifyOttErrorEpgCatchupPage(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_EpgCatchupWeek:
                    handleNotifyOttErrorEpgCatchupWeek(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_EpgCatchupUrl:
                    handleNotifyOttErrorEpgCatchupUrl(bundle);
                    break;

                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgAll:
                    handleNotifyOttInfoEpgAll(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgCh:
                    handleNotifyOttInfoEpgCh(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgShort:
                    handleNotifyOttInfoEpgShort(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgCatchup:
                    handleNotifyOttInfoEpgCatchup(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgCatchupPage:
                    handleNotifyOttInfoEpgCatchupPage(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgCatchupWeek:
                    handleNotifyOttInfoEpgCatchupWeek(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_EpgCatchupUrl:
                    handleNotifyOttInfoEpgCatchupUrl(bundle);
                    break;

                default:
                    break;
            }
        }

        // Accepts only a reply whose session equals the latest all-guide session in mEpgAllState,
        // so a reply to an older request is logged and dropped. Accepted replies are always parsed
        // as STK_JSON_ALL.
        private void handleNotifyOttInfoEpgAll(Bundle bundle) {
            int res_session = bundle.getInt("session", -1);
            Clog.d(TAG, "handleNotifyOttInfoEpgAll res session: = " + res_session);
            Clog.d(TAG, "handleNotifyOttInfoEpgAll req session: = " + mEpgAllState.session);
            if (mEpgAllState.session == res_session) {
                int db_id = bundle.getInt("db_id", -1);
                String path = bundle.getString("path", null);
                Clog.r(TAG, "handleNotifyOttInfoEpgAll path = " + path);
                requestAllParse(db_id, res_session,
                        EpgParseType.STK_JSON_ALL, path);
            } else {
                Clog.r(TAG, "handleNotifyOttInfoEpgAll session mismatch - session : " + res_session + ", last requsted session : " + mEpgAllState.session);
            }
        }

        // The channel info reply is read and logged, with no further action.
        private void handleNotifyOttInfoEpgCh(Bundle bundle) {
            int db_id = bundle.getInt("db_id", -1);
            int res_session = bundle.getInt("session", -1);
            String path = bundle.getString("path", null);
            Clog.r(TAG, "handleNotifyOttInfoEpgCh " + db_id + " " + res_session + " " + path);
        }

        // The path may carry a service id after " / ". For example, "f.json / 1234" becomes path
        // "f.json" and svcId 1234; without the separator svcId stays -1. The id is parsed with
        // Long.parseLong, which throws on non-numeric text. The parse type is STK_JSON_SHORT when
        // isStalker is true and XTC_JSON_SHORT otherwise.
        private void handleNotifyOttInfoEpgShort(Bundle bundle) {
            int res_session = bundle.getInt("session", -1);

            int db_id = bundle.getInt("db_id", -1);
            String path = bundle.getString("path", null);
            long svcId = -1;
            Clog.r(TAG, "handleNotifyOttInfoEpgShort 1 path = " + path);
            String[] splitedPath = path.split(" / ");
            if (splitedPath.length >= 2) {
                svcId = Long.parseLong(splitedPath[1]);
                path = splitedPath[0];
            }
            Clog.r(TAG, "handleNotifyOttInfoEpgShort svcId = " + svcId);
            Clog.r(TAG, "handleNotifyOttInfoEpgShort 2 path = " + path);
            EpgParseType type = EpgParseType.XTC_JSON_SHORT;
            if (ConnectionsManager.getInstance().isStalker()) {
                type = EpgParseType.STK_JSON_SHORT;
            }
            requestParse(db_id, res_session, svcId,
                    type, path, false, null);
        }

        private void handleNotifyOttInfoEpgCatchup(Bundle bundle) {
            int res_session = bundle.getInt("session", -1);
            int db_id = bundle.getInt("db_id", -1);
            String path = bundle.getString("path", null);
            int pageCount = bundle.getInt("page_count", -1);
            int code = bundle.getInt("code", -1);
            // The service id is the fourth "-"-separated field, and the page number is the text
            // between the last 't' and the last '.'. Example: "x-y-z-42-part3.json" gives svcId 42
            // and page 3.
            String[] splitedPath = path.split("-");
            long svcId = Long.parseLong(splitedPath[3]);
            int page = Integer.parseInt(path.substring(path.lastIndexOf("t") + 1, path.lastIndexOf(".")));

            // The requester matches the reply to its request by session and page. A reply it does
            // not know is only logged.
            CatchupRequestData requestData = mCatchupEpgRequester.getRequestData(res_session, page);
            if (requestData != null) {
                // Code 0 marks the last page and moves the requester on to its next queued
                // request. Any other code means more pages are expected.
                boolean isLastPage = code == 0;
                if (code == 0) {
                    mCatchupEpgRequester.requestNextEpg(requestData);
                }
                EpgParseType type;
                if (ConnectionsManager.getInstance().isStalker()) {
                    type = EpgParseType.STK_JSON_CATCHUP;
                } else {
                    type = EpgParseType.XTC_JSON_CATCHUP;
                }
                Clog.r(TAG, "handelOttInfoEpgCatchup" +
                        " - path : " + path + ", pageCount : " + pageCount + ", code : " + code + ", type : " + type + ", requestedData : " + requestData);
                requestParse(db_id, res_session, svcId,
                        type, path, isLastPage, requestData);
            } else {
                Clog.r(TAG, "handleNotifyOttInfoEpgCatchup" +
                        " - unknown response - session : " + res_session + "path : " + path + ", pageCount : " + pageCount + ", code : " + code);
            }
        }

        // Parses a cached page through the requester and sends the result list to listeners,
        // sending nothing when the list is null. Any exception becomes a page error for every
        // listener. The page file is deleted in both cases.
        private void handleNotifyOttInfoEpgCatchupPage(Bundle bundle) {
            Clog.r(TAG, "handleNotifyOttInfoEpgCatchupPage");
            int db_id = bundle.getInt("db_id", -1);
            int res_session = bundle.getInt("session", -1);
            String path = bundle.getString("path", null);

            try {
                ArrayList<Epg> epgList = mCatchupEpgRequester.onCatchupPageUpdated(path, db_id, res_session);
                if (epgList != null) {
                    for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                        if (onEpgUpdateListener != null) {
                            onEpgUpdateListener.onCatchupEpgPageUpdated(db_id, res_session, epgList);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Clog.r(TAG, "handleNotifyOttInfoEpgCatchupPage - Exception");
                for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                    if (onEpgUpdateListener != null) {
                        onEpgUpdateListener.onCatchupEpgPageError(db_id, res_session);
                    }
                }
            }

            File cachedPage = new File(path);
            cachedPage.delete();
        }

        // The week data returned by the requester is forwarded to every listener as returned,
        // without a null check.
        private void handleNotifyOttInfoEpgCatchupWeek(Bundle bundle) {
            Clog.r(TAG, "handleNotifyOttInfoEpgCatchupWeek");
            int db_id = bundle.getInt("db_id", -1);
            int res_session = bundle.getInt("session", -1);
            String path = bundle.getString("path", null);

            CatchupWeekData catchupWeekData = mCatchupEpgRequester.onCatchupWeekUpdated(path);

            for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                if (onEpgUpdateListener != null) {
                    onEpgUpdateListener.onCatchupEpgWeekUpdated(
                            db_id,
                            res_session,
                            catchupWeekData);
                }
            }
        }

        // A null or empty URL from the requester is reported as a VOD error; any other value is
        // delivered as the VOD URL.
        private void handleNotifyOttInfoEpgCatchupUrl(Bundle bundle) {
            Clog.r(TAG, "handleNotifyOttInfoEpgCatchupUrl");
            int db_id = bundle.getInt("db_id", -1);
            int res_session = bundle.getInt("session", -1);
            String path = bundle.getString("path", null);
            String vodUrl = mCatchupEpgRequester.onCatchupVodUpdated(path);
            for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                if (onEpgUpdateListener != null) {
                    if (vodUrl == null || vodUrl.isEmpty()) {
                        onEpgUpdateListener.onCatchupVodError(db_id, res_session);
                    } else {
                        onEpgUpdateListener.onCatchupVodUpdated(db_id, res_session, vodUrl);
                    }
                }
            }
        }

        // Bundle.getInt returns 0 for missing keys here. Only an error for the current all-guide
        // session changes state, through the same failure path that schedules the 1 h retry.
        private void handleNotifyOttErrorEpgAll(Bundle bundle) {
            int dbId = bundle.getInt("db_id");
            int session = bundle.getInt("session");
            Clog.r(TAG, "handleNotifyOttErrorEpgAll id:" + dbId + ", session:" + session);
            if (mEpgAllState.session == session) {
                handleEpgAllFailed(dbId, session);
            } else {
                Clog.r(TAG, "handleNotifyOttErrorEpgAll mismatch id :" + mEpgAllState.session);
            }
        }

        private void handleNotifyOttErrorEpgCh() {
            Clog.r(TAG, "handleNotifyOttErrorEpgCh");
        }

        // Short-EPG errors go straight to listeners and leave the short requester untouched.
        private void handleNotifyOttErrorEpgShort(Bundle bundle) {
            Clog.r(TAG, "handleNotifyOttErrorEpgShort");
            int dbId = bundle.getInt("db_id");
            int session = bundle.getInt("session");
            for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                if (onEpgUpdateListener != null) {
                    onEpgUpdateListener.onShortEpgError(dbId, session);
                }
            }
        }

        private void handleNotifyOttErrorEpgCatchup(Bundle bundle) {
            int dbId = bundle.getInt("db_id");
            int session = bundle.getInt("session");
            int errorQueryCode = bundle.getInt("error_query_code");

            // Page -1 is passed when looking up the catchup request from its session.
            CatchupRequestData requestData = mCatchupEpgRequester.getRequestData(session, -1);
            if (requestData != null) {
                Clog.r(TAG, "handleNotifyOttErrorEpgCatchup -"
                        + " session : " + session + ", errorQueryCode : " + errorQueryCode + ", catchupRequestData : " + requestData);

                // A multi-EPG request is still marked as requested even though it failed. The
                // requester then moves on to its next request, so the remaining channels continue.
                if (!requestData.isSingleEpg()) {
                    mCatchupEpgRequester.updateCatchupRequestMap(requestData.channelId, requestData.date);
                }

                mCatchupEpgRequester.requestNextEpg(requestData);

                for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                    if (onEpgUpdateListener != null) {
                        onEpgUpdateListener.onCatchupEpgError(dbId, session, requestData.channelId, requestData.date);
                    }
                }
            } else {
                Clog.e(TAG, "handleNotifyOttErrorEpgCatchup"
                        + " - unknown response - session : " + session + ", errorQueryCode : " + errorQueryCode);
            }
        }

        // This error handler and the two below only forward the error to listeners; none of them
        // touches a requester.
        private void handleNotifyOttErrorEpgCatchupPage(Bundle bundle) {
            Clog.r(TAG, "handleNotifyOttErrorEpgCatchupPage");
            int dbId = bundle.getInt("db_id");
            int session = bundle.getInt("session");
            for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                if (onEpgUpdateListener != null) {
                    onEpgUpdateListener.onCatchupEpgPageError(dbId, session);
                }
            }
        }

        private void handleNotifyOttErrorEpgCatchupWeek(Bundle bundle) {
            Clog.r(TAG, "handleNotifyOttErrorEpgCatchupWeek");
            int dbId = bundle.getInt("db_id");
            int session = bundle.getInt("session");
            for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                if (onEpgUpdateListener != null) {
                    onEpgUpdateListener.onCatchupEpgWeekError(dbId, session);
                }
            }
        }

        private void handleNotifyOttErrorEpgCatchupUrl(Bundle bundle) {
            Clog.r(TAG, "handleNotifyOttErrorEpgCatchupUrl");
            int dbId = bundle.getInt("db_id");
            int session = bundle.getInt("session");
            for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                if (onEpgUpdateListener != null) {
                    onEpgUpdateListener.onCatchupVodError(dbId, session);
                }
            }
        }
    };

    /**
     * Bound to mEpgHandlerThread's looper in onCreate, so handleMessage never runs on the main
     * thread.
     */
    private class EpgHandler extends Handler {
        EpgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Seeded from arg1 for every case; the all-guide and timeout cases then read it again.
            int msg_id = msg.arg1;
            int session_id;

            switch (msg.what) {
                case HANDLE_MSG_REQUEST_EPG_ALL:
                    msg_id = msg.arg1;
                    session_id = msg.arg2;
                    int serverType = ConnectionsManager.getInstance().getServerType();

                    Clog.r(TAG, "HANDLE_MSG_REQUEST_EPG_ALL"
                            + " id:" + msg_id + ", session:" + session_id + ", type:" + serverType);

                    // With server type 0, the fetch goes through MOLTvManager. A non-zero return
                    // fails at once, with the 1 h retry; a zero return enters DOWNLOAD, and the
                    // parse starts later in handleNotifyOttInfoEpgAll.
                    switch (serverType) {
                        case 0:
                            if (MOLTvManager.getInstance().getOttEpgAll(msg_id, session_id) != 0) {
                                Clog.e(TAG, "SERVER_TYPE_STK all epg ret error");
                                handleEpgAllFailed(msg_id, session_id);
                            } else {
                                notifyEpgAllState(msg_id, session_id, EPG_ALL_DOWNLOAD);
                            }
                            break;
                        // Types 1 and 10 enter DOWNLOAD and give the XML URL to the all-guide
                        // parser directly. Any other type is logged and leaves the state
                        // unchanged.
                        case 1:
                        case 10:
                            String path = ConnectionsManager.getInstance().getXmlEpgUrl();
                            Clog.r(TAG, "loadEpgAll xml url = " + path);
                            notifyEpgAllState(msg_id, session_id, EPG_ALL_DOWNLOAD);
                            requestAllParse(msg_id, session_id, EpgParseType.XML_ALL, path);
                            break;
                        default:
                            Clog.r(TAG, "loadEpgAll - unknown serverType");
                            break;
                    }
                    break;
                case HANDLE_MSG_REQUEST_EPG_SHORT:
                    // While clearing is still in progress, the flush re-posts itself every 1000 ms
                    // and leaves the list untouched.
                    if (mEpgProvider != null && mEpgProvider.isCleaningDb()) {
                        sendEmptyMessageDelayed(HANDLE_MSG_REQUEST_EPG_SHORT, 1000);
                        return;
                    }

                    removeMessages(HANDLE_MSG_REQUEST_EPG_SHORT);

                    if (mEpgParseReadyToDbList != null && mEpgParseReadyToDbList.size() > 0) {
                        // Buffered requests go to mEpgParser in arrival order, and the list is
                        // cleared afterwards so none is sent twice.
                        synchronized (mEpgParseReadyToDbList) {
                            for (EpgParseRequestData epg : mEpgParseReadyToDbList) {
                                Clog.r(TAG, "ready parser tpy = " + epg.getType());
                                Clog.r(TAG, "ready parser path = " + epg.getFilePath());
                                mEpgParser.requestParse(epg);
                            }
                            mEpgParseReadyToDbList.clear();
                        }
                    }
                    break;
                // A null obj, as posted by removeOldEpg, calls the provider's no-argument
                // removeEpgOld; a ServiceInfo selects the per-service overload.
                case EpgService.HANDLE_MSG_REQUEST_REMOVE_EPG_OLD:
                    ServiceInfo serviceInfo = (ServiceInfo) msg.obj;

                    if (serviceInfo != null) {
                        mEpgProvider.removeEpgOld(serviceInfo);
                    } else {
                        mEpgProvider.removeEpgOld();
                    }
                    break;
                // Resumes the all-guide parser that requestParse paused.
                case EpgService.HANDLE_MSG_NOTIFY_EPG_ALL:
                    mEpgAllParser.parsingNotify();
                    break;
                // Records the timed-out session and notifies listeners; mEpgAllState keeps its
                // last state.
                case EpgService.HANDLE_MSG_EPG_ALL_TIMEOUT:
                    msg_id = msg.arg1;
                    mLastEpgAllTimeoutSession = msg_id;
                    for (EpgManager.OnEpgUpdateListener onEpgUpdateListener : onEpgUpdateListenerArray) {
                        if (onEpgUpdateListener != null) {
                            onEpgUpdateListener.onEpgAllTimeout(msg_id);
                        }
                    }
                    break;
                // Looks up the description on the handler thread and calls the listener there,
                // passing the request's session so the caller can match the answer. Nothing is
                // sent when the epg or the listener is null.
                case HANDLE_MSG_REQUEST_EPG_DESCRIPTION:
                    EpgDescriptionData data = (EpgDescriptionData) msg.obj;
                    if (data.epg != null && data.listener != null) {
                        data.listener.onDescriptionUpdated(mEpgProvider.getEpgDescription(data.serviceInfo, data.epg), data.session);
                    }
                    break;
            }
        }
    }

    /**
     * Carries one description request from requestEpgDescription to the handler as a message obj.
     */
    private class EpgDescriptionData {
        int dbId;
        ServiceInfo serviceInfo;
        Epg epg;
        OnEpgDescriptionListener listener;
        int session;

        EpgDescriptionData(int dbId, ServiceInfo serviceInfo, Epg epg, OnEpgDescriptionListener listener, int session) {
            this.dbId = dbId;
            this.serviceInfo = serviceInfo;
            this.epg = epg;
            this.listener = listener;
            this.session = session;
        }
    }

    /**
     * Runs the provider's release on its own thread, holding its own reference because release
     * nulls the service field right after start.
     */
    private class EpgProviderStopThread extends Thread {

        private EpgProviders mProvider;

        public EpgProviderStopThread(EpgProviders provider) {
            mProvider = provider;
        }

        @Override
        public void run() {
            String TAG = "EpgProviderStopTask";

            Clog.r(TAG, "start");
            Clog.r(TAG, "type:"
                    + mProvider.getServerType() + ", ID:" + mProvider.getServerId());
            mProvider.release();
            mProvider = null;
            Clog.r(TAG, "end");
        }

    }

    private static class EpgSession {
        /**
         * Each counter returns its current value, then advances and wraps inside its own range.
         * The three ranges never overlap, so a session identifies its request kind.
         */
        private int allSession = 1; // 1~19999999
        private int shortSession = 20000001;
        private int catchupSession = 40000001;

        /**
         * Example: when allSession is 19,999,999, the call returns 19,999,999 and resets the
         * counter to 1.
         */
        int getAllSession() {
            int session = allSession;
            allSession++;
            if (allSession >= 20000000) {
                allSession = 1;
            }
            return session;
        }

        /**
         * Returns values 20,000,001 to 39,999,999, then starts again at 20,000,001.
         */
        int getShortSession() {
            int session = shortSession;
            shortSession++;
            if (shortSession >= 40000000) {
                shortSession = 20000001;
            }
            return session;
        }

        /**
         * Returns values 40,000,001 to 79,999,999. Description requests also take sessions from
         * this range.
         */
        int getCatchupSession() {
            int session = catchupSession;
            catchupSession++;
            if (catchupSession >= 80000000) {
                catchupSession = 40000001;
            }
            return session;
        }
    }

    /**
     * Replaces any pending removal, so repeated calls before the handler runs lead to one removal.
     */
    public void removeOldEpg() {
        epgHandler.removeMessages(HANDLE_MSG_REQUEST_REMOVE_EPG_OLD);
        epgHandler.sendMessage(epgHandler.obtainMessage(
                HANDLE_MSG_REQUEST_REMOVE_EPG_OLD, null));
    }

    /**
     * Takes a fresh all-session and replaces any pending all-guide request, including a scheduled
     * 6 h refresh or 1 h retry.
     */
    public void requestEpgAll(int id) {
        epgHandler.removeMessages(HANDLE_MSG_REQUEST_EPG_ALL);
        epgHandler.sendMessage(epgHandler.obtainMessage(
                HANDLE_MSG_REQUEST_EPG_ALL, id, mEpgSession.getAllSession()));
    }

    /**
     * The short requester receives the service id together with a session from the short range.
     */
    public void requestShortEpg(long svcId) {
        mShortEpgRequester.requestEpg(svcId, mEpgSession.getShortSession());
    }

    /**
     * Builds one session per id, in the same order, so the two lists line up by index in the
     * requester.
     */
    public void requestShortEpgs(ArrayList<Long> svcIds) {
        ArrayList<Integer> requestSessionList = new ArrayList<>();

        for (int i = 0; i < svcIds.size(); i++) {
            requestSessionList.add(mEpgSession.getShortSession());
        }
        mShortEpgRequester.requestEpgs(svcIds, requestSessionList);
    }

    /**
     * The returned array lines up with svcIds, so the caller can match each catchup reply to its
     * channel by session.
     */
    public int[] requestCatchupEpg(int dbId, long[] svcIds, String date) {
        int[] requestSession = new int[svcIds.length];

        for (int i = 0; i < svcIds.length; i++) {
            requestSession[i] = mEpgSession.getCatchupSession();
        }
        mCatchupEpgRequester.requestCatchupEpg(dbId, requestSession, svcIds, date);
        return requestSession;
    }

    /**
     * Returns the new session so the caller can match the reply; the requester is told to skip its
     * schedule for this request.
     */
    public int requestCatchupEpgSkipSchedule(int dbId, long svcId, String date) {
        int session = mEpgSession.getCatchupSession();
        mCatchupEpgRequester.requestCatchupEpgSkipSchedule(dbId, session, svcId, date);
        return session;
    }

    /**
     * Starts the page request at page 1 with a new catchup session.
     */
    public int requestCatchupEpgPage(int dbId, long svcId, String url) {
        int session = mEpgSession.getCatchupSession();
        mCatchupEpgRequester.requestCatchupPage(dbId, session, svcId, url, 1);
        return session;
    }

    /**
     * Goes to MOLTvManager directly rather than through the catchup requester; the reply comes
     * back through handleNotifyOttInfoEpgCatchupWeek.
     */
    public int requestCatchupEpgWeek(int dbId) {
        int session = mEpgSession.getCatchupSession();
        MOLTvManager.getInstance().getOttEpgCatchupWeek(dbId, session);
        return session;
    }

    /**
     * Returns the new catchup session; the VOD URL or error arrives through
     * handleNotifyOttInfoEpgCatchupUrl.
     */
    public int requestCatchupVod(int dbId, Epg epg) {
        int session = mEpgSession.getCatchupSession();
        mCatchupEpgRequester.requestCatchupVod(dbId, session, epg);
        return session;
    }

    /**
     * Same as the overload above, passing the timeshift start and flag through to the requester.
     */
    public int requestCatchupVod(int dbId, Epg epg, String timeshift_start, int for_timeshift) {
        int session = mEpgSession.getCatchupSession();
        mCatchupEpgRequester.requestCatchupVod(dbId, session, epg, timeshift_start, for_timeshift);
        return session;
    }

    /**
     * Asynchronous. The answer arrives later through the listener on the handler thread.
     */
    int requestEpgDescription(ServiceInfo serviceInfo, Epg epg, OnEpgDescriptionListener listener) {
        int session = mEpgSession.getCatchupSession();
        // Only the newest pending description request survives; an earlier one that has not yet
        // run is dropped and its listener is never called.
        epgHandler.removeMessages(HANDLE_MSG_REQUEST_EPG_DESCRIPTION);
        epgHandler.sendMessage(
                epgHandler.obtainMessage(
                        HANDLE_MSG_REQUEST_EPG_DESCRIPTION,
                        new EpgDescriptionData(
                                ConnectionsManager.getInstance().getDbId(),
                                serviceInfo, epg, listener, session)));
        return session;
    }

    /**
     * These two forward straight to their requesters and do not touch the handler queue.
     */
    public void cancelRequestShortEpgs() {
        mShortEpgRequester.cancelCurrentRequests();
    }

    public void clearCatchupEpgRequests() {
        mCatchupEpgRequester.clearRequests();
    }

    /**
     * DB
     */
    public ArrayList<Epg> getChannelEpg(ServiceInfo serviceInfo) {
        // Queries the provider on the caller's thread and passes the rows through
        // EpgArranger.arrange. mEpgProvider must be set, so this is valid only between init and
        // release.
        return EpgArranger.arrange(mEpgProvider.getEpg(serviceInfo));
    }

    /**
     * Same as above, starting from startTimeMs.
     */
    public ArrayList<Epg> getChannelEpg(ServiceInfo serviceInfo, long startTimeMs) {
        return EpgArranger.arrange(mEpgProvider.getEpg(serviceInfo, startTimeMs));
    }

    /**
     * Synchronous lookup on the caller's thread, unlike requestEpgDescription.
     */
    public String getEpgDescription(ServiceInfo serviceInfo, Epg epg) {
        return mEpgProvider.getEpgDescription(serviceInfo, epg);
    }

    /**
     * Returns the current object; init and release swap it for a new one.
     */
    public static EpgAllState getEpgAllState() {
        return mEpgAllState;
    }

    /**
     * Delegates to the catchup requester's map, which completions and errors update for multi-EPG
     * requests.
     */
    boolean isCatchupRequestedAtLeastOnce(long channelId, String date) {
        return mCatchupEpgRequester.isCatchupRequestedAtLeastOnce(channelId, date);
    }
}
