/*
 * Shows one image card per item: the item's toString() is used as the image URL and loaded into
 * the card's ImageView with Glide.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import tv.solvinia.mytvonline.leanback.view.VodDetailsMediaCardView;
import tv.solvinia.mytvonline.real.R;

public class VodDetailsMediaPresenter extends Presenter {
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {

		VodDetailsMediaCardView cardView = new VodDetailsMediaCardView(
				parent.getContext()) {
			@Override
			public void setSelected(boolean selected) {
				super.setSelected(selected);
			}
		};

		return new ViewHolder(cardView);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Object item) {
		if (item == null)
			return;

		VodDetailsMediaCardView cardView = (VodDetailsMediaCardView) viewHolder.view;
		ImageView imageView = cardView.getImageView();

		Context context = cardView.getContext();
		String url = item.toString();

		// The image loads as an RGB_565 bitmap with a 200 ms cross-fade and skips Glide's memory
		// cache. The series cover drawable is shown while loading and if the load fails.
		Glide.with(context)
			.asBitmap()
			.load(url)
			.transition(BitmapTransitionOptions.withCrossFade(200))
			.format(DecodeFormat.PREFER_RGB_565)
			.placeholder(R.drawable.cover_tv_series)
			.error(R.drawable.cover_tv_series)
			.skipMemoryCache(true)
			.into(imageView);

	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {

	}
}
