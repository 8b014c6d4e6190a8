package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import tv.solvinia.mytvonline.favoriteeditor.BaseVerticalGridView;

/**
 * The channel list grid of the favourites editor. Made in code, it fills its container.
 */
public class ChannelGridView extends BaseVerticalGridView {
	public ChannelGridView(Context context) {
		this(context, null);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ChannelGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
