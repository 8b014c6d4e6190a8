/*
 * Shows recorded files as a browser with a header list on the left and content rows on the right,
 * plus a delete mode entered by a long press. RecordingsManager loads the data, and the listener
 * set in loadRecordingsData stores it in mHeaderData and mContentData, which refreshHeaderView and
 * refreshContentView hand to the two fragments. Sliding the header in or out runs on a worker
 * thread that posts margin steps to UiHandler, and handleCompleteViewState finishes the change.
 * The view mode (0 normal, 1 delete) and the view state (0 header shown, 1 header hidden) are kept
 * in RecordingsManager and steer key, back and focus handling.
 */
package tv.solvinia.mytvonline.rec;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.BaseActivity;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.MyTvOnlineApp;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.rec.fragment.RecordingsContentFragment;
import tv.solvinia.mytvonline.rec.fragment.RecordingsHeaderFragment;
import tv.solvinia.mytvonline.rec.model.RecordingsContentData;
import tv.solvinia.mytvonline.rec.model.RecordingsHeaderData;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.tvservice.OnTvStorageListener;

public class RecordingsBrowseActivity extends BaseActivity {

    /**
     * Becomes true after the first layout change of base_layout, or when a reload reports
     * unchanged data. Until then, header and content refreshes are put off by 100 ms through
     * mHandler instead of being applied at once.
     */
    private boolean mIsLayoutChanged = false;

    private RecordingsHeaderFragment mHeaderFragment;
    private RecordingsContentFragment mContentFragment;

    private FrameLayout mHeaderContainer;
    private FrameLayout mContentContainer;

    /**
     * Both masks start invisible in initUI. showDeleteBackground slides them in when delete mode
     * starts, and showNormalBackground slides them out when it ends.
     */
    private RelativeLayout mTopMaskLayout = null;
    private RelativeLayout mBottomMaskLayout = null;
    /**
     * Handed to the content fragment each time delete mode is entered by a long press.
     */
    private LinearLayout mBottomButtonLayout = null;

    /**
     * Holds the recordings-then-delete title built in initUI. It is shown only in delete mode: it
     * becomes visible when the top slide-in ends and is hidden when the bottom slide-out starts.
     */
    private TextView mDummyTitleView = null;

    private BrowseFrameLayout mBrowseFrame;
    private ProgressBar mLoadingView;

    /**
     * Redraws the content rows when the image-extraction-done notice arrives. The refresh goes
     * through runOnUiThread because it touches fragment views. Every other message is ignored.
     */
    private OnNotifyListener mOnNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int message, Bundle data) {
            switch (message) {
                case TTVNotifyMessage.NOTIFYMSG_APP_EXTRACT_REC_IMG_DONE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshContentView();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Reacts only to storage removal; onMediaMounted is left empty, so mounting changes nothing
     * here.
     */
    private OnTvStorageListener mStorageListener = new OnTvStorageListener() {

        @Override
        public void onMediaMounted(List<StorageInfo> list) {
        }

        @Override
        public void onMediaUnmounted(List<StorageInfo> list) {
            // Looks through the given list for a StorageInfo whose device name equals the
            // pref_recordings_storage value. If none matches, the warning dialog shows and closing
            // it ends the activity. That includes a null or empty list and an unset preference,
            // because equals(null) is false for every entry.
            String recordingStorageId = PrefManager.getInstance()
                    .getString("pref_recordings_storage", null);
            boolean isStorageConnected = false;
            if ((list != null && list.size() > 0)) {
                for (StorageInfo storageInfo : list) {
                    if (storageInfo.getDeviceName().equals(recordingStorageId)) {
                        Clog.r("RecordingsBrowseActivity", "Storage connected");
                        isStorageConnected = true;
                    }
                }
            }

            if (!isStorageConnected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWarningDialog();
                    }
                });
            }
        }
    };

    /**
     * Set by changeViewState and cleared only in handleCompleteViewState. While it is set, a
     * second slide request is refused and returns false.
     */
    private boolean mIsChangingViewState = false;

    /**
     * Built in onCreate. It receives the worker thread's slide steps and the delayed refreshes
     * from the load callbacks.
     */
    private Handler mHandler = null;

    /**
     * Header entries; type 1 entries are buttons and have no content row, so the position mappers
     * skip them. Replaced on each header load.
     */
    private ArrayList<RecordingsHeaderData> mHeaderData = null;
    /**
     * Content rows. Replaced only by a non-empty load; an empty load keeps the previous list.
     */
    private ArrayList<RecordingsContentData> mContentData = null;

    /**
     * Copied from a confirmed delete's isAllSelected flag. The next non-empty content load then
     * leaves delete mode and clears this flag.
     */
    private boolean mIsDeleteAllSelected = false;

    /**
     * Last key code seen by dispatchKeyEvent, whatever its action. While it is still -1,
     * getRealPosition returns the header index unchanged.
     */
    private int mLastInputKeyCode = -1;

    /**
     * The four slide animations are loaded on first use and their listeners are attached once;
     * later calls reuse the same objects.
     */
    private Animation mAniSlideInTop = null;
    private Animation mAniSlideInBottom = null;

    private Animation mAniSlideOutTop = null;
    private Animation mAniSlideOutBottom = null;

    /**
     * Kept so that showPinCode does not open a second PIN dialog while one is visible.
     */
    private PinDialogFragment mPinDialog = null;

    /**
     * Delivers the slide thread's messages on the thread whose looper it was built on, which is
     * the main thread since onCreate builds it. Message 0 passes arg1 as maxValue and arg2 as
     * value to updateViewState, and message 1 passes arg1 as the state to handleCompleteViewState.
     * The weak reference keeps queued messages from holding the activity.
     */
    private static class UiHandler extends Handler {
        WeakReference<RecordingsBrowseActivity> weakActivity;

        UiHandler(RecordingsBrowseActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    weakActivity.get().updateViewState(msg.arg1, msg.arg2);
                    break;
                case 1:
                    weakActivity.get().handleCompleteViewState(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recordings);

        // The handler must exist before loadRecordingsData, whose callbacks post delayed refreshes
        // to it.
        mHandler = new UiHandler(this);

        // initUI and initFragment come before the load, so the load callbacks find the views and
        // both fragments already set.
        initUI();
        initFragment();

        // Load recording files
        loadRecordingsData(false);

        // Resets the shared manager to normal mode with the header shown.
        RecordingsManager.getInstance().setViewMode(0);
        RecordingsManager.getInstance().setViewState(0);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.base_layout);
        // One-shot listener that removes itself on the first layout change and sets
        // mIsLayoutChanged. From then on, data refreshes are applied at once instead of after 100
        // ms.
        mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                mIsLayoutChanged = true;
            }
        });
    }

    private void initUI() {
        mHeaderContainer = (FrameLayout) findViewById(R.id.header_container);
        mContentContainer = (FrameLayout) findViewById(R.id.content_container);

        mTopMaskLayout = (RelativeLayout) findViewById(R.id.mask_top_layout);
        mTopMaskLayout.setVisibility(View.INVISIBLE);
        mBottomMaskLayout = (RelativeLayout) findViewById(R.id.mask_bottom_layout);
        mBottomMaskLayout.setVisibility(View.INVISIBLE);

        mBottomButtonLayout = (LinearLayout) findViewById(R.id.bottom_button_layout);

        mDummyTitleView = (TextView) findViewById(R.id.dummy_title);
        mDummyTitleView.setVisibility(View.GONE);
        mDummyTitleView.setText(getString(R.string.mainmenu_recordings) + " > "
                + getString(R.string.delete));

        mBrowseFrame = (BrowseFrameLayout) findViewById(R.id.browse_frame);
        // Steers D-pad focus between the two panes. Returning focused keeps focus where it is
        // while a slide starts. Returning null lets BrowseFrameLayout run its normal focus search.
        mBrowseFrame
                .setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
                    @Override
                    public View onFocusSearch(View focused, int direction) {
                        if (mHeaderContainer.getFocusedChild() != null) {
                            switch (direction) {
                                case View.FOCUS_RIGHT:
                                    // RIGHT from a focused header row slides the header out (state
                                    // 1) over 200 ms. If a slide is already running,
                                    // changeViewState returns false and the normal search runs
                                    // instead.
                                    if (mHeaderFragment.getGridView() != null
                                            && mHeaderFragment.getGridView()
                                                    .getFocusedChild() != null) {
                                        boolean isChanged = changeViewState(1,
                                                200);
                                        if (isChanged) {
                                            return focused;
                                        }
                                    }
                                    break;
                                case View.FOCUS_LEFT:
                                    // LEFT never leaves the header pane.
                                    return focused;

                                case View.FOCUS_DOWN:
                                    // DOWN from menu_container lands on the header grid rather
                                    // than wherever the normal search would go.
                                    if (focused.getId() == R.id.menu_container
                                            && mHeaderFragment.getGridView() != null) {
                                        return mHeaderFragment.getGridView();
                                    }
                                    break;
                            }
                        } else if (mContentContainer.getFocusedChild() != null) {
                            switch (direction) {
                                case View.FOCUS_LEFT:
                                    // LEFT from the content pane slides the header back in (state
                                    // 0); a refused change falls back to the normal search.
                                    if (mContentFragment != null) {
                                        boolean isChanged = changeViewState(0,
                                                200);
                                        if (isChanged) {
                                            return focused;
                                        }
                                    }
                                    break;
                            }
                        }
                        return null;
                    }
                });

        mLoadingView = (ProgressBar) findViewById(R.id.list_loading_bar);
    }

    private void registerStorage() {
        // Called from onResume only while recording storage is mounted; both listeners are removed
        // together in unregisterStorage.
        MOLTvManager.getInstance().addStorageListener(mStorageListener);
        MOLTvManager.getInstance().addNotifyListener(mOnNotifyListener);
    }

    private void unregisterStorage() {
        MOLTvManager.getInstance().removeStorageListener(mStorageListener);
        MOLTvManager.getInstance().removeNotifyListener(mOnNotifyListener);
    }

    /**
     * Warns that the storage is gone. The OK button itself does nothing, but dismissing the dialog
     * in any way finishes the activity with its exit transition.
     */
    private void showWarningDialog() {
        OneButtonDialog dialog = new OneButtonDialog(
                getString(R.string.warning),
                getString(R.string.storage_disconnected), null,
                getString(R.string.ok), new CommonDialog.IButtonEventListener() {

                    @Override
                    public void onButtonClicked(int selectedIndex) {
                    }
                });
        dialog.showDialog(getSupportFragmentManager(), "OneButtonDialog", this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishAfterTransition();
            }
        });
    }

    /**
     * Creates both fragments and links header selection to content scrolling. A single transaction
     * then places them in their containers; commit schedules that work rather than running it at
     * once.
     */
    private void initFragment() {
        mContentFragment = new RecordingsContentFragment();

        mHeaderFragment = new RecordingsHeaderFragment();
        mHeaderFragment.setSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder,
                    Object item,
                    RowPresenter.ViewHolder rowViewHolder,
                    Row row) {
                // Turns the selected header index into a content row index with getRealPosition.
                // It then asks the content fragment to show that row, passing the header's title
                // along.
                int selectedPos = mHeaderFragment.getSelectedPosition();
                if (mContentFragment != null && selectedPos >= 0
                        && mHeaderData != null
                        && mHeaderData.get(selectedPos) != null) {
                    int pos = getRealPosition(selectedPos);
                    mContentFragment.setRowPosition(pos,
                            mHeaderData.get(selectedPos).getTitle());
                }
            }
        });

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction
                .replace(R.id.header_container, mHeaderFragment,
                        "RecordingsHeaderFragment")
                .replace(R.id.content_container, mContentFragment,
                        "RecordingsContentFragment");
        fragmentTransaction.commit();
    }

    /**
     * Maps a header index to a content row index by skipping button headers. A button header's own
     * index is returned unchanged.
     */
    private int getRealPosition(int pos) {
        // Before any key has been pressed, or with no header data, the index is used as is. An
        // index at or past the header count is also returned unchanged.
        if (mHeaderData == null || mLastInputKeyCode == -1) {
            return pos;
        } else {
            if (mHeaderData.size() <= pos) {
                return pos;
            }

            // Button headers map to -1, the others to their index among content rows
            ArrayList<Integer> posList = new ArrayList<Integer>();
            int headerPos = 0;
            for (int index = 0; index < mHeaderData.size(); index++) {
                if (mHeaderData.get(index).getType() == 1) {
                    posList.add(-1);
                } else {
                    posList.add(headerPos);
                    headerPos++;
                }
            }

            // Example: header types [0,1,0,0] give posList [0,-1,1,2]. Index 2 maps to 1, and
            // index 1, a button, comes back as 1.
            if (posList.get(pos) != -1) {
                pos = posList.get(pos);
            }
            return pos;
        }
    }

    /**
     * Returns false and does nothing while a slide is running. Otherwise it starts a worker thread
     * and returns true at once, before any step has been applied.
     */
    private boolean changeViewState(final int state, final long duration) {
        if (mIsChangingViewState) {
            return false;
        }
        mIsChangingViewState = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The slide runs in steps of about a tenth of maxValue, the header width, sleeping
                // duration/10 between steps (20 ms for 200). Example with a width of 300: state 0
                // sends about 30, 60 … 300, and state 1 sends about 270, 240 … 0.
                float interpolatedTime = (float) 0.1;
                long timeInterval = duration / 10;
                int maxValue = getResources().getDimensionPixelOffset(
                        R.dimen.recordings_header_view_width);

                int value = 0;
                // State 0 brings the header in: the content's item headers are hidden first, then
                // value climbs until it reaches maxValue.
                if (state == 0) {
                    mContentFragment.showItemHeaders(false);
                    while (value < maxValue) {
                        value = (int) (maxValue * interpolatedTime);

                        Clog.r("RecordingsBrowseActivity", "state = " + state);
                        Clog.r("RecordingsBrowseActivity", "maxValue = " + maxValue);
                        Clog.r("RecordingsBrowseActivity", "perTime = " + timeInterval);
                        Clog.r("RecordingsBrowseActivity", "value = " + value);
                        Clog.r("RecordingsBrowseActivity", "interpolatedTime = "
                                + interpolatedTime);

                        try {
                            Thread.sleep(timeInterval);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Each step goes to the handler as message 0, so the margin changes in
                        // updateViewState run on the handler's thread and not on this worker.
                        mHandler.sendMessage(mHandler.obtainMessage(
                                0,
                                maxValue, value));
                        interpolatedTime += 0.1F;
                    }
                } else if (state == 1) {
                    // State 1 pushes the header out: the content's item headers are shown first,
                    // then value falls from maxValue until it is 0 or less.
                    mContentFragment.showItemHeaders(true);
                    value = maxValue;
                    while (value > 0) {
                        value = (int) (maxValue - (maxValue * interpolatedTime));

                        Clog.r("RecordingsBrowseActivity", "state = " + state);
                        Clog.r("RecordingsBrowseActivity", "maxValue = " + maxValue);
                        Clog.r("RecordingsBrowseActivity", "perTime = " + timeInterval);
                        Clog.r("RecordingsBrowseActivity", "value = " + value);
                        Clog.r("RecordingsBrowseActivity", "interpolatedTime = "
                                + interpolatedTime);

                        try {
                            Thread.sleep(timeInterval);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(
                                0,
                                maxValue, value));
                        interpolatedTime += 0.1F;
                    }
                }
                // Sent after the last step, so the completion is handled after every margin step.
                // Any state other than 0 or 1 sends no steps, only this message.
                mHandler.sendMessage(mHandler
                        .obtainMessage(
                                1,
                                state, 0));
            }
        });
        t.start();
        return true;
    }

    /**
     * Shows the loading bar, sets the manager's listener, then starts the file load.
     * isChangeSortBy forces the rows to be rebuilt even when the files have not changed.
     */
    public void loadRecordingsData(final boolean isChangeSortBy) {
        showLoading();
        RecordingsManager.getInstance().setDataLoadListener(
                new RecordingsManager.IRecordingDataLoadListener() {
                    @Override
                    public void onLoadFileDataCompleted(boolean isSameData) {
                        // Unchanged data means the layout can take refreshes at once, so the 100
                        // ms delay is skipped.
                        if (isSameData) {
                            mIsLayoutChanged = true;
                        }

                        Clog.r("RecordingsBrowseActivity",
                                "onLoadFileDataCompleted isSameData : "
                                        + isSameData + " / isChangeSortBy : "
                                        + isChangeSortBy);

                        // A sort change always rebuilds; otherwise buildRecordingsData gets true
                        // only when the file data changed.
                        if (isChangeSortBy) {
                            RecordingsManager.getInstance().buildRecordingsData(
                                    true);
                        } else {
                            RecordingsManager.getInstance().buildRecordingsData(
                                    !isSameData);
                        }
                    }

                    @Override
                    public void onLoadHeaderData(
                            ArrayList<RecordingsHeaderData> headerData) {
                        // With no headers, a warning is shown through runOnUiThread and dismissing
                        // it finishes the activity. The empty list is still stored and passed to
                        // the header fragment below.
                        if (headerData == null || headerData.size() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    OneButtonDialog dialog = new OneButtonDialog(
                                            getString(R.string.warning),
                                            getString(R.string.empty_recording_files),
                                            null,
                                            getString(R.string.ok),
                                            new CommonDialog.IButtonEventListener() {

                                                @Override
                                                public void onButtonClicked(
                                                        int selectedIndex) {
                                                }
                                            });
                                    dialog.showDialog(
                                            getSupportFragmentManager(),
                                            "OneButtonDialog",
                                            RecordingsBrowseActivity.this);
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finishAfterTransition();
                                        }
                                    });
                                }
                            });
                        }

                        mHeaderData = headerData;
                        // The header refresh is applied now if the layout is ready, or 100 ms
                        // later through mHandler.
                        if (mIsLayoutChanged) {
                            refreshHeaderView();
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshHeaderView();
                                }
                            }, 100);
                        }
                    }

                    @Override
                    public void onLoadContentData(
                            ArrayList<RecordingsContentData> contentData) {
                        // An empty content load reacts only in delete mode, with the same
                        // warning-then-finish dialog. In normal mode it keeps the previous content
                        // and leaves the loading bar showing.
                        if (contentData == null || contentData.size() == 0) {
                            int viewMode = RecordingsManager.getInstance()
                                    .getViewMode();
                            if (viewMode == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        OneButtonDialog dialog = new OneButtonDialog(
                                                getString(R.string.warning),
                                                getString(R.string.empty_recording_files),
                                                null,
                                                getString(R.string.ok),
                                                new CommonDialog.IButtonEventListener() {

                                                    @Override
                                                    public void onButtonClicked(
                                                            int selectedIndex) {
                                                    }
                                                });
                                        dialog.showDialog(
                                                getSupportFragmentManager(),
                                                "OneButtonDialog",
                                                RecordingsBrowseActivity.this);
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(
                                                    DialogInterface dialog) {
                                                finishAfterTransition();
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            // Only a non-empty load replaces mContentData and hides the loading
                            // bar.
                            mContentData = contentData;
                            hideLoading();
                            if (mIsLayoutChanged) {
                                refreshContentView();
                            } else {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshContentView();
                                    }
                                }, 100);
                            }

                            // After a delete-all, the fresh data returns the screen to normal
                            // mode: masks slide out, the mode goes back to 0 and the fragment
                            // drops its delete layout.
                            if (mIsDeleteAllSelected) {
                                showNormalBackground();
                                RecordingsManager.getInstance().setViewMode(0);
                                mContentFragment.setNormalMode();

                                mIsDeleteAllSelected = false;
                            }
                        }
                    }

                    @Override
                    public void onLoadFail(int errCode) {
                    }
                });

        RecordingsManager.getInstance().buildFileData(this);
    }

    /**
     * Hands the current header list, which may be null or empty, to the header fragment.
     */
    private void refreshHeaderView() {
        Clog.r("RecordingsBrowseActivity", "refreshHeaderView");
        mHeaderFragment.setListData(mHeaderData);
    }

    private void refreshContentView() {
        Clog.r("RecordingsBrowseActivity", "refreshContentView");
        // A thumbnail notice (8193) may come while no content has loaded: the recording being
        // written is left out of the list, though its thumbnail is asked for.
        if (mContentData == null) {
            return;
        }
        // In delete mode only the rows are replaced and the current row position is kept.
        // Otherwise the content scrolls to row 0, titled with the first type 0 header.
        mContentFragment.setListData(mContentData);
        int viewMode = RecordingsManager.getInstance().getViewMode();
        if (viewMode == 1) {
            return;
        }
        if (mHeaderData != null) {
            // If no header has type 0, initPos stays 0 and header 0's title is used. Example:
            // types [1,0,0] give initPos 1.
            int initPos = 0;
            for (int i = 0; i < mHeaderData.size(); i++) {
                if (mHeaderData.get(i).getType() == 0) {
                    initPos = i;
                    break;
                }
            }
            mContentFragment.setRowPosition(0, mHeaderData.get(initPos)
                    .getTitle());
        }
    }

    /**
     * Both loading methods are null-guarded, since the bar is only looked up in initUI.
     */
    public void showLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only in delete mode with content loaded. It collects the checked rows' file paths and
     * asks for confirmation; nothing checked means no dialog.
     */
    public void runDeleteEvent(boolean isAllSelected) {
        Clog.r("RecordingsBrowseActivity", "runDeleteEvent isAllSelected : " + isAllSelected);
        int viewMode = RecordingsManager.getInstance().getViewMode();
        if (viewMode == 1) {
            if (mContentData == null) {
                return;
            }

            ArrayList<String> deleteFileList = new ArrayList<String>();
            for (RecordingsContentData data : mContentData) {
                if (data.isChecked()) {
                    deleteFileList.add(data.getFilePath());
                }
            }

            if (deleteFileList.size() == 0) {
                return;
            }

            // Index 0 in the listener is the first listed button, OK; any other index leaves the
            // files untouched.
            CommonDialog dialog = new TwoButtonDialog(
                    getString(R.string.delete),
                    getString(R.string.msg_delete_files), null,
                    getString(R.string.ok), getString(R.string.cancel),
                    1, new CommonDialog.IButtonEventListener() {

                        @Override
                        public void onButtonClicked(int selectedIndex) {
                            if (selectedIndex == 0) {
                                // The content fragment is told about the delete before the manager
                                // is asked to remove the files.
                                mContentFragment
                                        .sendDeleteCompleted(isAllSelected);
                                RecordingsManager
                                        .getInstance()
                                        .requestDeleteFiles(
                                                deleteFileList,
                                                new RecordingsManager.IRecordingFileDeleteListener() {
                                                    @Override
                                                    public void onDeleteCompleted() {
                                                        Clog.r("RecordingsBrowseActivity",
                                                                "onDeleteCompleted");
                                                        Toast.makeText(
                                                                RecordingsBrowseActivity.this,
                                                                "Delete Completed.",
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                        // Records whether everything was deleted, so the
                                                        // next content load in onLoadContentData leaves
                                                        // delete mode. It then asks the manager for the data
                                                        // after deletion.
                                                        mIsDeleteAllSelected = isAllSelected;
                                                        RecordingsManager
                                                                .getInstance()
                                                                .requestDeleteAfterData(
                                                                        isAllSelected);
                                                    }
                                                });
                            }
                        }
                    });

            dialog.setTopIcon(getDrawable(R.drawable.ic_connection_expire));
            dialog.showDialog(getSupportFragmentManager(), "TwoButtonDialog",
                    this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the header pane has focus, the header fragment sees the key first, and if it
        // consumes it nothing below runs.
        Fragment focusFragment = getCurrentFragment();
        if (focusFragment != null
                && focusFragment instanceof IDispatchKeyEvent) {
            if (((IDispatchKeyEvent) focusFragment).dispatchKeyEvent(event)) {
                return true;
            }
        }

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Stored for every event that reaches here, which is what lets getRealPosition start
        // mapping indices.
        mLastInputKeyCode = keyCode;

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER// DPAD_CENTER key
                || keyCode == KeyEvent.KEYCODE_ENTER) {// ENTER key
            // A long press of center or enter while the content pane has focus in normal mode
            // enters delete mode. The fragment gets the button layout, the masks slide in, the
            // mode becomes 1 and the fragment switches to delete mode.
            if (event.isLongPress() && mContentContainer.hasFocus()
                    && RecordingsManager.getInstance().getViewMode() == 0) {
                mContentFragment.setBottomButtonLayout(mBottomButtonLayout);

                showDeleteBackground();

                RecordingsManager.getInstance().setViewMode(1);
                mContentFragment.setDeleteMode();
            }
        }

        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: // UP key
                    // In delete mode, D-pad key-down events go to the content fragment and its
                    // result is returned, so normal focus movement does not run.
                    if (RecordingsManager.getInstance().getViewMode() == 1) {
                        return mContentFragment.onKeyDown(keyCode);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN: // DOWN key
                    if (RecordingsManager.getInstance().getViewMode() == 1) {
                        return mContentFragment.onKeyDown(keyCode);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: // RIGHT key
                    if (RecordingsManager.getInstance().getViewMode() == 1) {
                        return mContentFragment.onKeyDown(keyCode);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT: // LEFT key
                    if (RecordingsManager.getInstance().getViewMode() == 1) {
                        return mContentFragment.onKeyDown(keyCode);
                    }
                    break;
                // Without the function modifier, green deletes the selection in delete mode,
                // passing whether every row is selected, but only if something is selected. Red
                // selects all rows in delete mode.
                case KeyEvent.KEYCODE_PROG_GREEN: // 184 delete
                    if (!event.isFunctionPressed()) {
                        if (RecordingsManager.getInstance().getViewMode() == 1
                                && !mContentFragment.isAllDeselected()) {
                            runDeleteEvent(mContentFragment.isAllSelected());
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_PROG_RED: // 183 select all
                    if (!event.isFunctionPressed()) {
                        if (RecordingsManager.getInstance().getViewMode() == 1) {
                            mContentFragment.runSelectAllEvent();
                        }
                    }
                    break;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            // On key up, F10, or red with the function modifier, opens the live screen at 0 and
            // consumes the key.
            switch (keyCode) {
                case KeyEvent.KEYCODE_F10: // 140
                case KeyEvent.KEYCODE_PROG_RED: // 183
                    if (event.getKeyCode() == KeyEvent.KEYCODE_F10
                            || event.isFunctionPressed()) {
                        MolUtils.startLiveActivity(this, 0);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_F11: // 141
                case KeyEvent.KEYCODE_PROG_GREEN: // 184
                    // F11, or green with the function modifier, opens the VOD list when VOD is
                    // supported, finishing this activity. While the PVR controller is recording it
                    // shows a recording warning instead. Without VOD support the key falls
                    // through.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_F11
                            || event.isFunctionPressed()) {
                        if (ConnectionsManager.getInstance()
                                .isSupportVod(false)) {
                            PvrController controller = ((MyTvOnlineApp) getApplication())
                                    .getPvrController();
                            if (controller != null && controller.isRecording()) {
                                showRecordWarningDialog();
                            } else {
                                MolUtils.startVodListActivity(this, false);
                                finish();
                            }
                            return true;
                        }
                    }
                    break;
                // Key code 249 also opens the live screen at 0.
                case 249:
                    MolUtils.startLiveActivity(this, 0);
                    return true;
            }
        }
        // Keys not consumed above get the default dispatch, including focus search through
        // mBrowseFrame.
        return super.dispatchKeyEvent(event);
    }

    /**
     * The top mask becomes visible when its slide-in starts, and the title shows when it ends. The
     * bottom mask becomes visible at its own start.
     */
    private void showDeleteBackground() {
        if (mAniSlideInTop == null) {
            mAniSlideInTop = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_top_mask);
            mAniSlideInTop.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mTopMaskLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDummyTitleView.setVisibility(View.VISIBLE);
                }
            });
        }

        if (mAniSlideInBottom == null) {
            mAniSlideInBottom = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_bottom_mask);
            mAniSlideInBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBottomMaskLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }

        mBottomMaskLayout.startAnimation(mAniSlideInBottom);
        mTopMaskLayout.startAnimation(mAniSlideInTop);
    }

    /**
     * The title hides as soon as the bottom slide-out starts. Each mask turns invisible only when
     * its own slide-out ends, so it stays drawn during the animation.
     */
    private void showNormalBackground() {
        if (mAniSlideOutTop == null) {
            mAniSlideOutTop = AnimationUtils.loadAnimation(this,
                    R.anim.slide_out_top_mask);
            mAniSlideOutTop.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mTopMaskLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

        if (mAniSlideOutBottom == null) {
            mAniSlideOutBottom = AnimationUtils.loadAnimation(this,
                    R.anim.slide_out_bottom_mask);
            mAniSlideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mDummyTitleView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mBottomMaskLayout.setVisibility(View.INVISIBLE);
                }
            });
        }

        mBottomMaskLayout.startAnimation(mAniSlideOutBottom);
        mTopMaskLayout.startAnimation(mAniSlideOutTop);
    }

    @Override
    public void onBackPressed() {
        // In delete mode, back leaves delete mode and undims every row instead of closing the
        // screen.
        int viewMode = RecordingsManager.getInstance().getViewMode();
        if (viewMode == 1) {
            showNormalBackground();

            RecordingsManager.getInstance().setViewMode(0);
            mContentFragment.setNormalMode();
            mContentFragment.refreshAllItemDim(false);
        } else {
            // With the header hidden, back slides it in instead of closing. The key is used up
            // even when a slide is already running and the request is refused.
            if (RecordingsManager.getInstance().getViewState() == 1) {
                changeViewState(0, 200);
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * Opens a parental PIN dialog unless one is already visible or the runnable is null. The
     * runnable runs only when the dialog closes with a true result.
     */
    public void showPinCode(Runnable pinMatchRunnable) {
        boolean isVisible = false;
        if (mPinDialog != null && mPinDialog.isVisible()) {
            isVisible = true;
        }
        if (!isVisible && pinMatchRunnable != null) {
            mPinDialog = new PinDialogFragment(PinDialogFragment.PinType.PARENTAL,
                    (ViewGroup) getWindow().getDecorView());
            mPinDialog.show(getSupportFragmentManager(), "PinDialogFragment");
            mPinDialog.setOnDismissListener(new PinDialogFragment.OnPinDismissListener() {
                @Override
                public void onDismiss(boolean result) {
                    if (result) {
                        pinMatchRunnable.run();
                    }
                }
            });
        }
    }

    /**
     * Only the header fragment is ever returned; content keys are handled by the rules in
     * dispatchKeyEvent.
     */
    private Fragment getCurrentFragment() {
        if (mHeaderContainer != null && mHeaderContainer.hasFocus()) {
            return mHeaderFragment;
        }

        return null;
    }

    /**
     * Ends a slide: it clears the busy flag so a new slide may start and stores the state read by
     * onBackPressed.
     */
    private void handleCompleteViewState(int state) {
        mIsChangingViewState = false;
        RecordingsManager.getInstance().setViewState(state);

        switch (state) {
            case 1:
                // State 1 removes the header from the layout, moves focus to the content and
                // undims its rows. It also shows the help toast when on-screen help is enabled.
                mHeaderContainer.setVisibility(View.GONE);
                mContentContainer.requestFocus();
                mContentFragment.refreshAllItemDim(false);

                if (PrefManager.getInstance().isOnScreenHelpEnabled()) {
                    MolUtils.showToast(this, R.string.msg_toast_help, Toast.LENGTH_SHORT);
                }
                break;
            case 0:
                // State 0 dims the rows and gives focus to the header grid. The grid then selects
                // the header matching the current content row.
                mContentFragment.refreshAllItemDim(true);
                mHeaderContainer.setVisibility(View.VISIBLE);
                mHeaderFragment.getGridView().requestFocus();
                int headerPos = getRealPositionChangeView(mContentFragment
                        .getSelectedPosition());
                mHeaderFragment.getGridView().setSelectedPosition(headerPos);
                break;
        }
    }

    /**
     * Inverse of getRealPosition: maps a content row index back to the index of its header,
     * skipping button headers. A negative index, or one past the header count, gives 0.
     */
    private int getRealPositionChangeView(int contentPos) {
        if (contentPos < 0 || (mHeaderData.size() - 1) < contentPos) {
            return 0;
        }

        int index = 0;
        // Header positions that are not buttons, in content row order
        ArrayList<Integer> posList = new ArrayList<Integer>();
        for (int i = 0; i < mHeaderData.size(); i++) {
            if (mHeaderData.get(i).getType() != 1) {
                posList.add(i);
            }
        }

        // Example: header types [0,1,0,0] give posList [0,2,3], so content row 1 maps to header 2.
        index = posList.get(contentPos);
        return index;
    }

    /**
     * Places both panes for one slide step. Example with maxValue 300 and value 120: the header's
     * left margin is -180 and the content starts at 120. Value 300 shows the whole header, and 0
     * pushes it fully off the left edge.
     */
    private void updateViewState(int maxValue, int value) {
        FrameLayout.LayoutParams headerLP = (FrameLayout.LayoutParams) mHeaderContainer
                .getLayoutParams();
        headerLP.leftMargin = -(maxValue - value);
        mHeaderContainer.setLayoutParams(headerLP);

        FrameLayout.LayoutParams contentLP = (FrameLayout.LayoutParams) mContentContainer
                .getLayoutParams();
        contentLP.leftMargin = value;
        mContentContainer.setLayoutParams(contentLP);

        mBrowseFrame.requestLayout();
    }

    public boolean hasFocusHeader() {
        return mHeaderContainer.hasFocus();
    }

    public boolean hasFocusContent() {
        return mContentContainer.hasFocus();
    }

    /**
     * Moves focus into the header pane, selects its first item and hides the content's item
     * headers.
     */
    public void requestFocusHeader() {
        mContentContainer.clearFocus();
        mHeaderContainer.requestFocus();
        mHeaderFragment.setFocusFirstItem();
        mContentFragment.showItemHeaders(false);
    }

    /**
     * Moves focus from the header pane to the content pane.
     */
    public void requestFocusContent() {
        mHeaderContainer.clearFocus();
        mContentContainer.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Clog.r("RecordingsBrowseActivity", "onResume");

        // If the recording storage is not mounted, the warning closes the activity when dismissed
        // and no listeners are registered. Otherwise the app state is set for the recordings list
        // and both listeners are added.
        if (!RecordingsManager.getInstance().isRecordingStorageMounted()) {
            Clog.r("RecordingsBrowseActivity", "onStart but recordings storage ejected");
            showWarningDialog();
        } else {
            LiveManager.getInstance().changeAppState(TAppState.STATE_OTT_RecPlayList);
            registerStorage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Clog.r("RecordingsBrowseActivity", "onPause");
        // Stops any file load in progress and removes both listeners, so no storage or image
        // notices reach a paused screen.
        RecordingsManager.getInstance().stopBuildFileData();
        unregisterStorage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Clog.r("RecordingsBrowseActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Clog.r("RecordingsBrowseActivity", "onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
