package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.content.Context;
import android.util.AttributeSet;

import tv.solvinia.mytvonline.favoriteeditor.group.BaseButtonsLayout;
import tv.solvinia.mytvonline.real.R;

/**
 * Button panel for the search dialog. initView sets the title to "search" and labels the three
 * inherited buttons select all, clear all and confirm. SearchDialog attaches its actions to
 * buttons one, two and three in that order.
 */
public class SearchButtonsLayout extends BaseButtonsLayout {

    public SearchButtonsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchButtonsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initView() {
        mTitleView.setTitleText(getResources().getString(R.string.search));

        mButtonOne.setText(getResources().getString(R.string.select_all));
        mButtonTwo.setText(getResources().getString(R.string.clear_all));
        mButtonThree.setText(getResources().getString(R.string.confirm));
    }

}
