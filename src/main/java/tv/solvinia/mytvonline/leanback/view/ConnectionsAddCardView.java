/*
 * Builds a focusable, transparent card for adding a connection: it inflates
 * cardview_connections_add, looks up its icon, text and background views, and adds the inflated
 * root as the only child. All of this happens in the one-argument constructor, so the getters
 * return filled references from then on.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.real.R;

public class ConnectionsAddCardView extends RelativeLayout {
    private RelativeLayout mBgView;

    private ImageView mItemIcon;
    private TextView mItemText;

    public ConnectionsAddCardView(Context context) {
        super(context);

        buildConnectionsAddCardView();
    }

    private void buildConnectionsAddCardView() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
        // Wrap-content params are set on the card itself, so a parent that adds it without params
        // of its own uses these; params supplied by the parent replace them.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View v = LayoutInflater.from(getContext()).inflate(R.layout.cardview_connections_add, this, false);
        initUI(v);

        addView(v);
    }

    private void initUI(View v) {
        mItemIcon = v.findViewById(R.id.connections_add_img);
        mItemText = v.findViewById(R.id.connections_add_text);
        mBgView = v.findViewById(R.id.connections_add_bg);
    }

    public ImageView getItemIcon() {
        return mItemIcon;
    }

    public TextView getItemText() {
        return mItemText;
    }

    public RelativeLayout getBgView() {
        return mBgView;
    }
}
