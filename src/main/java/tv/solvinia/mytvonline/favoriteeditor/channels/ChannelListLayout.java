/*
 * Hosts the favorite editor's channel pane: it inflates into itself a title row (group name plus
 * an add-channels button), a help message area, a delete area, a channel grid backed by a
 * MoveChannelGridAdapter, and a dim overlay. Callers switch between three display states with the
 * show methods, load data with setItems, and reorder or remove entries with moveItem and
 * removeItemView, which edit the adapter's list and send the matching adapter notification.
 * Listeners handed in are forwarded to the adapter or the grid.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.solvinia.mytvonline.favoriteeditor.FavoriteEditorButton;
import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.real.R;

public class ChannelListLayout extends FrameLayout {
	private RelativeLayout mTitleLayout;
	private TextView mTitleGroupName;
	private FavoriteEditorButton mTitleAddChannelsButton;

	private RelativeLayout mHelpLayout;
	private TextView mHelpTextView;
	/**
	 * Shown only in move mode (see setMoveMode) and exposed to callers through
	 * getDeleteAreaLayout.
	 */
	private RelativeLayout mDeleteAreaLayout;

	private ChannelGridView mChannelGridView;
	private MoveChannelGridAdapter mAdapter;
	private View mDimView;

	/**
	 * Darkens the whole pane with the black_opacity_sixty colour when dimmed and makes the overlay
	 * transparent otherwise; the overlay stays visible either way, only its colour changes.
	 */
	public void setDim(boolean dimmed) {
		mDimView.setBackgroundColor(getResources().getColor(dimmed ? R.color.black_opacity_sixty : android.R.color.transparent, null));
	}

	public ChannelListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChannelListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// attachToRoot is true, so the inflated views become children of this FrameLayout and root
		// refers to this view itself.
		View root = LayoutInflater.from(context).inflate(R.layout.layout_favorite_editor_channel_list, this, true);

		mTitleLayout = root.findViewById(R.id.channel_list_title_layout);
		mTitleGroupName = root.findViewById(R.id.channel_list_title_group_name);
		mTitleAddChannelsButton = root.findViewById(R.id.channel_list_title_add_channels);
		mTitleAddChannelsButton.setImage(getResources().getDrawable(R.drawable.new_ic_add_favorite_editor_group_item, null));
        mTitleAddChannelsButton.setText(getResources().getString(R.string.add_channels));

		mHelpLayout = root.findViewById(R.id.help_layout);
		mHelpTextView = root.findViewById(R.id.help_text_view);

		mDeleteAreaLayout = root.findViewById(R.id.channel_list_delete_area);

		mChannelGridView = root.findViewById(R.id.channel_list_grid);
		// The adapter is created once here and kept for the view's lifetime; setItems only
		// replaces its contents.
		mAdapter = new MoveChannelGridAdapter();
		mChannelGridView.setAdapter(mAdapter);
		mDimView = root.findViewById(R.id.dim_view);
	}

	@Override
	public View focusSearch(View focused, int direction) {
		// Blocks moving down from the add-channels button while the grid is hidden, as in the
		// no-channel help state; returning null means no target is found, so focus does not leave
		// the button downward.
		if (focused.getId() == mTitleAddChannelsButton.getId()) {
			if (direction == FOCUS_DOWN && !mChannelGridView.isShown()) {
				return null;
			}
		}

		return super.focusSearch(focused, direction);
	}

	public RelativeLayout getDeleteAreaLayout() {
		return mDeleteAreaLayout;
	}

	public void setMoveMode(boolean mode) {
		mDeleteAreaLayout.setVisibility(mode ? VISIBLE : GONE);
	}

	/**
	 * Position as reported by the grid, the same index that getItem and moveItem expect.
	 */
	public int getViewPosition(ChannelItemView view) {
		return mChannelGridView.getChildAdapterPosition(view);
	}

	public Object getItem(int position) {
		return mAdapter.getItems().get(position);
	}

	/**
	 * The item is read before removal because removeItem shifts later entries, and toPosition
	 * indexes the shortened list. Example: [A, B, C] moving 0 to 2 removes A to give [B, C], then
	 * inserts at 2 for [B, C, A], with one move notification.
	 */
	public void moveItem(int fromPosition, int toPosition) {
		ChannelItem channelItem = (ChannelItem) mAdapter.getItems().get(fromPosition);
		mAdapter.removeItem(fromPosition);
		mAdapter.addItem(toPosition, channelItem);
		mAdapter.notifyItemMoved(fromPosition, toPosition);
	}

	public void removeItemView(ChannelItemView itemView) {
		// The position is taken from the still-bound view, while the list removal uses the view's
		// bound item rather than that index.
		mAdapter.notifyItemRemoved(mChannelGridView.getChildAdapterPosition(itemView));
		mAdapter.removeItem(itemView.getItem());
	}

	public void notifyItem(ChannelItem item) {
		// Linear scan with equals; only the first matching entry is rebound, and nothing happens
		// when none matches.
		for (int index = 0; index < mAdapter.getItemCount(); index++) {
			ChannelItem comItem = (ChannelItem) mAdapter.getItems().get(index);
			if (comItem.equals(item)) {
				mAdapter.notifyItemChanged(index);
				break;
			}
		}
	}

	public void changeItem(ChannelItem item) {
		// Replaces the first entry that equals item with the given instance; the grid is not
		// notified here, so the tile keeps its old binding until notifyItem or another rebind.
		for (int index = 0; index < mAdapter.getItemCount(); index++) {
			ChannelItem comItem = (ChannelItem) mAdapter.getItems().get(index);
			if (comItem.equals(item)) {
				mAdapter.setItem(index, item);
				break;
			}
		}
	}

	public int getItemCount() {
		return mAdapter.getItemCount();
	}

	/**
	 * Three display states: no group hides the title row as well as the grid; no channel keeps the
	 * title row with its add-channels button but shows help instead of the grid; channel list
	 * shows the grid and hides the help.
	 */
	public void showNoGroupHelpView() {
		mTitleLayout.setVisibility(GONE);
		mHelpLayout.setVisibility(VISIBLE);
		mChannelGridView.setVisibility(GONE);
		mHelpTextView.setText(getResources().getString(R.string.msg_help_create_group));
	}

	public void showNoChannelHelpView() {
		mTitleLayout.setVisibility(VISIBLE);
		mHelpLayout.setVisibility(VISIBLE);
		mChannelGridView.setVisibility(GONE);
		mHelpTextView.setText(getResources().getString(R.string.msg_help_add_channel));
	}

	/**
	 * Only visibility changes; the help text keeps whatever was last set.
	 */
	public void showChannelListView() {
		mTitleLayout.setVisibility(VISIBLE);
		mHelpLayout.setVisibility(GONE);
		mChannelGridView.setVisibility(VISIBLE);
	}

	/**
	 * Replaces the adapter's list and rebinds every tile at once.
	 */
	public void setItems(List<ChannelItem> channelItems) {
		mAdapter.setItems(channelItems);
		mAdapter.notifyDataSetChanged();
	}

	public void setGroupName(String groupName) {
		mTitleGroupName.setText(groupName);
	}

	public FavoriteEditorButton getTitleAddChannelsButton() {
		return mTitleAddChannelsButton;
	}

	public ChannelGridView getChannelGridView() {
		return mChannelGridView;
	}

	public boolean hasFocusGridView() {
		return mChannelGridView.hasFocus();
	}

	/**
	 * Shifts the grid selection by a fixed step of 11 positions, backward for page up and forward
	 * for page down.
	 */
	public void pageUpDown(boolean isPageUp) {
		mChannelGridView.changeSelectedPosition(isPageUp ? -11 : 11);
	}

	/**
	 * Item listeners are stored in the adapter, so they reach every tile it binds.
	 */
	public void setOnItemLongClickListener(View.OnLongClickListener onItemLongClickListener) {
		mAdapter.setOnItemLongClickListener(onItemLongClickListener);
	}

	public void setAddChannelsButtonClickListener(View.OnClickListener onClickListener) {
		mTitleAddChannelsButton.setOnClickListener(onClickListener);
	}

	public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
		mAdapter.setOnItemClickListener(onItemClickListener);
	}

	public void setOnItemFocusChangeListener(View.OnFocusChangeListener onItemFocusChangeListener) {
		mAdapter.setOnItemFocusChangeListener(onItemFocusChangeListener);
	}

	public void setOnFocusSearchListener(OnFocusSearchListener onKeyListener) {
		mChannelGridView.setOnFocusSearchListener(onKeyListener);
	}
}
