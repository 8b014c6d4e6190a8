/*
 * Fills one row of the simple or history live channel list and also shows the current programme
 * with a progress bar. A viewType of 1 picks the history layout; any other value, including the 0
 * used by the XML constructors, picks the simple layout. Row focus drives the colour and selected
 * state of the text. setSelected marks the channel that is playing, either on the main screen or
 * in picture-in-picture. updateEpgView sets the programme name and sizes the progress bar from the
 * current time.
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
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.real.R;

public class LiveSimpleView extends RelativeLayout {

    public LiveSimpleView(Context context, int viewType) {
        super(context);
        initView(context, viewType);
    }

    public LiveSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, 0);
    }

    public LiveSimpleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, 0);
    }

    /**
     * Both layouts must provide the live_simple_* ids, because the focus listener and
     * updateChannelView call methods on those views without null checks.
     */
    private void initView(Context context, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (viewType != 1) {
            layoutInflater.inflate(R.layout.live_item_simple, this);
        } else {
            layoutInflater.inflate(R.layout.live_item_history, this);
        }
        setBackgroundResource(R.drawable.selector_live_item_bg);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus does not change the row's own setSelected highlight, which marks the playing
        // channel. Instead it makes the programme text white when focused and
        // white_opacity_seventy when not, and it sets the selected state of the name and programme
        // text views.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView epgNameView = (TextView) findViewById(R.id.live_simple_epg_name);
                int color = R.color.white_opacity_seventy;
                if (hasFocus) {
                    color = R.color.white;
                }
                epgNameView.setTextColor(getContext().getColor(color));
                epgNameView.setSelected(hasFocus);
                ((TextView) findViewById(R.id.live_simple_name)).setSelected(hasFocus);
            }
        });
        drawVectorToBitmap();
    }

    private void drawVectorToBitmap() {
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_simple_fav), R.drawable.ic_favorite_active);
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_simple_icon), R.drawable.live_icon_tv);
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_simple_catchup), R.drawable.ic_recplay);
        MolUtils.drawVectorToBitmapDrawable((ImageView) findViewById(R.id.live_simple_lock), R.drawable.ic_lock);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        TextView textView = (TextView) findViewById(R.id.live_simple_name);
        if (textView != null) {
            int color = R.color.white;
            if (selected) {
                color = R.color.item_selected_color_yellow;
            }
            textView.setTextColor(getContext().getColor(color));
        }
    }

    /**
     * isPip chooses which channel counts as current: the picture-in-picture channel or the main
     * channel. The variable holds the main channel when isPip is false.
     */
    public void updateChannelView(ServiceInfo channelInfo, boolean isPip) {
        ServiceInfo pipServiceInfo;
        if (isPip) {
            pipServiceInfo = LiveManager.getInstance().getPipServiceInfo();
        } else {
            pipServiceInfo = LiveManager.getInstance().getChannelInfo();
        }
        // The icon's Glide request is cleared before the filter icon is set, so a pending load
        // from a recycled row cannot overwrite it later. The programme text becomes the
        // clear-filter message. The early return skips all the normal-channel steps.
        if (ChannelAdapter.isNoFavItem(channelInfo)) {
            findViewById(R.id.live_simple_num).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.live_simple_name)).setText(channelInfo.getName());
            Glide.with(getContext()).clear((ImageView) findViewById(R.id.live_simple_icon));
            ((ImageView) findViewById(R.id.live_simple_icon)).setImageResource(R.drawable.ic_filter_on);
            setSelected(false);
            setEpgName(getResources().getString(R.string.msg_clear_filter));
            setChildViewVisibility(R.id.live_simple_lock, false);
            setChildViewVisibility(R.id.live_simple_fav, false);
            setChildViewVisibility(R.id.live_simple_catchup, false);
            setChildViewVisibility(R.id.live_simple_icon_margin, false);
            return;
        }
        findViewById(R.id.live_simple_num).setVisibility(View.VISIBLE);
        boolean isSelection = false;
        // The row is highlighted only when a current channel exists and equalServiceInfo matches
        // it to this row.
        if (pipServiceInfo != null && BaseLiveManager.equalServiceInfo(channelInfo, pipServiceInfo)) {
            isSelection = true;
        }

        setSelected(isSelection);
        setChannelInfo(channelInfo);
        setChannelIcon(channelInfo);
        setChildViewVisibility(R.id.live_simple_lock, channelInfo.isLock());
        setChildViewVisibility(R.id.live_simple_fav, channelInfo.isFavorite());
        setChildViewVisibility(R.id.live_simple_catchup, channelInfo.isCatchup());
        setChildViewVisibility(R.id.live_simple_icon_margin, channelInfo.isFlag(88));
    }

    private void setChannelInfo(ServiceInfo info) {
        TextView numberTextView = (TextView) findViewById(R.id.live_simple_num);
        TextView nameTextView = (TextView) findViewById(R.id.live_simple_name);
        if (numberTextView != null) {
            numberTextView.setText(LiveManager.getInstance().getChannelDisplayNumber(info));
        }
        if (nameTextView != null) {
            nameTextView.setText(info.getName());
        }
    }

    /**
     * Hidden badges use GONE so they take no space. Missing ids are ignored.
     */
    private void setChildViewVisibility(int id, boolean isVisible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An empty or null URL clears any pending Glide load and shows the default TV icon. Otherwise
     * the same icon is used as placeholder and error image. dontAnimate stops a crossfade when a
     * recycled row gets a new logo.
     */
    private void setChannelIcon(ServiceInfo info) {
        ImageView iconImageView = (ImageView) findViewById(R.id.live_simple_icon);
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

    /**
     * A null programme shows the noinfo string. setEpgProgress does nothing for a null programme,
     * so the progress bar keeps its previous width and visibility.
     */
    public void updateEpgView(ServiceInfo serviceInfo, Epg epg, long time) {
        setEpgName(epg != null ? epg.getName() : getContext().getString(R.string.noinfo));
        setEpgProgress(serviceInfo, epg, time);
    }

    public void setEpgProgressVisibility(int visibility) {
        ((RelativeLayout) findViewById(R.id.live_simple_epg_progress)).setVisibility(visibility);
    }

    private void setEpgProgress(ServiceInfo serviceInfo, Epg epg, long time) {
        View epgView = findViewById(R.id.live_simple_epg_progress_value);
        if (epgView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) epgView.getLayoutParams();
            if (epg != null) {
                // The fraction of the programme already shown is elapsed milliseconds over the
                // programme length, with both cast to int first. For example, a 60-minute
                // programme that started 15 minutes ago gives 900000 / 3600000 = 0.25.
                float ratio = ((float) ((int) (time - epg.getStartTimeMs()))) / ((float) ((int) epg.getDuration()));
                // Scales the full bar width by that fraction. A 200-pixel dimension at 0.25 gives
                // a 50-pixel bar. Only the width is changed, and then the bar is made visible.
                params.width = (int) (((float) getContext().getResources().getDimensionPixelOffset(R.dimen.live_simple_epg_progress_width)) * ratio);
                epgView.setLayoutParams(params);
                setEpgProgressVisibility(View.VISIBLE);
            }
        }
    }

    public void setEpgName(String epgName) {
        TextView epgNameView = (TextView) findViewById(R.id.live_simple_epg_name);
        if (epgNameView != null) {
            epgNameView.setText(epgName);
        }
    }
}
