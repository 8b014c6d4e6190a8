package tv.solvinia.mytvonline.timeshift.exo;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.afr.IAfrFragmentOnce;
import tv.solvinia.mytvonline.common.constant.VodPlayerConstants$PlaybackState;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.TrackRestrictedDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.CatchupWeekData;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.model.EpgWeek;
import tv.solvinia.mytvonline.exoplayer.PlaybackControllerException;
import tv.solvinia.mytvonline.exoplayer.policies.PlaybackController;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.timeshift.CloudTimeshiftActivity;

public class StkM3u8TimeshiftExoFragment extends Fragment
        implements View.OnClickListener,
        IDispatchKeyEvent,
        View.OnFocusChangeListener,
        IAfrFragmentOnce,
        FrameRateGetter {
    private Object EPG_PARSE_LOCK;

    private Handler mHandler;

    private ServiceInfo mChannelInfo;

    PlaybackController mPlaybackController;

    /**
     * Loads catch-up EPG pages one week at a time from the stack on its own Looper thread, storing
     * each result in mEpgItemMap4EpgDate and reporting progress to mHandler with message 10 and
     * completion with message 11.
     */
    private class EpgLoadThread extends Thread {
        private Handler mEpgHandler;
        private int mEpgThreadSession;
        private Stack<EpgWeek> mStack;
        private EpgWeek mWeek;
        private ArrayList<Epg> mEpgThreadList;

        public EpgLoadThread(Stack<EpgWeek> stack) {
            mStack = stack;
            mEpgThreadList = null;
        }

        @Override
        public void run() {
            Clog.r("StkM3u8TimeshiftExoFragment", "EpgLoadThread mStack = " + mStack);
            // A null or empty stack ends the thread before any listener is registered or any
            // request is made.
            if ((mStack == null) || (mStack.size() == 0)) {
                return;
            }

            mWeek = mStack.pop();
            if (mWeek == null) {
                return;
            }

            // The listener is registered before the first request so that its response is not
            // missed; it stays registered until quit() or until the loop ends.
            EpgManager.getInstance().addOnEpgUpdateListener(mEpgListener);

            // Each request replaces the session id, so callbacks for any earlier session are
            // dropped by the listener's session check.
            mEpgThreadSession = loadEpgDateItemPage(mWeek.getDate());

            Looper.prepare();
            mEpgHandler =
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 1:
                                    handleEpg((ArrayList<Epg>) msg.obj);
                                    break;
                                case 2:
                                    quit();
                                    break;
                            }
                        }
                    };

            // Blocks until quit() stops this Looper; message 2 or a catch-up error is what ends
            // it.
            Looper.loop();
            EpgManager.getInstance().removeOnEpgUpdateListener(mEpgListener);

            Clog.r("StkM3u8TimeshiftExoFragment", "EpgLoadThread exit run");
        }

        private int loadEpgDateItemPage(final String date) {
            Clog.r("StkM3u8TimeshiftExoFragment", "loadEpgDateItemPage date = " + date);

            final int dbId = ConnectionsManager.getInstance().getDbId();

            int session =
                    EpgManager.getInstance()
                            .requestCatchupEpgPage(
                                    dbId, mChannelInfo.getSvcId(), date);

            return session;
        }

        /**
         * Runs on the EPG thread. It stores one week's list, then requests the next week or ends
         * the load when the stack is empty.
         */
        private void handleEpg(ArrayList<Epg> epgList) {
            // A null list ends the whole load, so weeks left on the stack are never fetched and
            // message 11 is not sent.
            if (epgList == null) {
                Clog.r("StkM3u8TimeshiftExoFragment", "handleEpg epgList is null");
                quit();
                return;
            }

            try {
                synchronized (EPG_PARSE_LOCK) {
                    mEpgThreadList = epgList;

                    Clog.r("StkM3u8TimeshiftExoFragment", "handleEpg finish" + " (" + mWeek.getDate() + ")");

                    // The map must receive a clone because the same list is cleared a few lines
                    // below; storing the list itself would leave an empty entry.
                    mEpgItemMap4EpgDate.put(mWeek.getDate(), (ArrayList<Epg>) mEpgThreadList.clone());

                    mHandler.sendEmptyMessage(10);

                    mEpgThreadList.clear();

                    // Requests are strictly sequential: the next week is requested only after the
                    // previous page arrives.
                    if (mStack.size() > 0) {
                        mWeek = mStack.pop();
                        mEpgThreadSession = loadEpgDateItemPage(mWeek.getDate());
                    } else {
                        mHandler.sendEmptyMessage(11);
                        // Stops this thread's own Looper, so run() removes the listener and
                        // returns.
                        mEpgHandler.sendEmptyMessage(2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * This may be called from the EpgManager callback thread. It removes the listener, stops
         * the Looper so that run() can return, and interrupts the thread.
         */
        public void quit() {
            EpgManager.getInstance().removeOnEpgUpdateListener(mEpgListener);

            mEpgHandler.getLooper().quit();
            interrupt();
        }

        private EpgManager.OnEpgUpdateListener
                mEpgListener =
                new EpgManager.OnEpgUpdateListener() {
                    @Override
                    public void onCatchupEpgPageUpdated(
                            int dbId, int session, ArrayList<Epg> list) {
                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated session = " + session);
                        Clog.r(
                                "StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated req session = " + mEpgThreadSession);

                        // Skips responses for a page other than the one most recently requested.
                        if (mEpgThreadSession != session) {
                            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgPageUpdated session mismatch");
                            return;
                        }
                        mEpgHandler.sendMessage(mEpgHandler.obtainMessage(1, list));
                    }

                    @Override
                    public void onCatchupEpgError(
                            int dbId, int session, long svcid, String date) {
                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError session = " + session);
                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError req session = " + mEpgThreadSession);

                        if (mEpgThreadSession != session) {
                            Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError session mismatch");
                            return;
                        }

                        Clog.r("StkM3u8TimeshiftExoFragment", "onCatchupEpgError");

                        // An error for the current page stops the whole load without sending
                        // message 11 to the UI.
                        quit();
                    }
                };
    }

    /**
     * Pending seek position applied on the next ready state; -1 means there is nothing to seek to.
     */
    private int mReqPosition;

    private DialogFragment mDialog;

    private VodPlayerConstants$PlaybackState mPlaybackState = VodPlayerConstants$PlaybackState.IDLE;

    public class StkM3uExoPlayerListener extends PlaybackController.AbstractPlaybackListener {
        @Override
        public void onPlayerStateChanged(int prevState, int playerState) {
            switch (playerState) {
                case Player.STATE_READY:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_READY");
                    handleReady(prevState, playerState);
                    break;

                case Player.STATE_BUFFERING:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_BUFFERING");
                    break;

                case Player.STATE_ENDED:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_ENDED");
                    handleEnded();
                    break;

                case Player.STATE_IDLE:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_IDLE");
                    break;

                // Controller state handled the same way as STATE_READY
                case 7:
                    Clog.r("StkM3u8TimeshiftExoFragment", "onPlayerStateChanged playbackState STATE_READY");
                    handleReady(prevState, playerState);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onErrorOccurred(PlaybackControllerException e) {
            // Any controller error restarts playback rather than stopping it.
            Clog.e("StkM3u8TimeshiftExoFragment", "onErrorOccurred e : " + e.getMessage());
            restartPlay();
        }

        @Override
        public void onPlayingStatusChanged(boolean isPlaying) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onPlayingStatusChanged isPlaying : " + isPlaying);
            setPlayPauseResource(isPlaying);
        }

        @Override
        public void onDurationUpdated(long duration) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onDurationUpdated duration : " + duration);
        }

        @Override
        public void onTrackChanged(
                TrackGroupArray trackGroups, TrackSelectionArray trackSelections, int windowIndex) {
            Clog.r("StkM3u8TimeshiftExoFragment", "onTrackChanged window index : " + windowIndex);

            TrackNameProvider trackNameProvider = new FlexibleTrackNameProvider(getResources());
            // A null selection skips the inner loop through its condition, so empty renderer slots
            // are tolerated.
            for (int i = 0; i < trackSelections.length; i++) {
                TrackSelection selection = trackSelections.get(i);
                for (int j = 0; (selection != null) && (j < selection.length()); j++) {
                    Format format = selection.getFormat(j);

                    String title = CloudTimeshiftActivity.getTrackTypeString(getResources(), MimeTypes.getTrackType(format.sampleMimeType));

                    Clog.r("StkM3u8TimeshiftExoFragment",
                            "** selection track: " + title + " / name: "
                                    + trackNameProvider.getTrackName(format) + " / "
                                    + Format.toLogString(format) + " **");
                }
            }
        }

        @Override
        public void onAudioTrackRestricted(String mimeType) {
            Clog.d("StkM3u8TimeshiftExoFragment", "onTrackRestricted - mimeType: "
                    + mimeType
                    + ", ask: "
                    + PrefManager.getInstance().isAskSwCodecEnabled());
            BaseDialog dialog = new TrackRestrictedDialog(getActivity());
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mDialog = null;
                        }
                    });
            showDialog(dialog, "TrackRestrictedDialog");
        }

        private void handleReady(int preState, int newState) {
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady preState : " + preState);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady newState : " + newState);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady mReqPosition : " + mReqPosition);
            Clog.r("StkM3u8TimeshiftExoFragment", "handleReady duration : " + mPlaybackController.getDuration());

            hideLoading();

            // The requested position is applied only once, and only after the player is ready,
            // then reset so later ready states do not seek again.
            if (mReqPosition != -1) {
                mPlaybackController.seekTo(mReqPosition);
                mReqPosition = -1;
            }

            // The state is set before updatePlayButton so that the button reflects PLAYING.
            mPlaybackState = VodPlayerConstants$PlaybackState.PLAYING;
            updatePlayButton(mPlaybackState);

            showControlBar();

            restartSeekBar();

            startAfr();

            restoreTrack();
        }

        /**
         * Reaching the end of the stream restarts playback instead of leaving the player in the
         * ended state.
         */
        private void handleEnded() {
            Clog.r("StkM3u8TimeshiftExoFragment", "handleEnded");

            hideLoading();

            restartPlay();
        }
    }

    /**
     * Every callback is a no-op; transfer events are accepted and ignored.
     */
    public class StkM3uExoTransferListener implements TransferListener {
        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

        @Override
        public void onTransferInitializing(
                DataSource source, DataSpec dataSpec, boolean isNetwork) {}

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

        @Override
        public void onBytesTransferred(
                DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {}
    }

    /**
     * Maps an EpgWeek date to that week's EPG list. It is written on the EPG thread under
     * EPG_PARSE_LOCK, and each value is a copy, independent of the thread's working list.
     */
    private Map<String, ArrayList<Epg>> mEpgItemMap4EpgDate;

    /**
     * Holds the fragment weakly, so a message that is still queued does not keep the fragment
     * reachable.
     */
    private static class UiHandler extends Handler {
        WeakReference<StkM3u8TimeshiftExoFragment> weakFragment;

        UiHandler(StkM3u8TimeshiftExoFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    weakFragment.get().hideControlBar();
                    break;
                case 2:
                    weakFragment.get().handleUpdateSeek();
                    // Message 2 re-posts itself every 1000 ms, so seek updates keep repeating
                    // until message 2 is removed from the queue.
                    sendEmptyMessageDelayed(2, 1000);
                    break;
                case 7:
                    weakFragment.get().handleLoadingTimeout();
                    break;
                case 8:
                    weakFragment.get().handleChangeSeek((long) msg.obj);
                    break;
                case 9:
                    weakFragment.get().gotoLive();
                    break;
                case 10:
                    weakFragment.get().handleLoadEpgAllProgress();
                    break;
                case 11:
                    weakFragment.get().handleLoadEpgAllFinish();
                    break;
                case 22:
                    weakFragment.get().handleInfoEpgPage((ArrayList<Epg>) msg.obj);
                    break;
                case 23:
                    weakFragment.get().handleErrorEpgPage();
                    break;
                case 20:
                    weakFragment.get().handleInfoEpgWeek((CatchupWeekData) msg.obj);
                    break;
                case 21:
                    weakFragment.get().handleErrorEpgWeek();
                    break;
                case 12:
                    Clog.r("StkM3u8TimeshiftExoFragment", "HANDLE_REACHED_END_OF_VIDEO_TIMEOUT");
                    weakFragment.get().hideDialog();
                    break;
                case 13:
                    weakFragment.get().handleM3uParseSuccess((String[]) msg.obj);
                    break;
                case 14:
                    weakFragment.get().handleM3uParseFail();
                    break;
                case 3:
                    // The end-of-file message is shown before switching to live.
                    MolUtils.showToast(weakFragment.get().getActivity(), weakFragment.get().getString(R.string.server_timeshift_end_of_file_msg), Toast.LENGTH_SHORT);
                    weakFragment.get().gotoLive();
                    break;
                case 4632:
                    weakFragment.get().handleStkTimeShift((Bundle) msg.obj);
                    break;
                case 4117:
                    weakFragment.get().handleStkTimeShiftError();
                    break;
                case 24:
                    weakFragment.get().handleM3uUrlUpdate();
                    break;
                case 25:
                    weakFragment.get().handleTokenUpdate();
                    break;
                case 26:
                    weakFragment.get().handleTokenUpdateTimeout();
                    break;

            }
        }
    }
}
