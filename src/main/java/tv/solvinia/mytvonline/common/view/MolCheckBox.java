/*
 * Implements a focusable checkbox as an image view whose drawable is picked from four vector icons
 * by checked state and a style type. Clicks toggle the checked flag through setChecked, which
 * redraws and notifies the checked listener; focus changes redraw and then notify the custom focus
 * listener. The style type lives in a static field, so setType on any instance changes which icons
 * every instance chooses on its next redraw.
 */
package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageView;

import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.real.R;

public class MolCheckBox extends AppCompatImageView
        implements View.OnClickListener, View.OnFocusChangeListener {

    private boolean mIsChecked;
    private CompoundButton.OnCheckedChangeListener mCheckChangeListener;

    // Holds the custom focus listener.
    private OnFocusChangeListener mCustomFocusChangeListener;

    /**
     * Shared by all instances. TYPE_AUTO, the default, picks icons by focus; the other types fix
     * the selected look regardless of focus.
     */
    private static int CURRENT_TYPE = 0;
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_SELECTED = 1;
    public static final int TYPE_UNSELECTED = 2;
    public static final int TYPE_CHECK_SELECTED = 3;

    public MolCheckBox(Context context) {
        super(context);

        buildMolCheckBox();
    }

    public MolCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        buildMolCheckBox();
    }

    public MolCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        buildMolCheckBox();
    }

    @Override
    public void onClick(View v) {
        setChecked(!mIsChecked);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        updateDrawable();

        if (mCustomFocusChangeListener != null) {
            mCustomFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * The given listener is ignored and this view always registers itself, so updateDrawable keeps
     * running on focus changes. Callers pass their own listener through
     * setCustomFocusChangeListener.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        super.setOnFocusChangeListener(this);
    }

    /**
     * Set OnFocusChangeListener.
     *
     * @param l The focus change listener to be notified when this view's focus changes.
     */
    public void setCustomFocusChangeListener(OnFocusChangeListener l) {
        mCustomFocusChangeListener = l;
    }

    private void buildMolCheckBox() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        mIsChecked = false;

        setOnClickListener(this);
        setOnFocusChangeListener(this);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        mCheckChangeListener = l;
    }

    public void setChecked(boolean checked) {
        mIsChecked = checked;

        updateDrawable();

        // The listener gets null as its CompoundButton argument, so it can rely only on the
        // boolean. It fires on every call, even when the value does not change.
        if (mCheckChangeListener != null) mCheckChangeListener.onCheckedChanged(null, mIsChecked);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Starts from the checked-unselected icon and overrides it per type. For example,
     * TYPE_UNSELECTED with mIsChecked true matches no inner branch and keeps that default, while
     * TYPE_AUTO on a focused unchecked box picks unchecked-selected.
     */
    public void updateDrawable() {
        int drawableId = R.drawable.ic_checkbox_checked_unselected;
        if (CURRENT_TYPE == TYPE_SELECTED) {
            if (!mIsChecked) {
                drawableId = R.drawable.ic_checkbox_unchecked_selected;
            } else {
                drawableId = R.drawable.ic_checkbox_checked_selected;
            }
        } else if (CURRENT_TYPE == TYPE_UNSELECTED) {
            if (!mIsChecked) {
                drawableId = R.drawable.ic_checkbox_unchecked_unselected;
            }
        } else if (CURRENT_TYPE == TYPE_CHECK_SELECTED) {
            if (mIsChecked) {
                drawableId = R.drawable.ic_checkbox_checked_selected;
            } else {
                drawableId = R.drawable.ic_checkbox_unchecked_unselected;
            }
        } else {
            if (hasFocus()) {
                if (mIsChecked) {
                    drawableId = R.drawable.ic_checkbox_checked_selected;
                } else {
                    drawableId = R.drawable.ic_checkbox_unchecked_selected;
                }
            } else {
                if (mIsChecked) {
                    drawableId = R.drawable.ic_checkbox_checked_unselected;
                } else {
                    drawableId = R.drawable.ic_checkbox_unchecked_unselected;
                }
            }
        }
        MolUtils.drawVectorToBitmapDrawable(this, drawableId);
    }

    public void setType(int type) {
        CURRENT_TYPE = type;
    }
}
