/*
 * Channel tile for reordering: when bound, the item's showMoveImage flag picks between a
 * highlighted move look and the normal look, and callers can also switch the look or the name's
 * ellipsis directly.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import tv.solvinia.mytvonline.real.R;

public class MoveChannelItemView extends ChannelItemView {

	private ImageView mMoveImage;

	public MoveChannelItemView(Context context) {
		super(context);
	}

	public MoveChannelItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoveChannelItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void init(View root) {
		super.init(root);

		mMoveImage = root.findViewById(R.id.image_view_move);
	}

	@Override
	public void setItem(Object item) {
		super.setItem(item);
		if (((ChannelItem) item).showMoveImage) {
			enableMoveMode();
		} else {
			disableMoveMode();
		}
	}

	@Override
	public void onClick(View view) {

	}

	/**
	 * Highlighted state: focus-style rounded background, 10 percent larger, name cut with an end
	 * ellipsis instead of scrolling, and the move icon shown.
	 */
	public void enableMoveMode() {
		setBackground(getResources().getDrawable(R.drawable.shape_button_focus_round, null));
		setScaleX(1.1f);
		setScaleY(1.1f);
		mChannelName.setEllipsize(TextUtils.TruncateAt.END);
		showMoveImage(true);
	}

	/**
	 * Normal state: restores the list background and full scale, and also clears alpha and
	 * horizontal offset, which enableMoveMode leaves untouched; the name scrolls as a marquee
	 * again.
	 */
	public void disableMoveMode() {
		setBackground(getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
		setScaleX(1.0f);
		setScaleY(1.0f);
		setAlpha(1.0f);
		setTranslationX(0f);
		mChannelName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		showMoveImage(false);
	}

	public void setChannelNameEllipsize(TextUtils.TruncateAt where) {
		mChannelName.setEllipsize(where);
	}

	public void showMoveImage(boolean enable) {
		mMoveImage.setVisibility(enable ? VISIBLE : GONE);
	}
}
