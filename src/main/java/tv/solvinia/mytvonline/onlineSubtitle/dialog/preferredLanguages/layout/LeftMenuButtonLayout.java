/*
 * Sets up the side button panel of the preferred-language editor on top of BaseButtonsLayout.
 * initView widens the main layout to the parent's width and sets the preferred-language title. It
 * also labels the first button with the complete string and hides the other two, leaving a single
 * action.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import tv.solvinia.mytvonline.favoriteeditor.group.BaseButtonsLayout;
import tv.solvinia.mytvonline.real.R;

public class LeftMenuButtonLayout extends BaseButtonsLayout {

    public LeftMenuButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftMenuButtonLayout(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Relies on mTitleView and mButtonOne through mButtonThree from the base class being assigned
     * before this runs.
     */
    @Override
    public void initView() {
        RelativeLayout layout = findViewById(R.id.fav_edit_group_main_layout);
        // The widening step is skipped when the layout has no main view with that id.
        if (layout != null) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(params);
        }

        mTitleView.setTitleText(R.string.online_subtitle_preferred_language_title);

        mButtonOne.setText(getResources().getString(R.string.complete));
        mButtonTwo.setVisibility(View.GONE);
        mButtonThree.setVisibility(View.GONE);
    }
}
