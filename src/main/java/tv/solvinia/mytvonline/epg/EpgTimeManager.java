/*
 * Holds the EPG grid's visible time window and the focused time in one process-wide instance.
 * Callers set the window start, and the end is always that start plus VISIBLE_VIEW_DURATION; item
 * start times are tested against the window and measured from its start. The focus time is either
 * set directly or derived from a grid item. For an item, the item is clamped to the window and the
 * current time is used if it lies inside, otherwise the midpoint of the clamped span.
 */
package tv.solvinia.mytvonline.epg;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.view.EpgGridItemView;

public class EpgTimeManager {
    /**
     * Both formats fix Locale.US so that the logged digits and separators do not follow the device
     * locale.
     */
    public static final SimpleDateFormat DATE_FORMAT_NO_YEAR = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT_WITH_YEAR = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    // length of the visible part of the grid in milliseconds
    private static final long VISIBLE_VIEW_DURATION = 7892744L;

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static EpgTimeManager mInstance;

    private long mFocusTime = 0;
    private long mVisibleViewStartTime = 0;

    private EpgTimeManager() {
    }

    public static EpgTimeManager getInstance() {
        if (mInstance == null)
            mInstance = new EpgTimeManager();
        return mInstance;
    }


    public long getFocusTime() {
        return mFocusTime;
    }

    public void setFocusTime(long focusTime) {
        Clog.logRelease("EpgTimeManager", "setFocusTime : " + DATE_FORMAT_NO_YEAR.format(focusTime));
        mFocusTime = focusTime;
    }

    public long getVisibleViewStartTime() {
        return mVisibleViewStartTime;
    }

    public void setVisibleViewStartTime(long visibleViewStartTime) {
        mVisibleViewStartTime = visibleViewStartTime;
    }

    public long getVisibleViewEndTime() {
        return mVisibleViewStartTime + VISIBLE_VIEW_DURATION;
    }

    /**
     * Offset of an item's start from the window start, or 0 when outside; e.g. window start 1000,
     * item 1500 gives 500, and an item starting exactly at 1000 also gives 0.
     */
    public long getVisibleTime(long itemStartTime) {
        if (isTimeInVisibleView(itemStartTime))
            return itemStartTime - mVisibleViewStartTime;
        else
            return 0;
    }

    /**
     * Both bounds are exclusive, so a delta of 0 or exactly VISIBLE_VIEW_DURATION counts as
     * outside the window.
     */
    public boolean isTimeInVisibleView(long itemStartTime) {
        long delta = itemStartTime - mVisibleViewStartTime;
        return ((delta > 0) && (delta < VISIBLE_VIEW_DURATION));
    }

    public void setFocusTime(EpgGridItemView epgGridItemView) {
        long now = 0;
        if (epgGridItemView != null) {
            now = System.currentTimeMillis();

            // The item is clamped to the window; e.g. window from 1000, item 500..1500 with now
            // 2000 gives span 1000..1500, now is outside, so focus becomes 1250.
            long startTime = (epgGridItemView.getStartTime() < getVisibleViewStartTime() ? getVisibleViewStartTime() : epgGridItemView.getStartTime());
            long endTime = (epgGridItemView.getEndTime() > getVisibleViewEndTime() ? getVisibleViewEndTime() : epgGridItemView.getEndTime());

            if ((now < startTime) || (now > endTime))
                now = startTime + ((endTime - startTime) / 2);
        }
        
        // A null item leaves now at 0, so the previous focus time is kept and only the failure is
        // logged.
        if (now > 0)
            mFocusTime = now;
        else
            Clog.logRelease("EpgTimeManager", "setFocusTime - can not found focus time");
        
        Clog.logRelease("EpgTimeManager", "setFocusTime : " + DATE_FORMAT_NO_YEAR.format(mFocusTime));
    }
}
