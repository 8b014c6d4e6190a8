/*
 * Turns remote-control keys into live-TV actions: channel changes, channel and group list
 * navigation, the info bar, search, a sleep timer and favorite or lock toggles. Tuning and PIN
 * prompts are handed to the hosting LiveActivity, and channel and group state is read from the
 * LiveManager singleton. Views are bound in onCreateView, and the notify, EPG and player listeners
 * are added in onResume and removed in onPause. Deferred work goes through one UiHandler keyed by
 * message codes, so removing a code cancels that pending action: auto-hiding the info layout,
 * loading a browsed group, refreshing network icons, the playback-limit timer and EPG updates.
 * Subclasses supply the service type and the abstract key, search-cancel and playback-limit hooks.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

import tv.solvinia.androidtvutil.NetworkUtils;
import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.config.TWarning;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.dialog.PinDialogFragment;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.WDigitalClockV2;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.EpgService;
import tv.solvinia.mytvonline.live.ChannelNumberInputLayout;
import tv.solvinia.mytvonline.live.ILiveFragment;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.VpnManager;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.manager.LockChannelState;
import tv.solvinia.mytvonline.live.model.BrowseChannelResult;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.player.LivePlayer;
import tv.solvinia.mytvonline.live.player.PlayerType;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTsManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

public abstract class BaseLiveFragment extends Fragment implements IDispatchKeyEvent, ILiveFragment {
    private static final String TAG = "BaseLiveFragment";

    /**
     * Refresh period for the network and signal icons while the info layout is visible; multiplied
     * by 1000 it gives the 5000 ms delay used with UPDTAE_NETWORK_IMG.
     */
    private static final int UPDATE_TIME_PERIOD_SEC = 5;
    /**
     * Message codes for mUiHandler. Each value is distinct, so removeMessages with one code
     * cancels only that kind of pending action.
     */
    protected static final int HIDE_LIVE_INFO = 1;
    protected static final int SHOW_GROUP_LIST = 2;
    protected static final int UPDTAE_NETWORK_IMG = 8;
    protected static final int PLAYBACK_LIMIT = 6;

    protected static final int UPDATE_EPG = 32;
    protected static final int EPG_ALL_STATE_CHANGED = 48;
    protected static final int EPG_ALL_TIMEOUT = 49;

    /**
     * Duration in milliseconds applied to both the fade-in and the fade-out animation in onCreate.
     */
    protected static final int INFO_LAYOUT_APPEAR_ANIMATION_DURATION = 400;

    /**
     * Cached in onCreate; its fragment manager is used to show the playback-limit dialog and
     * dialogs passed to showDialog.
     */
    LiveActivity mParentActivity;

    LiveButtonContainer mButtonContainer;
    LiveInfoContainer mInfoContainer;
    private ProgressBar mProgressBar;

    private ImageView mNetworkIcon;

    /**
     * Carries every deferred UI action in this class; onPause clears all of its messages at once.
     */
    UiHandler mUiHandler;

    private Animation mFadeInLiveLayoutAnimation;
    private Animation mFadeOutLiveLayoutAnimation;

    private ContentObserver mVolumeObserver;

    LiveChannelListLayout mChannelListLayout;

    /**
     * The dialog shown through showDialog; mDialogDismissListener sets it back to null when it
     * closes.
     */
    BaseDialog mDialog;
    private CommonDialog mLiveVodDialog;
    private OneButtonDialog mPlaybackLimitDialog;
    /**
     * URL from the latest onNotifyVodChannel. The OK button reads it only when pressed, so a newer
     * notification while the dialog is open changes what is launched.
     */
    private String mLiveVodUrl;

    private VpnManager mVpnManager;
    LiveStreamInfoIcon mStreamInfoIconAfr;
    private LiveStreamInfoIcon mStreamIconSubtitle;
    private LiveStreamInfoIcon mStreamIconAudio;
    /**
     * Kept and reused by the sleep-timer key so repeated presses change the text of one toast
     * instead of queuing new ones.
     */
    Toast mToast = null;
    private LiveSearchLayout mSearchLayout;

    RelativeLayout mInfoLayout;

    ChannelNumberInputLayout mNumberInputLayout;

    private SubTitleView mSubTitleView;

    /**
     * Non-null marks that a time-shift dialog is in mDialog; cancelCloudTimeShift hides the dialog
     * only in that case.
     */
    ServiceInfo mCloudTimeShiftServiceInfo; //for timeshift dialog

    public abstract int getServiceType();

    /**
     * Passed to the activity's favorite and lock changers so the button bar, info bar and channel
     * list are updated once a flag changes.
     */
    private LiveActivity.OnOptionChangedListener mOnOptionChangedListener =
            new LiveActivity.OnOptionChangedListener() {
        @Override
        public void onOptionChanged(int optionFlag, ServiceInfo serviceInfo) {
            handleChannelOptionChanged(optionFlag, serviceInfo);
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; only SCREEN_ON is acted on, and it
     * goes to the handleScreenOn hook.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                handleScreenOn();
            }
        }
    };

    /**
     * Hooks for subclasses; they do nothing here.
     */
    void handleScreenOn() { }

    protected void handleStkTimeShift(Bundle notifiBundle) { }

    protected void errorLoadCloudTimeShift(Bundle notifiBundle) { }

    /**
     * Each player callback is posted to mUiHandler, so the icon update and the dialog creation run
     * on the handler's thread rather than the caller's.
     */
    private LivePlayer.OnLivePlayerListener mOnLivePlayerListener =
            new LivePlayer.OnLivePlayerListener() {
        @Override
        public void onStreamStarted(PlayerType playerType) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateStreamIcons();
                }
            });
        }

        @Override
        public void onNotifyVodChannel(PlayerType playerType, int screenType, String vodUrl) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showVodStreamingInfoDialog(screenType, vodUrl);
                }
            });
        }
    };

    /**
     * Registered with LiveManager in onStart and removed in onStop.
     */
    private BaseLiveManager.OnChannelListener mOnChannelListener =
            new BaseLiveManager.OnChannelListener() {
        @Override
        public void onChannelChangeRequested(
                ServiceInfo serviceInfo, GroupItem groupItem, LockChannelState lockState) {
            Clog.d(TAG,"onChannelChangeRequested");
            handleChannelChangeRequested(serviceInfo, groupItem);
        }

        @Override
        public void onPipStopped() {
            Clog.d(TAG,"onPipStopped");
            handlePipStopped();
        }
    };

    void handlePipStopped() {
    }

    /**
     * Reloads the list only when the adapter shows another group: it selects the requested group
     * and loads its channels. The lock state passed to the listener is not used.
     */
    void handleChannelChangeRequested(ServiceInfo serviceInfo, GroupItem group) {
        if (mChannelListLayout.getChannelAdapterGroup().getId() != group.getId()) {
            mChannelListLayout.setSelectedGroup(group);
            List<ServiceInfo> channels = LiveManager.getInstance().getChannelList(group.getId());
            mChannelListLayout.setChannels(group, channels);
        }
    }

    /**
     * Cancels any pending delayed channel change first. Only if the number input is showing does
     * it hide it and return the list selection to the given channel.
     */
    private void cancelNumberSearch(ServiceInfo currentChannel) {
        ((LiveActivity)getActivity()).cancelChangeChannel();

        if (mNumberInputLayout.isShown()) {
            mNumberInputLayout.setVisibility(View.GONE);
            mChannelListLayout.handleNumberSearchEnded(currentChannel);
        }
    }

    /**
     * Clicks are ignored while the info layout fades out, so a button on a bar that is
     * disappearing cannot fire.
     */
    private View.OnClickListener mOnLiveActionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isLiveLayoutFadeOutAnimating()) {
                handleActionButtonClick(view.getId());
            }
        }
    };

    /**
     * Set when a key-down repeat reports a long press and read and cleared on the matching key-up;
     * onPause also resets it so a press interrupted by a pause does not leak into the next one.
     */
    private boolean mIsLongPress = false;

    /**
     * Holds the last DPAD_CENTER down event. An OK key-up with no recorded down is dropped, so a
     * release whose press went elsewhere does not trigger handleOkKey.
     */
    KeyEvent pairEvent = null;
    /**
     * Single entry point for keys. It filters keys when no server is connected, pairs OK down and
     * up, gives every key to the search layout while it is open, and otherwise splits events into
     * onKeyDown and onKeyUp.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // With no connected server every key-down is swallowed, and every key-up except MENU and
        // ESCAPE is swallowed too; those two fall through to normal handling.
        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.r(TAG, "dispatchKeyEvent - has no connected server");
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_ESCAPE:
                        break;
                    default:
                        return true;
                }
            }
        }

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            pairEvent = keyEvent;
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (pairEvent == null) {
                Clog.r(TAG, "wrong KEYCODE_OK(DPAD_CENTER) KeyEvent. cause by ACTION_DOWN event ignored");
                return false;
            } else {
                pairEvent = null;
            }
        }

        // While the search layout is shown it receives every key, and none reach the live
        // handlers.
        if (mSearchLayout.isShown()) {
            return mSearchLayout.dispatchKeyEvent(keyEvent);
        } else {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyEvent.isLongPress()) {
                    mIsLongPress = true;
                }
                return onKeyDown(keyEvent);
            } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // The long-press flag is copied and cleared before onKeyUp runs, so the next press
                // starts with it false.
                boolean isLongPress = mIsLongPress;
                mIsLongPress = false;
                return onKeyUp(keyEvent, isLongPress);
            }
            // Actions other than down and up are not handled here.
            return false;
        }
    }

    /**
     * Handles key-down events; true consumes the key. Most single-press behaviour lives in
     * onKeyUp, and this method mostly reacts to long presses and to directional navigation.
     */
    boolean onKeyDown(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        switch (keyCode) {
            // BACK and key code 250 are consumed on down; a long press opens the history dialog,
            // and short-press behaviour runs on key-up.
            case KeyEvent.KEYCODE_BACK:
            case 250:
                if (keyEvent.isLongPress()) {
                    showHistoryDialog();
                }
                return true;
            // Sleep timer. The first press, or a press more than 5 s after the stored update time,
            // only shows the minutes left. A press within 5 s steps the timer. The case ends by
            // returning false, so the key is not consumed.
            case KeyEvent.KEYCODE_F6: {
                long updateSleepTime = AlarmManager.getInstance().getUpdateSleepTime();
                long now = System.currentTimeMillis();
                long sleeptime = AlarmManager.getInstance().getSleepTime();

                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Clog.r(TAG, "Sleep Time now : " + dtFormat.format(now));
                Clog.r(TAG, "Sleep Time sleepTime : " + dtFormat.format(sleeptime));

                long minuteRemained;
                // The update time is refreshed only in this branch, so the 5 s window is measured
                // from the first press of a burst and not from the last step.
                if((updateSleepTime == 0) || (now > updateSleepTime + 5000)) {
                    AlarmManager.getInstance().updateSleepTime(now);
                    long time = sleeptime - now;
                    if(time <= 0) {
                        minuteRemained = 0;
                    } else {
                        // Whole minutes remain, rounded down; for example, 150000 ms left gives 2.
                        minuteRemained = time / (60 * 1000);
                    }
                } else {
                    // a repeated press within 5 seconds steps the timer up by 10 minutes
                    long time = sleeptime - now;
                    minuteRemained = time / (60 * 1000);
                    long minute = 10;
                    // Below 10 minutes, or with no timer running, the step is 10. Otherwise the
                    // value is rounded down to a multiple of 10, 10 is added, and it wraps at 130.
                    // For example, 37 gives 30 + 10 = 40, and 125 gives 130 % 130 = 0, which turns
                    // the timer off.
                    if(time > 0 && minuteRemained >= 10) {
                        minute = (minuteRemained - (minuteRemained % 10)) + 10;
                        minute = (minute) % 130;
                    }

                    // The value passed is in milliseconds: one minute plus the chosen minutes. A
                    // step of 40 passes 60000 + 2400000 = 2460000. A step of 0 passes -1 (off).
                    AlarmManager.getInstance().setSleepTime(minute > 0 ? 60*1000+(minute * 60 * 1000) : -1);
                    minuteRemained = minute;
                }

                String str;
                // Any positive minute count is shown; zero or less reads as off.
                if (minuteRemained > 0) {
                    str = "Sleep : " + minuteRemained + " Min ";
                } else {
                    str = "Sleep : Off";
                }

                if(mToast != null) {
                    mToast.setText(str);
                } else {
                    mToast = Toast.makeText(getActivity(), str, Toast.LENGTH_LONG);
                }
                mToast.show();

            } return false;
            // ESCAPE down is consumed on a short press and passed on when it is a long press.
            case KeyEvent.KEYCODE_ESCAPE:
                return !keyEvent.isLongPress();
            // Plain green opens search on down. F11, or green with the function modifier, opens
            // the VOD list only on a long press; short presses of those combinations are handled
            // on key-up.
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_F11
                        && !keyEvent.isFunctionPressed()) {
                    showSearch();
                } else if (keyEvent.isLongPress()) {
                    ((LiveActivity)getActivity()).startVodListActivity(true);
                    return true;
                }
                break;
            // A single channel up or down press is left to key-up by returning false here; only
            // once the long-press flag is set does each repeated down step the channel.
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (mIsLongPress) {
                    handleChannelUpDownKey(keyEvent);
                } else {
                    return false;
                }
                return true;
            // LEFT first cancels the auto-hide and any pending delayed change. It then opens the
            // channel list when the navigation bar is focused. If the list is open, it ends number
            // entry and opens the group panel unless a search list or the panel is already shown.
            // If the info layout is hidden, it calls the subclass hook.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mUiHandler.removeMessages(HIDE_LIVE_INFO);

                ((LiveActivity)getActivity()).cancelChangeChannel();

                if (mButtonContainer.isNavigationButtonBarFocused()
                        && !isLiveLayoutFadeOutAnimating()) {
                    showChannelListLive(true);
                    return true;
                }

                if (mChannelListLayout.isShown()) {
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());

                    if (!mChannelListLayout.isSearchList() && !mChannelListLayout.isGroupShown()) {
                        showGroupList(null);
                    }
                    return true;
                }

                if (!mInfoLayout.isShown()) {
                    handleKeyDownLeftRightInNoViewShown();
                    return true;
                }
                break;
            // RIGHT follows the same order as LEFT, but the focused navigation bar goes to a
            // subclass hook, and the last check tests the info container instead of the info
            // layout.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mUiHandler.removeMessages(HIDE_LIVE_INFO);

                ((LiveActivity)getActivity()).cancelChangeChannel();

                if (mButtonContainer.isNavigationButtonBarFocused()
                        && !isLiveLayoutFadeOutAnimating()) {
                    handleKeyDownRightInInfoBar();
                    return true;
                }

                if (mChannelListLayout.isShown()) {
                    cancelNumberSearch(LiveManager.getInstance().getChannelInfo());
                    return true;
                }

                if (!mInfoContainer.isShown()) {
                    handleKeyDownLeftRightInNoViewShown();
                    return true;
                }
                break;
            // UP and DOWN open the channel list when neither the buttons nor the list are shown.
            // With buttons shown and no fade-out running, DOWN first refreshes the button
            // container with the live channel, then the container handles the move.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mUiHandler.removeMessages(HIDE_LIVE_INFO);

                if (!mButtonContainer.isShown()) {
                    if (!mChannelListLayout.isShown()) {
                        showChannelListLive(true);
                        return true;
                    }
                } else if (!isLiveLayoutFadeOutAnimating()) {
                    if (KeyEvent.KEYCODE_DPAD_DOWN == keyEvent.getKeyCode()) {
                        mButtonContainer.setServiceInfo(LiveManager.getInstance().getChannelInfo());
                    }
                    return mButtonContainer.handleKeycodeUpDown(keyEvent, mInfoContainer);
                }
                break;
            // Blue toggles favorite and yellow toggles lock, and both are ignored when pressed
            // with the function modifier; either way the key is not consumed.
            case KeyEvent.KEYCODE_PROG_BLUE:
                if (!keyEvent.isFunctionPressed()) {
                    handleChannelOptionKey(true);
                }
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (!keyEvent.isFunctionPressed()) {
                    handleChannelOptionKey(false);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Scans the back stack from index 1, skipping the bottom entry, for an entry named
     * TRACE_PLAYBACK_POPPED. If one is found, that entry and everything above it are popped and
     * true is returned. onResume uses the result to skip the info bar after returning from
     * playback.
     */
    private boolean isLastPoppedPlayback() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
                if ("TRACE_PLAYBACK_POPPED".equals(entry.getName())) {
                    fm.popBackStack("TRACE_PLAYBACK_POPPED",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the activity to tune serviceInfo after delayMillis. The time-shift button is reset only
     * when there is a target, and the playback-limit countdown restarts either way.
     */
    void changeChannelDelayed(ServiceInfo serviceInfo, GroupItem group, final int delayMillis) {
        Clog.r(TAG,"changeChannelDelayed - serviceInfo: " + serviceInfo);
        if(serviceInfo != null)
        {
            mButtonContainer.showCloudTimeShiftButton(false);
            getCloudTsManager().initCloudTimeShift();
        }
        setPlaybackLimit();
        ((LiveActivity)getActivity()).changeChannelDelayed(
                serviceInfo, group, delayMillis, new LiveActivity.OnChangeChannelListener() {
                    @Override
                    public void onRunDelayedChannelChange(
                            ServiceInfo serviceInfo,
                            boolean channelChanged, ServiceInfo prevChannel) {
                        // When the delayed change runs, number entry is over. A real change shows
                        // the info bar. With no change, the bar is shown again if the channel
                        // equals the previous one; otherwise the list selection returns to the
                        // live channel.
                        if (mNumberInputLayout.getVisibility() == View.VISIBLE) {
                            mNumberInputLayout.setVisibility(View.GONE);
                        }

                        if (channelChanged) {
                            showInfoLayoutSimple(serviceInfo, 0);
                        } else {
                            if (prevChannel.equals(serviceInfo)) {
                                showInfoLayoutSimple(serviceInfo, 0);
                            } else {
                                mChannelListLayout.handleNumberSearchEnded(LiveManager.getInstance().getChannelInfo());
                            }
                        }
                    }

                    @Override
                    public void onKey(KeyEvent keyEvent) {
                        handleKeyInPinDialog(keyEvent);
                    }
                });
    }

    /**
     * changeGroupDirectly moves the group highlight first. A locked adult group has its channels
     * cleared and a parental PIN is requested; its channels load only when the PIN matches. The
     * group panel is hidden in both cases when hideGroupList is set. Unlocked groups reload only
     * if the adapter shows another group.
     */
    void requestSetChannels(final GroupItem group, final boolean hideGroupList, boolean changeGroupDirectly) {
        if (changeGroupDirectly && mChannelListLayout.getSelectedGroup().getId() != group.getId()) {
            mChannelListLayout.setSelectedGroup(group);
        }

        boolean lockedAdultGroup = LiveManager.getInstance().isLockedAdultGroup(group);

        if (lockedAdultGroup) {
            mChannelListLayout.clearChannels(group);
            ((LiveActivity)getActivity()).showPinDialog(getView(), new PinDialogFragment.OnPinDismissListener() {
                @Override
                public void onDismiss(boolean pinMatched) {
                    if (pinMatched) {
                        setChannels(group);
                    }

                    if (hideGroupList) {
                        mChannelListLayout.hideGroupList();
                    }
                }
            }, null, PinDialogFragment.PinType.PARENTAL);
        } else {
            if (group.getId() != mChannelListLayout.getChannelAdapterGroup().getId()) {
                setChannels(group);
            }
            if (hideGroupList) {
                mChannelListLayout.hideGroupList();
            }
        }
    }

    /**
     * Loads the group's channels into the list and highlights the current live channel.
     */
    void setChannels(final GroupItem group) {
        List<ServiceInfo> channels = LiveManager.getInstance().getChannelList(group.getId());
        mChannelListLayout.setChannels(group, channels);
        ServiceInfo liveChannel = LiveManager.getInstance().getChannelInfo();
        mChannelListLayout.setSelectedChannel(liveChannel);
    }

    /**
     * Hides the info bar first so the two overlays are not shown together. With showLiveChannel
     * false, null is passed, so no live channel is marked.
     */
    void showChannelList(GroupItem group, boolean showLiveChannel) {
        hideInfoLayout(true);
        List<ServiceInfo> channels = LiveManager.getInstance().getChannelList(group.getId());
        ServiceInfo liveChannel = showLiveChannel ? LiveManager.getInstance().getChannelInfo() : null;

        mChannelListLayout.showChannelList(group, getLiveGroupForChannelList(), channels, liveChannel);
    }

    void showGroupList(GroupItem group) {
        mChannelListLayout.showGroupList(group);
    }

    /**
     * Drops any pending delayed group load so it cannot replace this choice. A group that differs
     * from the adapter's is loaded through requestSetChannels, which also hides the panel.
     * Otherwise only the highlight may move before the panel closes.
     */
    void hideGroupList(GroupItem group, boolean changeGroupDirectly) {
        mUiHandler.removeMessages(SHOW_GROUP_LIST);
        if (group.getId() != mChannelListLayout.getChannelAdapterGroup().getId()) {
            requestSetChannels(group, true, true);
        } else {
            if (changeGroupDirectly && mChannelListLayout.getSelectedGroup().getId() != group.getId()) {
                mChannelListLayout.setSelectedGroup(group);
            }
            mChannelListLayout.hideGroupList();
        }
    }

    private void showChannelListLive(boolean liveChannel) {
        GroupItem group = LiveManager.getInstance().getGroup();
        showChannelList(group, liveChannel);
    }

    private void showChannelListFavorite(GroupItem group) {
        showChannelList(group, true);
    }

    /**
     * Cancels the pending delayed change and number entry, and restarts the playback limit. If a
     * recording blocks the change, a warning is shown and time shift is cancelled. Otherwise
     * stream icons are hidden and the activity tunes, reporting PIN-dialog events through the
     * listener. When its changeChannel returns false, the info bar is shown here directly.
     */
    void changeChannel(final ServiceInfo serviceInfo, final GroupItem group, final boolean showInfoLayout) {
        ((LiveActivity)getActivity()).cancelChangeChannel();
        mNumberInputLayout.setVisibility(View.GONE);
        setPlaybackLimit();

        boolean isChannelChangeBlocked = ((LiveActivity)getActivity()).isChannelChangeBlockedByRecord(serviceInfo);
        Clog.r(TAG, "changeChannel - serviceInfo : " + serviceInfo + ", id : " + serviceInfo.getSvcId() + ", groupItem : " + group +
                ", isChannelChangeBlocked: " + isChannelChangeBlocked + ", showInfoLayout: " + showInfoLayout);

        if (isChannelChangeBlocked) {
            ((LiveActivity)getActivity()).showRecordWarningDialog();
            cancelCloudTimeShift();
        } else {
            hideStreamIcons();
            if (!((LiveActivity)getActivity()).changeChannel(serviceInfo, group, new LiveActivity.OnChangeChannelListener() {
                @Override
                public void onPreShowPinDialog(boolean willBeShow) {
                    Clog.d(TAG, "onPreShow - willBeShow: " + willBeShow);
                    if (showInfoLayout) {
                        // When the PIN dialog is about to appear, the bar is shown without
                        // animation.
                        boolean withAnimation = !willBeShow;
                        showInfoLayoutSimple(serviceInfo, 0, withAnimation);
                    }
                }

                @Override
                public void onKey(KeyEvent keyEvent) {
                    handleKeyInPinDialog(keyEvent);
                }

                @Override
                public void onDismiss(ServiceInfo serviceInfo, boolean pinMatched) {
                    Clog.d(TAG, "onDismiss - pinMatched: " + pinMatched);

                    // The PIN dialog can close after the fragment has paused; the bar is shown
                    // only if the fragment is still resumed.
                    if (showInfoLayout && isResumed()) {
                        showInfoLayoutSimple(serviceInfo, 0, false);
                    } else {
                        Clog.r(TAG, "pin dialog dismissed. ignore showInfoLayout. cause by fragment Resumed: "
                                + isResumed() + " showInfoLayout: " + showInfoLayout);
                    }
                }
            })) {
                if (showInfoLayout) {
                    showInfoLayoutSimple(serviceInfo, 0);
                }
            }
        }
    }

    /**
     * Reacts only to key-up of channel up or down received while the PIN dialog holds the keys. It
     * browses to the neighbouring channel, closes the PIN dialog when that succeeds, and shows the
     * resulting channel in the info bar.
     */
    private void handleKeyInPinDialog(KeyEvent keyEvent) {
        if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
            return;
        }

        int keyCode = keyEvent.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            BrowseChannelResult result = upDownChannel(keyEvent);
            if (result.isSuccess()) {
                ((LiveActivity)getActivity()).dismissPinDialog();
            }
            showInfoLayoutSimple(result.getChannelInfo(), 0);
        }
    }


    /**
     * Live channel and group used by the list and by the BACK and ESCAPE handling; subclasses may
     * override them.
     */
    ServiceInfo getLiveChannelForChannelList() {
        return LiveManager.getInstance().getChannelInfo();
    }

    GroupItem getLiveGroupForChannelList() {
        return LiveManager.getInstance().getGroup();
    }
    /**
     * Acts only during number entry: each move of the list selection restarts a 1500 ms delayed
     * change, so the highlighted channel is tuned once the user pauses.
     */
    void handleChannelSelected( ServiceInfo serviceInfo) {
        if (mNumberInputLayout.isShown()) {
            ((LiveActivity)getActivity()).cancelChangeChannel();
            changeChannelDelayed(serviceInfo, mChannelListLayout.getChannelAdapterGroup(), 1500);
        }
    }

    /**
     * Cancels time shift and any pending delayed change. A channel that is not live is tuned and
     * shown. If it is already live, LiveManager switches to the clicked group when that group
     * differs, and the info bar is shown without retuning.
     */
    void handleChannelClick(GroupItem group, ServiceInfo serviceInfo) {
        Clog.r(TAG, "handleChannelClick");
        cancelCloudTimeShift();
        ((LiveActivity)getActivity()).cancelChangeChannel();

        if (!LiveManager.getInstance().isLive(serviceInfo)) {
            changeChannel(serviceInfo, group, true);
        } else {
            if (group != null && group.getId() != LiveManager.getInstance().getGroup().getId()) {
                LiveManager.getInstance().changeGroup(group, true);
            }

            showInfoLayoutSimple(serviceInfo, 0);
        }
    }

    /**
     * Dispatches action-bar buttons by view id. Favorite and lock act on the live channel only
     * when one exists, and lock is skipped for adult channels.
     */
    void handleActionButtonClick(int id) {
        switch (id) {
            case R.id.live_action_button_history:
                showHistoryDialog();
                break;
            case R.id.live_action_button_settings:
                ((LiveActivity)getActivity()).gotoOption();
                break;
            case R.id.live_action_button_favorite: {
                Clog.d(TAG, "live_action_button_favorite");
                ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
                if (serviceInfo != null) {
                    ((LiveActivity)getActivity()).changeChannelOptionFavorite(serviceInfo, mOnOptionChangedListener);
                }
            } break;
            case R.id.live_action_button_lock: {
                Clog.d(TAG, "live_action_button_lock");
                ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
                if (serviceInfo != null) {
                    if (!serviceInfo.isAdult()) {
                        ((LiveActivity)getActivity()).changeChannelOptionLock(serviceInfo, mOnOptionChangedListener);
                    }
                }
            } break;
            case R.id.live_action_button_search:
                Clog.d(TAG, "live_action_button_search");
                showSearch();
                break;
            case R.id.live_action_button_channels:
                handleActionButtonChannelsClick();
                break;
            default:
                break;
        }
    }

    /**
     * True only between the start and end of the fade-out; many handlers check it so they do not
     * act on a bar that is disappearing.
     */
    boolean isLiveLayoutFadeOutAnimating() {
        return mFadeOutLiveLayoutAnimation.hasStarted() && !mFadeOutLiveLayoutAnimation.hasEnded();
    }

    /**
     * Closing the list also ends a visible number entry, since that entry selects inside the list.
     */
    void hideChannelList() {
        Clog.r(TAG, "hideChannelList");
        mChannelListLayout.hideChannelList();

        if (mNumberInputLayout.isShown()) {
            mNumberInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * If the list is open and no number entry is running, the selection moves inside the list. If
     * the list is closed, the next channel is tuned directly. On success either the pending
     * auto-hide or a running fade-out is stopped, and the bar is redrawn at once.
     */
    private void handleChannelUpDownKey(KeyEvent keyEvent) {
        Clog.r(TAG, "handleChannelUpDownKey");

        if (mChannelListLayout.isShown()) {
            if (!mNumberInputLayout.isShown()) {
                ((LiveActivity)getActivity()).cancelChangeChannel();
                mChannelListLayout.handleChannelUpDownKey(keyEvent);
            }
        } else {
            setPlaybackLimit();
            BrowseChannelResult result = upDownChannel(keyEvent);
            Clog.d(TAG, "handleChannelUpDownKey result:" + result.getResultCode());
            if (result.isSuccess()) {
                // A pending hide message means the bar is fully shown, so only that message is
                // dropped; otherwise a fade-out in progress is cancelled.
                if (mUiHandler.hasMessages(HIDE_LIVE_INFO)) {
                    mUiHandler.removeMessages(HIDE_LIVE_INFO);
                } else if (isLiveLayoutFadeOutAnimating()) {
                    mFadeOutLiveLayoutAnimation.cancel();
                }
                hideStreamIcons();
                showInfoLayoutSimple(result.getChannelInfo(), 0, false);
            }
        }
    }

    /**
     * Handles a favorite-filtered list with at most one entry on its own. If that entry is a real
     * favorite other than the live channel, it is tuned with result 0; otherwise result 3 with no
     * channel. Other lists use the activity's browsing, with a favorite-filter target when the
     * filter is on.
     */
    private BrowseChannelResult upDownChannel(KeyEvent keyEvent) {
        BrowseChannelResult result;

        if (mChannelListLayout.isFavoriteFiltered() && mChannelListLayout.getChannels().size() <= 1) {
            ServiceInfo favItem = mChannelListLayout.getChannels().get(0);
            if (!ChannelAdapter.isNoFavItem(favItem) && !LiveManager.getInstance().getChannelInfo().equals(favItem)) {
                // 즐찾만 단 한개일경우.
                GroupItem prevGroup = LiveManager.getInstance().getAllGroup();
                // The all group is used when it reports isAll; otherwise the favorite's own server
                // group is looked up.
                if (!prevGroup.isAll()) {
                    prevGroup = LiveManager.getInstance().getGroup(favItem.getServerGroupId());
                }
                changeChannel(favItem, prevGroup, true);
                result = new BrowseChannelResult(0, favItem);
            } else {
                // 변경할수 없네....
                result = new BrowseChannelResult(3, null);
            }
        } else {
            ServiceInfo serviceInfo = null;
            if (mChannelListLayout.isFavoriteFiltered()) {
                serviceInfo = mChannelListLayout.getValidServiceInfoIfFavoriteFiltered(keyEvent);
                Clog.r(TAG, "upDownChannel valid service info in favorite filter: " + serviceInfo);
            }

            result = ((LiveActivity)getActivity()).upDownChannel(mChannelListLayout.getChannels(), keyEvent, serviceInfo,
                    new LiveActivity.OnChangeChannelListener() {
                @Override
                public void onKey(KeyEvent keyEvent) {
                    handleKeyInPinDialog(keyEvent);
                }

                @Override
                public void onRunDelayedChannelChange(ServiceInfo serviceInfo, boolean channelChanged, ServiceInfo prevChannel) {
                    showInfoLayoutSimple(serviceInfo, 0, false);
                }

                @Override
                public void onDismiss(ServiceInfo serviceInfo, boolean pinMatched) {
                    showInfoLayoutSimple(serviceInfo, 0, false);
                }
            });
            // Result codes 10 and 5 are the ones answered with the recording warning dialog.
            if (result.getResultCode() == 10
                    || result.getResultCode() == 5) {
                ((LiveActivity)getActivity()).showRecordWarningDialog();
            }
        }
        return result;
    }

    /**
     * Handles key-up events with the long-press state captured in dispatchKeyEvent; true consumes
     * the key.
     */
    boolean onKeyUp(KeyEvent keyEvent, boolean isLongPress) {
        int keyCode = keyEvent.getKeyCode();
        switch (keyCode) {
            // Key codes -2 and F4 jump to favorites and return false when there are none. The
            // target is the adapter's group if it is already a favorite, or else the first
            // favorite group. With several favorite groups the group panel is opened on it. With
            // one, the channel list is opened, or, when the list is already open, reloaded with
            // the panel closed.
            case -2:
            case KeyEvent.KEYCODE_F4: {
                mUiHandler.removeMessages(SHOW_GROUP_LIST);
                List<GroupItem> favoriteGroups = LiveManager.getInstance().getFavoriteGroupList();
                if (!favoriteGroups.isEmpty()) {
                    ((LiveActivity)getActivity()).cancelChangeChannel();
                    cancelNumberSearch(getLiveChannelForChannelList());
                    hideInfoLayout(true);

                    GroupItem adapterGroup = mChannelListLayout.getChannelAdapterGroup();
                    GroupItem favGroup;
                    if (adapterGroup.isFav()) {
                        favGroup = adapterGroup;
                    } else {
                        favGroup = LiveManager.getInstance().getGroup(favoriteGroups.get(0).getId());
                    }
                    boolean groupChanged = adapterGroup.getId() != favGroup.getId();

                    if (favoriteGroups.size() > 1) {
                        if (groupChanged) {
                            requestSetChannels(favGroup, false, true);
                        }
                        if (!mChannelListLayout.isGroupShown() || !mChannelListLayout.isShown()) {
                            showGroupList(favGroup);
                        }
                    } else if (!mChannelListLayout.isShown()) {
                        showChannelListFavorite(favGroup);
                    } else {
                        if (groupChanged) {
                            requestSetChannels(favGroup, false, true);
                        }
                        if (mChannelListLayout.isGroupShown()) {
                            mChannelListLayout.hideGroupList();
                        }
                    }
                    return true;
                }
                return false;
            }
            // Key codes -1 and KEYCODE_11 open the group panel. With the list closed, the live
            // group is loaded first and the live channel is marked and selected. With the list
            // open, null is passed, and the panel opens on whatever the layout holds.
            case -1:
            case KeyEvent.KEYCODE_11: {
                ((LiveActivity)getActivity()).cancelChangeChannel();
                cancelNumberSearch(LiveManager.getInstance().getChannelInfo());

                hideInfoLayout(true);

                GroupItem group = null;
                if (!mChannelListLayout.isShown()) {
                    group = LiveManager.getInstance().getGroup();
                    if (mChannelListLayout.getChannelAdapterGroup().getId() != group.getId()) {
                        setChannels(group);
                    }
                    ServiceInfo liveChannel = LiveManager.getInstance().getChannelInfo();
                    if (!liveChannel.equals(mChannelListLayout.getSelectedChannel())) {
                        mChannelListLayout.setLiveChannel(liveChannel);
                        mChannelListLayout.setSelectedChannel(liveChannel);
                    }
                }

                if (!mChannelListLayout.isGroupShown()) {
                    showGroupList(group);
                }
                return true;
            }
            // BACK and key code 250 on key-up are handled in this order. With no live channel, the
            // list opens. If the list is open, the group panel closes back to the live group, or
            // else the whole list closes. If the info layout is shown, it is hidden. Otherwise a
            // short press tunes a history channel.
            case KeyEvent.KEYCODE_BACK:
            case 250: {
                if (LiveManager.getInstance().getChannelInfo() == null) {
                    ((LiveActivity)getActivity()).cancelChangeChannel();
                    showChannelListLive(true);
                } else if (mChannelListLayout.isShown()) {
                    ((LiveActivity)getActivity()).cancelChangeChannel();
                    if (mChannelListLayout.isGroupShown()) {
                        GroupItem group = getLiveGroupForChannelList();
                        hideGroupList(group, true);
                    } else {
                        mNumberInputLayout.setVisibility(View.GONE);
                        hideChannelList();
                    }
                } else if (mInfoLayout.isShown()) {
                    hideInfoLayout(true);
                } else {
                    if (!isLongPress) {
                        int serviceType = LiveManager.getInstance().getServiceType();
                        List<ServiceInfo> historyList =
                                LiveManager.getInstance().getHistoryChannelList(serviceType);
                        // History index 1 is used normally and index 0 when the current channel is
                        // adult. The jump happens only when the list is long enough, for example
                        // at least two entries for index 1.
                        int index = (LiveManager.getInstance().getChannelInfo().isAdult() ? 0 : 1);
                        if (historyList.size() > index) {
                            Clog.d(TAG, "KEYCODE_BACK - goto history first channel");
                            GroupItem group = LiveManager.getInstance()
                                    .getHistoryGroup(serviceType, historyList.get(index));
                            changeChannel(historyList.get(index), group, true);
                        }
                    }
                }
                return true;
            }
            // ESCAPE acts only while a server is connected. With no live channel it opens the main
            // menu; it closes the group panel or the list, or hides the info container without
            // animation. If none applies, it returns false so the key passes on.
            case KeyEvent.KEYCODE_ESCAPE:
                if (ConnectionsManager.getInstance().isServerConnected()) {
                    if (LiveManager.getInstance().getChannelInfo() == null) {
                        DialogUtils.showMainMenuDialog(getActivity()
                                .getSupportFragmentManager());
                        return true;
                    } else if (mChannelListLayout.isShown()) {
                        ((LiveActivity)getActivity()).cancelChangeChannel();
                        if (mChannelListLayout.isGroupShown()) {
                            GroupItem group = getLiveGroupForChannelList();
                            hideGroupList(group, true);
                        } else {
                            mNumberInputLayout.setVisibility(View.GONE);
                            hideChannelList();
                        }
                        return true;
                    } else if (mInfoContainer.isShown()) {
                        hideInfoLayout(false);
                        return true;
                    }
                }
                return false;
            // A long OK release is consumed without action.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return isLongPress || handleOkKey();
            // Releasing RIGHT on the group panel closes it and loads the highlighted group's
            // channels, without moving the highlight again; the key is still passed on.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mChannelListLayout.isGroupShown()) {
                    hideGroupList(mChannelListLayout.getSelectedGroup(), false);
                }
                return false;
            // A short red press without the function modifier opens options; F10 does nothing
            // here, and the key is never consumed.
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_PROG_RED:
                if (!isLongPress && keyEvent.getKeyCode() != KeyEvent.KEYCODE_F10
                        && !keyEvent.isFunctionPressed()) {
                    ((LiveActivity)getActivity()).gotoOption();
                }
                return false;
            // A short F11, or green with the function modifier, opens the VOD list; a plain green
            // press was already handled on key-down as search.
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (!isLongPress && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_F11
                        || keyEvent.isFunctionPressed())) {
                    ((LiveActivity)getActivity()).startVodListActivity(false);
                    return true;
                }
                return false;
            case 249:
                ((LiveActivity)getActivity()).startVodListActivity(false);
                return true;
            // Digits are ignored while the group panel is shown. Otherwise the channel list opens,
            // without the live mark if it was closed, and the digit is added to the number input.
            // The first matching channel is highlighted and its name shown, and a 1500 ms delayed
            // change is armed even when nothing matched, in which case null is passed.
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
                if (!mChannelListLayout.isGroupShown()) {
                    ((LiveActivity)getActivity()).cancelChangeChannel();
                    if (!mChannelListLayout.isShown()) {
                        showChannelListLive(false);
                    }
                    boolean visible = mNumberInputLayout.isAlreadyVisible();
                    int searchedChannelNumber = mNumberInputLayout.handleNumberKey(keyEvent);
                    // When the input was already visible and the resulting number has a single
                    // digit (0–9), the earlier search is ended and the selection returned to the
                    // live channel before the new lookup.
                    if (visible && searchedChannelNumber / 10 == 0) {
                        mChannelListLayout.handleNumberSearchEnded(LiveManager.getInstance().getChannelInfo());
                    }

                    List<ServiceInfo> serviceInfos =
                            mChannelListLayout.extractChannelListServiceInfos(searchedChannelNumber);
                    ServiceInfo serviceInfo = null;
                    if (!serviceInfos.isEmpty()) {
                        serviceInfo = serviceInfos.get(0);
                    }

                    if (serviceInfo != null) {
                        mChannelListLayout.setSelectedChannel(serviceInfo);
                    }

                    mNumberInputLayout.setChannelName(serviceInfo != null ? serviceInfo.getName() : "");
                    changeChannelDelayed(serviceInfo, mChannelListLayout.getChannelAdapterGroup(), 1500);
                }
                return false;
            // INFO cycles the views. With the info shown and the detail open, the layout is
            // hidden. During a fade-out, the fade is cancelled and the simple view is shown again
            // with -1, which means no auto-hide. Otherwise stream icons are refreshed and the
            // detail opens. With the layout hidden, the simple view opens with no auto-hide.
            case KeyEvent.KEYCODE_INFO: {
                mUiHandler.removeMessages(HIDE_LIVE_INFO);
                ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
                if (mInfoContainer.isShown()) {
                    if (mInfoContainer.isDetailViewShown()) {
                        hideInfoLayout(true);
                    } else {
                        if (isLiveLayoutFadeOutAnimating()) {
                            mFadeOutLiveLayoutAnimation.cancel();
                            showInfoLayoutSimple(serviceInfo, -1);
                        } else {
                            updateStreamIcons();
                            showInfoDetailView(serviceInfo);
                        }
                    }
                } else {
                    if (serviceInfo != null) {
                        showInfoLayoutSimple(serviceInfo, -1);
                    }
                }
                return false;
            }
            // A short channel up or down press is handled on release unless the PIN dialog is
            // resumed, since that dialog receives those keys through handleKeyInPinDialog. Long
            // presses already stepped on key-down.
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (!isLongPress && !((LiveActivity)getActivity()).isPinDialogResumed()) {
                    handleChannelUpDownKey(keyEvent);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * With the info shown and the navigation bar focused, OK hides the layout, unless it is
     * already fading, and is consumed. With another button focused it returns false so that button
     * gets the click. With nothing shown it opens the classic list or the channel list, depending
     * on the setting.
     */
    boolean handleOkKey() {
        if (mInfoContainer.isShown()) {
            if (mButtonContainer.isNavigationButtonBarFocused()) {
                if (!isLiveLayoutFadeOutAnimating()) {
                    hideInfoLayout(true);
                }
                return true;
            }
        } else if (!mChannelListLayout.isShown()) {
            if (isClassic()) {
                gotoClassicList();
            } else {
                showChannelListLive(true);
            }
            return true;
        }
        return false;
    }

    void gotoClassicList() {
        ((LiveActivity)getActivity()).gotoClassicList();
    }

    void handleActionButtonChannelsClick() {
        gotoClassicList();
    }

    /**
     * The target is the list selection while the action bar is hidden or animating, and the live
     * channel otherwise; in that case the auto-hide is also cancelled. Placeholder no-favorite
     * rows are skipped.
     */
    private void handleChannelOptionKey(boolean isFavorite) {
        Clog.r(TAG, "handleChannelOptionKey");
        ServiceInfo serviceInfo;
        if (!mButtonContainer.isActionButtonBarShown() || mButtonContainer.isAnimating()) {
            serviceInfo = mChannelListLayout.getSelectedChannel();
            if (serviceInfo == null) {
                serviceInfo = null;
            }
        } else {
            mUiHandler.removeMessages(HIDE_LIVE_INFO);
            serviceInfo = LiveManager.getInstance().getChannelInfo();
        }

        if (serviceInfo != null) {
            if (!mChannelListLayout.isNoFavItem(serviceInfo)) {
                cancelNumberSearch(serviceInfo);
                if (isFavorite) {
                    ((LiveActivity)getActivity()).changeChannelOptionFavorite(serviceInfo, mOnOptionChangedListener);
                } else {
                    ((LiveActivity)getActivity()).changeChannelOptionLock(serviceInfo, mOnOptionChangedListener);
                }
            }
        } else {
            Clog.r(TAG, "handleChannelOptionKey - couldn't found channel");
        }
    }

    /**
     * Button states are synced only while the action bar is shown and only for the FAV and LOCK
     * flags. The info bar's group name is refreshed, and the change is forwarded to the channel
     * list.
     */
    void handleChannelOptionChanged(int optionFlag, ServiceInfo serviceInfo) {
        if (serviceInfo != null) {
            if (mButtonContainer.isActionButtonBarShown()) {
                switch (optionFlag) {
                    case TVConstants.ServiceFlag.FAV:
                        mButtonContainer.setFavoriteButtonEnable(serviceInfo.isFlag(optionFlag));
                        break;
                    case TVConstants.ServiceFlag.LOCK:
                        mButtonContainer.setLockButtonEnable(serviceInfo.isFlag(optionFlag));
                        break;
                }
            }

            if (mInfoContainer.isShown()) {
                mInfoContainer.setGroupName(LiveManager.getInstance().getGroup().getDisplayName(getContext()));
            }
            mChannelListLayout.onChannelOptionChanged(optionFlag, serviceInfo);
        }
    }

    /**
     * For screen type 0 a two-button dialog is built, but only when none is already open; any
     * other screen type gets a short toast. Button index 0 starts the VOD player with the current
     * channel's name, or an empty name, and the stored URL. Dismissing the dialog clears the
     * reference so the next notification can open a new one.
     */
    private void showVodStreamingInfoDialog(int screenType, String vodUrl) {
        Clog.d(TAG, "showVodStreamingInfoDialog url = " + vodUrl);
        mLiveVodUrl = vodUrl;

        if (screenType == 0) {
            if (mLiveVodDialog == null) {
                String title = getString(R.string.info);
                String message = getString(R.string.live_vod_msg);
                TwoButtonDialog vodDialog = new TwoButtonDialog(
                        title,
                        message,
                        null,
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        0, new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int buttonIndex) {
                        if (mLiveVodDialog != null) {
                            mLiveVodDialog.dismiss();
                        }

                        switch (buttonIndex) {
                            case 0:
                                ServiceInfo si = LiveManager.getInstance().getChannelInfo();
                                String channelName = si != null ? si.getName() : "";
                                MolUtils.startVodPlayerActivity(getActivity(),
                                        channelName,
                                        mLiveVodUrl, 4);
                                break;
                            default:
                                break;
                        }
                    }
                });

                vodDialog.setTopIcon(getDrawable(R.drawable.ic_info));
                vodDialog.setHoldLastSelectMode(true);
                vodDialog.showDialog(getFragmentManager(), "TwoButtonDialog", getActivity());
                vodDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mLiveVodDialog = null;
                    }
                });
                mLiveVodDialog = vodDialog;
            }
        } else {
            String msg = getString(R.string.live_pip_vod_msg);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the simple info view with the fade-in animation.
     */
    void showInfoLayoutSimple(ServiceInfo serviceInfo, int autoHideSec) {
        showInfoLayoutSimple(serviceInfo, autoHideSec, true);
    }

    /**
     * Fills the info container for the current group, lays out the buttons, makes the layout
     * visible and then schedules the auto-hide. autoHideSec follows the rules in
     * reserveHideInfoLayout.
     */
    void showInfoLayoutSimple(ServiceInfo serviceInfo, int autoHideSec, boolean withAnimation) {
        mInfoContainer.switchSimpleInfo(getContext(), serviceInfo, LiveManager.getInstance().getGroup());
        mButtonContainer.showButtonLayout(mInfoContainer);
        showInfoLayout(serviceInfo, withAnimation);
        reserveHideInfoLayout(autoHideSec);
    }

    void showInfoDetailView(ServiceInfo serviceInfo) {
        mInfoContainer.switchDetailInfo(getContext(), serviceInfo, LiveManager.getInstance().getGroup());
    }
    /**
     * Opens the layout directly in detail view, with animation and without scheduling an
     * auto-hide.
     */
    void showInfoLayoutDetail(ServiceInfo serviceInfo) {
        mButtonContainer.showButtonLayout(mInfoContainer);
        mInfoContainer.switchDetailInfo(getContext(), serviceInfo, LiveManager.getInstance().getGroup());
        showInfoLayout(serviceInfo, true);
    }

    /**
     * If the layout is already shown and not fading, nothing is redone, because the caller has
     * already updated its content. During a fade-out the animation is cleared so the layout comes
     * back. Showing closes the channel list, starts the 5 s icon refresh, resets alpha to full and
     * focuses the buttons.
     */
    private void showInfoLayout(ServiceInfo serviceInfo, boolean withAnimation) {
        boolean show = true;

        if (mInfoLayout.isShown()) {
            if (!isLiveLayoutFadeOutAnimating()) {
                show = false;
            } else {
                mInfoLayout.clearAnimation();
            }
        }

        Clog.r(TAG, "showInfoLayout - serviceInfo: " + serviceInfo.getName()
                + ", withAnimation: " + withAnimation + ", show: " + show
                + ", live info layout visibility: " + mInfoLayout.getVisibility());
        if (show) {
            if (mChannelListLayout.isShown()) {
                hideChannelList();
            }

            updateNetworkImages();
            mUiHandler.removeMessages(UPDTAE_NETWORK_IMG);
            mUiHandler.sendEmptyMessageDelayed(UPDTAE_NETWORK_IMG, UPDATE_TIME_PERIOD_SEC * 1000);
            mInfoLayout.setAlpha(1.f);
            setLiveLayoutVisibility(View.VISIBLE);
            mButtonContainer.requestFocus();

            if (withAnimation) {
                mInfoLayout.startAnimation(mFadeInLiveLayoutAnimation);
            }
        }
    }

    /**
     * Drops the pending auto-hide. The layout is hidden only when it is shown and not already
     * fading; the animated path leaves setting it to GONE to the fade-out listener.
     */
    public void hideInfoLayout(boolean withAnimation) {
        Clog.d(TAG, "hideInfoLayout - withAnimation: " + withAnimation);
        mUiHandler.removeMessages(HIDE_LIVE_INFO);
        if (mInfoLayout.isShown() && !isLiveLayoutFadeOutAnimating()) {
            if (withAnimation) {
                mInfoLayout.startAnimation(mFadeOutLiveLayoutAnimation);
            } else {
                setLiveLayoutVisibility(View.GONE);
            }
            mInfoContainer.onLiveLayoutHidden();
        }
    }

    void setLiveLayoutVisibility(int visibility) {
        mInfoLayout.setVisibility(visibility);
    }

    /**
     * A negative value means no auto-hide. Zero means the OSD timeout preference is used, and a
     * preference of zero or less means no hide. A positive value is taken as seconds. For example,
     * 0 with a preference of 5 schedules the hide after 5000 ms.
     */
    void reserveHideInfoLayout(int autoHideSec) {
        Clog.r(TAG, "reserveHideInfoLayout - autoHideSec: " + autoHideSec );
        mUiHandler.removeMessages(HIDE_LIVE_INFO);

        if (autoHideSec > -1) {
            if (autoHideSec <= 0) {
                autoHideSec = PrefManager.getOsdTimeoutSec();
                if (autoHideSec <= 0) {
                    return;
                }
            }
            mUiHandler.sendEmptyMessageDelayed(HIDE_LIVE_INFO, autoHideSec * 1000);
        }
    }

    /**
     * The list and the info bar are closed before search opens, so only the search layout takes
     * the screen.
     */
    void showSearch() {
        hideChannelList();
        hideInfoLayout(true);
        mSearchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the playback-limit countdown, with the limit given in hours; for example, 3 gives
     * 10,800,000 ms. The trailing 1000L makes the product a long, so limits above about 596 hours
     * do not overflow an int. It is called on channel changes, volume changes and dialog answers.
     */
    private void setPlaybackLimit() {
        mUiHandler.removeMessages(PLAYBACK_LIMIT);

        int timeout = ConnectionsManager.getInstance().getLivePlaybackLimit();
        if (timeout > 0) {
            Clog.r(TAG, "setPlaybackLimit - " + timeout + "hour");
            mUiHandler.sendEmptyMessageDelayed(PLAYBACK_LIMIT, timeout * 60 * 60 * 1000L);
        }
    }

    /**
     * Registers the screen-on receiver, creates the VPN helper and prepares the two fade
     * animations, both set to the shared duration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        getActivity().registerReceiver(mReceiver, filter);

        mParentActivity = (LiveActivity)getActivity();
        mVpnManager = new VpnManager(getContext());

        Clog.r(TAG, "LiveFragment - onCreate - service type : " + LiveManager.getInstance().getServiceType());

        long duration = INFO_LAYOUT_APPEAR_ANIMATION_DURATION;

        mFadeInLiveLayoutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mFadeInLiveLayoutAnimation.setDuration(duration);

        mFadeOutLiveLayoutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        mFadeOutLiveLayoutAnimation.setDuration(duration);
        mFadeOutLiveLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A cancel() during the fade reaches this callback before the animation is marked
                // ended, so a cancelled fade-out does not hide the layout; only a fade that ran to
                // the end does.
                if (!animation.hasEnded()) {
                    return;
                }
                mUiHandler.removeMessages(HIDE_LIVE_INFO);
                setLiveLayoutVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Inflates the layout, binds the views and wires the list, menu, button, search and clock
     * listeners. Number entry and search start hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.new_fragment_live, container, false);

        MOLTvManager.getInstance().setConfig(16, 1);
        mSubTitleView = view.findViewById(R.id.layout_subtitle_container);
        mInfoLayout = view.findViewById(R.id.live_layout);

        mChannelListLayout = view.findViewById(R.id.live_channel_list_layout);
        mChannelListLayout.setOnChannelClickListener(
                new LiveChannelListLayout.OnChannelListListener() {
                    @Override
                    public void onChannelSelected(ServiceInfo serviceInfo) {
                        Clog.d(TAG, "onChannelSelected: " + ((serviceInfo != null ) ? serviceInfo.getName() : "null"));
                        handleChannelSelected(serviceInfo);
                    }

                    @Override
                    public void onChannelClick(GroupItem group, ServiceInfo serviceInfo) {
                        // Clicking the placeholder row of an empty favorite filter removes the
                        // filter instead of tuning.
                        if (mChannelListLayout.isNoFavItem(serviceInfo)) {
                            mChannelListLayout.releaseFavoriteFilter();
                        } else {
                            handleChannelClick(group, serviceInfo);
                        }
                    }

                    @Override
                    public void onGroupSelected(GroupItem group) {
                        Clog.r(TAG, "onGroupSelected");
                        mUiHandler.removeMessages(SHOW_GROUP_LIST);
                        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(SHOW_GROUP_LIST, group),
                                getGroupSelectDelay(group));
                    }

                    @Override
                    public void onGroupClick(GroupItem group) {
                        Clog.r(TAG, "onGroupClick : " + group.getName());
                        hideGroupList(group, false);
                    }

                });

        mInfoContainer = view.findViewById(R.id.live_info_container);
        LiveMenuButton menuButton = view.findViewById(R.id.live_menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Clog.d(TAG, "menu button clicked");
                DialogUtils.showMainMenuDialog(getActivity().getSupportFragmentManager());
            }
        });
        mButtonContainer = view.findViewById(R.id.live_button_container);
        mButtonContainer
                .setOnActionButtonClickListener(mOnLiveActionButtonClickListener);
        mNumberInputLayout = view.findViewById(R.id.channel_number_input_layout);
        mProgressBar = view.findViewById(R.id.live_buffer_progress);

        mSearchLayout = view.findViewById(R.id.layout_live_search);
        mSearchLayout.setVisibility(View.GONE);
        mSearchLayout.setOnLiveSearchListener(new LiveSearchLayout.OnLiveSearchListener() {
            @Override
            public void onSearched(String query, List<ServiceInfo> searchedChannels) {
                // An empty or null result shows a toast and keeps the search open; otherwise the
                // info bar is hidden and the results fill the channel list.
                if (searchedChannels == null || searchedChannels.isEmpty()) {
                    Toast.makeText(getContext(), R.string.no_channels_found, Toast.LENGTH_SHORT).show();
                } else {
                    hideInfoLayout(true);
                    mChannelListLayout.showSearchedChannelList(query, searchedChannels);
                }
            }

            @Override
            public void onCanceled() {
                handleSearchCanceled();
            }
        });

        WDigitalClockV2 clockV2 = view.findViewById(R.id.live_title_time);

        // The clock follows the system 24-hour setting.
        if (DateFormat.is24HourFormat(getContext())) {
             clockV2.setFormat("EEE d, H:mm");
        } else {
             clockV2.setFormat("EEE d, h:mm a");
        }

        mNetworkIcon = view.findViewById(R.id.live_title_network);

        mStreamIconSubtitle = view.findViewById(R.id.live_info_stream_info_icon_subtitle);
        mStreamIconSubtitle.setImage(R.drawable.new_ic_cc);
        mStreamIconAudio = view.findViewById(R.id.live_info_stream_info_icon_audio);
        mStreamIconAudio.setImage(R.drawable.new_ic_audio);
        mStreamInfoIconAfr = view.findViewById(R.id.live_info_stream_info_icon_afr);
        mStreamInfoIconAfr.setImage(R.drawable.new_ic_afr);

        mNumberInputLayout.setVisibility(View.GONE);

        return view;
    }

    /**
     * The volume observer is registered only when a playback limit is configured at start, because
     * its only job is to restart that countdown.
     */
    @Override
    public void onStart() {
        super.onStart();
        LiveManager.getInstance().registerOnChannelListener(mOnChannelListener);
        if (ConnectionsManager.getInstance().getLivePlaybackLimit() > 0) {
            mVolumeObserver = new VolumeObserver(mUiHandler);
            getContext().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, mVolumeObserver);
        }
    }

    /**
     * With no channels it goes to the main menu before any listener is added. Otherwise it adds
     * the listeners, applies the current EPG state, initialises the list on the last group,
     * restarts the playback limit and returns the app state to normal. It then retunes the last
     * channel, showing the info bar unless the resume follows a popped playback entry, or opens
     * the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        Clog.r(TAG, "onResume");

        if (!LiveManager.getInstance().hasChannels()) {
            Clog.r(TAG, "onResume - empty tv or radio channel");
            ((LiveActivity)getActivity()).gotoMainMenu();
            return;
        }

        ((LiveActivity)getActivity()).registerOnLivePlayerListener(mOnLivePlayerListener);
        mSubTitleView.setVisibility(View.VISIBLE);
        ServiceInfo lastLiveChannel = LiveManager.getInstance().getChannelInfo();
        GroupItem lastLiveGroup = LiveManager.getInstance().getGroup();
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);
        EpgManager.getInstance().addOnEpgUpdateListener(mOnEpgUpdateListener);
        EpgService.EpgAllState state = EpgManager.getInstance().getEpgAllState();
        setEpgAllState(state.getState(), state.getSession());
        mChannelListLayout.initList();
        mChannelListLayout.setSelectedGroup(lastLiveGroup);
        mChannelListLayout.setLiveGroup(lastLiveGroup);
        mNumberInputLayout.setVisibility(View.GONE);

        setPlaybackLimit();

        if (MOLTvManager.getInstance().getAppState() != TAppState.STATE_Normal) {
            LiveManager.getInstance().changeAppState(TAppState.STATE_Normal);
        }

        if (lastLiveChannel != null) {
            Clog.r(TAG, "onResume - change channel to last");
            changeChannel(lastLiveChannel, lastLiveGroup, !isLastPoppedPlayback());
            updateStreamIcons();
        } else {
            showChannelListLive(false);
        }
    }

    /**
     * Clearing every handler message stops the auto-hide, the icon refresh and the playback-limit
     * countdown; onResume starts the limit again. The list, info bar and search are closed so the
     * next resume starts clean.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsLongPress = false;
        Clog.r(TAG, "onPause");
        if (mSearchLayout.isShown()) {
            mSearchLayout.setVisibility(View.GONE);
        }
        mSubTitleView.setVisibility(View.INVISIBLE);
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        EpgManager.getInstance().removeOnEpgUpdateListener(mOnEpgUpdateListener);
        mUiHandler.removeCallbacksAndMessages(null);
        dismissPlaybackLimitDialog();

        hideChannelList();
        hideInfoLayout(false);

        ((LiveActivity)getActivity()).unregisterOnLivePlayerListener(mOnLivePlayerListener);
    }

    /**
     * Removes the volume observer and the channel listener, cancels short-EPG requests and clears
     * any running info-layout animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        Clog.r(TAG, "onStop");
        
        if (mVolumeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mVolumeObserver);
        }

        LiveManager.getInstance().unregisterOnChannelListener(mOnChannelListener);
        EpgManager.getInstance().cancelRequestShortEpgs();

        mInfoLayout.clearAnimation();
    }

    /**
     * Dismisses the tracked and VOD dialogs and stops EPG loading in the info container; mDialog
     * is dismissed only when it is visible.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelCloudTimeShift();
        if((mDialog != null) && (mDialog.isVisible())) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mLiveVodDialog != null) {
            mLiveVodDialog.dismiss();
            mLiveVodDialog = null;
        }

        if(mInfoContainer != null)
        {
            mInfoContainer.stopGetEpg();
        }
    }

    /**
     * Undoes the onCreate registrations: the screen-on receiver and the VPN helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
        mVpnManager.release();
    }

    @Override
    public void onServiceStarted(int type, ServiceInfo serviceInfo, GroupItem group) {
        mChannelListLayout.onServiceStarted(type, serviceInfo, group);
    }

    /**
     * Keeps the fragment only through a WeakReference, so queued messages do not hold it, and
     * dispatches each message code to the fragment. UPDTAE_NETWORK_IMG and UPDATE_EPG drop queued
     * duplicates before acting. EPG_ALL_TIMEOUT passes state -1 with the session from arg1.
     */
    static class UiHandler extends Handler {
        WeakReference<BaseLiveFragment> weakFragment;

        UiHandler(BaseLiveFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HIDE_LIVE_INFO:
                weakFragment.get().hideInfoLayout(true);
                break;
            case SHOW_GROUP_LIST:
                weakFragment.get().requestSetChannels((GroupItem) msg.obj, false, false);
                break;
            case UPDTAE_NETWORK_IMG:
                removeMessages(UPDTAE_NETWORK_IMG);
                weakFragment.get().updateNetworkImages();
                break;
            case PLAYBACK_LIMIT:
                weakFragment.get().handlePlaybackLimit();
                break;
            case UPDATE_EPG:
                removeMessages(UPDATE_EPG);
                if (msg.obj instanceof ServiceInfo) {
                    weakFragment.get().mChannelListLayout.updateEpg((ServiceInfo) msg.obj);
                }
                break;
            case EPG_ALL_STATE_CHANGED:
                weakFragment.get().setEpgAllState(msg.arg1, msg.arg2);
                break;
            case EPG_ALL_TIMEOUT:
                weakFragment.get().setEpgAllState(-1, msg.arg1);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Registered on all of Settings.System, so any system setting change calls onChange. Only a
     * real change of the music-stream volume restarts the playback limit. Because the last volume
     * starts at -1, the first notification always counts.
     */
    private class VolumeObserver extends ContentObserver {
        private final AudioManager audioManager;
        private int mLastVolume = -1;

        public VolumeObserver(Handler handler) {
            super(handler);
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Clog.d(TAG, "volume changed " + mLastVolume + " to " + currentVolume);
            if (currentVolume != mLastVolume) {
                setPlaybackLimit();
                mLastVolume = currentVolume;
            }
        }
    }

    /**
     * When the tracked dialog closes, the info bar is faded out and the reference is cleared, so
     * hideDialog does not touch a closed dialog.
     */
    private DialogInterface.OnDismissListener mDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mInfoLayout.isShown()) {
                hideInfoLayout(true);
            }
            mDialog = null;
        }
    };

    /**
     * Every notification is posted to mUiHandler before it touches views. Tuner lock and unlock
     * change the icon only when LiveManager reports a DVB group or connection. The warning id
     * toggles the buffering spinner except for server type 20. A decoded service refreshes the
     * stream icons, and multiview and time-shift messages go to the hooks.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msgType, Bundle notifiBundle) {
            switch (msgType) {
            case TTVNotifyMessage.NOTIFYMSG_TUNER_Lock:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Clog.r(TAG, "NOTIFYMSG_TUNER_Lock");
                        if (LiveManager.getInstance().isDvbGroupOrConnected()) {
                            mNetworkIcon.setImageResource(R.drawable.new_ic_dvb_signal);
                        }
                    }
                });
                break;
            case TTVNotifyMessage.NOTIFYMSG_TUNER_Unlock:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Clog.r(TAG, "NOTIFYMSG_TUNER_Unlock");
                        if (LiveManager.getInstance().isDvbGroupOrConnected()) {
                            mNetworkIcon.setImageResource(R.drawable.new_ic_dvb_nosignal);
                        }
                    }
                });
                break;
            case TTVNotifyMessage.NOTIFYMSG_SYSTEM_Warning:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int wID = notifiBundle.getInt("warningId");
                        Clog.r(TAG, "NOTIFYMSG_SYSTEM_Warning : " + wID);
                        switch (wID) {
                            case TWarning.WARN_None:
                                if(ConnectionsManager.getInstance().getServerType() != 20) {
                                    mProgressBar.setVisibility(View.GONE);
                                }
                                break;
                            case TWarning.WARN_IP_Loading:
                                if(ConnectionsManager.getInstance().getServerType() != 20) {
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                                break;
                        }
                    }
                });
                break;
            case TTVNotifyMessage.NOTIFYMSG_SVC_Decoded:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Clog.r(TAG, "NOTIFYMSG_SVC_Decoded");
                        handleNotifySvcDecoded(LiveManager.getInstance().getChannelInfo());
                   }
                });
                break;
            case TTVNotifyMessage.NOTIFYMSG_SVC_MultiviewStateChange:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Clog.r(TAG, "NOTIFYMSG_SVC_MultiviewStateChange");
                        handleMultiViewStateChanged();
                    }
                });
                break;
            case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_GetTimeshiftUrl:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleStkTimeShift(notifiBundle);
                   }
                });
                break;
            case TTVNotifyMessage.NOTIFYMSG_OTT_ERROR_GetTimeshiftUrl:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorLoadCloudTimeShift(notifiBundle);
                   }
                });
                break;
            default:
                break;
            }
        }
    };

    /**
     * When a full EPG load completes, the live channel's EPG is refreshed, and every state change
     * is forwarded with its session. Each short-EPG update refreshes its own channel. Each
     * UPDATE_EPG removes the previous one, so only the latest channel is pending.
     */
    private EpgManager.OnEpgUpdateListener mOnEpgUpdateListener = new EpgManager.OnEpgUpdateListener() {
        @Override
        public void onEpgAllStateChanged(int dbId, int session, int state) {
            Clog.r(TAG, "onEpgAllStateChanged - dbId : " + dbId + ", session : " + session + ", state : " + state);
            if(state == EpgService.EPG_ALL_COMPLETE) {
                ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
                mUiHandler.removeMessages(UPDATE_EPG);
                mUiHandler.sendMessage(mUiHandler.obtainMessage(UPDATE_EPG, serviceInfo));
            }
            mUiHandler.sendMessage(mUiHandler.obtainMessage(EPG_ALL_STATE_CHANGED, state, session));
        }

        @Override
        public void onEpgAllTimeout(int session) {
            Clog.r(TAG, "onEpgAllTimeout - session : " + session);
            mUiHandler.sendMessage(mUiHandler.obtainMessage(EPG_ALL_TIMEOUT, session, 0));
        }

        @Override
        public void onShortEpgUpdated(long serviceId, int session) {
            Clog.r(TAG, "onShortEpgUpdated " + serviceId);
            ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfoBySvcId(serviceId);
            mUiHandler.removeMessages(UPDATE_EPG);
            mUiHandler.sendMessage(mUiHandler.obtainMessage(UPDATE_EPG, serviceInfo));
        }
    };

    /**
     * While recording, the countdown simply restarts; otherwise the playback-limit dialog asks the
     * user.
     */
    private void handlePlaybackLimit() {
        boolean isRecording = ((LiveActivity)getActivity()).isRecording();
        Clog.r(TAG, "handlePlaybackLimit - isRecording: " + isRecording);
        if (isRecording) {
            setPlaybackLimit();
        } else {
            showPlaybackLimitDialog();
        }
    }

    /**
     * Any button closes the dialog and restarts the countdown.
     */
    void handlePlaybackLimitDialogButtonClicked(int buttonIndex) {
        if (mPlaybackLimitDialog != null) {
            mPlaybackLimitDialog.dismiss();
        }
        setPlaybackLimit();
    }

    abstract void handlePlaybackLimitCountdownTimerFinished();

    void handlePlaybackLimitCountdownDialogCanceled() {
        setPlaybackLimit();
    }

    /**
     * Replaces any visible limit dialog and starts a 60 s countdown that ticks each second.
     * Reaching zero calls the abstract hook. Closing the dialog cancels the timer, and cancelling
     * it, for example with back, restarts the playback limit.
     */
    private void showPlaybackLimitDialog() {
        final String title = getString(R.string.settings_title_playback_limit);
        final String msg = getString(R.string.settings_title_playback_limit_msg);

        dismissPlaybackLimitDialog();
        mPlaybackLimitDialog = new OneButtonDialog(title, msg, null, getString(R.string.ok), null);
        mPlaybackLimitDialog.setButtonEventListener(new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonIndex) {
                handlePlaybackLimitDialogButtonClicked(buttonIndex);
            }
        });
        mPlaybackLimitDialog.showDialog(mParentActivity.getSupportFragmentManager(), "OneButtonDialog", getActivity());

        CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            private int count;

            @Override
            public void onTick(long millisUntilFinished) {
                count++;
                // The seconds come from the tick count rather than millisUntilFinished: after n
                // ticks the message shows 60 - n.
                mPlaybackLimitDialog.setMessage(msg + "\n" + (60 - count) + getString(R.string.sec));
            }

            @Override
            public void onFinish() {
                handlePlaybackLimitCountdownTimerFinished();
            }
        }.start();

        mPlaybackLimitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
            }
        });

        mPlaybackLimitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handlePlaybackLimitCountdownDialogCanceled();
            }
        });
    }

    /**
     * Acts only when the dialog is visible; the reference is cleared in that case only.
     */
    void dismissPlaybackLimitDialog() {
        if (mPlaybackLimitDialog != null && mPlaybackLimitDialog.isVisible()) {
            mPlaybackLimitDialog.dismiss();
            mPlaybackLimitDialog = null;
        }
    }

    /**
     * Any earlier dialog is dismissed before the new one is tracked. A null argument only clears
     * the reference.
     */
    void showDialog(CommonDialog cDialog, String tag) {
        hideDialog();
        mDialog = cDialog;
        if(cDialog != null) {
            cDialog.showDialog(mParentActivity.getSupportFragmentManager(), tag, getActivity());
            mDialog.setOnDismissListener(mDialogDismissListener);
        }
    }

    void hideDialog() {
        if(mDialog != null) {
            mDialog.dismiss();
        }
    }

    void handleMultiViewStateChanged() {
    }

    abstract void handleKeyDownLeftRightInNoViewShown();
    abstract void handleKeyDownRightInInfoBar();

    abstract void handleSearchCanceled();

    /**
     * Loads the drawable without a theme.
     */
    Drawable getDrawable(int id) {
        return getActivity().getResources().getDrawable(id, null);
    }

    /**
     * When the history dialog closes, the info bar is shown for whatever channel is now live. The
     * time-shift button follows CloudTsManager, and time-shift state is reset when it is
     * unavailable.
     */
    private void showHistoryDialog() {
        LiveHistoryFragment fragment = new LiveHistoryFragment();
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Clog.r(TAG, "onDismiss history dialog");
                ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
                showInfoLayoutSimple(serviceInfo, 0);
                if(getCloudTsManager().isCanCloudTimeShift(serviceInfo))
                {
                    mButtonContainer.showCloudTimeShiftButton(true);
                }
                else
                {
                    mButtonContainer.showCloudTimeShiftButton(false);
                    getCloudTsManager().initCloudTimeShift();
                }
            }
        });
        fragment.show(getActivity().getSupportFragmentManager(), "LiveHistoryFragment");
    }

    /**
     * Classic is assumed when the preference is unset.
     */
    public boolean isClassic() {
        return TextUtils.equals(
                PrefManager.getInstance().getString("pref_settings_channel_list_style", "Classic"),
                "Classic");
    }

    /**
     * Sets the signal bars and then the network icon. DVB channels show the tuner lock state;
     * others show Wi-Fi or Ethernet, with the VPN variant when a VPN is connected, or no network.
     * It reschedules itself every 5 s only while the info layout is shown, so the refresh stops
     * once the layout hides.
     */
    private void updateNetworkImages() {
        if (LiveManager.getInstance().getChannelInfo() == null) {
            Clog.e(TAG, "updateNetworkImages empty live channel");
            return;
        }

        boolean isDvb = LiveManager.getInstance().getChannelInfo().isDvb();
        setStrengthImage(((LiveActivity)getActivity()).getStrength());

        if (isDvb) {
            if (DvbManager.get().isLocked()) {
                mNetworkIcon.setImageResource(R.drawable.new_ic_dvb_signal);
            } else {
                mNetworkIcon.setImageResource(R.drawable.new_ic_dvb_nosignal);
            }
        } else {
            int status = NetworkUtils.getConnectivityStatus(getActivity());
            boolean vpn = mVpnManager.isVpnConnected();
            switch (status) {
                case ConnectivityManager.TYPE_WIFI:
                    mNetworkIcon.setImageResource(vpn ? R.drawable.new_ic_wifi_vpn : R.drawable.new_ic_wifi);
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    mNetworkIcon.setImageResource(vpn ? R.drawable.new_ic_ethernet_vpn : R.drawable.new_ic_ethernet);
                    break;
                default:
                    mNetworkIcon.setImageResource(R.drawable.new_ic_wifi_off);
                    break;
            }
        }

        if (mInfoLayout.isShown()) {
            mUiHandler.sendEmptyMessageDelayed(UPDTAE_NETWORK_IMG, UPDATE_TIME_PERIOD_SEC * 1000);
        }
    }

    /**
     * Maps strength to bars: 3 or more gives three bars, 2 gives two, 1 gives one, and anything
     * lower, including negatives, gives none. For example, 5 gives three bars.
     */
    public void setStrengthImage(int strength) {
        int resId;
        if (strength >= 3) {
            resId = R.drawable.new_ic_signal_3;
        } else if (strength >= 2) {
            resId = R.drawable.new_ic_signal_2;
        } else {
            if (strength >= 1) {
                resId = R.drawable.new_ic_signal_1;
            } else {
                resId = R.drawable.new_ic_signal_0;
            }
        }

        // The icon is looked up in the activity's view tree on each call.
        ImageView view = getActivity().findViewById(R.id.live_title_signal);
        view.setImageDrawable(getDrawable(resId));
    }

    /**
     * The subtitle icon shows when CC is supported or there are more than 2 subtitle tracks. The
     * audio icon shows when there are more than 2 audio tracks; for example, 3 shows it and 2
     * hides it. A dummy channel hides both. The AFR icon is not touched here.
     */
    void updateStreamIcons() {
        if (!LiveManager.getInstance().isDummyChannel()) {
            if (LiveManager.getInstance().isSupportCC()) {
                mStreamIconSubtitle.show(-1);
            } else {
                if (((LiveActivity)getActivity()).getSubtitlesSize() > 2) {
                    mStreamIconSubtitle.show(-1);
                } else {
                    mStreamIconSubtitle.hide();
                }
            }

            if (((LiveActivity)getActivity()).getAudioTracksSize() > 2) {
                mStreamIconAudio.show(-1);
            } else {
                mStreamIconAudio.hide();
            }
        } else {
            Clog.r(TAG, "updateStreamIcons - inavlid service info. maybe dummy");
            mStreamIconSubtitle.hide();
            mStreamIconAudio.hide();
        }
    }

    /**
     * Animation is switched off around the hide so the icons vanish at once during a channel
     * change, then switched back on.
     */
    private void hideStreamIcons() {
        mInfoContainer.enableStreamInfoLayoutAnimation(false);
        hideStreamIconsInternal();
        mInfoContainer.enableStreamInfoLayoutAnimation(true);
    }

    void hideStreamIconsInternal() {
        mStreamIconSubtitle.hide();
        mStreamIconAudio.hide();
    }

    /**
     * If this session is the one that last timed out, the button shows a failed state whatever
     * state was reported.
     */
    private void setEpgAllState(int state, int session) {
        boolean isTimeout = (session == EpgManager.getInstance().getLastEpgAllTimeoutSession());
        Clog.r(TAG, "setEpgAllState state : " + state + ", session : " + session + ", isAlreadyTimeout : " + isTimeout);
        if (isTimeout) {
            mButtonContainer.setAllEpgState(EpgService.EPG_ALL_FAIL);
        } else {
            mButtonContainer.setAllEpgState(state);
        }
    }

    /**
     * The tracked dialog is hidden only when it belongs to time shift; the marker is cleared
     * either way.
     */
    void cancelCloudTimeShift() {
        if(mCloudTimeShiftServiceInfo != null)
        {
            hideDialog();
        }
        mCloudTimeShiftServiceInfo = null;
    }

    /**
     * Delay before a browsed group's channels load: 1000 ms for a locked adult group, 500 ms
     * otherwise.
     */
    public static int getGroupSelectDelay(GroupItem group) {
        if (LiveManager.getInstance().isLockedAdultGroup(group)) {
            return 1000;
        } else {
            return 500;
        }
    }

    /**
     * Stream icons are refreshed only when there is a current channel.
     */
    void handleNotifySvcDecoded( ServiceInfo currentChanInfo) {
        if (currentChanInfo != null ) {
            updateStreamIcons();
        }
    }

    /**
     * Reads the time-shift manager from the activity on each call.
     */
    CloudTsManager getCloudTsManager() {
        return ((LiveActivity)getActivity()).mCloudTsManager;
    }

}
