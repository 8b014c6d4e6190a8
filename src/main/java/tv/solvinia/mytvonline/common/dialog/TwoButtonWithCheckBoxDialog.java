/*
 * Extends the two-button dialog with a checkbox and reports each click as a button index together
 * with the checkbox state. The parent builds the buttons; onCreateView then looks up the checkbox
 * views and fills them only when checkbox text was given. sendButtonClickEvent is replaced so that
 * clicks go to this class's own OnButtonClickListener instead of the parent's listener. The
 * callback receives isChecked() read at the moment it runs.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.common.view.MolCheckBox;
import tv.solvinia.mytvonline.real.R;

public class TwoButtonWithCheckBoxDialog extends TwoButtonDialog {

    protected LinearLayout mCheckBoxContainer;
    protected TextView mCheckBoxTextView;
    protected MolCheckBox mCheckBox;

    private String mCheckBoxText;
    private CompoundButton.OnCheckedChangeListener mCheckBoxListener;
    private boolean mDefaultCheckValue;
    /**
     * Receives clicks with the checkbox state; the parent's listener is passed as null, so the
     * parent sends no focus events unless one is set later.
     */
    private OnButtonClickListener mOnButtonClickListener;
    /**
     * The override below sets only this flag, so the parent's and base class's hold state keep
     * their defaults.
     */
    private boolean mIsHoldLastSelectMode = false;

    public interface OnButtonClickListener {
        void onButtonClicked(int position, boolean isChecked);
    }

    public TwoButtonWithCheckBoxDialog(String dialogType, String bodyText, String titledState, String firstBtnName,
                                       String secondBtnName, int startPos, OnButtonClickListener buttonClickListener, String checkBoxText,
                                       boolean defaultCheckValue, CompoundButton.OnCheckedChangeListener checkboxListener) {
        // Null is passed as the parent's listener because clicks are reported through
        // mOnButtonClickListener instead.
        super(dialogType, bodyText, titledState, firstBtnName, secondBtnName, startPos, null);

        mOnButtonClickListener = buttonClickListener;
        mCheckBoxText = checkBoxText;
        mDefaultCheckValue = defaultCheckValue;
        mCheckBoxListener = checkboxListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the parent view's root is a RelativeLayout that contains the checkbox
        // ids.
        RelativeLayout container1 = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

        mCheckBoxContainer = (LinearLayout) container1.findViewById(R.id.dialog_checkbox_container);
        mCheckBoxTextView = (TextView) container1.findViewById(R.id.dialog_checkbox_text);
        mCheckBox = (MolCheckBox) container1.findViewById(R.id.dialog_checkbox);

        // With null text the container's visibility is left as the layout defines it and no
        // default value or listener is applied.
        if (mCheckBoxText != null) {
            mCheckBoxContainer.setVisibility(View.VISIBLE);
            mCheckBox.setChecked(mDefaultCheckValue);
            mCheckBox.setOnCheckedChangeListener(mCheckBoxListener);
            mCheckBoxTextView.setText(mCheckBoxText);
        }

        return container1;
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void setHoldLastSelectMode(boolean isKeepingDialog) {
        // The base classes are not called, so only this class's click handling sees hold mode.
        mIsHoldLastSelectMode = isKeepingDialog;
    }

    @Override
    protected void sendButtonClickEvent(final int position) {
        if (!mIsHoldLastSelectMode) {
            dismiss();
            if (null != mOnButtonClickListener) {
                // After dismiss, the posted callback still reads the checkbox through the kept
                // field, so a box left checked reports true.
                new Handler().postDelayed(() -> {
                    if (null != mOnButtonClickListener) {
                        mOnButtonClickListener.onButtonClicked(position, isChecked());
                    }
                }, 0);
            }
        } else {
            if (null != mOnButtonClickListener) {
                // In hold mode the dialog stays open and the current checkbox state is reported
                // synchronously.
                mOnButtonClickListener.onButtonClicked(position, isChecked());
            }
        }
    }

    public void setOnButtonClickListener(final OnButtonClickListener l) {
        mOnButtonClickListener = l;
    }

}
