/*
 * Supplies the grid adapter for the supported-languages list, where each cell has a checkbox. Its
 * presenter builds a CheckBoxLanguageItemView for every cell and sets the box from the item's
 * isChecked flag. After the base bind, the adapter hands its one stored check listener to each
 * bound view. A listener set later reaches only views bound after that point.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BasePresenter;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelGridAdapter;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.data.LanguageItem;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view.CheckBoxLanguageItemView;

public class CheckBoxLanguageGridAdapter extends ChannelGridAdapter {

    /**
     * Shared by every cell. It is pushed into each view on bind, so it may be null until
     * setOnItemCheckedListener is called.
     */
    private OnItemCheckedListener mOnItemCheckedListener;

    public interface OnItemCheckedListener {
        public void onItemChecked(boolean isChecked, View view);
    }

    @Override
    public Presenter newPresenter() {
        return new CheckBoxLanguagePresenter();
    }

    @Override
    public void onBindViewHolder(tv.solvinia.mytvonline.favoriteeditor.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ((CheckBoxLanguageItemView) holder.mHolder.view)
                .setOnItemCheckedListener(mOnItemCheckedListener);
    }

    public void setOnItemCheckedListener(OnItemCheckedListener listener) {
        mOnItemCheckedListener = listener;
    }

    class CheckBoxLanguagePresenter extends BasePresenter {
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            CheckBoxLanguageItemView checkBoxLanguageItemView = new CheckBoxLanguageItemView(
                    parent.getContext());
            return new Presenter.ViewHolder(checkBoxLanguageItemView);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item);
            ((CheckBoxLanguageItemView) viewHolder.view).setChecked(((LanguageItem) item).isChecked);
        }
    }
}
