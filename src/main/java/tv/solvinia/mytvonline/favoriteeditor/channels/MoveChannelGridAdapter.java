/*
 * Grid adapter whose tiles come from MoveChannelPresenter, so each channel is shown as a
 * MoveChannelItemView.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import androidx.leanback.widget.Presenter;

public class MoveChannelGridAdapter extends ChannelGridAdapter {

	public MoveChannelGridAdapter() {

	}

	@Override
	public Presenter newPresenter() {
		return new MoveChannelPresenter();
	}
}
