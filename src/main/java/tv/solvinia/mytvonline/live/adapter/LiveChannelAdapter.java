/*
 * Channel adapter for the live channel list. The constructor loads the channels and group through
 * setChannels, and each row is created with its own LiveSimplePresenter, built with the type given
 * at construction. An optional listener receives each holder as it is created. The PiP flag is
 * passed to the presenter on every bind, so changing it affects the rows bound afterwards.
 */
package tv.solvinia.mytvonline.live.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.leanback.presenter.LiveSimplePresenter;
import tv.solvinia.mytvonline.live.model.GroupItem;

public class LiveChannelAdapter extends ChannelAdapter {
    /**
     * Passed to every LiveSimplePresenter. It is 0 unless the four-argument constructor sets it.
     */
    private int type = 0;
    private boolean mIsPipChannelList = false;

    private AdapterListener mAdapterListener;

    /**
     * Hook called from onCreateViewHolder with each new holder, once it is set through
     * setAdapterListener.
     */
    public static class AdapterListener {
        public void onCreateViewHolder(ViewHolder holder) {
            throw null;
        }
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.mAdapterListener = adapterListener;
    }

    public LiveChannelAdapter(Context context, List<ServiceInfo> channels, GroupItem group) {
        this(context, channels, group, 0);
    }

    public LiveChannelAdapter(Context context, List<ServiceInfo> channels, GroupItem group, int type) {
        super(context);
        // Channels are loaded before type is assigned; type is read only when holders are created.
        setChannels(channels, group);
        this.type = type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LiveSimplePresenter presenter = new LiveSimplePresenter(type);
        Presenter.ViewHolder createdHolder = presenter.onCreateViewHolder(parent);
        ViewHolder viewHolder = new ViewHolder(presenter, createdHolder.view, createdHolder);
        if (mAdapterListener != null)
            mAdapterListener.onCreateViewHolder(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setServiceInfo(getExtractedChannels().get(position));
        LiveSimplePresenter presenter = (LiveSimplePresenter)holder.getPresenter();
        // Set on each bind because holders are reused, and the flag may have changed since the
        // holder was created.
        presenter.setIsPipChannelList(mIsPipChannelList);
        holder.getPresenter().onBindViewHolder(holder.getViewHolder(), holder.getServiceInfo());
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Lets the presenter release the row's bound state when its view is recycled.
        holder.getPresenter().onUnbindViewHolder(holder.getViewHolder());
    }

    public void setIsPipChannelList(boolean isPipChannelList) {
        mIsPipChannelList = isPipChannelList;
    }

    public boolean isPipChannelList() {
        return mIsPipChannelList;
    }
}
