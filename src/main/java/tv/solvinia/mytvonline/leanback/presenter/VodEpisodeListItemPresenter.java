/*
 * Binds episode rows for two episode types, filling in the thumbnail, number, title and
 * description. Afterwards it shows a watch-progress bar from playback history. The constructor's
 * series id, season id and series flag are fixed for the presenter and used, together with each
 * episode's id, to look up that history in VodManager. Items of any other type get a blank row
 * with the default cover and no progress bar.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import tv.solvinia.mytvonline.leanback.view.VodEpisodeListItemView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;

public class VodEpisodeListItemPresenter extends Presenter {

    /**
     * The four constructor values are the key, together with the episode id, for the history
     * lookup in onBindViewHolder.
     */
    private boolean mIsTvSeries;
    
    private String mVodId;
    private String mSeasonId;
    private int mSeriesNum;
    
    public VodEpisodeListItemPresenter(boolean isTvSeries, String vodId, String seasonId, int seriesNum) {
    	mIsTvSeries = isTvSeries;
    	mVodId = vodId;
    	mSeasonId = seasonId;
    	mSeriesNum = seriesNum;
	}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(new VodEpisodeListItemView(parent.getContext())) ;
    }
    
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
    	if (null == item) return;

        final VodEpisodeListItemView episodeListItemView = (VodEpisodeListItemView) viewHolder.view;
        
        ImageView episodeImgView = episodeListItemView.getEpisodeImgView();
        TextView imgTitle = episodeListItemView.getImgTitleView();
        TextView title = episodeListItemView.getTitleView();
        TextView description = episodeListItemView.getDescriptionView();
        ProgressBar progressBar = episodeListItemView.getProgressBar();

        String vodEpisodeId = "";
        if (item instanceof SVodEpisodeData) {
        	SVodEpisodeData episodeData = (SVodEpisodeData) item;
        	vodEpisodeId = episodeData.getId();
        	imgTitle.setText(getEpisodeNum(episodeData.getSeriesNumber()));
        	
        	// A missing episode id shows the item's loading state.
        	episodeListItemView.showLoading(vodEpisodeId == null || vodEpisodeId.isEmpty());
        	
			if (!TextUtils.isEmpty(episodeData.getImgPath())) {
				Glide.with(episodeImgView.getContext()).asBitmap().transition(BitmapTransitionOptions.withCrossFade())
						.load(episodeData.getImgPath())
						.format(DecodeFormat.PREFER_RGB_565)
						.centerCrop()
						.placeholder(R.drawable.cover_tv_series)
						.error(R.drawable.cover_tv_series)
						.skipMemoryCache(true)
						.into(episodeImgView);
			} else {
				episodeImgView.setImageResource(R.drawable.cover_tv_series);
			}
			
			String episodeName = episodeData.getName();

			// With no name, the title falls back to "Episode" followed by the series number, as in
			// "Episode 3".
			if (TextUtils.isEmpty(episodeName)) {
				episodeName = "Episode " + episodeData.getSeriesNumber();
				title.setText(episodeData.getName());
			}
			title.setText(episodeName);

			// Both an empty description and "n/a" show the no-information string.
			if (TextUtils.isEmpty(episodeData.getDescription())) {
				description.setText(viewHolder.view.getResources().getString(R.string.no_information));
			} else if (episodeData.getDescription().equalsIgnoreCase("n/a")) {
				description.setText(viewHolder.view.getResources().getString(R.string.no_information));
			} else {
				description.setText(episodeData.getDescription());
			}

        } else if (item instanceof XVodEpisodeData) {
        	XVodEpisodeData xEpisodeData = ((XVodEpisodeData)item);
        	vodEpisodeId = xEpisodeData.getId();
        	// The number overlaid on the image comes from the episode number, as in "5".
        	imgTitle.setText(String.valueOf(xEpisodeData.getEpisodeNum()));

			String episodeName = xEpisodeData.getName();
			title.setText(TextUtils.isEmpty(episodeName) ? "Episode " + xEpisodeData.getEpisodeNum() : episodeName);

			String imgPath = "";
			// With null info, the cover image and no_information are shown.
			if (null != xEpisodeData.getInfo()) {
				imgPath = xEpisodeData.getInfo().getMovieImage();
				if (!TextUtils.isEmpty(imgPath)) {
					Glide.with(episodeImgView.getContext()).asBitmap().load(imgPath)
							.transition(BitmapTransitionOptions.withCrossFade())
							.format(DecodeFormat.PREFER_RGB_565)
							.centerCrop()
							.placeholder(R.drawable.cover_tv_series)
							.error(R.drawable.cover_tv_series)
							.skipMemoryCache(true)
							.into(episodeImgView);
				} else {
					episodeImgView.setImageResource(R.drawable.cover_tv_series);
				}
					
				if (TextUtils.isEmpty(xEpisodeData.getInfo().getPlot())) {
					description.setText(viewHolder.view.getResources().getString(R.string.no_information));
				} else if (xEpisodeData.getInfo().getPlot().equalsIgnoreCase("n/a")) {
					description.setText(viewHolder.view.getResources().getString(R.string.no_information));
				} else {
					description.setText(xEpisodeData.getInfo().getPlot());
				}
			} else {
				// Cancels any Glide load still pending on this recycled view, so an earlier
				// episode's image cannot arrive after the cover is set.
				Glide.with(episodeImgView.getContext()).clear(episodeImgView);
				episodeImgView.setImageResource(R.drawable.cover_tv_series);
				description.setText(viewHolder.view.getResources().getString(R.string.no_information));
			}
        } else {
			// Unknown item types blank every field so that a recycled view keeps nothing from the
			// episode it showed before.
			episodeImgView.setImageResource(R.drawable.cover_tv_series);
			imgTitle.setText("");
			title.setText("");
			description.setText("");
        }
        
		// An empty id means no history lookup is made, and the progress bar is hidden.
		if (!TextUtils.isEmpty(vodEpisodeId)) {
			
			VodHistoryItemData playbackData = VodManager.get().getHistoryVodFullItem(
					mVodId, mSeasonId, vodEpisodeId, mIsTvSeries);
			
			setHistory(progressBar, playbackData);
			
		} else {
			setHistory(progressBar, null);
		}
        
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
    
    /**
     * No history gives a hidden bar with max and progress of 0. History of duration 3600 and
     * position 1200 fills a third of the bar. Both values are cast from the history getters to
     * int, and each setter runs only when the value changes.
     */
    private void setHistory(ProgressBar progress, VodHistoryItemData playback) {
		int visibility = (null != playback) ? View.VISIBLE : View.GONE;
        int max = (null != playback) ? (int) playback.getPlayDuration() : 0;
        int current = (null != playback) ? (int) playback.getPlayPosition() : 0;

		if (visibility != progress.getVisibility()) progress.setVisibility(visibility);
        if (max != progress.getMax()) progress.setMax(max);
        if (current != progress.getProgress()) progress.setProgress(current);
	}

    /**
     * Turns the number into its decimal text: 3 gives "3".
     */
    private String getEpisodeNum(int num) {
		return ("" + num);
	} 
}
