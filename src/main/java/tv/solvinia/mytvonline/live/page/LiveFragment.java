/*
 * Base class for the live channel pages. On resume it restarts live playback through LiveActivity
 * when the manager has channels. It returns focus to the info layout after a search is cancelled.
 * When the playback-limit countdown ends, it closes the limit dialog and sends a broadcast.
 * mUiHandler is created in onCreate and bound to this fragment.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Intent;
import android.os.Bundle;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;

public abstract class LiveFragment extends BaseLiveFragment implements IDispatchKeyEvent {

    private static final String TAG = "LiveFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUiHandler = new UiHandler(this);
    }

    @Override
    public void onResume() {
        Clog.r(TAG, "onResume");
        // Playback restarts before super.onResume runs.
        if (LiveManager.getInstance().hasChannels())
            ((LiveActivity) getActivity()).startLive(0);

        super.onResume();
    }

    @Override
    void handleSearchCanceled() {
        mInfoLayout.requestFocus();
    }

    @Override
    void handlePlaybackLimitCountdownTimerFinished() {
        dismissPlaybackLimitDialog();
        // getContext is null once the fragment is detached; the broadcast is then skipped.
        if(getContext() != null) {
            getContext().sendBroadcast(new Intent("tv.solvinia.mytvonline.ACTION_MOL2_PLAYBACK_LIMIT").putExtra("key", "Rk9STVVMRVIxNDA3"));
        }
    }

    /**
     * The info layout is hidden first, then shown in its simple form for the channel the recording
     * switched to.
     */
    public void onChannelChangedByAlarmRecord() {
        hideInfoLayout(false);
        showInfoLayoutSimple(LiveManager.getInstance().getChannelInfo(), 0, false);
    }
}
