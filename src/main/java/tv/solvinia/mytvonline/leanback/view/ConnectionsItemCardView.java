/*
 * Builds a focusable, transparent card for one connection, inflating cardview_connections_item and
 * keeping references to its title, URL, connection-status text, expiry icon and text, and
 * background. The constructor runs setup in order: own attributes, inflate without attaching, look
 * up children, then add the root as the only child. Callers fill the card through the getters; the
 * only content set here is the expiry icon.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.real.R;

public class ConnectionsItemCardView extends RelativeLayout {
    private RelativeLayout mBgView;
    private TextView mConnectStatusView;
    private TextView mExprieTextView;
    private ImageView mExpireIconView;
    private TextView mTitleView;
    private TextView mUrlView;

    public ConnectionsItemCardView(Context context) {
        super(context);

        buildConnectionsItemCardView();
    }

    private void buildConnectionsItemCardView() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Inflating with this as root but not attached gives the root RelativeLayout params from
        // its layout attributes, which addView then keeps.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.cardview_connections_item, this, false);
        initUI(v);

        addView(v);
    }

    private void initUI(View v) {
        mTitleView              = v.findViewById(R.id.item_title);
        mUrlView                = v.findViewById(R.id.item_url);
        mConnectStatusView      = v.findViewById(R.id.item_connect_status);
        mExpireIconView         = v.findViewById(R.id.item_expired_icon);
        mExprieTextView         = v.findViewById(R.id.item_expired_title);
        mBgView                 = v.findViewById(R.id.connections_item_bg);

        // The expiry icon is handed ic_connection_expire through
        // MolUtils.drawVectorToBitmapDrawable once, at build time, rather than relying on the
        // layout alone.
        MolUtils.drawVectorToBitmapDrawable(
                        mExpireIconView,
                        R.drawable.ic_connection_expire);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getUrlView() {
        return mUrlView;
    }

    public TextView getConnectStatusView() {
        return mConnectStatusView;
    }

    public ImageView getExpireIconView() {
        return mExpireIconView;
    }

    public TextView getExprieTextView() {
        return mExprieTextView;
    }

    public RelativeLayout getBgView() {
        return mBgView;
    }
}
