/*
 * Presenter that creates a fresh MoveChannelItemView for each view holder, built with the parent's
 * context and wrapped in a plain Presenter.ViewHolder.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BasePresenter;

public class MoveChannelPresenter extends BasePresenter {
	@Override
	public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
		MoveChannelItemView itemView = new MoveChannelItemView(parent.getContext());
		return new Presenter.ViewHolder(itemView);
	}
}
