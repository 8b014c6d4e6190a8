/*
 * Fills one row of the classic live channel list, inflated from live_item_classic into this
 * layout. updateChannelView draws either a normal channel (number, name, logo, status badges) or
 * the special no-favourites item (filter icon, no number, no badges). A row is highlighted when
 * its channel matches the one LiveManager reports as current. updateEpgView replaces only the
 * programme text, so it can be called on its own after the channel is bound.
 */
package tv.solvinia.mytvonline.leanback.view;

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
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

public class LiveClassicItemView extends RelativeLayout {

    public LiveClassicItemView(Context context) {
        super(context);
        initView(context);
    }

    public LiveClassicItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveClassicItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shared by all three constructors. The layout is inflated with this view as its parent, so
     * every later findViewById on this view finds the row's children. The background selector
     * follows the view's focus and selected states.
     */
    private void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.live_item_classic, this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundResource(R.drawable.selector_live_item_bg);
        drawVectorToBitmap();
    }

    /**
     * Passes each badge view and its vector drawable to the MolUtils helper, once, when the row is
     * created.
     */
    private void drawVectorToBitmap() {
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_classic_fav), R.drawable.ic_favorite_active);
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_classic_icon), R.drawable.live_icon_tv);
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_classic_catchup), R.drawable.ic_recplay);
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_classic_lock), R.drawable.ic_lock);
    }

    /**
     * Besides the view's own selected state, this recolours the channel name: yellow when
     * selected, white otherwise. The null check lets the call do nothing when the name view is
     * absent.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        TextView textView = (TextView) findViewById(R.id.live_classic_name);
        if (textView != null) {
            int color = R.color.white;
            if (selected) {
                color = R.color.item_selected_color_yellow;
            }
            textView.setTextColor(getContext().getColor(color));
        }
    }

    public void updateChannelView(ServiceInfo channelInfo) {
        // The no-favourites item hides the number with INVISIBLE, so its space stays reserved. Its
        // programme line shows " - " followed by the item's short name. It is never highlighted,
        // and all four badges are set to GONE.
        if (ChannelAdapter.isNoFavItem(channelInfo)) {
            findViewById(R.id.live_classic_num).setVisibility(View.INVISIBLE);
            TextView textView = (TextView) findViewById(R.id.live_classic_name);
            textView.setText(channelInfo.getName());
            ImageView imageView = (ImageView) findViewById(R.id.live_classic_icon);
            imageView.setImageResource(R.drawable.ic_filter_on);
            setSelected(false);
            TextView epg = (TextView) findViewById(R.id.live_classic_epg);
            epg.setText(" - " + channelInfo.getShortName());
            setChildViewVisibility(R.id.live_classic_lock, false);
            setChildViewVisibility(R.id.live_classic_fav, false);
            setChildViewVisibility(R.id.live_classic_catchup, false);
            setChildViewVisibility(R.id.live_classic_icon_margin, false);
        } else {
            // The row is highlighted only when LiveManager's current channel equals this one under
            // BaseLiveManager.equalServiceInfo. When there is no current channel, no row is
            // highlighted.
            findViewById(R.id.live_classic_num).setVisibility(View.VISIBLE);
            ServiceInfo serviceInfo = LiveManager.getInstance().getChannelInfo();
            boolean isSelection = false;
            if (serviceInfo != null && BaseLiveManager.equalServiceInfo(channelInfo, serviceInfo)) {
                isSelection = true;
            }
            setSelected(isSelection);
            setChannelInfo(channelInfo);
            setChannelIcon(channelInfo);
            // Each badge follows one flag of the channel, as VISIBLE or GONE. The icon margin
            // follows isFlag(88).
            setChildViewVisibility(R.id.live_classic_lock, channelInfo.isLock());
            setChildViewVisibility(R.id.live_classic_fav, channelInfo.isFavorite());
            setChildViewVisibility(R.id.live_classic_catchup, channelInfo.isCatchup());
            setChildViewVisibility(R.id.live_classic_icon_margin, channelInfo.isFlag(88));
        }
    }

    /**
     * Calls setText only when the new text differs from the current text, so a repeated refresh
     * with the same programme name leaves the view alone.
     */
    public void updateEpgView(String epgName) {
        TextView epgNameView = (TextView) findViewById(R.id.live_classic_epg);
        if (epgNameView != null && !epgNameView.getText().equals(epgName)) {
            epgNameView.setText(epgName);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden badge takes no room in the row. An id that does not
     * exist in the layout is ignored.
     */
    public void setChildViewVisibility(int id, boolean flag) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The displayed number comes from LiveManager.getChannelDisplayNumber rather than straight
     * from the ServiceInfo.
     */
    private void setChannelInfo(ServiceInfo info) {
        TextView numberTextView = (TextView) findViewById(R.id.live_classic_num);
        TextView nameTextView = (TextView) findViewById(R.id.live_classic_name);
        if (numberTextView != null) {
            numberTextView.setText(LiveManager.getInstance().getChannelDisplayNumber(info));
        }
        if (nameTextView != null) {
            nameTextView.setText(info.getName());
        }
    }

    /**
     * An empty or null URL clears any pending load of a recycled row and gets the default TV icon.
     * Otherwise the same icon shows while loading and on failure. dontAnimate avoids a crossfade
     * when recycled rows get a new icon.
     */
    private void setChannelIcon(ServiceInfo info) {
        ImageView iconImageView = (ImageView) findViewById(R.id.live_classic_icon);
        if (iconImageView != null) {
            String iconUrl = LiveManager.getInstance().getIconUrl(info);
            if (TextUtils.isEmpty(iconUrl)) {
                Glide.with(getContext()).clear(iconImageView);
                iconImageView.setImageResource(R.drawable.live_icon_tv);
            } else {
                Glide.with(getContext()).load(iconUrl).placeholder(R.drawable.live_icon_tv).error(R.drawable.live_icon_tv).dontAnimate().into(iconImageView);
            }
        }
    }
}
