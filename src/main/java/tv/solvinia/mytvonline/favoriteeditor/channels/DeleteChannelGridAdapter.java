/*
 * Grid adapter whose tiles come from DeleteChannelPresenter, so each channel is shown as a
 * DeleteChannelItemView.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import androidx.leanback.widget.Presenter;

public class DeleteChannelGridAdapter extends ChannelGridAdapter {

	@Override
	public Presenter newPresenter() {
		return new DeleteChannelPresenter();
	}
}
