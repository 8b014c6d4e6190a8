/*
 * Supplies the grid adapter for the selected-languages list. Its presenter creates
 * DeleteLanguageItemView cells and leaves all binding to BasePresenter, so unlike the checkbox
 * adapter it sets no checked state and attaches no listener.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.adapter;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BasePresenter;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelGridAdapter;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view.DeleteLanguageItemView;

public class DeleteLanguageGridAdapter extends ChannelGridAdapter {
    @Override
    public Presenter newPresenter() {
        return new DeleteLanguagePresenter();
    }

    class DeleteLanguagePresenter extends BasePresenter {
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            DeleteLanguageItemView deleteLanguageItemView = new DeleteLanguageItemView(
                    parent.getContext());
            return new Presenter.ViewHolder(deleteLanguageItemView);
        }
    }
}
