/*
 * Feeds a leanback HorizontalGridView with cards for the presenter's playlist, one per entry of a
 * private copy of PlaybackMaterial.list taken at construction. Binding picks title and image by
 * entry type: SVodEpisodeData and XVodEpisodeData episodes show a numbered name and an image, Epg
 * entries show only their name, and any card without an image falls back to the cover drawable. A
 * single focus listener shared by every card finds its holder through the view tag set in
 * onCreateViewHolder and swaps the gradient mask and focus border. Clicks go to
 * OnItemClickListener with the bound position and entry, and setNowPlayingPosition marks the
 * current card on later binds.
 */
package tv.solvinia.mytvonline.exoplayer.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.exoplayer.BasePlaybackPresenter;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.model.SVodEpisodeData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.XVodEpisodeData;

public class PlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Copy of the presenter's list, or null when that list was null, in which case the adapter
     * reports zero items; replace edits this copy in place.
     */
    private final List<Object> playlist;
    private final int seasonNum;
    private OnItemClickListener onItemClickListener;
    /**
     * Depends on the tag set in onCreateViewHolder, and a view without a ViewHolder tag is
     * ignored. Focused cards get the focused gradient and a visible border, unfocused ones the
     * normal gradient and an invisible border.
     */
    private final View.OnFocusChangeListener focusChangedListener = (v, hasFocus) -> {
        if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.getTitleMask().setBackgroundResource(hasFocus ? R.drawable.shape_episode_img_gradient_focused : R.drawable.shape_episode_img_gradient_normal);
            holder.getFocusView().setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    };
    HorizontalGridView recyclerView = null;
    /**
     * -1 means no card is marked; bind only touches the now-playing view once this holds a real
     * position.
     */
    private int mNowPlayingPosition = -1;

    public PlaylistAdapter(BasePlaybackPresenter playback) {
        ArrayList playlist = playback.getPlaybackMaterial().list;
        this.playlist = playlist != null ? new ArrayList<>(playlist) : null;
        seasonNum = playback.getPlaybackMaterial().getSeasonNumber();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Overwrites consecutive entries starting at position and notifies each one, e.g. replace(3,
     * [a, b]) sets 3 and 4; the copy must already hold those indexes, since ArrayList.set throws
     * past its end, and a null playlist is not checked.
     */
    public void replace(int position, ArrayList<Object> replaceList) {
        for (Object object : replaceList) {
            playlist.set(position, object);
            notifyItemChanged(position);
            position++;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ViewGroup mainView = (ViewGroup) layoutInflater.inflate(R.layout.vod_player_episode_list_item, parent, false);
        // Focusable in both modes so D-pad and touch focus both reach the card and fire the shared
        // focus listener.
        mainView.setFocusable(true);
        mainView.setFocusableInTouchMode(true);
        PlaylistAdapter.ViewHolder vh = new PlaylistAdapter.ViewHolder(mainView);
        vh.getImgView().setClipToOutline(true);
        vh.getTitleMask().setBackgroundResource(R.drawable.shape_episode_img_gradient_normal);
        vh.getFocusView().setVisibility(View.INVISIBLE);
        mainView.setOnFocusChangeListener(focusChangedListener);
        // The tag is how focusChangedListener finds this holder.
        mainView.setTag(vh);

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;

        // A position beyond the list, or a null entry, leaves the holder's views as they were.
        Object object = playlist != null && position < playlist.size() ? playlist.get(position) : null;

        if (object != null) {
            ImageView imgView = vh.getImgView();

            String imagePath = null;
            String contentText = null;


            if (object instanceof VodItemBase) {
                // Stays as "S" plus the season number and ":E", e.g. "S2:E", only for VodItemBase
                // entries that are neither episode type below.
                contentText = "S" + seasonNum + ":E";


                if (object instanceof SVodEpisodeData) {
                    SVodEpisodeData x = (SVodEpisodeData) object;

                    // A null or empty id shows the spinner and hides title and image; e.g. series
                    // number 3 with an empty name reads "3. Episode 3".
                    vh.showLoading(x.getId() == null || x.getId().isEmpty() ? true : false);
                    imagePath = x.getImgPath();
                    contentText = x.getSeriesNumber() +
                            ". " +
                            (!TextUtils.isEmpty(x.getName()) ? x.getName() : "Episode " + x.getSeriesNumber());
                } else if (object instanceof XVodEpisodeData) {
                    XVodEpisodeData x = (XVodEpisodeData) object;

                    if (x.getInfo() != null) {
                        imagePath = x.getInfo().getMovieImage();
                    }

                    contentText = x.getEpisodeNum() +
                            ". " +
                            (!TextUtils.isEmpty(x.getName()) ? x.getName() : "Episode " + x.getEpisodeNum());
                }
            } else if (object instanceof Epg) {
                Epg x = (Epg) object;
                contentText = x.getName();
            }

            // While no position is marked, the now-playing view keeps whatever visibility it had;
            // setNowPlayingPosition does not notify, so the caller must trigger a rebind for the
            // marker to move.
            if (mNowPlayingPosition != -1) {
                if (mNowPlayingPosition == position) {
                    vh.getNowPlayingView().setVisibility(View.VISIBLE);
                } else {
                    vh.getNowPlayingView().setVisibility((View.GONE));
                }
            }

            // Glide shows the cover drawable while loading and on error, matching the no-image
            // fallback below.
            if (!TextUtils.isEmpty(imagePath)) {
                Glide.with(imgView.getContext())
                        .load(imagePath)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(R.drawable.cover_tv_series)
                        .error(R.drawable.cover_tv_series)
                        .into(imgView);
            } else {
                imgView.setImageResource(R.drawable.cover_tv_series);
            }
            vh.getTitleView().setText(contentText);

            Object finalObject = object;
            // The listener captures the position and entry of this bind.
            vh.getRootView().setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClicked(position, finalObject);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both count as zero items.
        return playlist == null || playlist.size() == 0 ? 0 : playlist.size();
    }

    public void setNowPlayingPosition(int position) {
        mNowPlayingPosition = position;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView view) {
        super.onAttachedToRecyclerView(view);

        // Only a HorizontalGridView is stored in recyclerView; any other parent is just logged and
        // the field keeps its previous value.
        if (view instanceof HorizontalGridView) {
            this.recyclerView = (HorizontalGridView) view;
        } else {
            Clog.r("PlaylistAdapter", "this adater must be horizontal grid view");
        }
    }

    @Override
    public long getItemId(int position) {
        // The item id equals the position, so ids follow position rather than content.
        return position;
    }

    public interface OnItemClickListener {
        void onItemClicked(int position, Object object);
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImgView;
        private final FrameLayout mTitleMask;
        private final TextView mTitleView;
        private final LinearLayout mNowPlayingView;
        private final View mFocusView;
        private final ProgressBar mLoading;
        private View rootView;

        ViewHolder(View v) {
            super(v);
            rootView = v;
            mImgView = v.findViewById(R.id.episode_img);
            mTitleMask = v.findViewById(R.id.title_mask);
            mTitleView = v.findViewById(R.id.title);
            mNowPlayingView = v.findViewById(R.id.vod_player_episode_now_playing_container);
            mFocusView = v.findViewById(R.id.episode_focus_border);
            mLoading = v.findViewById(R.id.loading);
        }

        public View getRootView() {
            return rootView;
        }

        public ImageView getImgView() {
            return mImgView;
        }

        public FrameLayout getTitleMask() {
            return mTitleMask;
        }

        public TextView getTitleView() {
            return mTitleView;
        }

        public LinearLayout getNowPlayingView() {
            return mNowPlayingView;
        }

        public View getFocusView() {
            return mFocusView;
        }

        /**
         * Spinner and content swap visibility: showing the spinner hides title and image, and
         * hiding it shows them again.
         */
        public void showLoading(boolean show) {
            mLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mTitleView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            mImgView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }

    }

}
