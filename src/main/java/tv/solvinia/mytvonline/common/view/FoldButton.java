/*
 * An icon button that shows its title text only while it has focus, with animated resizing of the
 * frame. The constructor inflates an inner LinearLayout, keeps references to the icon and title,
 * sets layout transitions on both levels, and registers the focus listener that drives title
 * visibility.
 */
package tv.solvinia.mytvonline.common.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class FoldButton extends FrameLayout {
    private static final String TAG = "FoldButton";

    private ImageView mIconImageView = null;
    private TextView mTitleTextView = null;

    public FoldButton(Context context, AttributeSet attr) {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the inflated LinearLayout's XML layout attributes are not applied.
        // addView gives it the FrameLayout default parameters instead.
        ViewGroup view = (LinearLayout)inflater.inflate(R.layout.button_fold, null);
        addView(view);
        mIconImageView = (ImageView)view.findViewById(R.id.fold_icon);
        mTitleTextView = (TextView)view.findViewById(R.id.fold_title);

        // FoldButton layout
        LayoutTransition transitioner = new LayoutTransition();
        // CHANGING animates this frame's bounds when the inner content grows or shrinks as the
        // title shows or hides.
        transitioner.enableTransitionType(LayoutTransition.CHANGING);
        setLayoutTransition(transitioner);

        // LinearLayout layout
        LayoutTransition layoutTransition = new LayoutTransition();
        // Only DISAPPEARING stays enabled inside the LinearLayout. The title therefore appears
        // instantly when focus arrives and animates out when focus leaves.
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

        view.setLayoutTransition(layoutTransition);
        // The listener field is already set here, because instance field initializers run before
        // the rest of the constructor body.
        setOnFocusChangeListener(mOnFocusChangeListener);
    }

    private void updateTitleVisibility(View view, boolean hasFocus) {
        int visibility = hasFocus ? VISIBLE : GONE;
        // Visibility is set only when it actually changes, so repeated focus events do not start
        // extra layout transitions.
        if (mTitleTextView.getVisibility() != visibility) {
            mTitleTextView.setVisibility(visibility);
        }
    }

    View.OnFocusChangeListener mOnFocusChangeListener =
            (view, hasFocus) -> {
                updateTitleVisibility(view, hasFocus);
            };

    public void setIconResource(int resId) {
        mIconImageView.setImageResource(resId);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void setTitle(int resId) {
        mTitleTextView.setText(resId);
    }
}
