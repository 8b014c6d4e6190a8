/*
 * Reads EPG grid dimensions from resources and derives the time-to-pixel RATE that grid cells use.
 * The constructor publishes itself through a static field. getInstance therefore returns null
 * until one is built, and afterwards it returns the most recently constructed instance.
 */
package tv.solvinia.mytvonline.epg.view;

import android.content.Context;

import tv.solvinia.mytvonline.real.R;

public final class EpgGridItemViewMargin {

    private static EpgGridItemViewMargin epgGridItemViewMargin;

    public final int MARGIN_EPG_ITEM_ONE_SIDE;
    public final int MARGIN_EPG_ITEM_BOTH_SIDE;
    public final int PADDING_EPG_ITEM;
    public final int TIME_LENGTH_WIDTH;
    public final int ADD_TIME_WIDTH;
    public final long GRID_TIME_LENGTH;
    public final float RATE;

    public static EpgGridItemViewMargin getInstance() {
        return epgGridItemViewMargin;
    }

    public EpgGridItemViewMargin(Context context) {
        epgGridItemViewMargin = this;

        MARGIN_EPG_ITEM_ONE_SIDE = (int) context.getResources().getDimension(R.dimen.epg_presenter_margin);
        MARGIN_EPG_ITEM_BOTH_SIDE = MARGIN_EPG_ITEM_ONE_SIDE * 2;
        PADDING_EPG_ITEM = MARGIN_EPG_ITEM_ONE_SIDE * 6;

        // Two hours span TIME_LENGTH_WIDTH pixels, and GRID_TIME_LENGTH extends that by
        // ADD_TIME_WIDTH at the same ms-per-pixel. For example, 720 and 180 px give 7,200,000 /
        // 720 × 180 + 7,200,000 = 9,000,000 ms.
        TIME_LENGTH_WIDTH = (int) context.getResources().getDimension(R.dimen.epg_presenter_time_len);
        ADD_TIME_WIDTH = (int) context.getResources().getDimension(R.dimen.epg_presenter_add_time_len);
        // 2 hours setting
        GRID_TIME_LENGTH = (2 * 60 * 60 * 1000L) / TIME_LENGTH_WIDTH * ADD_TIME_WIDTH
                + ((2 * 60 * 60 * 1000L));

        RATE = getRate(context);
    }

    /**
     * Recomputes the row width and GRID_TIME_LENGTH from pixel offsets and divides them, giving
     * pixels per millisecond: 900 / 9,000,000 = 0.0001 with the widths above. The inner long
     * division truncates before the final float division.
     */
    private float getRate(Context context) {
        float value;

        int base = context.getResources().getDimensionPixelOffset(R.dimen.epg_presenter_time_len)
                + context.getResources().getDimensionPixelOffset(R.dimen.epg_presenter_add_time_len);
        float sum = (((2 * 60 * 60 * 1000L)) / context.getResources().getDimensionPixelOffset(R.dimen.epg_presenter_time_len)
                * context.getResources().getDimensionPixelOffset(R.dimen.epg_presenter_add_time_len)) + ((2 * 60 * 60 * 1000L));
        value = base / sum;

        return value;
    }
}
