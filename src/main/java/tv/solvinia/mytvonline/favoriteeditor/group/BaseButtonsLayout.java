/*
 * Frame view that inflates a title view and a container of three editor buttons into itself, binds
 * them to protected fields, and then lets a subclass configure them through initView. Outside code
 * attaches a click handler to each button, a title event listener and an OnFocusSearchListener.
 * Every D-pad focus move out of this view passes through focusSearch, which can stop the move
 * before the normal search runs.
 */
package tv.solvinia.mytvonline.favoriteeditor.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.favoriteeditor.FavoriteEditorButton;
import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.real.R;

public abstract class BaseButtonsLayout extends FrameLayout {

    /**
     * Optional hook consulted by focusSearch; when it returns true for a direction, focus stays
     * where it is. While it is null, no veto is applied.
     */
    protected OnFocusSearchListener mOnFocusSearchListener;

    protected CommonTitleView mTitleView;
    protected LinearLayout mLinearLayoutButtons;

    protected FavoriteEditorButton mButtonOne;
    protected FavoriteEditorButton mButtonTwo;
    protected FavoriteEditorButton mButtonThree;

    public BaseButtonsLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseButtonsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_group_buttons, this, true);

        mTitleView = view.findViewById(R.id.add_channels_button_title_view);

        mLinearLayoutButtons = view.findViewById(R.id.add_channels_button_container);

        mButtonOne = view.findViewById(R.id.add_channels_button_one);
        mButtonTwo = view.findViewById(R.id.add_channels_button_two);
        mButtonThree = view.findViewById(R.id.add_channels_button_three);

        // Runs last so the subclass can use every bound field. It is called from within the
        // superclass constructor, so the subclass's own field initializers have not run yet when
        // initView executes.
        initView();
    }

    public abstract void initView();

    /**
     * Returning null keeps focus in place. The checks run in order: left is always blocked, down
     * from the third button is blocked, and then the listener may veto any other direction. Only
     * when none of these applies does the default search run.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        if (direction == View.FOCUS_LEFT){
            return null;
        }

        if (focused.getId() == mButtonThree.getId() && direction == View.FOCUS_DOWN) {
            return null;
        }

        if (mOnFocusSearchListener != null) {
            if (mOnFocusSearchListener.onFocusSearch(direction)) {
                return null;
            }
        }

        return super.focusSearch(focused, direction);
    }

    /**
     * Asks the button container, not a particular button, to take focus.
     */
    public void requestFocusToGroupButtonLayout() {
        mLinearLayoutButtons.requestFocus();
    }

    public void setButtonOneText(String text) {
        mButtonOne.setText(text);
    }

    public void setTitleEventListener(CommonTitleView.ITitleEventListener listener) {
        mTitleView.setTitleEventListener(listener);
    }

    public void setOnClickListenerButtonOne(OnClickListener listener) {
        mButtonOne.setOnClickListener(listener);
    }

    public void setOnClickListenerButtonTwo(OnClickListener listener) {
        mButtonTwo.setOnClickListener(listener);
    }

    public void setOnClickListenerButtonThree(OnClickListener listener) {
        mButtonThree.setOnClickListener(listener);
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        mOnFocusSearchListener = listener;
    }

}
