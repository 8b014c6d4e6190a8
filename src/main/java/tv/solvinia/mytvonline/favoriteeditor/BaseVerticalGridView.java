/*
 * Vertical grid that keeps focus inside itself for left and right moves and for upward moves past
 * the top, reporting the direction to a listener instead, and offers clamped relative selection.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.leanback.widget.VerticalGridView;

public class BaseVerticalGridView extends VerticalGridView {

    protected OnFocusSearchListener mOnFocusSearchListener;

    public BaseVerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View view = super.focusSearch(focused, direction);

        // Up is blocked only when the search finds nothing or returns the focused view itself;
        // left and right are always blocked, even between columns. Returning null keeps focus in
        // place.
        if(
                (View.FOCUS_UP == direction && (view == null || focused == view)) ||
                        View.FOCUS_LEFT == direction ||
                        View.FOCUS_RIGHT == direction)  {

            if (mOnFocusSearchListener != null) {
                mOnFocusSearchListener.onFocusSearch(direction);
            }

            return null;
        }

        return view;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        mOnFocusSearchListener = listener;
    }

    public void changeSelectedPosition(int increaseDecreasePosition) {
        // Clamps to the adapter's range: from position 8 with 10 items, +5 gives 9; from position
        // 2, -5 gives 0.
        int newPos = getSelectedPosition() + increaseDecreasePosition;

        if (newPos < 0) {
            newPos = 0;
        } else if(newPos > getAdapter().getItemCount() - 1) {
            newPos = getAdapter().getItemCount() - 1;
        }

        setSelectedPosition(newPos);
    }

}
