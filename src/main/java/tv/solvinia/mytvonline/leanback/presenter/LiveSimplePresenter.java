/*
 * Binds channel entries to LiveSimpleView cards in a Leanback list and fills each TV channel's
 * card with its current programme, which is fetched off the UI thread. On bind, any lookup still
 * pending for that card is cancelled, and a new EpgAsyncTask is recorded in a map keyed by the
 * card and started. The channel itself is drawn at once. On unbind, the pending lookup is
 * cancelled and the programme area is cleared. The task holds its card weakly and hands the
 * result, the channel and the request time back to the card, which does the final drawing.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.leanback.view.LiveSimpleView;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;

public class LiveSimplePresenter extends Presenter {
    /**
     * Keys are held weakly, so a card dropped by the list can be collected even if its entry was
     * never removed; entries are otherwise removed only by cancelEpgAsyncTask.
     */
    private final Map<LiveSimpleView, EpgAsyncTask> mEpgAsyncTasks = new WeakHashMap<>();
    private int mType = 0;
    /**
     * Passed to updateChannelView on every bind, so a change only reaches cards bound after it.
     */
    private boolean mIsPipChannelList = false;

    public LiveSimplePresenter(int type) {
        super();
        mType = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LiveSimpleView cardView = new LiveSimpleView(parent.getContext(), mType);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof ServiceInfo) {
            ServiceInfo channelInfo = (ServiceInfo)item;
            LiveSimpleView view = (LiveSimpleView)viewHolder.view;
            // A lookup starts only for TV-type channels that are not the no-favourite placeholder;
            // other items start no lookup and only get the channel drawing.
            if (ChannelAdapter.isNoFavItem(channelInfo) == false &&
                    channelInfo.getServiceType() == TVConstants.ServiceType.TV) {
                // Start current event search
                cancelEpgAsyncTask(view);
                // One lookup is kept per card, so starting one cancels the one still
                // running from that card's previous bind.
                EpgAsyncTask task = new EpgAsyncTask(channelInfo, System.currentTimeMillis(), view);
                mEpgAsyncTasks.put(view, task);
                // execute() queues tasks on AsyncTask's shared serial executor, so lookups from
                // many cards run one after another.
                task.execute(channelInfo);
            }
            // Update channel view
            view.updateChannelView(channelInfo, mIsPipChannelList);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Initialize current epg view
        LiveSimpleView view = (LiveSimpleView)viewHolder.view;
        cancelEpgAsyncTask(view);
        // Clears the programme text and progress so a recycled card does not show the previous
        // channel's programme before its next lookup returns.
        view.setEpgName("");
        view.setEpgProgressVisibility(View.GONE);
    }
    public void setIsPipChannelList(boolean isPipChannelList) {
        mIsPipChannelList = isPipChannelList;
    }

    private void cancelEpgAsyncTask(LiveSimpleView view) {
        EpgAsyncTask task = mEpgAsyncTasks.remove(view);
        // cancel(true) may interrupt the background lookup, and a cancelled task skips
        // onPostExecute, so a stale result never reaches a rebound card.
        if (task != null && task.isCancelled() == false)
            task.cancel(true);
    }

    /**
     * Static so the task keeps no reference to the presenter.
     */
    private static class EpgAsyncTask extends AsyncTask<ServiceInfo, Void, Epg> {
        final ServiceInfo CHANNEL_INFO;
        final long REQUESTED_TIME;
        final WeakReference<LiveSimpleView> WEAK_CLASSIC_VIEW;

        EpgAsyncTask(final ServiceInfo channelInfo, final long requestedTime, final LiveSimpleView liveSimpleView) {
            CHANNEL_INFO = channelInfo;
            REQUESTED_TIME = requestedTime;
            WEAK_CLASSIC_VIEW = new WeakReference<LiveSimpleView>(liveSimpleView);
        }

        @Override
        protected Epg doInBackground(ServiceInfo... channelInfos) {
            // Runs on the background thread; the event is returned only when its service id equals
            // this channel's unique id, otherwise null is delivered to the card.
            Epg nowEpg = EpgManager.getInstance().getNowPlayingEpg(channelInfos[0]);
            if (nowEpg != null && CHANNEL_INFO.getUniqueId().equals(nowEpg.getServiceInfoUniqueId())) {
                return nowEpg;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Epg nowEpg) {
            // The card may already be collected, in which case the result is dropped;
            // REQUESTED_TIME is passed along unchanged for the card to use.
            if (WEAK_CLASSIC_VIEW.get() != null)
                WEAK_CLASSIC_VIEW.get().updateEpgView(CHANNEL_INFO, nowEpg, REQUESTED_TIME);
        }
    }


}
