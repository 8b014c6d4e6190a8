/*
 * A bar of three navigation hints (channels, actions and EPG), each given a label and arrow icon
 * when built. It asks for focus when its bar layout becomes visible and lets callers hide just the
 * EPG hint.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.solvinia.mytvonline.real.R;

public class LiveNavigationButtonLayout extends FrameLayout {

    LiveNavigationButton mEpgButton;

    public LiveNavigationButtonLayout(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public LiveNavigationButtonLayout(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.new_layout_live_navigation_button_bar, this, true);

        LiveNavigationButton buttonUp = view.findViewById(R.id.live_navigation_button_layout_channels);
        LiveNavigationButton buttonLong = view.findViewById(R.id.live_navigation_button_layout_actions);
        mEpgButton = view.findViewById(R.id.live_navigation_button_layout_epg);

        buttonUp.setText(context.getString(R.string.channels));
        buttonUp.setImage(R.drawable.new_ic_arrow_left);
        buttonLong.setText(context.getString(R.string.actions));
        buttonLong.setImage(R.drawable.new_ic_arrow_down);
        mEpgButton.setText(context.getString(R.string.epg));
        mEpgButton.setImage(R.drawable.new_ic_arrow_right);
    }

    /**
     * Called when this view or any ancestor changes visibility; focus is requested only when the
     * changed view has the bar-layout id and has just become visible. Hiding does nothing.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == VISIBLE) {
            if (changedView.getId() == R.id.live_navigation_button_bar_layout) {
                requestFocus();
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden EPG hint takes up no space in the bar.
     */
    public void showNavigationEpgButton(boolean status) {
        mEpgButton.setVisibility(status ? VISIBLE : GONE);
    }
}
