/*
 * Hosts the live info detail layout and tells one listener when it becomes GONE.
 * onVisibilityChanged also runs when an ancestor changes, so the callback can come from a parent
 * being hidden, not only this view.
 */
package tv.solvinia.mytvonline.live.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import tv.solvinia.mytvonline.real.R;

public class DetailLayout extends RelativeLayout {

    private OnVisibilityChangedListener onVisibilityChangedListener;


    /**
     * Passes style 0 directly instead of going through the three-argument constructor; both paths
     * inflate the same layout.
     */
    public DetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    public DetailLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.new_layout_live_info_detail, this, true);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (onVisibilityChangedListener != null) {
            // Only GONE triggers the callback; INVISIBLE and VISIBLE are ignored.
            switch (visibility) {
                case View.GONE:
                    onVisibilityChangedListener.onDetailLayoutGone();
                    break;
            }
        }
    }

    void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.onVisibilityChangedListener = listener;
    }

    public interface OnVisibilityChangedListener {
        void onDetailLayoutGone();
    }
}
