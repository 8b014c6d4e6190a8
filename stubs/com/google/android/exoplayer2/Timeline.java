// Stand-in for the forked ExoPlayer: the windows (items) of the playing media and their durations.
package com.google.android.exoplayer2;

public abstract class Timeline {

    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            throw new IndexOutOfBoundsException();
        }
    };

    public static final class Window {

        public long durationUs = C.TIME_UNSET;
        public boolean isSeekable;
        public boolean isDynamic;

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }

        public long getDurationUs() {
            return durationUs;
        }
    }

    /** The one period of a window here. */
    public static final class Period {

        public int windowIndex;
        public long durationUs = C.TIME_UNSET;

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }
    }

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    /**
     * Each window here is its own single period, sharing its index and duration; ExoPlayer
     * timelines list periods apart from windows, and one window may span several periods.
     */
    public final Period getPeriod(int periodIndex, Period period) {
        period.windowIndex = periodIndex;
        period.durationUs = getWindow(periodIndex, new Window()).durationUs;
        return period;
    }
}
