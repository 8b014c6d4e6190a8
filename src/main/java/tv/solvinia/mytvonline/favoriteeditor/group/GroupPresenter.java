/*
 * Creates each grid cell as a new GroupItemView, built with the parent's context and wrapped in a
 * plain ViewHolder.
 */
package tv.solvinia.mytvonline.favoriteeditor.group;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BasePresenter;

public class GroupPresenter extends BasePresenter {
    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        GroupItemView groupItemView = new GroupItemView(parent.getContext());
        return new Presenter.ViewHolder(groupItemView);
    }
}
