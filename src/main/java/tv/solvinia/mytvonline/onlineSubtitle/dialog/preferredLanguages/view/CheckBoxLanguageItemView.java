/*
 * Check-box row for the preferred-languages grid, built on the shared language row: init finds the
 * check box, setItem always shows it, and a click flips it and reports the new state to the
 * listener.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.adapter.CheckBoxLanguageGridAdapter;
import tv.solvinia.mytvonline.real.R;

public class CheckBoxLanguageItemView extends LanguageItemView {

    protected AppCompatCheckBox mCheckBox;
    private CheckBoxLanguageGridAdapter.OnItemCheckedListener mOnItemCheckedListener;

    public CheckBoxLanguageItemView(Context context) {
        this(context, null);
    }

    public CheckBoxLanguageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxLanguageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(View root) {
        super.init(root);
        // init runs from the LanguageItemView constructor, before this class's constructor body,
        // so the check box is looked up during super construction.
        mCheckBox = root.findViewById(R.id.checkbox_channel);
        setClickable(true);
    }

    @Override
    public void setItem(Object object) {
        super.setItem(object);
        // Forced visible on every bind, which lets onClick toggle it.
        mCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // isShown is false if the box or any ancestor is not visible, so clicks on a hidden box
        // change nothing and notify no one.
        if (mCheckBox.isShown()) {
            mCheckBox.setChecked(!mCheckBox.isChecked());
            if (mOnItemCheckedListener != null) {
                // The listener gets the state after the flip: an unchecked box reports true.
                mOnItemCheckedListener.onItemChecked(mCheckBox.isChecked(), this);
            }
        }
    }

    /**
     * Unlike onClick, this does not call the listener.
     */
    public void setChecked(boolean isChecked) {
        mCheckBox.setChecked(isChecked);
    }

    public void setOnItemCheckedListener(CheckBoxLanguageGridAdapter.OnItemCheckedListener listener) {
        mOnItemCheckedListener = listener;
    }
}
