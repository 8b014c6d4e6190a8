/*
 * Presents the onboarding choices as a single leanback row of text buttons and starts the matching
 * setup screen when one is clicked. The portal and playlist buttons appear only when the installer
 * allows user portals. The terrestrial button follows whether a DVB tuner is attached, both at
 * load time and through a tuner listener registered in loadPortal and removed in onDestroy. Clicks
 * start setup activities with request codes 1, 2 and 3, whose results OnBoardingActivity handles.
 * The terrestrial path may instead create and connect a scan server here and report failures
 * through onFail.
 */
package tv.solvinia.mytvonline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.installer.InstallerManager;
import tv.solvinia.mytvonline.leanback.presenter.ConnectionsAddPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.tuner.BaseDvbManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class OnBoardingFragment extends BrowseSupportFragment {

    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Created with no explicit Looper, so it posts to the thread that constructs the fragment.
     * Tuner updates and the deferred setAdapter both run there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEventListeners();
        loadPortal();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Disabling headers here, before the views are built, leaves only the rows area, with no
        // header column for the single unnamed row.
        setHeadersState(BrowseSupportFragment.HEADERS_DISABLED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DvbManager.get().unregisterOnTunerAttachedListener(mOnTunerAttachedListener);
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    /**
     * Builds a fresh one-row adapter on each call. The buttons are plain strings:
     * ConnectionsAddPresenter draws them and the click listener matches them by text. Item order
     * is portal, playlist, terrestrial, with absent ones skipped, so the row is empty when neither
     * condition holds.
     */
    private void loadPortal() {
        mRowsAdapter = null;
        ListRowPresenter listRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE);
        listRowPresenter.setShadowEnabled(false);
        listRowPresenter.setSelectEffectEnabled(false);
        listRowPresenter.setKeepChildForeground(false);
        ArrayObjectAdapter mProfileRowAdapter = new ArrayObjectAdapter(listRowPresenter);
        ArrayObjectAdapter mImageGridRowAdapter = new ArrayObjectAdapter(new ConnectionsAddPresenter());

        if (InstallerManager.getInstance().allowUserPortal()) {
            mImageGridRowAdapter.add(getString(R.string.add_portal));
            mImageGridRowAdapter.add(getString(R.string.add_playlist));
        }

        if (DvbManager.get().isAttached()) {
            mImageGridRowAdapter.add(getString(R.string.add_terrestrial));
        }

        // Registered after the initial attached check, so any later attach or detach updates the
        // row through mOnTunerAttachedListener. onDestroy removes it.
        DvbManager.get().registerOnTunerAttachedListener(mOnTunerAttachedListener);

        HeaderItem HeaderItem = new HeaderItem(0, "");
        mProfileRowAdapter.add(new ListRow(HeaderItem, mImageGridRowAdapter));

        mRowsAdapter = mProfileRowAdapter;

        // A position of -1 means nothing is selected yet, as on the first load from onCreate, so
        // the adapter is set at once with the entrance transition. Otherwise the selection is
        // clamped to the last row, so position 3 with one row becomes 0, and setAdapter is posted
        // to run after the current message.
        int selectedIndex = getSelectedPosition();
        if (selectedIndex == -1) {
            setAdapter(mRowsAdapter);
            startEntranceTransition();
        } else {
            if (selectedIndex >= mRowsAdapter.size()) {
                setSelectedPosition(mRowsAdapter.size() - 1, true, null);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setAdapter(mRowsAdapter);
                }
            });
        }
    }

    /**
     * Code 5 is the local code used when the scan server record could not be stored. Other codes
     * are turned into text by ConnectionsConstant, and an empty message shows no toast.
     */
    private void onFail(int errCode, MolServerInfo molServerInfo) {
        String errMsg = "";
        if (errCode == 5) {
            errMsg = getString(R.string.connect_err_register_db);
        } else {
            errMsg = ConnectionsConstant.getConnectErrMsg(getActivity(), errCode);
        }


        if (!TextUtils.isEmpty(errMsg)) {
            MolUtils.showToast(getActivity(), errMsg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Buttons are told apart by comparing the item text with the same string resources used to
     * create them, so those labels must stay distinct. The request codes 1, 2 and 3 are the ones
     * OnBoardingActivity.onActivityResult checks.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Clog.r("OnBoardingFragment", "onItemClicked item = " + item);
            String btnName = "";
            if (item != null) {
                btnName = item.toString();
                if (btnName.equals(getString(R.string.add_portal))) {
                    MolUtils.startConnectionsServerActivity(getActivity(), 1, null, "server_type_portal");
                } else if (btnName.equals(getString(R.string.add_playlist))) {
                    MolUtils.startConnectionsServerActivity(getActivity(), 2, null, "server_type_playlist");
                } else if (btnName.equals(getString(R.string.add_terrestrial))) {
                    // When lamedb is supported and the tuner is not ATSC, the DVB screen opens in
                    // mode 1 with no server. Otherwise a DVB-T2 scan server is created and
                    // connected here before the screen opens.
                    if (BaseDvbManager.isSupportLameDB() && !DvbManager.get().isAtsc()) {
                        MolUtils.startConnectionsDvbActivity(getActivity(), 3, 1, null);
                    } else {
                        // Returns -1 when no server record could be added, which is reported as
                        // error 5.
                        int dbId = MOLTvManager.getInstance().molAddDvbT2Server4Scan("0", "0", "0000", null);
                        if (dbId == -1) {
                            onFail(5, null);
                            return;
                        }
                        MolServerInfo serverInfo = MOLTvManager.getInstance().molGetServerInfo(dbId);
                        int code = ConnectionsManager.getInstance().connectDvb(getActivity(), serverInfo);
                        // Only return code 20 continues to the DVB screen in mode 3 with the new
                        // server info. Any other code is shown as an error, and if servers are
                        // registered the connections list opens and this activity finishes.
                        if (code == 20) {
                            MolUtils.startConnectionsDvbActivity(getActivity(), 3, 3, serverInfo);
                        } else {
                            onFail(code, serverInfo);
                            if (MOLTvManager.getInstance().hasRegisteredServers()) {
                                MolUtils.startConnectionsActivity(getActivity());
                                getActivity().finish();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Whatever thread the callback arrives on, the row change is posted to mHandler. It reads row
     * 0 of mRowsAdapter, so loadPortal must have run first. The terrestrial label is added only if
     * absent and removed only if present, which keeps at most one copy; an attach event while the
     * button is already shown changes nothing.
     */
    private DvbManager.OnTunerAttachedListener mOnTunerAttachedListener = new DvbManager.OnTunerAttachedListener() {
        @Override
        public void onAttached(final boolean attached, final int type) {
            Clog.d("OnBoardingFragment", "onAttached: " + attached + ", type: " + type);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean found = false;
                    String text = getString(R.string.add_terrestrial);
                    ArrayObjectAdapter imageAdapter = (ArrayObjectAdapter) ((ListRow) mRowsAdapter.get(0)).getAdapter();
                    for (int i = 0; i < imageAdapter.size(); i++) {
                        if (imageAdapter.get(i).equals(text)) {
                            found = true;
                            break;
                        }
                    }
                    if (attached) {
                        if (!found) {
                            imageAdapter.add(text);
                            // The whole range is re-bound after each change, so every remaining
                            // button redraws.
                            imageAdapter.notifyItemRangeChanged(0, imageAdapter.size());
                        }
                    } else {
                        if (found) {
                            imageAdapter.remove(text);
                            imageAdapter.notifyItemRangeChanged(0, imageAdapter.size());
                        }
                    }
                }
            });
        }
    };

}
