/*
 * Channel tile with a delete icon: the icon follows the item's showDelete flag when bound, then
 * follows focus, appearing while the tile is focused and hiding when focus leaves.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import tv.solvinia.mytvonline.real.R;

public class DeleteChannelItemView extends ChannelItemView {
	private ImageView mDeleteIcon;

	@Override
	public void onFocusChanged(View v, boolean hasFocus) {
		super.onFocusChanged(v, hasFocus);
		showDelete(hasFocus);
	}

	public DeleteChannelItemView(Context context) {
		this(context, null);
	}

	public DeleteChannelItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeleteChannelItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void init(View root) {
		super.init(root);

		mDeleteIcon = root.findViewById(R.id.image_view_channel_delete);
		setClickable(true);
	}

	@Override
	public void setItem(Object item) {
		super.setItem(item);
		// Resets alpha and horizontal offset so a reused tile starts fully opaque at its resting
		// place.
		setAlpha(1.0f);
		setTranslationX(0f);
		showDelete(((ChannelItem) item).showDelete);
		// Only the right padding of the name is changed, to a fixed dimension; the other paddings
		// are kept.
		mChannelName.setPadding(mChannelName.getPaddingLeft(), mChannelName.getPaddingTop(), getResources().getDimensionPixelOffset(R.dimen.fav_edit_ch_item_name_text_padding_right), mChannelName.getPaddingBottom());
	}

	public void showDelete(boolean enable) {
		mDeleteIcon.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * Clicks on this tile have no effect in this class.
	 */
	@Override
	public void onClick(View v) {

	}
}
