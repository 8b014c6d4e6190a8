/*
 * Leanback presenter whose only own step is making a new CheckBoxChannelItemView for each holder;
 * everything else comes from BasePresenter.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BasePresenter;

public class CheckBoxChannelPresenter extends BasePresenter {
	@Override
	public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
		CheckBoxChannelItemView itemView = new CheckBoxChannelItemView(parent.getContext());
		return new Presenter.ViewHolder(itemView);
	}
}
