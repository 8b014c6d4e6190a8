/*
 * Shows a dialog with two buttons and reports clicks and focus changes, by index 0 or 1, to a
 * CommonDialog.IButtonEventListener. onCreateView builds on the base class view, resizes and
 * restyles the two buttons, wires their listeners and hides the third button. The start button is
 * focused later, in onActivityCreated. sendButtonClickEvent either dismisses the dialog and posts
 * the callback, or, in hold mode, keeps it open and calls the listener at once. The method is
 * protected so a subclass can replace the click reporting.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

public class TwoButtonDialog extends BaseButtonsDialog {

    private static final String TAG = "TwoButtonDialog";

    /**
     * Index to focus once the activity is created: 0 for the first button, 1 for the second; other
     * values focus neither.
     */
    private int mStartPosition;
    private CommonDialog.IButtonEventListener mButtonEventListener;
    /**
     * Read by sendButtonClickEvent to decide whether a click closes the dialog.
     */
    private boolean mIsHoldLastSelectMode = false;


    public TwoButtonDialog(
            final String dialogType,
            final String bodyText,
            final String titledState,
            final String firstBtnName,
            final String secondBtnName,
            final int startPos,
            final CommonDialog.IButtonEventListener buttonEventListener) {
        super(dialogType, bodyText, titledState);

        mFirstBtnText = firstBtnName;
        mSecondBtnText = secondBtnName;
        mStartPosition = startPos;
        setButtonEventListener(buttonEventListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = super.onCreateView(inflater, container, savedInstanceState);

        resetBtnLayout();

        // Both visible buttons report their index to sendButtonClickEvent: first 0, second 1.
        mFirstBtn.setVisibility(View.VISIBLE);
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButtonClickEvent(0);
            }
        });

        mSecondBtn.setVisibility(View.VISIBLE);
        mSecondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButtonClickEvent(1);
            }
        });

        // Each focus change is forwarded with the gained/lost flag; nothing is sent while the
        // listener is null.
        mFirstBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonFocused(0, hasFocus);
                }
            }
        });
        mSecondBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonFocused(1, hasFocus);
                }
            }
        });
        // The base view's third button is hidden so only two choices show.
        mThirdBtn.setVisibility(View.GONE);
        return v;
    }

    /**
     * Protected so subclasses can report clicks differently; the listeners above call whatever
     * override is in place.
     */
    protected void sendButtonClickEvent(final int position) {
        if (!mIsHoldLastSelectMode) {
            // The dialog closes first, and the listener then runs from a posted message after the
            // click handling completes.
            dismiss();
            if (null != mButtonEventListener) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read again at run time, so clearing it after the post
                        // suppresses the callback.
                        if (mButtonEventListener != null) {
                            mButtonEventListener.onButtonClicked(position);
                        }
                    }
                }, 0);
            }
        } else {
            // Hold mode keeps the dialog open and calls the listener synchronously.
            if (null != mButtonEventListener) {
                mButtonEventListener.onButtonClicked(position);
            }
        }
    }

    private void resetBtnLayout() {
        // getDimension gives float pixels; the cast truncates them to whole pixels.
        int btnWidth = (int) getActivity().getResources().getDimension(R.dimen.dialog_type2_btn_width);
        int btnHeight = (int) getActivity().getResources().getDimension(R.dimen.dialog_type2_btn_height);

        mFirstBtn.getLayoutParams().width = btnWidth;
        mFirstBtn.getLayoutParams().height = btnHeight;
        mFirstBtn.setBackground(
                getActivity().getResources().getDrawable(R.drawable.selector_dialog_button, null));
        mSecondBtn.getLayoutParams().width = btnWidth;
        mSecondBtn.getLayoutParams().height = btnHeight;
        mSecondBtn.setBackground(
                getActivity().getResources().getDrawable(R.drawable.selector_dialog_button, null));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Focus is set here, after the view exists, so the null guard in setBtnSelection passes;
        // startPos 1 focuses the second button.
        setBtnSelection(mStartPosition);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void setBtnSelection(int position) {
        super.setBtnSelection(position);

        Clog.r(TAG, "setBtnSelection position = " + position);

        // Skips focusing while either button is still null; the base class call has already run.
        if (mFirstBtn == null
                || mSecondBtn == null) {
            return;
        }

        switch (position) {
            case 0:
                // Focusability is switched on before requestFocus, which has no effect on an
                // unfocusable view.
                mFirstBtn.setFocusable(true);
                mFirstBtn.setFocusableInTouchMode(true);
                mFirstBtn.requestFocus();
                break;
            case 1:
                mSecondBtn.setFocusable(true);
                mSecondBtn.setFocusableInTouchMode(true);
                mSecondBtn.requestFocus();
                break;
        }
    }

    @Override
    public void setHoldLastSelectMode(boolean isKeepingDialog) {
        super.setHoldLastSelectMode(isKeepingDialog);
        mIsHoldLastSelectMode = isKeepingDialog;
    }

    public void setButtonEventListener(final CommonDialog.IButtonEventListener lo) {
        mButtonEventListener = lo;
    }

    public void removeButtonEventListener() {
        mButtonEventListener = null;
    }

}
