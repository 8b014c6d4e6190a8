/*
 * Adds tuner handling to the connections list: while the fragment is started and not in activate
 * mode, a DvbManager listener adds or removes the tuner-server row as a tuner is attached or
 * detached. onStart registers and onStop unregisters the same listener object under the same
 * mIsActivateMode check, so the two must stay paired. Deleting a server also removes its preview
 * channels by database id.
 */
package tv.solvinia.mytvonline.register;

import androidx.leanback.widget.ListRow;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.previewChannel.PreviewChannelManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class ConnectionsFragmentImpl extends ConnectionsFragment {

    @Override
    public void onStart() {
        super.onStart();

        Clog.r("ConnectionsFragmentImpl", "onStart");

        if (!mIsActivateMode) {
            DvbManager.get().registerOnTunerAttachedListener(mOnTunerAttachedListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Clog.r("ConnectionsFragmentImpl", "onStop");
        if (!mIsActivateMode) {
            DvbManager.get().unregisterOnTunerAttachedListener(mOnTunerAttachedListener);
        }
    }

    @Override
    boolean isDvbAvailable() {
        // A tuner counts as available only when the DvbManager service is bound and also reports a
        // tuner attached.
        return DvbManager.isBound() && DvbManager.get().isAttached();
    }

    @Override
    void onServerDeleted(MolServerInfo server) {
        PreviewChannelManager.Companion.deleteChannelByDbId(server.getId());
    }

    private DvbManager.OnTunerAttachedListener mOnTunerAttachedListener = new DvbManager.OnTunerAttachedListener() {
        @Override
        public void onAttached(final boolean attached, final int tunerType) {
            Clog.r("ConnectionsFragmentImpl", "onAttached - tuner attached: " + attached);
            // The row changes are posted to the UI thread before mRowsAdapter is touched,
            // whichever thread delivers the attach callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // row 3 holds the tuner servers
                    ListRow row = getListRow(3);
                    if (attached) {
                        // A row is added only when none exists, so repeated attach events don't
                        // duplicate it; servers of type 2 are reloaded each time, and the row is
                        // titled "ATSC" or "DVB" from the reported tuner type.
                        if (row == null) {
                            mDvbServers = MOLTvManager.getInstance().molGetServerInfos(2);
                            mRowsAdapter.add(buildDvbRow(mDvbServers, mPresenterSelector, DvbManager.isAtsc(tunerType) ? "ATSC" :"DVB"));
                        }
                    } else {
                        if (row != null) {
                            mRowsAdapter.remove(row);
                        }
                    }
                }
            });
        }
    };
}
