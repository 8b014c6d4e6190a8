/*
 * Shows a dialog with a title, a message, an optional blurred background image and a progress bar
 * that counts down about ten seconds. A background thread drives the bar. If the countdown runs
 * out, the thread reports result 0 to the button listener on the UI thread. A click reports 0 for
 * the play area or 1 for the choose button, and it stops the countdown first. The shared isExit
 * flag lets a click, or the view being destroyed, end the thread and block the automatic callback.
 */
package tv.solvinia.mytvonline.vod.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;

import tv.solvinia.mytvonline.common.dialog.BaseDialog;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.real.R;

public class VodNextPlayDialog extends BaseDialog implements View.OnClickListener {
    private ImageView mBgView;
    private CommonTitleView mCommonTitleView;
    private TextView mTitleView;
    private TextView mMessageView;
    private ProgressBar mProgressBar;
    private Button mChooseBtn;
    private RelativeLayout mRootContainer;
    private RelativeLayout mPlayContainer;

    private String mTitle;
    private String mMessage;
    private String mBgImg;

    private View mPlayBtn;

    private CommonDialog.IButtonEventListener mListener;
    private DialogInterface.OnCancelListener mCancelListener;

    /**
     * Countdown worker. stopProgess only acts while this is non-null and clears it afterwards, so
     * later calls do nothing.
     */
    private Thread mThread;
    /**
     * Read by the countdown thread and set by the UI thread. Once it is set, the loop ends at its
     * next check and the posted auto-play callback does nothing.
     */
    private boolean isExit = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);
        // Arguments are optional. Without them the three strings stay null, the text views show
        // nothing and no background image is loaded.
        if(getArguments() != null) {
            mTitle = getArguments().getString("param_title");
            mMessage = getArguments().getString("param_message");
            mBgImg = getArguments().getString("param_bg_img");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_vod_next_play, container, false);
        mRootContainer = (RelativeLayout) v.findViewById(R.id.root_container);
        mBgView = (ImageView) v.findViewById(R.id.bg_img);
        mCommonTitleView = (CommonTitleView) v.findViewById(R.id.common_container);
        mTitleView = (TextView) v.findViewById(R.id.sub_title);
        mMessageView = (TextView) v.findViewById(R.id.sub_message);
        mPlayContainer = (RelativeLayout) v.findViewById(R.id.play_container);
        mPlayBtn = v.findViewById(R.id.play_bg);
        mProgressBar = v.findViewById(R.id.progress_bar);
        mChooseBtn = v.findViewById(R.id.choose_btn);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleView.setText(mTitle);
        mMessageView.setText(mMessage);
        // The back button dismisses instead of cancelling, so onCancel and the cancel listener are
        // not called. The countdown is still stopped through onDestroyView.
        mCommonTitleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                dismiss();
            }
        });

        mPlayBtn.setOnClickListener(this);
        mChooseBtn.setOnClickListener(this);

        // The background image is loaded only when a URL was given; otherwise mBgView is left
        // untouched.
        if (!TextUtils.isEmpty(mBgImg)) {
            Glide.with(this.getContext())
                    .load(mBgImg)
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(20, 5)))       // blur radius 20, sampling 5
                    .into(mBgView);
        }

        // The countdown starts as soon as the views are bound.
        startProgress();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Gives the play area initial focus, so the first confirm key press picks play.
        if(mPlayBtn != null)
            mPlayBtn.requestFocus();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This runs for back-key or outside-touch cancellation, not for dismiss(). The base
        // handling runs before the caller's listener.
        super.onCancel(dialog);
        if(mCancelListener != null)
            mCancelListener.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        // Stopping the countdown before the views go away keeps it from auto-selecting after the
        // dialog closes.
        stopProgess();
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls through with 0, the same value as play.
        int result = 0;
        switch (v.getId()) {
            case R.id.play_bg:
                result = 0;
                break;

            case R.id.choose_btn:
                result = 1;
                break;
        }

        // The countdown is halted before the listener is notified, so the timer cannot add a
        // second, automatic 0 after this click.
        stopProgess();

        if(mListener != null)
            mListener.onButtonClicked(result);
    }

    public void setButtonClickListener(CommonDialog.IButtonEventListener listener) {
        mListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    private void startProgress() {
        // With max 10000 and steps of 100, the loop is entered while progress is at most 10000.
        // That gives 101 passes of 100 ms, about 10.1 s, and a final value of 10100.
        mProgressBar.setProgress(0);
        mProgressBar.setMax(10000);

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int progress = 0;
                    while (progress <= 10000 && !isExit) {
                        progress += 100;
                        mProgressBar.setProgress(progress);
                        Thread.sleep(100);      // 100(ms) * 100 -> 10초
                    }
                    Clog.r("VodNextPlayDialog", "isExit = " + isExit);

                    // Only a countdown that ran out without interruption selects play (result 0),
                    // and the result is delivered on the UI thread.
                    if (mListener != null && isExit == false) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isExit is checked again because a click or view destruction can
                                // set it between posting this runnable and its running.
                                if (!isExit)
                                    mListener.onButtonClicked(0);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    private void stopProgess() {
        // The thread is only flagged, not interrupted, so it stops at its next loop check, up to
        // 100 ms later.
        if (mThread != null) {
            isExit = true;
            mThread = null;
        }
    }
}
