/*
 * A focusable menu button in which the inflated icon background takes focus and clicks, and the
 * label shows only while that background is focused. setOnClickListener and setEnabled forward to
 * that inner background, and setEnabled also swaps its drawable.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class LiveMenuButton extends FrameLayout {
    private FrameLayout mIconBackground;
    private TextView mTextView;

    public LiveMenuButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        View view =
                LayoutInflater.from(getContext()).inflate(R.layout.new_layout_live_menu_button, this, true);

        mIconBackground = view.findViewById(R.id.live_menu_button_image_background_layout);
        mTextView = view.findViewById(R.id.live_menu_button_text);

        // The label follows focus; INVISIBLE keeps its space, so the button does not resize as
        // focus moves.
        mIconBackground.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    mTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public LiveMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The listener goes on the inner background, the view that takes focus and key presses, not on
     * this frame.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mIconBackground.setOnClickListener(listener);
    }

    /**
     * Only the inner background's drawable changes here; super.setEnabled updates this frame's own
     * enabled flag, which View does not pass down to children.
     */
    @Override
    public void setEnabled(boolean status) {
        if (status) {
            mIconBackground.setBackground(getResources().getDrawable(R.drawable.selector_menu_icon_btn, null));
        } else {
            mIconBackground.setBackground(getResources().getDrawable(R.drawable.shape_menu_disable_bg, null));
        }

        super.setEnabled(status);
    }
}
