package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.view.View;
import android.view.ViewGroup;

import tv.solvinia.mytvonline.favoriteeditor.ViewHolder;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelItem;
import tv.solvinia.mytvonline.favoriteeditor.channels.CheckBoxChannelGridAdapter;
import tv.solvinia.mytvonline.favoriteeditor.channels.CheckBoxChannelItemView;
import tv.solvinia.mytvonline.real.R;

/**
 * Checkbox channel grid for the search dialog. Each bind widens the item container to the
 * search-layout width dimension. checkAll and uncheckAll change check flags in bulk and redraw,
 * and they return how many items changed so SearchDialog can adjust its budget.
 */
public class SearchDialogChannelGridAdapter extends CheckBoxChannelGridAdapter {

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        CheckBoxChannelItemView checkBoxChannelItemView
                = (CheckBoxChannelItemView) viewHolder.mHolder.view;

        View container = checkBoxChannelItemView.getContainer();
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.width = container.getResources().getDimensionPixelOffset(
                R.dimen.fav_edit_search_dlg_edit_search_layout_width
        );
        container.setLayoutParams(layoutParams);
    }

    /**
     * Ticks only unticked items and stops once the count reaches the limit. Example: 5 unticked
     * items and a limit of 3 ticks the first three and returns 3. A limit of 0 or less ticks
     * nothing and returns 0.
     */
    int checkAll(int availableCheckCount) {
        int count = 0;
        for (int i = 0; i < mItems.size() && count < availableCheckCount; i++) {
            ChannelItem channelItem = (ChannelItem) mItems.get(i);
            if (!channelItem.isChecked) {
                channelItem.isChecked = true;

                ++count;
            }
        }

        notifyDataSetChanged();

        return count;
    }

    /**
     * Unticks every ticked item and returns how many there were, so an already empty selection
     * returns 0.
     */
    int uncheckAll() {
        int count = 0;
        for (int i = 0; i < mItems.size(); i++) {
            ChannelItem channelItem = (ChannelItem) mItems.get(i);
            if (channelItem.isChecked) {
                channelItem.isChecked = false;
                count++;
            }
        }
        notifyDataSetChanged();

        return count;
    }
}
