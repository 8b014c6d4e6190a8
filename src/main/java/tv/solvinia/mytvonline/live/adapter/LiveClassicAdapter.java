/*
 * Channel adapter for the classic live layout, whose channels are supplied after construction
 * through the ChannelAdapter setters. Each row gets its own LiveClassicPresenter. Clicks on a row
 * go to the optional listener together with the holder, and recycle and detach events are passed
 * on to the presenter.
 */
package tv.solvinia.mytvonline.live.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.leanback.presenter.LiveClassicPresenter;

public class LiveClassicAdapter extends ChannelAdapter {
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(ViewHolder holder);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public LiveClassicAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LiveClassicPresenter presenter = new LiveClassicPresenter();
        Presenter.ViewHolder createdHolder = presenter.onCreateViewHolder(parent);
        ViewHolder vh = new ViewHolder(presenter, createdHolder.view, createdHolder);
        // The click listener is set once per holder and captures vh, so it reports whatever
        // channel was bound last. mOnItemClickListener is read at click time, so the listener can
        // be set after the rows exist.
        vh.getViewHolder().view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(vh);
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The channel is stored on the holder before binding, so click handlers see the row's
        // current channel.
        holder.setServiceInfo(getExtractedChannels().get(position));
        holder.getPresenter().onBindViewHolder(holder.getViewHolder(), holder.getServiceInfo());
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        holder.getPresenter().onUnbindViewHolder(holder.getViewHolder());
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        // Forwarded so the presenter can react when a row leaves the window.
        holder.getPresenter().onViewDetachedFromWindow(holder.getViewHolder());
    }
}
