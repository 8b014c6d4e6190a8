/*
 * Composes a focusable menu button from an inflated layout with an icon container, an icon, a text
 * label and an overlay that shows while disabled. buildLayout runs from every constructor and
 * registers an internal focus listener. That listener marks the icon container selected, shows the
 * label only while focused, and then forwards the event to an optional external listener. Clicks
 * go to the listener given to setOnClickListener, and performClick also clicks the icon container
 * first so the container's own click handling runs too.
 */
package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

public class MenuIconButton extends RelativeLayout {
    private FrameLayout mIconContainer;
    private RelativeLayout mDisableContainer;
    private ImageView mIconView;
    private TextView mTextView;

    /**
     * Receives focus changes after the internal handling. Outside code sets it through
     * setExternalFocusListener because this view's own focus listener slot holds
     * mFocusChangeListener.
     */
    private OnFocusChangeListener mExternalFocusListener;

    public MenuIconButton(Context context) {
        super(context);
        buildLayout();
    }

    public MenuIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public MenuIconButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout();
    }

    private void buildLayout() {

        setFocusable(true);
        setFocusableInTouchMode(true);


        setOnFocusChangeListener(mFocusChangeListener);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attachToRoot false, so the lookups go through layoutView, and the tree
        // becomes a child only at the addView call at the end.
        View layoutView = inflater.inflate(R.layout.menu_icon_button, this, false);
        mIconContainer = layoutView.findViewById(R.id.icon_container);
        mDisableContainer = layoutView.findViewById(R.id.disable_menu_bg);
        mIconView = layoutView.findViewById(R.id.menu_icon);



        mTextView = layoutView.findViewById(R.id.menu_text);
        mTextView.setText("");

        addView(layoutView);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public void setIcon(int resId) {
        mIconView.setImageResource(resId);
    }

    public void setIcon(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
    }

    public void setIconBackgroundColor(int color){
        mIconView.setBackgroundColor(color);
    }

    public void setIconBackground(Drawable drawable){
        mIconView.setBackground(drawable);
    }


    public void setText(String text) {
        mTextView.setText(text);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    // Size is given in pixels.
    public void setTextSize(int size) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable);
    }

    /**
     * Shows the disable overlay when disabled and removes it with GONE when enabled, before
     * passing the flag on to the base view.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if(enabled){
            mDisableContainer.setVisibility(View.GONE);
        } else {
            mDisableContainer.setVisibility(View.VISIBLE);
        }
        super.setEnabled(enabled);
    }

    /**
     * Each call replaces the icon container's click listener with one that only logs, so a click
     * that lands on the container itself does not reach l; l is registered on this view.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mIconContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Clog.r("MenuIcon", "mIconContainer onClick");
            }
        });
        super.setOnClickListener(l);
    }

    @Override
    public boolean performClick() {
        Clog.r("MenuIcon", "performClick");
        mIconContainer.performClick();
        return super.performClick();
    }

    /**
     * Runs before mExternalFocusListener, so the external listener sees the container selection
     * and label visibility already updated. The label uses GONE, so it gives up its layout space
     * when focus leaves.
     */
    private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
                    mIconContainer.setSelected(hasFocus);
                    if (hasFocus) {
                        mTextView.setVisibility(VISIBLE);
                    } else {
                        mTextView.setVisibility(GONE);
                    }
                    if (mExternalFocusListener != null) {
                        mExternalFocusListener.onFocusChange(v, hasFocus);
                    }
        }
    };

    public void setExternalFocusListener(OnFocusChangeListener externalFocusListener) {
        mExternalFocusListener = externalFocusListener;
    }
}
