/*
 * Shows channels from ChannelAdapter as EPG grid rows, delegating each row's creation, binding,
 * unbinding and attach/detach to an EpgGridPresenter chosen for the current server type. Bound
 * holders are tracked so a catch-up update for one channel reaches its row's presenter.
 */
package tv.solvinia.mytvonline.epg.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import java.util.ArrayList;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.leanback.presenter.EpgGridPresenter;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;

public class EpgGridAdapter extends ChannelAdapter {

	/**
	 * Given to a presenter only in onCreateViewHolder, so set it before rows are created.
	 */
	private OnEpgItemActivatedListener mOnEpgItemSelectedListener;
	private ArrayList<ChannelAdapter.ViewHolder> mBondViewHolders = new ArrayList<ChannelAdapter.ViewHolder>();

	public EpgGridAdapter(Context context) {
		super(context);
		// Ids come from each channel's service index, which must be unique in the list.
		setHasStableIds(true);
	}

	@Override
	public ChannelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		EpgGridPresenter presenter = EpgGridPresenter.getInstance(
				ConnectionsManager.getInstance().getServerType());
		Presenter.ViewHolder holder = presenter.onCreateViewHolder(parent);
		presenter.setOnEpgItemActivatedListener(mOnEpgItemSelectedListener);
		return new ChannelAdapter.ViewHolder(presenter, holder.view, holder);
	}

	@Override
	public void onBindViewHolder(ChannelAdapter.ViewHolder holder, int position) {
		// A holder may be rebound without being recycled; the check keeps one entry per holder.
		if (!mBondViewHolders.contains(holder)) {
			mBondViewHolders.add(holder);
		}

		holder.setServiceInfo(getExtractedChannels().get(position));
		holder.getPresenter().onBindViewHolder(holder.getViewHolder(), holder.getServiceInfo());
	}

	@Override
	public void onViewRecycled(ChannelAdapter.ViewHolder holder) {
		// Removed first so later catch-up updates skip rows no longer showing this channel.
		mBondViewHolders.remove(holder);
		holder.getPresenter().onUnbindViewHolder(holder.getViewHolder());
	}

	@Override
	public void onViewAttachedToWindow(ChannelAdapter.ViewHolder holder) {
		holder.getPresenter().onViewAttachedToWindow(holder.getViewHolder());
	}

	@Override
	public void onViewDetachedFromWindow(ChannelAdapter.ViewHolder holder) {
		holder.getPresenter().onViewDetachedFromWindow(holder.getViewHolder());
	}

	@Override
	public long getItemId(int position) {
		ServiceInfo item = getExtractedChannels().get(position);
		return item.getServiceIndex();
	}

	public void onCatchupUpdated(long channelId, String requestedDate) {
		for (ChannelAdapter.ViewHolder bind: mBondViewHolders) {
			// Matches on svc id, not the service index used as item id; the cast holds since
			// onCreateViewHolder only builds EpgGridPresenter rows.
			if (bind.getServiceInfo().getSvcId() == channelId)
				((EpgGridPresenter) bind.getPresenter()).onCatchupUpdated(requestedDate);
		}
	}

	public void setOnEpgItemSelectedListener(OnEpgItemActivatedListener listener) {
		mOnEpgItemSelectedListener = listener;
	}

	public interface OnEpgItemActivatedListener {
		void onActivated(Epg epg);
	}
}
