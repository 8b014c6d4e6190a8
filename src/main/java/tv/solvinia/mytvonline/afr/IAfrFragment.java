/*
 * Fragments expose their AFR status and frame-rate badge views through this.
 */
package tv.solvinia.mytvonline.afr;

import android.widget.ImageView;

public interface IAfrFragment {
    ImageView getAfrIconView();

    ImageView getAfrFrameRateIconView();
}
