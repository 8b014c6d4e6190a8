/*
 * Fills the title and buttons inherited from BaseButtonsLayout with resource strings and an icon.
 * The title gets add_channels, the second button gets a search icon and text, and the third button
 * gets only text. The first button is left as the base class leaves it.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import android.content.Context;
import android.util.AttributeSet;

import tv.solvinia.mytvonline.favoriteeditor.group.BaseButtonsLayout;
import tv.solvinia.mytvonline.real.R;

public class GroupButtonsLayout extends BaseButtonsLayout {

    public GroupButtonsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupButtonsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initView() {
        mTitleView.setTitleText(getResources().getString(R.string.add_channels));

        // Only the second button gets an image, and setImage also makes its image view visible.
        mButtonTwo.setImage(getResources().getDrawable(R.drawable.ic_search_favorite_editor,null));
        mButtonTwo.setText(getResources().getString(R.string.search_channels));
        mButtonThree.setText(getResources().getString(R.string.complete));
    }
}
