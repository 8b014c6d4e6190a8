/*
 * Builds leanback cards for VOD items. Each bind starts a QueryAsyncTask that, off the main
 * thread, looks up the item's favorite, history, full history and list records by id. On Stalker
 * connections outside the favorite and history groups, that task also refreshes the stored
 * favorite and history entries from server data. When the task finishes, its callback uses
 * mGroupId to pick which record feeds the card, then fills the title, the year and genre line, the
 * lock and favorite icons, the progress bar and the poster. mTasks ties each holder to its pending
 * task so unbind can cancel it before the view is reused, and a long press handled by the
 * OnCardKeyListener also swallows the matching key-up.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.view.VodContentListItemCardView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.db.FavoriteFactory;
import tv.solvinia.mytvonline.vod.db.HistoryFactory;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListData;

public class VodContentListItemCardPresenter extends Presenter implements View.OnKeyListener {

    private int mPosterWidth, mPosterHeight;
    private int mBgFocusColor, mBgUnFocusColor;

    /**
     * Pending lookup for each bound holder. onBindViewHolder adds the entry, and
     * onUnbindViewHolder cancels the task and removes the entry so the callback cannot write into
     * a recycled card.
     */
    private final Map<Presenter.ViewHolder, AsyncTask> mTasks = new HashMap<>();
    private boolean mIsTvSeries;
    /**
     * Selects which lookup result a card shows. VOD_FAVORITE_GROUP uses the favorite record,
     * VOD_HISTORY_GROUP uses the history record, and any other value uses the list record. A null
     * id leaves the card without a record, so the title and poster are empty.
     */
    private String mGroupId;
    private OnCardKeyListener mOnCardKeyListener;
    /**
     * Keys into the map that QueryAsyncTask returns. The bind callback reads the same keys back,
     * so both sides must change together.
     */
    private final String KEY_OF_FAVORITE = "favorite";
    private final String KEY_OF_HISTORY = "history";
    private final String KEY_OF_HISTORY_FULL_ITEM = "history_full_item";

    private final String KEY_OF_LIST_ITEM = "list_item";

    public interface OnCardKeyListener {
        boolean onKeyLongPressed(View view, int keyCode, KeyEvent event);
    }
    /**
     * Key code and listener result of the last long press. A true result makes onKey consume the
     * next key-up with that code and then reset this field to null.
     */
    private Pair<Integer, Boolean> userHandle;

    /**
     * Holds a Glide RequestManager tied to the card's context. It is reused for every poster load
     * and for clearing the request on unbind.
     */
    static class ViewHolder extends Presenter.ViewHolder {
        private final RequestManager mGlideManager;

        public ViewHolder(View view) {
            super(view);
            mGlideManager = Glide.with(view.getContext());

            initView();
        }

        public RequestManager getGlideManager() {
            return mGlideManager;
        }

        private void initView() {
            // nothing
        }
    }

    public VodContentListItemCardPresenter(Context context, int bgFocusColor, int bgUnfocusColor, boolean isTvSeries, String groupId, int posterWidth, int posterHeight, OnCardKeyListener listener) {
        mBgFocusColor = bgFocusColor;
        mBgUnFocusColor = bgUnfocusColor;
        mPosterWidth = posterWidth;
        mPosterHeight = posterHeight;
        mIsTvSeries = isTvSeries;
        mGroupId = groupId;
        mOnCardKeyListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The anonymous subclass recolours the info area whenever selection changes, using
        // mBgFocusColor while selected and mBgUnFocusColor otherwise.
        RelativeLayout view = new VodContentListItemCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean onFocused) {
                super.setSelected(onFocused);

                if (onFocused) {
                    getInfoArea().setBackgroundColor(mBgFocusColor);
                } else {
                    getInfoArea().setBackgroundColor(mBgUnFocusColor);
                }
            }
        };

        // Every card reports its keys to this presenter so that long presses reach onKey.
        view.setOnKeyListener(this);
        return new ViewHolder(view);
    }

    /**
     * Server type 0 reads through getStkVodData, 1 through getXtcVodData and 10 through
     * getPlaylistVodData. Any other type returns null, which makes updatePersistentIfNeeded stop.
     */
    private VodItemBase getDataByServerType(int serverType, String itemId) {
        VodItemBase vodData = null;

        if (serverType == 0) {
            vodData = VodManager.get().getStkVodData(itemId, mIsTvSeries);
        } else if (serverType == 1) {
            vodData = VodManager.get().getXtcVodData(itemId, mIsTvSeries);
        } else if (serverType == 10) {
            vodData = VodManager.get().getPlaylistVodData(itemId);
        }

        return vodData;
    }

    /**
     * Runs on the task's background thread. It returns early unless the connection is Stalker, the
     * list record exists, the presenter is not for the favorite or history group, and the server
     * lookup returns data for the id. After that, the favorite entry and the history entry are
     * each rebuilt from the server record if they exist, and the matching preview channel is
     * synced.
     */
    private void updatePersistentIfNeeded(VodListData vodListData, VodListData favListData, VodListData historyListData) {
        if (!ConnectionsManager.getInstance().isStalker()) {
            return;
        }

        if (vodListData == null) {
            return;
        }

        /**
         * favorite screen이거나 history screen에서는 skip
         * */
        if ("VOD_FAVORITE_GROUP".equals(mGroupId) || "VOD_HISTORY_GROUP".equals(mGroupId)) {
            return;
        }

        VodItemBase vodItemBase = getDataByServerType(ConnectionsManager.getInstance().getServerType(), vodListData.getId());
        if (vodItemBase == null) {
            return;
        }

        /**
         Stalker 서버일 경우에만 서버쪽 데이터로 업데이트
         즐겨찾기 데이터와 시청기록 데이터를 각각 처리
         */

        if (favListData != null) {
            // syncPreviewChannel gets true after a favorite update and false after a history
            // update.
            VodManager.get().updateFavVodListData(2, mIsTvSeries, FavoriteFactory.getInstance().createFavorite(vodItemBase));

            // 채널 다시 등록
            VodManager.get().syncPreviewChannel(true, mIsTvSeries);
        }

        if (historyListData != null) {
            VodManager.get().updateFavVodListData(3, mIsTvSeries, HistoryFactory.getInstance().createHistory(vodItemBase, null, null));

            // 채널 다시 등록
            VodManager.get().syncPreviewChannel(false, mIsTvSeries);
        }
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        try {
            // Read once at bind time and captured by the callback, which uses it to decide whether
            // to build a year and genre line.
            int serverType = ConnectionsManager.getInstance().getServerType();

            if (item instanceof VodItemBase) {
                final VodContentListItemCardView view = (VodContentListItemCardView) viewHolder.view;

                // The callback runs from onPostExecute on the main thread, so it may touch views.
                // The map always has all four keys, but any of their values may be null.
                QueryAsyncTask task = new QueryAsyncTask(viewHolder, ((VodItemBase) item).getId(), mIsTvSeries, (holder, stringItemBaseValues) -> {
                    ImageView imgView = view.getImageView();
                    final ImageView favicon = view.getFavoriteView();
                    final ImageView lockView = view.getLockView();
                    final TextView titleView = view.getTitleView();
                    final TextView contentInfo = view.getContentInfoView();
                    final ProgressBar videoProgress = view.getProgressBar();

                    VodListData favInfo = (VodListData) stringItemBaseValues.get(KEY_OF_FAVORITE);
                    VodListData historyInfo = (VodListData) stringItemBaseValues.get(KEY_OF_HISTORY);

                    VodListData listItemData = (VodListData) stringItemBaseValues.get(KEY_OF_LIST_ITEM);
                    VodHistoryItemData historyFullData = (VodHistoryItemData) stringItemBaseValues.get(KEY_OF_HISTORY_FULL_ITEM);

                    VodListData ownerInfo = null;
                    int favIconVisibility = View.VISIBLE;
                    if (mGroupId != null) {
                        switch (mGroupId) {
                            case "VOD_FAVORITE_GROUP":
                                // favoriteview 항상 보이게 한다.

                                // 무조건 있는 정보이다. 왜냐하면 즐겨찾기는 무조건 즐겨찾기 데이터를 가지고 있기때문
                                // favInfo 무조건 있다고 가정함.
                                ownerInfo = favInfo;
                                break;

                            case "VOD_HISTORY_GROUP":
                                // Outside the favorite group, the star shows only when a favorite
                                // record was found for this id.
                                favIconVisibility = favInfo != null ? View.VISIBLE : View.GONE;
                                ownerInfo = historyInfo;
                                break;

                            default:
                                favIconVisibility = favInfo != null ? View.VISIBLE : View.GONE;
                                ownerInfo = listItemData;
                                break;
                        }
                    }

                    // series items don't show playback progress
                    if (hasSeries(historyFullData)) {
                        setHistory(videoProgress, null);
                    } else {
                        // For a non-series item, the bar shows the position against the duration
                        // from the full history record. The bar is hidden when no such record
                        // exists.
                        setHistory(videoProgress, historyFullData);
                    }

                    String title = null;
                    String img = null;
                    String contentInfoText = null;

                    if (ownerInfo != null) {
                        // A censored value of 1 marks the item as adult and shows the lock; any
                        // other value hides the lock.
                        boolean isAdultValue = ownerInfo.getCensored() == 1 ? true : false;
                        lockView.setVisibility(isAdultValue ? View.VISIBLE : View.GONE);
                        favicon.setVisibility(favIconVisibility);

                        title = ownerInfo.getName();
                        img = ownerInfo.getPoster();

                        // server type 0, 1 only: show year and genre
                        if (serverType == 0 || serverType == 1) {
                            // Example: year "2019-05-01" with genre "Drama" gives "2019, Drama".
                            // The year alone gives "2019", and the genre alone gives "Drama".
                            // "n/a" in either field counts as empty.
                            String strYear = buildYear(ownerInfo.getYear());
                            String genere = buildGenre(ownerInfo.getGenres());
                            if (TextUtils.isEmpty(strYear)) {
                                if (!TextUtils.isEmpty(genere)) {
                                    contentInfoText = genere;
                                }
                            } else {
                                if (!TextUtils.isEmpty(genere)) {
                                    contentInfoText = strYear + ", " + genere;
                                } else {
                                    contentInfoText = strYear;
                                }
                            }
                        }
                    }

                    titleView.setText(title);

                    // The info line stays hidden when no year or genre text was built, which is
                    // always the case for server types other than 0 and 1.
                    int contentVisibility = View.GONE;
                    if (!TextUtils.isEmpty(contentInfoText)) {
                        contentInfo.setText(contentInfoText);
                        contentVisibility = View.VISIBLE;
                    }

                    // Sets the info line's visibility, then loads the poster at mPosterWidth x
                    // mPosterHeight in RGB_565. The poster skips the memory cache and shows
                    // cover_vod while loading and on error.
                    contentInfo.setVisibility(contentVisibility);
                    ((ViewHolder) holder).getGlideManager().asBitmap().load(img).transition(BitmapTransitionOptions.withCrossFade(200)).format(DecodeFormat.PREFER_RGB_565).override(mPosterWidth, mPosterHeight).placeholder(R.drawable.cover_vod).error(R.drawable.cover_vod).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).into(imgView);
                    // The shown record, or null, is kept as the card's tag so code holding only
                    // the view can read it.
                    view.setTag(ownerInfo);
                });
                task.execute();

                // Stored so onUnbindViewHolder can cancel it. A later bind of the same holder
                // replaces the entry.
                mTasks.put(viewHolder, task);
            }
        } catch (Exception ex) {
            // Any failure while starting the lookup is only printed, and the card keeps whatever
            // it showed before.
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when playback progress must be hidden for a series, which is always the case
     * for a series presenter. Otherwise it returns false when there is no history record. With a
     * record, it returns true only when the series array is non-empty or both isSeries and
     * hasFiles are positive; for example, isSeries 1 with hasFiles 0 gives false.
     */
    private boolean hasSeries(VodHistoryItemData historyFullData) {
        boolean hasSeries = true;
        if(!mIsTvSeries) {
            if (historyFullData != null) {
                /**
                 * getHistoryVodFullItem( query ) 로 조회된 vodId 에 해당하는 VodHistoryItemData vodHistoryItemData 는
                 * vod, movie 를 구분하지 않기 떄문에.. vodHistoryItemData.getSeries() 의 array 값으로 판단
                 * getSeries != null 이고 array 사이즈가 0 보다 클경우, 또는 isSeries 와 hasFiles 가 모두 0 보다 클경우 -> tv series 로 간주
                 */
                if ((historyFullData.getSeries() != null && historyFullData.getSeries().length > 0) ||
                        (historyFullData.getIsSeries() > 0 && historyFullData.getHasFiles() > 0)) {

                } else if ((historyFullData.getIsSeries() > 0 && historyFullData.getHasFiles() <= 0)
                        || (historyFullData.getIsSeries() <= 0 && historyFullData.getHasFiles() > 0)) {
                    // nonseries
                    hasSeries = false;
                } else if (historyFullData.getIsSeries() <= 0 && historyFullData.getHasFiles() <= 0) {
                    hasSeries = false;
                }
            } else {
                hasSeries = false;
            }
        }
        return hasSeries;
    }

    /**
     * A null record hides the bar and sets max and progress to 0. Each property is written only
     * when it differs from the current value, which avoids needless view updates on rebinds.
     */
    private void setHistory(ProgressBar videoProgress, VodHistoryItemData historyFullItem) {
        final int visibility = historyFullItem == null ? View.GONE : View.VISIBLE;
        final int max = historyFullItem == null ? 0 : (int) historyFullItem.getPlayDuration();
        final int progress = historyFullItem == null ? 0 : (int) historyFullItem.getPlayPosition();

        if (videoProgress.getVisibility() != visibility) {
            videoProgress.setVisibility(visibility);
        }

        if (videoProgress.getMax() != max) {
            videoProgress.setMax(max);
        }

        if (videoProgress.getProgress() != progress) {
            videoProgress.setProgress(progress);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // Cancelling keeps onPostExecute from running, so a slow lookup cannot fill a card that
        // has already been rebound to another item.
        AsyncTask task = mTasks.get(viewHolder);
        if (task != null) {
            task.cancel(true);
            mTasks.remove(viewHolder);
        }

        VodContentListItemCardView view = (VodContentListItemCardView) viewHolder.view;
        ImageView imageView = view.getImageView();
        imageView.setImageDrawable(null);

        TextView title = view.getTitleView();
        title.setText(null);

        TextView content = view.getContentInfoView();
        content.setText(null);

        ImageView favIcon = view.getFavoriteView();
        favIcon.setVisibility(View.GONE);

        ViewHolder holder = (ViewHolder) viewHolder;
        // Clearing the Glide request stops a poster that is still loading from landing in the
        // recycled view.
        holder.getGlideManager().clear(imageView);
    }

    /**
     * Returns empty or null input unchanged, and returns null for "n/a" in any case. Otherwise it
     * scans for the first run of four digits, restarting the run at each non-digit. For example,
     * "12/2019" gives "2019", "20195" gives "2019", and "199" is returned unchanged.
     */
    private String buildYear(String year) {
        if (TextUtils.isEmpty(year))
            return year;
        else if (year.equalsIgnoreCase("n/a"))
            return null;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < year.length(); i++) {
            char c = year.charAt(i);
            if (c >= '0' && c <= '9')
                sb.append(c);
            else
                sb = new StringBuffer();

            if (sb.length() == 4) {
                year = sb.toString();
                break;
            }
        }

        return year;
    }

    /**
     * Maps "n/a" in any case to null; any other value, including empty, passes through.
     */
    private String buildGenre(String genre) {
        if (!TextUtils.isEmpty(genre)) {
            if (genre.equalsIgnoreCase("n/a"))
                genre = null;
        }

        return genre;
    }

    @Override
    public boolean onKey(View v, int KeyCode, KeyEvent event) {
        // Without a listener, every key returns false so the parent handles it.
        if(mOnCardKeyListener == null) {
            return false;
        }

        /**
         * 롱 클릭 이벤트는 mOnCardKeyListener 로 전달하고 그 결과를 리턴한다.
         * 리스너가 처리한 경우 뒤따르는 키업 이벤트는 무시한다.
         */
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
            // The listener's answer becomes the return value and is remembered with the key code
            // for the key-up check below.
            Boolean result = mOnCardKeyListener.onKeyLongPressed(v, KeyCode, event);
            userHandle = Pair.create(KeyCode, result);
            return userHandle.second;
        } else if(event.getAction() == KeyEvent.ACTION_UP) {
            // Only a key-up with the same code after a handled long press is consumed. After an
            // unhandled long press, userHandle keeps false and the key-up falls through.
            if (userHandle != null && (int) userHandle.first == KeyCode && (boolean) userHandle.second) {
                userHandle = null;
                Clog.r("VodContentListItemCardPresenter", "ignore FAVORITE ACTION_UP event. cause by this event already run");
                return true;
            }
        }

        // to propagate the event to parent layout
        return false;
    }

    interface OnQueryListener {
        void onLoadFinished(Presenter.ViewHolder holder, Map<String, VodItemBase> stringItemBaseValues);
    }

    /**
     * Runs the four lookups for one id off the main thread and returns them in a LinkedHashMap
     * keyed by the KEY_OF_ constants; any value may be null.
     */
    class QueryAsyncTask extends AsyncTask<Void, Void, Map<String, VodItemBase>> {
        private String vodId = "";
        private boolean isTvSeires = mIsTvSeries;
        private Presenter.ViewHolder holder = null;
        private OnQueryListener mListener = null;

        QueryAsyncTask(Presenter.ViewHolder holder, String vodId, boolean isTvSeries, OnQueryListener listener) {
            this.holder = holder;
            this.vodId = vodId;
            this.isTvSeires = isTvSeries;
            this.mListener = listener;
        }

        @Override
        protected Map<String, VodItemBase> doInBackground(Void... params) {
            Map<String, VodItemBase> stringItemBaseValues = new LinkedHashMap<>();

            // The queries use the presenter's mIsTvSeries, which is the same value
            // onBindViewHolder passes to the constructor.
            VodListData favInfo = VodManager.get().getFavVodListItem(vodId, mIsTvSeries);
            VodListData historyInfo = VodManager.get().getHistoryVodListItem(vodId, mIsTvSeries);
            VodHistoryItemData historyFullItemData = VodManager.get().getHistoryVodFullItem(vodId, mIsTvSeries);

            VodListData vodListItemData = VodManager.get().getVodListItemData(vodId, mIsTvSeries);

            stringItemBaseValues.put(KEY_OF_FAVORITE, favInfo);
            stringItemBaseValues.put(KEY_OF_HISTORY, historyInfo);
            stringItemBaseValues.put(KEY_OF_HISTORY_FULL_ITEM, historyFullItemData);
            stringItemBaseValues.put(KEY_OF_LIST_ITEM, vodListItemData);

            /**
             * stalker 서버일 경우 즐겨찾기, 시청기록 데이터를 서버의 vod 데이터로 갱신
             */
            updatePersistentIfNeeded(vodListItemData, favInfo, historyInfo);

            return stringItemBaseValues;
        }

        @Override
        protected void onPostExecute(Map<String, VodItemBase> stringItemBaseValues) {
            super.onPostExecute(stringItemBaseValues);
            // Hands the holder and the results to the bind callback on the main thread.
            mListener.onLoadFinished(holder, stringItemBaseValues);
        }
    }

}
