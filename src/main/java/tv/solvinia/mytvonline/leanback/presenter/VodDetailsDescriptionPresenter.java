/*
 * Fills a leanback details description view with a video's title, year and genre, rating,
 * duration, plot and date added. onBindViewHolder reads these from whichever of three item types
 * it gets, cleans them with buildYear, buildGenre, getTimeToHourAndMinutes and getDescription, and
 * then writes them into the views that the nested ViewHolder looked up once at creation. setRating
 * picks how the rating appears from a provider code that the bind step works out: a star bar, or a
 * provider logo with a decimal or percent text. The click listener given to the constructor is
 * passed on to each ViewHolder.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.leanback.widget.Presenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.model.PlaylistVodData;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.XVodData;

public class VodDetailsDescriptionPresenter extends Presenter {
	
	/**
	 * Given to every ViewHolder that onCreateViewHolder makes.
	 */
	private View.OnClickListener mDetailsClickListener;

	public VodDetailsDescriptionPresenter(View.OnClickListener listener) {
		super();
		mDetailsClickListener = listener;
	}

	@Override
	public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_vod_detail_description, parent, false);
		return new VodDetailsDescriptionPresenter.ViewHolder(view, mDetailsClickListener);
	}

	@Override
	public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
		if (item == null) return;
		
		VodDetailsDescriptionPresenter.ViewHolder holder = (VodDetailsDescriptionPresenter.ViewHolder) viewHolder;

		// Every value starts as an empty string, so any field an item type does not fill is shown
		// blank or hidden.
		String title = "";
		String year = "";
		String genre = "";
		String rating = "";
		String duration = "";
		String description = "";
		String dateAdded = "";
		// rating provider: 100 = plain stars, 101 = IMDb, 102 = TMDb
		int ratingProvider = 100;
		
		if (item instanceof SVodData) {
			SVodData vodData = (SVodData) item;
			title = vodData.getName();
			year = buildYear(vodData.getYear());
			genre = buildGenre(vodData.getGenreStr());
			rating = vodData.getRating();
			duration = getTimeToHourAndMinutes(vodData.getTime());
			description = vodData.getDescription();
			// Code 102 needs both provider "tmdb" and a non-empty Kinopoisk id; "tmdb" without
			// that id is then checked against "imdb", fails, and falls back to 100.
			ratingProvider = "tmdb".equals(vodData.getAutoCompleteProvider()) && 
						!TextUtils.isEmpty(vodData.getKinopoiskId()) ? 102 
								: "imdb".equals(vodData.getAutoCompleteProvider()) ? 101 : 100;
			
			dateAdded = vodData.getUpdateDate();
			// "today" and "yesterday" are shown as they are. Other values are parsed with the
			// source pattern and shown as full month name, day and year. If parsing throws, the
			// raw string stays as the date.
			if (!"yesterday".equalsIgnoreCase(dateAdded) &&
					!"today".equalsIgnoreCase(dateAdded)) {
				SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
				try {
					Date date = originalFormat.parse(dateAdded);
					SimpleDateFormat targetFormat = new SimpleDateFormat("MMMM dd yyyy", Locale.US);
					dateAdded = targetFormat.format(date.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else if (item instanceof XVodData) {
			XVodData vodData = (XVodData) item;
			title = vodData.getName();
			year = buildYear(vodData.getReleaseDate());
			genre = buildGenre(vodData.getGenre());
			rating = vodData.getRating();
			duration = getTimeToHourAndMinutes(vodData.getDuration());
			description = vodData.getPlot();
			// A TMDb id of 0 means there is none, so the rating is shown as plain stars.
			ratingProvider = 0 != vodData.getTmdbId() ? 102 : 100;
			
			// The date added is in epoch seconds and is multiplied by 1000 to get milliseconds. A
			// value of 0 leaves the string empty, which later hides the date view.
			if (0 != vodData.getDateAdded())
				dateAdded = new SimpleDateFormat("MMMM dd yyyy", Locale.US).format(vodData.getDateAdded() * 1000L);
			
		} else if (item instanceof PlaylistVodData) {
			// Playlist items give only a title and a duration. Rating, genre and date stay empty,
			// so setRating hides the rating views and the date view is hidden.
			PlaylistVodData vodData = (PlaylistVodData) item;
			title = vodData.getName();
			duration = getTimeToHourAndMinutes(vodData.getDuration());
		}

		StringBuilder sb = new StringBuilder();
		// Builds the second line from whichever parts are present: "2019, Drama", "2019", "Drama",
		// or nothing. buildYear and buildGenre turn "n/a" into null, and TextUtils.isEmpty counts
		// null as empty.
		if (!TextUtils.isEmpty(year) || !TextUtils.isEmpty(genre)) {
			if (!TextUtils.isEmpty(year) && TextUtils.isEmpty(genre))
				sb.append(year);
			else if (TextUtils.isEmpty(year) && !TextUtils.isEmpty(genre))
				sb.append(genre);
			else {
				sb.append(year);
				sb.append(", ");
				sb.append(genre);
			}
		}

		
		holder.getTitleView().setText(title);
		holder.getGenreView().setText(sb.toString());
		setRating(ratingProvider, holder, rating);
		holder.getDurationView().setText(duration);
		holder.getDescriptionView().setText(getDescription(holder.view.getContext(), description));
		
		String formatDate = holder.view.getContext().getString(R.string.vod_details_date_added);
		// The label and value are always set, but the next line hides the view when there is no
		// date, so the label never shows alone.
		holder.getDateAddedView().setText(formatDate + " " + dateAdded);
		holder.getDateAddedView().setVisibility(TextUtils.isEmpty(dateAdded) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

	}

	
	/**
	 * A positive count is shown as plain minutes: 95 gives "95 minutes". Zero or a negative count
	 * gives "", which leaves the duration view blank.
	 */
	private String getTimeToHourAndMinutes(int time) {
		if (time <= 0) {
			return "";
		}

		try {
			
			return time + " " + "minutes";
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "0";
	}

	private String getDescription(Context context, String description) {
		if (TextUtils.isEmpty(description))
			return "";
		
		// "n/a" in any letter case is swapped for the localized no-information string.
		return description.equalsIgnoreCase("n/a") ? context.getString(R.string.no_information) : description;
	}
	

	/**
	 * On API 21 and up the drawable is tinted through DrawableCompat; older versions get an SRC_IN
	 * color filter instead.
	 */
	public static void setRatingStarColor(Drawable drawable, int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DrawableCompat.setTint(drawable, color);
		} else {
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRating(int provider, VodDetailsDescriptionPresenter.ViewHolder holder, String rating) {
		// With no rating at all, the text, the star bar and the provider logo are all hidden.
		if (TextUtils.isEmpty(rating)) {
			holder.getRatingTextView().setVisibility(View.GONE);
			holder.getRatingBar().setVisibility(View.GONE);
			holder.getCustomRatingBar().setVisibility(View.GONE);
			return;
		}

		// Only digits and dots are kept, so "Rating: 7.4" becomes "7.4".
		String ratingNumber = rating.replaceAll("[^0-9.]","");
		
		if (ratingNumber.isEmpty())	return;
		
		try {
			String text = "";
			switch (provider) {
			case 100: 
				// Rounded to one decimal: "7.46" gives round(74.6) = 75, then 7.5.
				text = Math.round(Float.parseFloat(ratingNumber) * 10) / 10.0 + "";
				
				holder.getRatingBar().setVisibility(View.VISIBLE);
				holder.getCustomRatingBar().setVisibility(View.GONE);
				break;
			case 101:
				text = Math.round(Float.parseFloat(ratingNumber) * 10) / 10.0 + "";
				
				holder.getRatingBar().setVisibility(View.GONE);
				holder.getCustomRatingBar().setVisibility(View.VISIBLE);
				holder.getCustomRatingBar().setImageResource(R.drawable.ic_imdb);
				break;
			case 102:
				// Shown as a percentage by flooring the 10-point score times ten: "7.46" gives
				// floor(74.6) = 74, then "74%".
				text = (int) Math.floor(Float.parseFloat(ratingNumber) * 10) + "%";
				
				holder.getRatingBar().setVisibility(View.GONE);
				holder.getCustomRatingBar().setVisibility(View.VISIBLE);
				holder.getCustomRatingBar().setImageResource(R.drawable.ic_tmdb);
				break;
			}

			// The star value is half the score: 7.4 sets 3.7 on the bar. It is set even while the
			// bar is hidden for cases 101 and 102.
			final float r = Float.parseFloat(ratingNumber) / 2f;
			holder.getRatingTextView().setVisibility(View.VISIBLE);
			holder.getRatingBar().setRating(r);
			holder.getRatingTextView().setText(text);
			
		} catch (Exception e) {
			Clog.r("VodDetailsDescriptionPresenter", "setRating failed. cause by wrong rating value: " + rating + " message: " + e.getMessage());
			return;
		}
	}
	
	/**
	 * Returns the first run of four straight digits. For "05/2019" the run "05" is reset at the
	 * '/' and "2019" is returned. "n/a" gives null. Text with no four-digit run is returned
	 * unchanged.
	 */
	private String buildYear(String text) {
		if (!TextUtils.isEmpty(text)) {
			if (text.equalsIgnoreCase("n/a"))
				text = null;
			else {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < text.length(); ++i) {
					char c = text.charAt(i);
					if (c >= '0' && c <= '9')
						buffer.append(c);
					else
						buffer = new StringBuffer();
					if (buffer.length() == 4) {
						text = buffer.toString();
						break;
					}
				}
			}
		}
		return text;
	}

	/**
	 * Maps "n/a" in any case to null. Any other value, null included, is returned as it is.
	 */
	private String buildGenre(String text) {
		if (!TextUtils.isEmpty(text)) {
			if (text.equalsIgnoreCase("n/a"))
				text = null;
		}
		return text;
	}
	
	
	/**
	 * Looks up every child view once, so binding only sets text and visibility.
	 */
	public static class ViewHolder extends Presenter.ViewHolder {
		
		private final TextView mTitleView;
		private final TextView mGenreView;
		private final LinearLayout mRatingContainer;
		private final RatingBar mRatingBar;
		private final ImageView mCustomRatingBar;
		private final TextView mRatingTextView;
		private final TextView mDurationView;
		private final TextView mDescriptionView;
		private final TextView mDateAddedView;
		
		private View.OnClickListener mDetailsClickListener;
		
		public ViewHolder(View view, View.OnClickListener l) {
			super(view);
			
			mDetailsClickListener = l;

			mTitleView = (TextView) view.findViewById(R.id.title);
			mGenreView = (TextView) view.findViewById(R.id.genre);
			mRatingContainer = (LinearLayout) view.findViewById(R.id.rating_container);
			mRatingBar = (RatingBar) view.findViewById(R.id.rating_bar);
			/* set color for ratingbar */
	        LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
			setRatingStarColor(stars.getDrawable(2), ContextCompat.getColor(view.getContext(), R.color.vod_details_rating_fill));
			setRatingStarColor(stars.getDrawable(1), ContextCompat.getColor(view.getContext(), R.color.vod_details_rating_half_fill));
			setRatingStarColor(stars.getDrawable(0), ContextCompat.getColor(view.getContext(), R.color.vod_details_rating_half_fill));
			mCustomRatingBar = (ImageView) view.findViewById(R.id.custom_rating_bar);
			mRatingTextView = (TextView) view.findViewById(R.id.rating_text);
			mDurationView = (TextView) view.findViewById(R.id.duration);
			mDescriptionView = (TextView) view.findViewById(R.id.description);

			mDateAddedView = (TextView) view.findViewById(R.id.date_added);
		}
		
		public ImageView getCustomRatingBar() {
			return mCustomRatingBar;
		}

		public TextView getTitleView() {
			return mTitleView;
		}

		public TextView getGenreView() {
			return mGenreView;
		}

		public RatingBar getRatingBar() {
			return mRatingBar;
		}

		public TextView getRatingTextView() {
			return mRatingTextView;
		}

		public TextView getDurationView() {
			return mDurationView;
		}

		public TextView getDescriptionView() {
			return mDescriptionView;
		}

		public TextView getDateAddedView() {
			return mDateAddedView;
		}
	}
}
