/*
 * Grid adapter for picking channels with checkboxes: it builds tiles through
 * CheckBoxChannelPresenter, hands each bound tile the shared checked listener, and counts how many
 * items in its list are marked checked.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.view.View;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.ViewHolder;

public class CheckBoxChannelGridAdapter extends ChannelGridAdapter {
	private OnItemCheckedListener mOnItemCheckedListener;

	public CheckBoxChannelGridAdapter() {

	}

	@Override
	public Presenter newPresenter() {
		return new CheckBoxChannelPresenter();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The listener is set on every bind, so a tile reports to the current listener whatever
		// position it is bound to.
		super.onBindViewHolder(holder, position);
		CheckBoxChannelItemView itemView = (CheckBoxChannelItemView) holder.mHolder.view;
		itemView.setOnItemCheckedListener(mOnItemCheckedListener);
	}

	public interface OnItemCheckedListener {
		void onItemChecked(boolean checked, View view);
	}

	public void setOnItemCheckedListener(OnItemCheckedListener onItemCheckedListener) {
		mOnItemCheckedListener = onItemCheckedListener;
	}

	public int getCheckedItemCount() {
		int count = 0;

		// Counts items whose isChecked flag is set; the unchecked count is the remainder, so 5
		// items with 2 checked give 3 unchecked.
		for (int index = 0; index < mItems.size(); index++) {
			if (((ChannelItem) mItems.get(index)).isChecked) {
				count++;
			}
		}

		return count;
	}

	public int getUncheckedItemCount() {
		return mItems.size() - getCheckedItemCount();
	}
}
