/*
 * Draws text with a black outline and clears its text whenever the view itself is hidden, unless
 * maintainText(true) was set.
 */
package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class OutlineTextView extends TextView {
    private static final String TAG = OutlineTextView.class.getSimpleName();


    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onDraw(Canvas canvas) {


        // Saved before the first pass because setTextColor below replaces it. The second pass
        // restores it with fill style and zero stroke width, so the fill draws over the five-pixel
        // black stroke.
        final int textColor = getTextColors().getDefaultColor();
        // Draw a black outline first, then the text itself on top.
        setTextColor(Color.BLACK);
        getPaint().setStrokeWidth(5);
        getPaint().setStyle(Paint.Style.STROKE);
        super.onDraw(canvas);
        setTextColor(textColor);
        getPaint().setStrokeWidth(0);
        getPaint().setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only changes to this view's own visibility count, not changes to an ancestor's; clearing
        // applies to both INVISIBLE and GONE.
        if(changedView != null && changedView.equals(this) && !maintain ) {
            if (visibility == View.INVISIBLE || visibility == View.GONE) {
                setText(null);
            }
        }
    }

    boolean maintain = false;
    public void maintainText(boolean maintain) {
        this.maintain = maintain;
    }

    /**
     * Maps the three View visibility constants to their names and returns UNKNOWN for any other
     * value.
     */
    private static final String parseVisibilityToString(int visibility) {
        String strVisibility = "UNKNOWN";
        switch (visibility) {
            case View.VISIBLE:
                strVisibility = "VISIBLE";
                break;

            case View.INVISIBLE:
                strVisibility = "INVISIBLE";
                break;

            case View.GONE:
                strVisibility = "GONE";
                break;
        }
        return strVisibility;
    }
}
