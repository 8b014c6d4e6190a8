package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BasePresenter;

/**
 * Creates each grid row as a new GroupSelectDialogItemView in the parent's context, wrapped in a
 * Presenter.ViewHolder. Binding the group into the row is left to BasePresenter.
 */
public class GroupSelectDialogPresenter extends BasePresenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        GroupSelectDialogItemView itemView = new GroupSelectDialogItemView(context);
        return new Presenter.ViewHolder(itemView);
    }
}
