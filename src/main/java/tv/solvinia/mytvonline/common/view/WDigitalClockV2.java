package tv.solvinia.mytvonline.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * Clock text that follows the current time; without a format it shows the time in the system's
 * 12/24-hour style.
 */
public class WDigitalClockV2 extends TextClock {

    public WDigitalClockV2(Context context) {
        super(context);
    }

    public WDigitalClockV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A date pattern such as "EEE d, H:mm", used whatever the 12/24-hour setting.
     */
    public void setFormat(String format) {
        setFormat12Hour(format);
        setFormat24Hour(format);
    }
}
