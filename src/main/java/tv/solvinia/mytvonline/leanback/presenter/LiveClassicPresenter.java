/*
 * Binds channel ServiceInfo items to LiveClassicItemView rows: the channel cell is drawn at once,
 * and for TV-type channels an EpgAsyncTask fetches the now-playing programme off the main thread
 * and writes its text into the row later. mEpgAsyncTasks links each holder to its running lookup
 * so bind and unbind can cancel it.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.os.AsyncTask;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.leanback.view.LiveClassicItemView;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;

/**
 * Appends the now-playing programme name to each channel item. One lookup is held per
 * view holder, so each bind cancels the previous lookup of the same holder.
 */
public class LiveClassicPresenter extends Presenter {

    /**
     * An entry is removed only when its holder is rebound or unbound, so a finished task stays
     * mapped until then.
     */
    private final Map<ViewHolder, EpgAsyncTask> mEpgAsyncTasks = new HashMap<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(new LiveClassicItemView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof ServiceInfo) {
            ServiceInfo channelInfo = (ServiceInfo) item;
            LiveClassicItemView itemView = (LiveClassicItemView) viewHolder.view;

            // The no-favorites placeholder and non-TV channels get no lookup.
            if (!ChannelAdapter.isNoFavItem(channelInfo)) {
                // service type 0: TV
                if (channelInfo.getServiceType() == TVConstants.ServiceType.TV) {
                    // A cancelled AsyncTask skips onPostExecute, so a slower lookup for the
                    // holder's previous channel cannot overwrite this row.
                    cancelEpgAsyncTask(viewHolder);
                    EpgAsyncTask task = new EpgAsyncTask(channelInfo, itemView);
                    mEpgAsyncTasks.put(viewHolder, task);
                    task.execute(channelInfo);
                }
            }

            itemView.updateChannelView(channelInfo);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((LiveClassicItemView) viewHolder.view).updateEpgView("");
        // The programme text is cleared so a recycled view does not show the previous channel's
        // programme, then any lookup for it is stopped.
        cancelEpgAsyncTask(viewHolder);
    }

    private void cancelEpgAsyncTask(ViewHolder viewHolder) {
        EpgAsyncTask task = mEpgAsyncTasks.remove(viewHolder);
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    private static class EpgAsyncTask extends AsyncTask<ServiceInfo, Void, String> {

        final ServiceInfo CHANNEL_INFO;
        final WeakReference<LiveClassicItemView> WEAK_CLASSIC_VIEW;

        EpgAsyncTask(ServiceInfo channelInfo, LiveClassicItemView classicView) {
            CHANNEL_INFO = channelInfo;
            WEAK_CLASSIC_VIEW = new WeakReference<>(classicView);
        }

        @Override
        protected String doInBackground(ServiceInfo... params) {
            Epg epg = EpgManager.getInstance().getNowPlayingEpg(params[0]);
            // A programme whose channel id differs from this channel is ignored and yields empty
            // text.
            if ((epg != null) && (CHANNEL_INFO.getSvcId() == epg.getChannelId())) {
                // Returns text to append after the channel name, e.g. a programme named News gives
                // " - News".
                return String.format(" - %s", epg.getName());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String epgName) {
            // The view is held weakly; if it has been collected the result is dropped.
            if (WEAK_CLASSIC_VIEW.get() != null) {
                WEAK_CLASSIC_VIEW.get().updateEpgView(epgName);
            }
        }
    }
}
