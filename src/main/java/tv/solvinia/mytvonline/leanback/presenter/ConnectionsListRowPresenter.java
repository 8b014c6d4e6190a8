/*
 * A leanback list row presenter for the connections row that turns off shadows, the select dimming
 * effect and the child foreground, and reports that it uses no default list select effect.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public class ConnectionsListRowPresenter extends ListRowPresenter {

    public ConnectionsListRowPresenter() {
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        setKeepChildForeground(false);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
    }

    @Override
    public boolean isUsingDefaultListSelectEffect() {
        return false;
    }
}
