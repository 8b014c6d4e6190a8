/*
 * Shows a dialog from BaseButtonsDialog with only its first button, sized and styled from dialog
 * resources, and hides the second and third buttons. Clicks and focus changes on that button go to
 * a CommonDialog.IButtonEventListener with index 0. Hold-last-select mode, set through
 * setHoldLastSelectMode, decides what a click does: either the dialog is dismissed before the
 * listener hears of it, or the listener is told at once and the dialog stays open. The button gets
 * focus in onActivityCreated, after onCreateView has wired it. The other lifecycle overrides only
 * log and delegate.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.real.R;

public class OneButtonDialog extends BaseButtonsDialog {
    private static final String TAG = "OneButtonDialog";
    private CommonDialog.IButtonEventListener mButtonEventListener;
    /**
     * Local copy of the hold mode, read by the click listener on every click; false means a click
     * closes the dialog.
     */
    private boolean mIsHoldLastSelectMode = false;

    public OneButtonDialog(String title, String message, String secondTitle, String firstBtnText,
                           CommonDialog.IButtonEventListener buttonEventListener) {
        super(title, message, secondTitle);

        mFirstBtnText = firstBtnText;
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");

        // The base view is built first, because the three buttons used below must exist once it
        // returns.
        View v = super.onCreateView(inflater,container,savedInstanceState);

        resetBtnLayout();

        // first button
        mFirstBtn.setVisibility(View.VISIBLE);
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Default mode dismisses the dialog, then posts the callback to the current
                // thread's looper with zero delay, so the callback runs after this click handler
                // returns rather than inside it.
                if (!mIsHoldLastSelectMode) {
                    dismiss();
                    if(mButtonEventListener != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because removeButtonEventListener may clear the
                                // listener between posting and running.
                                if(mButtonEventListener != null) {
                                    mButtonEventListener.onButtonClicked(0);
                                }
                            }
                        },0);
                    }
                }
                else {
                    // In hold mode the dialog stays open and the listener is called at once, so
                    // each repeated click reports index 0.
                    if(mButtonEventListener != null) {
                        mButtonEventListener.onButtonClicked(0);
                    }
                }
            }
        });
        mFirstBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Both gaining and losing focus reach the listener, and hasFocus tells them apart.
                if(mButtonEventListener != null) {
                    mButtonEventListener.onButtonFocused(0,hasFocus);
                }
            }
        });

        // second button
        mSecondBtn.setVisibility(View.GONE);

        // third button
        mThirdBtn.setVisibility(View.GONE);

        return v;
    }

    /**
     * Gives the first button the single-button size and selector background. getDimension returns
     * pixels as a float, which the cast truncates. Needs an attached activity, which holds during
     * onCreateView.
     */
    private void resetBtnLayout() {
        @SuppressLint("ResourceType")
        int width = (int)getActivity().getResources().getDimension(R.dimen.dialog_type1_btn_width);
        @SuppressLint("ResourceType")
        int height = (int)getActivity().getResources().getDimension(R.dimen.dialog_type1_btn_height);

        mFirstBtn.getLayoutParams().width = width;
        mFirstBtn.getLayoutParams().height = height;
        mFirstBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.selector_dialog_button,null));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Also made focusable in touch mode, so requestFocus succeeds even when the device is in
        // touch mode. This is done here because the view hierarchy exists by now.
        mFirstBtn.setFocusable(true);
        mFirstBtn.setFocusableInTouchMode(true);
        mFirstBtn.requestFocus();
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
    public void setHoldLastSelectMode(boolean holdLastSelectMode) {
        super.setHoldLastSelectMode(holdLastSelectMode);
        mIsHoldLastSelectMode = holdLastSelectMode;
    }

    public void setButtonEventListener(CommonDialog.IButtonEventListener buttonEventListener) {
        mButtonEventListener = buttonEventListener;
    }

    /**
     * After this, a click still dismisses the dialog in default mode, but nothing is notified.
     */
    public void removeButtonEventListener() {
        mButtonEventListener = null;
    }
}
