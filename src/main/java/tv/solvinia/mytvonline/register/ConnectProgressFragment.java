/*
 * Runs one connection attempt to a portal or playlist server and shows its progress as a
 * percentage, reporting the outcome to an OnConnectResultListener. The attempt starts with a
 * network check, disconnects any server that is already connected, and creates or refreshes the
 * server's database row. A portal is then connected through ConnectionsManager. A playlist is
 * first downloaded or copied to a local file and then scanned. Service notifications arrive
 * through mNotifyListener and are reposted to UiHandler, which advances the flow until a scan-end
 * or subscription notification calls complete(); that method loads the server profile and starts
 * the data managers on a worker thread. A result reached while the fragment is not resumed is held
 * in mPendingResult and delivered by onResume, and the Back key or the title back button cancels
 * the attempt through disconnect().
 */
package tv.solvinia.mytvonline.register;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.common.manager.NetworkStatusManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.network.InternetState;
import tv.solvinia.mytvonline.common.network.NetworkState;
import tv.solvinia.mytvonline.common.network.OnNetworkListener;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.FileUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.util.SysPropertyUtils;
import tv.solvinia.mytvonline.common.util.TimeUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteProvider;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.previewChannel.channels.LiveFavoriteChannel;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.netlib.OkDownloadListener;
import tv.solvinia.netlib.OkDownloadManager;

/**
 * Implements IDispatchKeyEvent so key events can be passed in through dispatchKeyEvent, and
 * OkDownloadListener so it receives the callbacks of the playlist download it starts.
 */
public class ConnectProgressFragment extends Fragment implements IDispatchKeyEvent, OkDownloadListener {
    private static final String TAG = "ConnectProgressFragment";
    private static final String EXTRA_MOL_SERVERINFO = "param_mol_server_info";
    /**
     * Upper bound for mProgressCnt, which is a percentage and not a time; handleConnectTimeout
     * fails with code 12 only once the tick counter is above it.
     */
    private static final int CONNECT_TIMEOUT = 100;
    /**
     * Holds the portal-or-playlist choice dialog while it is shown; its dismiss listener clears
     * it.
     */
    private CommonDialog mDialog;
    private MolServerInfo mMolServerInfo;
    /**
     * Base percentage for the bar. Each 6-second playlist tick adds 1 to it, connect statuses 101
     * to 104 set it on portals, and the scaled service progress is added on top of it.
     */
    private int mProgressCnt;
    /**
     * Stays -1 until the server profile notification or handleUrlSaved sets it; the completion
     * thread branches on 0, 1 and 10 to decide how to read the profile file.
     */
    private int mServerType;
    private int mIsFileVod;
    private int mTvSeries;
    /**
     * Passed to setServerProfile. It starts from decode_cnt (default 1) and is raised to 2 for
     * type 10, and for type 0 when SysPropertyUtils.isFalconModel() is true.
     */
    private int mMaxConnection;
    private String mVodPath;
    private String mProfilePath;
    private String mLastServerUrl;
    private int mLiveGroupCount;
    /**
     * Set by complete() and not cleared afterwards, so from then on dispatchKeyEvent consumes
     * every key.
     */
    private Thread mCompleteThread;
    /**
     * Group index passed to setServerGroup and onComplete; it starts at 108 in initData and is
     * replaced by the live channel notification.
     */
    private int mSatIndex;
    private int mFailErrCode;
    private String mFailMessage;
    /**
     * Only two values are read: STATE_DISCONNECTING blocks keys, and STATE_NETWORK_CHECK tells
     * disconnect that a playlist download may be running. The other values are only written.
     */
    private int mState;
    private SpinKitView mLoadingAniView;
    private ProgressBar mProgressBar;
    private TextView mPercentView;
    private ProgressBar mLoadingBar;
    /**
     * Refers to this fragment; its hashCode is sent along with each subscription request.
     */
    private ConnectProgressFragment mInstance;
    /**
     * Holds a result reached while the fragment was not resumed. onResume delivers it using
     * mFailErrCode/mFailMessage or mSatIndex, and onDestroyView discards it.
     */
    private int mPendingResult = PENDING_RESULT_NONE;
    private OnConnectResultListener mConnectResultListener;
    /**
     * True only between onResume and onPause/onStop; onFail and the completion thread use it to
     * choose between calling the listener now and parking the result.
     */
    private boolean mIsResume;
    private CommonTitleView mCommonTitleView;
    private OkDownloadManager mOkDownloadManager;
    private LinearLayout mWaitNetworkContainer;
    private TextView mWaitNetworkTextView;
    /**
     * One-based count of 30-second network waits, shown in the label as (n/3). It starts at 1 and
     * goes back to 1 whenever a network callback reports a connection.
     */
    private int mNetworkCheckCount;
    private NetworkStatusManager mNetworkStatusManager;
    /**
     * Counts login prompts shown. After one prompt, the next login request fails with code 8
     * instead of prompting again.
     */
    private int mReqLoginRetry = 0;
    // States.
    private static final int STATE_IDLE = 1;
    private static final int STATE_NETWORK_CHECK = 2;
    private static final int STATE_CONNECT_PORTAL_SERVER = 4;
    private static final int STATE_PREPARE = 5;
    private static final int STATE_DISCONNECTING = 7;
    private static final int STATE_COMPLETE = 8;
    // Pending results.
    private static final int PENDING_RESULT_NONE = 0;
    private static final int PENDING_RESULT_FAIL = 1;
    private static final int PENDING_RESULT_COMPLETE = 2;
    // Message.
    private static final int MSG_CONNECT_TIMEOUT = 1000;
    /**
     * Playlist progress tick, re-queued every 6 seconds until a notification, completion, failure
     * or 100% removes it.
     */
    private static final int MSG_UPDATE_PROGRESS = 1020;
    /**
     * Ends a cancel and reports code 1. disconnect queues it as a 20-second fallback, and the
     * cancel worker replaces that with an immediate copy once the server is disconnected.
     */
    private static final int MSG_BACK_LOAD_TIMEOUT = 1100;
    /**
     * Carries the local playlist file path as a String in obj.
     */
    private static final int MSG_START_DOWNLOAD_PLAYLIST = 4000;
    /**
     * Re-armed every 30 seconds while no internet is reported, up to NETWORK_CHECK_MAX_CNT.
     */
    private static final int MSG_NETWORK_CHECK_TIMEOUT = 3000;
    /**
     * Both this id and MSG_OK_HTTP_CLEAR carry a fail code in arg1: 11 comes from onDownloadFail
     * and 1 from onDownloadCancel.
     */
    private static final int MSG_OK_HTTP_SUCCESS = 2000;
    private static final int MSG_OK_HTTP_CLEAR = 2010;
    /**
     * Queued 3 seconds after a previously connected server is disconnected; its handler then runs
     * prepareConnect.
     */
    private static final int MSG_DISCONNECT_TIMEOUT = 1010;

    /**
     * Because the count starts at 1 and the check is count < 3, the third expiry fails with code
     * 7. The wait therefore gives up about 90 seconds after the first 30-second timer was armed.
     */
    private static final int NETWORK_CHECK_MAX_CNT = 3;
    private static final int NETWORK_CONNECT_TIMEOUT_MS = 30000;

    /**
     * onConnectStatus receives every connect status except 4098, which becomes onFail code 9.
     * onFail and onComplete can also arrive later from onResume when the result was parked.
     */
    public interface OnConnectResultListener {
        void onFail(MolServerInfo server, int errCode, String message);

        void onConnectStatus(MolServerInfo server, int status);

        void onComplete(MolServerInfo server, int satIndex);
    }

    /**
     * Holds the fragment weakly so that queued messages don't keep it alive. Messages run on the
     * looper of the thread that constructed the fragment, so results from the worker threads are
     * applied one at a time alongside UI work.
     */
    private static class UiHandler extends Handler {
        WeakReference<ConnectProgressFragment> weakFragment;

        UiHandler(ConnectProgressFragment frag) {
            weakFragment = new WeakReference<ConnectProgressFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            Clog.r(TAG, "handleMessage what = " + msg.what);
            // Notification messages carry their Bundle in obj. Every other message gets an empty
            // Bundle so the notify handlers never receive null; the playlist path message casts
            // its String obj separately.
            Bundle bundle = new Bundle();
            if (msg.obj instanceof Bundle) {
                bundle = (Bundle) (msg.obj);
            }
            switch (msg.what) {
                case MSG_CONNECT_TIMEOUT:
                    weakFragment.get().handleNetworkConnected();
                    break;
                case MSG_DISCONNECT_TIMEOUT:
                    weakFragment.get().prepareConnect();
                    break;
                case MSG_BACK_LOAD_TIMEOUT:
                    weakFragment.get().hideLoadingBar();
                    weakFragment.get().onFail(1);
                    break;
                case MSG_START_DOWNLOAD_PLAYLIST:
                    weakFragment.get().handleUrlSaved((String) msg.obj);
                    break;
                case MSG_UPDATE_PROGRESS:
                    // Dropping any queued tick first ensures that only one tick chain is ever
                    // pending.
                    removeMessages(MSG_UPDATE_PROGRESS);
                    // The next tick is queued first, so the timeout's onFail removes it.
                    sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 6000);
                    weakFragment.get().handleConnectTimeout();
                    break;
                case MSG_NETWORK_CHECK_TIMEOUT:
                    removeMessages(MSG_NETWORK_CHECK_TIMEOUT);
                    // On successive expiries the count runs 1, 2, 3 and the (n/3) label is updated
                    // each time. When the count is already 3, the network listener is detached and
                    // the attempt fails with code 7.
                    if (weakFragment.get().mNetworkCheckCount < NETWORK_CHECK_MAX_CNT) {
                        weakFragment.get().mNetworkCheckCount++;
                        String countMsg = weakFragment.get().getString(R.string.connect_progress_wait_network_connecting)
                                + "(" + weakFragment.get().mNetworkCheckCount + "/" + NETWORK_CHECK_MAX_CNT + ")";
                        weakFragment.get().mWaitNetworkTextView.setText(countMsg);
                        sendEmptyMessageDelayed(MSG_NETWORK_CHECK_TIMEOUT, NETWORK_CONNECT_TIMEOUT_MS);
                    } else {
                        if (weakFragment.get().mNetworkStatusManager != null) {
                            weakFragment.get().mNetworkStatusManager.setOnNetworkListener(null);
                        }
                        weakFragment.get().onFail(7);
                    }
                    break;
                case MSG_OK_HTTP_SUCCESS:
                case MSG_OK_HTTP_CLEAR:
                    // arg1 is the fail code chosen by the download callback that sent the message.
                    weakFragment.get().onFail(msg.arg1);
                    break;
                // Notify messages forwarded from the TV service.
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_ServerProfile:
                    weakFragment.get().handleNotifyInfoServerProfile(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_SCAN_End:
                    weakFragment.get().handleNotifyScanEnd(bundle);
                    break;
                // A session mismatch reported by the service ends the attempt with code 6.
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_ServerSessionMissmatch:
                    weakFragment.get().onFail(6);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_ServerConnect:
                    weakFragment.get().handleNotifyErrorServerConnect(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_Subscription:
                    weakFragment.get().handleNotifyErrorSubscription();
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveGroupList:
                    weakFragment.get().handleNotifyErrorLiveGroupList(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_ConnectProgress:
                    weakFragment.get().handleNotifyInfoConnectProgress(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_ConnectStatus:
                    weakFragment.get().handleNotifyInfoConnectStatus(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_LiveChannel:
                    weakFragment.get().handleNotifyInfoLiveChannel(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_Subscription:
                    weakFragment.get().handleNotifyInfoSubscription(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveChannelList:
                    weakFragment.get().handleNotifyInfoLiveChannelList(bundle);
                    break;
                case TTVNotifyMessage.NOTIFYMSG_OTT_REQ_Login:
                    weakFragment.get().handleNotifyReqLogin();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created along with the fragment, so it uses the looper of the creating thread. Every message
     * id above and every forwarded notification type is handled through it.
     */
    private Handler mHandler = new UiHandler(this);

    // ===========================================================
    // Fragment Methods
    // ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the arguments are read, because it resets mMolServerInfo to null.
        initData();
        Bundle args = getArguments();
        if (args != null) {
            mMolServerInfo = args.getParcelable(EXTRA_MOL_SERVERINFO);
        }
        Clog.r(TAG, "onCreate - server: " + ConnectionsManagerBase.molServerInfoToSimpleString(mMolServerInfo));

        mNetworkStatusManager = new NetworkStatusManager();
        // The manager is only created here; listening starts in checkNetwork when no network is
        // available, and onDestroyView clears it.
        mNetworkStatusManager.initialize(getActivity());
        // Starts at 1 because initUI shows the label as (1/3) before any timeout has fired.
        mNetworkCheckCount = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.fragment_connect_progress, container, false);
        root.setBackground(MolUtils.getWallpaper(getContext()));
        // Without server info no views are bound; onActivityCreated then takes its failure path
        // instead of touching them.
        if (mMolServerInfo != null) {
            initUI(root);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Clog.r(TAG, "onActivityCreated");
        if (mMolServerInfo == null) {
            // Code 2 is reported only if a listener is already set; otherwise nothing happens and
            // no connect starts.
            if (mConnectResultListener != null)
                onFail(2);
            return;
        }
        mCommonTitleView.requestBackBtnFocus();
        // Starts the chain checkNetwork → handleNetworkConnected → prepareConnect.
        checkNetwork();
    }

    @Override
    public void onStart() {
        super.onStart();
        Clog.r(TAG, "onStart");
        // onStop removes the wait timer, so a wait panel still visible on return gets a fresh
        // 30-second timer; the counter keeps its value.
        if (mWaitNetworkContainer != null && mWaitNetworkContainer.getVisibility() == View.VISIBLE) {
            mHandler.removeMessages(MSG_NETWORK_CHECK_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHECK_TIMEOUT, NETWORK_CONNECT_TIMEOUT_MS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Clog.r(TAG, "onResume");
        mIsResume = true;

        // Take pending result if any.
        if (mPendingResult != PENDING_RESULT_NONE && mConnectResultListener != null) {
            if (mPendingResult == PENDING_RESULT_FAIL)
                mConnectResultListener.onFail(mMolServerInfo, mFailErrCode, mFailMessage);
            else if (mPendingResult == PENDING_RESULT_COMPLETE)
                mConnectResultListener.onComplete(mMolServerInfo, mSatIndex);
            mPendingResult = PENDING_RESULT_NONE;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Clog.r(TAG, "onPause");
        mIsResume = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Clog.r(TAG, "onStop");
        mIsResume = false;
        // The network wait pauses while the fragment is stopped; onStart re-arms it.
        mHandler.removeMessages(MSG_NETWORK_CHECK_TIMEOUT);
    }

    @Override
    public void onDestroyView() {
        Clog.r(TAG, "onDestroyView");
        // The download listener is detached before the download is stopped, so no callback can
        // post to this fragment after its views are gone.
        if (mOkDownloadManager != null) {
            mOkDownloadManager.setListener(null);
            mOkDownloadManager.stopDownload();
            mOkDownloadManager = null;
        }
        if (mNetworkStatusManager != null) {
            mNetworkStatusManager.clear();
        }
        // Clear handler.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        // Clear notify listener.
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        // Reset.
        mPendingResult = PENDING_RESULT_NONE;
        mIsResume = false;

        mLoadingAniView.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Clog.r(TAG, "onDestroy");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Keys are swallowed while cancelling, while the loading bar is up, and once completion
        // has started, so Back cannot start a second disconnect or interrupt completion.
        if (mState == STATE_DISCONNECTING || mLoadingBar.getVisibility() == View.VISIBLE || mCompleteThread != null) {
            // Consume all keys.
            return true;
        } else {
            if (action == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    // Back on key down cancels the attempt; key up and every other key return
                    // false so the caller handles them.
                    case KeyEvent.KEYCODE_BACK:
                        disconnect();
                        return true;
                }
            }
        }
        return false;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void initData() {
        Clog.r(TAG, "initData");
        mInstance = this;
        mMolServerInfo = null;
        mProgressCnt = 0;
        mServerType = -1;
        mIsFileVod = 0;
        mTvSeries = 0;
        // Default connection count used when no profile notification arrives.
        mMaxConnection = 1;
        mVodPath = null;
        mProfilePath = null;
        mLiveGroupCount = 0;
        // Same value the scan-end handler uses when its bundle has no sat_index.
        mSatIndex = 108;
        mFailErrCode = 0;
        mFailMessage = null;
        mState = STATE_IDLE;
        mPendingResult = PENDING_RESULT_NONE;
        mIsResume = false;
    }

    private void initUI(View root) {
        mCommonTitleView = root.findViewById(R.id.common_title_container);
        mCommonTitleView.setTitleText(mMolServerInfo.getName());
        // The title bar's back button cancels in the same way as the Back key.
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                disconnect();
            }
        });
        mWaitNetworkContainer = root.findViewById(R.id.network_wait_container);
        mWaitNetworkTextView = root.findViewById(R.id.network_wait_text);
        String countMsg = getString(R.string.connect_progress_wait_network_connecting)
                + "(" + mNetworkCheckCount + "/" + NETWORK_CHECK_MAX_CNT + ")";
        mWaitNetworkTextView.setText(countMsg);
        // The wait panel stays hidden until onResponseNetworkState reports that there is no
        // internet.
        mWaitNetworkContainer.setVisibility(View.GONE);

        mLoadingAniView = root.findViewById(R.id.loading_ani_img);
        TextView title = root.findViewById(R.id.connecting_title);
        mProgressBar = root.findViewById(R.id.connecting_progress);
        mPercentView = root.findViewById(R.id.connecting_percent_text);
        mLoadingBar = root.findViewById(R.id.connect_progress_loading_bar);

        mLoadingAniView.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.connecting_msg, mMolServerInfo.getName()));
        // The progress bar starts at 0 so that it matches this label.
        mPercentView.setText("0 %");
    }

    /**
     * Shows the percentage as given, without clamping. Reaching exactly 100 stops the tick chain;
     * for example, a tick that takes mProgressCnt from 99 to 100 removes the tick it has just
     * queued.
     */
    private void updateProgress(int percent) {
        mProgressBar.setProgress(percent);
        mPercentView.setText(percent + " %");

        if (percent == 100) {
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }
    }

    /**
     * For the listed types it stops the tick chain and reposts the type as the message id with the
     * Bundle as obj, so all handling happens on mHandler's looper. The first service notification
     * therefore ends the 1% ticks, and from then on progress comes only from notifications.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msgType, Bundle bundle) {
            switch (msgType) {
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_ServerProfile:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_LiveChannel:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_ConnectStatus:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_Subscription:
                case TTVNotifyMessage.NOTIFYMSG_OTT_REQ_Login:
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_ConnectProgress:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveChannelList:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveGroupList:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_Subscription:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_ServerSessionMissmatch:
                case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_ServerConnect:
                case TTVNotifyMessage.NOTIFYMSG_SCAN_End:
                    mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    mHandler.sendMessage(mHandler.obtainMessage(msgType, bundle));
                    break;
                default:
                    break;
            }

        }
    };

    public void setOnConnectResultListener(OnConnectResultListener lst) {
        mConnectResultListener = lst;
    }

    /**
     * The profile read, database writes and manager start-up run on a worker thread. Only the
     * final 100% update and the result delivery are posted back to mHandler.
     */
    private void startCompleteThread(final int satIndex, final String expTime) {
        mCompleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Clog.r(TAG, "complete thread start");
                StringBuffer jsonString = new StringBuffer();
                int watchdogTimeMs = 0;
                int restartPlaybackTime = 0;
                int epgDataBlockPeriodHour = 0;
                String timezone = "UTC";
                int timezoneDiff = 0;
                String parentalPW;
                BufferedReader streamReader = null;

                // The temporary playlist file has already been scanned, so it is deleted before
                // anything else.
                String playlistSavePath = BaseDataPath.get().getPlaylistTempSavePath();
                File pFile = new File(playlistSavePath);
                if (pFile.exists()) {
                    pFile.delete();
                }

                int dbId = mMolServerInfo.getId();
                // The expiry is set on the in-memory info before that info is published as the
                // connected server.
                mMolServerInfo.setExpiredTime(expTime);

                // Type 1 servers get their catch-up-in-grid setting restored before being
                // published.
                if (mServerType == 1) {
                    restoreCatchupInGrid(mMolServerInfo);
                }

                ConnectionsManager.getInstance().setConnectedServerInfo(mMolServerInfo);
                parentalPW = mMolServerInfo.getPincode();
                // mProfilePath comes from the server profile notification; if that path is missing
                // or unreadable, the catch below restores every profile default.
                try {
                    // Type 1: the whole file is one JSON document, and only server_info.timezone
                    // is taken from it.
                    if (mServerType == 1) {
                        streamReader = new BufferedReader(new FileReader(mProfilePath));
                        String temp;

                        while ((temp = streamReader.readLine()) != null) {
                            jsonString.append(temp);
                        }
                        Clog.d(TAG, "complete xtc profile result:" + jsonString.toString());

                        JsonObject rootObject = new JsonParser().parse(jsonString.toString()).getAsJsonObject();
                        JsonElement serverInfo = rootObject.get("server_info");
                        if (serverInfo != null) {
                            timezone = serverInfo.getAsJsonObject().get("timezone").getAsString();
                        }
                    } else if (mServerType == 0) {
                        streamReader = new BufferedReader(new FileReader(mProfilePath));
                        String temp;
                        boolean isJsonTag = false;

                        while ((temp = streamReader.readLine()) != null) {
                            Clog.d(TAG, "complete profile str:" + temp);
                            if (temp.startsWith("{\"js")) {
                                isJsonTag = true;
                            }

                            if (isJsonTag) {
                                jsonString.append(temp);
                            }
                        }
                        Clog.d(TAG, "complete stk profile result:" + jsonString.toString());

                        JsonParser jParser = new JsonParser();
                        JsonObject jsonObject = jParser.parse(jsonString.toString()).getAsJsonObject();
                        JsonObject jsObj = jsonObject.getAsJsonObject("js");
                        JSONObject reponseObj = new JSONObject(jsObj.getAsJsonObject().toString());

                        if (reponseObj.has("watchdog_timeout")) {
                            // Converted with MolUtils.getConvertToInt because the value may arrive
                            // as a number or as a string.
                            watchdogTimeMs = MolUtils.getConvertToInt(reponseObj.get("watchdog_timeout"));
                        }

                        if (reponseObj.has("epg_data_block_period_for_stb")) {
                            epgDataBlockPeriodHour = MolUtils.getConvertToInt(reponseObj.get("epg_data_block_period_for_stb"));
                        }

                        if (reponseObj.has("playback_limit")) {
                            restartPlaybackTime = MolUtils.getConvertToInt(reponseObj.get("playback_limit"));
                        }

                        if (reponseObj.has("parent_password")) {
                            // A parent_password that is not a string keeps the stored pincode.
                            Object parentalTmp = reponseObj.get("parent_password");
                            if (parentalTmp instanceof String) {
                                parentalPW = parentalTmp.toString();
                            } else {
                                parentalPW = mMolServerInfo.getPincode();
                            }
                        }

                        if (reponseObj.has("default_timezone")) {
                            Object timeZoneTmp = reponseObj.get("default_timezone");
                            // A default_timezone that is not a string is ignored, so UTC stays.
                            if (timeZoneTmp instanceof String) {
                                timezone = timeZoneTmp.toString();
                            }
                        }

                        if (reponseObj.has("timezone_diff")) {
                            timezoneDiff = MolUtils.getConvertToInt(reponseObj.get("timezone_diff"));
                        }
                    } else if (mServerType == 10) {
                        mMaxConnection = 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fall back to the defaults when the profile can't be read.
                    parentalPW = mMolServerInfo.getPincode();
                    timezone = "UTC";
                    watchdogTimeMs = 0;
                    epgDataBlockPeriodHour = 0;
                    timezoneDiff = 0;
                    restartPlaybackTime = 0;
                } finally {
                    if (streamReader != null) {
                        try {
                            streamReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Stores the values gathered above, which are the defaults when no profile was
                // read.
                ConnectionsManager.getInstance().setServerProfile(dbId, mServerType,
                        mTvSeries,
                        mIsFileVod,
                        mVodPath,
                        mLastServerUrl,
                        watchdogTimeMs,
                        epgDataBlockPeriodHour,
                        timezone, timezoneDiff, restartPlaybackTime, mMaxConnection);

                // Portal rows get the new expiry, the pincode chosen above and the prefix MAC;
                // playlist rows get the expiry and the pincode.
                if (mMolServerInfo.getType() == MolServerInfo.TYPE_PORTAL) {
                    updateDBPortalServiceInfo(expTime, parentalPW);
                    String prefixMac = mMolServerInfo.getPrefixMac();
                    updateDBPortalPrefixMac(dbId, prefixMac);
                } else if (mMolServerInfo.getType() == MolServerInfo.TYPE_PLAYLIST) {
                    updateDBPlaylistServiceInfo(expTime, parentalPW);
                }
                // The info is reloaded from the database after the writes, so the connected server
                // and the listener receive the stored row.
                mMolServerInfo = MOLTvManager.getInstance().molGetServerInfo(dbId);
                ConnectionsManager.getInstance().setServerGroup(satIndex);
                ConnectionsManager.getInstance().setConnectedServerInfo(mMolServerInfo);

                // Favorites, live data, EPG and VOD are started for this dbId in this order, and
                // the group count is read right after the live refresh.
                LiveFavoriteProvider.getInstance().init(getActivity().getApplicationContext(), dbId, mMolServerInfo.getType());
                LiveManager.getInstance().refreshServerData(dbId);
                mLiveGroupCount = LiveManager.getInstance().getGroupList().size();
                EpgManager.getInstance().startEpgService(getActivity().getApplicationContext());

                VodManager.get().start(dbId, mServerType);
                LiveFavoriteChannel.Companion.sync();

                // For a playlist scan that produced at least one TV or radio channel, the stored
                // playlist file is updated through ConnectionsConstant.
                if (mServerType == 10) {
                    List<ServiceInfo> tvList = LiveManager.getInstance().getAllChannelList(0);
                    List<ServiceInfo> radioList = LiveManager.getInstance().getAllChannelList(1);

                    if ((tvList != null && tvList.size() > 0) || (radioList != null && radioList.size() > 0)) {
                        ConnectionsConstant.updatePlaylistFile(mMolServerInfo);
                    }
                }

                // The listener call and the view update are posted to the handler. If the fragment
                // is paused, the result is parked together with satIndex for onResume.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int percent = 100;
                        updateProgress(percent);
                        if (mIsResume) {
                            if (mConnectResultListener != null)
                                mConnectResultListener.onComplete(mMolServerInfo, satIndex);
                        } else {
                            mPendingResult = PENDING_RESULT_COMPLETE;
                            mSatIndex = satIndex;
                        }

                        Clog.r(TAG, "complete thread end");
                    }
                });
            }
        });
        mCompleteThread.start();
    }

    /**
     * Reached from the scan-end, subscription and subscription-error handlers. Removing the notify
     * listener first stops later service notifications from re-entering the flow while the worker
     * runs.
     */
    private void complete(int satIndex, String expTime) {
        Clog.r(TAG, "complete - server: " + ConnectionsManagerBase.molServerInfoToSimpleString(mMolServerInfo)
                + ", satIndex:" + satIndex);
        mState = STATE_COMPLETE;

        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);

        startCompleteThread(satIndex, expTime);
    }

    /**
     * Cancels the attempt. Pending connect and disconnect timers are dropped so prepareConnect
     * cannot start afterwards, the loading bar blocks keys, and the server is disconnected on a
     * worker thread. The flow always ends with MSG_BACK_LOAD_TIMEOUT reporting code 1, and the
     * 20-second copy covers a disconnect call that does not return.
     */
    private void disconnect() {
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mHandler.removeMessages(MSG_DISCONNECT_TIMEOUT);
        // Captured before the state changes, so the worker can tell whether a playlist download
        // may still be running.
        final int prevState = mState;
        mState = STATE_DISCONNECTING;
        showLoadingBar();
        mHandler.sendEmptyMessageDelayed(MSG_BACK_LOAD_TIMEOUT, 20000);

        // Captured so that a later change to mMolServerInfo cannot change which server the worker
        // disconnects.
        final MolServerInfo targetServer = mMolServerInfo;
        final Thread cancelThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int type = targetServer.getType();
                Clog.r(TAG, "disconnect thread mMolServerInfo: "
                        + targetServer.getId() + "/" + targetServer.getName() + "/type: " + type);
                // Other server types skip the disconnect but still end with code 1.
                if (type == MolServerInfo.TYPE_PORTAL || type == MolServerInfo.TYPE_PLAYLIST) {
                    // A playlist download runs while mState is still STATE_NETWORK_CHECK, because
                    // only connectPlaylistServer moves it on to STATE_PREPARE; that is the only
                    // case in which the download is stopped here.
                    if (type == MolServerInfo.TYPE_PLAYLIST && prevState == STATE_NETWORK_CHECK) {
                        if (mOkDownloadManager != null) {
                            mOkDownloadManager.stopDownload();
                        }
                    }
                    MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
                    ConnectionsManager.getInstance().disconnectServer(targetServer);
                }
                // The 20-second fallback is replaced by an immediate message, so code 1 is queued
                // only once.
                mHandler.removeMessages(MSG_BACK_LOAD_TIMEOUT);
                mHandler.sendEmptyMessage(MSG_BACK_LOAD_TIMEOUT);
            }
        });
        cancelThread.start();
    }

    private void onFail(int errCode) {
        onFail(errCode, null);
    }

    /**
     * Shared failure path: it deletes the temporary playlist, disconnects the server when the info
     * is known, stops the ticks, then delivers the code or parks it. It changes neither mState nor
     * the notify listener registration.
     */
    private void onFail(int errCode, String errMessage) {
        String playlistSavePath = BaseDataPath.get().getPlaylistTempSavePath();
        File pFile = new File(playlistSavePath);
        if (pFile.exists()) {
            pFile.delete();
        }

        mLoadingAniView.setVisibility(View.GONE);
        if (mMolServerInfo != null) {
            ConnectionsManager.getInstance().disconnectServer(mMolServerInfo);
        }
        if (mHandler.hasMessages(MSG_UPDATE_PROGRESS)) {
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }

        if (mIsResume) {
            if (mConnectResultListener != null) {
                mConnectResultListener.onFail(mMolServerInfo, errCode, errMessage);
            }
        } else {
            mPendingResult = PENDING_RESULT_FAIL;
            mFailErrCode = errCode;
            mFailMessage = errMessage;
        }
    }

    /**
     * The database row is created or refreshed before the URL is checked, so an invalid URL still
     * leaves a stored row.
     */
    private void connectPortal() {
        String url = mMolServerInfo.getUrl();
        int dbId = mMolServerInfo.getId();

        // An id of -1 marks a server that is not stored yet; a -1 returned by addServer is treated
        // as failure with code 5, and the info is cleared.
        if (dbId == -1) {
            dbId = ConnectionsManagerBase.addServer(mMolServerInfo);
            if (dbId == -1) {
                mMolServerInfo = null;
                onFail(5);
                return;
            }
        } else {
            String parentalPw = mMolServerInfo.getPincode();
            // When updating the existing row fails, the in-memory info is replaced by the stored
            // row before failing with code 5.
            if (!updateDBPortalServiceInfo(mMolServerInfo.getExpiredTime(), parentalPw)) {
                mMolServerInfo = MOLTvManager.getInstance().molGetServerInfo(dbId);
                onFail(5);
                return;
            }
        }

        if (TextUtils.isEmpty(url)
                || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            onFail(3);
            return;
        }

        Clog.r(TAG, "connectPortal: " + ConnectionsManagerBase.molServerInfoToSimpleString(mMolServerInfo));

        // The id is written back so that later database updates and the completion thread use this
        // row.
        mMolServerInfo.setId(dbId);
        connectPortalInternal(dbId, mMolServerInfo.getUrl());
    }

    /**
     * Expiry and pincode change on the in-memory info even if the database write then fails; an id
     * of -1 returns false before anything is changed.
     */
    private boolean updateDBPortalServiceInfo(final String expTime, final String parentalPw) {
        int dbId = mMolServerInfo.getId();

        if (dbId == -1) {
            Clog.r(TAG, "updateDBPortalServiceInfo error dbId = " + dbId);
            return false;
        }

        mMolServerInfo.setExpiredTime(expTime);
        mMolServerInfo.setPincode(parentalPw);

        return ConnectionsManagerBase.updateServer(mMolServerInfo);
    }

    private boolean updateDBPortalPrefixMac(final int dbId, String prefixMac) {
        return MOLTvManager.getInstance().molUpdatePortalServerPrefixMac(dbId, prefixMac);
    }

    /**
     * Returns as soon as the worker starts. The real outcome arrives later as service
     * notifications through mNotifyListener, or as code 3 when connectPortalServer returns
     * non-zero.
     */
    private boolean connectPortalInternal(final int dbId, String url) {
        Clog.r(TAG, "connectPortalInternal dbId = " + dbId);
        if (TextUtils.isEmpty(url)) {
            Clog.r(TAG, "connectLiveServer url is empty");
            onFail(3);
            return false;
        }
        mState = STATE_CONNECT_PORTAL_SERVER;

        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = true;
                long oldTime = System.currentTimeMillis();
                Clog.r(TAG, "connectPortalServer start = " + oldTime);

                long currentTime = System.currentTimeMillis();
                long time = oldTime - currentTime;
                Clog.r(TAG, "connectPortalServer time = " + time);
                Clog.r(TAG, "connectPortalServer result = " + ret);

                mState = STATE_PREPARE;

                // The listener is registered before the connect call, so notifications sent during
                // that call are already received.
                MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
                if (ConnectionsManager.getInstance().connectPortalServer(mMolServerInfo) != 0) {
                    // The failure is reported on the UI thread because onFail changes views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFail(3);
                        }
                    });
                }
            }
        });
        connectThread.start();
        return true;
    }

    /**
     * Called from the login dialog with the entered credentials, on the caller's thread. The
     * notify listener is still registered from connectPortalInternal, so the reply goes through
     * the same notification handlers.
     */
    private void reconnectPortal(String userId, String passWord) {
        Clog.r(TAG, "reconnectPortal");
        mState = STATE_PREPARE;

        if (ConnectionsManager.getInstance().reconnectPortalServer(mMolServerInfo, userId, passWord) != 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFail(3);
                }
            });
        }
    }

    /**
     * Gets the playlist into a local file and passes it to handleUrlSaved through
     * MSG_START_DOWNLOAD_PLAYLIST. An http(s) URL is downloaded to the temp path, an existing
     * local file is copied there, and a local path that no longer exists falls back to the copy
     * stored for this id.
     */
    private void startDownloadPlaylist() {
        final String urlPath = mMolServerInfo.getUrl();
        Clog.r(TAG, "startDownloadPlaylist");

        int saveIndex = mMolServerInfo.getId();

        // Same pattern as connectPortal: an id of -1 inserts a new row, and -1 from the insert
        // fails with code 5.
        if (saveIndex == -1) {
            saveIndex = insertDBPlaylistServerInfo();
            if (saveIndex == -1) {
                mMolServerInfo = null;
                onFail(5);
                return;
            }
        } else {
            String expiredTime = mMolServerInfo.getExpiredTime();
            String parentalPw = mMolServerInfo.getPincode();
            if (!updateDBPlaylistServiceInfo(expiredTime, parentalPw)) {
                mMolServerInfo = MOLTvManager.getInstance().molGetServerInfo(saveIndex);
                onFail(5);
                return;
            }
        }

        // Checked only after the database step, so an empty URL still leaves a stored row.
        if (TextUtils.isEmpty(urlPath)) {
            onFail(3);
            return;
        }

        mMolServerInfo.setId(saveIndex);

        // Progress restarts at 0 and rises by 1% every 6 seconds until the first notification
        // stops it; for example, a 30-second download ends near 5%.
        mProgressCnt = 0;
        updateProgress(mProgressCnt);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 6000);

        try {
            Clog.r(TAG, "startDownloadPlaylist dbId = " + saveIndex);
            Clog.r(TAG, "startDownloadPlaylist url = " + urlPath);

            if (urlPath.startsWith("http://") || urlPath.startsWith("https://")) {
                final File pFile = new File(BaseDataPath.get().getPlaylistTempSavePath());
                if (pFile.exists()) {
                    pFile.delete();
                }

                // This fragment is the listener: success posts the saved path, failure posts code
                // 11 and cancel posts code 1.
                mOkDownloadManager = new OkDownloadManager(urlPath, BaseDataPath.get().getPlaylistTempSavePath());
                mOkDownloadManager.startDownload(ConnectProgressFragment.this, true, 60000, 60000);
            } else {
                // Anything that is not an http(s) URL is treated as a path to a local file.
                String savePath = urlPath;
                File orgPlaylistFile = new File(savePath);
                // If the given path is gone, the copy stored for this id is used directly without
                // copying; if that is gone too, the attempt fails with code 3.
                if (!orgPlaylistFile.exists()) {
                    savePath = ConnectionsConstant.getPlaylistSavePath(saveIndex);
                    Clog.r(TAG, "startDownloadPlaylist savePath = " + savePath);

                    orgPlaylistFile = new File(savePath);
                    if (!orgPlaylistFile.exists()) {
                        onFail(3);
                        return;
                    }
                } else {
                    Clog.r(TAG, "startDownloadPlaylist org file copy start");

                    // An existing source file is copied to the temp path and the copy is opened to
                    // all users, so the scan and cleanup work on the copy and leave the source as
                    // it was.
                    savePath = BaseDataPath.get().getPlaylistTempSavePath();
                    File f = new File(savePath);
                    if (f.exists()) {
                        f.delete();
                    }
                    FileUtils.copy(urlPath, savePath);

                    orgPlaylistFile = new File(savePath);
                    orgPlaylistFile.setReadable(true, false);
                    orgPlaylistFile.setWritable(true, false);
                    orgPlaylistFile.setExecutable(true, false);

                    Clog.r(TAG, "startDownloadPlaylist org file copy end");
                }
                Clog.r(TAG, "startDownloadPlaylist final path:" + savePath);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_START_DOWNLOAD_PLAYLIST, savePath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(0);
        }
    }

    /**
     * Returns the new row id, or -1, which the caller treats as failure.
     * updateDBPlaylistServiceInfo writes the same fields for an existing row.
     */
    private int insertDBPlaylistServerInfo() {
        String nickName = mMolServerInfo.getName();
        String playlistUrl = mMolServerInfo.getUrl();
        String playlistVodUrl = mMolServerInfo.getPlaylistVodUrl();
        String playlistEpgUrl = mMolServerInfo.getPlaylistEpgUrl();
        String parentalPw = mMolServerInfo.getPincode();
        String expiredTime = mMolServerInfo.getExpiredTime();

        int epgOffsetValue = mMolServerInfo.getEpgOffset();
        String groupChannel = mMolServerInfo.getGroupChannelNumber();
        Clog.r(TAG, "insertDBPlaylistServerInfo nickName:" + nickName);
        Clog.r(TAG, "insertDBPlaylistServerInfo epgOffsetValue:" + epgOffsetValue
                + ", groupChannel" + groupChannel);
        Clog.d(TAG, "insertDBPlaylistServerInfo url:" + playlistUrl
                + ", vodUrl:" + playlistVodUrl + ", epgUrl:" + playlistEpgUrl);

        return MOLTvManager.getInstance().molAddPlaylistServer(nickName, playlistUrl, playlistVodUrl, playlistEpgUrl,
                expiredTime, parentalPw, epgOffsetValue, groupChannel);
    }

    /**
     * Like the portal version, it changes expiry and pincode on the in-memory info before the
     * write, and returns false for an id of -1.
     */
    private boolean updateDBPlaylistServiceInfo(String expTime, String parentalPw) {
        int dbId = mMolServerInfo.getId();

        if (dbId == -1) {
            Clog.r(TAG, "updateDBPlaylistServiceInfo error dbId = " + dbId);
            return false;
        }
        String nickName = mMolServerInfo.getName();
        String url = mMolServerInfo.getUrl();
        String vodUrl = mMolServerInfo.getPlaylistVodUrl();
        String epgUrl = mMolServerInfo.getPlaylistEpgUrl();
        int epgOffsetValue = mMolServerInfo.getEpgOffset();
        String groupChannel = mMolServerInfo.getGroupChannelNumber();
        Clog.r(TAG, "updateDBPlaylistServiceInfo nickName:" + nickName);
        Clog.r(TAG, "updateDBPlaylistServiceInfo epgOffsetValue:" + epgOffsetValue
                + ", groupChannel" + groupChannel);
        Clog.d(TAG, "updateDBPlaylistServiceInfo url:" + url
                + ", vodUrl:" + vodUrl + ", epgUrl:" + epgUrl);

        mMolServerInfo.setExpiredTime(expTime);
        mMolServerInfo.setPincode(parentalPw);
        return MOLTvManager.getInstance().molUpdatePlaylistServer(dbId, nickName, url, vodUrl,
                epgUrl, expTime, parentalPw, epgOffsetValue, groupChannel);
    }

    /**
     * Runs on the handler for both the downloaded and the local file; a missing file fails with
     * code 4. Setting mServerType to 10 here makes the completion thread take the playlist branch.
     */
    private void handleUrlSaved(String savedPath) {
        Clog.r(TAG, "handleUrlSaved");

        File pFile = new File(savedPath);
        if (!pFile.exists()) {
            onFail(4);
            return;
        }
        pFile.setExecutable(true, false);
        pFile.setReadable(true, false);
        pFile.setWritable(true, false);

        mServerType = 10;
        connectPlaylistServer(mMolServerInfo.getId(), savedPath);
    }

    /**
     * mState becomes STATE_PREPARE before any check, which ends the download-stop case in
     * disconnect. If starting the scan returns false, the listener is removed and the attempt
     * fails with code 10; an exception only returns false.
     */
    private boolean connectPlaylistServer(int dbId, String url) {
        try {
            mState = STATE_PREPARE;

            if (TextUtils.isEmpty(url)) {
                Clog.r(TAG, "connectLiveServer url is empty");
                onFail(3);
                return false;
            }

            MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
            if (!ConnectionsManager.getInstance().connectPlaylistServer(mMolServerInfo, url)) {
                Clog.r(TAG, "Playlist data scan error");
                MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
                onFail(10);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A playlist scan finishes here. The stored expiry is kept, and 108 is used when the bundle
     * has no sat_index.
     */
    private void handleNotifyScanEnd(Bundle msg) {
        int satIndex = msg.getInt("sat_index", 108);
        String expTime = mMolServerInfo.getExpiredTime();
        complete(satIndex, expTime);
    }

    /**
     * Runs on every 6-second tick: below the limit it adds 1%, and only a count above 100 fails
     * with code 12.
     */
    private void handleConnectTimeout() {
        if (mProgressCnt > CONNECT_TIMEOUT) {
            onFail(12);
        } else {
            mProgressCnt++;
            updateProgress(mProgressCnt);
        }
    }

    /**
     * If another server is connected (dbId is not -1), it is disconnected first and the connect
     * waits 3 seconds through MSG_DISCONNECT_TIMEOUT; otherwise the connect starts at once.
     */
    private void handleNetworkConnected() {
        mState = STATE_NETWORK_CHECK;
        if (ConnectionsManager.getInstance().getDbId() != -1) {
            ConnectionsManager.getInstance().disconnectServer();
            mHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_TIMEOUT, 3000);
            return;
        }
        prepareConnect();
    }

    /**
     * Portals connect directly. A playlist not yet stored whose URL has the get.php form with
     * username and password is offered as a portal instead, while stored playlists and other URLs
     * go straight to the download.
     */
    private void prepareConnect() {
        if (mMolServerInfo.getType() == MolServerInfo.TYPE_PORTAL) {
            connectPortal();
        } else if (mMolServerInfo.getType() == MolServerInfo.TYPE_PLAYLIST) {
            if (mMolServerInfo.getId() == -1) {
                String savePath = mMolServerInfo.getUrl();
                Map<String, String> xcLoginInfo = getXtreamCodeFormatInfo(savePath);
                // The map always has exactly three entries when it is non-null, so this test acts
                // only as a null check.
                if (xcLoginInfo != null && xcLoginInfo.size() == 3) {
                    showConvertPlaylistToPortalDialog(xcLoginInfo);
                    return;
                }
            }
            startDownloadPlaylist();
        }
    }

    /**
     * Nothing happens when no listener is set. Status 4098 fails with code 9, and every other
     * status is forwarded. Statuses 101 to 104 set the base progress to (status − 100) × 2.5,
     * truncated: 101→2, 102→5, 103→7, 104→10.
     */
    private void handleNotifyInfoConnectStatus(Bundle msg) {
        int dbId = msg.getInt("db_id");
        int connectStatus = msg.getInt("connect_status");
        if (mConnectResultListener != null) {
            if (connectStatus == 4098) {
                onFail(9);
            } else {
                mConnectResultListener.onConnectStatus(mMolServerInfo, connectStatus);
                if (connectStatus >= 101 && connectStatus <= 104) {
                    int satusCport = (connectStatus - 100);
                    mProgressCnt = (int) (satusCport * 2.5f);
                    Clog.r(TAG, "NOTIFYMSG_OTT_INFO_ConnectStatus mProgressCnt = " + mProgressCnt);
                    updateProgress(mProgressCnt);
                }
            }
        }
    }

    /**
     * Maps the service error to a fail code and an optional message; any error code other than the
     * two handled below fails with code 7.
     */
    private void handleNotifyErrorServerConnect(Bundle msg) {
        int dbId = msg.getInt("db_id");
        int errCode = msg.getInt("error_query_code");
        int connectStatus = msg.getInt("connect_status");
        int failCode = 7;
        String failMessage = null;
        Clog.r(TAG, "NOTIFYMSG_OTT_ERROR_ServerConnect" + " dbId:" + dbId
                + ", errorQueryCode:" + errCode + ", connectStatus" + connectStatus);

        // Error 57348 carries an account status and a message. The message is trimmed and each
        // <br> becomes a newline before it is used.
        if (errCode == 57348) {
            String status = msg.getString("status");
            String expTimeMsg = null;
            String expTimeMessage = msg.getString("message");
            Clog.r(TAG, "NOTIFYMSG_OTT_ERROR_ServerConnect" + " status:" + status
                    + ", message:" + expTimeMessage);
            if (!TextUtils.isEmpty(expTimeMessage)) {
                expTimeMessage = expTimeMessage.trim();
                expTimeMessage = expTimeMessage.replaceAll("<br>", "\n");
            }

            if (!TextUtils.isEmpty(status)) {
                if (status.equals("Blocked")) {
                    failCode = 7;
                    failMessage = getString(R.string.connect_err_block_or_expired, status);
                } else if (status.equals("Expired")) {
                    failCode = 7;
                    failMessage = getString(R.string.connect_err_block_or_expired, status);
                    String savedPW = mMolServerInfo.getPincode();
                    if (!TextUtils.isEmpty(expTimeMessage)) {
                        // A digits-only message is read as seconds and shown in the user's date
                        // format. If formatting throws anything other than NumberFormatException,
                        // it is retried once with MM-dd-yyyy, and a second failure drops the date.
                        if (TextUtils.isDigitsOnly(expTimeMessage)) {
                            try {
                                long expTimetmp = Long.parseLong(expTimeMessage) * 1000;
                                String format = TimeUtils.getDateFormat(getActivity());
                                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                                Date expDate = new Date(expTimetmp);
                                expTimeMsg = getString(R.string.connections_expired)
                                        + ": " + dateFormat.format(expDate);
                            } catch (NumberFormatException e) {
                                expTimeMsg = null;
                                e.printStackTrace();
                            } catch (Exception e) {
                                try {
                                    long expTimetmp = Long.parseLong(expTimeMessage) * 1000;
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                                    Date expDate = new Date(expTimetmp);
                                    expTimeMsg = getString(R.string.connections_expired)
                                            + ": " + dateFormat.format(expDate);
                                } catch (Exception tempE) {
                                    expTimeMsg = null;
                                    tempE.printStackTrace();
                                }
                            }
                        } else {
                            expTimeMsg = expTimeMessage;
                        }
                    } else {
                        expTimeMsg = null;
                    }

                    // The stored expiry always contains EXPIRED. A message that already contains
                    // it is stored unchanged, for example "Account EXPIRED"; any other message is
                    // prefixed, so "soon" becomes "EXPIRED: soon"; with no message only EXPIRED is
                    // stored. The message is also appended to the fail text.
                    String savedExpTime = "EXPIRED";
                    if (!TextUtils.isEmpty(expTimeMsg)) {
                        if (expTimeMsg.contains("EXPIRED")) {
                            savedExpTime = expTimeMsg;
                        } else {
                            savedExpTime = "EXPIRED: " + expTimeMsg;
                        }
                        expTimeMsg = failMessage + "\n" + expTimeMsg;
                        failMessage = expTimeMsg;
                    }
                    updateDBPortalServiceInfo(savedExpTime, savedPW);
                } else if (status.equals("Mismatched")) {
                    // Mismatched, Banned and Disabled each get their own code from 102 to 104 and
                    // no message, so the listener chooses the text.
                    failCode = 102;
                    failMessage = null;
                } else if (status.equals("Banned")) {
                    failCode = 103;
                    failMessage = null;
                } else if (status.equals("Disabled")) {
                    failCode = 104;
                    failMessage = null;
                } else {
                    // Any other status, like a missing status below, fails with code 7 and the
                    // generic text, followed by the server's message if there is one.
                    failCode = 7;
                    failMessage = getString(R.string.connect_err_unknown_block_or_expired);
                    if (!TextUtils.isEmpty(expTimeMessage)) {
                        failMessage = failMessage + "\n" + expTimeMessage;
                    }
                }
            } else {
                failCode = 7;
                failMessage = getString(R.string.connect_err_unknown_block_or_expired);
                if (!TextUtils.isEmpty(expTimeMessage)) {
                    failMessage = failMessage + "\n" + expTimeMessage;
                }
            }

            if (!TextUtils.isEmpty(failMessage)) {
                onFail(failCode, failMessage);
            } else {
                onFail(failCode);
            }
            return;

        } else if (errCode == 57345) {
            int respCode = msg.getInt("resp_code");
            int respCurlCode = msg.getInt("curl_code");
            Clog.r(TAG, "T_QUERY_OTT_Reply_ERR_SERVER_ADDR respCode = "
                    + respCode + ", curlCode:" + respCurlCode);

            if ((respCode >= 400 && respCode < 500) || (respCode >= 500 && respCode < 600)) {
                failCode = respCode;
            } else {
                if (respCurlCode == 7) {
                    failCode = 100;
                }
            }
            onFail(failCode);
            return;
        }

        onFail(7);
    }

    /**
     * Service progress from 0 to 100 is scaled to 80% and added to the base from the connect
     * status. For example, base 10 with progress 50 gives 10 + 40 = 50, and with that base,
     * progress 100 gives 90, so 99 and 100 come from the later notifications.
     */
    private void handleNotifyInfoConnectProgress(Bundle msg) {
        int dbId = msg.getInt("db_id");
        int progress = msg.getInt("progress");
        int rateProgress = (int) (progress * 0.8f);

        int totalProgress = mProgressCnt + rateProgress;

        Clog.r(TAG, "NOTIFYMSG_OTT_INFO_ConnectProgress " + totalProgress);
        updateProgress(totalProgress);
    }

    /**
     * The login dialog that is currently shown; its dismiss listener clears it.
     */
    private ConnectReqLoginDialog mLoginDialog = null;

    /**
     * Any open login dialog is closed first. Only one prompt is allowed: the first request shows
     * the dialog and the next one fails with code 8. OK reconnects with the entered credentials,
     * and Cancel fails with code 8.
     */
    private void handleNotifyReqLogin() {
        if (mLoginDialog != null) {
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }

        if (mReqLoginRetry == 1) {
            onFail(8);
            return;
        } else {
            mReqLoginRetry += 1;
        }

        ConnectReqLoginDialog dialog = new ConnectReqLoginDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("mol_server_info", mMolServerInfo);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "ConnectReqLoginDialog");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mLoginDialog = null;
            }
        });

        dialog.setCallbackListener(new ConnectReqLoginDialog.ConnectReqLoginCallback() {
            @Override
            public void onClickOk(String userId, String passWord) {
                reconnectPortal(userId, passWord);
                mLoginDialog.dismiss();
            }

            @Override
            public void onClickCancel() {
                mLoginDialog.dismiss();
                onFail(8);
            }
        });
        mLoginDialog = dialog;
    }

    /**
     * Stores the server profile for the completion thread; nothing is connected here. Non-empty
     * strings are trimmed, and decode_cnt defaults to 1.
     */
    private void handleNotifyInfoServerProfile(Bundle msg) {
        int dbId = msg.getInt("db_id");
        int serverType = msg.getInt("server_type");
        int isFileVod = msg.getInt("file_vod");
        int tvSeries = msg.getInt("tv_series");
        int maxConnection = msg.getInt("decode_cnt", 1);

        String vodPath = msg.getString("vod_path");
        String profilePath = msg.getString("file_path");
        String lastServerUrl = msg.getString("last_server_url");

        mServerType = serverType;
        mIsFileVod = isFileVod;
        mTvSeries = tvSeries;
        mMaxConnection = maxConnection;
        if (!TextUtils.isEmpty(vodPath)) {
            vodPath = vodPath.trim();
        }
        mVodPath = vodPath;

        if (!TextUtils.isEmpty(profilePath)) {
            profilePath = profilePath.trim();
        }
        mProfilePath = profilePath;

        if (!TextUtils.isEmpty(lastServerUrl)) {
            lastServerUrl = lastServerUrl.trim();
        }
        mLastServerUrl = lastServerUrl;

        // Type 0 gets two connections when SysPropertyUtils.isFalconModel() is true, overriding
        // decode_cnt.
        if (mServerType == 0) {
            if (SysPropertyUtils.isFalconModel()) {
                mMaxConnection = 2;
            }
        }

        Clog.r(TAG, "NOTIFYMSG_OTT_INFO_ServerProfile server type = " + mServerType +
                ", is file vod = " + mIsFileVod +
                ", tv series = " + mTvSeries +
                ", max connection = " + mMaxConnection +
                ", vod path = " + mVodPath +
                ", profile path = " + mProfilePath +
                ", last server url = " + mLastServerUrl);
    }

    /**
     * Live channels have arrived: progress jumps to 99, the group index is kept for completion,
     * and a subscription request tagged with this fragment's hashCode is sent. Its reply, success
     * or error, leads to complete().
     */
    private void handleNotifyInfoLiveChannel(Bundle msg) {
        int dbId = msg.getInt("db_id");
        int satIndex = msg.getInt("ip_sat_index");

        Clog.r(TAG, "NOTIFYMSG_OTT_INFO_LiveChannel" + " dbId:" + dbId + ", satIndex:" + satIndex);
        updateProgress(99);
        mSatIndex = satIndex;
        int hashCode = mInstance.hashCode();
        MOLTvManager.getInstance().appOttGetSubscription(dbId, hashCode);
    }

    /**
     * Builds the expiry text passed to complete(). An empty or "null" date becomes Unlimited,
     * digits are read as seconds and formatted in the user's date format, and an expired status is
     * put in front, so status Expired with no date gives "Expired: Unlimited".
     */
    private void handleNotifyInfoSubscription(Bundle msg) {
        int dbId = msg.getInt("db_id");
        int session = msg.getInt("session");
        String expTimeMsg = null;

        String status = msg.getString("status");
        String expDate = msg.getString("expire_date");
        Clog.r(TAG, "NOTIFYMSG_OTT_INFO_Subscription status = " + status + ", expireDate" + expDate);

        if (!TextUtils.isEmpty(status)) {
            if (status.equalsIgnoreCase("Expired")) {
                expTimeMsg = "Expired";
            } else {
                expTimeMsg = null;
            }
        } else {
            expTimeMsg = null;
        }

        if (TextUtils.isEmpty(expDate)
                || expDate.equalsIgnoreCase("null")) {
            expDate = "Unlimited";
        } else {
            if (TextUtils.isDigitsOnly(expDate)) {
                String format = TimeUtils.getDateFormat(getActivity());
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                try {
                    long timeMillis = Long.parseLong(expDate) * 1000;
                    Date date = new Date(timeMillis);
                    expDate = dateFormat.format(date);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // When formatting throws something other than NumberFormatException, it is
                    // tried once more. If that try succeeds the date is dropped and later becomes
                    // Unlimited; if it fails the raw digits are kept.
                    try {
                        long timeMillis = Long.parseLong(expDate) * 1000;
                        Date date = new Date(timeMillis);
                        dateFormat.format(date);
                        expDate = null;
                    } catch (Exception tempE) {
                        // Keep the raw value.
                    }
                }
            }
        }

        Clog.r(TAG, "NOTIFYMSG_OTT_INFO_Subscription statusMsg = " + expTimeMsg + ", timeMsg:" + expDate);

        if (!TextUtils.isEmpty(expTimeMsg)) {
            // The prefix uses the status exactly as received, because the expired check above
            // ignores case.
            expDate = status + ": " + expDate;
        }

        // A date that is blank after trimming is stored as Unlimited.
        if (!TextUtils.isEmpty(expDate)) {
            expDate = expDate.trim();
            if (TextUtils.isEmpty(expDate)) {
                expDate = "Unlimited";
            }
        } else {
            expDate = "Unlimited";
        }
        Clog.r(TAG, "NOTIFYMSG_OTT_INFO_Subscription expire time = " + expDate);

        // VOD filters are cleared before completion starts the VOD manager for this server.
        VodManager.get().clearLatestFilters();
        complete(mSatIndex, expDate);
    }

    /**
     * A failed channel list does not stop the connect. Progress goes to 99, the group count is
     * marked -1 and the subscription is still requested, so completion follows as on success; the
     * completion thread later overwrites the count.
     */
    private void handleNotifyInfoLiveChannelList(Bundle msg) {
        int dbId = msg.getInt("db_id", -1);
        int session = msg.getInt("session", -1);
        int errCode = msg.getInt("error_query_code");
        Clog.r(TAG, "NOTIFYMSG_OTT_ERROR_LiveGroupList dbId = " + dbId + ", session:" + session + ", error:" + errCode);

        updateProgress(99);
        mLiveGroupCount = -1;
        int hashCode = mInstance.hashCode();
        MOLTvManager.getInstance().appOttGetSubscription(dbId, hashCode);
    }

    /**
     * Handled the same way as a failed channel list: the attempt continues to the subscription
     * request and completion.
     */
    private void handleNotifyErrorLiveGroupList(Bundle msg) {
        int dbId = msg.getInt("db_id", -1);
        int session = msg.getInt("session", -1);
        int errCode = msg.getInt("error_query_code");
        Clog.r(TAG, "NOTIFYMSG_OTT_ERROR_LiveGroupList dbId = " + dbId + ", session:" + session + ", error:" + errCode);

        updateProgress(99);
        mLiveGroupCount = -1;
        int hashCode = mInstance.hashCode();
        MOLTvManager.getInstance().appOttGetSubscription(dbId, hashCode);
    }

    /**
     * A failed subscription request still completes, keeping the stored expiry.
     */
    private void handleNotifyErrorSubscription() {
        Clog.r(TAG, "NOTIFYMSG_OTT_ERROR_Subscription");

        int percent = 100;
        updateProgress(percent);
        complete(mSatIndex, mMolServerInfo.getExpiredTime());
    }

    private void showLoadingBar() {
        mLoadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingBar() {
        mLoadingBar.setVisibility(View.GONE);
    }

    /**
     * With a network available, the connect starts 300 ms later. Without one, the fragment waits
     * for NetworkStatusManager callbacks, and the wait panel and its 30-second retries start only
     * when onResponseNetworkState reports no internet.
     */
    private void checkNetwork() {
        boolean isConnect = NetworkStatusManager.isNetworkAvailable(getActivity());
        Clog.r(TAG, "checkNetwork isConnect = " + isConnect);

        if (isConnect) {
            mState = STATE_NETWORK_CHECK;
            mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 300);
        } else {
            mState = STATE_IDLE;
            mNetworkStatusManager.setOnNetworkListener(mNetworkListener);
        }
    }

    /**
     * Fills an empty reserve3 from the preference: 0 stores "off" and 1 stores "on". Any other
     * value, including the default 100, leaves reserve3 empty and writes nothing, and a reserve3
     * that is already set is never overwritten.
     */
    private void restoreCatchupInGrid(MolServerInfo molServerInfo) {
        Clog.r(TAG, "restoreCatchupInGrid");
        if (molServerInfo == null) {
            return;
        }

        String reserve3 = molServerInfo.getReserve3();
        if (TextUtils.isEmpty(reserve3) == false) {
            return;
        }

        int catchupInGrid = PrefManager.getInstance().getInt("pref_settings_request_catchup_in_grid", 100);
        Clog.r(TAG, "restoreCatchupInGrid catchupInGrid:" + catchupInGrid);

        if (catchupInGrid == 0 || catchupInGrid == 1) {
            if (catchupInGrid == 0) {
                reserve3 = "off";
            } else if (catchupInGrid == 1) {
                reserve3 = "on";
            }

            molServerInfo.setReserve3(reserve3);
            Clog.r(TAG, "restoreCatchupInGrid r3:" + molServerInfo.getReserve3());
            ConnectionsManager.getInstance().updateReserved(molServerInfo, null);
        }
    }

    /**
     * Both callbacks treat Ethernet or Wi-Fi with internet as ready. The counter resets, the panel
     * hides, the listener is detached and a connect is queued 300 ms later; detaching prevents
     * later network changes from queueing a second connect.
     */
    private OnNetworkListener mNetworkListener = new OnNetworkListener() {
        @Override
        public void onNetworkChanged(NetworkState networkState, InternetState internetState, int rssi) {
            Clog.r(TAG, "onNetworkChanged networkState:" + networkState
                    + ", internetState:" + internetState + ", wifiStrength:" + rssi);

            if ((networkState == NetworkState.ETHERNET_CONNECTED
                    || networkState == NetworkState.WIFI_CONNECTED)
                    && internetState == InternetState.CONNECTED) {
                // A running wait timer is removed so that it cannot fail the attempt after the
                // network has returned.
                if (mHandler.hasMessages(MSG_NETWORK_CHECK_TIMEOUT)) {
                    mHandler.removeMessages(MSG_NETWORK_CHECK_TIMEOUT);
                }
                mNetworkCheckCount = 1;
                mWaitNetworkContainer.setVisibility(View.GONE);
                mNetworkStatusManager.setOnNetworkListener(null);
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 300);
            }
        }

        @Override
        public void onRssiChanged(int rssi) {

        }

        @Override
        public void onResponseNetworkState(NetworkState networkState, InternetState internetState, int rssi) {
            Clog.r(TAG, "onResponseNetworkState networkState = " + networkState
                    + ", internetState:" + internetState + ", wifiStrength:" + rssi);

            if ((networkState == NetworkState.ETHERNET_CONNECTED
                    || networkState == NetworkState.WIFI_CONNECTED)
                    && internetState == InternetState.CONNECTED) {
                mNetworkCheckCount = 1;
                mWaitNetworkContainer.setVisibility(View.GONE);
                mNetworkStatusManager.setOnNetworkListener(null);
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 300);
            } else {
                mWaitNetworkContainer.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHECK_TIMEOUT, NETWORK_CONNECT_TIMEOUT_MS);
            }
        }
    };

    /**
     * Returns the URL's scheme and authority plus username and password when the URL contains
     * get.php, has a scheme starting with http and has both query values non-empty; the path and
     * other parameters are dropped. Otherwise, or when parsing throws, for example because there
     * is no scheme, it returns null.
     */
    private Map<String, String> getXtreamCodeFormatInfo(String url) {
        Clog.r(TAG, "getXtreamCodeFormatInfo");

        Map<String, String> xcLoginInfo = null;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String username = uri.getQueryParameter("username");
            String password = uri.getQueryParameter("password");

            if (url.contains("get.php")
                    && scheme.startsWith("http")
                    && !(TextUtils.isEmpty(username) || TextUtils.isEmpty(password))) {
                String orgUrl = String.format(Locale.US, "%s://%s", uri.getScheme(), uri.getAuthority());
                Clog.d(TAG, "getXtreamCodeFormatInfo orgUrl:" + orgUrl);
                Clog.d(TAG, "getXtreamCodeFormatInfo username:" + username);

                xcLoginInfo = new HashMap<>();
                xcLoginInfo.put("url", orgUrl);
                xcLoginInfo.put("username", username);
                xcLoginInfo.put("password", password);
            }
        } catch (Exception e) {
            Clog.e(TAG, "getXtreamCodeFormatInfo url error:" + url);
            e.printStackTrace();
        }
        return xcLoginInfo;
    }

    /**
     * The top button (which 0) converts to a portal unless 10 or more type-0 servers already
     * exist, in which case it fails with code 13; the other button keeps the playlist and
     * downloads it. mDialog holds the dialog until it is dismissed.
     */
    private void showConvertPlaylistToPortalDialog(final Map<String, String> xcLoginInfo) {
        final String url = xcLoginInfo.get("url");
        final String username = xcLoginInfo.get("username");
        final String password = xcLoginInfo.get("password");
        Clog.d(TAG, "showConvertPlaylistToPortalDialog url:" + url);
        Clog.d(TAG, "showConvertPlaylistToPortalDialog username:" + username);

        String title = getString(R.string.choose_connection_title);
        String contentMsg = getString(R.string.choose_connection_message);
        String topBtnText = getString(R.string.choose_connection_portal_btn);
        String bottomBtnText = getString(R.string.choose_connection_playlist_btn);

        TwoButtonDialog dialog = new TwoButtonDialog(title, contentMsg, null,
                topBtnText, bottomBtnText, 1,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int which) {
                        if (which == 0) {
                            int dbCount = MOLTvManager.getInstance().molGetServerCountWithType(0);
                            if (dbCount >= 10) {
                                onFail(13);
                                return;
                            }
                            convertPlaylistToPortal(url, username, password);
                        } else {
                            startDownloadPlaylist();
                        }
                    }
                });
        dialog.showDialog(getFragmentManager(), "TwoButtonDialog", getActivity());
        dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_info, null));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        mDialog = dialog;
    }

    /**
     * Replaces the playlist info with new portal info that has id -1, the login taken from the URL
     * and the user's settings, then connects it, so connectPortal inserts a new row and the
     * playlist itself is never stored.
     */
    private void convertPlaylistToPortal(String url, String username, String password) {
        MolServerInfo xcPortalInfo;
        String nickName = mMolServerInfo.getName();

        xcPortalInfo = new MolServerInfo();
        xcPortalInfo.setId(-1);
        xcPortalInfo.setName(nickName);
        xcPortalInfo.setUrl(url);
        xcPortalInfo.setUserId(username);
        xcPortalInfo.setPassword(password);

        // The converted portal always uses UTC as its EPG mode and needs no login prompt, because
        // the credentials are already set.
        xcPortalInfo.setEpgMode("UTC");
        xcPortalInfo.setEpgOffset(mMolServerInfo.getEpgOffset());
        xcPortalInfo.setGroupChannelNumber(mMolServerInfo.getGroupChannelNumber());
        xcPortalInfo.setPincode(mMolServerInfo.getPincode());
        xcPortalInfo.setExpiredTime(mMolServerInfo.getExpiredTime());

        xcPortalInfo.setReserve1(mMolServerInfo.getReserve1());
        xcPortalInfo.setReserve2(mMolServerInfo.getReserve2());
        xcPortalInfo.setReserve3(mMolServerInfo.getReserve3());
        xcPortalInfo.setReserve4(mMolServerInfo.getReserve4());
        xcPortalInfo.setReserve5(mMolServerInfo.getReserve5());

        xcPortalInfo.setLoginRequired(false);
        mMolServerInfo = xcPortalInfo;
        connectPortal();
    }

    // ===========================================================
    // Interface Methods
    // ===========================================================
    @Override
    public void onDownloadStart(String url, long totalSize) {
        Clog.d(TAG, "onDownloadStart url = " + url);
        Clog.r(TAG, "onDownloadStart totalSize = " + totalSize);
    }

    /**
     * Only a download of the current server URL continues; a download of any other URL is ignored
     * and leaves the attempt waiting. The saved path goes to the handler as
     * MSG_START_DOWNLOAD_PLAYLIST.
     */
    @Override
    public void onDownloadSuccess(String url, String path) {
        Clog.d(TAG, "onDownloadSuccess urlPath = " + url);
        Clog.r(TAG, "onDownloadSuccess saveFilePath = " + path);
        mOkDownloadManager = null;

        if (url.equals(mMolServerInfo.getUrl())) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START_DOWNLOAD_PLAYLIST, path));
        }
    }

    @Override
    public void onDownloadFail(String url, String path, int error) {
        Clog.r(TAG, "onDownloadFail urlPath = " + url);
        Clog.r(TAG, "onDownloadFail saveFilePath = " + path);
        Clog.r(TAG, "onDownloadFail errorCode = " + error);
        mOkDownloadManager = null;
        // Reports code 11 through the handler so that onFail runs on its looper.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_OK_HTTP_SUCCESS, 11, -1));
    }

    @Override
    public void onDownloadCancel(String url) {
        Clog.r(TAG, "onDownloadCancel");
        Clog.d(TAG, "onDownloadCancel urlPath = " + url);
        // A cancelled download reports code 1, the same code as a user cancel, and
        // mOkDownloadManager is kept.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_OK_HTTP_CLEAR, 1, -1));
    }

    public void onDownloadEtcInfo(Bundle data) {

    }

    @Override
    public void onDownloadProgress(String url, long totalSize, long downloadSize) {

    }
}
