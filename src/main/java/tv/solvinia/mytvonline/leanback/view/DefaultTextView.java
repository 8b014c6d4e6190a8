/*
 * Wraps the default_text_view layout, an icon, a text view and a spacer, into one view and exposes
 * the text view and spacer. Each constructor inflates the layout into itself, so the references
 * exist as soon as construction ends.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class DefaultTextView extends RelativeLayout {

    private ImageView mIcon;
    private TextView mTextView;
    private View     mView;

    public DefaultTextView(Context context) {
        super(context);
        initView(context);
    }

    public DefaultTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DefaultTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the layout's children join this view and inflate returns this
        // view itself, so the lookups below search this view's own tree.
        View view = inflater.inflate(R.layout.default_text_view, this);

        mIcon = view.findViewById(R.id.icon);
        mTextView = view.findViewById(R.id.textview);
        mView = view.findViewById(R.id.space);
    }

    public TextView getTextView() {
        return mTextView;
    }

    public View getSpaceView() {
        return mView;
    }
}
