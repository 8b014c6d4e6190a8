/*
 * Builds the main menu dialog as a single-column leanback grid and turns each click into
 * navigation, a live-data refresh or the about and exit dialogs. onCreate reads the resources and
 * fills mCategoryList, with entries that depend on the server connection, the channels and the
 * server type. onCreateView finds the grid container and loading bar, onViewCreated wraps the list
 * in an adapter bound to a VerticalGridPresenter, and onActivityCreated registers a broadcast
 * receiver that onDestroyView removes. Clicks are dispatched on the id of each CategoryListData
 * item. The shared loading bar marks a refresh in progress, and dispatchKeyEvent swallows every
 * key while it is visible.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.GarbageUtil;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.alarm.ScheduleActivity;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.manager.ServerRefresher;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.leanback.presenter.CategoryListItemPresenter;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.RecordingsBrowseActivity;
import tv.solvinia.mytvonline.rec.RecordingsManager;
import tv.solvinia.mytvonline.register.ConnectionsActivity;
import tv.solvinia.mytvonline.setting.SettingsActivity;
import tv.solvinia.mytvonline.vod.VodListActivity;
import tv.solvinia.mytvonline.vod.model.CategoryListData;

/**
 * Routes dialog key events through dispatchKeyEvent via the key listener set in onCreate, so the
 * same method decides for the dialog and for any IDispatchKeyEvent caller.
 */
public class MainMenuFragment extends BaseDialog implements View.OnClickListener, IDispatchKeyEvent {
    private static final String TAG = "MainMenuFragment";

    /**
     * Last grid position reported by the selection listener; -1 until the first selection arrives.
     */
    private int mSelectedPosition;
    private VerticalGridView mGridView;

    // categorylist items
    private ArrayList<CategoryListData> mCategoryList;

    // categorylist item background drawable
    private Drawable mGridItemBg;
    /**
     * Pixel sizes read once in onCreate and handed unchanged to CategoryListItemPresenter when the
     * adapter is built.
     */
    private int mGridItemRightMargin;
    private int mGridItemHeight;
    private int mGridItemTextLeftPadding;

    /**
     * Text colours for focused and unfocused rows, also passed to CategoryListItemPresenter.
     */
    private int mGridItemTextFocusColor;
    private int mGridItemTextUnFocusColor;

    /**
     * Parent view that the grid created in buildGridPresenter is added to; set in initView, so it
     * must exist before onViewCreated runs.
     */
    private FrameLayout mGridContainer;

    /**
     * Applied to the grid as its column width; the grid itself is stretched to MATCH_PARENT.
     */
    private int mColumnWidth;

    /**
     * Gap between menu rows, applied with setVerticalSpacing.
     */
    private int mVerticalSpacing;

    /**
     * Non-null exactly while the receiver is registered; registerMenuReceiver and
     * unregisterMenuReceiver both use it as the guard.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Shown while a server refresh runs; while it is visible dispatchKeyEvent consumes every key.
     */
    private ProgressBar mLoadingView;

    /**
     * Kept so a second About click or the alarm broadcast can dismiss the open about dialog; null
     * when none is shown.
     */
    private AboutDialogFragment mAboutDialog = null;

    /**
     * Starts with no selected position, so the first selection event is always recorded.
     */
    public MainMenuFragment() {
        mSelectedPosition = -1;

        disableBlur();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Clog.r(TAG, "onCreate");

        // Applied in onCreate because a DialogFragment style must be set before its dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);

        // Every resource value is read here, before onViewCreated, because buildGridPresenter
        // relies on these fields being filled.
        final Resources res = getResources();

        mGridItemBg = res.getDrawable(R.drawable.shape_category_item_bg_008eff, null);

        mGridItemRightMargin = res.getDimensionPixelOffset(R.dimen.mainmenu_item_text_margin_right);

        mGridItemHeight = res.getDimensionPixelOffset(R.dimen.mainmenu_item_height);

        mGridItemTextLeftPadding = res.getDimensionPixelOffset(R.dimen.mainmenu_item_icon_margin_left);
        mGridItemTextFocusColor = res.getColor(R.color.category_list_item_text_focus_ffffff, null);
        mGridItemTextUnFocusColor = res.getColor(R.color.category_list_item_text_unfocus, null);

        mVerticalSpacing = res.getDimensionPixelOffset(R.dimen.vod_group_list_item_vertical_spacing);
        mColumnWidth = res.getDimensionPixelOffset(R.dimen.mainmenu_item_width);

        // generate mainmenu item list
        mCategoryList = new ArrayList<CategoryListData>();

        // The call order fixes the menu order: connection-dependent entries, recordings and
        // schedule first, then a divider and the fixed settings group.
        buildConnectionsItem();
        buildSettingsItem();

        // Forwards each dialog key to dispatchKeyEvent; returning true consumes the key, false
        // lets the dialog handle it (for example Back dismissing it).
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return dispatchKeyEvent(event);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_mainmenu, container, false);
        // initView must run here so mGridContainer and mLoadingView are set before onViewCreated
        // builds the grid.
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buildGridPresenter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered on the host activity once it exists; the matching unregistration is in
        // onDestroyView.
        registerMenuReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();

        Clog.r(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        Clog.r(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super.onDestroyView while getActivity() still returns the host the
        // receiver was registered on.
        unregisterMenuReceiver();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Clog.r(TAG, "onDestroy");
    }

    private void initView(View view) {
        mGridContainer = view.findViewById(R.id.grid_contaienr);
        // progress bar(refresh)
        mLoadingView = (ProgressBar) view.findViewById(R.id.main_menu_loading_bar);
    }

    private void buildGridPresenter() {
        final VerticalGridPresenter gridPresenter = new VerticalGridPresenter(4, false);
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setKeepChildForeground(false);
        // One column makes the grid behave as a plain vertical list of menu rows.
        gridPresenter.setNumberOfColumns(1);

        gridPresenter.enableChildRoundedCorners(false);

        // The grid view is created by the presenter against mGridContainer; its view becomes
        // mGridView below.
        final VerticalGridPresenter.ViewHolder gridVh = gridPresenter.onCreateViewHolder(mGridContainer);

        gridPresenter.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                Clog.r(TAG, "onItemSelected item = " + item);

                // Reads the position from the grid rather than the item, so mSelectedPosition
                // tracks the index in the adapter.
                int pos = mGridView.getSelectedPosition();
                gridOnItemSelected(pos);
            }
        });

        gridPresenter.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                onMenuItemClicked(itemViewHolder, item, rowViewHolder, row);
            }
        });

        // Assigned before onBindViewHolder at the end of this method, so mGridView is set by the
        // time the selection listener can fire.
        mGridView = (VerticalGridView) gridVh.view;
        mGridView.setPadding(0, 0, 0, 0);

        mGridView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        mGridView.setHasFixedSize(true);

        // consume move events so the menu list cannot be dragged by touch
        mGridView.setOnTouchListener((view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

        // consume every fling so the menu list never flings
        mGridView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                return true;
            }
        });

        // set vertical spacing
        mGridView.setVerticalSpacing(mVerticalSpacing);

        // set column width
        mGridView.setColumnWidth(mColumnWidth);

        // Stretches the grid to the container width so the fixed column width controls the row
        // width.
        ViewGroup.LayoutParams lp = mGridView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mGridView.setLayoutParams(lp);

        mGridView.requestFocus();

        // The grid is only visible after it is attached to the container from the inflated layout.
        mGridContainer.addView(mGridView);

        // init item adapter
        ArrayObjectAdapter gridAdapter = new ArrayObjectAdapter(new CategoryListItemPresenter(mGridItemBg, mGridItemHeight,
                mGridItemRightMargin, mGridItemTextLeftPadding, mGridItemTextFocusColor, mGridItemTextUnFocusColor));

        // update mainmenu item
        if (mCategoryList != null && mCategoryList.size() > 0) {
            // Copies the entries in build order; an empty list leaves the adapter empty and the
            // grid blank.
            for (int i = 0; i < mCategoryList.size(); i++) {
                gridAdapter.add(mCategoryList.get(i));
            }
        }

        // Binding last means both listeners are already on the presenter when the rows appear.
        gridPresenter.onBindViewHolder(gridVh, gridAdapter);
    }

    /**
     * Repeated selection of the same row is ignored; only a change updates mSelectedPosition.
     */
    private void gridOnItemSelected(int position) {
        if (position == mSelectedPosition) {
            return;
        }

        mSelectedPosition = position;
    }

    /**
     * Adds the live TV (1), VOD (2), TV series (3), radio (4) and refresh (5) entries only when a
     * server is connected, each behind its own check, then always adds recordings (10) and
     * schedule (12). For example, a connected non-DVB server with TV channels, no radio and no
     * series support gives Live TV, VOD, Refresh, Recordings and Schedule.
     */
    private void buildConnectionsItem() {
        if (ConnectionsManager.getInstance().isServerConnected()) {
            if (LiveManager.getInstance().hasChannels(TVConstants.ServiceType.TV)) {
                CategoryListData liveMenu = new CategoryListData();
                liveMenu.setId(1);
                liveMenu.setTitle(getString(R.string.mainmenu_live_tv));
                liveMenu.setDrawableResId(R.drawable.ic_livetv);
                mCategoryList.add(liveMenu);
            }

            if (!ConnectionsManager.getInstance().isDbServerTypeDvb()) {
                CategoryListData itemData = new CategoryListData();
                itemData.setId(2);
                itemData.setTitle(getString(R.string.mainmenu_vod));
                itemData.setDrawableResId(R.drawable.ic_vod);
                mCategoryList.add(itemData);
            }

            if (ConnectionsManager.getInstance().isSupportTvSeries()) {
                CategoryListData itemData = new CategoryListData();
                itemData.setId(3);
                itemData.setTitle(getString(R.string.mainmenu_tv_series));
                itemData.setDrawableResId(R.drawable.ic_tvseries);
                mCategoryList.add(itemData);
            }

            if (LiveManager.getInstance().hasChannels(TVConstants.ServiceType.RADIO)) {
                CategoryListData radioMenu = new CategoryListData();
                radioMenu.setId(4);
                radioMenu.setTitle(getString(R.string.mainmenu_radio));
                radioMenu.setDrawableResId(R.drawable.ic_radio);
                mCategoryList.add(radioMenu);
            }

            if (!ConnectionsManager.getInstance().isDbServerTypeDvb()) {
                CategoryListData refresh = new CategoryListData();
                refresh.setId(5);
                refresh.setTitle(getString(R.string.mainmenu_refresh));
                refresh.setDrawableResId(R.drawable.ic_refresh);
                mCategoryList.add(refresh);
            }
        }

        CategoryListData recordings = new CategoryListData();
        recordings.setId(10);
        recordings.setTitle(getString(R.string.mainmenu_recordings));
        recordings.setDrawableResId(R.drawable.ic_recordings);
        mCategoryList.add(recordings);

        CategoryListData schedule = new CategoryListData();
        schedule.setId(12);
        schedule.setTitle(getString(R.string.schedule));
        schedule.setDrawableResId(R.drawable.ic_access_time);
        mCategoryList.add(schedule);
    }

    /**
     * Always appends a type-1 divider item with no title, then connections (13), settings (14),
     * about (15) and exit (16), whatever the connection state.
     */
    private void buildSettingsItem() {
        CategoryListData divide = new CategoryListData();
        divide.setType(1);
        mCategoryList.add(divide);

        CategoryListData connections = new CategoryListData();
        connections.setId(13);
        connections.setTitle(getString(R.string.mainmenu_connections));
        connections.setDrawableResId(R.drawable.ic_connections);
        mCategoryList.add(connections);

        CategoryListData settings = new CategoryListData();
        settings.setId(14);
        settings.setTitle(getString(R.string.mainmenu_settings));
        settings.setDrawableResId(R.drawable.ic_settings);
        mCategoryList.add(settings);

        CategoryListData about = new CategoryListData();
        about.setId(15);
        about.setTitle(getString(R.string.mainmenu_about));
        about.setDrawableResId(R.drawable.ic_info);
        mCategoryList.add(about);

        CategoryListData exit = new CategoryListData();
        exit.setId(16);
        exit.setTitle(getString(R.string.exit));
        exit.setDrawableResId(R.drawable.ic_exit_menu);
        mCategoryList.add(exit);
    }

    /**
     * Shows the record warning dialog if a recording is in progress.
     *
     * @return true if a recording is in progress
     */
    private boolean checkRecordWarning() {
        // Casts the host to BaseActivity for the warning, so callers must be hosted by a
        // BaseActivity; a true result makes the caller skip its action.
        PvrController pvrController = ((MyTvOnlineApp) getActivity().getApplication()).getPvrController();
        if (pvrController != null && pvrController.isRecording()) {
            ((BaseActivity) getActivity()).showRecordWarningDialog();
            return true;
        }
        return false;
    }

    /**
     * Inside LiveActivity the live screen stays and only the menu closes; any other host is
     * finished. Nothing happens once the fragment is detached.
     */
    private void finishOrDismiss() {
        if (getActivity() instanceof LiveActivity) {
            dismiss();
        } else if (getActivity() != null) {
            getActivity().finishAfterTransition();
        }
    }

    /**
     * Dispatches on the item id. The usual pattern: if the host already shows the target screen
     * the menu is only dismissed, otherwise the record warning is checked and the target is
     * started before the menu or host closes. Non-CategoryListData items are ignored.
     */
    private void onMenuItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        Clog.r(TAG, "onItemClicked item = " + item);

        if (!(item instanceof CategoryListData)) {
            return;
        }

        int type = ((CategoryListData) item).getId();

        Clog.r(TAG, "onItemClicked menuId = " + type);

        switch (type) {
            case 1:
                // In LiveActivity the live entry closes the menu and switches fragments only when
                // the current service type is not TV; from other hosts it starts LiveActivity in
                // TV mode.
                if (getActivity() instanceof LiveActivity) {
                    dismiss();
                    if (LiveManager.getInstance().getServiceType() != TVConstants.ServiceType.TV) {
                        ((LiveActivity) getActivity()).gotoLiveFragment(TVConstants.ServiceType.TV);
                    }
                } else {
                    MolUtils.startLiveActivity(getActivity(), TVConstants.ServiceType.TV);
                }
                break;

            case 4:
                if (!checkRecordWarning()) {
                    if (getActivity() instanceof LiveActivity) {
                        dismiss();
                        if (LiveManager.getInstance().getServiceType() != TVConstants.ServiceType.RADIO) {
                            ((LiveActivity) getActivity()).gotoLiveFragment(TVConstants.ServiceType.RADIO);
                        }
                    } else {
                        MolUtils.startLiveActivity(getActivity(), TVConstants.ServiceType.RADIO);
                    }
                }
                break;

            case 5:
                // channel list data refresh
                if (!checkRecordWarning()) {
                    // Starts a server refresh unless a recording warning was shown; the result
                    // arrives through mOnRefreshListener.
                    liveDataRefresh();
                }
                break;

            case 2:
                // local vod item clicked
                if (getActivity() instanceof VodListActivity && !((VodListActivity) getActivity()).isTvSeriesMode()) {
                    dismiss();
                    break;
                }

                if (!checkRecordWarning()) {
                    // The false argument asks about VOD and the true one in the series case asks
                    // about TV series; if the check fails nothing happens and the menu stays open.
                    if (ConnectionsManager.getInstance().isSupportVod(false)) {
                        finishOrDismiss();
                        MolUtils.startVodListActivity(getActivity(), false);
                    }
                }
                break;

            case 3:
                // local tv series item clicked.
                if (getActivity() instanceof VodListActivity && ((VodListActivity) getActivity()).isTvSeriesMode()) {
                    dismiss();
                    break;
                }

                if (!checkRecordWarning()) {
                    if (ConnectionsManager.getInstance().isSupportVod(true)) {
                        finishOrDismiss();
                        MolUtils.startVodListActivity(getActivity(), true);
                    }
                }
                break;

            case 10:
                if (getActivity() instanceof RecordingsBrowseActivity) {
                    dismiss();
                } else {
                    // Recordings open only after a storage is chosen; cancel or error leave the
                    // menu open with nothing started.
                    RecordingsManager.getInstance().checkRecordingsEnable((BaseActivity) getActivity(), new RecordingsManager.ICheckRecordingsCallback() {
                        @Override
                        public void onStorageSelected() {
                            MolUtils.startRecordingsActivity(getActivity());
                            finishOrDismiss();
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(int errCode) {

                        }
                    });
                }
                break;
            case 12:
                if (getActivity() instanceof ScheduleActivity) {
                    dismiss();
                    break;
                }
                if (!checkRecordWarning()) {
                    MolUtils.startScheduleActivity(getActivity());
                    finishOrDismiss();
                }
                break;
            case 13:
                if (getActivity() instanceof ConnectionsActivity) {
                    dismiss();
                    break;
                }
                if (!checkRecordWarning()) {
                    // A stored value of 1 locks this entry behind a PIN; a wrong PIN leaves the
                    // menu open, any other value opens connections at once.
                    final int settingLockOnOff = PrefManager.getInstance().getInt("pref_settings_menu_lock_onoff", 0);
                    final boolean isLock = (settingLockOnOff == 1);

                    if (isLock) {
                        ((BaseActivity) getActivity()).showPinDialog(getView(), new PinDialogFragment.OnPinDismissListener() {
                            @Override
                            public void onDismiss(boolean correctPin) {
                                if (correctPin) {
                                    MolUtils.startConnectionsActivity(getActivity());
                                    finishOrDismiss();
                                }
                            }
                        }, null, PinDialogFragment.PinType.MENU);
                    } else {
                        MolUtils.startConnectionsActivity(getActivity());
                        finishOrDismiss();
                    }
                }
                break;
            case 14:
                if (getActivity() instanceof SettingsActivity) {
                    dismiss();
                    break;
                }
                if (!checkRecordWarning()) {
                    // Same lock check as connections, with the same PIN type, guarding the
                    // settings screen.
                    final int settingLockOnOff = PrefManager.getInstance().getInt("pref_settings_menu_lock_onoff", 0);
                    final boolean isLock = (settingLockOnOff == 1);

                    if (isLock) {
                        ((BaseActivity) getActivity()).showPinDialog(getView(), new PinDialogFragment.OnPinDismissListener() {
                            @Override
                            public void onDismiss(boolean correctPin) {
                                if (correctPin) {
                                    MolUtils.startSettingsActivity(getActivity());
                                    finishOrDismiss();
                                }
                            }
                        }, null, PinDialogFragment.PinType.MENU);
                    } else {
                        MolUtils.startSettingsActivity(getActivity());
                        finishOrDismiss();
                    }
                }
                break;
            case 15:
                Clog.r(TAG, "MAIN_MENU_ABOUT");
                // Any earlier about dialog is dismissed first, so only one is tracked in
                // mAboutDialog.
                if (mAboutDialog != null) {
                    mAboutDialog.dismiss();
                    mAboutDialog = null;
                }

                mAboutDialog = new AboutDialogFragment((ViewGroup) getView());
                mAboutDialog.show(getActivity().getSupportFragmentManager(), "AboutDialogFragment");
                break;
            case 16:
                DialogUtils dialogUtils = new DialogUtils();
                // The exit dialog receives the PVR controller from the application, which may be
                // null.
                PvrController pvrController = ((MyTvOnlineApp) getActivity().getApplication()).getPvrController();
                dialogUtils.showExitDialog(getActivity(), pvrController);
                break;
            case 100:
                GarbageUtil.testMakeEpgSimpleFile(getActivity());
            default:
                break;
        }
    }

    /**
     * Called from the broadcast receiver; a no-op when no about dialog is open.
     */
    private void hideAboutDialog() {
        Clog.r(TAG, "hideAboutDialog");
        if (mAboutDialog != null) {
            mAboutDialog.dismiss();
            mAboutDialog = null;
        }
    }

    /**
     * Register the menu broadcast receiver.
     */
    private void registerMenuReceiver() {
        // Guards against registering twice, since registerReceiver would otherwise add a second
        // receiver.
        if (mReceiver != null) {
            Clog.r(TAG, "registerMenuReceiver already registed");
            return;
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Clog.r(TAG, "onReceive action = intent.getAction() = " + intent.getAction());
                // Only the alarm-to-live action is handled; it closes the about dialog so it does
                // not stay over the screen the alarm opens.
                if (intent.getAction().equals("ACTION_ALARM_GOTO_LIVE")) {
                    hideAboutDialog();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ALARM_GOTO_LIVE");

        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Unregister the menu broadcast receiver.
     */
    private void unregisterMenuReceiver() {
        // Safe to call repeatedly: after the first call mReceiver is null and later calls do
        // nothing.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Null check because the refresh listener may call this before initView has run.
     */
    public void showLoading() {
        Clog.d(TAG, "showLoading");
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        Clog.d(TAG, "hideLoading");
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the bar directly; dispatchKeyEvent uses it to block input while a refresh runs.
     */
    private boolean isShowLoading() {
        return mLoadingView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Returns true to consume a key. While loading every key is consumed. On Back down inside
     * LiveActivity with no live TV entry (id 1) in the menu, the exit dialog is shown instead of
     * dismissing to the live screen. Everything else returns false for default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Clog.d(TAG, "dispatchKeyEvent call");

        if (isShowLoading()) {
            Clog.r(TAG, "dispatchKeyEvent process fail (show loading)");
            return true;
        }

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            boolean hasLive = false;

            Iterator<CategoryListData> iter = mCategoryList.iterator();
            while (iter.hasNext()) {
                if (iter.next().getId() == 1) {
                    hasLive = true;
                    break;
                }
            }

            if (getActivity() instanceof LiveActivity && !hasLive) {
                DialogUtils dialogUtils = new DialogUtils();
                PvrController pvrController = ((MyTvOnlineApp) getActivity().getApplication()).getPvrController();
                dialogUtils.showExitDialog(getActivity(), pvrController);
                return true;
            }
        }

        return false;
    }

    /**
     * Receives refresh progress: onStarted shows the loading bar and onEnded removes this listener
     * before finishing in refreshEnd, so each refresh uses it once.
     */
    private ServerRefresher.OnRefreshListener mOnRefreshListener = new ServerRefresher.OnRefreshListener() {
        @Override
        public void onStarted(int dbId, int serverType) {
            Clog.d(TAG, "refresh - onStarted - session : " + dbId + ", server type : " + serverType);
            showLoading();
        }

        @Override
        public void onEnded(int dbId, int serverType, int result) {
            Clog.d(TAG, "refresh - onEnded - session : " + dbId + ", server type : " + serverType + ", result : " +
                    ServerRefresher.resultToString(result));

            // unregister listener once the refresh has ended.
            ConnectionsManager.getInstance().unregisterRefreshListener(this);
            refreshEnd(result);
        }
    };

    /**
     * Registers the listener before starting so onStarted is not missed. If refreshServer returns
     * false, a failure toast is shown and the listener is removed at once so it is not left
     * registered.
     */
    private void liveDataRefresh() {
        ConnectionsManager.getInstance().registerRefreshListener(mOnRefreshListener);
        boolean refreshStarted = ConnectionsManager.getInstance().refreshServer(getActivity());
        if (!refreshStarted) {
            Clog.d(TAG, "liveDataRefresh - refresh not started");
            Toast.makeText(getActivity(), getString(R.string.mainmenu_refresh_fail), Toast.LENGTH_SHORT).show();
            ConnectionsManager.getInstance().unregisterRefreshListener(mOnRefreshListener);
        }
    }

    /**
     * Only a resumed fragment shows a toast and dismisses: result 1 gives the success toast, -1 or
     * -2 the failure toast, and other values no toast but still dismiss. The loading bar is hidden
     * in every case.
     */
    private void refreshEnd(int result) {
        Clog.d(TAG, "refreshEnd - result : " + ServerRefresher.resultToString(result));

        if (isResumed()) {
            switch (result) {
                case 1:
                    Toast.makeText(getActivity(), getString(R.string.mainmenu_refresh_success), Toast.LENGTH_LONG).show();
                    break;
                case -1:
                case -2:
                    Toast.makeText(getActivity(), getString(R.string.mainmenu_refresh_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
            dismiss();
        }

        hideLoading();
    }
}
