/*
 * Shows the live-channel info panel: channel name, number, icon and group, the current and next
 * programme with a progress bar, and a detail area with description and stream info.
 * switchSimpleInfo and switchDetailInfo both fill the channel fields and then start an EPG fetch;
 * the fetch runs in an EpgTask off the UI thread and hands its list back to updateEpgView. A
 * UiHandler reposts a what-0 message every 60 seconds, so programme data keeps refreshing while
 * the panel is up; onLiveLayoutHidden and onDetachedFromWindow drop those messages. startGetEpg
 * cancels the previous task first, so only one EpgTask is held at a time.
 */
package tv.solvinia.mytvonline.live.page;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public class LiveInfoContainer extends FrameLayout {
    private TextView mGroupName;
    private ImageView mChannelIcon;
    private TextView mChannelName;
    private TextView mChannelNumber;

    private TextView mEpgTimeCurrent;
    private TextView mEpgNameCurrent;
    private TextView mEpgTimeNext;
    private TextView mEpgNameNext;
    private TextView mEpgDescription;
    private EpgProgressView mEpgProgress;
    private RelativeLayout mDetailLayout;

    private TextView mStreamInfo;

    private ProgressBar mInfoRefreshProgress;

    /**
     * Fills mInfoRefreshProgress from 0 to its max over 5 seconds; updateDetailLayout restarts it
     * each time stream info arrives.
     */
    private ObjectAnimator refreshProgressAnimation;

    /**
     * The fetch in flight, or null; startGetEpg replaces it and stopGetEpg cancels and clears it.
     */
    private EpgTask mEpgTask;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view, so its
     * messages run on that thread.
     */
    private UiHandler mHandler = new UiHandler(this);

    private LinearLayout mStreamInfoLayout;

    public LiveInfoContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.new_layout_live_info_container, this, true);

        initView(context);
    }

    public LiveInfoContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the 60-second refresh loop; otherwise the handler would keep calling startGetEpg
        // while the view is detached but still referenced.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A null name leaves the label unchanged; any other name is shown through the
     * R.string.live_group format.
     */
    public void setGroupName(String name) {
        if (name != null && !name.equals(mGroupName.getText().toString())) {
            mGroupName.setText(getContext().getString(R.string.live_group, name));
        }
    }

    public void initView(Context context) {
        mGroupName = findViewById(R.id.live_info_group_name);
        mChannelIcon = findViewById(R.id.live_info_channel_image);
        mChannelNumber = findViewById(R.id.live_info_group_name_channel_number);
        mChannelName = findViewById(R.id.live_info_channel_name);

        mEpgTimeCurrent = findViewById(R.id.live_info_epg_current_time);
        mEpgNameCurrent = findViewById(R.id.live_info_epg_current_name);
        mEpgTimeNext = findViewById(R.id.live_info_epg_next_time);
        mEpgNameNext = findViewById(R.id.live_info_epg_next_name);

        mDetailLayout = findViewById(R.id.live_info_detail_layout);
        mEpgDescription = findViewById(R.id.live_info_detail_epg_text_view);
        mStreamInfo = findViewById(R.id.live_info_detail_stream_text_view);
        mEpgProgress = findViewById(R.id.live_info_epg_progress);


        mInfoRefreshProgress = findViewById(R.id.live_info_detail_info_refresh_progress);
        // The animator drives the ProgressBar through its "progress" setter; the end value is the
        // max read here, so a later change to the max is not picked up.
        refreshProgressAnimation = ObjectAnimator.ofInt(mInfoRefreshProgress, "progress",
                0, mInfoRefreshProgress.getMax());
        refreshProgressAnimation.setDuration(5000);

        mStreamInfoLayout = findViewById(R.id.live_info_stream_info_image_container);
    }

    /**
     * A LayoutTransition animates children being added, removed or shown in the stream-info
     * container; null turns that off.
     */
    public void enableStreamInfoLayoutAnimation(boolean enable) {
        if (enable) {
            mStreamInfoLayout.setLayoutTransition(new LayoutTransition());
        } else {
            mStreamInfoLayout.setLayoutTransition(null);
        }
    }

    /**
     * Holds the view weakly so queued delayed messages do not keep it alive. Message 0 fetches EPG
     * for the ServiceInfo in msg.obj and reposts itself 60 seconds later, forming a loop that runs
     * until its messages are removed.
     */
    private static class UiHandler extends Handler {
        WeakReference<LiveInfoContainer> weakLayout;

        UiHandler(LiveInfoContainer layout) {
            weakLayout = new WeakReference<>(layout);
        }

        public void handleMessage(Message msg) {
            if (weakLayout.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // Drops any other queued what-0 message, so two loops never run side by side
                    // even when updateEpgInfo has just posted one.
                    removeMessages(0);
                    if (msg.obj instanceof ServiceInfo) {
                        weakLayout.get().startGetEpg((ServiceInfo)msg.obj);
                        // A fresh message is obtained because the one being handled is recycled
                        // once handleMessage returns.
                        sendMessageDelayed(obtainMessage(0, msg.obj), 60 * 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restarts the loop: the pending refresh is cleared, the next one is set for 60 seconds from
     * now, and a fetch starts at once.
     */
    private void updateEpgInfo(ServiceInfo serviceInfo) {
        mHandler.removeMessages(0);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, serviceInfo), 60 * 1000);
        startGetEpg(serviceInfo);
    }

    /**
     * An empty or null URL clears any pending Glide load and shows the default TV icon; otherwise
     * the URL loads with that same icon as the error fallback and no cross-fade.
     */
    private void updateChannelIcon(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            Glide.with(context).clear(mChannelIcon);
            mChannelIcon.setImageResource(R.drawable.live_icon_tv);
        } else {
            Glide.with(context)
                    .load(url)
                    .error(R.drawable.live_icon_tv)
                    .dontAnimate()
                    .into(mChannelIcon);
        }
    }

    private void setChannelInfo(Context context, ServiceInfo serviceInfo, GroupItem groupItem) {
        // A new channel name resets the progress bar to 0, so the first updateEpgView for that
        // channel passes false as the last argument to setProgress.
        if (mChannelName.getText() == null || !mChannelName.getText().equals(serviceInfo.getName())) {
            mEpgProgress.setProgress(0);
            mChannelName.setText(serviceInfo.getName());
        }

        if (mChannelNumber.getText() == null ||
                !mChannelNumber.getText().equals(LiveManager.getInstance().getChannelDisplayNumber(serviceInfo))) {
            mChannelNumber.setText(LiveManager.getInstance().getChannelDisplayNumber(serviceInfo));
        }
        updateChannelIcon(context, LiveManager.getInstance().getIconUrl(serviceInfo));
        String groupName = groupItem.getDisplayName(getContext());
        setGroupName(groupName);
    }

    /**
     * Hides the detail area, resets its description and stream text, removes every pending
     * message, and then restarts the refresh loop through updateEpgInfo.
     */
    public void switchSimpleInfo(Context context, final ServiceInfo serviceInfo, GroupItem groupItem) {
        setChannelInfo(context, serviceInfo, groupItem);
        mHandler.removeCallbacksAndMessages(null);

        mDetailLayout.setVisibility(View.GONE);
        mEpgDescription.setText(R.string.noinfo);
        mStreamInfo.setText("");

        updateEpgInfo(serviceInfo);
    }

    /**
     * Slides the detail layout up by its current height to its place over 500 ms; the EPG fetch
     * and refresh loop start only when the animation ends.
     */
    public void switchDetailInfo(Context context, final ServiceInfo serviceInfo, GroupItem groupItem) {
        setChannelInfo(context, serviceInfo, groupItem);
        int height = mDetailLayout.getHeight();
        TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
               updateEpgInfo(serviceInfo);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mDetailLayout.setVisibility(View.VISIBLE);
        mDetailLayout.startAnimation(anim);
    }

    /**
     * isShown is true only if the description view and all its ancestors are visible and attached,
     * so hiding mDetailLayout makes this false.
     */
    public boolean isDetailViewShown() {
        return mEpgDescription.isShown();
    }

    /**
     * Only the refresh loop stops; an EpgTask already running still delivers its result.
     */
    public void onLiveLayoutHidden() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Entry 0 fills the current programme and entry 1, if present, the next one. Times follow the
     * system 12- or 24-hour setting in Locale.US, so a show running 21:05–22:00 reads "9:05 PM -
     * 10:00 PM" or "21:05 - 22:00". Text is set only when it differs from what is already shown.
     */
    private void updateEpgView(ArrayList<Epg> list, String description) {
        long currentTime = System.currentTimeMillis();
        String pattern = "h:mm aa";
        if (DateFormat.is24HourFormat(getContext())) {
            pattern = "H:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);

        if (list.isEmpty()) {
            mEpgTimeCurrent.setText(R.string.noinfo);
            mEpgNameCurrent.setText("");
            mEpgTimeNext.setText("");
            mEpgNameNext.setText("");
            mEpgDescription.setText(R.string.noinfo);
            mEpgProgress.setProgress(0);
        } else {
            Epg epgCurrent =  list.get(0);
            Epg epgNext = null;
            if (list.size() > 1) {
                epgNext = list.get(1);
            }
            if (epgCurrent != null) {
                String current = String.format("%s", sdf.format(epgCurrent.getStartTimeMs()))
                        + " - "+ String.format("%s", sdf.format(epgCurrent.getEndTimeMs()));
                if (!mEpgTimeCurrent.getText().toString().equals(current)) {
                    mEpgTimeCurrent.setText(current);
                }
                if (!mEpgNameCurrent.getText().toString().equals(epgCurrent.getName())) {
                    mEpgNameCurrent.setText(epgCurrent.getName());
                }
                // The last argument is true only when the bar already shows progress, which is
                // false right after a channel change reset it to 0.
                mEpgProgress.setProgress(epgCurrent.getStartTimeMs(), epgCurrent.getEndTimeMs(), currentTime,
                        mEpgProgress.getProgress() > 0);
                // The description belongs only to the current entry; null or empty shows the
                // no-info string.
                if (description == null || description.isEmpty()) {
                    mEpgDescription.setText(R.string.noinfo);
                } else {
                    if (!mEpgDescription.getText().toString().equals(description)) {
                        mEpgDescription.setText(description);
                    }
                }
            } else {
                // A null first entry clears the current fields but leaves the progress bar as it
                // was.
                mEpgTimeCurrent.setText(R.string.noinfo);
                mEpgNameCurrent.setText("");
                mEpgDescription.setText(R.string.noinfo);
            }
            if (epgNext != null) {
                String next = String.format("%s", sdf.format(epgNext.getStartTimeMs())) + " - " + String.format("%s", sdf.format(epgNext.getEndTimeMs()));
                if (!mEpgTimeNext.getText().toString().equals(next)) {
                    mEpgTimeNext.setText(next);
                }
                if (!mEpgNameNext.getText().toString().equals(epgNext.getName())) {
                    mEpgNameNext.setText(epgNext.getName());
                }
            } else {
                mEpgTimeNext.setText("");
                mEpgNameNext.setText("");
            }
        }
    }

    /**
     * Asks EpgManager for the channel's EPG from the current time with the argument 3, plus a
     * description for the first entry, all off the UI thread. AsyncTask does not call
     * onPostExecute for a cancelled task, so a stale fetch never overwrites a newer one.
     */
    private static class EpgTask extends AsyncTask<Void, Void, ArrayList<Epg>> {
        private final WeakReference<LiveInfoContainer> WEAK_VIEW;
        private final ServiceInfo SERVICE_INFO;
        private String description = "";

        EpgTask(LiveInfoContainer view, ServiceInfo serviceInfo) {
            WEAK_VIEW = new WeakReference<>(view);
            SERVICE_INFO = serviceInfo;
        }

        @Override
        protected ArrayList<Epg> doInBackground(Void... voids) {
            ArrayList<Epg> list = EpgManager.getInstance()
                    .getChannelEpg(SERVICE_INFO, System.currentTimeMillis(), 3);
            if (!list.isEmpty()) {
                // description is written here in the background and read in onPostExecute;
                // AsyncTask makes the background write visible to the UI-thread callback.
                description = EpgManager.getInstance().getEpgDescription(SERVICE_INFO, list.get(0));
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Epg> epgs) {
            if (WEAK_VIEW.get() != null) {
                WEAK_VIEW.get().updateEpgView(epgs, description);
            }
        }
    }

    /**
     * The old task is cancelled first, so only the newest fetch updates the view. Services that
     * fail the type check get their programme fields cleared, with an empty description instead of
     * the no-info string.
     */
    public void startGetEpg(ServiceInfo serviceInfo) {
        stopGetEpg();

        // EPG is only fetched for service type 0
        if (serviceInfo.getServiceType() != TVConstants.ServiceType.TV) {
            mEpgTimeCurrent.setText(R.string.noinfo);
            mEpgNameCurrent.setText("");
            mEpgTimeNext.setText("");
            mEpgNameNext.setText("");
            mEpgProgress.setProgress(0);
            mEpgDescription.setText("");
            return;
        }

        mEpgTask = new EpgTask(this, serviceInfo);
        mEpgTask.execute();
    }

    public void stopGetEpg() {
        if (mEpgTask != null) {
            // Passing true may interrupt the background thread; either way the cancelled task
            // skips onPostExecute.
            mEpgTask.cancel(true);
            mEpgTask = null;
        }
    }

    /**
     * For a dummy channel the stream text is cleared and the progress bar hidden; otherwise each
     * call sets the text and restarts the 5-second fill from 0.
     */
    public void updateDetailLayout(String streamInfo) {
        if (!LiveManager.getInstance().isDummyChannel()) {
            mStreamInfo.setText(streamInfo);
            mInfoRefreshProgress.setVisibility(View.VISIBLE);
            refreshProgressAnimation.start();
        } else {
            mStreamInfo.setText("");
            hideRefreshProgress();
        }
    }

    public void hideRefreshProgress() {
        // INVISIBLE keeps the bar's space in the layout, so the surrounding views do not shift.
        mInfoRefreshProgress.setVisibility(View.INVISIBLE);
    }
}
