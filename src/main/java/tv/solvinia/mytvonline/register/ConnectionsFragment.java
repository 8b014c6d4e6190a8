/*
 * Shows the saved server connections as horizontal Leanback rows: installer portals, user portals,
 * playlists and a DVB/ATSC tuner row, tagged with header ids 0, 1, 2 and 3. onStart reads the
 * activate mode and calls buildRows, which fetches the lists from MOLTvManager, builds a fresh row
 * adapter and installs it only when it differs from the one on screen. Clicks are routed by the
 * clicked row's header id to the server or DVB setup activities. Other screens call needRefresh,
 * refreshConnectItem, deleteServer and editServer to patch single tiles in place; each finds its
 * row through getListRowIndex by header id. Subclasses decide whether the tuner row is offered and
 * react to deletions.
 */
package tv.solvinia.mytvonline.register;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.activate.ActivateManager;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.ConnectionsManagerBase;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.DialogUtils;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.installer.InstallerManager;
import tv.solvinia.mytvonline.leanback.presenter.ConnectionsAddPresenter;
import tv.solvinia.mytvonline.leanback.presenter.ConnectionsItemPresenter;
import tv.solvinia.mytvonline.leanback.presenter.ConnectionsListRowPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

abstract public class ConnectionsFragment extends BrowseSupportFragment implements IDispatchKeyEvent {
    /**
     * Database id of the current connection as last seen by this fragment; needRefresh compares it
     * with ConnectionsManager to find the tiles whose connected state changed, and -1 means none.
     */
    int mConnectedDbId;

    /**
     * Error dialog currently on screen, or null; the dialog's dismiss listener and dialogDismiss
     * both clear it.
     */
    private DialogFragment mDialog;

    /**
     * Row adapter currently installed on the fragment and the one getListRowIndex searches; it
     * starts empty, so the first buildRows always replaces it because isNotEquals treats an empty
     * adapter as different.
     */
    ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ConnectionsListRowPresenter());
    /**
     * Portal list from the last buildRows, already filtered in activate mode; it feeds both the
     * installer row and the user portal row, and deleteServer and editServer update it in place.
     */
    private List<MolServerInfo> mPortalServers;
    private List<MolServerInfo> mPlaylistServers;
    /**
     * Tuner server list; it stays null until buildRows adds a tuner row and keeps its old value in
     * builds where no tuner row is added.
     */
    List<MolServerInfo> mDvbServers;

    /**
     * Read again at each onStart; in activate mode only activate servers are listed and the add
     * tiles and tuner row are left out.
     */
    boolean mIsActivateMode;

    private BrowseFrameLayout mBrowseFrameLayout;
    private View mCommonTitleContainer;
    /**
     * The browse frame's own focus listener, captured before it is replaced so the custom listener
     * can hand every other case back to it.
     */
    private BrowseFrameLayout.OnFocusSearchListener mParentFocusSearchListener;

    /**
     * String items (the add tiles and the tuner placeholder) get the add presenter and
     * MolServerInfo items get the item presenter; any other item type gets null.
     */
    PresenterSelector mPresenterSelector = new PresenterSelector() {
        ConnectionsAddPresenter addPresenter = new ConnectionsAddPresenter();
        ConnectionsItemPresenter itemPresenter = new ConnectionsItemPresenter();

        @Override
        public Presenter getPresenter(Object item) {
            if(item instanceof String) {
                return addPresenter;
            } else if(item instanceof MolServerInfo) {
                return itemPresenter;
            }

            return null;
        }

        @Override
        public Presenter[] getPresenters() {
            return new Presenter[] { addPresenter, itemPresenter };
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Replaces the default browse background with the device wallpaper before the view is
        // returned.
        view.setBackground(MolUtils.getWallpaper(getContext()));
        mBrowseFrameLayout = view.findViewById(R.id.browse_frame);
        mCommonTitleContainer = view.findViewById(R.id.common_title_container);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Records the connection that is active before any rows are built, so the first
        // needRefresh only reacts to later changes.
        mConnectedDbId = ConnectionsManager.getInstance().getDbId();

        initUi();
        setOnItemViewClickedListener(new ItemViewClickedListener());
        // Must run before setOnFocusSearchListener below; captured afterwards it would be the new
        // listener itself and the fallback call would recurse.
        mParentFocusSearchListener = mBrowseFrameLayout.getOnFocusSearchListener();

        mBrowseFrameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                // In a left-to-right layout forward means FOCUS_LEFT and backward FOCUS_RIGHT;
                // both are swapped for right-to-left.
                int resolvedConstForward = View.FOCUS_LEFT, resolvedConstBackward = View.FOCUS_RIGHT;
                int layoutDirection = ViewCompat.getLayoutDirection(focused);
                boolean isRtl = layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL;
                if(isRtl) {
                    resolvedConstForward = View.FOCUS_RIGHT;
                    resolvedConstBackward = View.FOCUS_LEFT;
                }

                // While the title area holds focus, left and right searches return the title
                // container itself instead of letting the parent listener choose a target.
                if(mCommonTitleContainer.hasFocus()) {
                    if(direction == resolvedConstForward || direction == resolvedConstBackward) {
                        return mCommonTitleContainer;
                    }
                } else if(mBrowseFrameLayout.hasFocus()) {
                    if(direction == resolvedConstForward) {
                        return mBrowseFrameLayout;
                    }
                }

                return mParentFocusSearchListener.onFocusSearch(focused, direction);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set on attach, before the view is created, so the browse screen is built without the
        // headers panel.
        setHeadersState(HEADERS_DISABLED);
    }

    @Override
    public void onStart() {
        super.onStart();
        Clog.logRelease("ConnectionsFragment", "onStart");

        // Re-evaluated at every start so a change of activate mode made on another screen shows up
        // when the user returns.
        mIsActivateMode = ActivateManager.getInstance().isActivateMode();
        buildRows();
    }

    @Override
    public void onStop() {
        super.onStop();

        Clog.logRelease("ConnectionsFragment", "onStop");
    }

    @Override
    public void onDestroyView() {
        // Resetting to -1 clears the stored connection until onActivityCreated reads it again.
        mConnectedDbId = -1;

        super.onDestroyView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 기본 key 처리
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MENU:
                        DialogUtils.showMainMenuDialog(getActivity().getSupportFragmentManager());
                        return true;
                }
        }

        return false;
    }

    private void initUi() {
        setTitle("");

        // The cast requires the title view to supply a ConnectionsTitleView.TitleViewAdapterImpl;
        // any other adapter throws ClassCastException here.
        ConnectionsTitleView.TitleViewAdapterImpl adapter = (ConnectionsTitleView.TitleViewAdapterImpl) getTitleViewAdapter();
        adapter.setTitle(getString(R.string.mainmenu_connections));
        adapter.setIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showMainMenuDialog(getActivity().getSupportFragmentManager());
            }
        });
    }

    private void buildRows() {
        Clog.logRelease("ConnectionsFragment", "buildRows - mIsActivateMode: " + mIsActivateMode);

        // A new adapter is built on each call and compared with mRowsAdapter below, so the lists
        // are fetched again every time.
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(new ConnectionsListRowPresenter());

        // Type 0 is portals, 1 playlists and 2 tuner servers; rows are added in the order
        // installer, portals, playlists, tuner, and later lookups find them by header id, not
        // position.
        mPortalServers = getOttServers(0, mIsActivateMode);
        if (InstallerManager.IS_INSTALLER_MODE) {
            ListRow installerRow = buildInstallerRow(mPortalServers, mPresenterSelector);
            if (installerRow != null) {
                adapter.add(installerRow);
            }
        }

        ListRow userPortalRow = buildUserPortalRow(mPortalServers, mPresenterSelector, mIsActivateMode);
        if (userPortalRow != null) {
            adapter.add(userPortalRow);
        }

        mPlaylistServers = getOttServers(1, mIsActivateMode);
        ListRow playlistRow = buildPlaylistRow(mPlaylistServers, mPresenterSelector, mIsActivateMode);
        if (playlistRow != null) {
            adapter.add(playlistRow);
        }

        boolean isDvbAvailable = isDvbAvailable();
        Clog.logRelease("ConnectionsFragment", "buildRows isDvbAvailable = " + isDvbAvailable);
        // The tuner row is left out in activate mode even when a tuner is available.
        if (isDvbAvailable && !mIsActivateMode) {
            mDvbServers = MOLTvManager.getInstance().molGetServerInfos(2);
            // The same name becomes the row header and, through buildDvbRow, each tuner server's
            // display name.
            adapter.add(buildDvbRow(mDvbServers, mPresenterSelector, DvbManager.get().isAtsc() ? "ATSC" : "DVB"));
        }

        // Only a difference swaps the adapter and starts the entrance transition; an identical
        // result is thrown away and the tiles on screen are kept.
        if (isNotEquals(mRowsAdapter, adapter)) {
            Clog.logRelease("ConnectionsFragment", "update rows");
            mRowsAdapter = adapter;
            setAdapter(adapter);
            startEntranceTransition();
        } else {
            Clog.logRelease("ConnectionsFragment", "doesn't need update rows");
        }
    }

    /**
     * Collects portals whose reserve2 is exactly "1", orders them by portal index and returns a
     * row with header id 0, or null when there are none.
     */
    private ListRow buildInstallerRow(List<MolServerInfo> servers, PresenterSelector presenterSelector) {
        List<MolServerInfo> installerServers = new ArrayList<>();
        for (MolServerInfo molServerInfo : servers) {
            // Installer
            if (!TextUtils.isEmpty(molServerInfo.getReserve2()) && "1".equals(molServerInfo.getReserve2())) {
                installerServers.add(molServerInfo);
            }
        }

        if (!installerServers.isEmpty()) {
            // Ascending by portal index: indexes 3, 1, 2 come out as 1, 2, 3; ties return 0 and
            // keep their fetched order.
            installerServers.sort(new Comparator<MolServerInfo>() {
                @Override
                public int compare(MolServerInfo o1, MolServerInfo o2) {
                    if (o1.getPortalIndex() < o2.getPortalIndex()) {
                        return -1;
                    } else if (o1.getPortalIndex() > o2.getPortalIndex()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(presenterSelector);
            for (MolServerInfo molServerInfo : installerServers) {
                listRowAdapter.add(molServerInfo);
            }

            return new ListRow(new HeaderItem(0L, getString(R.string.installer_portals)), listRowAdapter);
        } else {
            return null;
        }
    }

    /**
     * Builds the header-id 1 row: an add tile first when user portals are allowed outside activate
     * mode, then the portals that are neither activate servers (unless in activate mode) nor
     * installer portals.
     */
    private ListRow buildUserPortalRow(List<MolServerInfo> portalServers, PresenterSelector presenterSelector, boolean isActivateMode) {
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(presenterSelector);
        if (InstallerManager.getInstance().allowUserPortal() && !isActivateMode) {
            listRowAdapter.add(getString(R.string.add_portal));
        }

        for (MolServerInfo molServerInfo : portalServers) {
            // In activate mode getOttServers already kept only activate servers, so every entry
            // passes this test.
            if (isActivateMode || !ActivateManager.isActivateServer(molServerInfo) ) {
                if (InstallerManager.isInstallerPortal(molServerInfo)) {
                    // installer 포탈은 이 리스트에 표시하지 않는다.
                } else {
                    listRowAdapter.add(molServerInfo);
                }
            } else {
                Clog.logRelease("ConnectionsFragment", "do not add activate portals");
            }

            // Without a MAC prefix, reserve4 is built with the default prefix
            if (TextUtils.isEmpty(molServerInfo.getPrefixMac()) || molServerInfo.getPrefixMac().equals("none")) {
                String defPrefix = "default";
                molServerInfo.setReserve4(NewEditServerFragment.buildReserve4(molServerInfo.getReserve4(), defPrefix));
            }
        }

        // With no add tile and no portals the row is left out, and later lookups for header id 1
        // return null.
        if (listRowAdapter.size() > 0) {
            return new ListRow(new HeaderItem(1L, getString(R.string.portals)), listRowAdapter);
        } else {
            return null;
        }
    }

    /**
     * Returns an empty list when the manager returns null, a new filtered list in activate mode,
     * and otherwise the same list reference the manager returned.
     */
    private List<MolServerInfo> getOttServers(int serverType, boolean isActivateMode) {
        List<MolServerInfo> orignList = MOLTvManager.getInstance().molGetServerInfos(serverType);
        if(null == orignList) {
            return new ArrayList<MolServerInfo>();
        }

        // Keeps only entries ActivateManager reports as activate servers; for example three
        // portals with one activate server give a one-element list.
        if(isActivateMode) {
            ArrayList<MolServerInfo> toReturn = new ArrayList<MolServerInfo>();
            for(MolServerInfo item : orignList) {
                if(ActivateManager.isActivateServer(item)) {
                    toReturn.add(item);
                }
            }
            return toReturn;
        } else {
            return orignList;
        }
    }

    /**
     * Builds the header-id 2 row from an optional add tile plus every playlist, unfiltered beyond
     * getOttServers; it returns null when the row would be empty.
     */
    private ListRow buildPlaylistRow(List<MolServerInfo> playlistServers, PresenterSelector presenterSelector, boolean isActivateMode) {
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(presenterSelector);
        if (InstallerManager.getInstance().allowUserPortal() && !isActivateMode) {
            listRowAdapter.add(getString(R.string.add_playlist));
        }

        for (MolServerInfo molServerInfo : playlistServers) {
            listRowAdapter.add(molServerInfo);
        }

        if (listRowAdapter.size() > 0) {
            return new ListRow(new HeaderItem(2L, getString(R.string.playlists)), listRowAdapter);
        } else {
            return null;
        }
    }

    /**
     * Decides whether buildRows offers the tuner row at all; activate mode can still suppress it.
     */
    abstract boolean isDvbAvailable();

    /**
     * The tuner row (header id 3) is always returned; with no servers it holds one string
     * placeholder tile, which the click handler treats as a request to create a scan server.
     */
    ListRow buildDvbRow(List<MolServerInfo> dvbServers, PresenterSelector presenterSelector, String dvbName) {
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(presenterSelector);
        if (dvbServers == null || dvbServers.isEmpty()) {
            listRowAdapter.add(dvbName);
        } else {
            for (int i = 0; i < dvbServers.size(); i++) {
                // Renames each tuner server object to the row name, which also changes the entries
                // held in mDvbServers.
                dvbServers.get(i).setName(dvbName);
                listRowAdapter.add(dvbServers.get(i));
            }
        }

        return new ListRow(new HeaderItem(3L, dvbName), listRowAdapter);
    }

    /**
     * Routes clicks by the row's header id; a null molServerInfo below means a string tile was
     * clicked, such as an add tile or the tuner placeholder.
     */
    private class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            Clog.logRelease("ConnectionsFragment", "onItemClicked item = " + (item instanceof MolServerInfo ? ConnectionsManagerBase.molServerInfoToSimpleString((MolServerInfo) item) : item));
            // The click handler ignores a click that carries no item.
            if (item == null) {
                return;
            }

            MolServerInfo molServerInfo = (item instanceof MolServerInfo ? (MolServerInfo) item : null);
            // Installer and user portal rows open the same portal screen; the installer row is
            // built with server tiles only.
            if (row.getId() == 0L) {
                MolUtils.startConnectionsServerActivity(getActivity(), 1, molServerInfo,
                        "server_type_portal");
            } else if (row.getId() == 1L) {
                if (molServerInfo == null) {
                    ArrayObjectAdapter listRowAdapter = getItemAdapter(1);
                    // The row holds the add tile plus the portals, so one is subtracted: add tile
                    // plus 10 portals gives 11 - 1 = 10, which reaches the limit and shows the
                    // toast instead of opening the add screen.
                    if (listRowAdapter != null && listRowAdapter.size() - 1 >= 10) {
                        Toast.makeText(getActivity(), getString(R.string.connections_server_limited, 10), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                MolUtils.startConnectionsServerActivity(getActivity(), 1, molServerInfo,
                        "server_type_portal");
            } else if (row.getId() == 2L) {
                // The playlist limit counts the cached list instead of the row; with 10 playlists
                // cached a click on the add tile is refused.
                if (molServerInfo == null && mPlaylistServers != null && mPlaylistServers.size() >= 10) {
                    Toast.makeText(getActivity(), getString(R.string.connections_server_limited, 10), Toast.LENGTH_SHORT).show();
                    return;
                }

                MolUtils.startConnectionsServerActivity(getActivity(), 2, molServerInfo,
                        "server_type_playlist");
            } else if (row.getId() == 3L) {
                int serverId;
                if (molServerInfo == null) {
                    // Clicking the placeholder creates a new scan server with fixed arguments; -1
                    // means creation failed and error code 5 is shown through the error dialog.
                    serverId = MOLTvManager.getInstance().molAddDvbT2Server4Scan("0", "0", "0000", null);
                    if (serverId == -1) {
                        onFail(5, null);
                        return;
                    }
                } else {
                    serverId = molServerInfo.getId();
                }

                // The server is fetched again by id so the activity gets the stored record, for a
                // new scan server or an existing one alike.
                MolUtils.startConnectionsDvbActivity(getActivity(), 3, 1,
                        MOLTvManager.getInstance().molGetServerInfo(serverId));
            }
        }
    }

    /**
     * Called at the end of every deleteServer call with a non-null server, whether or not a tile
     * was found.
     */
    abstract void onServerDeleted(MolServerInfo molServerInfo);

    /**
     * When the connected id changed, both the previously and the newly connected tiles are
     * refreshed, skipping -1 and ids with no stored record; then the rows are rebuilt if any list
     * changed its count.
     */
    public void needRefresh() {
        int dbId = ConnectionsManager.getInstance().getDbId();
        if (mConnectedDbId != dbId) {
            MolServerInfo molServerInfo;
            if (mConnectedDbId != -1) {
                molServerInfo = MOLTvManager.getInstance().molGetServerInfo(mConnectedDbId);
                if (molServerInfo != null) {
                    refreshConnectItem(molServerInfo);
                }
            }

            if (dbId != -1) {
                molServerInfo = MOLTvManager.getInstance().molGetServerInfo(dbId);
                if (molServerInfo != null) {
                    refreshConnectItem(molServerInfo);
                }
            }

            mConnectedDbId = dbId;
        }

        // Only list sizes are compared, and the checks short-circuit; a changed entry with an
        // unchanged count does not trigger a rebuild here.
        boolean isNeedRefresh = needRefresh(mPortalServers, MOLTvManager.getInstance().molGetServerInfos(0))
                || needRefresh(mPlaylistServers, MOLTvManager.getInstance().molGetServerInfos(1))
                || needRefresh(mDvbServers, MOLTvManager.getInstance().molGetServerInfos(2));

        Clog.logRelease("ConnectionsFragment", "checkRefresh isNeedRefresh = " + isNeedRefresh);

        if (isNeedRefresh) {
            buildRows();
        }
    }

    /**
     * Two nulls count as equal, null against a list as different, otherwise only the sizes matter:
     * a cached list of 3 against a fetched list of 4 returns true.
     */
    private boolean needRefresh(List<MolServerInfo> prev, List<MolServerInfo> curr) {
        if (curr == null) {
            return prev != null;
        } else {
            return prev == null || curr.size() != prev.size();
        }
    }

    /**
     * A null server rebuilds all rows; otherwise the row is chosen from the type and reserve2, and
     * every tile with the same id is replaced by the given object. Unknown types and missing rows
     * change nothing.
     */
    public void refreshConnectItem(MolServerInfo molServerInfo) {
        if (molServerInfo == null) {
            buildRows();
            return;
        }

        int type = molServerInfo.getType();
        int id = molServerInfo.getId();

        int headerId = -1;
        if (molServerInfo.getType() == MolServerInfo.TYPE_PORTAL) {
            if (!TextUtils.isEmpty(molServerInfo.getReserve2()) && "1".equals(molServerInfo.getReserve2())) {
                headerId = 0;
            } else {
                headerId = 1;
            }
        } else if (molServerInfo.getType() == MolServerInfo.TYPE_PLAYLIST) {
            headerId = 2;
        } else if (molServerInfo.getType() == MolServerInfo.TYPE_DVB_T2) {
            headerId = 3;
        }

        if (headerId >= 0) {
            ArrayObjectAdapter adapter = getItemAdapter(headerId);
            if (adapter == null) {
                return;
            }

            for (int i = 0; i < adapter.size(); i++) {
                if (adapter.get(i) instanceof MolServerInfo) {
                    if (((MolServerInfo)adapter.get(i)).getId() == id) {
                        adapter.replace(i, molServerInfo);
                    }
                } else if (type == MolServerInfo.TYPE_DVB_T2 && adapter.get(i) instanceof String) {
                    adapter.replace(i, molServerInfo);
                }
            }
        }
    }

    /**
     * Removes the server's tiles from its row and from the matching cached list; when the tuner
     * row ends up empty its placeholder is added back. A null server rebuilds all rows and skips
     * the callback.
     */
    public void deleteServer(MolServerInfo molServerInfo) {
        if (molServerInfo == null) {
            buildRows();
            return;
        }

        int type = molServerInfo.getType();
        int id = molServerInfo.getId();
        ArrayObjectAdapter adapter = null;
        List<MolServerInfo> serverInfos = null;
        // Installer and user portals share mPortalServers; only the row differs, chosen by
        // reserve2 being "1".
        if (molServerInfo.getType() == MolServerInfo.TYPE_PORTAL) {
            if (!TextUtils.isEmpty(molServerInfo.getReserve2()) && "1".equals(molServerInfo.getReserve2())) {
                adapter = getItemAdapter(0);
                serverInfos = mPortalServers;
            } else {
                adapter = getItemAdapter(1);
                serverInfos = mPortalServers;
            }
        } else if (molServerInfo.getType() == MolServerInfo.TYPE_PLAYLIST) {
            adapter = getItemAdapter(2);
            serverInfos = mPlaylistServers;
        } else if (molServerInfo.getType() == MolServerInfo.TYPE_DVB_T2) {
            adapter = getItemAdapter(3);
            serverInfos = mDvbServers;
        }

        if (adapter != null) {
            for (int i = 0; i < adapter.size(); i++) {
                if (adapter.get(i) instanceof MolServerInfo) {
                    MolServerInfo info = (MolServerInfo) adapter.get(i);
                    if (info.getId() == id) {
                        // ArrayObjectAdapter.remove takes the tile object, and List.remove(Object)
                        // gets that same object for the cached list.
                        adapter.remove(info);
                        if (serverInfos != null) {
                            serverInfos.remove(info);
                        }
                    }
                }
            }

            if (adapter.size() == 0 && type == MolServerInfo.TYPE_DVB_T2) {
                adapter.add(DvbManager.get().isAtsc() ? "ATSC" : "DVB");
            }
        }

        onServerDeleted(molServerInfo);
    }

    /**
     * Replaces the tile with a matching id and the cached entry with the same id by the given
     * object, without rebuilding rows or notifying subclasses; a null server rebuilds all rows.
     */
    public void editServer(MolServerInfo molServerInfo) {
        if (molServerInfo == null) {
            buildRows();
            return;
        }

        int id = molServerInfo.getId();
        ArrayObjectAdapter adapter = null;
        List<MolServerInfo> serverInfos = null;
        if (molServerInfo.getType() == MolServerInfo.TYPE_PORTAL) {
            if (!TextUtils.isEmpty(molServerInfo.getReserve2()) && "1".equals(molServerInfo.getReserve2())) {
                adapter = getItemAdapter(0);
                serverInfos = mPortalServers;
            } else {
                adapter = getItemAdapter(1);
                serverInfos = mPortalServers;
            }
        } else if (molServerInfo.getType() == MolServerInfo.TYPE_PLAYLIST) {
            adapter = getItemAdapter(2);
            serverInfos = mPlaylistServers;
        } else if (molServerInfo.getType() == MolServerInfo.TYPE_DVB_T2) {
            adapter = getItemAdapter(3);
            serverInfos = mDvbServers;
        }

        if (adapter != null) {
            for (int i = 0; i < adapter.size(); i++) {
                if (adapter.get(i) instanceof MolServerInfo) {
                    if (((MolServerInfo) adapter.get(i)).getId() == id) {
                        adapter.replace(i, molServerInfo);
                        if (serverInfos != null) {
                            // The cached list is unfiltered and unsorted, so the entry is found
                            // by id.
                            for (int j = 0; j < serverInfos.size(); j++) {
                                if (serverInfos.get(j).getId() == id) {
                                    serverInfos.set(j, molServerInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the error code to a message through ConnectionsConstant and shows it under the generic
     * error title.
     */
    private void onFail(int errCode, MolServerInfo molServerInfo) {
        showErrDialog(getString(R.string.error), ConnectionsConstant.getConnectErrMsg(getActivity(), errCode), molServerInfo);
    }

    /**
     * Pressing OK first refreshes the given server's tile, then dismisses; the tuner scan failure
     * passes null, so OK there rebuilds every row.
     */
    private void showErrDialog(String title, String msg, MolServerInfo molServerInfo) {
        final OneButtonDialog dialogFragment = new OneButtonDialog(title, msg, null, getString(R.string.ok),
                new CommonDialog.IButtonEventListener() {

                    @Override
                    public void onButtonClicked(int whichClicked) {
                        refreshConnectItem(molServerInfo);
                        dialogDismiss();
                    }
                });

        dialogFragment.showDialog(getFragmentManager(), "OneButtonDialog", getActivity());

        // Clears mDialog when the dialog goes away by any route, not only through the OK button.
        dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });

        mDialog = dialogFragment;
    }

    /**
     * Does nothing when no dialog is held.
     */
    private void dialogDismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Every row built here uses an ArrayObjectAdapter, so the cast holds for rows from buildRows;
     * null means the row is not on screen.
     */
    private ArrayObjectAdapter getItemAdapter(int headerId) {
        Clog.logRelease("ConnectionsFragment", "getItemAdapter rowId:" + headerId);
        ListRow listRow = getListRow(headerId);
        if (listRow != null) {
            return (ArrayObjectAdapter) listRow.getAdapter();
        } else {
            return null;
        }
    }

    /**
     * Package-private so subclasses can reach a row by header id; returns null when no row has
     * that id.
     */
    ListRow getListRow(int headerId) {
        Clog.logRelease("ConnectionsFragment", "getListRow rowId:" + headerId);
        int index = getListRowIndex(headerId);
        if (index >= 0) {
            return (ListRow) mRowsAdapter.get(index);
        } else {
            return null;
        }
    }

    /**
     * Linear search of mRowsAdapter for the first row whose header id matches; -1 when the adapter
     * is empty or no row matches.
     */
    private int getListRowIndex(int headerId) {
        Clog.logRelease("ConnectionsFragment", "getListRowIndex rowId:" + headerId);
        int index = -1;
        if (mRowsAdapter.size() > 0) {
            for (int i = 0; i < mRowsAdapter.size(); i++) {
                ListRow listRow = (ListRow) mRowsAdapter.get(i);
                long id = listRow.getHeaderItem().getId();
                Clog.logRelease("ConnectionsFragment", "getItemAdapter item id:" + id);
                if (id == headerId) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Any empty adapter counts as different, so an empty screen is always replaced; otherwise row
     * counts are compared and then each row's tiles.
     */
    private boolean isNotEquals(ArrayObjectAdapter prev, ArrayObjectAdapter curr) {
        if(prev.size() == 0 || curr.size() == 0) {
            Clog.logRelease("ConnectionsFragment", "isNotEquals - empty fragment adapter");
            return true;
        }

        if(prev.size() != curr.size()) {
            Clog.logRelease("ConnectionsFragment", "isNotEquals - different size. prevAdapter: " + prev.size() + " newAdapter: " + curr.size());
            return true;
        }

        for(int i = 0; i < prev.size() && i < curr.size(); i++) {
            if(prev.get(i) instanceof ListRow && curr.get(i) instanceof ListRow) {
                ListRow prevRow = (ListRow)prev.get(i);
                ListRow newRow = (ListRow)curr.get(i);
                if(isNotEquals(prevRow.getAdapter(), newRow.getAdapter())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null or empty row adapter on either side counts as different, which forces the swap.
     */
    private boolean isNotEquals(ObjectAdapter prev, ObjectAdapter curr) {
        if(prev == null || prev.size() == 0 || curr == null || curr.size() == 0) {
            Clog.logRelease("ConnectionsFragment", "isNotEquals - empty row adapter");
            return true;
        }

        if(prev.size() != curr.size()) {
            Clog.logRelease("ConnectionsFragment", "isNotEquals - different size. prevAdapter: " + prev.size() + " newAdapter: " + curr.size());
            return true;
        }

        for(int i = 0; i < prev.size() && i < curr.size(); i++) {
            Object prevItem = prev.get(i);
            Object newItem = curr.get(i);

            // String tiles (add tiles, DVB placeholder) are not compared with each other. A string
            // and a server at the same position count as different.
            if(prevItem instanceof MolServerInfo && newItem instanceof MolServerInfo) {
                if(isNotEquals((MolServerInfo)prevItem, (MolServerInfo)newItem)) {
                    return true;
                }
            } else if((prevItem instanceof MolServerInfo) != (newItem instanceof MolServerInfo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares id, type, epg offset and the listed text fields; getPrefixMac and getPortalIndex
     * are not among them, so a change in those alone leaves the screen as it is.
     */
    private boolean isNotEquals(MolServerInfo prev, MolServerInfo curr) {
        if(prev == null || curr == null) {
            return true;
        }

        if(prev.getId() != curr.getId() || prev.getType() != curr.getType() ||
                isNotEquals(prev.getName(), curr.getName()) || isNotEquals(prev.getUrl(), curr.getUrl()) ||
                isNotEquals(prev.getUserId(), curr.getUserId()) || isNotEquals(prev.getPassword(), curr.getPassword()) ||
                isNotEquals(prev.getExpiredTime(), curr.getExpiredTime()) || isNotEquals(prev.getPincode(), curr.getPincode()) ||
                isNotEquals(prev.getEpgMode(), curr.getEpgMode()) || prev.getEpgOffset() != curr.getEpgOffset() ||
                isNotEquals(prev.getGroupChannelNumber(), curr.getGroupChannelNumber()) ||
                isNotEquals(prev.getPlaylistVodUrl(), curr.getPlaylistVodUrl()) || isNotEquals(prev.getPlaylistEpgUrl(), curr.getPlaylistEpgUrl()) ||
                isNotEquals(prev.getReserve1(), curr.getReserve1()) || isNotEquals(prev.getReserve2(), curr.getReserve2()) ||
                isNotEquals(prev.getReserve3(), curr.getReserve3()) || isNotEquals(prev.getReserve4(), curr.getReserve4()) ||
                isNotEquals(prev.getReserve5(), curr.getReserve5())) {
            return true;
        }

        return false;
    }

    /**
     * prev "a" with curr null gives true, null with null gives false, and null with "a" gives
     * true.
     */
    private boolean isNotEquals(String prev, String curr) {
        if(prev != null) {
            return !prev.equals(curr);
        }

        // prev가 null인 경우, curr가 null일때만 같은 것이다.
        return (curr == null) ? false : true;
    }
}
