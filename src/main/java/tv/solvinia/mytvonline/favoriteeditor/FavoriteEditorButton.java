/*
 * Compound button that inflates its own image-and-text layout and acts as a single focusable,
 * clickable view with a selector background. Callers fill it through setImage and setText, and
 * getLayout exposes the inner container. The three child views are looked up once in the
 * constructor, so every setter relies on that constructor having run.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class FavoriteEditorButton extends RelativeLayout {

    private RelativeLayout mLayout;
    private ImageView mImageView;
    private TextView mTextView;

    public FavoriteEditorButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteEditorButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the freshly attached children.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_button, this, true);

        // Being focusable in touch mode as well as clickable lets the whole compound view take
        // D-pad focus and clicks, rather than its children.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setBackground(getResources()
                .getDrawable(R.drawable.selector_portal_button_bg, null));

        mLayout = v.findViewById(R.id.favorite_editor_button_layout);
        mImageView = v.findViewById(R.id.favorite_editor_button_image);
        mTextView = v.findViewById(R.id.favorite_editor_button_text);
    }

    public RelativeLayout getLayout() {
        return mLayout;
    }

    /**
     * The image view is made visible first, so any call shows it, even one that passes a null
     * drawable.
     */
    public void setImage(Drawable d) {
        mImageView.setVisibility(VISIBLE);
        mImageView.setImageDrawable(d);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }
}
