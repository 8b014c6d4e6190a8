/*
 * A hint button that pairs a label with an icon, inflating the layout given by getLayoutId and
 * exposing package-private setters for the text and image.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class LiveNavigationButton extends RelativeLayout {

    private TextView mTextView;
    private ImageView mImageView;

    public LiveNavigationButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveNavigationButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // getLayoutId runs inside the constructor, so a subclass override runs before the
        // subclass's own fields are set and must not depend on them.
        View view = LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        mTextView = view.findViewById(R.id.live_navigation_button_text_view);
        mImageView = view.findViewById(R.id.live_navigation_button_image_view);
    }

    int getLayoutId() {
        return R.layout.new_layout_live_navigation_button;
    }

    void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * id must be a drawable resource; it is loaded with no theme.
     */
    void setImage(int id) {
        mImageView.setImageDrawable(getResources().getDrawable(id, null));
    }
}
