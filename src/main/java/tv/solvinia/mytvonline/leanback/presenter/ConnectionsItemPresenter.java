/*
 * Binds a server entry to a connection card in a leanback row, with its name, a connection status
 * taken from ConnectionsManager by server id, and an expiry line. The card made here passes its
 * selected state on to its URL and background views. Binding branches on the server type: DVB_T2
 * hides the URL and expiry views and stops, portal and playlist hide and clear the URL, and the
 * expiry text comes from the server's expiry string, with an icon and wider left padding when it
 * counts as expired.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import java.text.SimpleDateFormat;
import java.util.Date;

import tv.solvinia.formulerlib.model.MolServerInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.view.ConnectionsItemCardView;
import tv.solvinia.mytvonline.real.R;

public class ConnectionsItemPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The anonymous subclass passes selection on to the URL and background children, so their
        // selected-state drawables follow the card's own focus selection.
        ConnectionsItemCardView cardView = new ConnectionsItemCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                getUrlView().setSelected(selected);
                getBgView().setSelected(selected);
            }
        };
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // A null item leaves the recycled card showing whatever it was last bound to.
        if (item == null)
            return;

        Resources r = viewHolder.view.getResources();
        ConnectionsItemCardView v = (ConnectionsItemCardView)viewHolder.view;
        MolServerInfo info = (MolServerInfo)item;

        info.getUrl();

        // The status is looked up by server id on each bind, so a rebind is needed for the card to
        // reflect a changed connection.
        boolean isConnected = ConnectionsManager.getInstance().isConnectedServer(info.getId());
        String statusText = (isConnected) ? r.getString(R.string.connected) : r.getString(R.string.disconnected);
        v.getTitleView().setText(info.getName());
        v.getConnectStatusView().setTextColor(r.getColor((isConnected) ? R.color.connections_connected_color : R.color.connections_disconnected_color, null));
        v.getConnectStatusView().setText(statusText);
        // The disconnected text and colour are still set, but the status view is only visible
        // while connected.
        v.getConnectStatusView().setVisibility((isConnected) ? View.VISIBLE : View.GONE);
        // Types other than portal and playlist keep the URL view as it is; of these, only DVB_T2
        // stops here, and the rest go on to the expiry logic.
        if (info.getType() != MolServerInfo.TYPE_PORTAL && info.getType() != MolServerInfo.TYPE_PLAYLIST) {
            // type 2 shows no url and no expire info
            if (info.getType() == MolServerInfo.TYPE_DVB_T2) {
                v.getUrlView().setVisibility(View.INVISIBLE);
                v.getExpireIconView().setVisibility(View.INVISIBLE);
                v.getExprieTextView().setVisibility(View.INVISIBLE);
                return;
            }
        } else {
            // Portal and playlist cards hide the URL and clear its text, so a recycled card shows
            // no stale address.
            v.getUrlView().setVisibility(View.INVISIBLE);
            v.getUrlView().setText("");
        }
        // The expired icon starts hidden; only the expired branches below make it visible again.
        v.getExpireIconView().setVisibility(View.GONE);

        String expireDate = info.getExpiredTime();
        Clog.r("ConnectionsItemPresenter", "onBindViewHolder expireDate = " + expireDate);
        // The current top, right and bottom paddings are kept so that each branch changes only the
        // left padding.
        int defaultPaddingTop = v.getExprieTextView().getPaddingTop();
        int defaultPaddingRight = v.getExprieTextView().getPaddingRight();
        int defaultPaddingBottom = v.getExprieTextView().getPaddingBottom();
        // A missing expiry string shows as "<expire label>: <unknown>", with no icon and the
        // no-icon left padding.
        if (TextUtils.isEmpty(expireDate)) {
            String unknown = r.getString(R.string.unknown);
            expireDate = r.getString(R.string.connections_expire_date) + ": " + unknown;
            int noIconPadding = r.getDimensionPixelSize(R.dimen.connections_item_expire_title_padding_no_icon_left);
            v.getExprieTextView().setPadding(noIconPadding, defaultPaddingTop, defaultPaddingRight, defaultPaddingBottom);
        } else {
            // If the server string already contains the localized expired word, it is shown
            // unchanged, with the icon and the icon padding.
            if (expireDate.contains(r.getString(R.string.connections_expired))) {
                int leftPaddingDp = r.getDimensionPixelSize(R.dimen.connections_item_expire_title_padding_icon_left);
                v.getExprieTextView().setPadding(leftPaddingDp, defaultPaddingTop, defaultPaddingRight, defaultPaddingBottom);
                v.getExpireIconView().setVisibility(View.VISIBLE);
            } else {
                // These start values are overwritten after the try block, so they only document
                // the not-expired case.
                int leftPadding = r.getDimensionPixelSize(R.dimen.connections_item_expire_title_padding_no_icon_left);
                String text = r.getString(R.string.connections_expire_date);
                boolean isExpired = false;
                try {
                    // the expire date counts as valid through the whole day
                    long expireTime = (new Date(expireDate)).getTime() + 86400000L;
                    long currentTime = System.currentTimeMillis();
                    isExpired = currentTime > expireTime;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                    Clog.r("ConnectionsItemPresenter", "expired Date: " + sdf.format(new Date(expireDate)) + " -> " + sdf.format(new Date(expireTime)) + " current Date: " + sdf.format(new Date(currentTime)) + " / compare result: " + isExpired);
                } catch (IllegalArgumentException e) {
                    // On a parse failure the card falls back to the not-expired label followed by
                    // the raw string.
                    Clog.e("ConnectionsItemPresenter", expireDate + " not supported: " + e.getMessage());
                }
                // Example: a date parsed as the start of a day, checked more than a day later,
                // gives the expired label, the icon, and the icon padding.
                text = isExpired ? r.getString(R.string.connections_expired) : r.getString(R.string.connections_expire_date);
                int visibility = isExpired ? View.VISIBLE : View.GONE;
                leftPadding = isExpired ? r.getDimensionPixelSize(R.dimen.connections_item_expire_title_padding_icon_left) : r.getDimensionPixelSize(R.dimen.connections_item_expire_title_padding_no_icon_left);
                // The displayed text becomes "<label>: <original expiry string>"; the date is
                // never reformatted for display.
                expireDate = text + ": " + expireDate;
                v.getExprieTextView().setPadding(leftPadding, defaultPaddingTop, defaultPaddingRight, defaultPaddingBottom);
                v.getExpireIconView().setVisibility(visibility);
            }
        }

        // The expiry view is always made visible here, but only portal cards get the computed
        // text.
        v.getExprieTextView().setVisibility(View.VISIBLE);
        // Playlist cards get an empty expiry text, while other non-DVB_T2 types keep whatever text
        // the view already held.
        if (info.getType() == MolServerInfo.TYPE_PORTAL) {
            v.getExprieTextView().setText(expireDate);
        } else if (info.getType() == MolServerInfo.TYPE_PLAYLIST) {
            v.getExprieTextView().setText("");
        }
    }

    /**
     * Nothing is released on unbind; the next bind overwrites every field it uses.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
