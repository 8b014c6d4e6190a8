/*
 * Shows a dialog with three buttons and reports which one the user clicked (index 0, 1 or 2) and
 * which gained or lost focus to a CommonDialog.IButtonEventListener. onCreateView builds on the
 * base class view, resizes and restyles the three buttons, wires click and focus listeners, and
 * then focuses the start button through setBtnSelection. A click goes to sendButtonClickEvent. By
 * default that dismisses the dialog and posts the callback to run afterwards. In hold mode the
 * dialog stays open and the callback runs at once.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.solvinia.mytvonline.real.R;

public class ThreeButtonDialog extends BaseButtonsDialog {

    private static final String TAG = "ThreeButtonDialog";

    /**
     * Index of the button focused when the view is built: 0 first, 1 second, 2 third; any other
     * value focuses none of the three here.
     */
    private int mStartPosition;
    /**
     * May be null at any time; every use checks it first, so removeButtonEventListener silences
     * clicks and focus events without crashing.
     */
    private CommonDialog.IButtonEventListener mButtonEventListener;
    /**
     * This class's own copy of the hold flag; sendButtonClickEvent reads only this field to choose
     * between dismissing and keeping the dialog open.
     */
    private boolean mIsHoldLastSelectMode = false;

    public ThreeButtonDialog(
            final String dialogType,
            final String bodyText,
            final String titledState,
            final String firstBtnName,
            final String secondBtnName,
            final String thirdBtnName,
            final int startPos,
            final CommonDialog.IButtonEventListener buttonEventListener) {
        super(dialogType, bodyText, titledState);

        mFirstBtnText = firstBtnName;
        mSecondBtnText = secondBtnName;
        mThirdBtnText = thirdBtnName;
        mStartPosition = startPos;
        // Stored through the setter, the same path callers use later to swap listeners.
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

        // The buttons are dereferenced only after the base view is created, because resetBtnLayout
        // and the listener setup below use them directly.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Sizes are set before the view is returned, so the new width and height apply at its
        // first layout.
        resetBtnLayout();

        mFirstBtn.setVisibility(View.VISIBLE);
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index passed here is the position the listener receives: first button 0,
                // second 1, third 2.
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

        mThirdBtn.setVisibility(View.VISIBLE);
        mThirdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButtonClickEvent(2);
            }
        });

        // Focus changes go to the listener both when a button gains focus (true) and when it loses
        // it (false), so moving from button 0 to 1 sends (0, false) and (1, true).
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

        mThirdBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mButtonEventListener != null) {
                    mButtonEventListener.onButtonFocused(2, hasFocus);
                }
            }
        });

        // Done last because a button must be visible before it can take focus; with startPos 2 the
        // third button ends up focused.
        setBtnSelection(mStartPosition);

        return v;
    }

    private void sendButtonClickEvent(final int position) {
        // Without hold mode the dialog closes before the listener hears about the click.
        if (!mIsHoldLastSelectMode) {
            dismiss();
            if (null != mButtonEventListener) {
                // A zero delay still posts to the current thread's message queue, so the callback
                // runs after the dismiss and the click handling finish.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because removeButtonEventListener may clear the field
                        // between posting and running.
                        if (mButtonEventListener != null) {
                            mButtonEventListener.onButtonClicked(position);
                        }
                    }
                }, 0);
            }
        } else {
            // In hold mode the dialog stays on screen and the listener is called synchronously,
            // inside the click.
            if (null != mButtonEventListener) {
                mButtonEventListener.onButtonClicked(position);
            }
        }
    }

    private void resetBtnLayout() {
        // getDimension returns pixels as a float; the cast truncates, so 120.6 becomes 120.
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
        mThirdBtn.getLayoutParams().width = btnWidth;
        mThirdBtn.getLayoutParams().height = btnHeight;
        mThirdBtn.setBackground(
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

        // Returns early when the view is not built yet, for example if called before onCreateView;
        // the base call above has still run.
        if (mFirstBtn == null
                || mSecondBtn == null
                || mThirdBtn == null) {
            return;
        }

        switch (position) {
            case 0:
                // Made focusable first because requestFocus does nothing on a view that cannot
                // take focus; touch-mode focusability lets it take focus in touch mode too.
                mFirstBtn.setFocusable(true);
                mFirstBtn.setFocusableInTouchMode(true);
                mFirstBtn.requestFocus();
                break;
            case 1:
                mSecondBtn.setFocusable(true);
                mSecondBtn.setFocusableInTouchMode(true);
                mSecondBtn.requestFocus();
                break;
            case 2:
                mThirdBtn.setFocusable(true);
                mThirdBtn.setFocusableInTouchMode(true);
                mThirdBtn.requestFocus();
                break;
        }
    }

    @Override
    public void setHoldLastSelectMode(boolean isKeepingDialog) {
        super.setHoldLastSelectMode(isKeepingDialog);
        // The base class is told as well, but the local flag is what the click handling reads.
        mIsHoldLastSelectMode = isKeepingDialog;
    }

    public void setButtonEventListener(final CommonDialog.IButtonEventListener lo) {
        mButtonEventListener = lo;
    }

    public void removeButtonEventListener() {
        mButtonEventListener = null;
    }
}
