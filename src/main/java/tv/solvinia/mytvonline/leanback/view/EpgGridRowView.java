/*
 * One row of the EPG grid: a channel header (number, name, logo, favourite, lock and catch-up
 * marks) beside epg_grid_item_row, a RelativeLayout holding programme or alarm item views.
 * Construction inflates epg_grid_row_layout, makes the row focusable, dims it and draws the four
 * icons. Callers bind a channel with updateChannelView, fill the row with addEpgItemViews or
 * addAlarmItemViews, and toggle dimming with setFocused; each child is looked up with findViewById
 * per call.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.alarm.view.AlarmItemView;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.epg.view.EpgGridItemView;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

public class EpgGridRowView extends RelativeLayout {

    public EpgGridRowView(Context context) {
        super(context);
        initView(context);
    }

    public EpgGridRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EpgGridRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.epg_grid_row_layout, this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Rows start dimmed, so a row looks unfocused until a caller passes true.
        setFocused(false);

        drawVectorToBitmap();
    }

    private void drawVectorToBitmap() {
        MolUtils.drawVectorToBitmapDrawable(
                (ImageView) findViewById(R.id.epg_grid_fav),
                R.drawable.ic_favorite_active);
        MolUtils.drawVectorToBitmapDrawable(
                (ImageView) findViewById(R.id.epg_grid_icon),
                R.drawable.live_icon_tv);
        MolUtils.drawVectorToBitmapDrawable(
                (ImageView) findViewById(R.id.epg_grid_catchup),
                R.drawable.ic_recplay);
        MolUtils.drawVectorToBitmapDrawable(
                (ImageView) findViewById(R.id.epg_grid_lock),
                R.drawable.ic_lock);
    }

    public void setFocused(boolean hasFocus) {
        // Only epg_grid_item_row's alpha changes: 1.0 when focused, 0.5 otherwise.
        if (hasFocus) {
            findViewById(R.id.epg_grid_item_row).setAlpha(1.0f);
        } else {
            findViewById(R.id.epg_grid_item_row).setAlpha(0.5f);
        }
    }

    public void addEpgItemViews(ArrayList<EpgGridItemView> gridItemViews) {
        // Clearing first makes the row show exactly the given list; an empty list leaves it blank.
        removeAllGridItemViews();

        for (View gridItem : gridItemViews) {
            addGridItemView(gridItem);
        }
    }

    public void addAlarmItemViews(ArrayList<AlarmItemView> gridItemViews) {
        removeAllGridItemViews();

        for (View gridItem : gridItemViews) {
            addGridItemView(gridItem);
        }
    }

    /**
     * Appends without clearing; a view that already has a parent must be detached first, since
     * ViewGroup.addView throws IllegalStateException for it.
     */
    public void addGridItemView(View gridItemView) {
        RelativeLayout epgGridRowTime = (RelativeLayout) findViewById(R.id.epg_grid_item_row);
        epgGridRowTime.addView(gridItemView);
    }

    public void removeAllGridItemViews() {
        ((RelativeLayout) findViewById(R.id.epg_grid_item_row)).removeAllViews();
    }

    public void setChannelNameColor(boolean isLiveItem) {
        TextView channelNameView = findViewById(R.id.epg_grid_channel_name);
        channelNameView.setTextColor(isLiveItem ? getContext().getColor(R.color.item_selected_color_yellow) : Color.WHITE);
    }

    public void updateChannelView(ServiceInfo service) {
        TextView numView = findViewById(R.id.epg_grid_num);
        TextView nameView = findViewById(R.id.epg_grid_channel_name);
        // When ChannelAdapter.isNoFavItem accepts the service, the number is hidden with
        // INVISIBLE, keeping its space, and any pending Glide load into the logo is cancelled
        // before ic_filter_on is set so a late load cannot replace it.
        if (ChannelAdapter.isNoFavItem(service)) {
            numView.setVisibility(INVISIBLE);
            ImageView logoView = (ImageView)findViewById(R.id.epg_grid_icon);
            Glide.with(getContext()).clear(logoView);
            logoView.setImageResource(R.drawable.ic_filter_on);
        } else {
            numView.setVisibility(VISIBLE);
            numView.setText(LiveManager.getInstance().getChannelDisplayNumber(service));
            setIcon(LiveManager.getInstance().getIconUrl(service));
        }
        // Both branches reach service.getName(), so service must not be null; the three marks use
        // GONE, so hidden marks free their space.
        nameView.setText(service.getName());
        setChildViewVisibility(R.id.epg_grid_fav, service.isFavorite());
        setChildViewVisibility(R.id.epg_grid_lock, service.isLock());
        setChildViewVisibility(R.id.epg_grid_catchup, service.isCatchup());
    }

    private void setIcon(String iconUrl) {
        ImageView logoView = (ImageView)findViewById(R.id.epg_grid_icon);
        // An empty or null URL clears any Glide request and shows live_icon_tv; otherwise Glide
        // loads the URL, showing that drawable while loading and on error, without a fade.
        if (TextUtils.isEmpty(iconUrl)) {
            Glide.with(getContext()).clear(logoView);
            logoView.setImageResource(R.drawable.live_icon_tv);
        } else {
            Glide.with(getContext())
            .load(iconUrl)
            .placeholder(R.drawable.live_icon_tv)
            .error(R.drawable.live_icon_tv)
            .dontAnimate()
            .into(logoView);
        }
    }

    public void setChildViewVisibility(int resId, boolean visible) {
        View child = findViewById(resId);
        // An id with no matching view in this row is ignored instead of failing.
        if (child != null) {
            child.setVisibility(visible ? VISIBLE : GONE);
        }
    }

}
