/*
 * Shows VOD loading progress and status text, moving VodManager callbacks onto the main thread. A
 * VodDataListener, registered in onStart and removed in onStop, posts state and progress messages
 * to a static Handler that holds the fragment weakly. The handler turns state codes into title
 * strings and passes state changes to an optional Listener. On state 1 it shows a failure toast
 * and finishes the activity. onActivityCreated seeds the screen with the manager's current state,
 * using -1 as the previous state.
 */
package tv.solvinia.mytvonline.vod.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodDataListener;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.service.VodResData;

public class VodConnectionFragment extends Fragment {
    /**
     * Message codes for the handler. State messages carry previous and next state in arg1/arg2;
     * progress messages carry progress and max, with the flag in obj.
     */
    private static final int STATE_CHANGED = 1;
    private static final int PROGRESS_CHANGED = 2;

    /**
     * Created in onCreate, before onStart registers vodDataListener, so the callbacks below always
     * find it set.
     */
    private ConnectionHandler handler;
    private TextView titleTextView;
    private TextView percentTextView;
    private ProgressBar progressBar;
    private CommonTitleView commonTitleView;

    /**
     * Optional. When null, state changes only update the title text.
     */
    private Listener listener = null;

    public interface Listener {
        void onStateChangedListener(int prevState, int changedState);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static VodConnectionFragment newInstance() {
        return new VodConnectionFragment();
    }

    private final VodDataListener vodDataListener = new VodDataListener() {
        @Override
        public void onChangedVodInitState(int prevState, int changedState) {
            // The callback may arrive on any thread; posting defers handling to the handler's
            // looper, the main one, since onCreate runs there.
            handler.obtainMessage(STATE_CHANGED, prevState, changedState).sendToTarget();
        }

        @Override
        public void onProgress(int progress, int max, boolean isVod) {
            // isVod is autoboxed into obj as a Boolean, which handleMessage checks with instanceof
            // before unboxing.
            handler.obtainMessage(PROGRESS_CHANGED, progress, max, isVod).sendToTarget();
        }

        @Override
        public void onVodRequestSuccess(VodResData resData) {
        }

        @Override
        public void onVodRequestFail(VodResData resData, int errorReason) {
        }
    };

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a destroyed fragment
     * reachable. Its methods rely on onStop clearing the queue before the fragment goes away.
     */
    private static class ConnectionHandler extends Handler {
        WeakReference<VodConnectionFragment> fragmentRef;

        ConnectionHandler(VodConnectionFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_CHANGED: {
                    handleStateChanged(msg.arg1, msg.arg2);
                    break;
                }
                case PROGRESS_CHANGED: {
                    if (msg.obj instanceof Boolean) {
                        handleProgressChanged(msg.arg1, msg.arg2, (boolean) msg.obj);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // With TV series support, the first pass fills the lower half of the bar and the flagged pass the upper half.
        private void handleProgressChanged(int progress, int max, boolean isVod) {
            int progressPercent;
            if (ConnectionsManager.getInstance().isSupportTvSeries()) {
                // Example with series support: progress 30 of 60 gives 50, halved to 25. With
                // isVod set, 50 is added below, giving 75.
                progressPercent = parseProgressToPercent(progress, max) / 2;
            } else {
                progressPercent = parseProgressToPercent(progress, max);
            }
            if (isVod && ConnectionsManager.getInstance().isSupportTvSeries()) {
                progressPercent += 50;
            }
            // The views are only touched when the percent actually changes, so repeated identical
            // callbacks cost nothing.
            if (fragmentRef.get().progressBar.getProgress() != progressPercent) {
                fragmentRef.get().progressBar.setProgress(progressPercent);
                fragmentRef.get().percentTextView.setText(progressPercent + "%");
            }
        }

        private void handleStateChanged(int prevState, int nextState) {
            // State 1 is handled as a load failure: toast, then the host activity closes and the
            // listener is not called.
            if (1 == nextState) {
                Context context = fragmentRef.get().requireContext();
                Toast.makeText(context,
                        fragmentRef.get().getResources().getString(R.string.fail_loading_vod_data),
                        Toast.LENGTH_SHORT).show();
                fragmentRef.get().requireActivity().finish();
            } else {
                int messageStringId = getMessageResId(nextState);
                // Unmapped states leave the title as it is, but the listener is still notified.
                if (-1 != messageStringId) {
                    fragmentRef.get().titleTextView.setText(messageStringId);
                }
                if (fragmentRef.get().listener != null) {
                    fragmentRef.get().listener.onStateChangedListener(prevState, nextState);
                }
            }
        }

        /**
         * Clamps to 0..100. Example: 3 of 4 gives 300/4 = 75, and 1 of 3 truncates to 33 because
         * of integer division.
         */
        private int parseProgressToPercent(int progress, int max) {
            if (progress < 0) {
                return 0;
            }
            if (progress > max) {
                return 100;
            }
            return progress * 100 / max;
        }

        /**
         * Maps state codes 11 to 20 to VOD, series and playlist status strings. Any other code
         * returns -1, meaning no title change.
         */
        private int getMessageResId(int state) {
            int messageStringId;
            switch (state) {
                case 11:
                    messageStringId = R.string.vod_initializing;
                    break;
                case 12:
                    messageStringId = R.string.vod_initialized;
                    break;
                case 13:
                    messageStringId = R.string.vod_preparing;
                    break;
                case 14:
                    messageStringId = R.string.vod_prepared;
                    break;
                case 15:
                    messageStringId = R.string.tvseries_initializing;
                    break;
                case 16:
                    messageStringId = R.string.tvseries_initialized;
                    break;
                case 17:
                    messageStringId = R.string.tvseries_preparing;
                    break;
                case 18:
                    messageStringId = R.string.tvseries_prepared;
                    break;
                case 19:
                    messageStringId = R.string.playlist_preparing;
                    break;
                case 20:
                    messageStringId = R.string.playlist_prepared;
                    break;
                default:
                    messageStringId = -1;
            }

            return messageStringId;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new ConnectionHandler(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        VodManager.get().addVodDataListener(vodDataListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        VodManager vodManager = VodManager.get();
        vodManager.removeVodDataListener(vodDataListener);
        // A null token removes every pending message and callback, so nothing queued reaches a
        // stopped fragment.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater lif = inflater;
        View view = lif.inflate(R.layout.fragment_vod_connection, container, false);

        Drawable background = MolUtils.getWallpaper(getContext());
        view.setBackground(background);

        titleTextView = view.findViewById(R.id.connecting_title);
        progressBar = view.findViewById(R.id.connecting_progress);
        percentTextView = view.findViewById(R.id.connecting_percent_text);
        commonTitleView = view.findViewById(R.id.common_title_container);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        percentTextView.setText("0" + " %");

        // The title bar's event closes the whole host activity, not just this fragment.
        commonTitleView.setTitleEventListener(() -> {
            requireActivity().finish();
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs through the handler like live updates, so a manager already in state 1 also
        // triggers the failure toast and finish.
        handler.obtainMessage(STATE_CHANGED, -1, VodManager.get().getVodInitLoadingtState()).sendToTarget();
    }
}
