/*
 * Shows the outcome of a DVB scan as a dialog with the number of TV and radio services found and
 * two choices. The counts travel in the argument Bundle, while newDvbSearchResultFragment sets the
 * dismiss and button listeners directly on the instance. The watch button reports index 0, and the
 * scan button and the title bar's back button report index 1; each then dismisses the dialog. Back
 * and Escape keys are swallowed, so those keys cannot close it. showDialog adds the dialog to
 * DialogStackManager and onDismiss removes it.
 */
package tv.solvinia.mytvonline.register.dvb;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.DialogStackManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public class DvbSearchResultFragment extends BaseDialog implements IDispatchKeyEvent {
    private static final String TAG = "DvbSearchResultFragment";
    private static final String EXTRA_FOUND_TV_COUNT = "EXTRA_FOUND_TV_COUNT";
    private static final String EXTRA_FOUND_RADIO_COUNT = "EXTRA_FOUND_RADIO_COUNT";

    private int mTvCount;
    private int mRadioCount;
    private TextView mTvCountView;
    private TextView mRadioCountView;
    private Button mWatchBtn;
    private Button mScanBtn;
    private CommonTitleView mCommonTitleView;
    private IButtonEventListener mButtonEventListener;

    /**
     * Factory that stores both counts under the EXTRA_ keys that onCreate reads back.
     */
    public static DvbSearchResultFragment newDvbSearchResultFragment(int tvCount, int radioCount,
                                                                     DialogInterface.OnDismissListener dismissListener,
                                                                     IButtonEventListener buttonEventListener) {
        DvbSearchResultFragment fragment = new DvbSearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_FOUND_TV_COUNT, tvCount);
        bundle.putInt(EXTRA_FOUND_RADIO_COUNT, radioCount);
        fragment.setOnDismissListener(dismissListener);
        fragment.setButtonEventListener(buttonEventListener);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTvCount = getArguments().getInt(EXTRA_FOUND_TV_COUNT);
            mRadioCount = getArguments().getInt(EXTRA_FOUND_RADIO_COUNT);
        }
        // No title bar; DialogFragmentTheme supplies the dialog's look.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.DialogFragmentTheme;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dvb_search_result, container, false);
        rootView.setBackground(MolUtils.getWallpaper(getContext()));
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Watch is focused first, so confirming without moving focus reports index 0.
        mWatchBtn.requestFocus();
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener makes every button handler below do nothing once the view is gone,
        // including skipping dismiss.
        mButtonEventListener = null;
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "onCancel");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
        // Removes the entry added in showDialog, keeping DialogStackManager in step with the
        // dialogs on screen.
        DialogStackManager.getInstance().removeDialog(this);
        super.onDismiss(dialog);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Returning true marks Back and Escape as handled. Any other key returns false and is left
        // to the caller.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            Clog.r(TAG, "dispatchKeyEvent ignore back key");
            return true;
        }

        return false;
    }

    private void initView(View rootView) {
        mCommonTitleView = rootView.findViewById(R.id.common_title_container);
        mTvCountView = rootView.findViewById(R.id.dvb_t2_search_result_tv_channel_count);
        mRadioCountView = rootView.findViewById(R.id.dvb_t2_search_result_radio_channel_count);
        mWatchBtn = rootView.findViewById(R.id.dvb_t2_search_result_watch_btn);
        mScanBtn = rootView.findViewById(R.id.dvb_t2_search_result_scan_btn);
    }

    private void initUI() {
        mCommonTitleView.setTitleText(getString(R.string.dvb_t2_search_result_scan));
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                // The title bar's back button acts like the scan button and reports index 1.
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonClicked(1);
                    dismiss();
                }
            }
        });
        mTvCountView.setText(String.valueOf(mTvCount));
        mRadioCountView.setText(String.valueOf(mRadioCount));
        mWatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonClicked(0);
                    dismiss();
                }
            }
        });
        mScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonClicked(1);
                    dismiss();
                }
            }
        });
    }

    /**
     * Does nothing when any argument is null. Otherwise it registers the dialog with
     * DialogStackManager before calling show.
     */
    public void showDialog(FragmentManager fragmentManager, String tag, Activity activity) {
        if (fragmentManager == null || tag == null || activity == null) {
            return;
        }

        Clog.r(TAG, "showDialog tag : " + tag);
        DialogStackManager.getInstance().addDialog(this, activity);
        show(fragmentManager, tag);
    }

    public void setButtonEventListener(IButtonEventListener listener) {
        mButtonEventListener = listener;
    }

    public interface IButtonEventListener {
        void onButtonClicked(int buttonIdx);
    }
}
