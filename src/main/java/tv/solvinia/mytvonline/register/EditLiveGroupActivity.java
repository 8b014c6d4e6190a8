/*
 * Builds a TV-style guided-step screen where the user picks which live, VOD or TV-series groups
 * are shown. The activity fills static guidance and button strings and a static reference to
 * itself, which every nested fragment reads, then adds a menu fragment as root. Choosing a menu
 * entry pushes the live or the VOD editor. Each editor loads its group list asynchronously behind
 * a loading overlay with a 60-second timeout and turns the groups into checkbox actions headed by
 * a "select all" box. On OK it writes only the groups whose checked state differs from the loaded
 * hidden flag, then pops back. Before writing, the live editor can push a confirmation fragment
 * listing favourite channels in groups about to be hidden; that fragment reports the choice
 * through a shared static result.
 */
package tv.solvinia.mytvonline.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.constant.BaseDataPath;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ServerRefresher;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.FileUtils;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.model.LastChannelInfo;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodDataListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.db.VodProvider;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.service.VodDataReqType;
import tv.solvinia.mytvonline.vod.service.VodResData;
import tv.solvinia.netlib.OkDownloadListener;
import tv.solvinia.netlib.OkDownloadManager;

/**
 * Hosts the guided-step fragments. Keys are offered first to the topmost step, so an editor can
 * swallow input while its overlay is up.
 */
public class EditLiveGroupActivity extends BaseActivity {
    /**
     * Set in onCreate and used by every nested fragment as the Context for action builders,
     * inflaters and toasts. Because it is static, the most recently created activity is the one
     * they all use.
     */
    private static Activity mInstance;
    /**
     * The guidance and button texts are static so the static nested fragment classes can read them
     * without holding the activity. init or initDefault fills them before the first fragment is
     * added.
     */
    private static String mTitle;
    private static String mContent;
    private static String mBreadcrumb;
    /**
     * Only initDefault assigns this (-1); init leaves it unchanged. It is only logged: every
     * Guidance built here passes a null icon.
     */
    private static int mIconResId;
    private static String mBtn1Name;
    private static String mBtn2Name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before init and before the root fragment is built, because the fragments'
        // builders and inflaters read it.
        mInstance = this;

        // Only on a fresh start. On recreation the fragment manager restores the guided-step stack
        // itself, and adding the root again would place a second menu on top of it.
        if (savedInstanceState == null) {
            init(getIntent());
            buildChildFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before super. Whether super pops a pushed step or finishes the
        // activity, a caller that receives the result sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Clog.d("EditLiveGroupActivity", "dispatchKeyEvent event key = " + event.getKeyCode());
        // If the topmost guided step implements IDispatchKeyEvent and returns true, the key is
        // consumed here. Both editors use this to block every key while their loading overlay is
        // visible.
        final GuidedStepSupportFragment fragment =
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager());
        if (fragment != null && fragment instanceof IDispatchKeyEvent) {
            if (((IDispatchKeyEvent) fragment).dispatchKeyEvent(event)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Fallback when there is no intent: empty guidance texts and -1 icon, with the usual OK and
     * Cancel labels.
     */
    private void initDefault() {
        mTitle = "";
        mContent = "";
        mBreadcrumb = "";
        mIconResId = -1;
        mBtn1Name = getString(R.string.ok);
        mBtn2Name = getString(R.string.cancel);
    }

    /**
     * The intent is only checked for null; no extras are read, and all texts come from string
     * resources.
     */
    private void init(final Intent intent) {
        if (intent == null) {
            initDefault();
            return;
        }

        mTitle = getString(R.string.edit_live_group_title);
        mContent = getString(R.string.edit_live_group_content);
        mBreadcrumb = getString(R.string.edit_live_group_breadcrumb);
        mBtn1Name = getString(R.string.ok);
        mBtn2Name = getString(R.string.cancel);

        Clog.r("EditLiveGroupActivity", "init mTitle = " + mTitle +
                ", mContent:" + mContent + ", mBreadcrumb:" + mBreadcrumb + ", mIconResId:" + mIconResId +
                ", mBtn1Name:" + mBtn1Name + ", mBtn2Name:" + mBtn2Name);
    }

    private void buildChildFragment() {
        // addAsRoot places the menu at the bottom of the guided-step stack in
        // android.R.id.content. Editors pushed later with add() can pop back to it, and back on
        // the menu itself leaves the activity.
        final GuidedStepSupportFragment fragment = new EditGroupMenuFragment();

        GuidedStepSupportFragment.addAsRoot(this, fragment, android.R.id.content);
    }

    /**
     * The entry menu. Action id 0 opens the live editor and 1 opens the VOD editor; id 2, for TV
     * series, is offered only when the connection reports series support.
     */
    public static class EditGroupMenuFragment
            extends GuidedStepSupportFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            // The null drawable means no icon is shown, whatever mIconResId holds.
            return new GuidanceStylist.Guidance(mTitle, mContent, mBreadcrumb, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // These ids are what onGuidedActionClicked below switches on. They only need to be
            // unique within this fragment's action list.
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(0L)
                    .title(R.string.edit_group_live)
                    .build());
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(1L)
                    .title(R.string.edit_group_vod)
                    .build());
            // TV Series
            if (ConnectionsManager.getInstance().isSupportTvSeries()) {
                actions.add(new GuidedAction.Builder(mInstance)
                        .id(2L)
                        .title(R.string.edit_group_tv_series)
                        .build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Each branch pushes an editor with GuidedStepSupportFragment.add on the activity's
            // fragment manager, so the editor's OK, Cancel and failure paths can pop back here.
            // Ids 1 and 2 both create EditVodGroupFragment. The "is_tvseries" argument, which its
            // onCreate reads, decides between film and series groups.
            if (action.getId() == 0) {
                final GuidedStepSupportFragment fragment = new EditLiveGroupFragment();

                GuidedStepSupportFragment.add(((EditLiveGroupActivity) getActivity()).getSupportFragmentManager(), fragment);
            } else if (action.getId() == 1) {
                final GuidedStepSupportFragment fragment = new EditVodGroupFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_tvseries", false);
                fragment.setArguments(bundle);

                GuidedStepSupportFragment.add(((EditLiveGroupActivity) getActivity()).getSupportFragmentManager(), fragment);
            } else if (action.getId() == 2) {
                final GuidedStepSupportFragment fragment = new EditVodGroupFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_tvseries", true);
                fragment.setArguments(bundle);

                GuidedStepSupportFragment.add(((EditLiveGroupActivity) getActivity()).getSupportFragmentManager(), fragment);
            }
        }
    }

    /**
     * Live group editor. onCreate starts a reload, and mNotifyListener forwards reload events to
     * UiHandler, where success calls buildLiveGroup and failure or timeout calls onFail, which
     * finishes the activity. After the build, the action list holds select-all (id -1) at index 0,
     * no-group (id -2) at index 1, and then one checkbox per group whose id is the group id.
     */
    public static class EditLiveGroupFragment
            extends GuidedStepSupportFragment
            implements IDispatchKeyEvent, FragmentManager.OnBackStackChangedListener {
        /**
         * Groups as loaded, with their hidden flags. isChangeGroupInfo compares the checkboxes
         * against this baseline, so only real changes are written. It stays null until
         * buildLiveGroup runs, and onViewCreated uses that to decide whether to show the overlay.
         */
        private ArrayList<GroupItem> mOrgGroupList;
        private RelativeLayout mLoadingBar;
        private TextView mLoadingTextView;
        /**
         * Created with the fragment and referenced weakly inside UiHandler. It carries the timeout
         * (what == 1), the forwarded notify events and the delayed reload request.
         */
        private Handler mHandler = new UiHandler(this);
        /**
         * Tag passed with the OTT reload request; hashCode makes it per-instance.
         */
        private int mSession;
        /**
         * Group id of the channel now in use, or -2 when it cannot be found. It is computed once
         * in onCreate, before loading, so buildGuidedAction can disable that group's checkbox.
         */
        private int mCurrentGroupIndex;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 0 means "confirmed". onBackStackChanged applies the edit only while it is 0, and the
            // confirmation fragment sets it to 1 when shown and back to 0 only on OK.
            DeleteFavoriteChannelFragment.mResult = 0;
            mSession = hashCode();
            mCurrentGroupIndex = getCurrentGroupIndex();

            // Loading starts here, before any view exists. This is why onViewCreated shows the
            // overlay when no list has been stored yet.
            loadLiveGroup();
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            super.onCreateActions(actions, savedInstanceState);
        }

        @Override
        public GuidedActionsStylist onCreateButtonActionsStylist() {
            return super.onCreateButtonActionsStylist();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Clog.d("EditLiveGroupFragment", "onCreateView");

            ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            Clog.d("EditLiveGroupFragment", "onViewCreated");
            super.onViewCreated(view, savedInstanceState);

            ViewGroup parent = (ViewGroup) view;
            // The overlay is inflated into the guided step's background root and covers the
            // screen. Its text view stays hidden because showLoading ignores its message.
            FrameLayout container = (FrameLayout) parent.findViewById(R.id.guidedstep_background_view_root);
            mLoadingBar = (RelativeLayout) LayoutInflater
                    .from(mInstance)
                    .inflate(R.layout.loading_progress, container, false);
            mLoadingTextView = (TextView) mLoadingBar.findViewById(R.id.loading_text);
            mLoadingTextView.setVisibility(View.GONE);
            container.addView(mLoadingBar);

            // The load started in onCreate is still pending when the view is first created, so the
            // overlay is shown. If the view is created again after buildLiveGroup stored a list,
            // it stays hidden.
            if (mOrgGroupList == null) {
                showLoading("");
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            Clog.d("EditLiveGroupFragment", "onActivityCreated");
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            Clog.d("EditLiveGroupFragment", "onResume");
            super.onResume();
        }

        @Override
        public void onPause() {
            Clog.d("EditLiveGroupFragment", "onPause");

            super.onPause();
        }

        @Override
        public void onDestroyView() {
            Clog.d("EditLiveGroupFragment", "onDestroyView");
            // Hides the overlay before the view goes away. The notify listener and timeout are
            // left to loadFinish.
            hideLoading();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            // Removes the back-stack listener that needShowFavoriteItemListDialog may have added,
            // so the manager no longer calls back into a destroyed fragment.
            getFragmentManager().removeOnBackStackChangedListener(this);
            super.onDestroy();
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(mTitle, mContent, mBreadcrumb, null);
        }

        @Override
        public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // Ids 1000 (OK) and 1001 (Cancel) are the values onGuidedActionClicked tests before it
            // treats any other id as a group checkbox.
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(1000L)
                    .title(mBtn1Name)
                    .build());
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(1001L)
                    .title(mBtn2Name)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            int id = (int) action.getId();
            Clog.r("EditLiveGroupFragment", "onGuidedActionClicked id = " + id);

            // OK: if hiding groups would drop favourite channels, the confirmation is pushed and
            // the edit waits for onBackStackChanged. Otherwise the edit is applied at once.
            if (id == 1000) {
                if (needShowFavoriteItemListDialog()) {
                    return;
                }
                executeEditGroup();
            } else if (id == 1001) {
                // Cancel pops this editor. Nothing has been written yet, so the checkbox changes
                // are simply dropped.
                getFragmentManager().popBackStack();
            } else if (id == -1) {
                boolean isChecked = action.isChecked();
                List<GuidedAction> actions = getActions();
                if (actions != null && actions.size() > 0) {
                    for (int i = 1; i < actions.size(); i++) {
                        GuidedAction a = actions.get(i);
                        if (a != null && a.isEnabled() && a.getCheckSetId() == GuidedAction.CHECKBOX_CHECK_SET_ID) {
                            a.setChecked(isChecked);
                            notifyActionChanged(i);
                        }
                    }
                }
            } else {
                // Any other id is a group or the no-group box, so only the select-all box needs
                // recomputing.
                selectAllCheck();
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            Clog.d("EditLiveGroupFragment", "dispatchKeyEvent event key = " + event.getKeyCode());
            Clog.d("EditLiveGroupFragment", "dispatchKeyEvent mLoadingBar.getVisibility() = " + mLoadingBar.getVisibility());
            if (mLoadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            return false;
        }

        @Override
        public void onBackStackChanged() {
            Clog.r("EditLiveGroupFragment", "onBackStackChanged result:" + DeleteFavoriteChannelFragment.mResult);
            if (DeleteFavoriteChannelFragment.mResult == 0) {
                executeEditGroup();
            }
        }

        /**
         * Arms a 60-second timeout, registers for reload events, then requests a reload one second
         * later according to the server type. Which event ends the load is decided in UiHandler.
         */
        private void loadLiveGroup() {
            Clog.d("EditLiveGroupFragment", "loadLiveGroup");

            // Message 1 is the timeout. Unless loadFinish removes it within 60000 ms, UiHandler
            // calls loadFinish and onFail, which closes the activity.
            mHandler.sendEmptyMessageDelayed(1, 60 * 1000);

            // Registered before the reload request, so a completion event cannot arrive before
            // anyone listens. loadFinish is where it is removed.
            MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    int dbId = ConnectionsManager.getInstance().getDbId();
                    int serverType = ConnectionsManager.getInstance().getConnectedServerType();

                    // Type 0 reloads OTT data, tagged with this fragment's session. Type 1
                    // re-reads the playlist. Any other type fails at once through the
                    // NOTIFYMSG_OTT_ERROR_Reloaded path in UiHandler.
                    if (serverType == 0) {
                        MOLTvManager.getInstance().appOttReload(dbId, mSession);
                    } else if (serverType == 1) {
                        refreshPlayList(getActivity(), dbId);
                    } else {
                        mHandler.sendEmptyMessage(TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_Reloaded);
                    }
                }
            }, 1000L);
        }

        /**
         * Copies the server's playlist into the temporary playlist path, sets the m3u scan
         * parameters and starts an m3u reload. Completion comes back later as NOTIFYMSG_SCAN_End.
         * Every failure, including any exception thrown inside the try block, ends in
         * handleRefreshFailedPlaylist.
         */
        private void refreshPlayList(Context context, final int dbId) {
            Clog.r("EditLiveGroupFragment", "refreshPlayList dbId = " + dbId);

            try {
                MolServerInfo serverInfo = MOLTvManager.getInstance().molGetServerInfo(dbId);
                String playListPath = serverInfo.getUrl();

                Clog.d("EditLiveGroupFragment", "refreshPlayList url = " + playListPath);

                // An empty url is turned into an exception so the catch below treats it like any
                // other failure.
                if (TextUtils.isEmpty(playListPath)) {
                    throw new NullPointerException("refreshPlayList url is empty");
                }

                // An http or https url is downloaded to ServerRefresher's temporary download path
                // and then copied. Anything else is treated as a local file path and copied
                // directly.
                if (playListPath.startsWith("http://") || playListPath.startsWith("https://")) {
                    // The previous download file is removed first, so the path afterwards holds
                    // only what this download writes.
                    File downloadFile = new File(ServerRefresher.MAINMENU_TEMP_DOWNLOAD_PATH);
                    if (downloadFile.exists()) {
                        downloadFile.delete();
                    }
                    new OkDownloadManager(playListPath, ServerRefresher.MAINMENU_TEMP_DOWNLOAD_PATH).startDownload(new OkDownloadListener() {
                        @Override
                        public void onDownloadStart(String url, long totalSize) {

                        }

                        @Override
                        public void onDownloadProgress(String url, long totalSize, long downloadedSize) {

                        }

                        @Override
                        public void onDownloadSuccess(String url, String saveFileFullPath) {
                            Clog.d("EditLiveGroupFragment", "onDownloadSuccess");

                            File tf = new File(BaseDataPath.get().getPlaylistTempSavePath());
                            if (tf.exists()) {
                                tf.delete();
                            }

                            FileUtils.copy(ServerRefresher.MAINMENU_TEMP_DOWNLOAD_PATH, BaseDataPath.get().getPlaylistTempSavePath());

                            File tf1 = new File(BaseDataPath.get().getPlaylistTempSavePath());
                            if (tf1.exists()) {
                                // Read, write and execute are granted to all users (ownerOnly
                                // false) before the path is handed to the TV manager.
                                tf1.setWritable(true, false);
                                tf1.setReadable(true, false);
                                tf1.setExecutable(true, false);
                                // The scan parameters are set first, as for a local playlist.
                                int ret = MOLTvManager.getInstance().appM3uSetScanParam(0, 1,
                                        BaseDataPath.get().getPlaylistTempSavePath(), dbId, serverInfo.getName());
                                // A return value of 0 means the scan parameters were accepted, and
                                // only then is the reload started. Any other value ends the load
                                // as failed without waiting for the timeout.
                                if (ret == 0)
                                    MOLTvManager.getInstance().appM3uReload(dbId);
                                else
                                    handleRefreshFailedPlaylist();
                            } else {
                                Clog.d("EditLiveGroupFragment", "onDownloadSuccess not exist file:" + BaseDataPath.get().getPlaylistTempSavePath());
                                handleRefreshFailedPlaylist();
                            }
                        }

                        @Override
                        public void onDownloadFail(String url, String saveFileFullPath, int failCode) {
                            Clog.d("EditLiveGroupFragment", "onDownloadFail");

                            // A failed download ends the load at once, not after the 60-second
                            // timeout.
                            handleRefreshFailedPlaylist();
                        }

                        @Override
                        public void onDownloadCancel(String url) {

                        }

                    }, true);
                } else {
                    File file = new File(playListPath);
                    if (!file.exists()) {
                        // A missing local file is thrown so it reaches the catch and the shared
                        // failure path.
                        throw new FileNotFoundException("refreshPlayList not exist path = " + playListPath);
                    }

                    FileUtils.copy(playListPath, BaseDataPath.get().getPlaylistTempSavePath());

                    File tempfile = new File(BaseDataPath.get().getPlaylistTempSavePath());
                    if (tempfile.exists()) {
                        tempfile.setExecutable(true, false);
                        tempfile.setReadable(true, false);
                        tempfile.setWritable(true, false);

                        String name = serverInfo.getName();
                        int ret = MOLTvManager.getInstance().appM3uSetScanParam(0, 1,
                                BaseDataPath.get().getPlaylistTempSavePath(), dbId, name);
                        if (ret == 0)
                            MOLTvManager.getInstance().appM3uReload(dbId);
                        else
                            handleRefreshFailedPlaylist();
                    } else {
                        handleRefreshFailedPlaylist();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleRefreshFailedPlaylist();
            }
        }

        /**
         * loadFinish runs first to unregister the listener, hide the overlay and cancel the
         * timeout; then onFail closes the activity.
         */
        private void handleRefreshFailedPlaylist() {
            Clog.r("EditLiveGroupFragment", "handleRefreshFailedPlaylist");
            loadFinish();
            onFail();
        }

        /**
         * A static class holding the fragment through a WeakReference, so messages queued for up
         * to 60 seconds do not keep the fragment strongly reachable. It runs on the thread that
         * created it.
         */
        private static class UiHandler extends Handler {
            WeakReference<EditLiveGroupFragment> weakFragment;

            UiHandler(EditLiveGroupFragment fragment) {
                weakFragment = new WeakReference<EditLiveGroupFragment>(fragment);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The 60-second timeout armed in loadLiveGroup.
                    case 1:
                        weakFragment.get().loadFinish();
                        weakFragment.get().onFail();
                        break;
                    // Scan-end events are acted on only for playlist servers, and OTT-reloaded
                    // events only for other servers. This way each server type
                    // finishes on its own event.
                    case TTVNotifyMessage.NOTIFYMSG_SCAN_End:
                        Clog.r("EditLiveGroupFragment", "NOTIFYMSG_SCAN_End");
                        if (ConnectionsManager.getInstance().isDbServerTypePlaylist()) {
                            weakFragment.get().loadFinish();
                            weakFragment.get().buildLiveGroup();
                        }
                        break;

                    case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_Reloaded:
                        Clog.r("EditLiveGroupFragment", "NOTIFYMSG_OTT_INFO_Reloaded");
                        if (!ConnectionsManager.getInstance().isDbServerTypePlaylist()) {
                            weakFragment.get().loadFinish();
                            weakFragment.get().buildLiveGroup();
                        }
                        break;

                    // The reload error and both list errors end the load the same way as the
                    // timeout.
                    case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_Reloaded:
                    case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveGroupList:
                    case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveChannelList:
                        weakFragment.get().loadFinish();
                        weakFragment.get().onFail();
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Run at each end of a load, successful or not. After it, no more notify events are
         * forwarded, the overlay is hidden and the timeout is cancelled.
         */
        private void loadFinish() {
            MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
            hideLoading();
            mHandler.removeMessages(1);
        }

        /**
         * For the TV service type it takes the current group. If that is the "all" group, it asks
         * the TV manager for the real group of the selected service index: a selected index 5
         * whose service is in group 3 gives 3. Otherwise it reads this server's last-channel
         * record and resolves "all" through the stored channel unique id. Any exception is logged
         * and leaves -2.
         */
        private int getCurrentGroupIndex() {
            int currentGroupIdx = -2;
            try {
                if (LiveManager.getInstance().getServiceType() == TVConstants.ServiceType.TV) {
                    GroupItem groupItem = LiveManager.getInstance().getGroup();
                    int groupId = groupItem != null ? groupItem.getId() : -2;
                    if (groupId == LiveManager.getInstance().getAllGroupId()) {
                        int selectedIdx = LiveManager.getInstance().getChannelInfo().getServiceIndex();
                        groupId = MOLTvManager.getInstance().appOttSvcGetGroup(0, selectedIdx);
                    }
                    currentGroupIdx = groupId;
                } else {
                    int serverDbId = ConnectionsManager.getInstance().getDbId();
                    LastChannelInfo lastChannelInfo = LiveManager.getInstance().getLastChannelInfo(serverDbId);
                    if (lastChannelInfo != null) {
                        int lastSelectedGroupIdx = lastChannelInfo.getGroupId(0);
                        if (lastSelectedGroupIdx == LiveManager.getInstance().getAllGroupId()) {
                            String lastSelectedChannelUniqueId = lastChannelInfo.getUniqueId(0);
                            ServiceInfo channel = LiveManager.getInstance().getChannelInfoByUniqueId(lastSelectedChannelUniqueId);
                            if (channel != null) {
                                lastSelectedGroupIdx = channel.getServerGroupId();
                            }
                        }
                        currentGroupIdx = lastSelectedGroupIdx;
                    }
                }
            } catch (Exception e) {
                Log.v("EditLiveGroupFragment", "getCurrentGroupIndex error = " + e.getMessage());
            }
            return currentGroupIdx;
        }

        /**
         * Reads the stream-type-0 group bundle, whose arrays are parallel: idx_list and str_list
         * must have equal length, and lock_list and hidden_list are read at the same index.
         * orgList and actions get every item at the same position, so they stay in the same order.
         * If nothing valid is built, onFail closes the activity.
         */
        private void buildLiveGroup() {
            int serverDbId = ConnectionsManager.getInstance().getDbId();
            // No connected server (-1): it returns without building actions and without calling
            // onFail.
            if (serverDbId == -1) {
                return;
            }

            Bundle result = ConnectionsManager.getInstance().getOttLiveGroup(serverDbId, 0);
            ArrayList<GroupItem> orgList = new ArrayList<GroupItem>();
            List<GuidedAction> actions = new ArrayList<GuidedAction>();

            // A missing bundle or a non-zero result goes to the else branch, which stores an empty
            // list, and then to onFail below.
            if (result != null && result.getInt("result") == 0) {
                if (result.getInt("result") == 0) {
                    result.getInt("adult_id");
                    int[] indexList = result.getIntArray("idx_list");
                    int[] lockList = result.getIntArray("lock_list");
                    int[] hiddenList = result.getIntArray("hidden_list");
                    String[] groupNameList = result.getStringArray("str_list");

                    if (indexList != null && groupNameList != null && indexList.length == groupNameList.length) {
                        int checkedItemCount = 0;

                        for (int i = 0; i < indexList.length; i++) {
                            int index = indexList[i];
                            boolean lock = lockList[i] == 1;
                            boolean hidden = hiddenList[i] == 1;
                            String groupName = groupNameList[i];

                            Clog.r("EditLiveGroupFragment", "groupIndex[" + i + "] = " + index);
                            Clog.r("EditLiveGroupFragment", "lock[" + i + "] = " + lock);
                            Clog.r("EditLiveGroupFragment", "hidden[" + i + "] = " + hidden);
                            Clog.r("EditLiveGroupFragment", "groupName[" + i + "] = " + groupName);

                            GroupItem groupItem = new GroupItem(index, groupName, lock, hidden);

                            // skip "All" group
                            if (groupName == null || groupName.toLowerCase().equals("all")) {
                                continue;
                            }
                            // groups whose lower 16 bits are zero are listed first
                            if ((index & 0xffff) == 0) {
                                // Items inserted at the front reverse their bundle order. Ids
                                // 0x10000 then 0x20000 end up as 0x20000, 0x10000, ahead of all
                                // other groups, which keep bundle order.
                                orgList.add(0, groupItem);
                                actions.add(0, buildGuidedAction(groupItem));
                            } else {
                                orgList.add(groupItem);
                                actions.add(buildGuidedAction(groupItem));
                            }
                            // Counts visible groups. Comparing this count with actions.size()
                            // before the two special boxes are added decides the initial
                            // select-all state.
                            if (!hidden) {
                                checkedItemCount++;
                            }
                        }
                        // Stored even when no group survives the filter, so isChangeGroupInfo
                        // always has a list to scan.
                        mOrgGroupList = orgList;

                        if (actions.size() > 0) {
                            GuidedAction selectAll = new GuidedAction.Builder(mInstance)
                                    .id(-1L)
                                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                                    .enabled(true)
                                    .title(getString(R.string.select_all))
                                    .build();
                            GuidedAction noGroup = new GuidedAction.Builder(mInstance)
                                    .id(-2L)
                                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                                    .enabled(true)
                                    .title(getString(R.string.no_group))
                                    .build();

                            // Only group boxes are compared; the no-group box does not count. For
                            // example, 4 groups with 1 hidden gives 3 ≠ 4, so select-all starts
                            // unchecked.
                            if (actions.size() == checkedItemCount) {
                                selectAll.setChecked(true);
                            }
                            // Initial state comes from the stored reserved value (see
                            // isShowNoGroup).
                            noGroup.setChecked(isShowNoGroup());
                            // noGroup is inserted first and selectAll then goes in front of it.
                            // The final order is select-all, no-group, groups, which the
                            // select-all loop, selectAllCheck and executeEditGroup all rely on.
                            actions.add(0, noGroup);
                            actions.add(0, selectAll);
                            setActions(actions);
                            return;
                        }
                    }
                }
            } else {
                mOrgGroupList = orgList;
            }

            onFail();
        }

        /**
         * One checkbox per group, with the group id as action id and "checked" meaning visible.
         * The current channel's group is built disabled, so it cannot be clicked and the
         * select-all loop skips it.
         */
        private GuidedAction buildGuidedAction(GroupItem groupItem) {
            GuidedAction action;
            if (mCurrentGroupIndex == groupItem.getId()) {
                action = new GuidedAction.Builder(mInstance)
                        .id(groupItem.getId())
                        .title(groupItem.getDisplayName(getContext()))
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .enabled(false)
                        .build();
            } else {
                action = new GuidedAction.Builder(mInstance)
                        .id(groupItem.getId())
                        .title(groupItem.getDisplayName(getContext()))
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .enabled(true)
                        .build();
            }
            action.setChecked(!groupItem.isHidden());
            return action;
        }

        /**
         * Returns the loaded item when the group with this id exists and its stored hidden flag
         * differs from isHidden. It returns null when nothing changed, when the id is not found,
         * or when there is no list. Callers pass !isChecked: group 7 loaded as hidden with its box
         * now checked gives false ≠ true, so it is returned as a group to show.
         */
        private GroupItem isChangeGroupInfo(int groupIndex, boolean isHidden) {
            if (mOrgGroupList == null || mOrgGroupList.size() == 0) {
                return null;
            }
            for (GroupItem groupItem : mOrgGroupList) {
                if (groupItem.getId() == groupIndex) {
                    Clog.r("EditLiveGroupFragment", "isChangeGroupInfo groupItem index:" + groupIndex + ", Hidden:" + groupItem.isHidden() + ", isHidden:" + isHidden);
                    if (groupItem.isHidden() != isHidden) {
                        return groupItem;
                    }
                    return null;
                }
            }

            return null;
        }

        /**
         * For each group newly unchecked, gathers its stream-type-0 channels and keeps those whose
         * unique id is in the favourite map. If any remain, they are sorted and the confirmation
         * is pushed, and true tells the caller to wait. Groups that become visible are noted but
         * add no channels.
         */
        private boolean needShowFavoriteItemListDialog() {
            List<GuidedAction> actions = getActions();
            List<ServiceInfo> deleteList = new ArrayList<ServiceInfo>();

            if (actions != null && actions.size() > 0) {
                List<GroupItem> isChangeList = new ArrayList<GroupItem>();
                Map<String, ServiceInfo> changedChannelItems = new HashMap<String, ServiceInfo>();

                // Starts at index 1 to skip select-all. The no-group box (id -2) is looked up like
                // a group and skipped unless a loaded group has that id.
                for (int i = 1; i < actions.size(); i++) {
                    GuidedAction a = actions.get(i);

                    if (a != null && a.getCheckSetId() == GuidedAction.CHECKBOX_CHECK_SET_ID) {
                        int actionId = (int) a.getId();
                        boolean isChecked = a.isChecked();

                        GroupItem groupItem = isChangeGroupInfo(actionId, !isChecked);
                        if (groupItem == null) {
                            continue;
                        }
                        Clog.r("EditLiveGroupFragment", "onGuidedActionClicked change group:" + groupItem.getName());
                        isChangeList.add(groupItem);

                        if (!isChecked) {
                            Clog.r("EditLiveGroupFragment", "onGuidedActionClicked hide group:" + groupItem.getName());

                            addChangeChannelList(changedChannelItems, actionId, 0);
                        }
                    }
                }

                // The map is keyed by unique id, the same keys the favourite map uses, so each
                // channel appears once.
                if (changedChannelItems.size() > 0) {
                    Map<String, Boolean> favoriteItems = LiveFavoriteManager.getInstance()
                            .getAllFavoriteChannelMap(0);

                    if (favoriteItems != null && favoriteItems.size() > 0) {
                        Set<String> keys = changedChannelItems.keySet();
                        Iterator<String> iterator = keys.iterator();

                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (!favoriteItems.containsKey(key)) continue;
                            deleteList.add(changedChannelItems.get(key));
                        }
                    }
                }

                if (deleteList.size() > 0) {
                    // Orders the list by ascending service index; Collections.sort is stable, so
                    // equal indices keep their order.
                    Collections.sort(deleteList, new Comparator<ServiceInfo>() {
                        @Override
                        public int compare(ServiceInfo s1, ServiceInfo s2) {
                            return s1.getServiceIndex() < s2.getServiceIndex() ? -1 : s1.getServiceIndex() > s2.getServiceIndex() ? 1 : 0;
                        }
                    });

                    DeleteFavoriteChannelFragment fragment = new DeleteFavoriteChannelFragment(deleteList);
                    // Set to 1 before the push, so the back-stack change from this push does not
                    // trigger executeEditGroup.
                    DeleteFavoriteChannelFragment.mResult = 1;

                    FragmentManager fragmentManager =
                            ((EditLiveGroupActivity)getActivity()).getSupportFragmentManager();
                    // Removing before adding keeps a single registration, so pressing OK again
                    // does not make one pop call executeEditGroup twice.
                    fragmentManager.removeOnBackStackChangedListener(this);
                    fragmentManager.addOnBackStackChangedListener(this);
                    GuidedStepSupportFragment.add(fragmentManager, fragment);

                    return true;
                }
            }
            return false;
        }

        /**
         * Shows the overlay and drops the back-stack listener, so later stack changes do not run
         * this again. On a worker thread it writes the no-group setting and the hidden attribute
         * of each changed group by server type. It then syncs LiveManager and pops the editor.
         */
        private void executeEditGroup() {
            Clog.r("EditLiveGroupFragment", "executeEditGroup");
            showLoading("");

            getFragmentManager().removeOnBackStackChangedListener(this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<GuidedAction> actions = getActions();

                    int serverDbId = ConnectionsManager.getInstance().getDbId();
                    int serverType = ConnectionsManager.getInstance().getConnectedServerType();

                    if (actions != null && actions.size() > 0) {
                        /*
                         * action index 0 is selectAll
                         * action index 1 is noGroup
                         * action index 2 and above is the real list
                         */
                        for (int i = 1; i < actions.size(); i++) {
                            GuidedAction a = actions.get(i);

                            if (a != null && a.getCheckSetId() == GuidedAction.CHECKBOX_CHECK_SET_ID) {
                                int actionId = (int) a.getId();
                                boolean isChecked = a.isChecked();

                                // The no-group value is written on every OK, changed or not. "0"
                                // for checked matches what isShowNoGroup reads back as shown.
                                if (actionId == -2) {
                                    ConnectionsManager.getInstance().updateConnectedServerReserved(isChecked
                                            ? new String[]{"0", null, null, null, null}
                                            : new String[]{"1", null, null, null, null});
                                    continue;
                                }

                                GroupItem groupItem = isChangeGroupInfo(actionId, !isChecked);

                                Clog.d("EditLiveGroupFragment", "ok click action id = " + actionId);
                                Clog.d("EditLiveGroupFragment", "ok click action title = " + a.getTitle());
                                Clog.d("EditLiveGroupFragment", "ok click action isChecked = " + isChecked);
                                Clog.d("EditLiveGroupFragment", "ok click isChange = " + (groupItem != null));

                                if (groupItem != null) {
                                    if (serverType == 0) {
                                        // The attribute value is 1 to hide and 0 to show. For
                                        // server types other than 0 and 1, no group attribute is
                                        // written.
                                        MOLTvManager.getInstance().appOttSetGroupAttr(serverDbId, actionId, !isChecked ? 1 : 0, -1);
                                    } else if (serverType == 1) {
                                        MOLTvManager.getInstance().appM3uSetGroupAttr(serverDbId, actionId, !isChecked ? 1 : 0, -1);
                                    }
                                }
                            }
                        }
                    }

                    // Runs even when no group changed, after all attribute writes.
                    LiveManager.getInstance().syncEditTvGroupResult(serverDbId);

                    getFragmentManager().popBackStack();
                }
            }).start();
        }

        /**
         * Adds every channel of the given stream type whose server group id equals groupIndex,
         * keyed by unique id. A null or empty channel list adds nothing.
         */
        private void addChangeChannelList(Map<String, ServiceInfo> targetItems, int groupIndex, int streamType) {
            List<ServiceInfo> allChnnelList = LiveManager.getInstance().getAllChannelList(streamType);

            if (allChnnelList == null || allChnnelList.size() <= 0) {
                return;
            }

            for (ServiceInfo s : allChnnelList) {
                if (s.getServerGroupId() == groupIndex) {
                    targetItems.put(s.getUniqueId(), s);
                }
            }
        }

        /**
         * The msg argument is not used; only the overlay's visibility changes. An exception, such
         * as one raised before the overlay exists, is logged and swallowed.
         */
        public void showLoading(String msg) {
            Clog.r("EditLiveGroupFragment", "showLoading");
            try {
                mLoadingBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                Clog.e("EditLiveGroupFragment", "showLoading show error = " + e.getMessage());
            }
        }

        /**
         * Counts checked boxes from index 1, skipping id -1, starting at 1 so select-all counts
         * itself. With no-group checked and 2 of 3 groups checked, count = 1 + 1 + 2 = 4 against
         * size 5, so select-all is unchecked. Here the no-group box does count.
         */
        private void selectAllCheck() {
            List<GuidedAction> actions = getActions();
            int count = 1;
            boolean isSelectAll;

            if (actions != null && actions.size() > 0) {
                for (int i = 1; i < actions.size(); i++) {
                    GuidedAction a = actions.get(i);
                    if (a != null && a.getId() != -1 && a.getCheckSetId() == GuidedAction.CHECKBOX_CHECK_SET_ID) {
                        if (a.isChecked()) {
                            count++;
                        }
                    }
                }
            }

            Clog.r("EditLiveGroupFragment", "selectAllCheck count = " + count + ", actions.size:" + actions.size());
            isSelectAll = count == actions.size();
            // The row is redrawn only when the computed state differs from the current one.
            if (actions.get(0).isChecked() != isSelectAll) {
                actions.get(0).setChecked(isSelectAll);
                notifyActionChanged(0);
            }
        }

        public void hideLoading() {
            Clog.r("EditLiveGroupFragment", "hideLoading");
            try {
                mLoadingBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                Clog.e("EditLiveGroupFragment", "hideLoading hide error = " + e.getMessage());
            }
        }

        /**
         * Passes only the five events that end a load into mHandler, with the bundle as obj.
         * UiHandler then handles them on the handler's thread, not the caller's.
         */
        public final OnNotifyListener mNotifyListener = new OnNotifyListener() {
            @Override
            public void onNotifyMessageReceived(int event, Bundle bundle) {
                if (event == TTVNotifyMessage.NOTIFYMSG_SCAN_End ||
                        event == TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_Reloaded ||
                        event == TTVNotifyMessage.NOTIFYMSG_OTT_INFO_Reloaded ||
                        event == TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveGroupList ||
                        event == TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_LiveChannelList) {
                    mHandler.sendMessage(mHandler.obtainMessage(event, bundle));
                }
            }
        };

        /**
         * Unlike the VOD editor, failure here cancels and finishes the whole activity, not just
         * this step.
         */
        private void onFail() {
            Toast.makeText(mInstance, getString(R.string.edit_live_group_empty), Toast.LENGTH_SHORT).show();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }

        /**
         * An empty reserved value means the no-group box starts checked; otherwise it is checked
         * only for "0".
         */
        private boolean isShowNoGroup() {
            String value = ConnectionsManager.getInstance().getReserved(1);

            if (TextUtils.isEmpty(value)) {
                return true;
            }

            return value.equals("0");
        }
    }

    /**
     * VOD or series group editor. Groups come through VodManager (a network request or its cached
     * list), and hidden state comes from VodProvider. Its action list is select-all followed by
     * the groups, with no no-group box. Failure pops back to the menu instead of finishing the
     * activity.
     */
    public static class EditVodGroupFragment
            extends GuidedStepSupportFragment
            implements IDispatchKeyEvent, VodDataListener {
        private ArrayList<VodGroup> mOrgGroupList;
        private RelativeLayout mLoadingBar;
        private TextView mLoadingTextView;
        /**
         * Message 1 is the timeout armed by showLoading and cleared by hideLoading. The handler
         * also posts listener callbacks onto its own thread.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Clog.e("EditVodGroupFragment", "timeout");
                    onFail();
                }
            }
        };
        /**
         * Starts as hashCode and is replaced by the session that requestVodGroups returns.
         * Responses carrying any other session are ignored.
         */
        private int mSession;
        private boolean mIsTvSeries;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DeleteFavoriteChannelFragment.mResult = 0;
            mSession = hashCode();
            // Needs the arguments bundle the menu always sets.
            mIsTvSeries = getArguments().getBoolean("is_tvseries");

            // Registered before the request is made, so the response cannot be missed. onDestroy
            // removes it.
            VodManager.get().addVodDataListener(this);
            loadVodGroup();
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            super.onCreateActions(actions, savedInstanceState);
        }

        @Override
        public GuidedActionsStylist onCreateButtonActionsStylist() {
            return super.onCreateButtonActionsStylist();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Clog.d("EditVodGroupFragment", "onCreateView");

            ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            Clog.d("EditVodGroupFragment", "onViewCreated");
            super.onViewCreated(view, savedInstanceState);

            ViewGroup parent = (ViewGroup) view;
            FrameLayout container = (FrameLayout) parent.findViewById(R.id.guidedstep_background_view_root);
            mLoadingBar = (RelativeLayout) LayoutInflater
                    .from(mInstance)
                    .inflate(R.layout.loading_progress, container, false);
            mLoadingTextView = (TextView) mLoadingBar.findViewById(R.id.loading_text);
            mLoadingTextView.setVisibility(View.GONE);
            container.addView(mLoadingBar);

            // The request is sent one second after onCreate, so the overlay is normally shown here
            // first and again when loadVodGroup runs. Each call to showLoading arms a timeout.
            if (mOrgGroupList == null) {
                showLoading("");
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            Clog.d("EditVodGroupFragment", "onActivityCreated");
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            Clog.d("EditVodGroupFragment", "onResume");
            super.onResume();
        }

        @Override
        public void onPause() {
            Clog.d("EditVodGroupFragment", "onPause");

            super.onPause();
        }

        @Override
        public void onDestroyView() {
            Clog.d("EditVodGroupFragment", "onDestroyView");
            hideLoading();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            VodManager.get().removeVodDataListener(this);
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(mTitle, mContent, mBreadcrumb, null);
        }

        @Override
        public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(1000L)
                    .title(mBtn1Name)
                    .build());
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(1001L)
                    .title(mBtn2Name)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            int id = (int) action.getId();
            Clog.r("EditVodGroupFragment", "onGuidedActionClicked id = " + id);

            if (id == 1000) {
                // OK applies at once; unlike the live editor there is no favourite check.
                executeEditGroup();
            } else if (id == 1001) {
                getFragmentManager().popBackStack();
            } else if (id == -1) {
                boolean isChecked = action.isChecked();
                List<GuidedAction> actions = getActions();
                if (actions != null && actions.size() > 0) {
                    for (int i = 1; i < actions.size(); i++) {
                        GuidedAction a = actions.get(i);
                        if (a != null && a.isEnabled() && a.getCheckSetId() == GuidedAction.CHECKBOX_CHECK_SET_ID) {
                            a.setChecked(isChecked);
                            notifyActionChanged(i);
                        }
                    }
                }
            } else {
                selectAllCheck();
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            Clog.d("EditVodGroupFragment", "dispatchKeyEvent event key = " + event.getKeyCode());
            Clog.d("EditVodGroupFragment", "dispatchKeyEvent mLoadingBar.getVisibility() = " + mLoadingBar.getVisibility());
            // While the overlay is visible every key is consumed through the activity's
            // dispatchKeyEvent.
            if (mLoadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            return false;
        }

        /**
         * One second later, server types 0 and 1 request groups and keep the returned session.
         * Type 10 uses VodManager's initial-load state: 100 builds from the cached list, 1 fails,
         * and any other state shows a toast and pops. For any other type nothing is requested, so
         * the timeout calls onFail after 60 seconds.
         */
        private void loadVodGroup() {
            Clog.d("EditVodGroupFragment", "loadVodGroup tvseries:" + mIsTvSeries);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoading("");

                    ConnectionsManager.getInstance().getDbId();
                    int serverType = ConnectionsManager.getInstance().getServerType();

                    if (serverType == 0 ||
                            serverType == 1) {
                        mSession = VodManager.get().requestVodGroups(mIsTvSeries);
                        Clog.r("EditVodGroupFragment", "loadVodGroup session:" + mSession);
                    } else if (serverType == 10) {
                        int state = VodManager.get().getVodInitLoadingtState();
                        Clog.r("EditVodGroupFragment", "loadVodGroup state:" + state);
                        if (state == 100) {
                            buildVodGroup(VodManager.get().getVodGroupList());
                        } else if (state == 1) {
                            onFail();
                        } else {
                            Clog.r("EditVodGroupFragment", "loadVodGroup playlist can't edit group");

                            hideLoading();
                            Toast.makeText(mInstance, "can't edit group (data loading)", Toast.LENGTH_SHORT)
                                    .show();

                            getFragmentManager().popBackStack();
                        }
                    }
                }
            }, 1000L);
        }

        @Override
        public void onVodRequestSuccess(final VodResData resData) {
            Clog.r("EditVodGroupFragment", "onVodRequestSuccess type:" + resData.getVodDataReqType()
                    + ", session:" + resData.getSession());

            if (resData.getSession() != mSession) {
                return;
            }
            if (resData.getVodDataReqType() == VodDataReqType.GROUP) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildVodGroup(resData.getDataList());
                    }
                });
            }
        }

        @Override
        public void onVodRequestFail(final VodResData resData, int failReason) {
            Clog.r("EditVodGroupFragment", "onVodRequestFail type:" + resData.getVodDataReqType()
                    + ", session:" + resData.getSession());

            if (resData.getSession() != mSession) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFail();
                }
            });
        }

        /**
         * Does nothing; the editor does not report progress.
         */
        public void onProgress(final VodResData reqData, final int resByteSize) {

        }

        @Override
        public void onChangedVodInitState(int oldState, int newState) {
            Clog.r("EditVodGroupFragment", "onChangedVodInitState state:" + newState);

            if (ConnectionsManager.getInstance().isDbServerTypePlaylist()) {
                if (newState == 100) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            buildVodGroup(VodManager.get().getVodGroupList());
                        }
                    });
                } else if (newState == 1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFail();
                        }
                    });
                }
            }
        }

        /**
         * Skips the "all" group (case-insensitive), recomputes each group's hidden flag from the
         * provider's id list, counts visible groups and builds one checkbox each. If no checkbox
         * results, onFail pops back. With no connection it shows a toast and pops.
         */
        private void buildVodGroup(ArrayList<VodGroup> groupList) {
            int serverDbId = ConnectionsManager.getInstance().getDbId();
            if (serverDbId == -1) {
                Toast.makeText(getActivity(), "not connection", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
                return;
            }

            List<GuidedAction> actions = new ArrayList<GuidedAction>();
            List<String> hiddenIdList = VodProvider.getInstance().getHiddenVodGroupIdList(mIsTvSeries);

            if (groupList != null && groupList.size() > 0) {
                int checkedItemCount = 0;
                boolean noGroup = false;

                for (int i = 0; i < groupList.size(); i++) {
                    VodGroup group = groupList.get(i);

                    if (group.getTitle().toLowerCase().equals("All".toLowerCase())) {
                        Clog.r("EditVodGroupFragment", "buildVodGroup skip all group");
                        continue;
                    }

                    // The flag is reset before matching, so it reflects the provider's list on
                    // every build and not an earlier value.
                    group.setHidden(0);
                    if (hiddenIdList != null && hiddenIdList.size() > 0) {
                        // Ids are compared as longs and must parse. For group "12" and hidden list
                        // ["5", "12"]: 12 ≠ 5, then 12 = 12, so the group is marked hidden and the
                        // loop stops.
                        long groupId = Long.parseLong(group.getId());
                        for (String id : hiddenIdList) {
                            long hiddenId = Long.parseLong(id);
                            if (groupId == hiddenId) {
                                Clog.r("EditVodGroupFragment", "buildVodGroup hidden vodGroup:" + group);
                                group.setHidden(1);
                                break;
                            }
                            if (i == 0 && !noGroup && hiddenId == -2L) {
                                Clog.r("EditVodGroupFragment", "buildVodGroup find no vodGroup");
                                noGroup = true;
                            }
                        }
                    }
                    if (!group.isHidden()) {
                        checkedItemCount++;
                    }

                    actions.add(buildGuidedAction(group));
                }
                // The whole list is stored, the skipped "all" group included; isChangeGroupInfo
                // matches by id, so that group is never matched by a checkbox.
                mOrgGroupList = groupList;

                if (actions.size() > 0) {
                    GuidedAction selectAll = new GuidedAction.Builder(mInstance)
                            .id(-1L)
                            .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                            .enabled(true)
                            .title(getString(R.string.select_all))
                            .build();

                    // Select-all starts checked only when no listed group is hidden. It is
                    // compared before select-all itself is added.
                    if (actions.size() == checkedItemCount) {
                        selectAll.setChecked(true);
                    }
                    actions.add(0, selectAll);

                    setActions(actions);
                    // hideLoading also cancels the pending timeout.
                    hideLoading();
                    return;
                }
            }

            onFail();
        }

        /**
         * The action id is the group id parsed as long. executeEditGroup converts it back with
         * String.valueOf, so a match needs getId() to be in that same plain decimal form.
         */
        private GuidedAction buildGuidedAction(VodGroup group) {
            GuidedAction action = new GuidedAction.Builder(mInstance)
                    .id(Long.parseLong(group.getId()))
                    .title(group.getDisplayName())
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                    .enabled(true)
                    .build();
            action.setChecked(!group.isHidden());
            return action;
        }

        /**
         * Same rule as the live editor: it returns the group only when its stored flag differs
         * from isHidden, and returns null when the flag is the same, the id is missing or the list
         * is empty.
         */
        private VodGroup isChangeGroupInfo(String groupId, boolean isHidden) {
            if (mOrgGroupList == null || mOrgGroupList.size() == 0) {
                return null;
            }
            for (VodGroup group : mOrgGroupList) {
                if (group.getId().equals(groupId)) {
                    if (group.isHidden() != isHidden) {
                        return group;
                    }
                    return null;
                }
            }

            return null;
        }

        /**
         * On a worker thread, writes the new hidden flag for each changed group into VodProvider
         * under the film or series set, then pops back to the menu. Unchanged groups are not
         * written.
         */
        private void executeEditGroup() {
            Clog.r("EditVodGroupFragment", "executeEditGroup");
            showLoading("");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<GuidedAction> actions = getActions();
                    ConnectionsManager.getInstance().getDbId();
                    ConnectionsManager.getInstance().getConnectedServerType();

                    if (actions != null && actions.size() > 0) {
                        for (int i = 1; i < actions.size(); i++) {
                            GuidedAction a = actions.get(i);

                            if (a != null && a.getCheckSetId() == GuidedAction.CHECKBOX_CHECK_SET_ID) {
                                long actionId = a.getId();
                                boolean isChecked = a.isChecked();
                                VodGroup group = isChangeGroupInfo(String.valueOf(actionId), !isChecked);
                                if (group != null) {
                                    Clog.d("EditVodGroupFragment", "executeEditGroup changed group:" + group);
                                    VodProvider.getInstance().setHiddenVodGroup(mIsTvSeries, group.getId(), !isChecked ? 1 : 0);
                                }
                            }
                        }
                    }

                    getFragmentManager().popBackStack();
                }
            }).start();
        }

        public void showLoading(String msg) {
            Clog.r("EditVodGroupFragment", "showLoading");
            try {
                // Each call queues a new timeout; hideLoading's removeMessages(1) clears every
                // queued one.
                mHandler.sendEmptyMessageDelayed(1, 60 * 1000);
                mLoadingBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                Clog.e("EditVodGroupFragment", "showLoading show error = " + e.getMessage());
            }
        }

        public void hideLoading() {
            Clog.r("EditVodGroupFragment", "hideLoading");
            try {
                mHandler.removeMessages(1);
                mLoadingBar.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                Clog.e("EditVodGroupFragment", "hideLoading hide error = " + e.getMessage());
            }
        }

        /**
         * Same count as the live editor, without a no-group box. Select-all plus 3 groups all
         * checked gives 1 + 3 = 4, equal to size 4, so select-all becomes checked.
         */
        private void selectAllCheck() {
            List<GuidedAction> actions = getActions();
            int count = 1;
            boolean isSelectAll;

            if (actions != null && actions.size() > 0) {
                for (int i = 1; i < actions.size(); i++) {
                    GuidedAction a = actions.get(i);
                    if (a != null && a.getId() != -1 && a.getCheckSetId() == GuidedAction.CHECKBOX_CHECK_SET_ID) {
                        if (a.isChecked()) {
                            count++;
                        }
                    }
                }
            }

            Clog.r("EditVodGroupFragment", "selectAllCheck count = " + count + ", actions.size:" + actions.size());
            isSelectAll = count == actions.size();
            if (actions.get(0).isChecked() != isSelectAll) {
                actions.get(0).setChecked(isSelectAll);
                notifyActionChanged(0);
            }
        }

        /**
         * Hides the overlay, which also cancels the timeout, and pops only this editor, returning
         * to the menu.
         */
        private void onFail() {
            hideLoading();
            Toast.makeText(mInstance, getString(R.string.edit_live_group_empty), Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Lists the channels it was given as plain actions and reports OK through the static mResult.
     * The live editor's back-stack listener reads that value after the pop.
     */
    public static class DeleteFavoriteChannelFragment
            extends GuidedStepSupportFragment {

        /**
         * 1 means "not confirmed" and 0 means "confirmed". It is static so the live editor can
         * read it without a reference to this fragment.
         */
        public static int mResult = 1;

        private List<ServiceInfo> mServiceInfoList;

        /**
         * The framework uses the no-argument constructor when it recreates the fragment; that
         * instance lists no channels.
         */
        public DeleteFavoriteChannelFragment() {
            mServiceInfoList = new ArrayList<ServiceInfo>();
        }

        public DeleteFavoriteChannelFragment(List<ServiceInfo> deleteList) {
            mServiceInfoList = deleteList;
            // A new confirmation always starts unconfirmed.
            mResult = 1;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.warning);
            String msg_info = "The following channels will be removed from your favorite groups:";
            return new GuidanceStylist.Guidance(
                    title,
                    msg_info,
                    "",
                    null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // The action id is the position in the sorted list. The name falls back to the short
            // name when the full name is empty.
            for (int i = 0; i < mServiceInfoList.size(); i++) {
                ServiceInfo serviceInfo = mServiceInfoList.get(i);
                String channelName = TextUtils.isEmpty(serviceInfo.getName())
                        ? serviceInfo.getShortName() : serviceInfo.getName();
                actions.add(new GuidedAction.Builder(mInstance)
                        .id(i)
                        .title(channelName)
                        .build());
            }
        }

        @Override
        public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(1000L)
                    .title(mBtn1Name)
                    .build());
            actions.add(new GuidedAction.Builder(mInstance)
                    .id(1001L)
                    .title(mBtn2Name)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Both buttons pop the dialog. Only OK sets 0, so Cancel leaves 1 and the live edit is
            // not applied.
            if (action.getId() == 1000L || action.getId() == 1001L) {
                if (action.getId() == 1000L) {
                    mResult = 0;
                }

                Clog.r("EditLiveGroupActivity", "onGuidedActionClicked action:" + action.getId() + ", result:" + mResult);

                getFragmentManager().popBackStack();
            }
        }
    }
}
