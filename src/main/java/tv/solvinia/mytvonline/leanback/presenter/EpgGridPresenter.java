/*
 * Draws one channel row of an EPG grid: binding a ServiceInfo shows the channel cell and fills the
 * row with programme item views for the time window held by EpgTimeManager. When the cached list
 * (mMemorizedEpgList) has programmes for this channel in the window, they are drawn at once.
 * Otherwise a placeholder item is shown and, on a fresh bind, an EpgDbReadAsyncTask reads the
 * channel's EPG off the main thread; onReadDbDone then stores the full list and redraws.
 * mEpgItemViews holds the item views now on screen and is shared by focus activation, alarm
 * refresh and the index getters. Subclasses decide through isGainedEpgAtLeastOnce whether an empty
 * window means no programmes or still loading.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.leanback.widget.Presenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.EpgArranger;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.EpgTimeManager;
import tv.solvinia.mytvonline.epg.adapter.EpgGridAdapter;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.epg.view.EpgGridItemView;
import tv.solvinia.mytvonline.leanback.view.EpgGridRowView;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;

public abstract class EpgGridPresenter extends Presenter {

    /**
     * Row of the most recent bind; all drawing goes through it, so it must be bound before
     * updateEpgView or the read callback runs.
     */
    private EpgGridRowView mEpgGridRowView;
    /**
     * Pending read, if any; readDb cancels the previous one first, so at most one is tracked.
     */
    private EpgDbReadAsyncTask mEpgDbReadAsyncTask;

    /**
     * Views now added to the row, in the order they were built; replaced as a whole on each redraw
     * and cleared on unbind.
     */
    private ArrayList<EpgGridItemView> mEpgItemViews = new ArrayList<>();
    private EpgGridAdapter.OnEpgItemActivatedListener mOnEpgItemActivatedListener = null;

    /**
     * Full EPG list from the last finished read, reused by updateEpgView to redraw for a moved
     * window without another read.
     */
    private ArrayList<Epg> mMemorizedEpgList;

    ServiceInfo mServiceInfo;

    Handler mHandler = new Handler();
    /**
     * Read once per instance and used to format the catch-up request date for the visible start
     * time.
     */
    final int SERVER_TYPE = ConnectionsManager.getInstance().getServerType();

    /**
     * Returns null for any code other than 0, 1, 10 and 20, so callers must handle a missing
     * presenter.
     */
    public static EpgGridPresenter getInstance(int serverType) {
        switch (serverType) {
            case 20:
                return new EpgGridDvbPresenter();
            case 10:
                return new EpgGridPlaylistPresenter();
            case 0:
            case 1:
                return new EpgGridPortalPresenter();
            default:
                return null;
        }
    }

    /**
     * Package-private, so instances come from getInstance or same-package subclasses.
     */
    EpgGridPresenter() {
        super();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        EpgGridRowView epgGridRowView = new EpgGridRowView(parent.getContext());

        // Entering the row activates the item under the focus time and reports its Epg; leaving
        // deactivates every item, and the null return keeps the listener from being called.
        epgGridRowView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                epgGridRowView.setFocused(hasFocus);

                EpgGridItemView focusedView = findAndActivateFocusedItem(hasFocus);
                if (focusedView != null && mOnEpgItemActivatedListener != null) {
                    mOnEpgItemActivatedListener.onActivated(focusedView.getEpg());
                }
            }
        });

        return new ViewHolder(epgGridRowView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Presenter fields follow the latest bind, so later update calls act on this row and
        // channel.
        mEpgGridRowView = (EpgGridRowView) viewHolder.view;
        mServiceInfo = (ServiceInfo) item;

        Clog.r("EpgGridPresenter", "onBindViewHolder - " + getServiceInfoLog());

        mEpgGridRowView.updateChannelView(mServiceInfo);
        // Highlights the channel name when this channel equals the one LiveManager currently
        // holds.
        mEpgGridRowView.setChannelNameColor(BaseLiveManager.equalServiceInfo(mServiceInfo,
                LiveManager.getInstance().getChannelInfo()));

        // False marks a fresh bind, so a cache miss starts a read and shows a loading item instead
        // of a no-EPG item.
        updateEpgView(false);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        Clog.r("EpgGridPresenter", "onUnbindViewHolder - " + getServiceInfoLog());
        // A cancelled AsyncTask skips onPostExecute, so a read still running cannot redraw the row
        // after it is unbound.
        cancelEpgAsyncTask();
        ((EpgGridRowView) viewHolder.view).removeAllGridItemViews();
        mEpgItemViews.clear();
    }

    /**
     * Picks one of three outcomes: a single no-favorites item, a placeholder (with a read on a
     * fresh bind), or the cached programmes for the window.
     */
    public void updateEpgView(final boolean isMovedRightAndLeft) {
        final long visibleViewStartTime = EpgTimeManager.getInstance().getVisibleViewStartTime();
        final long visibleViewEndTime = EpgTimeManager.getInstance().getVisibleViewEndTime();

        final String catchupRequestDate = EpgManager.parseTimeToCatchupRequestDate(
                SERVER_TYPE, visibleViewStartTime);
        final ArrayList<Epg> epgList = getVisibleEpgList(mMemorizedEpgList,
                visibleViewStartTime, visibleViewEndTime);

        // The no-favorites placeholder channel gets one item spanning the whole window, activated
        // at once if the row has focus.
        if (ChannelAdapter.isNoFavItem(mServiceInfo)) {
            mEpgItemViews.clear();
            mEpgItemViews.add(EpgGridItemView.getNoFavoriteItemInstance(
                    mEpgGridRowView.getContext(),
                    visibleViewStartTime, visibleViewEndTime, visibleViewStartTime));
            if (mEpgGridRowView.hasFocus()) {
                mEpgItemViews.get(0).setActivated(true);
            }
            mEpgGridRowView.addEpgItemViews(mEpgItemViews);

        } else if (epgList == null || epgList.size() <= 0
                || mServiceInfo.getSvcId() != epgList.get(0).getChannelId()) {
            // Reached when the cache has nothing in the window or its first visible programme has
            // another channel id, meaning it was read for a different channel.
            boolean isGainedEpgAtLeastOnce = isGainedEpgAtLeastOnce(catchupRequestDate);
            EpgGridItemView tmpItem;

            // Example: after a move with EPG already gained the row shows no-EPG; on a fresh bind
            // it reads and shows loading; after a move before any EPG was gained it shows loading
            // without a new read.
            if (isMovedRightAndLeft && isGainedEpgAtLeastOnce) {
                tmpItem = EpgGridItemView.getNoEpgInstance(mEpgGridRowView.getContext(),
                        visibleViewStartTime, visibleViewEndTime, visibleViewStartTime);
            } else {
                if (!isMovedRightAndLeft) {
                    readDb(null);
                }
                tmpItem = EpgGridItemView.getLoadingInstance(mEpgGridRowView.getContext(),
                        visibleViewStartTime, visibleViewEndTime);
            }

            mEpgItemViews.clear();
            mEpgItemViews.add(tmpItem);
            if (mEpgGridRowView.hasFocus()) {
                tmpItem.setActivated(true);
            }
            mEpgGridRowView.addEpgItemViews(mEpgItemViews);
        } else {
            drawVisibleEpgList(epgList);
        }
    }

    /**
     * Only whether the date is non-null is passed on; it marks the read as a catch-up update.
     */
    public void onCatchupUpdated(final String requestedDate) {
        readDb(requestedDate);
    }

    private void readDb(final String requestedDate) {
        cancelEpgAsyncTask();
        // The task copies the service info and the current window when created, so later binds or
        // moves do not change what it reads.
        mEpgDbReadAsyncTask = new EpgDbReadAsyncTask(requestedDate != null, mServiceInfo, this);
        mEpgDbReadAsyncTask.execute();
    }

    /**
     * Builds items that cover the window, filling holes with no-EPG items; every time test works
     * in whole minutes, so sub-minute differences never create a gap. Example with window
     * 10:00–12:00 and programmes 10:30–11:00 and 11:15–12:30: no-EPG 10:00–10:30, programme
     * 10:30–11:00, no-EPG 11:00–11:15, programme 11:15–12:00 clipped; 12:30 is not before 12:00,
     * so no trailing gap.
     */
    private static ArrayList<EpgGridItemView> createEpgGridItemViews(Context context,
                                                                     ArrayList<Epg> epgList,
                                                                     final long visibleViewStartTime,
                                                                     final long visibleViewEndTime) {
        ArrayList<EpgGridItemView> epgItemViews = new ArrayList<>();

        if (epgList != null && !epgList.isEmpty()) {
            final ArrayList<Epg> epgs = EpgArranger.arrange(epgList);

            // check the epg start of the current view section.
            long startTimeMs = epgs.get(0).getStartTimeMs();
            // A leading gap is added only when the first programme starts strictly inside the
            // window.
            if (startTimeMs / DateUtils.MINUTE_IN_MILLIS
                    > visibleViewStartTime / DateUtils.MINUTE_IN_MILLIS
                    && startTimeMs / DateUtils.MINUTE_IN_MILLIS
                    < visibleViewEndTime / DateUtils.MINUTE_IN_MILLIS) {
                epgItemViews.add(EpgGridItemView.getNoEpgInstance(context, visibleViewStartTime,
                        startTimeMs, visibleViewStartTime));
            }

            // With -1, integer division by a minute gives 0, which is not above a positive window
            // start minute, so the first pass adds no gap.
            long tmpEndTime = -1;
            for (int i = 0; i < epgs.size(); i++) {
                final Epg epg = epgs.get(i);
                // A gap between the previous end and this start is drawn only if the previous
                // programme ended after the window start; holes before the window are skipped.
                if (tmpEndTime / DateUtils.MINUTE_IN_MILLIS
                        > visibleViewStartTime / DateUtils.MINUTE_IN_MILLIS
                        && tmpEndTime / DateUtils.MINUTE_IN_MILLIS
                        < epg.getStartTimeMs() / DateUtils.MINUTE_IN_MILLIS) {
                    epgItemViews.add(EpgGridItemView.getNoEpgInstance(context, tmpEndTime,
                            epg.getStartTimeMs(), visibleViewStartTime));
                }

                // The item's end is clipped to the window end, while its start is passed
                // unchanged.
                final long tmpEpgEndTime =
                        (epg.getEndTimeMs() / DateUtils.MINUTE_IN_MILLIS)
                                > (visibleViewEndTime / DateUtils.MINUTE_IN_MILLIS)
                                ? visibleViewEndTime : epg.getEndTimeMs();

                epgItemViews.add(EpgGridItemView.getInstance(context, epg, epg.getStartTimeMs(),
                        tmpEpgEndTime, visibleViewStartTime));
                // Keeps the unclipped end so the next gap test uses the programme's real end.
                tmpEndTime = epg.getEndTimeMs();
            }

            // A trailing gap fills from the last programme's end up to the window end when it ends
            // earlier.
            long endTimeMs = epgs.get(epgs.size() - 1).getEndTimeMs();
            if ((endTimeMs / DateUtils.MINUTE_IN_MILLIS)
                    < (visibleViewEndTime / DateUtils.MINUTE_IN_MILLIS)) {
                epgItemViews.add(EpgGridItemView.getNoEpgInstance(context, endTimeMs,
                        visibleViewEndTime, visibleViewStartTime));
            }
        }

        // Ensures the returned list always has at least one item, so callers can index the first
        // one.
        if (epgItemViews.isEmpty()) {
            epgItemViews.add(EpgGridItemView.getNoEpgInstance(context,
                    visibleViewStartTime, visibleViewEndTime, visibleViewStartTime));
        }

        return epgItemViews;
    }

    /**
     * Replaces mEpgItemViews with fresh views; if the row has focus, the item under the focus time
     * is activated again and reported, so focus survives a redraw.
     */
    private void drawVisibleEpgList(ArrayList<Epg> epgList) {
        mEpgItemViews = createEpgGridItemViews(mEpgGridRowView.getContext(), epgList,
                EpgTimeManager.getInstance().getVisibleViewStartTime(),
                EpgTimeManager.getInstance().getVisibleViewEndTime());
        mEpgGridRowView.addEpgItemViews(mEpgItemViews);
        if (mEpgGridRowView.hasFocus()) {
            EpgGridItemView focusedView = findAndActivateFocusedItem(true);
            if (focusedView != null && mOnEpgItemActivatedListener != null) {
                mOnEpgItemActivatedListener.onActivated(focusedView.getEpg());
            }
        }
    }

    /**
     * Whether EPG for the given catch-up request date has already been obtained; it chooses no-EPG
     * over loading and lets an empty read result be drawn.
     */
    abstract boolean isGainedEpgAtLeastOnce(String catchupRequestDate);

    /**
     * Runs on the main thread from onPostExecute. The full list is cached whatever the window; the
     * task's filtered list is reused only if the window start has not moved since the task was
     * created.
     */
    private void onReadDbDone(long requestedVisibleViewStartTime, ArrayList<Epg> epgList,
                              ArrayList<Epg> visibleEpgList, boolean isCatchupUpdated) {
        mMemorizedEpgList = epgList;

        long visibleViewStartTime = EpgTimeManager.getInstance().getVisibleViewStartTime();
        long visibleViewEndTime = EpgTimeManager.getInstance().getVisibleViewEndTime();
        String catchupRequestDate = EpgManager.parseTimeToCatchupRequestDate(
                SERVER_TYPE, visibleViewStartTime);

        boolean isGainedEpgAtLeastOnce = isGainedEpgAtLeastOnce(catchupRequestDate);

        if (requestedVisibleViewStartTime != visibleViewStartTime) {
            Clog.r("EpgGridPresenter", "onReadDbDone - not equals visible view start time. "
                    + "get visible epgs again");
            // Example: task created for a window starting at 10:00, user moved to 12:00 before it
            // finished, so the list is filtered again for 12:00.
            visibleEpgList = getVisibleEpgList(epgList, visibleViewStartTime, visibleViewEndTime);
        }

        // If the window is empty and no EPG was gained yet, the loading item stays on screen.
        if (!visibleEpgList.isEmpty() || isGainedEpgAtLeastOnce) {
            drawVisibleEpgList(visibleEpgList);
        }
    }

    /**
     * Keeps programmes overlapping the window in whole minutes and stops at the first one starting
     * at or after the window end, so the result depends on the list being in start order. Window
     * 10:00–12:00: a programme ending at 10:00 is left out, 11:50–12:10 is kept, one starting at
     * 12:00 ends the scan. Null or empty input gives an empty list, never null.
     */
    private static ArrayList<Epg> getVisibleEpgList(ArrayList<Epg> epgList,
                                                    long visibleViewStartTime,
                                                    long visibleViewEndTime) {
        ArrayList<Epg> visibleEpgList = new ArrayList<>();

        if (epgList != null && epgList.size() > 0) {
            for (int i = 0; i < epgList.size(); i++) {
                Epg epg = epgList.get(i);

                if (epg.getEndTimeMs() / DateUtils.MINUTE_IN_MILLIS
                        > visibleViewStartTime / DateUtils.MINUTE_IN_MILLIS) {
                    if (epg.getStartTimeMs() / DateUtils.MINUTE_IN_MILLIS
                            >= visibleViewEndTime / DateUtils.MINUTE_IN_MILLIS) {
                        return visibleEpgList;
                    } else {
                        visibleEpgList.add(epg);
                    }
                }
            }
        }

        return visibleEpgList;
    }

    public void refreshAllItemViewsAlarm() {
        for (int i = 0; i < mEpgItemViews.size(); i++) {
            mEpgItemViews.get(i).setAlarmIconAndVisibility();
        }
    }

    /**
     * Returns the first item whose interval, open at the start and closed at the end, holds the
     * focus time, else the first item; null when the row is empty. Focus 10:30 with items
     * 10:00–10:30 and 10:30–11:00 picks the first.
     */
    public EpgGridItemView findNowPlayingItem() {
        if (!mEpgItemViews.isEmpty()) {
            long focusTime = EpgTimeManager.getInstance().getFocusTime();
            EpgGridItemView nowPlayingItem = mEpgItemViews.get(0); // default

            for (int i = 0; i < mEpgItemViews.size(); i++) {
                EpgGridItemView item = mEpgItemViews.get(i);
                if (focusTime > item.getStartTime() && focusTime <= item.getEndTime()) {
                    nowPlayingItem = item;
                    break;
                }
            }

            return nowPlayingItem;
        } else {
            Clog.r("EpgGridPresenter", "findNowPlayingItem - has no items");
            return null;
        }
    }

    /**
     * Same search as findNowPlayingItem; item is reset to null after each miss so only a hit
     * survives the loop. Callers must ensure the list is not empty because the fallback reads
     * index 0.
     */
    private EpgGridItemView findActivateItem() {
        EpgGridItemView item = null;

        for (int i = 0; i < mEpgItemViews.size(); i++) {
            item = mEpgItemViews.get(i);
            long focusTime = EpgTimeManager.getInstance().getFocusTime();
            if (focusTime > item.getStartTime() && focusTime <= item.getEndTime()) {
                break;
            }
            item = null;
        }

        if (item == null) {
            Clog.r("EpgGridPresenter", "findActivateItem - not found active item");
            item = mEpgItemViews.get(0);
        }

        return item;
    }

    /**
     * On focus gain, activates the matching item and returns it; on focus loss, deactivates all
     * and returns null.
     */
    private EpgGridItemView findAndActivateFocusedItem(boolean isFocused) {
        EpgGridItemView item = null;

        if (isFocused) {
            if (!mEpgItemViews.isEmpty()) {
                item = findActivateItem();
                activateFocusedItem(item);
            } else {
                Clog.r("EpgGridPresenter", "findAndActivateFocusedItem - view empty");
            }
        } else {
            activateFocusedItem(null);
        }

        return item;
    }

    /**
     * Passing null deactivates every item; otherwise only the given item stays activated.
     */
    public void activateFocusedItem(EpgGridItemView focusedItem) {
        if (focusedItem != null) {
            focusedItem.setActivated(true);
        }

        for (int i = 0; i < mEpgItemViews.size(); i++) {
            if (!mEpgItemViews.get(i).equals(focusedItem)) {
                mEpgItemViews.get(i).setActivated(false);
            }
        }
    }

    /**
     * Cancels with interrupt and drops the reference so the next readDb starts clean.
     */
    private void cancelEpgAsyncTask() {
        if (mEpgDbReadAsyncTask != null) {
            if (!mEpgDbReadAsyncTask.isCancelled()) {
                mEpgDbReadAsyncTask.cancel(true);
            }
            mEpgDbReadAsyncTask = null;
        }
    }

    public int getEpgItemSize() {
        return mEpgItemViews.size();
    }

    /**
     * Index of the first activated item, or -1 when none is.
     */
    public int getFocusEpgIndex() {
        for (int i = 0; i < mEpgItemViews.size(); i++) {
            if (mEpgItemViews.get(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    public EpgGridItemView getActivatedEpgItemView() {
        if (mEpgItemViews != null) {
            for (int i = 0; i < mEpgItemViews.size(); i++) {
                if (mEpgItemViews.get(i).isActivated()) {
                    return mEpgItemViews.get(i);
                }
            }
        }
        return null;
    }

    public EpgGridItemView getEpgGridItemView(int pos) {
        // Positions at or past the current size return null.
        return pos < mEpgItemViews.size() ? mEpgItemViews.get(pos) : null;
    }

    public void setOnEpgItemActivatedListener(EpgGridAdapter.OnEpgItemActivatedListener listener) {
        mOnEpgItemActivatedListener = listener;
    }

    /**
     * Used only in log lines; needs a bound ServiceInfo.
     */
    String getServiceInfoLog() {
        return mServiceInfo.getSvcId() + " / " + mServiceInfo.getName();
    }

    /**
     * Holds the presenter weakly so a pending read does not keep it alive, and records the window
     * it was started for so onReadDbDone can tell whether the user moved.
     */
    private static class EpgDbReadAsyncTask extends AsyncTask<Void, Void, ArrayList<Epg>> {

        final ServiceInfo SERVICE_INFO;
        final WeakReference<EpgGridPresenter> WEAK_PRESENTER;
        final boolean IS_CATCHUP_UPDATED;
        final long VISIBLE_VIEW_START_TIME;
        final long VISIBLE_VIEW_END_TIME;

        /**
         * Filled on the background thread alongside the full list and read in onPostExecute.
         */
        ArrayList<Epg> visibleEpgList;

        EpgDbReadAsyncTask(boolean isCatchupUpdated, ServiceInfo serviceInfo,
                           EpgGridPresenter presenter) {
            super();

            SERVICE_INFO = serviceInfo;
            WEAK_PRESENTER = new WeakReference<>(presenter);
            IS_CATCHUP_UPDATED = isCatchupUpdated;
            VISIBLE_VIEW_START_TIME = EpgTimeManager.getInstance().getVisibleViewStartTime();
            VISIBLE_VIEW_END_TIME = EpgTimeManager.getInstance().getVisibleViewEndTime();
        }

        @Override
        protected ArrayList<Epg> doInBackground(Void... params) {
            ArrayList<Epg> epgList = EpgManager.getInstance().getChannelEpg(SERVICE_INFO);
            visibleEpgList = getVisibleEpgList(epgList,
                    VISIBLE_VIEW_START_TIME, VISIBLE_VIEW_END_TIME);
            return epgList;
        }

        @Override
        protected void onPostExecute(ArrayList<Epg> epgList) {
            // Skips the result if the presenter has already been collected.
            if (WEAK_PRESENTER.get() != null) {
                WEAK_PRESENTER.get().onReadDbDone(VISIBLE_VIEW_START_TIME,
                        epgList, visibleEpgList, IS_CATCHUP_UPDATED);
            }
        }
    }
}
