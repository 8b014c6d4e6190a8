/*
 * Auto-scrolls a text view vertically when its text is taller than the view, using a Scroller and
 * a Handler. A text change or becoming visible schedules the first pass two seconds later. Each
 * pass then polls every 300 ms and starts the next pass once it finishes or passes the text
 * height. This loops until the text fits, the view hides or it detaches, and each entry point
 * clears the handler queue first so only one chain runs.
 */
package tv.solvinia.mytvonline.live.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Scroller;
import android.widget.TextView;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

@SuppressLint("AppCompatCustomView")
public class DetailScrollingTextView extends TextView {
    private Scroller scroller;
    /**
     * Created during construction, so it binds to the looper of the thread that builds the view.
     */
    Handler handler = new Handler();

    public DetailScrollingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Clog.d("DetailScrollingTextView", "onAttachedToWindow");
        // Installs the scroller on attach. Detach only stops it, so reattaching installs the same
        // instance again.
        setScroller(scroller);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Clog.d("DetailScrollingTextView", "onDetachedFromWindow");
        handler.removeCallbacksAndMessages(null);
        scroller.forceFinished(true);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // Clears earlier timers first so only one scroll chain runs; scrolling starts 2 s after
        // the text changes. Text that fits stops any running scroll and returns to the top.
        if (isTextViewOverflow()) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScroll(true);
                }
            }, 2000);
        } else if (scroller != null) {
            handler.removeCallbacksAndMessages(null);
            scroller.forceFinished(true);
            scroller.startScroll(0,0,0,0);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reacts only to changes of this view or of the detail layout; other ancestors are
        // ignored.
        if(changedView.getId() != getId() && changedView.getId() != R.id.live_info_detail_layout) {
            return;
        }
        Clog.d("DetailScrollingTextView", "onVisibilityChanged - visibility : "+visibility);
        if (visibility == View.VISIBLE) {
            if (isTextViewOverflow()) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScroll(true);
                    }
                }, 2000);
            }

        } else{
            // Any state other than VISIBLE stops the chain and resets to the top.
            handler.removeCallbacksAndMessages(null);
            scroller.forceFinished(true);
            scroller.startScroll(0,0,0,0);
        }
    }

    private boolean isTextViewOverflow() {
        // Compares the full view height, padding included, with line height times line count. For
        // example, 5 lines of 40 px overflow a 180 px view, since 180 < 200.
        return getHeight() < (getLineHeight() * getLineCount());
    }

    // Scrolls the text upward and restarts from below the view once it has scrolled past.
    private void startScroll(boolean isZeroStart) {
        handler.removeCallbacksAndMessages(null);
        scroller.forceFinished(true);

        int paddingVertical = getHeight() - getPaddingBottom() - getPaddingTop();
        int lineHeight = getLineHeight();

        // This negative visible height becomes the start offset for later passes, so the text
        // re-enters from below the view.
        int amountOfParentVacantSpace = paddingVertical * -1;

        int distance = lineHeight * getLineCount();

        int distanceConsiderAlpha = paddingVertical + distance;
        int distanceConsiderSpeed = distanceConsiderAlpha;
        // The first pass starts at 0 and scrolls text plus visible height; later passes start at
        // the negative offset and add the visible height again. Example: visible 300 and text 500
        // give a first pass from 0 to 800, and later passes from -300 to 800, a delta of 1100.
        if (!isZeroStart) {
            distanceConsiderSpeed = distanceConsiderSpeed - amountOfParentVacantSpace;
        }
        // Duration depends only on text height, at 200 ms per pixel, so later passes cover more
        // pixels in the same time and move faster. For example, 500 px takes 100000 ms.
        int duration = (int) (distance * 200f);
        Log.d("DetailScrollingTextView", "startScroll - distance : "+distance+", distanceConsiderSpeed : "+distanceConsiderSpeed+", offset : "+amountOfParentVacantSpace+", duration : "+duration);

        scroller.startScroll(0, isZeroStart ? 0 : amountOfParentVacantSpace, 0, distanceConsiderSpeed, duration);

        invalidate();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Keeps polling while the scroll runs and has not passed the text height;
                // otherwise it starts the next pass from below.
                if (!scroller.isFinished() && scroller.getCurrY() <= distance) {
                    handler.postDelayed(this, 300);
                } else {
                    startScroll(false);
                }
            }
        }, 300);
    }
}
