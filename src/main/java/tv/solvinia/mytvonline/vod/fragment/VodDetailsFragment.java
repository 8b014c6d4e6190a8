/*
 * Shows the details screen for one VOD item in a leanback layout. The screen has a full-width
 * overview row with poster, description and action buttons, plus optional cast and media rows.
 * onCreate copies the launching intent's extras into fields. onViewCreated sorts the item into a
 * type code, builds the adapter and overview row, and starts a Retriever for remote metadata; for
 * STK quality and XTC single items it first sends a multi-depth request to MOLTvManager. That
 * request's notifications reach mNotifyListener, are re-posted to mHandler, parsed by VodManager,
 * and only then is loadRetriever called. Retriever callbacks replace the overview item, add cast
 * and media rows and the trailer action, and re-sort rows by header id. Watch actions request a
 * playback URL whose answer returns as a notification and is opened in an external or in-app
 * player; every request and reply is matched by the session value m_instance.hashCode().
 */
package tv.solvinia.mytvonline.vod.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.youtube.player.YouTubeIntents;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import tv.solvinia.mytvonline.common.dialog.ListDialogWithCustomBackground;
import tv.solvinia.mytvonline.common.dialog.wrapper.BaseListDialogWrapper;
import tv.solvinia.mytvonline.common.dialog.wrapper.ChooseQualityDialogWrapper;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.leanback.presenter.VodDetailsActionPresenterSelector;
import tv.solvinia.mytvonline.leanback.presenter.VodDetailsActorPresenter;
import tv.solvinia.mytvonline.leanback.presenter.VodDetailsDescriptionPresenter;
import tv.solvinia.mytvonline.leanback.presenter.VodDetailsFullWidthDetailOverviewRowPresenter;
import tv.solvinia.mytvonline.leanback.presenter.VodDetailsMediaPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.setting.LocaleHelper;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;
import tv.solvinia.mytvonline.vod.VodDetailsActivity;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.db.FavoriteFactory;
import tv.solvinia.mytvonline.vod.externalPlayer.ExternalPlayerManager;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodQualityData;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.VodListFullData;
import tv.solvinia.mytvonline.vod.model.XVodData;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.ImageEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieDetailEntity;
import tv.solvinia.mytvonline.vod.tmdb.managers.Retriever;
import tv.solvinia.mytvonline.vod.tmdb.model.Trailer;
import tv.solvinia.mytvonline.vod.youtube.VodYoutubePlayerActivity;

public class VodDetailsFragment extends DetailsSupportFragment {
    private static final String Tag = "VodDetailsFragment";

    // VOD types
    private static final int VOD_TYPE_STK_MOVIE = 1;
    private static final int VOD_TYPE_STK_QUALITY = 2;
    private static final int VOD_TYPE_STK_MOVIE_WITH_SERIES = 3;
    private static final int VOD_TYPE_STK_TVSERIES = 4;
    private static final int VOD_TYPE_STK_SERIES = 5;
    /**
     * Type codes for the two provider item families plus playlists; they are only compared against
     * mType, so the gaps between values carry no meaning.
     */
    private static final int VOD_TYPE_XTC_SINGLE = 10;
    private static final int VOD_TYPE_XTC_SERIES = 11;
    private static final int VOD_TYPE_PLAYLIST = 12;

    // Action ids
    private static final int ACTION_WATCH_0 = 0;
    /**
     * Also the exclusive upper bound of the watch range: the click listener treats any action id
     * from 0 to 9 as a watch action.
     */
    private static final int ACTION_CHOOSE_EPISODE = 10;
    private static final int ACTION_TRAILER = 11;
    /**
     * The actions adapter is keyed by these ids, so buttons appear in id order: watch (0), choose
     * episode (10), trailer (11), favorite (20).
     */
    private static final int ACTION_FAVORITE = 20;

    // Row header ids, also used as sort order of the rows
    private static final int VOD_DETAILS_ITEM_ID = 923;
    /**
     * Example: if the media row (925) is added before the cast row (924), sort still leaves the
     * order details, cast, media.
     */
    private static final int VOD_DETAILS_CAST_ID = 924;
    private static final int VOD_DETAILS_MEDIA_ID = 925;

    // Notify messages
    private static final int NOTIFYMSG_ERROR_VodChannelList = 4102;
    /**
     * Of these, the VodRealUrl reply is handled 300 ms after it arrives and the other three at
     * once; see mNotifyListener.
     */
    private static final int NOTIFYMSG_OTT_INFO_VodRealUrl_ERROR = 4104;
    private static final int NOTIFYMSG_OTT_INFO_VodChannel = 4616;
    private static final int NOTIFYMSG_OTT_INFO_VodRealUrl = 4618;

    // Youtube player modes
    private static final int PLAYER_TYPE_APP = 1;
    private static final int PLAYER_TYPE_BROWSER = 2;
    private static final int PLAYER_TYPE_INTERNAL_APP = 4;

    /**
     * Set to this in onCreate. Its hashCode is the session value sent with every MOLTvManager and
     * VodManager request, and replies carrying another session are dropped.
     */
    private VodDetailsFragment m_instance;
    private DetailsOverviewRow mDetailOverviewRow;
    private FullWidthDetailsOverviewSharedElementHelper mSharedElementHelper;
    private ClassPresenterSelector mPresenterSelector;
    private ArrayObjectAdapter mAdapter;
    private VodDetailsFullWidthDetailOverviewRowPresenter mFullWidthDetailsOverviewRowPresenter;
    private VodDetailsDescriptionPresenter mDescriptionPresenter;
    private VodDetailsOverviewLogoPresenter mLogoPresenter;
    /**
     * Item passed in the intent. For XTC single items it is replaced by the parsed item after
     * loading; retriever details go into a clone, so this object keeps the intent values.
     */
    private VodItemBase mVodData;
    private String mPosterUrl;
    /**
     * Copied only from SVodData in initData, together with mVodSeries and mVodHasFiles;
     * checkModeAndLoadAdditionalInfo uses these three to choose the STK type code.
     */
    private int[] mVodSeriesArr;
    private int mVodSeries;
    private int mVodHasFiles;
    private boolean mIsTvSeries;
    private VodGroup mVodGroup;
    private String mVodGroupId;
    private String mVodId;
    /**
     * Defaults to 1 when the intent lacks the extra; it is passed through to favorites, the season
     * screen and the player.
     */
    private int mVodListGroupType;
    private VodDetailsActivity mParentActivity;
    /**
     * Parse task started by handleOttInfoVodChannel; it is nulled when the task reports back and
     * cancelled by initVodDataTask.
     */
    private VodManager.VodDataParseTask mVodParseTask;
    /**
     * Filled only when an STK quality item parses successfully; loadVodUrl uses its size to choose
     * between the dialog and direct play.
     */
    private ArrayList<SVodQualityData> mQualityList;
    /**
     * Value returned by the last getVodUrl call. Empty means the request did not start;
     * handleOttGetVod later uses it as a fallback or prefix for the returned path.
     */
    private String mRequestVodCmd;
    /**
     * Stays 0 until checkModeAndLoadAdditionalInfo runs; 0 matches none of the has* predicates, so
     * no action buttons are built for it.
     */
    private int mType = 0;
    /**
     * YouTube key taken either from a retriever trailer or from the XVodData trailer field; it is
     * passed as the video id to startYoutubePlayer.
     */
    private String mYoutubeTrailer;
    /**
     * Created in loadRetriever; it stays null when the builder has nothing for the item's
     * provider, and every use checks for that.
     */
    Retriever retriever;
    private ImageView mTopBgImageView;

    /**
     * Last non-empty backdrop list from the retriever; showChooseQualityDialog picks a random
     * entry as the dialog wallpaper.
     */
    List<ImageEntity> backdrops = null;
    private ListDialogWithCustomBackground mQualityDialog;
    private Locale currentLocale;
    /**
     * Receives the answers to the four requests made in onConfigurationFinished; each handler that
     * adds rows calls sort, so the final order does not depend on which answer comes first.
     */
    private Retriever.Callback retrieverCallback = new Retriever.AbstractCallback() {

        @Override
        public void onConfigurationFinished(Retriever retriever) {
            // loadRetriever showed the loading indicator before configuring, so it is hidden here
            // whatever the outcome.
            mParentActivity.hideLoading();

            // Once the fragment is detached, the retriever is released and this callback
            // unregistered so no later answer touches views that no longer exist.
            if (!isAdded()) {
                if (retriever != null) {
                    retriever.release();
                    retriever.unregisterCallback(this);
                }
                Clog.r(Tag, "retriever configuration finished but retriever no longer needed");
                return;
            }

            // Credits, details, images and videos are requested separately; the three
            // locale-taking requests use the locale read in onCreate.
            if (retriever != null) {
                retriever.requestCredits();
                retriever.requestDetails(currentLocale);
                retriever.requestImages(currentLocale);
                retriever.requestVideos(currentLocale);
            } else {
                mDetailOverviewRow.setItem(mVodData);
                buildActorRows(VOD_DETAILS_CAST_ID);
                buildMediaRows(VOD_DETAILS_MEDIA_ID);
                setBackdrop();
                addTrailerAction();
            }

            // The attribution is shown only when metadata is coming from the retriever.
            mFullWidthDetailsOverviewRowPresenter.showAttribution(retriever != null);

        }

        @Override
        public void onDetailUpdated(MovieDetailEntity detail) {
            Log.d(Tag,"** onDetailUpdated: " + detail + " **");

            // A null detail leaves the original item in the row; otherwise a clone is filled with
            // the remote overview, vote average and runtime.
            VodItemBase detailItem = detail != null ?
                    buildDetailItem(mVodData, detail.getOverview(), detail.getVote_average(), detail.getRuntime()) :
                    mVodData;

            mDetailOverviewRow.setItem(detailItem);
            sort(mAdapter);
        }

        @NonNull
        private VodItemBase buildDetailItem(VodItemBase oldItem, String desc, float rating, int time) {
            // Works on a clone so mVodData keeps its intent values. An empty description, a rating
            // of 0 or a time of 0 keeps the old value. Example: a rating of 7.5 becomes the string
            // "7.5", while a rating of 0 keeps the item's existing rating string.
            VodItemBase newItem = (VodItemBase) oldItem.clone();

            if (oldItem instanceof SVodData) {
                SVodData newSVodItem = (SVodData) newItem;
                newSVodItem.setDescription(TextUtils.isEmpty(desc) ? ((SVodData)oldItem).getDescription() : desc);
                newSVodItem.setRating(rating != 0 ? Float.toString(rating) : ((SVodData)oldItem).getRating());
                newSVodItem.setTime(time == 0 ? ((SVodData)oldItem).getTime() : time);
            }
            else if (oldItem instanceof XVodData) {
                XVodData newXVodItem = (XVodData) newItem;
                newXVodItem.setPlot(TextUtils.isEmpty(desc) ? ((XVodData)oldItem).getPlot() : desc);
                newXVodItem.setRating(rating != 0 ? Float.toString(rating) : ((XVodData)oldItem).getRating());
                newXVodItem.setDuration(time == 0 ? ((XVodData)oldItem).getDuration() : time);
            }
            else if (oldItem instanceof PlaylistVodData) {
                PlaylistVodData newPlayListItem = (PlaylistVodData) newItem;
                newPlayListItem.setDuration(time == 0 ? ((PlaylistVodData)oldItem).getDuration() : time);
            }

            return newItem;
        }

        @Override
        public void onImagesUpdated(List<ImageEntity> backdropImages, List<ImageEntity> posterImages) {
            Log.d(Tag,"** onImagesUpdated **");
            // The first backdrop goes into the top image, and every backdrop path becomes an item
            // in a new media row.
            if (!backdropImages.isEmpty()) {


                Glide.with(getActivity())
                        .asBitmap()
                        .load(backdropImages.get(0).getFile_path())
                        .transition(BitmapTransitionOptions.withCrossFade(200))
                        .format(DecodeFormat.PREFER_RGB_565)
                        .skipMemoryCache(true)
                        .into(mTopBgImageView);

                ArrayObjectAdapter bacdropAdapter = new ArrayObjectAdapter(new VodDetailsMediaPresenter());
                for (ImageEntity backdrop : backdropImages) {
                    bacdropAdapter.add(backdrop.getFile_path());
                }
                String title = getString(R.string.vod_details_media);
                HeaderItem mHeaderItem = new HeaderItem(VOD_DETAILS_MEDIA_ID, title);
                final ListRow mListRow = new ListRow(mHeaderItem, bacdropAdapter);
                mAdapter.add(mListRow);

                // If the quality dialog is already open, a random backdrop becomes its wallpaper
                // straight away; dialogs opened later use the stored backdrops instead.
                if (mQualityDialog != null && mQualityDialog.isVisible() && backdropImages.size() > 0) {
                    Random rand = new Random();
                    int randomIndex = rand.nextInt(backdropImages.size());
                    mQualityDialog.setWallpaper(backdropImages.get(randomIndex).getFile_path());
                }

                backdrops = backdropImages;
            }
            else {
                Log.d(Tag,"onImagesUpdated. but does not contains backdrop");
                buildMediaRows(VOD_DETAILS_MEDIA_ID);
                setBackdrop();
            }

            sort(mAdapter);
        }

        @Override
        public void onTrailerUpdated(Locale locale, Trailer trailer) {
            // Only YouTube trailers add the action. Because it is stored under its id in the
            // sparse adapter, a repeated answer replaces the button rather than adding a second
            // one.
            if ("youtube".equalsIgnoreCase(trailer.getType().toLowerCase())) {
                Log.d(Tag, "** onVideoUpdated. locale: " + locale + " trailer: " + trailer);
                mYoutubeTrailer = trailer.getTrailerKey();
                SparseArrayObjectAdapter adapter = (SparseArrayObjectAdapter) mDetailOverviewRow.getActionsAdapter();
                Action action = new Action(ACTION_TRAILER, getString(R.string.vod_details_action_trailer));
                action.setIcon(getResources().getDrawable(R.drawable.ic_trailer, null));
                adapter.set(ACTION_TRAILER, action);
            }
            else if (hasTrailerAction()) {
                Log.d(Tag, "** onVideoUpdated. update trailer on portal server **");
                addTrailerAction();
            }
            else {
                // With no usable trailer, a reply for a non-default locale triggers one more
                // request in the default locale; the reply to that request matches DEFAULT_LOCALE
                // and stops the retry.
                if (!Retriever.DEFAULT_LOCALE.equals(locale)) {
                    Log.d(Tag, "** onVideoUpdated. but TMDb has not locale(" + locale + ") trailer. request default locale to TMDb **");
                    retriever.requestVideos();
                }
                else
                    Log.d(Tag,"** onVideoUpdated but does not contains trailer **");
            }
        }

        @Override
        public void onCreditsUpdated(List<CastEntity> cast) {
            Log.d(Tag,"** onCreditsUpdated **");

            // Retriever cast members are added as CastEntity objects; the click listener searches
            // by person id for these and by name for plain strings.
            if (!cast.isEmpty()) {
                ArrayObjectAdapter actorAdapter = new ArrayObjectAdapter(new VodDetailsActorPresenter(getContext()));
                for (CastEntity actor : cast) {
                    actorAdapter.add(actor);
                }
                String title = getString(R.string.vod_details_cast);
                HeaderItem mHeaderItem = new HeaderItem(VOD_DETAILS_CAST_ID, title);
                final ListRow mListRow = new ListRow(mHeaderItem, actorAdapter);
                mAdapter.add(mListRow);
            }
            else {
                Log.d(Tag, "onCreditsUpdated. but does not contains casts");
                buildActorRows(VOD_DETAILS_CAST_ID);
            }

            sort(mAdapter);
        }

        // Bubble sort of the rows by header id
        private void sort(ArrayObjectAdapter adapter) {
            for(int lastSorted = adapter.size()-1; lastSorted > 0; lastSorted--) {
                for(int index = 0; index < lastSorted; index++) {
                    Row r1 = (Row) adapter.get(index);
                    HeaderItem h1 = r1.getHeaderItem();
                    Row r2 = (Row) adapter.get(index + 1);
                    HeaderItem h2 = r2.getHeaderItem();
                    if(h1 != null && h2 != null && h1.getId() > h2.getId()) {
                        adapter.replace(index,r2);
                        adapter.replace(index + 1,r1);
                        Clog.r(Tag, "Row Replace [" +  h1.getName() + "] " + index + " to " + adapter.indexOf(r1) +
                                " [" + h2.getName() + "] " + (index+1) + " to " + adapter.indexOf(r2));
                    }

                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is a VodDetailsActivity; the loading indicator calls throughout use
        // this reference.
        mParentActivity = (VodDetailsActivity) getActivity();
        m_instance = this;
        // The intent is read here so the fields exist before onViewCreated classifies the item.
        initData(getActivity().getIntent());
        // Locale passed to the retriever's details, images and videos requests.
        currentLocale = LocaleHelper.getCurrentLocale(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment's view contains the details_rows_dock group; a top image layout is
        // added to it, and its ImageView receives every backdrop load.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup detailsDock = rootView.findViewById(R.id.details_rows_dock);
        FrameLayout topImgLayout =  (FrameLayout)inflater.inflate(R.layout.vod_details_top_image, detailsDock, false);
        mTopBgImageView = topImgLayout.findViewById(R.id.vod_details_top_img);
        detailsDock.addView(topImgLayout);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Item click and select listeners for the cast and media rows.
        setupEventListener();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: classification sets mType before buildDetailsOverviewRow chooses buttons,
        // and setupAdapter must create mAdapter before the overview row is added. Quality and XTC
        // single items defer loadRetriever until their multi-depth parse finishes or fails.
        prepareBackground();
        checkModeAndLoadAdditionalInfo();
        setupAdapter();
        buildDetailsOverviewRow(null);

        if (getCurType() != VOD_TYPE_STK_QUALITY && getCurType() != VOD_TYPE_XTC_SINGLE) {
            loadRetriever();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so the callback comes back when the fragment is
        // restarted.
        if (retriever != null)
            retriever.registerCallback(retrieverCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the retriever and detaches the callback while stopped; onStart registers it
        // again.
        if (retriever != null) {
            retriever.release();
            retriever.unregisterCallback(retrieverCallback);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the indicator and cancels any parse task so its listener cannot run after the
        // views are gone.
        mParentActivity.hideLoading();
        initVodDataTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops notifications and drops pending handler messages, including the delayed VodRealUrl
        // reply and the delayed YouTube launch.
        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Tells the parse task to exit, detaches its listener, cancels it with interruption and clears
     * the field; does nothing when no task is running.
     */
    private void initVodDataTask() {
        if (mVodParseTask != null) {
            mVodParseTask.setExit(true);
            mVodParseTask.removeListener();
            mVodParseTask.cancel(true);
            mVodParseTask = null;
        }
    }

    /**
     * Reads the group, list group type, item and series flag from the intent. A null intent leaves
     * every field at its default, and mType then stays 0 during classification.
     */
    private void initData(Intent intent) {
        if (intent != null) {
            mVodGroup = intent.getParcelableExtra("param_group");
            if (mVodGroup != null) {
                // The group id is later used for the adult-group favorite check and, parsed as an
                // int, in the multi-depth request.
                mVodGroupId = mVodGroup.getId();
            }

            mVodListGroupType = intent.getIntExtra("param_vod_list_group_type", 1);
            Clog.r(Tag, "initData mVodListGroupType = " + mVodListGroupType);
            mVodData = intent.getParcelableExtra("param_vod");

            if (mVodData != null) {
                mVodId = mVodData.getId();

                // Each item subclass supplies its poster URL from a different field; STK items
                // also supply the series fields used in classification.
                if (mVodData instanceof SVodData) {
                    SVodData stkVod = (SVodData) mVodData;
                    mPosterUrl = stkVod.getScreenShotUrl();
                    mVodSeriesArr = stkVod.getSeries();
                    mVodSeries = stkVod.getIsSeries();
                    mVodHasFiles = stkVod.getHasFiles();
                    Clog.r(Tag,"stk desc = " + stkVod.getDescription());
                } else if (mVodData instanceof  XVodData){
                    XVodData xtcVod = (XVodData) mVodData;
                    mPosterUrl = xtcVod.getStreamIcon();
                    Clog.r(Tag,"xtc desc = " + xtcVod.getPlot());
                }
                else if (mVodData instanceof PlaylistVodData) {
                    PlaylistVodData plData = (PlaylistVodData) mVodData;
                    mPosterUrl = plData.getLogoUrl();
                }
            }

            mIsTvSeries = intent.getBooleanExtra("param_is_tvseries", false);
        }
    }

    private void prepareBackground() {
        // Replaces the activity window background with the shape_rect_black drawable.
        Drawable mBackgroundDrawable = getResources().getDrawable(R.drawable.shape_rect_black, null);
        getActivity().getWindow().setBackgroundDrawable(mBackgroundDrawable);
    }

    private void setupEventListener() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    private void setupAdapter() {
        // The description's detail button only logs when pressed.
        mDescriptionPresenter = new VodDetailsDescriptionPresenter(view -> Clog.r(Tag, "Description detail button clicked"));
        mLogoPresenter = new VodDetailsOverviewLogoPresenter();
        mFullWidthDetailsOverviewRowPresenter = new VodDetailsFullWidthDetailOverviewRowPresenter(mDescriptionPresenter, mLogoPresenter);
        mFullWidthDetailsOverviewRowPresenter.setActionsBackgroundColor(getResources().getColor(R.color.vod_details_overview_action_bar_bg, null));
        mFullWidthDetailsOverviewRowPresenter.setBackgroundColor(getResources().getColor(R.color.vod_details_overview_bg, null));
        // The overview row starts in the half state.
        mFullWidthDetailsOverviewRowPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);
        mSharedElementHelper = new FullWidthDetailsOverviewSharedElementHelper();
        // Links this screen to the "poster" shared element for the enter transition.
        mSharedElementHelper.setSharedElementEnterTransition(getActivity(), "poster");
        mFullWidthDetailsOverviewRowPresenter.setListener(mSharedElementHelper);
        mFullWidthDetailsOverviewRowPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                // Ids 0 to 9 are watch actions; the id is passed to loadVodUrl.
                if (action.getId() >= ACTION_WATCH_0 && action.getId() < ACTION_CHOOSE_EPISODE) {
                    Clog.r(Tag, "ACTION_WATCH id = " + action.getId());
                    loadVodUrl((int)action.getId());
                } else if (action.getId() == ACTION_CHOOSE_EPISODE) {
                    Clog.r(Tag, "ACTION_CHOOSE_EPISODE");
                    if (getActivity() != null) {
                        MolUtils.startVodSeasonActivity(getActivity(),mVodGroup, mVodListGroupType, mVodData, mIsTvSeries);
                    }
                } else if (action.getId() == ACTION_TRAILER) {
                    mParentActivity.showLoading();
                    startYoutubePlayer(mYoutubeTrailer, PLAYER_TYPE_APP);
                } else if (action.getId() == ACTION_FAVORITE) {
                    // Toggle: an existing favorite is removed, otherwise a new entry built by
                    // FavoriteFactory is inserted. Either way the preview channel is synced and
                    // the icon flipped, and notifyItemRangeChanged over every action makes the
                    // presenter redraw the new icon.
                    if (VodManager.get().getFavVodListItem(mVodId, mIsTvSeries) != null) {
                        VodManager.get().removeFavVodItem(mVodId, mIsTvSeries);
                        VodManager.get().syncPreviewChannel(true, mIsTvSeries);
                        action.setIcon(getResources().getDrawable(R.drawable.ic_favorite));
                    } else {
                        VodListFullData favItem = FavoriteFactory.getInstance().createFavorite(mVodData);

                        VodManager.get().insertFavVodListData(mVodListGroupType,
                                mIsTvSeries, favItem);
                        VodManager.get().syncPreviewChannel(true, mIsTvSeries);
                        action.setIcon(getResources().getDrawable(R.drawable.ic_vod_favorite));
                    }
                    SparseArrayObjectAdapter adapter = (SparseArrayObjectAdapter) mDetailOverviewRow.getActionsAdapter();
                    adapter.notifyItemRangeChanged(0, adapter.size());
                }
            }
        });

        mPresenterSelector = new ClassPresenterSelector();
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, mFullWidthDetailsOverviewRowPresenter);
        // Large zoom focus on list row items, with shadows, kept foreground and select dimming
        // turned off.
        ListRowPresenter mListRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE) {
            @Override
            protected void initializeRowViewHolder(RowPresenter.ViewHolder vh) {
                super.initializeRowViewHolder(vh);
            }
        };
        mListRowPresenter.setShadowEnabled(false);
        mListRowPresenter.setKeepChildForeground(false);
        mListRowPresenter.setSelectEffectEnabled(false);
        mPresenterSelector.addClassPresenter(ListRow.class, mListRowPresenter);

        // One adapter holds every row; the class presenter selector renders DetailsOverviewRow
        // with the full-width presenter and ListRow with the list row presenter.
        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        setAdapter(mAdapter);
    }

    private void buildDetailsOverviewRow(Object object) {
        // The only caller passes null, so the row starts with an empty VodItemBase and gets its
        // real item through setItem once metadata or the fallback arrives.
        mDetailOverviewRow = new DetailsOverviewRow(object != null ? object : new VodItemBase());
        // The poster loads asynchronously into the row's image. cover_vod is shown while loading
        // and also on failure, since the failed-load drawable is set as the row image.
        Glide.with(requireActivity())
                .load(mPosterUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .placeholder(R.drawable.cover_vod)
                .error(R.drawable.cover_vod)
                .into(new CustomTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        mDetailOverviewRow.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        mDetailOverviewRow.setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

        // A sparse adapter keyed by action id, so set() on an existing id replaces that button and
        // buttons stay ordered by id.
        SparseArrayObjectAdapter sparseAdapter = new SparseArrayObjectAdapter();
        sparseAdapter.setPresenterSelector(new VodDetailsActionPresenterSelector());
        mDetailOverviewRow.setActionsAdapter(sparseAdapter);
        mDetailOverviewRow.setHeaderItem(new HeaderItem(VOD_DETAILS_ITEM_ID, "Details"));

        // For quality items the buttons wait until the quality list is parsed; onLoadSuccess then
        // calls initActionButton.
        if (getCurType() != VOD_TYPE_STK_QUALITY) {
            initActionButton(getCurType());
        }
        else
            Clog.d(Tag, "pending action button. wait for quality list generation");

        mAdapter.add(mDetailOverviewRow);
    }

    /**
     * Returns 1 when a cast row was added, else 0. The actor string is split on commas first, else
     * on slashes; spaces are kept, so "A, B" yields "A" and " B". A single name with neither
     * separator yields no row.
     */
    private int buildActorRows(int headerId) {
        String actor = null;

        if (mVodData instanceof SVodData)
            actor = ((SVodData)mVodData).getActors();
        else if (mVodData instanceof XVodData)
            actor = ((XVodData)mVodData).getCast();

        Clog.r(Tag,"buildActorRows actors = " + actor);
        // Empty strings and the values "n/a" and "null" in any case mean no cast.
        if (TextUtils.isEmpty(actor) || actor.toLowerCase().equals("n/a") || actor.toLowerCase().equals("null")) {
            return 0;
        }

        String[] actorArr = null;

        if (actor.contains(",")) {
            actorArr = actor.split(",");
        }
        else if (actor.contains("/")) {
            actorArr = actor.split("/");
        }

        if (actorArr != null && actorArr.length > 0) {
            ArrayObjectAdapter actorAdapter = new ArrayObjectAdapter(new VodDetailsActorPresenter(getContext()));

            for (String str : actorArr) {
                actorAdapter.add(str);
            }

            String title = getString(R.string.vod_details_cast);
            HeaderItem mHeaderItem = new HeaderItem(headerId, title);
            final ListRow mListRow = new ListRow(mHeaderItem, actorAdapter);
            mAdapter.add(mListRow);
            return 1;
        }

        return 0;
    }

    /**
     * Only XVodData items carry backdrop paths; each path becomes a string item in the media row,
     * and an empty or null list adds no row.
     */
    private void buildMediaRows(int headerId) {
        Clog.r(Tag,"buildMediaRows id = " + headerId);
        if (mVodData != null
                && mVodData instanceof  XVodData) {
            XVodData xtcVod = (XVodData) mVodData;
            String[] pathList = xtcVod.getBackdropPath();

            ArrayObjectAdapter actorAdapter = new ArrayObjectAdapter(new VodDetailsMediaPresenter());
            if (pathList != null && pathList.length > 0) {
                for (String str : pathList) {
                    Clog.r(Tag,"buildMediaRows str = " + str);
                    actorAdapter.add(str);
                }
                String title = getString(R.string.vod_details_media);
                HeaderItem mHeaderItem = new HeaderItem(headerId, title);
                final ListRow mListRow = new ListRow(mHeaderItem, actorAdapter);
                mAdapter.add(mListRow);
            }
        }
    }

    /**
     * Chooses mType from the item's class and fields. STK: the series flag means SERIES, a
     * non-empty series array means MOVIE_WITH_SERIES, isSeries>0 means TVSERIES with files or
     * MOVIE without, and otherwise files mean QUALITY, else MOVIE. Example: not a series, empty
     * array, isSeries 0, hasFiles 2 gives QUALITY and starts the multi-depth load. An exception is
     * logged and leaves mType as far as it was set.
     */
    private void checkModeAndLoadAdditionalInfo() {
        try {
            Clog.r(Tag, "checkModeAndLoadAdditionalInfo serverType = " + ConnectionsManager.getInstance().getServerType());
            if (mVodData instanceof SVodData) {
                SVodData stkVod = (SVodData) mVodData;
                if (mIsTvSeries) {
                    mType = VOD_TYPE_STK_SERIES;
                } else {
                    if (mVodSeriesArr != null && mVodSeriesArr.length > 0) {
                        mType = VOD_TYPE_STK_MOVIE_WITH_SERIES;
                    } else if (mVodSeries > 0) {
                        if (mVodHasFiles > 0) {
                            mType = VOD_TYPE_STK_TVSERIES;
                        } else {
                            mType = VOD_TYPE_STK_MOVIE;
                        }
                    } else {
                        if (mVodHasFiles > 0) {
                            mType = VOD_TYPE_STK_QUALITY;
                            loadMultiDepthInfo();
                        } else {
                            mType = VOD_TYPE_STK_MOVIE;
                        }
                    }
                }
            } else if (mVodData instanceof XVodData) {
                XVodData xtcVod = (XVodData) mVodData;
                if (!mIsTvSeries) {
                    mType = VOD_TYPE_XTC_SINGLE;
                    loadMultiDepthInfo();
                } else {
                    mType = VOD_TYPE_XTC_SERIES;
                }
            } else if (mVodData instanceof PlaylistVodData) {
                mType = VOD_TYPE_PLAYLIST;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Watch button under id 0; clicking it calls loadVodUrl.
     */
    private void buildSingleVodActionButton() {
        SparseArrayObjectAdapter adapter = (SparseArrayObjectAdapter) mDetailOverviewRow.getActionsAdapter();
        Action a_watch = new Action(ACTION_WATCH_0, getString(R.string.vod_details_action_watch));
        a_watch.setIcon(getResources().getDrawable(R.drawable.ic_play, null));
        adapter.set(ACTION_WATCH_0, a_watch);
    }

    /**
     * Choose episode button; clicking it opens the season screen for this item.
     */
    private void buildSeriesActionButton () {
        SparseArrayObjectAdapter adapter = (SparseArrayObjectAdapter) mDetailOverviewRow.getActionsAdapter();
        Action a_choose_ep = new Action(ACTION_CHOOSE_EPISODE, getString(R.string.vod_details_action_choose_episode));
        a_choose_ep.setIcon(getResources().getDrawable(R.drawable.ic_tvseries, null));
        adapter.set(ACTION_CHOOSE_EPISODE, a_choose_ep);
    }

    /**
     * Adds the trailer action from the XVodData trailer field, when it is not empty, and stores
     * that key for playback.
     */
    private void addTrailerAction() {
        if (mVodData != null
                && mVodData instanceof XVodData) {
            XVodData xtcVod = (XVodData) mVodData;
            Clog.r(Tag,"addXtcTrailerAction youtube trailer = " + xtcVod.getYoutubeTrailer());
            if (!TextUtils.isEmpty(xtcVod.getYoutubeTrailer())) {
                mYoutubeTrailer = xtcVod.getYoutubeTrailer();
                SparseArrayObjectAdapter adapter = (SparseArrayObjectAdapter) mDetailOverviewRow.getActionsAdapter();
                Action action = new Action(ACTION_TRAILER, getString(R.string.vod_details_action_trailer));
                action.setIcon(getResources().getDrawable(R.drawable.ic_trailer, null));
                adapter.set(ACTION_TRAILER, action);
            }
        }
    }

    /**
     * True only for an XVodData item with a non-empty trailer field.
     */
    private boolean hasTrailerAction() {
        boolean isXtc = (mVodData instanceof XVodData);
        return isXtc && !TextUtils.isEmpty(((XVodData)mVodData).getYoutubeTrailer());
    }

    /**
     * Favorites are refused for items in an adult group (checked per series or movie lists) and
     * for parental-locked items.
     */
    private boolean canFavoriteAction() {
        boolean adultVod;

        if (mIsTvSeries) {
            adultVod = VodManager.get().isTvSeriesAdultGroup(mVodGroupId);
        } else {
            adultVod = VodManager.get().isVodAdultGroup(mVodGroupId);
        }

        if (adultVod) {
            Clog.r(Tag,"addFavoriteAction adult content");
            return false;
        }

        if (VodManager.get().isParentalLocked(mVodData)) {
            Clog.r(Tag,"addFavoriteAction parental locked");
            return false;
        }

        return true;
    }

    /**
     * The icon reflects whether the item is already in the favorites for the current list kind;
     * the action has no label.
     */
    private void buildFavoriteActionButton() {

        Object loadFavItem = VodManager.get().getFavVodListItem(mVodId,mIsTvSeries);
        Drawable drawable;

        if (loadFavItem != null) {
            drawable = getResources().getDrawable(R.drawable.ic_vod_favorite, null);
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_favorite, null);
        }

        SparseArrayObjectAdapter adapter = (SparseArrayObjectAdapter) mDetailOverviewRow.getActionsAdapter();
        Action action = new Action(ACTION_FAVORITE);
        action.setIcon(drawable);
        adapter.set(ACTION_FAVORITE, action);
    }

    /**
     * Takes the first parsed item and copies the number, stream type, id, name, category,
     * container extension and real path over from the current item. An empty list or a
     * non-XVodData item raises an exception that is caught, giving null, and the caller then keeps
     * the current item.
     */
    private XVodData buildXtcSingleVodInfo(ArrayList vodList) {
        try {
            XVodData newXtc = (XVodData) vodList.get(0);
            XVodData oldXtc = (XVodData) mVodData;

            newXtc.setNum(oldXtc.getNum());
            newXtc.setStreamType(oldXtc.getStreamType());
            newXtc.setId(oldXtc.getId());
            newXtc.setName(oldXtc.getName());
            newXtc.setCategoryId(oldXtc.getCategoryId());
            newXtc.setContainerExtension(oldXtc.getContainerExtension());
            newXtc.setRealPath(oldXtc.getRealPath());
            return newXtc;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Clears every action first, then adds the watch button; initActionButton adds the favorite
     * button again afterwards if allowed.
     */
    private void buildQualityActionButton() {

        SparseArrayObjectAdapter adapter = (SparseArrayObjectAdapter) mDetailOverviewRow.getActionsAdapter();
        adapter.clear();

        Drawable drawable = getResources().getDrawable(R.drawable.ic_play, null);
        String actionTitle = getString(R.string.vod_details_action_watch);
        Action action = new Action(ACTION_WATCH_0, actionTitle);
        action.setIcon(drawable);
        adapter.set(ACTION_WATCH_0, action);
    }

    /**
     * At most one of watch, series and quality applies, since their type sets do not overlap. The
     * favorite button is added for every known type that passes canFavoriteAction, and type 0 gets
     * nothing.
     */
    private void initActionButton(int type) {
        if (hasWatch(type)) {
            buildSingleVodActionButton();
        }
        else if (hasSeries(type)) {
            buildSeriesActionButton();
        }
        else if (hasQuality(type)) {
            buildQualityActionButton();
        }

        if (hasFavorite(type) && canFavoriteAction())
            buildFavoriteActionButton();
    }

    /**
     * Without a server connection it shows a toast with the db id, cancels any parse task and
     * finishes the activity. Otherwise it shows loading, listens for notifications and sends the
     * multi-depth request tagged with this fragment's session.
     */
    private void loadMultiDepthInfo() {
        int session = m_instance.hashCode();

        if (!ConnectionsManager.getInstance().isServerConnected()) {
            Clog.r(Tag, "loadMultiDepthInfo - not connected");
            Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data) + " - " + ConnectionsManager.getInstance().getDbId(), Toast.LENGTH_SHORT).show();
            initVodDataTask();
            getActivity().finish();
            return;
        }

        mParentActivity.showLoading();
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);

        // A group id that does not parse as an int falls back to 0.
        int groupId = 0;
        try {
            groupId = Integer.parseInt(mVodGroupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Clog.r(Tag, "loadMultiDepthInfo session = " + session);
        Clog.r(Tag, "loadMultiDepthInfo vodId = " + mVodId);
        MOLTvManager.getInstance().appOttGetVodMultiDepthList(ConnectionsManager.getInstance().getDbId(), session, mVodId, 1, "0", "0", groupId, "*", mIsTvSeries);
    }

    /**
     * An SVodData item names its own provider and uses the id from getKinopoiskId; an XVodData
     * item uses "tmdb" with its TMDb id; other items pass empty strings. Series type codes ask for
     * "tv" metadata and all others for "movie".
     */
    private void loadRetriever() {
        String retrieverProvider = "";
        String vodId = "";
        if (mVodData instanceof SVodData) {
            retrieverProvider = ((SVodData) mVodData).getAutoCompleteProvider();
            vodId = ((SVodData) mVodData).getKinopoiskId();
        }
        else if (mVodData instanceof XVodData) {
            vodId = Integer.toString(((XVodData) mVodData).getTmdbId());
            retrieverProvider = "tmdb";
        }

        String mediaType = hasSeries(getCurType()) ? "tv" : "movie";
        retriever = new Retriever.Builder().build(getContext(), retrieverProvider);

        // With a retriever, loading is shown until onConfigurationFinished; without one, the row
        // is filled from local data at once and no attribution is shown.
        if (retriever != null) {
            mParentActivity.showLoading();
            retriever.registerCallback(retrieverCallback);
            retriever.configuration(mediaType, vodId);
        }
        else {
            mDetailOverviewRow.setItem(mVodData);
            buildActorRows(VOD_DETAILS_CAST_ID);
            buildMediaRows(VOD_DETAILS_MEDIA_ID);
            setBackdrop();
            addTrailerAction();
            mFullWidthDetailsOverviewRowPresenter.showAttribution(false);
        }
    }

    // VOD NOTIFY
    private VodManager.VodItemLoadListener openVodItemLoadListener = new VodManager.VodItemLoadListener() {

        @Override
        public void onLoadSuccess(String groupId, int pageIndex, String path, VodManager.VodPageInfo vodPageInfo) {
            mVodParseTask = null;

            // Only a non-empty parsed list counts as success; an empty or missing list is treated
            // like a failure, though without deleting the file.
            if (vodPageInfo != null && vodPageInfo.getVodList() != null && vodPageInfo.getVodList().size() != 0) {
                switch (getCurType()) {
                    case VOD_TYPE_STK_QUALITY:
                        mQualityList = vodPageInfo.getVodList();
                        // Now that the quality list exists, the buttons deferred in
                        // buildDetailsOverviewRow are built.
                        initActionButton(mType);
                        break;

                    case VOD_TYPE_XTC_SINGLE:
                        XVodData xtcVod = buildXtcSingleVodInfo(vodPageInfo.getVodList());
                        if (xtcVod != null) {
                            // The parsed item replaces mVodData, and mVodId is refreshed to match.
                            m_instance.mVodData = xtcVod;
                            m_instance.mVodId = m_instance.mVodData.getId();
                        }
                        break;
                }
                loadRetriever();
                mParentActivity.hideLoading();
            }
            else {
                Clog.e(Tag, "onLoadSuccess vodPageInfo = " + vodPageInfo);
                mParentActivity.hideLoading();
                Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
                loadRetriever();
            }
        }

        @Override
        public void onLoadFail(String groupId, int pageIndex, String path) {
            mVodParseTask = null;

            // On failure the file at the returned path is deleted before the error toast.
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                file.delete();
            }
            mParentActivity.hideLoading();
            Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
            loadRetriever();

        }
    };

    /**
     * Handles the multi-depth reply. Replies from another session are ignored. The listener is
     * removed once the right reply arrives, and the parse type code for the current item type is
     * passed to VodManager; other item types are not parsed. Exceptions are caught and logged.
     */
    private void handleOttInfoVodChannel(Bundle bundle) {
        try {
            int dbId = bundle.getInt("db_id");
            int session = bundle.getInt("session");
            String path = bundle.getString("path");
            String groupType = bundle.getString("group_id");
            Clog.r(Tag, "*** NOTIFYMSG_OTT_INFO_VodChannel ***");
            Clog.r(Tag, "dbId = " + dbId);
            Clog.r(Tag, "session = " + session);
            Clog.r(Tag, "path = " + path);
            Clog.r(Tag, "groupId = " + groupType);
            Clog.r(Tag, "************************************");

            if (session != m_instance.hashCode()) {
                Clog.r(Tag, "NOTIFYMSG_OTT_INFO_VodChannel mismatch session = " + session);
                return;
            }

            MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
            int type = 0;
            if (getCurType() == VOD_TYPE_STK_QUALITY) {
                type = 4;
            }
            else if (getCurType() == VOD_TYPE_XTC_SINGLE) {
                type = 5;
            }
            else {
                Log.d(Tag, "* this type parse does not supported: " + type + " *");
                return;
            }

            mVodParseTask = VodManager.get().parseVod(type, groupType, 1, path, mIsTvSeries, openVodItemLoadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the playback URL reply. After the session check it stops listening and hides
     * loading. For non-playlist items it builds the final path: an empty path uses mRequestVodCmd,
     * and a path without "://" is appended to it, so "base/" and "movie.mkv" give
     * "base/movie.mkv".
     */
    private void handleOttGetVod(Bundle bundle) {
        bundle.getInt("db_id");
        int session = bundle.getInt("session");
        Clog.r(Tag, "NOTIFYMSG_OTT_INFO_VodRealUrl session = " + session);

        if (session != m_instance.hashCode()) {
            Clog.r(Tag, "NOTIFYMSG_OTT_INFO_VodRealUrl session mismatch");
            return;
        }

        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        mParentActivity.hideLoading();
        String vodPath = bundle.getString("vod_path");
        Clog.d(Tag, "NOTIFYMSG_OTT_INFO_VodRealUrl vodPath = " + vodPath);
        int vodType;

        if (mVodData instanceof PlaylistVodData) {
            vodType = 2;
        }
        else {
            vodType = 1;
            if (TextUtils.isEmpty(vodPath)) {
                vodPath = mRequestVodCmd;
            }
            else if (vodPath.indexOf("://") == -1) {
                vodPath = String.format("%s%s", mRequestVodCmd, vodPath);
            }
        }
        // A configured external player receives the URL in a view intent; otherwise the in-app
        // player gets the path, the type code and the list context.
        ExternalPlayerManager externalPlayerManager = new ExternalPlayerManager(requireContext().getPackageManager());

        if (getActivity() != null) {
            final ResolveInfo externalPlayer = externalPlayerManager.getExternalPlayer();

            if (externalPlayer != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName(externalPlayer.activityInfo.packageName,
                        externalPlayer.activityInfo.name));
                intent.setData(Uri.parse(vodPath));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
            else {
                MolUtils.startVodPlayerActivity(getActivity(), mVodData.getName(), vodPath, vodType, mVodGroup, mVodListGroupType, mVodData, mIsTvSeries);
            }
        }
    }

    /**
     * Requests the URL for the chosen quality; the reply comes back as a VodRealUrl notification.
     * A null item or an empty result hides loading and shows the cannot-play toast.
     */
    private void handleStartQualityItem(SVodQualityData item) {
        mParentActivity.showLoading();
        int dbId = ConnectionsManager.getInstance().getDbId();
        int session = m_instance.hashCode();
        String quality = item != null ? VodManager.get().getVodUrl(dbId, session, mVodData, item, -1, mIsTvSeries, mNotifyListener) : "";
        m_instance.mRequestVodCmd = quality;

        if (TextUtils.isEmpty(m_instance.mRequestVodCmd)) {
            mParentActivity.hideLoading();
            Toast.makeText(getActivity(), getString(R.string.video_error_can_not_play),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists the parsed qualities under the item name, and a click plays that quality. A random
     * stored backdrop becomes the wallpaper when one is known; otherwise onImagesUpdated may set
     * it while the dialog is showing.
     */
    private void showChooseQualityDialog() {
        ChooseQualityDialogWrapper wrapper = new ChooseQualityDialogWrapper(requireContext(),
                new BaseListDialogWrapper.OnListDialogEventListener<SVodQualityData>() {
                    @Override
                    public void onItemClicked(SVodQualityData data, int itemPos) {
                        handleStartQualityItem(data);
                    }
                });

        wrapper.setCommonTitle(mVodData.getName());
        mQualityDialog = wrapper.build(mQualityList, 0);

        if (backdrops != null && backdrops.size() > 0) {
            Random rand = new Random();
            int randomIndex = rand.nextInt(backdrops.size());
            mQualityDialog.setWallpaper(backdrops.get(randomIndex).getFile_path());
        }
        mQualityDialog.disableBlur();
        mQualityDialog.show(requireFragmentManager(), "ListDialogWithCustomBackground");

    }


    /**
     * Starts playback for the current type. Quality items with more than one entry open the
     * dialog, one entry plays directly, and none shows the error toast. The other playable types
     * request a URL whose reply arrives through mNotifyListener, and an empty result or an
     * unsupported type shows the error toast.
     */
    private void loadVodUrl(int pos) {
        boolean showError = true;
        int dbId = ConnectionsManager.getInstance().getDbId();
        int session = m_instance.hashCode();

        switch (getCurType()) {
            case VOD_TYPE_STK_QUALITY:
                if (mQualityList != null && mQualityList.size() > 1) {
                    showError = false;
                    showChooseQualityDialog();
                }
                else if (mQualityList != null && mQualityList.size() == 1) {
                    showError = false;
                    handleStartQualityItem(mQualityList.get(0));
                }
                break;

            // Only this branch shows loading; it is hidden again if no request was started.
            case VOD_TYPE_STK_MOVIE: {
                mParentActivity.showLoading();
                m_instance.mRequestVodCmd = VodManager.get().getVodUrl(dbId, session, mVodData, mVodData, -1, mIsTvSeries, mNotifyListener);
                if (TextUtils.isEmpty(m_instance.mRequestVodCmd)) {
                    mParentActivity.hideLoading();
                }
            }
            break;

            case VOD_TYPE_XTC_SINGLE: {
                m_instance.mRequestVodCmd = VodManager.get().getVodUrl(dbId, session, mVodData, mVodData, -1, mIsTvSeries, mNotifyListener);
            }
            break;

            case VOD_TYPE_PLAYLIST: {
                // Playlist requests pass -1 instead of the server db id.
                m_instance.mRequestVodCmd = VodManager.get().getVodUrl(-1, session, mVodData, mVodData, -1, mIsTvSeries, mNotifyListener);
            }
            break;

            default:
                m_instance.mRequestVodCmd = null;
        }

        if (TextUtils.isEmpty(m_instance.mRequestVodCmd) && showError) {
            Toast.makeText(getActivity(), getString(R.string.video_error_can_not_play), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the first XVodData backdrop into the top image as an RGB_565 bitmap with a 200 ms
     * cross-fade; other item types and empty lists leave the image unchanged.
     */
    private void setBackdrop() {
        if (mVodData != null
                && mVodData instanceof  XVodData)
        {
            XVodData xtcVod = (XVodData) mVodData;
            if (xtcVod.getBackdropPath() != null && xtcVod.getBackdropPath().length > 0) {
                Clog.r(Tag,"setTopBgImage backdropPath = " + xtcVod.getBackdropPath()[0]);

                Glide.with(getActivity())
                        .asBitmap()
                        .load(xtcVod.getBackdropPath()[0])
                        .transition(BitmapTransitionOptions.withCrossFade(200))
                        .format(DecodeFormat.PREFER_RGB_565)
                        .skipMemoryCache(true)
                        .into(mTopBgImageView);
            }
        }
    }

    /**
     * Builds a playback intent for the chosen mode; the app mode pins the YouTube TV package. The
     * launch is delayed 300 ms through mHandler, and a missing target activity hides loading and
     * shows a toast. An unknown mode gets no intent and only logs, leaving loading shown.
     */
    private void startYoutubePlayer(String videoId, int mode) {
        Clog.r(Tag, "startYoutubePlayer youtubeMode = " + mode);
        Intent intent = null;
        switch (mode) {
            case PLAYER_TYPE_INTERNAL_APP:
                intent = new Intent(getActivity(), VodYoutubePlayerActivity.class);
                intent.putExtra("param_youtube_id", videoId);
                break;

            case PLAYER_TYPE_APP:
                intent = YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(), videoId, true, true);
                intent.setPackage("com.google.android.youtube.tv");
                break;

            case PLAYER_TYPE_BROWSER:
                intent = YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(), videoId, true, false);
                break;
        }

        if (intent != null) {
            Intent queueTarget = intent;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getActivity().startActivity(queueTarget);
                        mParentActivity.hideLoading();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        mParentActivity.hideLoading();
                        MolUtils.showToast(getActivity(), "Not installed youtube", Toast.LENGTH_SHORT);
                    }
                }
            }, 300);
        } else {
            Clog.r(Tag, "startYoutubePlayer intent is null");
        }
    }

    /**
     * A failed channel list still ends in loadRetriever so the screen gets metadata.
     */
    private void handleNotifyErrorVodChannelList() {
        mVodParseTask = null;
        mParentActivity.hideLoading();
        Toast.makeText(getActivity(), getString(R.string.fail_loading_vod_data), Toast.LENGTH_SHORT).show();
        loadRetriever();
    }

    /**
     * A failed URL reply hides the loading indicator and shows the cannot-play toast.
     */
    private void handleErrorVodRealUrl() {
        mParentActivity.hideLoading();
        Toast.makeText(getActivity(), getString(R.string.video_error_can_not_play), Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-posts the four handled notification types to mHandler with their bundle, so handling runs
     * on the looper mHandler was created with; the VodRealUrl reply is delayed 300 ms, and other
     * types are ignored.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int type, Bundle bundle) {
            switch (type) {
                case NOTIFYMSG_OTT_INFO_VodChannel:
                case NOTIFYMSG_ERROR_VodChannelList:
                case NOTIFYMSG_OTT_INFO_VodRealUrl_ERROR:
                    mHandler.sendMessage(mHandler.obtainMessage(type, bundle));
                    break;
                case NOTIFYMSG_OTT_INFO_VodRealUrl:
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(type, bundle), 300);
                    break;
            }
        }
    };

    /**
     * Logo presenter that gives the poster a fixed size from dimensions, center crop, outline
     * clipping and a rounded background. Its ViewHolder exposes the parent presenter and parent
     * view holder that the base class keeps.
     */
    static class VodDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

        static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
            public ViewHolder(View view) {
                super(view);
            }

            public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
                return mParentPresenter;
            }

            public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
                return mParentViewHolder;
            }
        }

        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
            DetailsOverviewLogoPresenter.ViewHolder parentVh = (DetailsOverviewLogoPresenter.ViewHolder) super.onCreateViewHolder(parent);
            ImageView imageView = (ImageView) parentVh.view;
            Resources res = parent.getResources();
            imageView.setMaxWidth(res.getDimensionPixelSize(R.dimen.vod_details_logo_width));
            imageView.setMaxHeight(res.getDimensionPixelSize(R.dimen.vod_details_logo_height));
            int width= res.getDimensionPixelSize(R.dimen.vod_details_logo_width);
            int height = res.getDimensionPixelSize(R.dimen.vod_details_logo_height);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(width, height);
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setClipToOutline(true);

            return new ViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            DetailsOverviewRow row = (DetailsOverviewRow) item;
            // Binds only when isBoundToImage allows it; the row's current drawable is then loaded
            // through Glide with a cross-fade.
            if (isBoundToImage((ViewHolder) viewHolder, row)) {

                ImageView overview = (ImageView) viewHolder.view;
                Drawable drawable = row.getImageDrawable();

                Glide.with(overview)
                        .load(drawable)
                        .skipMemoryCache(true)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(overview);

                GradientDrawable bg = (GradientDrawable) overview.getContext().getDrawable(R.drawable.shape_transparent_bg_corner);
                overview.setBackground(bg);

                ViewHolder vh = (ViewHolder) viewHolder;
                // Tells the full-width parent presenter that the logo has been bound.
                vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
            }
        }
    }

    /**
     * Reacts only to clicks in the cast row. Plain strings come from the local actor string and
     * search by name; CastEntity items from the retriever search by name, the item's remote id and
     * the person id.
     */
    private class ItemViewClickedListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            HeaderItem headerItem = row.getHeaderItem();

            if (headerItem.getId() != VOD_DETAILS_CAST_ID) {
                return;
            }

            Clog.r(Tag, "** onCastItemClicked: " + item + " **");
            if (item instanceof String) {
                MolUtils.startVodSearchByActor(requireContext(), (String)item, mIsTvSeries);
            }
            else if (item instanceof CastEntity &&
                    m_instance.retriever != null) {
                String vodId = "";

                if (m_instance.mVodData instanceof SVodData) {
                    vodId = ((SVodData) m_instance.mVodData).getKinopoiskId();
                }
                else if (m_instance.mVodData instanceof XVodData) {
                    vodId = Integer.toString(((XVodData) m_instance.mVodData).getTmdbId());
                }

                MolUtils.startVodSearchByActor(requireContext(),
                        ((CastEntity) item).getName(),
                        vodId,
                        ((CastEntity) item).getId(),
                        mIsTvSeries);
            }
        }
    }

    /**
     * Selection is only logged.
     */
    private class ItemViewSelectedListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            Clog.r(Tag, "onItemSelected item = " + item);
        }
    }

    private int getCurType() {
        return mType;
    }

    private boolean hasQuality(int type) {
        return type == VOD_TYPE_STK_QUALITY;
    }

    /**
     * Series types open the episode chooser instead of playing, and loadRetriever asks for "tv"
     * metadata for them.
     */
    private boolean hasSeries(int type) {
        return type == VOD_TYPE_STK_MOVIE_WITH_SERIES ||
                type == VOD_TYPE_STK_TVSERIES ||
                type == VOD_TYPE_STK_SERIES ||
                type == VOD_TYPE_XTC_SERIES;
    }

    private boolean hasWatch (int type) {
        return type == VOD_TYPE_STK_MOVIE ||
                type == VOD_TYPE_XTC_SINGLE ||
                type == VOD_TYPE_PLAYLIST;
    }

    /**
     * Covers all eight known type codes, so only the unset value 0 gets no favorite button.
     */
    private boolean hasFavorite(int type) {
        return type == VOD_TYPE_STK_MOVIE ||
                type == VOD_TYPE_STK_QUALITY ||
                type == VOD_TYPE_STK_MOVIE_WITH_SERIES ||
                type == VOD_TYPE_STK_SERIES ||
                type == VOD_TYPE_STK_TVSERIES ||
                type == VOD_TYPE_XTC_SINGLE ||
                type == VOD_TYPE_XTC_SERIES ||
                type == VOD_TYPE_PLAYLIST;
    }


    /**
     * Runs the notification handlers on the handler's looper. It keeps only a weak reference to
     * the fragment and dispatches by message.what with the bundle in message.obj.
     */
    private static class UiHandler extends Handler {
        WeakReference<VodDetailsFragment> weakFragment;

        UiHandler(VodDetailsFragment frag) {
            weakFragment = new WeakReference<VodDetailsFragment>(frag);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case NOTIFYMSG_OTT_INFO_VodChannel:
                    weakFragment.get().handleOttInfoVodChannel((Bundle)message.obj);
                    break;

                case NOTIFYMSG_ERROR_VodChannelList:
                    weakFragment.get().handleNotifyErrorVodChannelList();
                    break;

                case NOTIFYMSG_OTT_INFO_VodRealUrl:
                    weakFragment.get().handleOttGetVod((Bundle)message.obj);
                    break;

                case NOTIFYMSG_OTT_INFO_VodRealUrl_ERROR:
                    weakFragment.get().handleErrorVodRealUrl();
                    break;
            }
        }
    }

    /**
     * Created when the fragment object is constructed; onDetach clears its pending messages.
     */
    private Handler mHandler = new UiHandler(this);
}
