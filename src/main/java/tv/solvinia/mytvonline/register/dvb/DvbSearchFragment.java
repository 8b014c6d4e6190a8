/*
 * Runs a terrestrial DVB channel scan screen and shows how far it has got. In onStart the fragment
 * registers a scan listener with DvbManager. Each listener callback becomes a Message for
 * UiHandler, which updates the progress title, frequency, percent and found-channel counters on
 * the handler's thread. A runnable that reposts itself refreshes the signal and quality bars once
 * a second. When the scan ends or fails, handleScanEnded opens DvbSearchResultFragment, whose
 * buttons connect the server and then either finish the activity or pop back. onStop cancels the
 * scan, unregisters the listener and drops all pending messages and runnables.
 */
package tv.solvinia.mytvonline.register.dvb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.register.ConnectionsConstant;
import tv.solvinia.mytvonline.tuner.BaseDvbManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tuner.FrequencyData;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class DvbSearchFragment extends Fragment {
    private static final String TAG = "DvbSearchFragment";
    /**
     * Message codes sent by mOnAutoScanListener and dispatched by UiHandler. The values only need
     * to differ from one another.
     */
    private static final int MSG_TUNE_UPDATE = 1000;
    private static final int MSG_CHANNEL_SEARCHED = 1010;
    private static final int MSG_SCAN_ENDED = 1020;

    /**
     * Server settings from the "param_mol_server_info" argument. When it is null,
     * onActivityCreated pops the back stack and onStart skips the scan. startSearch parses its T2
     * mode and network option strings as ints.
     */
    private MolServerInfo mMolServerInfo;
    /**
     * Tuner id read once in init. The same id is passed to appGetSignalLevel in both onResume and
     * onPause.
     */
    private int mSelectedTunerId;
    private CommonTitleView mCommonTitleView;
    private TextView mTitleView;
    private ProgressBar mProgressBar;
    private ImageView mLockIcon;
    private TextView mFreqTextView;
    private TextView mPercentView;
    private TextView mTvFoundCntView;
    private TextView mTvLastChannelView;
    private TextView mRadioFoundCntView;
    private TextView mRadioLastChannelView;
    private TextView mSignalTextView;
    private ProgressBar mSignalProgressBar;
    private TextView mQualityTextView;
    private ProgressBar mQualityProgressBar;
    /**
     * The dialog currently on screen, either the result dialog or the error dialog, so that
     * dismissDialog can close it. Each dialog's dismiss listener sets it back to null.
     */
    private DialogFragment mDialog;
    /**
     * Running counts of found TV and radio services. They go up once per searched channel and are
     * passed to the result dialog when the scan ends.
     */
    private int mTvTotalFoundCnt;
    private int mRadioTotalFoundCnt;

    /**
     * Receives scan events and only forwards them as messages to mHandler, so every view change
     * happens in UiHandler rather than inside the callback.
     */
    private DvbManager.OnAutoScanListener mOnAutoScanListener = new DvbManager.OnAutoScanListener() {
        @Override
        public void onTuneStarted(FrequencyData.FrequencyChannel frequencyChannel, int totalChannelCount, int remainChannelCount) {
            Clog.d(TAG, "onTuneStarted");
            // Sent with tuneEnded false, which updateProgressInfo counts as the first of the two
            // steps for this channel.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TUNE_UPDATE,
                    new ProgressInfoData(frequencyChannel, totalChannelCount, remainChannelCount, false)));
        }

        @Override
        public void onTuneEnded(FrequencyData.FrequencyChannel frequencyChannel, int totalChannelCount, int remainChannelCount) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TUNE_UPDATE,
                    new ProgressInfoData(frequencyChannel, totalChannelCount, remainChannelCount, true)));
        }

        @Override
        public void onChannelSearched(Bundle bundleSearchInfo) {
            Clog.d(TAG, "onChannelSearched");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANNEL_SEARCHED, bundleSearchInfo));
        }

        @Override
        public void onEnded(boolean isCanceled) {
            Clog.d(TAG, "onEnded");
            // The listener removes itself before signalling the end, so no more scan events are
            // queued after the result dialog is requested.
            DvbManager.get().unregisterOnAutoScanListener(mOnAutoScanListener);
            mHandler.sendEmptyMessage(MSG_SCAN_ENDED);
        }

        @Override
        public void onScanFailed() {
            // The toast is posted to the handler rather than shown directly. A failure then ends
            // the same way as a normal scan, opening the result dialog with the counts found so
            // far.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "scan failed", Toast.LENGTH_SHORT).show();
                }
            });

            DvbManager.get().unregisterOnAutoScanListener(mOnAutoScanListener);
            mHandler.sendEmptyMessage(MSG_SCAN_ENDED);
        }
    };

    /**
     * Created when the fragment is constructed, so it uses that thread's looper. It refers to the
     * fragment only through a weak reference.
     */
    private Handler mHandler = new UiHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Clog.r(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mMolServerInfo = getArguments() != null ? getArguments().getParcelable("param_mol_server_info") : null;
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Clog.r(TAG, "onCreateView");
        keepScreenOn();

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dvb_search, container, false);
        rootView.setBackground(MolUtils.getWallpaper(getContext()));

        initUI(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Clog.r(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Clog.r(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Without server info nothing can be scanned or connected, so the screen is removed at
        // once.
        if (mMolServerInfo == null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        // startSearch runs on every start. A fragment that is stopped and started again begins a
        // new scan, so the found counters are reset here because init runs only in onCreate.
        Clog.r(TAG, "onStart");
        super.onStart();
        if (mMolServerInfo == null) {
            return;
        }
        mTvTotalFoundCnt = 0;
        mRadioTotalFoundCnt = 0;
        mTvFoundCntView.setText("0");
        mRadioFoundCntView.setText("0");
        startSearch();
    }

    @Override
    public void onResume() {
        Clog.r(TAG, "onResume");
        super.onResume();
        // Paired with the call in onPause: 1 is passed here and 0 there, for the same tuner id.
        MOLTvManager.getInstance().appGetSignalLevel(mSelectedTunerId, 1);
    }

    @Override
    public void onPause() {
        Clog.r(TAG, "onPause");
        super.onPause();
        MOLTvManager.getInstance().appGetSignalLevel(mSelectedTunerId, 0);
    }

    @Override
    public void onStop() {
        Clog.r(TAG, "onStop");
        super.onStop();
        // Stops the scan started in onStart. Removing all callbacks and messages also ends the
        // once-a-second signal runnable and discards scan events still queued, so none of them
        // reach a stopped fragment.
        DvbManager.get().stopAutoScan();
        DvbManager.get().unregisterOnAutoScanListener(mOnAutoScanListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        Clog.r(TAG, "onDestroyView");
        // Undoes keepScreenOn from onCreateView, so the screen may sleep again once this view is
        // gone.
        keepScreenOff();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Clog.r(TAG, "onDestroy");
        super.onDestroy();
    }

    private void init() {
        mTvTotalFoundCnt = 0;
        mRadioTotalFoundCnt = 0;
        // Falls back to tuner 0 when the TV service returns no tuner bundle.
        mSelectedTunerId = getTunerId();
    }

    private void initView(ViewGroup rootView) {
        mCommonTitleView = rootView.findViewById(R.id.common_title_container);
        mTitleView = rootView.findViewById(R.id.dvb_t2_search_title);
        mProgressBar = rootView.findViewById(R.id.dvb_t2_search_progress);
        mLockIcon = rootView.findViewById(R.id.dvb_t2_search_top_info_icon);
        mFreqTextView = rootView.findViewById(R.id.dvb_t2_search_top_info_freq_value);
        mPercentView = rootView.findViewById(R.id.dvb_t2_search_top_info_percent_value);
        mTvFoundCntView = rootView.findViewById(R.id.dvb_t2_search_result_tv_channel_count);
        mTvLastChannelView = rootView.findViewById(R.id.dvb_t2_search_result_tv_last_value);
        mRadioFoundCntView = rootView.findViewById(R.id.dvb_t2_search_result_radio_channel_count);
        mRadioLastChannelView = rootView.findViewById(R.id.dvb_t2_search_result_radio_last_value);
        mSignalTextView = rootView.findViewById(R.id.dvb_t2_search_signal_value);
        mSignalProgressBar = rootView.findViewById(R.id.dvb_t2_search_signal_progress);
        mQualityTextView = rootView.findViewById(R.id.dvb_t2_search_quality_value);
        mQualityProgressBar = rootView.findViewById(R.id.dvb_t2_search_quality_progress);
    }

    /**
     * Resets every progress, signal and result view to zero or empty before the first scan event
     * arrives.
     */
    private void initUI(ViewGroup rootView) {
        initView(rootView);
        mCommonTitleView.setTitleText("");
        mTitleView.setText(R.string.dvb_t2_search_title);
        mProgressBar.setProgress(0);
        mFreqTextView.setText("0");
        mPercentView.setText("0%");
        mTvFoundCntView.setText("0");
        mTvLastChannelView.setText("");
        mRadioFoundCntView.setText("0");
        mRadioLastChannelView.setText("");
        mSignalTextView.setText("0%");
        mSignalProgressBar.setProgress(0);
        mQualityTextView.setText("0%");
        mQualityProgressBar.setProgress(0);
    }

    private void startSearch() {
        // Starts the fade animation on the lock icon while the scan runs.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
        mLockIcon.startAnimation(anim);
        // Registered before startAutoScan, so the listener is already in place when scanning
        // begins.
        DvbManager.get().registerOnAutoScanListener(mOnAutoScanListener);
        // Both settings are stored as strings. A value that is not numeric makes Integer.parseInt
        // throw NumberFormatException.
        int dvbCableType = Integer.parseInt(mMolServerInfo.getDvbT2Mode());
        int operator = Integer.parseInt(mMolServerInfo.getDvbT2NetworkOption());
        List<FrequencyData.FrequencyChannel> frequencyChannelList = DvbManager.Companion.getChannels(BaseDvbManager.getCountry().getValue());
        // A positive mode selects a single channel (1-based) instead of scanning all of them
        if (dvbCableType > 0) {
            // For example, mode 3 keeps only frequencyChannelList.get(2). The list returned by
            // getChannels is itself cleared and refilled with that one entry. The mode must not
            // exceed the list size.
            FrequencyData.FrequencyChannel frequencyChannel = frequencyChannelList.get(dvbCableType - 1);
            frequencyChannelList.clear();
            frequencyChannelList.add(frequencyChannel);
        }
        // The parsed network option is passed through unchanged as the operator.
        DvbManager.get().startAutoScan(frequencyChannelList, operator);
        // Polls signal and quality right away and then every 1000 ms by reposting itself, clamping
        // negative readings to 0. The loop ends only when onStop calls removeCallbacksAndMessages.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshSignal(Math.max(DvbManager.getSignalStrength(), 0), Math.max(DvbManager.getQualityStrength(), 0));
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Called on the handler for each service found. Every service type other than TV, including
     * unknown ones, is counted as radio. The matching last-channel name and counter view are
     * updated; for example, the third TV service sets the TV count to 3.
     */
    private void updateSearchedChannels(Bundle bundle) {
        String chName = bundle.getString("ch_name");
        int svcType = bundle.getInt("svc_type");
        Clog.r(TAG, "scanCollect chName = " + chName +
                ", svcType:" + svcType +
                ", svcFound:" + bundle.getInt("svc_found") +
                ", svcIdx:" + bundle.getInt("svc_idx"));
        if (svcType == TVConstants.ServiceType.TV) {
            mTvLastChannelView.setText(chName);
            mTvFoundCntView.setText(String.valueOf(++mTvTotalFoundCnt));
        } else {
            mRadioLastChannelView.setText(chName);
            mRadioFoundCntView.setText(String.valueOf(++mRadioTotalFoundCnt));
        }
    }

    /**
     * Reloads server data for the current connection, then shows the result dialog with the final
     * TV and radio counts.
     */
    private void handleScanEnded() {
        Clog.r(TAG, "scanEnd");
        LiveManager.getInstance().refreshServerData(ConnectionsManager.getInstance().getDbId());
        final DvbSearchResultFragment fragment = DvbSearchResultFragment.newDvbSearchResultFragment(mTvTotalFoundCnt, mRadioTotalFoundCnt,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mDialog = null;
                    }
                },
                new DvbSearchResultFragment.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int buttonIdx) {
                        // The result dialog is closed before connecting, so an error dialog can
                        // take its place in mDialog.
                        dismissDialog();

                        if (getActivity() == null) {
                            onFail(0);
                            return;
                        }

                        // Only a return value of 20 counts as success. Every other code goes to
                        // onFail, which shows the message that ConnectionsConstant gives for that
                        // code.
                        int err = ConnectionsManager.getInstance().connectDvb(getActivity(), mMolServerInfo);
                        if (err != 20) {
                            onFail(err);
                            return;
                        }

                        // Button 0 (watch) returns RESULT_OK to the caller with the server info
                        // and server group, then finishes the activity. Any other index pops this
                        // screen off the back stack.
                        if (buttonIdx == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("param_portal_activity_result", 1);
                            intent.putExtra("param_mol_server_info", mMolServerInfo);
                            intent.putExtra("param_sat_index", ConnectionsManager.getInstance().getServerGroup());
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        } else {
                            getFragmentManager().popBackStack();
                        }
                    }
                });

        // mDialog is assigned after showing so that dismissDialog and onFail can close the dialog.
        // showDialog does nothing when the manager, tag or activity is null.
        fragment.showDialog(getFragmentManager(), "DvbSearchResultFragment", getActivity());
        mDialog = fragment;
    }

    /**
     * Disconnects, closes the result dialog and shows an error whose OK button ends the activity.
     * onFail(0) is used when the fragment has no activity; then no error can be shown.
     */
    private void onFail(int err) {
        ConnectionsManager.getInstance().disconnectServer();
        dismissDialog();
        if (getActivity() == null) {
            return;
        }
        showErrDialog(getString(R.string.error), ConnectionsConstant.getConnectErrMsg(getActivity(), err));
    }

    private void showErrDialog(String title, String msg) {
        // The single button finishes the activity with RESULT_CANCELED and result value 5, so the
        // caller gets the failed attempt together with the server info.
        OneButtonDialog errDialog = new OneButtonDialog(title, msg, null, getString(R.string.ok),
                new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonIdx) {
                Intent intent = new Intent();
                intent.putExtra("param_portal_activity_result", 5);
                intent.putExtra("param_mol_server_info", mMolServerInfo);
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        });

        errDialog.showDialog(getFragmentManager(), "OneButtonDialog", getActivity());
        // Attached after showDialog. Its listener clears mDialog when the error dialog is
        // dismissed.
        errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mDialog = null;
            }
        });

        mDialog = errDialog;
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private int getTunerId() {
        Bundle bundle = MOLTvManager.getInstance().appGetTScanTuner();
        if (bundle == null) {
            return 0;
        }
        return bundle.getInt("selected_tuner_id");
    }

    /**
     * Percent values go to the text views unchanged, while the bars get ten times the value; for
     * example, 45 shows "45%" with bar progress 450.
     */
    private void refreshSignal(int siganlLevel, int qualityLevel) {
        mSignalTextView.setText(siganlLevel + "%");
        mSignalProgressBar.setProgress(10 * siganlLevel);
        mQualityTextView.setText(qualityLevel + "%");
        mQualityProgressBar.setProgress(10 * qualityLevel);
    }

    private void keepScreenOn() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOff() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Example: with 10 channels, 7 remaining and the tune ended, the step count is (10 - 7) * 2 +
     * 1 = 7 of 20 steps, which is 35%, bar progress 350 and a title showing [4/10]. The tune start
     * of the same channel gives 6 of 20 steps, or 30%.
     */
    private void updateProgressInfo(ProgressInfoData progressInfo) {
        // Each channel counts as two steps: tune started and tune ended
        int progresCnt = (progressInfo.totalChannelCount - progressInfo.remainChannelCount) * 2;
        if (progressInfo.tuneEnded) {
            progresCnt++;
        }

        float percent = (float) progresCnt / (float) (progressInfo.totalChannelCount * 2) * 100;

        Clog.d(TAG, "updateProgressInfo - totalChannelCount: " + progressInfo.totalChannelCount
                + ", remainChannelCount: " + progressInfo.remainChannelCount
                + ", percent: " + percent);

        mTitleView.setText(String.format(Locale.US, "%s Ch.%d [%d/%d]",
                getString(R.string.dvb_t2_search_title),
                progressInfo.frequencyChannel.getChannelNumber(),
                progressInfo.totalChannelCount - progressInfo.remainChannelCount + 1,
                progressInfo.totalChannelCount));
        // The frequency is divided by 10 before display, so a value of 4740 shows as "474.0MHz".
        float freq = progressInfo.frequencyChannel.getFrequency() / 10.0f;
        mFreqTextView.setText(String.valueOf(freq) + "MHz");
        mPercentView.setText(String.valueOf((int) percent) + "%");
        // The cast applies before the multiplication, so 35.7% becomes 35 and then 350.
        mProgressBar.setProgress((int) percent * 10);
    }

    /**
     * Snapshot of one tune event, carried in Message.obj from the scan listener to
     * updateProgressInfo.
     */
    private static class ProgressInfoData {
        FrequencyData.FrequencyChannel frequencyChannel;
        int totalChannelCount;
        int remainChannelCount;
        boolean tuneEnded;

        ProgressInfoData(FrequencyData.FrequencyChannel frequencyChannel, int totalChannelCount, int remainChannelCount, boolean tuneEnded) {
            this.frequencyChannel = frequencyChannel;
            this.totalChannelCount = totalChannelCount;
            this.remainChannelCount = remainChannelCount;
            this.tuneEnded = tuneEnded;
        }
    }

    /**
     * Routes scan messages to the fragment through a weak reference, so queued messages alone do
     * not keep the fragment reachable. onStop clears the queue.
     */
    private static class UiHandler extends Handler {
        WeakReference<DvbSearchFragment> weakFragment;

        UiHandler(DvbSearchFragment fragment) {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TUNE_UPDATE:
                    weakFragment.get().updateProgressInfo((ProgressInfoData) msg.obj);
                    break;
                case MSG_CHANNEL_SEARCHED:
                    weakFragment.get().updateSearchedChannels((Bundle) msg.obj);
                    break;
                case MSG_SCAN_ENDED:
                    weakFragment.get().handleScanEnded();
                    break;
                default:
                    break;
            }
        }
    }
}
