/*
 * Edits or adds a playlist-type server entry with three address fields (playlist, VOD, EPG) plus
 * the inherited EPG offset and group channel options. initUI binds the layout and splits on
 * connection state: a connected server gets locked fields and an Update button, while any other
 * server gets folder icons that open a file manager, whose picks come back through
 * onActivityResult. getConnectInputData builds a MolServerInfo for a new connection.
 * getUpdateInputData builds one and also saves the change through MOLTvManager and
 * ConnectionsConstant. showPlaylistFileDialog is a separate picker that scans each storage's "m3u"
 * folder and lists matching files in a dialog.
 */
package tv.solvinia.mytvonline.register.playlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.BrowseFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.formulerlib.model.StorageInfo;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.register.EditPortalCustomEditText;
import tv.solvinia.mytvonline.register.NewEditServerFragment;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class NewEditPlaylistFragment extends NewEditServerFragment {
    /**
     * Set only by showPlaylistFileDialog, and only when the scan finds at least one file; files
     * are added in step with the dialog items, so a dialog position indexes straight into this
     * list.
     */
    private ArrayList<File> playlistFileList = null;

    /**
     * The VOD and EPG fields are declared here; the main URL field, nickname and buttons come from
     * the base class.
     */
    private EditPortalCustomEditText mVodUrlEditPortalCustomEditText;
    private EditPortalCustomEditText mEpgUrlEditPortalCustomEditText;

    /**
     * Reads the VOD and EPG text, builds the updated info with EPG mode "UTC", writes it to
     * MOLTvManager, and then refreshes the playlist file. Unlike getConnectInputData, the
     * addresses are used as typed, without scheme normalization.
     */
    @Override
    protected MolServerInfo getUpdateInputData(
        MolServerInfo origin,
        String inputNickname,
        String inputUrl) {
        String inputVodUrl = this.mVodUrlEditPortalCustomEditText.getText();
        String inputEpgUrl = this.mEpgUrlEditPortalCustomEditText.getText();

        MolServerInfo inputServerInfo = createMolServerInfo(
            mMolServerInfo,
            MolServerInfo.TYPE_PLAYLIST,
            inputNickname,
            inputUrl,
            null,
            null,
            inputVodUrl,
            inputEpgUrl,
            "UTC",
            mEpgOffsetIndex,
            mGroupChannelNumbering,
            null,
            null);
        // The record is keyed by origin's id, but expiry time and pincode come from
        // mMolServerInfo, so they are carried over unchanged rather than taken from user input.
        MOLTvManager.getInstance().molUpdatePlaylistServer(
            origin.getId(),
            inputNickname,
            inputUrl,
            inputVodUrl,
            inputEpgUrl,
            this.mMolServerInfo.getExpiredTime(),
            this.mMolServerInfo.getPincode(),
            mEpgOffsetIndex,
            mGroupChannelNumbering);

        // Runs after the manager update and receives the freshly built info, not origin.
        ConnectionsConstant.updatePlaylistFile(inputServerInfo);

        return inputServerInfo;
    }

    /**
     * For a connected server, initUI makes the nickname unfocusable and disables the three address
     * fields, so the EPG offset option is handed back as the view to focus.
     */
    @Override
    protected View getStandardConnectedFocusedView() {
        return mEpgOffsetOptionItem;
    }

    /**
     * Builds the info for a first connection; each address is normalized separately, so a local
     * path in one field and a web address in another can be mixed.
     */
    @Override
    protected MolServerInfo getConnectInputData(String inputNickname, String inputUrl) {
        String inputVodUrl = this.mVodUrlEditPortalCustomEditText.getText();
        String inputEpgUrl = this.mEpgUrlEditPortalCustomEditText.getText();
        String clickedUrl = inputUrl;
        // The leading-slash test reads the field text directly, not the inputUrl argument. A value
        // such as "/mnt/usb/m3u/list.m3u" is treated as a local path and kept as is; anything else
        // goes through MolUtils.checkPortalUrlScheme.
        if (!this.mUrlEditPortalCustomEditText.getText().startsWith("/")) {
            clickedUrl = MolUtils.checkPortalUrlScheme(inputUrl);
        }
        if (!this.mVodUrlEditPortalCustomEditText.getText().startsWith("/")) {
            inputVodUrl = MolUtils.checkPortalUrlScheme(inputVodUrl);
        }
        if (!this.mEpgUrlEditPortalCustomEditText.getText().startsWith("/")) {
            inputEpgUrl = MolUtils.checkPortalUrlScheme(inputEpgUrl);
        }

        Clog.d("NewEditPlaylistFragment", "getConnectInputData click url = "
            + clickedUrl + ", vodUrl = " + inputVodUrl + ", epgUrl = " + inputEpgUrl);

        return createMolServerInfo(
            mMolServerInfo,
            MolServerInfo.TYPE_PLAYLIST,
            inputNickname,
            clickedUrl,
            null,
            null,
            inputVodUrl,
            inputEpgUrl,
            "UTC",
            mEpgOffsetIndex,
            mGroupChannelNumbering,
            null,
            null);
    }


    /**
     * Receives the full path of the file picked in showPlaylistFileDialog.
     */
    private interface OnFileDialogListener {
        public void onFileSelected(String url);
    }

    public NewEditPlaylistFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r("NewEditPlaylistFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so this value wins, matching the "UTC" passed to both
        // createMolServerInfo calls.
        this.mEpgMode = "UTC";
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        Clog.r("NewEditPlaylistFragment", "onCreateView");

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_new_edit_playlist,
            container,
            false);
        root.setBackground(MolUtils.getWallpaper(getContext()));

        initUI(root);
        return root;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // Selecting all text on focus makes the next keystroke replace the whole value; losing
        // focus clears it explicitly.
        if (view != null && view instanceof EditText) {
            if (focused) {
                ((EditText) view).selectAll();
            } else {
                view.clearFocus();
            }
        }

        TextView titleView = null;
        switch (view.getId()) {
            case R.id.playlist_nickname_edit:
            case R.id.playlist_url_edit_container:
            case R.id.playlist_vod_url_edit_container:
            case R.id.playlist_epg_url_edit_container:
                // The nickname and address fields sit at the top, so the page scrolls back to its
                // start.
                scrollToTarget(0);
                break;
            case R.id.epg_offset_layout:
                titleView = this.mEpgOffsetOptionItem.getValueTextView();
                // The option rows lie further down, so the scroll offset comes from a dimension
                // resource to bring each row into view.
                scrollToTarget(getResources().getDimensionPixelSize(
                    R.dimen.new_edit_playlist_epg_offset_focus));
                break;
            case R.id.group_channel_layout:
                titleView = this.mGroupChannelNumberingItem.getValueTextView();
                scrollToTarget(getResources().getDimensionPixelSize(
                    R.dimen.new_edit_playlist_group_channel_focus));
                break;
            default:
                break;
        }
        // titleView is set only for the two option rows, so only their value text changes between
        // the focused and normal colors.
        if (titleView != null) {
            if (focused) {
                titleView.setTextColor(getResources().getColor(
                    R.color.connections_new_option_summary_text_f, null));
            } else {
                titleView.setTextColor(getResources().getColor(
                    R.color.connections_new_option_summary_text, null));
            }
        }
    }

    private void initUI(View root) {
        // Every view is looked up in the inflated root; the ids are specific to this playlist
        // layout.
        this.mContentRootContainer =
            (LinearLayout) root.findViewById(R.id.playlist_content_container);
        this.mBrowseFrame = (BrowseFrameLayout) root.findViewById(R.id.playlist_browse_frame);
        this.mCommonTitleView = (CommonTitleView) root.findViewById(R.id.common_title_container);
        this.mNicknameView = (EditText) root.findViewById(R.id.playlist_nickname_edit);
        this.mUrlEditPortalCustomEditText =
            (EditPortalCustomEditText) root.findViewById(R.id.playlist_url_edit_container);
        this.mVodUrlEditPortalCustomEditText =
            (EditPortalCustomEditText) root.findViewById(R.id.playlist_vod_url_edit_container);
        this.mEpgUrlEditPortalCustomEditText =
            (EditPortalCustomEditText) root.findViewById(R.id.playlist_epg_url_edit_container);
        // All three address fields get the folder icon, but click listeners are attached to these
        // icons only for a server that is not connected.
        this.mUrlEditPortalCustomEditText.showFolderImageContainer();
        this.mVodUrlEditPortalCustomEditText.showFolderImageContainer();
        this.mEpgUrlEditPortalCustomEditText.showFolderImageContainer();
        this.mUrlEditPortalCustomEditText.changePasswordView();
        this.mVodUrlEditPortalCustomEditText.changePasswordView();
        this.mEpgUrlEditPortalCustomEditText.changePasswordView();
        this.mConnectBtn = (Button) root.findViewById(R.id.connect_btn);
        this.mEditGroupBtn = (Button) root.findViewById(R.id.edit_group_btn);
        this.mProgress = (ProgressBar) root.findViewById(R.id.loading);
        // A non-null mMolServerInfo means edit mode: the fields are prefilled, and the connection
        // state is asked of ConnectionsManager. Otherwise the screen is in add mode and is never
        // treated as connected.
        if (this.mMolServerInfo != null) {
            this.mNicknameView.setText(this.mMolServerInfo.getName());
            this.mUrlEditPortalCustomEditText.setText(this.mMolServerInfo.getUrl());
            this.mVodUrlEditPortalCustomEditText.setText(this.mMolServerInfo.getPlaylistVodUrl());
            this.mEpgUrlEditPortalCustomEditText.setText(this.mMolServerInfo.getPlaylistEpgUrl());
            this.mCommonTitleView.setTitleText(getString(R.string.edit_playlist));
            this.mIsConnectedServer =
                ConnectionsManager.getInstance().isConnectedServer(this.mMolServerInfo.getId());
        } else {
            this.mIsConnectedServer = false;
            this.mCommonTitleView.setTitleText(getString(R.string.add_playlist));
        }

        this.mNicknameView.setOnFocusChangeListener(this);
        this.mUrlEditPortalCustomEditText.setOnFocusChangeListener(this);
        this.mVodUrlEditPortalCustomEditText.setOnFocusChangeListener(this);
        this.mEpgUrlEditPortalCustomEditText.setOnFocusChangeListener(this);

        initCommonTitle();
        initEpgOffset(root);
        initGroupChannel(root);

        // A connected server cannot have its identity or addresses changed here; only the options,
        // group editing and Update stay usable.
        if (this.mIsConnectedServer) {
            this.mNicknameView.setFocusable(false);
            this.mNicknameView.setFocusableInTouchMode(false);
            this.mNicknameView.setTextColor(getResources().getColor(R.color.disable_color, null));
            this.mUrlEditPortalCustomEditText.setDisable();
            this.mVodUrlEditPortalCustomEditText.setDisable();
            this.mEpgUrlEditPortalCustomEditText.setDisable();
            this.mConnectBtn.setText(getString(R.string.update));
            this.mEditGroupBtn.setEnabled(true);
            this.mEditGroupBtn.setFocusable(true);
            this.mEditGroupBtn.setFocusableInTouchMode(true);
            this.mEditGroupBtn.setTextColor(
                getResources().getColor(R.color.connections_new_edittext, null));
            initUpdateBtn();
        } else {
            // Group editing needs a connected server, so the button is disabled and drawn in the
            // disabled color.
            this.mEditGroupBtn.setEnabled(false);
            this.mEditGroupBtn.setFocusable(false);
            this.mEditGroupBtn.setFocusableInTouchMode(false);
            this.mEditGroupBtn.setTextColor(
                getResources().getColor(R.color.btn_disable_color, null));
            // Request code 50001 limits the file manager to "m3u" files and routes the chosen path
            // to the playlist URL field in onActivityResult.
            this.mUrlEditPortalCustomEditText.getFolderImageContainer().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MolUtils.startFileManagerActivity(getActivity(),
                            NewEditPlaylistFragment.this,
                            50001, new ArrayList<String>() {
                                {
                                    add("m3u");
                                }
                            });
                    }
                });
            // Request code 50002 also uses the "m3u" filter and fills the VOD field.
            this.mVodUrlEditPortalCustomEditText.getFolderImageContainer().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MolUtils.startFileManagerActivity(getActivity(),
                            NewEditPlaylistFragment.this,
                            50002, new ArrayList<String>() {
                                {
                                    add("m3u");
                                }
                            });
                    }
                });
            // Request code 50003 accepts "gz", "zip" or "xml" guide files for the EPG field.
            this.mEpgUrlEditPortalCustomEditText.getFolderImageContainer().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MolUtils.startFileManagerActivity(getActivity(),
                            NewEditPlaylistFragment.this,
                            50003, new ArrayList<String>() {
                                {
                                    add("gz");
                                    add("zip");
                                    add("xml");
                                }
                            });
                    }
                });
            initConnectBtn();
        }

        // Overrides D-pad focus so up and down walk the chain nickname, URL, VOD, EPG, EPG offset.
        // Returning null for any other move lets BrowseFrameLayout fall back to its default focus
        // search.
        this.mBrowseFrame.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_UP) {
                    // Up from the URL field's hide-password icon goes straight to the nickname
                    // rather than wherever default search would land.
                    if (focused.equals(mUrlEditPortalCustomEditText.getHidePasswordImageContainer())) {
                        return mNicknameView;
                    } else if (focused.equals(mEpgOffsetOptionItem)) {
                        return mEpgUrlEditPortalCustomEditText.getEditText();
                    } else if (focused.equals(mEpgUrlEditPortalCustomEditText.getEditText())) {
                        return mVodUrlEditPortalCustomEditText.getEditText();
                    } else if (focused.equals(mVodUrlEditPortalCustomEditText.getEditText())) {
                        return mUrlEditPortalCustomEditText.getEditText();
                    }
                } else if (direction == View.FOCUS_DOWN) {
                    if (focused.equals(mUrlEditPortalCustomEditText.getEditText())) {
                        return mVodUrlEditPortalCustomEditText.getEditText();
                    } else if (focused.equals(mVodUrlEditPortalCustomEditText.getEditText())) {
                        return mEpgUrlEditPortalCustomEditText.getEditText();
                    } else if (focused.equals(mEpgUrlEditPortalCustomEditText.getEditText())) {
                        return mEpgOffsetOptionItem;
                    }
                }
                return null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves every field untouched; only RESULT_OK reads the "path" extra.
        if (resultCode == Activity.RESULT_OK) {
            String path = data.getStringExtra("path");
            Clog.r("NewEditPlaylistFragment", "onActivityResult path:" + path);

            // The request code picks the field to fill; for example, 50003 writes the path into
            // the EPG field. Unknown codes are ignored.
            switch (requestCode) {
                case 50001:
                    mUrlEditPortalCustomEditText.setText(path);
                    break;
                case 50002:
                    mVodUrlEditPortalCustomEditText.setText(path);
                    break;
                case 50003:
                    mEpgUrlEditPortalCustomEditText.setText(path);
                    break;
                default:
                    break;
            }
        }
        // Runs for every result, whether handled here or not, so the base class still sees it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mode 2 lists "zip", "gz" and "xml" files; any other mode lists "m3u" files. Only the "m3u"
     * subfolder under each storage mount path is scanned, and the listener gets the chosen file's
     * path.
     */
    public void showPlaylistFileDialog(String title,
        int mode,
        OnFileDialogListener listener) {
        try {
            boolean isFoundM3uFolder = false;
            ArrayList<File> tempList = new ArrayList<File>();
            ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
            List<StorageInfo> storageInfoList = MOLTvManager.getInstance().getStorageInfoList();
            File m3uFolder = null;
            File itemFolder = null;
            // A null or empty storage list ends the call with a toast before any scan.
            if (storageInfoList == null || storageInfoList.size() == 0) {
                MolUtils.showToast(getActivity(), "Empty Storage", Toast.LENGTH_SHORT);
                return;
            }
            for (StorageInfo info : storageInfoList) {
                m3uFolder = new File(info.getMountPath() + "/m3u");
                if (m3uFolder.exists() && m3uFolder.isDirectory()) {
                    for (int i = 0; i < m3uFolder.listFiles().length; i++) {
                        itemFolder = m3uFolder.listFiles()[i];
                        // Matching is by name suffix only, so a name like "backupzip" also matches
                        // in mode 2.
                        if (mode == 2) {
                            if (itemFolder.isFile()
                                && (itemFolder.getName().endsWith("zip")
                                || itemFolder.getName().endsWith("gz")
                                || itemFolder.getName().endsWith("xml"))) {
                                tempList.add(itemFolder);
                                // i is the position in this folder's listing. The click callback
                                // does not use it; it resolves the choice by position in
                                // playlistFileList.
                                items.add(new ListDialogItem(i, 2,
                                    itemFolder.getName(), itemFolder.getPath(), -1, -1));
                            }
                        } else {
                            if (itemFolder.isFile()
                                && itemFolder.getName()
                                .endsWith("m3u")) {
                                tempList.add(itemFolder);
                                items.add(new ListDialogItem(i, 2,
                                    itemFolder.getName(), itemFolder.getPath(), -1, -1));
                            }
                        }
                    }
                    // The flag is set even when the folder holds no matching files; that case gets
                    // its own "Empty m3u file" message below.
                    isFoundM3uFolder = true;
                }
            }

            if (!isFoundM3uFolder) {
                MolUtils.showToast(getActivity(), "No m3u folder in usb storage",
                    Toast.LENGTH_SHORT);
                return;
            }

            // The previous list is replaced only when this scan found files, so an empty scan
            // returns without touching it.
            if (tempList.size() > 0) {
                this.playlistFileList = tempList;
            } else {
                MolUtils.showToast(getActivity(), "Empty m3u file", Toast.LENGTH_SHORT);
                return;
            }

            CommonDialog dialog = new ListDialog(null, null, title, items,
                0,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int btnId) {
                        Clog.r("NewEditPlaylistFragment", "onButtonClicked position = " + btnId);
                        // Only positions inside playlistFileList reach the listener; any other id
                        // just dismisses the dialog.
                        if (btnId >= 0 && btnId <= (playlistFileList.size() - 1)) {
                            File file = playlistFileList.get(btnId);
                            Clog.r("NewEditPlaylistFragment", "onButtonClicked file.getPath() = " + file.getPath());
                            listener.onFileSelected(file.getPath());
                        }
                        // The dialog closes after any button event, and mDialog is cleared so a
                        // stale reference is not dismissed twice.
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                });

            dialog.showDialog(getActivity().getSupportFragmentManager(), "ListDialog",
                getActivity());
            // Stored only after showDialog returns; the click callback dismisses it through this
            // field.
            this.mDialog = dialog;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
