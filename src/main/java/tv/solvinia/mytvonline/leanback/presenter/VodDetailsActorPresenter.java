/*
 * Binds cast cards on the VOD details screen. A String item fills only the name, blanks the
 * character line and clears any image request on the view. A CastEntity shows its name and
 * character and loads its profile image center-cropped, skipping the memory cache, with cover_cast
 * on failure.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import tv.solvinia.mytvonline.leanback.view.VodDetailsActorCardView;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;

public class VodDetailsActorPresenter extends Presenter {
    private Context context;

    public VodDetailsActorPresenter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Selection state is forwarded to the title view so the title changes with the card's
        // focus.
        VodDetailsActorCardView cardView = new VodDetailsActorCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);

                getTitleView().setSelected(selected);
            }
        };
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        try {
            VodDetailsActorCardView actorView = (VodDetailsActorCardView) viewHolder.view;
            ImageView bgImage = actorView.getImageBgView();
            ImageView noImageBgImage = actorView.getNoImageBgView();
            TextView title = actorView.getTitleView();
            TextView character = actorView.getCharacterView();

            if (item instanceof String) {
                title.setText((String) item);
                character.setText("");
                // Clearing stops an image from an earlier CastEntity binding from showing on a
                // text-only card.
                Glide.with(context).clear(bgImage);
            } else if (item instanceof CastEntity) {
                CastEntity castEntity = (CastEntity) item;
                title.setText(castEntity.getName());
                character.setText(castEntity.getCharacter());
                // Glide uses the Context passed to the constructor, not the card's own context.
                Glide.with(context).asBitmap().load(castEntity.getProfile_path()).transition(BitmapTransitionOptions.withCrossFade(200)).format(DecodeFormat.PREFER_RGB_565).centerCrop().skipMemoryCache(true)
                        .error(R.drawable.cover_cast).into(bgImage);
            }

            // The no-image background is hidden for both item kinds. Items of any other type
            // change no view except this one.
            noImageBgImage.setVisibility(View.GONE);
        } catch (Exception e) {
            // Failures, such as a view of another type, are printed and the card is left as it is.
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
