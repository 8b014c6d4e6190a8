/*
 * Full-width details row presenter with its own layout, which lets callers show or hide an
 * attribution text view inside the row. A showAttribution call made before any row view exists is
 * kept in pendingAttributionVisibility and applied when createRowViewHolder next builds a row.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;

public class VodDetailsFullWidthDetailOverviewRowPresenter extends FullWidthDetailsOverviewRowPresenter {

    public VodDetailsFullWidthDetailOverviewRowPresenter(Presenter detailsPresenter,
                                                DetailsOverviewLogoPresenter logoPresenter) {
        super(detailsPresenter, logoPresenter);
    }

    /**
     * -1 means nothing is pending. Otherwise it holds a View visibility constant waiting for the
     * view to exist.
     */
    int pendingAttributionVisibility = -1;
    /**
     * Points at the attribution view of the most recently created row holder.
     */
    private TextView attributionTextView;

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        RowPresenter.ViewHolder holder = super.createRowViewHolder(parent);
        attributionTextView = (TextView) holder.view.findViewById(R.id.vod_details_not_endorsed);

        if(pendingAttributionVisibility != -1){
            attributionTextView.setVisibility(pendingAttributionVisibility);
            // Reset after use so that a later row is not given a stale visibility.
            pendingAttributionVisibility = -1;
        }
        return holder;
    }

    public void showAttribution(boolean visible){
        // Hiding uses INVISIBLE rather than GONE, so the text keeps its space in the layout.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if(attributionTextView != null){
            attributionTextView.setVisibility(visibility);
        }
        else {
            Clog.r("VodDetailsFullWidthDetailOverviewRowPresenter", "attribution pending shown cause by presenter does not ready");
            pendingAttributionVisibility = visibility;
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.presenter_vod_detail_fullwidth_detail_overview_row;
    }
}
