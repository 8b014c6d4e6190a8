package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The current date as text, in the pattern given to setFormat (for example "EEE, MMM dd").
 */
public class WDate extends WDigitalClockV2 {

    public WDate(Context context) {
        super(context);
    }

    public WDate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
