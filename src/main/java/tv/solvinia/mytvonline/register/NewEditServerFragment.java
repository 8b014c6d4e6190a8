/*
 * Base screen for adding or editing an IPTV server entry, with shared logic for the nickname, URL,
 * group-numbering and EPG-offset options; subclasses supply the layout, the focus target and the
 * MolServerInfo built from their inputs. A new entry is checked and then passed to
 * ConnectProgressFragment inside ConnectionsServerActivity. An edited entry is saved on an
 * UpdateThread, which may block until the EPG data is cleared. Both paths can first ask the user
 * to delete alarms when the EPG mode or offset changes. The server being edited arrives as the
 * "param_mol_server_info" argument and stays null for a new server.
 */
package tv.solvinia.mytvonline.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.alarm.AlarmManager;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.SettingConstants;

public abstract class NewEditServerFragment extends Fragment implements View.OnFocusChangeListener, IDispatchKeyEvent {
    private static final String TAG = "NewEditServerFragment";
    /**
     * Timeout in milliseconds (two minutes) after which UpdateThread stops waiting for the EPG
     * clear callback and continues on its own.
     */
    private static final int UPDATE_TIME_MAX = 120000;
	
	protected ProgressBar mProgress;
    protected MolServerInfo mMolServerInfo;
    protected Button mEditGroupBtn;
    protected Button mConnectBtn;
    protected LinearLayout mContentRootContainer;
    protected CommonTitleView mCommonTitleView;
    protected EditText mNicknameView;
    protected DialogFragment mDialog;
    protected EditPortalCustomEditText mUrlEditPortalCustomEditText;
    protected BrowseFrameLayout mBrowseFrame;
    protected String mGroupChannelNumbering;
    protected NewEditServerOptionItem mGroupChannelNumberingItem;
    protected boolean mIsConnectedServer;

    /**
     * EPG mode currently chosen on this screen; needRemoveAlarms compares it against the stored
     * server and calls equals on it, so it must be non-null by the time a button is pressed.
     */
    protected String mEpgMode;
    /**
     * EPG mode the server had before editing; needRefreshAllEpg compares the saved server against
     * it to decide whether all EPG data must be cleared.
     */
    protected String mEpgModePast;
    /**
     * Index into EPG_OFFSET_STRINGS and SettingConstants.EPG_OFFSET_VALUES, not an offset value
     * itself; initEpgOffset replaces it with the stored index when editing.
     */
    protected int mEpgOffsetIndex = 12;
    protected NewEditServerOptionItem mEpgOffsetOptionItem;
    /**
     * Static labels, one per entry of SettingConstants.EPG_OFFSET_VALUES; rebuilt in every
     * onCreate, so all instances share the most recent copy.
     */
    protected static String[] EPG_OFFSET_STRINGS;
	private UpdateThread mUpdateThread;

    /**
     * TextUtils.equals treats two nulls as equal, so a null mode that stays null does not trigger
     * a refresh.
     */
    protected boolean needRefreshAllEpg(MolServerInfo serverInfo) {
        Clog.r(TAG, "needRefreshAllEpg - past epg mode: " + mEpgModePast + ", new epg mode: " + serverInfo.getEpgMode());
        if (!TextUtils.equals(mEpgModePast, serverInfo.getEpgMode())) {
            return true;
        }
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reloads the alarm list before any needRemoveAlarms check relies on
        // AlarmManager.hasAlarms.
        AlarmManager.getInstance().updateAlarmList();

        if (getArguments() != null) {
            mMolServerInfo = getArguments().getParcelable("param_mol_server_info");
        }
        // Must run before initEpgOffset or the list dialog reads EPG_OFFSET_STRINGS.
        generateManualOffsetStrArr();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Clog.r(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // mIsConnectedServer and mNicknameView must already be set by the subclass's view setup,
        // because this runs after the view exists.
        if (mIsConnectedServer) {
            getStandardConnectedFocusedView().requestFocus();
        } else {
            mNicknameView.requestFocus();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Clog.r(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        Clog.r(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Clog.r(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Clog.r(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Clog.r(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Clog.r(TAG, "onDestroyView");
        // Dismissing here keeps an open alarm or offset dialog from outliving the fragment's view.
        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Clog.r(TAG, "onDestroy");
        super.onDestroy();
    }

    protected abstract View getStandardConnectedFocusedView();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes every key while the update progress bar is visible, so the user cannot navigate
        // or press buttons again during an update.
        if (mProgress.isShown()) {
            return true;
        }
        return false;
    }

	protected void initCommonTitle() {
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {

            @Override
            public void onBackBtnClicked() {
                // Editing an existing server was reached through the fragment back stack, so back
                // pops it; a new server screen instead cancels the whole activity.
                if(mMolServerInfo != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            }

        });
    }

    /**
     * Rebinds mConnectBtn to the update flow; whichever of this and initConnectBtn runs last
     * decides what the button does.
     */
    protected void initUpdateBtn() {
        mEditGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the live group editor.
                MolUtils.startEditLiveGroupActivity(getActivity(), 0);
            }
        });

        mConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUpdateButtonClick();
            }
        });
    }

    protected abstract MolServerInfo getUpdateInputData(MolServerInfo molServerInfo, String serverName, String url);

    protected void initConnectBtn() {
        mConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleConnectButtonClick();
            }
        });
    }

    /**
     * Checks run in this order: empty nickname, then a missing id, then a duplicate nickname, then
     * the alarm prompt, and only then the update itself.
     */
    protected void handleUpdateButtonClick() {

        String nickname = null;
        if (mNicknameView.getText() != null) {
            nickname = mNicknameView.getText().toString();
        }
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(getActivity(), getString(R.string.update_empty_mol_nickname), Toast.LENGTH_SHORT).show();
            return;
        }

        Clog.r(TAG, "onClick mConnectBtn - server : " + mMolServerInfo.getName() + ", id : " + mMolServerInfo.getId());

        final int dbId = mMolServerInfo != null ? mMolServerInfo.getId() : -1;
        if (dbId != -1) {
            // A duplicate is whatever MolUtils.existServerNickName reports for this id and name;
            // the update stops with a toast in that case.
            if (MolUtils.existServerNickName(dbId, nickname)) {
                Toast.makeText(getActivity(), getString(R.string.update_exist_mol_nickname), Toast.LENGTH_SHORT).show();
            } else {
                // Alarms are deleted only if the user picks the first button (index 0); any other
                // choice leaves the alarms and skips the update.
                if (needRemoveAlarms(mMolServerInfo, mEpgMode, mEpgOffsetIndex)) {
                    showAlarmAlertDialog(new CommonDialog.IButtonEventListener() {
                        @Override
                        public void onButtonClicked(int index) {
                            if (index == 0) {
                                AlarmManager.getInstance().deleteAlarms(dbId);
                                handleUpdate(mMolServerInfo);
                            }
                        }
                    });
                } else {
                    handleUpdate(mMolServerInfo);
                }
            }
        } else {
            Toast.makeText(getActivity(), "Invalid DB ID", Toast.LENGTH_SHORT).show();
        }
    }

    protected void handleConnectButtonClick() {

        // A new server uses -1 here, which existServerNickName receives as its id.
        final int dbId = mMolServerInfo != null ? mMolServerInfo.getId() : -1;

        String nickname = null;
        if (mNicknameView.getText() != null) {
            nickname = mNicknameView.getText().toString();
        }
        String url = mUrlEditPortalCustomEditText.getText();

        // Fails on the first problem found: empty nickname, then a nickname already in use, then
        // an empty URL.
        if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(getActivity(), getString(R.string.connect_empty_mol_nickname), Toast.LENGTH_SHORT).show();
        } else if (MolUtils.existServerNickName(dbId, nickname)) {
            Toast.makeText(getActivity(), getString(R.string.connect_exist_mol_nickname), Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(url)) {
            Toast.makeText(getActivity(), "Connet Fail : Url Empty", Toast.LENGTH_SHORT).show();
        } else {
            // The alarm prompt only applies when editing, since a new server has no stored id to
            // hold alarms.
            if (mMolServerInfo != null && needRemoveAlarms(mMolServerInfo, mEpgMode, mEpgOffsetIndex)) {
                showAlarmAlertDialog(new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int index) {
                        if (index == 0) {
                            AlarmManager.getInstance().deleteAlarms(mMolServerInfo.getId());
                            handleConnect();
                        }
                    }
                });
            } else {
                handleConnect();
            }
        }
    }

    protected abstract MolServerInfo getConnectInputData(String serverName, String url);

	/**
	 * Any stored value other than "on" is shown and treated as off; the click handler toggles the
	 * field between exactly "on" and "off".
	 */
	protected void initGroupChannel(View rootView) {
		if (mMolServerInfo != null) {
            mGroupChannelNumbering = mMolServerInfo.getGroupChannelNumber();
        } else {
            mGroupChannelNumbering = "off";
        }

        mGroupChannelNumberingItem = (NewEditServerOptionItem) rootView.findViewById(R.id.group_channel_layout);
        mGroupChannelNumberingItem.initViews(getResources().getDrawable(R.drawable.ic_addportal_group_number, null),
            getString(R.string.settings_title_group_channel_numbering),("on".equals(mGroupChannelNumbering))?getString(R.string.on):getString(R.string.off));
        mGroupChannelNumberingItem.setOnFocusChangeListener(this);
        mGroupChannelNumberingItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                if ("on".equals(mGroupChannelNumbering)) {
                    mGroupChannelNumbering = "off";
                    mGroupChannelNumberingItem.getValueTextView().setText(getString(R.string.off));
                } else {
                    mGroupChannelNumbering = "on";
                    mGroupChannelNumberingItem.getValueTextView().setText(getString(R.string.on));
                }

            }
        });
    }

	protected void initEpgOffset(View rootView) {
		if (mMolServerInfo != null) {
            // The stored offset is used directly as an array index, so it must lie within
            // EPG_OFFSET_STRINGS.
            mEpgOffsetIndex = mMolServerInfo.getEpgOffset();
        }

        mEpgOffsetOptionItem = (NewEditServerOptionItem) rootView.findViewById(R.id.epg_offset_layout);
        mEpgOffsetOptionItem.initViews(getResources().getDrawable(R.drawable.ic_epggrid, null),
            getString(R.string.settings_title_epg_offset), EPG_OFFSET_STRINGS[mEpgOffsetIndex]);
        mEpgOffsetOptionItem.setOnFocusChangeListener(this);
        mEpgOffsetOptionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEpgOffsetListDialog();
            }
        });
    }

    /**
     * Reads the inputs on the UI thread, shows the progress bar (which also blocks keys through
     * dispatchKeyEvent) and hands the built info to a background thread.
     */
    private void handleUpdate(MolServerInfo serverInfo) {
        MolServerInfo updatedServerInfo = getUpdateInputData(serverInfo, mNicknameView.getText().toString(), mUrlEditPortalCustomEditText.getText());
        mProgress.setVisibility(View.VISIBLE);
		mUpdateThread = new UpdateThread(updatedServerInfo);
        mUpdateThread.start();
    }

    /**
     * Applies an update off the UI thread; when the edited server is the connected one, it can
     * pause on its own Looper until the EPG data is cleared or the timeout fires.
     */
    private class UpdateThread extends Thread{

        private MolServerInfo updatedServerInfo;
        /**
         * Volatile so that exit, called from the EPG listener, sees the handler assigned inside
         * run.
         */
        private volatile UpdateHandler updateHandler;

        public UpdateThread(MolServerInfo serverInfo) {
            super("UpdateThread_HandlerThread");
            updatedServerInfo = serverInfo;
        }
        
        /**
         * Removing all callbacks cancels the pending timeout; quitSafely then lets Looper.loop in
         * run return so the thread can finish.
         */
        public void exit() {
            if (updateHandler != null) {
                updateHandler.removeCallbacksAndMessages(null);
                updateHandler.getLooper().quitSafely();
            }
        }

        /**
         * Timeout path: it does the same work as onEpgClearAll, so the thread resumes even if the
         * clear callback never arrives.
         */
        public void epgClearTimeout() {
            EpgManager.getInstance().removeOnEpgUpdateListener(epgUpdateListener);
            EpgManager.getInstance().requestEpgAll(ConnectionsManager.getInstance().getDbId());
            exit();
        }

        @Override
        public void run() {
            // Only the connected server needs its live state refreshed; for any other server the
            // thread goes straight to returning the result.
            if (ConnectionsManager.getInstance().isConnectedServer(updatedServerInfo.getId())) {
                ConnectionsManager.getInstance().setConnectedServerInfo(updatedServerInfo);
                ConnectionsManager.getInstance().updateManualEpgOffset();
                LiveManager.getInstance().refreshAllChannelList(updatedServerInfo.getId());

                // Clearing is skipped for an unsaved server (id -1) and when the EPG mode did not
                // change.
                if (updatedServerInfo.getId() != -1 && needRefreshAllEpg(updatedServerInfo)) {
                    try {
                        Clog.r("UpdateThread", "UpdateThread pause for clear epg");

                        // Block this thread until the EPG clear callback or the timeout quits the looper
                        Looper.prepare();
                        // The handler and its timeout are created before the listener is
                        // registered and the clear requested, so exit always finds a non-null
                        // handler.
                        updateHandler = new UpdateHandler(Looper.myLooper());
                        updateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                epgClearTimeout();
                            }
                        }, UPDATE_TIME_MAX);
                        EpgManager.getInstance().addOnEpgUpdateListener(epgUpdateListener);
                        EpgManager.getInstance().clearEpgData();
                        // Blocks here until exit quits the looper, from either the clear callback
                        // or the timeout.
                        Looper.loop();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    Clog.r("UpdateThread", "UpdateThread resume for clear epg");
                }
            }

            // Activity result code 4 in "param_portal_activity_result", together with the updated
            // info, goes back to the caller; the UI work must run on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent();
                    intent.putExtra("param_portal_activity_result", 4);
                    intent.putExtra("param_mol_server_info", updatedServerInfo);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
        }
    };

    /**
     * The activity must be a ConnectionsServerActivity: it receives the connect result and swaps
     * in the progress fragment that performs the connection.
     */
    private void handleConnect() {
        MolServerInfo connectServerInfo = getConnectInputData(mNicknameView.getText().toString(), mUrlEditPortalCustomEditText.getText());

        Bundle args = new Bundle();
        args.putParcelable("param_mol_server_info", connectServerInfo);
        ConnectProgressFragment connectProgressFragment = new ConnectProgressFragment();
        connectProgressFragment.setOnConnectResultListener((ConnectionsServerActivity) getActivity());
        connectProgressFragment.setArguments(args);
        ((ConnectionsServerActivity) getActivity()).changeFragment(connectProgressFragment);
    }

    private class UpdateHandler extends Handler {
        public UpdateHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Each item carries its position, the label and the raw offset value; the current index is
     * preselected, and picking an item only updates mEpgOffsetIndex and the shown label, not the
     * server.
     */
    private void showEpgOffsetListDialog() {
        ArrayList<ListDialogItem> list = new ArrayList<ListDialogItem>();
        for (int i = 0; i < SettingConstants.EPG_OFFSET_VALUES.length; i++) {
            list.add(new ListDialogItem(i, 1, EPG_OFFSET_STRINGS[i], SettingConstants.EPG_OFFSET_VALUES[i]));
        }

        CommonDialog dialog = new ListDialog(null, null, getString(R.string.settings_title_epg_offset), list, 
        mEpgOffsetIndex, new CommonDialog.IButtonEventListener() {

            @Override
            public void onButtonClicked(int index) {
                Clog.r(TAG, "onButtonClicked position : " + index);
                mEpgOffsetIndex = index;
                mEpgOffsetOptionItem.getValueTextView().setText(EPG_OFFSET_STRINGS[index]);
            }
            
        });

        dialog.showDialog(getActivity().getSupportFragmentManager(), "ListDialog", getActivity());
        // Kept so onDestroyView can dismiss it.
        mDialog = dialog;
    }

    /**
     * Builds one label per offset value, in the same order, so a list position can be used both
     * for the labels and for EPG_OFFSET_VALUES.
     */
    protected void generateManualOffsetStrArr() {
        EPG_OFFSET_STRINGS = new String[SettingConstants.EPG_OFFSET_VALUES.length];
        for(int i = 0; i < SettingConstants.EPG_OFFSET_VALUES.length; i++){
            EPG_OFFSET_STRINGS[i] = getManualEpgOffsetName(SettingConstants.EPG_OFFSET_VALUES[i]);
        }
    }

    /**
     * The argument is an offset value whose digits read as hours then minutes: 130 gives "+1:30",
     * -45 gives "-0:45" (two digits mean minutes only), and 1030 gives "+10:30"; zero gives the
     * "none" string.
     */
    private String getManualEpgOffsetName(int index) {
        String name;
        if (index == 0) {
            name = getString(R.string.none);
        } else {
            String offsetSign = index > 0 ? "+" : "-";
            String value = String.valueOf(Math.abs(index));
            String time;
            String min;
            int length = value.length();
            if (length == 2) {
                time = "0";
                min = value;
            } else {
                // Four digits mean a two-digit hour; three digits mean a single-digit hour.
                int offset = value.length() == 4 ? 2 : 1;
                time = value.substring(0, offset);
                min = value.substring(offset);
            }
            name = offsetSign + time + ":" + min;
        }
        return name;
    }

    protected void scrollToTarget(int target) {
        mContentRootContainer.scrollTo(0,target);
    }


    /**
     * Shows an OK/Cancel warning; the listener sees index 0 for OK, which the callers treat as
     * consent to delete alarms.
     */
    protected void showAlarmAlertDialog(CommonDialog.IButtonEventListener listener) {
		String message = getString(R.string.message_alarm_warning_deleted);
        CommonDialog dialog = new TwoButtonDialog(getString(R.string.warning), message, null, 
                    getString(R.string.ok),getString(R.string.cancel), 0, listener);

        dialog.showDialog(getActivity().getSupportFragmentManager(), "TwoButtonDialog", getActivity());
        mDialog = dialog;
    }

    /**
     * True only when the server has alarms and either its EPG mode or its offset index differs
     * from the values chosen on screen; unchanged EPG settings never remove alarms.
     */
    protected static boolean needRemoveAlarms(MolServerInfo serverInfo, String epgMode, int epgOffsetIndex) {

        boolean hasAlarm = AlarmManager.getInstance().hasAlarms(serverInfo.getId());
        boolean isDiffEpg = !(epgMode.equals(serverInfo.getEpgMode()) && serverInfo.getEpgOffset() == epgOffsetIndex);

        Clog.r(TAG, "isRemoveAlarm - hasAlarms : " + hasAlarm + ", epg mode : " + serverInfo.getEpgMode() + "/" + epgMode + ", epg offset : " + serverInfo.getEpgOffset() + "/" + epgOffsetIndex);
        return hasAlarm && isDiffEpg;
    }

    /**
     * Called by EpgManager once all EPG data is cleared: it stops listening, asks for fresh EPG
     * for the connected server and releases the waiting UpdateThread.
     */
    EpgManager.OnEpgUpdateListener epgUpdateListener = new EpgManager.OnEpgUpdateListener() {
         public void onEpgClearAll() {
            Clog.r(TAG, "onEpgClearAll");
            EpgManager.getInstance().removeOnEpgUpdateListener(epgUpdateListener);
            EpgManager.getInstance().requestEpgAll(ConnectionsManager.getInstance().getDbId());
            mUpdateThread.exit();
         }
    };

    /**
     * Replaces the second "|"-separated field with macAddr and keeps the rest, e.g. "5|aa|x" with
     * "bb" gives "5|bb|x". A null input or one with no second field throws inside the try and
     * becomes "0|" plus the MAC, e.g. "7" gives "0|bb".
     */
    public static String buildReserve4(String r4, String macAddr) {

        Clog.r(TAG, "buildReserve4 r4:" + r4);
        Clog.r(TAG, "buildReserve4 prefixMac:" + macAddr);

        String[] reserve4_items;
        try {
            // split takes a regex, so the pipe must be escaped.
            reserve4_items = r4.split("\\|");
            reserve4_items[1] = macAddr;
        } catch (Exception e) {
            e.printStackTrace();
            reserve4_items = new String[]{"0", macAddr};
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < reserve4_items.length; i++) {
            sb.append(reserve4_items[i]);
            if (i < reserve4_items.length -1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    protected static MolServerInfo createMolServerInfo(MolServerInfo molServerInfo,int type, String serverName, String url, String userId,
                                                     String password, String vodPlaylistUrl, String epgPlaylistUrl, String epgMode, int epgOffset,
                                                     String groupChannelNumber, String pastCatchupMode, String macAddr) {

        // For an update the id, PIN, expiry and reserve fields other than reserve3 carry over from
        // the existing record; a new server gets id -1, a fixed default PIN and nulls.
        boolean isUpdate = (molServerInfo != null);

        int dbId = isUpdate ? molServerInfo.getId() : -1;
        String pin = isUpdate ? molServerInfo.getPincode() : "0000";
        String expiredTime = isUpdate ? molServerInfo.getExpiredTime() : null;
        String reserve1 = isUpdate ? molServerInfo.getReserve1() : null;
        String reserve2 = isUpdate ? molServerInfo.getReserve2() : null;
        String reserve4 = isUpdate ? molServerInfo.getReserve4() : null;
        String reserve5 = isUpdate ? molServerInfo.getReserve5() : null;
        // A new server has a null reserve4, so its value always becomes "0|" plus the MAC.
        reserve4 = buildReserve4(reserve4, macAddr);
        Clog.r(TAG, "createMolServerInfo r4:" + reserve4);

        MolServerInfo serverInfo = new MolServerInfo();
        serverInfo.setId(dbId);
        serverInfo.setType(type);
        serverInfo.setName(serverName);
        serverInfo.setUrl(url);

        // Null optional fields are left at MolServerInfo's defaults instead of being set.
        if (userId != null) {
            serverInfo.setUserId(userId);
        }

        if (password != null) {
            serverInfo.setPassword(password);
        }

        if (vodPlaylistUrl != null) {
            serverInfo.setPlaylistVodUrl(vodPlaylistUrl);
        }

        if (epgPlaylistUrl != null) {
            serverInfo.setPlaylistEpgUrl(epgPlaylistUrl);
        }

        serverInfo.setEpgMode(epgMode);
        serverInfo.setEpgOffset(epgOffset);
        serverInfo.setGroupChannelNumber(groupChannelNumber);
        serverInfo.setPincode(pin);
        serverInfo.setExpiredTime(expiredTime);
        serverInfo.setReserve1(reserve1);
        serverInfo.setReserve2(reserve2);
        // reserve3 stores the past catch-up mode.
        serverInfo.setReserve3(pastCatchupMode);
        serverInfo.setReserve4(reserve4);
        serverInfo.setReserve5(reserve5);
        return serverInfo;
    }
	
}
