/*
 * One programme entry in a single-channel EPG list: start time, live, reminder and catch-up marks,
 * programme name and a description block. Construction inflates epg_item_single, finds the
 * children, sizes the time column for the device's clock format and draws the live and catch-up
 * icons; the setters then let a caller fill each part and show or hide it.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.real.R;

public class EpgSingleView extends RelativeLayout {

    private TextView mTime;
    private ImageView mLive;
    private ImageView mRemind;
    private ImageView mCatchUp;
    private TextView mEpgName;
    private TextView mEpgDesc;
    private RelativeLayout mInfoLayout;

    public EpgSingleView(Context context) {
        super(context);
        initView(context);
    }

    public EpgSingleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EpgSingleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.epg_item_single, this);
        mTime = (TextView) findViewById(R.id.epg_single_time);
        mLive = (ImageView) findViewById(R.id.epg_single_live);
        mCatchUp = (ImageView) findViewById(R.id.epg_single_catchup);
        mRemind = (ImageView) findViewById(R.id.epg_single_remind);
        mEpgName = (TextView) findViewById(R.id.epg_single_name);
        mInfoLayout = (RelativeLayout) findViewById(R.id.epg_single_desc_layout);
        mEpgDesc = (TextView) findViewById(R.id.epg_single_desc);

        TextView dummy = (TextView) findViewById(R.id.epg_single_time_dummy);

        int timeWidth;
        // A 24-hour clock uses epg_signle_item_time_width2 and a 12-hour clock width1; the same
        // width goes to the visible time and to epg_single_time_dummy, so both occupy equal width.
        if (DateFormat.is24HourFormat(context)) {
            timeWidth = context.getResources().getDimensionPixelOffset(R.dimen.epg_signle_item_time_width2);
        } else {
            timeWidth = context.getResources().getDimensionPixelOffset(R.dimen.epg_signle_item_time_width1);
        }
        // The casts assume mTime sits in a LinearLayout and the dummy in a RelativeLayout; any
        // other parent in the layout throws ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mTime.getLayoutParams();
        params.width = timeWidth;
        mTime.setLayoutParams(params);

        RelativeLayout.LayoutParams dummyParams = (RelativeLayout.LayoutParams)dummy.getLayoutParams();
        dummyParams.width = timeWidth;
        dummy.setLayoutParams(dummyParams);

        drawVectorToBitmap();
    }

    /**
     * The reminder icon is not drawn here; it gets a drawable only when setRemindImageResource is
     * called.
     */
    private void drawVectorToBitmap() {
        MolUtils.drawVectorToBitmapDrawable(
                        mLive,
                        R.drawable.ic_live_plate);
        MolUtils.drawVectorToBitmapDrawable(
                        mCatchUp,
                        R.drawable.ic_recplay);
    }

    public void setTimeText(String timeText) {
        mTime.setText(timeText);
    }

    /**
     * Visibility arguments are View.VISIBLE, INVISIBLE or GONE.
     */
    public void setLiveVisibility(int visibility) {
        mLive.setVisibility(visibility);
    }

    public void setRemindVisibility(int visibility) {
        mRemind.setVisibility(visibility);
    }

    public void setRemindImageResource(int resId) {
        MolUtils.drawVectorToBitmapDrawable(mRemind, resId);
    }

    public void setCatchUpVisibility(int visibility) {
        mCatchUp.setVisibility(visibility);
    }

    public void setEpgName(String epgName) {
        mEpgName.setText(epgName);
    }

    public void setEpgDescription(String epgDescription) {
        mEpgDesc.setText(epgDescription);
    }

    public void setEpgDescriptionVisibility(int visibility) {
        mEpgDesc.setVisibility(visibility);
    }

    /**
     * getHeight is 0 until the description has been laid out, so the value means something only
     * after a layout pass.
     */
    public int getEpgDescriptionHeight() {
        return mEpgDesc.getHeight();
    }

    /**
     * Overloads View.startAnimation(Animation) instead of overriding it: an argument statically
     * typed TranslateAnimation moves only mInfoLayout, while one typed Animation animates the
     * whole view.
     */
    public void startAnimation(TranslateAnimation animation) {
        mInfoLayout.startAnimation(animation);
    }
}
