/*
 * A screen for importing DVB channels. The user picks a country and a channel-list source, which
 * is either a lamedb file found on attached storage or an http address. On load, the source is
 * saved as a server record. An http address is first downloaded to TEMP_FILE_PATH. The lamedb file
 * is then fed to MOLTvManager, and the activity connects through ConnectionsManager. On success
 * the activity finishes with the server info as its result; every failure goes to the host's
 * OnConnectResultListener. mDialog holds the single dialog open at a time, and UiHandler moves
 * download callbacks onto the handler's thread before they touch the views.
 */
package tv.solvinia.mytvonline.register.dvb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectProgressFragment;
import tv.solvinia.mytvonline.tuner.BaseDvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.netlib.OkDownloadListener;
import tv.solvinia.netlib.OkDownloadManager;

public class DvbImportFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "DvbImportFragment";

    /**
     * Message codes for UiHandler. HANDLE_SAVE_URL carries the lamedb path in obj;
     * HANDLE_DOWNLOAD_FAIL carries the downloader's error code in arg1.
     */
    private static final int HANDLE_SAVE_URL = 1;
    private static final int HANDLE_DOWNLOAD_FAIL = 2;

    /**
     * Fixed download target shared by every http import. handleUrlSaved deletes it once it has
     * been read, so a later download can reuse the name.
     */
    public static final String TEMP_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/dvb_import_temp";
    private BrowseFrameLayout mBrowseFrame;
    private CommonTitleView mCommonTitleView;
    private RelativeLayout mSelectContryContainer;
    private TextView mSelectCountryValueView;
    private EditText mUrlEditView;
    private RelativeLayout mUrlIconView;
    private Button mLoadChannelBtn;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * fragment, so messages are handled there.
     */
    private Handler mHandler = new UiHandler(this);
    /**
     * Kept in step with the URL field by the TextWatcher. Loading and saving read the EditText
     * directly instead.
     */
    private String mInputUrl;
    /**
     * Comes from the arguments when an existing server is being edited. loadChannel replaces it
     * with the saved record, or with null if the save fails.
     */
    private MolServerInfo mMolServerInfo;
    private OkDownloadManager mOkDownloadManager;
    /**
     * Country names, indexed by the same value BaseDvbManager stores, so mSelectedCountryIdx can
     * index into them directly.
     */
    private String[] mCountryTextArr;
    private int mSelectedCountryIdx;
    /**
     * The one dialog currently shown. Each show method stores its dialog here after showing it,
     * and each dismiss listener clears it, so dismissDialog only closes a dialog that is still
     * open.
     */
    private DialogFragment mDialog;
    /**
     * Backs whichever list dialog is open: country names or found lamedb paths. A clicked position
     * is looked up in this array.
     */
    private String[] mDialogItemList;
    private ConnectProgressFragment.OnConnectResultListener mConnectListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_dvb_import, container, false);
        view.setBackground(MolUtils.getWallpaper(getContext()));
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the starting focus on the country row, which matters for remote-control navigation
        // where nothing is focused by default.
        mSelectContryContainer.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The listener is detached before the view goes away, so a download that finishes later
        // cannot post results to a destroyed screen.
        stopDownload();
        dismissDialog();
        ((ConnectionsDvbActivity)getActivity()).hideLoading();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dvb_t2_import_select_country_layout:
                // Changing the country while channels already exist first shows a warning. With no
                // channels, the list opens straight away.
                boolean hasChannel = LiveManager.getInstance().hasChannels();
                if (hasChannel) {
                    showCountryConfirmDialog();
                } else {
                    showCountrySelectDialog();
                }
                break;

            case R.id.dvb_t2_import_url_icon_container:
                showUrlPathDialog();
                break;

            case R.id.dvb_t2_load_channel_btn:
                loadChannel();
                break;

            default:
                break;
        }
    }

    private void initData() {
        if (getArguments() != null) {
            mMolServerInfo = getArguments().getParcelable("param_mol_server_info");
        }
        // The host activity receives every failure. It is only set when the activity implements
        // the listener.
        if (getActivity() instanceof ConnectProgressFragment.OnConnectResultListener) {
            mConnectListener = (ConnectProgressFragment.OnConnectResultListener) getActivity();
        }
        // The initial selection comes from the country stored in BaseDvbManager, so the screen
        // reflects the last choice saved by changeCountry.
        mSelectedCountryIdx = BaseDvbManager.getCountry().getValue();
        mCountryTextArr = ConnectionsDvbActivity.getSelectCountryItems(getActivity());
        if (mMolServerInfo != null) {
            mInputUrl = mMolServerInfo.getUrl();
        } else {
            mInputUrl = "";
        }
    }

    private void initView(ViewGroup view) {
        mCommonTitleView = view.findViewById(R.id.common_title_container);
        mBrowseFrame = view.findViewById(R.id.dvb_t2_import_browse_frame);
        mSelectContryContainer = view.findViewById(R.id.dvb_t2_import_select_country_layout);
        mSelectCountryValueView = view.findViewById(R.id.dvb_t2_import_select_country_value);
        mUrlEditView = view.findViewById(R.id.dvb_t2_import_url_edit);
        mUrlIconView = view.findViewById(R.id.dvb_t2_import_url_icon_container);
        mLoadChannelBtn = view.findViewById(R.id.dvb_t2_load_channel_btn);
    }

    private void initUI() {
        mCommonTitleView.setTitleText(getString(R.string.dvb_import));
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                getActivity().finish();
            }
        });

        // Pressing down while focus is inside the title bar jumps to the country row. Returning
        // null for any other move leaves the default focus search in charge.
        mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                switch (direction) {
                    case View.FOCUS_DOWN:
                        if (mCommonTitleView.getFocusedChild() != null) {
                            return mSelectContryContainer;
                        }
                        break;
                }

                return null;
            }
        });

        // The listener is added after this call, so filling in the stored URL does not trigger the
        // watcher.
        mUrlEditView.setText(mInputUrl);
        mUrlEditView.setSelectAllOnFocus(true);
        mUrlEditView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Clog.d(TAG, "beforeTextChanged s = " + s);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Clog.d(TAG, "onTextChanged s = " + s);
                    Clog.d(TAG, "onTextChanged start = " + start);
                    Clog.d(TAG, "onTextChanged before = " + before);
                    Clog.d(TAG, "onTextChanged count = " + count);
                    if (s == null) {
                        mInputUrl = "";
                    } else {
                        mInputUrl = s.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Clog.d(TAG, "afterTextChanged s = " + s);
                }
            }
        );

        mSelectContryContainer.setOnClickListener(this);
        mSelectCountryValueView.setText(getCountryText());

        mUrlIconView.setOnClickListener(this);
        mLoadChannelBtn.setOnClickListener(this);
    }

    /**
     * Each item's id is its array index, so a clicked position maps back to the same index. For
     * example, {"A","B"} gives items 0 and 1. An empty or null array gives null rather than an
     * empty list.
     */
    private ArrayList<ListDialogItem> buildListDialogItemList(String[] itemArr) {
        if (itemArr == null || itemArr.length == 0) {
            return null;
        }

        ArrayList<ListDialogItem> dialogItemList = new ArrayList<>();

        for (int i = 0; i < itemArr.length; i++) {
            String item = itemArr[i];
            dialogItemList.add(new ListDialogItem(i, 1, item));
        }

        return dialogItemList;
    }

    /**
     * Falls back to the error string whenever the stored index has no entry. For example, index 5
     * with three names shows the error text instead of throwing.
     */
    private String getCountryText() {
        if (mCountryTextArr == null || mCountryTextArr.length == 0) {
            return getString(R.string.error);
        }

        if (mSelectedCountryIdx < 0 || mSelectedCountryIdx >= mCountryTextArr.length) {
            return getString(R.string.error);
        }

        return mCountryTextArr[mSelectedCountryIdx];
    }

    /**
     * The position is saved through BaseDvbManager as well as locally, so it becomes the stored
     * country that initData reads next time.
     */
    private void changeCountry(int position) {
        mSelectedCountryIdx = position;
        Clog.r(TAG, "changeCountry position = " + position);
        BaseDvbManager.setCountry(position);
        mSelectCountryValueView.setText(getCountryText());
    }

    private void showCountryConfirmDialog() {
        dismissDialog();
        String title = getString(R.string.warning);
        String body = getString(R.string.dvb_country_warning);

        // Only the first button (position 0, labelled OK) goes on to the country list. Cancel just
        // closes the warning.
        TwoButtonDialog confirmDialog = new TwoButtonDialog(
            title, body, null, getString(R.string.ok), getString(R.string.cancel),
            1, new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int position) {
                    if (position == 0) {
                        showCountrySelectDialog();
                    }
                }
            }
        );
        // The dismiss listener is attached after showDialog, and mDialog is assigned last. Any
        // close path then clears mDialog before another dialog is stored.
        confirmDialog.showDialog(getFragmentManager(), "TwoButtonDialog", getActivity());
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        mDialog = confirmDialog;
    }

    private void showCountrySelectDialog() {
        dismissDialog();
        String title = getString(R.string.dvb_select_country);
        mDialogItemList = mCountryTextArr;
        int selectedIdx = mSelectedCountryIdx;
        // The dialog opens with the current country highlighted.
        ListDialog listDialog = new ListDialog(
            null, null, title, buildListDialogItemList(mDialogItemList), selectedIdx,
            new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int position) {
                    // The clicked position is used directly as the country value. This relies on
                    // the list being built from mCountryTextArr in index order.
                    if (mDialogItemList != null) {
                        changeCountry(position);
                        mDialog.dismiss();
                    }
                }
            }
        );
        listDialog.setHoldLastSelectMode(true);
        listDialog.showDialog(getFragmentManager(), "ListDialog", getActivity());
        listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        mDialog = listDialog;
    }

    private void showUrlPathDialog() {
        // Only the top level of each mounted storage is searched, for files named exactly
        // "lamedb"; subfolders are not scanned.
        List<StorageInfo> storageInfoList = MOLTvManager.getInstance().getStorageInfoList();
        if (storageInfoList == null || storageInfoList.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.empty_storage), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<ListDialogItem> dialogItemList = new ArrayList<>();
        ArrayList<String> fromStorageList = new ArrayList<>();
        int itemCount = 0;
        for (int i = 0; i < storageInfoList.size(); i++) {
            StorageInfo info = storageInfoList.get(i);
            if (info == null) {
                continue;
            }

            String mountPath = info.getMountPath();
            // Mount paths that are missing, not directories, or unreadable (listFiles returns
            // null) are skipped without an error.
            File storage = new File(mountPath);
            if (!storage.exists() || !storage.isDirectory()) {
                continue;
            }

            File[] files = storage.listFiles();
            if (files == null || files.length <= 0) {
                continue;
            }

            for (int j = 0; j < files.length; j++) {
                File file = files[j];
                if (file != null && file.getName().equals("lamedb")) {
                    dialogItemList.add(new ListDialogItem(itemCount, 1, file.getAbsolutePath()));
                    fromStorageList.add(file.getAbsolutePath());
                    // The count only grows for matches, so dialog ids stay contiguous across
                    // storages. For example, one lamedb on each of two drives gives ids 0 and 1,
                    // matching indices in mDialogItemList.
                    itemCount++;
                }
            }
        }

        // Storage exists but holds no lamedb, so a separate message is shown rather than the
        // empty-storage one.
        if (fromStorageList.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.empty_dvb_t2_import), Toast.LENGTH_SHORT).show();
            return;
        }

        mDialogItemList = new String[fromStorageList.size()];
        mDialogItemList = fromStorageList.toArray(mDialogItemList);

        String title = getString(R.string.dvb_import);
        ListDialog listDialog = new ListDialog(
            null, null, title, dialogItemList, 0, new CommonDialog.IButtonEventListener() {
                @Override
                public void onButtonClicked(int position) {
                    // Picking a path only fills the URL field; loading still waits for the load
                    // button.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    String path = mDialogItemList[position];
                    Clog.r(TAG, "showUrlPathDialog select path = " + path);
                    mUrlEditView.setText(path);
                }
            }
        );
        listDialog.setHoldLastSelectMode(true);
        listDialog.showDialog(getFragmentManager(), "ListDialog", getActivity());
        listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
        mDialog = listDialog;
    }

    /**
     * Updates the existing record, keeping its pincode and group, or adds a new one with pincode
     * "0000" and no group. The add call signals failure with id -1. The stored record is re-read
     * so callers get its saved form; the method returns null if either step fails.
     */
    private MolServerInfo saveScanInfoToDB() {
        int id = -1;
        boolean result = false;
        MolServerInfo serverInfo = null;
        if (mMolServerInfo != null) {
            id = mMolServerInfo.getId();
            result = MOLTvManager.getInstance().molUpdateDvbT2Server4Import(
                        id,
                        mUrlEditView.getText().toString(),
                        mMolServerInfo.getPincode(),
                        mMolServerInfo.getGroupChannelNumber()
            );
        } else {
            id = MOLTvManager.getInstance().molAddDvbT2Server4Import(
                mUrlEditView.getText().toString(),
                "0000",
                null
            );

            result = (id != -1);
        }

        if (result && id != -1) {
            serverInfo = MOLTvManager.getInstance().molGetServerInfo(id);
        }

        return serverInfo;
    }

    /**
     * Order matters here. The record is saved before any download, so onFail can disconnect it if
     * a later step fails. An empty field fails with code 3, and a failed save fails with code 5.
     */
    private void loadChannel() {
        if (TextUtils.isEmpty(mUrlEditView.getText())) {
            onFail(3);
            return;
        }

        mMolServerInfo = saveScanInfoToDB();

        if (mMolServerInfo == null) {
            onFail(5);
            return;
        }

        ((ConnectionsDvbActivity)getActivity()).showLoading();

        String url = mUrlEditView.getText().toString();
        // Any text starting with "http" is downloaded. Anything else is treated as a local lamedb
        // path and is still posted through the handler, so both routes finish in handleUrlSaved.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            mHandler.sendMessage(mHandler.obtainMessage(HANDLE_SAVE_URL, url));
        } else {
            startDownload(url);
        }
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Called only from UiHandler. The loading view has already been hidden, so this runs after
     * showLoading in both routes.
     */
    private void handleUrlSaved(String path) {
        if (TextUtils.isEmpty(path)) {
            onFail(4);
            return;
        }

        // The temporary download is deleted right after reading, whether or not initialisation
        // succeeded. Local lamedb files are never deleted.
        int init_ret = MOLTvManager.getInstance().appInitSvcFromLameDB(path);
        if (path.equals(TEMP_FILE_PATH)) {
            File file = new File(TEMP_FILE_PATH);
            if (file.exists()) {
                file.delete();
            }
        }

        // A non-zero result from lamedb initialisation fails with code 23. A connection result
        // other than 20 is passed on to onFail unchanged.
        if (init_ret != 0) {
            onFail(23);
        } else {
            int errCode = ConnectionsManager.getInstance().connectDvb(getActivity(), mMolServerInfo);

            if (errCode != 20) {
                onFail(errCode);
            } else {
                // The caller receives the result flag, the saved server info and the server group
                // that ConnectionsManager chose during connectDvb.
                Intent intent = new Intent();
                intent.putExtra("param_portal_activity_result", 1);
                intent.putExtra("param_mol_server_info", mMolServerInfo);
                intent.putExtra("param_sat_index", ConnectionsManager.getInstance().getServerGroup());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    private void startDownload(String url) {
        // Each download reuses TEMP_FILE_PATH, so the result overwrites whatever a previous import
        // left there.
        mOkDownloadManager = new OkDownloadManager(url, TEMP_FILE_PATH);
        mOkDownloadManager.startDownload(
            new OkDownloadListener() {
                @Override
                public void onDownloadStart(String urlPath, long fileSize) {}

                @Override
                public void onDownloadProgress(String urlPath, long fileSize, long progress) {}

                @Override
                public void onDownloadSuccess(String urlPath, String savedFilePath) {
                    // The downloader may call back off the UI thread, so success and failure are
                    // posted to mHandler rather than handled inline.
                    mHandler.sendMessage(mHandler.obtainMessage(HANDLE_SAVE_URL, savedFilePath));
                }

                @Override
                public void onDownloadFail(String urlPath, String savedFilePath, int errorCode) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = HANDLE_DOWNLOAD_FAIL;
                    msg.arg1 = errorCode;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onDownloadCancel(String urlPath) {}
            }
        );
    }

    private void stopDownload() {
        if (mOkDownloadManager != null) {
            // The listener is cleared before stopping, so stopDownload causes no further success
            // or failure messages.
            mOkDownloadManager.setListener(null);
            mOkDownloadManager.stopDownload();
            mOkDownloadManager = null;
        }
    }

    private void onFail(int errCode) {
        onFail(errCode, null);
    }

    /**
     * A saved record is disconnected before reporting. The listener receives the record (possibly
     * null), the code and the message.
     */
    private void onFail(int errCode, String errMsg) {
        Clog.e(TAG, "onFail errCode = " + errCode);
        Clog.e(TAG, "onFail message = " + errMsg);

        if (mMolServerInfo != null) {
            ConnectionsManager.getInstance().disconnectServer(mMolServerInfo);
        }

        mConnectListener.onFail(mMolServerInfo, errCode, errMsg);
    }

    /**
     * A static class with a weak reference, so queued messages do not keep a closed fragment
     * alive. Messages that arrive after the fragment is collected or detached are dropped.
     */
    private static class UiHandler extends Handler {
        WeakReference<DvbImportFragment> weakFragment;

        UiHandler(DvbImportFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DvbImportFragment fragment = weakFragment.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case HANDLE_DOWNLOAD_FAIL:
                    ((ConnectionsDvbActivity)fragment.getActivity()).hideLoading();
                    Clog.r(TAG, "HANDLE_DOWNLOAD_FAIL errCode = " + msg.arg1);
                    // The downloader's own code is only logged; the host always receives 22 for a
                    // failed download.
                    fragment.onFail(22);
                    break;


                case HANDLE_SAVE_URL:
                    ((ConnectionsDvbActivity)fragment.getActivity()).hideLoading();
                    // The path is the downloaded TEMP_FILE_PATH or the local path typed into the
                    // field.
                    fragment.handleUrlSaved((String)msg.obj);
                    break;
            }
        }
    }
}
