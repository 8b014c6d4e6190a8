/*
 * Abstract focusable grid cell that inflates the channel item layout and shows a ChannelItem's
 * name and logo. The constructor sets up focus and background, inflates the layout, then runs init
 * to cache the child views, so setItem can use them right away. Logos load through Glide with the
 * default TV icon as placeholder and error image. The default icon is also used when no URL
 * exists.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.favoriteeditor.BaseGridItemView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

public abstract class ChannelItemView extends BaseGridItemView {
    protected RelativeLayout mContainer;
    protected ImageView mChannelIcon;
    protected TextView mChannelName;

    public ChannelItemView(Context context) {
        this(context, null);
    }

    public ChannelItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Being focusable in touch mode lets each cell take D-pad focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackground(getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
        // With clipChildren false, children may draw outside the cell's bounds.
        setClipChildren(false);

        View v = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_channel_item, this);
        init(v);
    }

    /**
     * Only a non-null serviceInfo updates the name and icon, and the logo URL comes from
     * LiveManager for that service.
     */
    @Override
    public void setItem(Object item) {
        super.setItem(item);
        ChannelItem channelItem = (ChannelItem)item;

        ServiceInfo itemData = channelItem.serviceInfo;
        if (itemData != null) {

            mChannelName.setText(itemData.getName());
            String logoImg = LiveManager.getInstance().getIconUrl(itemData);
            if (TextUtils.isEmpty(logoImg)) {
                // Clearing first cancels any earlier Glide load on this view, so a late result
                // from a recycled cell cannot replace the default icon.
                Glide.with(getContext()).clear(mChannelIcon);
                mChannelIcon.setImageResource(R.drawable.live_icon_tv);
            } else {
                // dontAnimate shows the loaded image straight away. The placeholder and error
                // image are the same default icon.
                Glide.with(getContext())
                        .load(logoImg)
                        .placeholder(R.drawable.live_icon_tv)
                        .error(R.drawable.live_icon_tv)
                        .dontAnimate()
                        .into(mChannelIcon);
            }
        }
    }

    /**
     * Runs from the constructor after inflation, so the fields are set before any setItem call.
     */
    public void init(View v) {
        mContainer = v.findViewById(R.id.item_container);
        mChannelIcon = v.findViewById(R.id.image_view_channel);
        mChannelName = v.findViewById(R.id.text_view_channel_name);
    }

    @Override
    public void onFocusChanged(View view, boolean hasFocus) {
        view.setSelected(hasFocus);
    }

    public RelativeLayout getContainer() {
        return mContainer;
    }
}
