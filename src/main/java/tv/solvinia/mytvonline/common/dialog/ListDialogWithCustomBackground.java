/*
 * Shows a ListDialog on a black root background and can lay a wallpaper image over it. The image
 * is loaded with Glide, tinted with a color filter, kept out of the memory cache and cross-faded
 * in. setWallpaper only stores the path until the view exists; onCreateView then starts the load.
 * After that, each call starts a new load and cancels one still in flight. WallpaperTarget holds
 * the root layout weakly, sets the loaded drawable as its background, and shows the layout's
 * loading spinner from the start of a load until it succeeds or fails.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.glide.GlideApp;
import tv.solvinia.mytvonline.real.R;

public class ListDialogWithCustomBackground extends ListDialog {

    private RelativeLayout baseLayout;

    private String wallpaperPath = "";

    private WallpaperTarget wallpaperTarget;

    public ListDialogWithCustomBackground(String title, String msg, String backBtnText,
                                          ArrayList<ListDialogItem> listData, int startPosition, IButtonEventListener listener) {
        super(title, msg, backBtnText, listData, startPosition, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root from ListDialog is cast to RelativeLayout, which expects dialog_common_list to
        // have a RelativeLayout at its root.
        baseLayout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

        if (baseLayout != null) {
            // Black is set first so the wallpaper fade has a drawable to start from, and so the
            // root stays black if the load fails.
            baseLayout.setBackground(new ColorDrawable(
                    getResources().getColor(R.color.black, null)));
        }

        // An empty path means no wallpaper was set before the view was created, so no load is
        // started and the root stays black.
        if (!TextUtils.isEmpty(wallpaperPath)) {
            wallpaperTarget = GlideApp.with(requireContext())
                    .load(wallpaperPath)
                    .transform(new ColorFilterTransformation(
                            getResources().getColor(R.color.black_opacity_sixty, null)))
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(new WallpaperTarget(baseLayout));
        }
        return baseLayout;
    }

    /**
     * Before onCreateView, this only records the path for onCreateView to load. With a view
     * present, it starts a new load right away, which replaces the background when it completes.
     */
    public void setWallpaper(final String uriStr) {
        wallpaperPath = uriStr;

        if (baseLayout != null) {
            // Only a load still in flight is cancelled; clearing a finished one would hand the
            // shown bitmap back to Glide's pool while it is still the background.
            if (wallpaperTarget != null && wallpaperTarget.getRequest() != null
                    && !wallpaperTarget.getRequest().isComplete()) {
                GlideApp.with(requireContext()).clear(wallpaperTarget);
            }
            wallpaperTarget = GlideApp.with(requireContext())
                    .load(uriStr)
                    .transform(new ColorFilterTransformation(
                            getResources().getColor(R.color.black_opacity_sixty, null)))
                    .skipMemoryCache(true)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(new WallpaperTarget(baseLayout));
        }
    }

    /**
     * Targets the root layout's background rather than an ImageView. The weak reference lets a
     * load that finishes after the view is gone do nothing.
     */
    private static class WallpaperTarget extends CustomTarget<Drawable> {

        final WeakReference<ViewGroup> target;

        WallpaperTarget(ViewGroup target) {
            this.target = new WeakReference<>(target);
            // Creating the target is what marks the start of a load, so the spinner is shown here.
            showLoading(true);
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            showLoading(false);
            // For a cross-fade, the transition runs through a ViewAdapter backed by the layout's
            // background. The fade therefore starts from whatever is shown now, black or the
            // previous wallpaper, and ends on the new drawable.
            if (transition instanceof DrawableCrossFadeTransition) {
                transition.transition(resource, new Transition.ViewAdapter() {

                    @Nullable
                    @Override
                    public View getView() {
                        return target.get();
                    }

                    @Nullable
                    @Override
                    public Drawable getCurrentDrawable() {
                        if (target.get() != null) {
                            return target.get().getBackground();
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void setDrawable(Drawable drawable) {
                        if (target.get() != null) {
                            target.get().setBackground(drawable);
                        }
                    }
                });
            } else {
                Clog.logRelease("ListDialogWithCustomBackground", "ignore cross fade transition");
                if (target.get() != null) {
                    target.get().setBackground(resource);
                }
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            Log.d("ListDialogWithCustomBackground", "wallpaper onLoadCleared");
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            showLoading(false);
            Log.d("ListDialogWithCustomBackground", "wallpaper onLoadFailed");
        }

        /**
         * Looks for the wallpaper_loading spinner inside the root. If the root is gone or has no
         * such view, nothing happens.
         */
        private void showLoading(boolean show) {
            if (target.get() != null) {
                ProgressBar loading = target.get().findViewById(R.id.wallpaper_loading);
                if (loading != null) {
                    loading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }
}
