/*
 * Channel tile with a checkbox: binding an item shows the box and copies the item's isChecked flag
 * into it, and a click flips the box and reports the new state, together with this view, to the
 * listener the adapter sets.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import tv.solvinia.mytvonline.real.R;

public class CheckBoxChannelItemView extends ChannelItemView {
	protected AppCompatCheckBox mCheckBox;
	private CheckBoxChannelGridAdapter.OnItemCheckedListener mOnItemCheckedListener;

	public CheckBoxChannelItemView(Context context) {
		this(context, null);
	}

	public CheckBoxChannelItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckBoxChannelItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void init(View root) {
		super.init(root);

		mCheckBox = root.findViewById(R.id.checkbox_channel);
		// Makes the whole tile clickable, not just the checkbox.
		setClickable(true);
	}

	@Override
	public void setItem(Object item) {
		super.setItem(item);
		mCheckBox.setVisibility(VISIBLE);
		mCheckBox.setChecked(((ChannelItem) item).isChecked);
	}

	@Override
	public void onClick(View v) {
		// Toggles only while the checkbox is on screen; the item's isChecked field is not written
		// here, so recording the new state is up to the listener.
		if (mCheckBox.isShown()) {
			mCheckBox.setChecked(!mCheckBox.isChecked());

			if (mOnItemCheckedListener != null) {
				mOnItemCheckedListener.onItemChecked(mCheckBox.isChecked(), this);
			}
		}
	}

	/**
	 * Sets the box directly without calling the listener.
	 */
	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	public void setOnItemCheckedListener(CheckBoxChannelGridAdapter.OnItemCheckedListener checkedListener) {
		mOnItemCheckedListener = checkedListener;
	}
}
