package tv.solvinia.mytvonline.favoriteeditor.group;

import android.content.Context;
import android.util.AttributeSet;

import tv.solvinia.mytvonline.favoriteeditor.BaseVerticalGridView;

/**
 * The favourite group list grid of the favourites editor and the group choice dialog.
 */
public class GroupGridView extends BaseVerticalGridView {
	public GroupGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
