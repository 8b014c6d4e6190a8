/*
 * Runs a TV-remote editor for favorite channel groups with two screens: a list mode that shows the
 * favorite groups beside the focused group's channels, and an edit mode that pairs a grid of
 * source channels with the favorites being built. onCreateView installs listeners on four layouts,
 * and they share state through fields: the focused favorite group, the source group, and the group
 * or channel view in move mode. dispatchKeyEvent sees keys first, so a running delete animation or
 * a move mode takes over the D-pad. Channel checks change the host FavoriteEditorActivity's cached
 * channel list, which reaches LiveManager only on save or confirm, while group add, rename, move
 * and delete write to LiveFavoriteManager at once. When the view is destroyed, favorite data is
 * synced back to the live managers.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.IDispatchKeyEvent;
import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.util.MolUtils;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelEditLayout;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelItem;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelListLayout;
import tv.solvinia.mytvonline.favoriteeditor.channels.CheckBoxChannelGridAdapter;
import tv.solvinia.mytvonline.favoriteeditor.channels.CheckBoxChannelItemView;
import tv.solvinia.mytvonline.favoriteeditor.channels.DeleteChannelItemView;
import tv.solvinia.mytvonline.favoriteeditor.channels.MoveChannelItemView;
import tv.solvinia.mytvonline.favoriteeditor.dialog.AddGroupDialog;
import tv.solvinia.mytvonline.favoriteeditor.dialog.GroupSelectDialog;
import tv.solvinia.mytvonline.favoriteeditor.dialog.GroupSelectDialogItemView;
import tv.solvinia.mytvonline.favoriteeditor.dialog.MenuDialog;
import tv.solvinia.mytvonline.favoriteeditor.dialog.RenameGroupDialog;
import tv.solvinia.mytvonline.favoriteeditor.dialog.SearchDialog;
import tv.solvinia.mytvonline.favoriteeditor.group.FavoriteGroupItem;
import tv.solvinia.mytvonline.favoriteeditor.group.GroupGridLayout;
import tv.solvinia.mytvonline.favoriteeditor.group.GroupItemView;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteManager;
import tv.solvinia.mytvonline.live.manager.BaseLiveManager;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.previewChannel.channels.LiveFavoriteChannel;
import tv.solvinia.mytvonline.real.R;

public class FavoriteEditorFragment extends Fragment implements IDispatchKeyEvent {
    private static final String TAG = "FavoriteEditorFragment";
    /**
     * Dialog ids passed to TwoButtonDialog; one is for the unsaved-channels warning and one for
     * the group delete confirmation.
     */
    private final static int TWO_BUTTON_DIALOG_FAV_LIST = 0;
    private final static int TWO_BUTTON_DIALOG_DELETE_GROUP = 1;
    /**
     * This tag is used both for the group delete confirmation and for the channel-edit warning
     * dialog.
     */
    private final static String DIALOG_DELETE_FAVORITE_GROUP_TAG = "TwoButtonDialog";
    private final static String MENU_DIALOG_TAG = "MenuDialog";
    private final static String DIALOG_ADD_GROUP_TAG = "AddGroupDialog";
    private final static String DIALOG_RENAME_GROUP_TAG = "RenameGroupDialog";
    private final static String DIALOG_SEARCH_TAG = "SearchDialog";
    private final static String DIALOG_GROUP_SELECT_TAG = "GroupSelectDialog";

    private GroupGridLayout mGroupGridLayout;
    private GroupButtonsLayout mGroupButtonLayout;
    private ChannelListLayout mChannelListLayout;
    private ChannelEditLayout mChannelEditLayout;

    /**
     * Non-null only while a group is being moved. dispatchKeyEvent and the group click and focus
     * listeners check this to switch into group move handling.
     */
    private GroupItemView mMoveModeGroupSelectedView;
    /**
     * The group that rename, delete, save and channel moves act on. The group focus listener sets
     * it, and refreshGroupList resets it to list index 0, which is always the "Add Group" item.
     */
    private FavoriteGroupItem mSelectedFavoriteGroupItem;
    /**
     * Non-null only while a channel in the list is in move mode. dispatchKeyEvent then routes up,
     * down, right and back keys to move, delete and exit handling.
     */
    private MoveChannelItemView mMoveModeChannelSelectedView;
    /**
     * Created here so dispatchKeyEvent can call isRunning before any delete has run. Each delete
     * replaces it with a new set, and every key is swallowed while the newest set runs.
     */
    private AnimatorSet mDeleteAnimatorSet = new  AnimatorSet();
    /**
     * Created lazily on the first channel-list delete and reused for later deletes.
     */
    private ObjectAnimator mDeleteAreaAnimator;
    /**
     * The source group whose channels fill the edit-mode grid. showChannelListView resets it to
     * the activity's first group, so each edit session starts from that group.
     */
    private GroupItem mSelectedGroup;
    /**
     * Static, so one toast reference outlives a fragment instance; each show method cancels the
     * previous toast so they do not queue up.
     */
    private static Toast mGroupMaxToast;
    private static Toast mGroupNameExistToast;
    /**
     * Set when the "Add Group" item loses focus, and cleared on the next group focus. This lets
     * the help toast fire only when focus moves from that item to position 1.
     */
    private boolean mAddGroupUnfocused;
    /**
     * Set by edit mode, group add and rename; syncFavoriteAllChannel then runs an extra
     * preview-channel sync.
     */
    public Boolean isModified = false;

    /**
     * Handler with no callback; its delayed messages only serve as markers for hasMessages in the
     * channel move throttle.
     */
    private Handler mHandler = new Handler();
    /**
     * The currently shown warning dialog, cleared by its dismiss listener so a second warning can
     * replace it.
     */
    private TwoButtonDialog mDialog;
    /**
     * List hash of the activity's cached channel items, taken when edit mode opens; onBackPressed
     * compares against it to decide whether to warn.
     */
    private int mLastChannelItemsHashCode;
    /**
     * True after a long-press key-down event and reset on any key that is not ACTION_DOWN.
     */
    boolean mIsLongPress = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_editor, container, false);
        view.setBackground(MolUtils.getWallpaper(getContext()));

        mGroupGridLayout = view.findViewById(R.id.group_list_layout);
        mGroupButtonLayout = view.findViewById(R.id.add_channels_button_layout);
        mChannelListLayout = view.findViewById(R.id.channels_channel_list_layout);
        mChannelEditLayout = view.findViewById(R.id.channels_channel_edit_layout);

        // The listeners need the layout fields that were just looked up, so they are set up after
        // findViewById.
        setGroupGridLayoutListeners();
        setGroupButtonLayoutListeners();
        setChannelListLayoutListeners();
        setChannelEditLayoutListeners();

        // Each time the group grid reports a layout change, focus goes back to the group list. For
        // example, hiding the edit layouts and showing this one again brings focus back there.
        mGroupGridLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mGroupGridLayout.requestFocusGroupListView();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, not onCreateView, so the group list and source group are reloaded every
        // time the screen becomes visible again.
        mSelectedGroup = FavoriteEditorActivity.getFirstGroupItem();
        refreshGroupList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pushes the edits made here to the live channel state once the editor's views go away.
        syncFavoriteAllChannel();
    }

    private void refreshGroupList() {
        // The list always holds the "Add Group" item at index 0, so the check is always true. The
        // selection becomes that type-0 item, and refreshChannelList shows the no-group help until
        // a real group gets focus.
        ArrayList<FavoriteGroupItem> groupList = getFavoriteGroupList();
        if (!groupList.isEmpty()) { // must exists "Add Group"
            mSelectedFavoriteGroupItem = groupList.get(0);
        }
        mGroupGridLayout.setGroupList(groupList);
        refreshChannelList(mSelectedFavoriteGroupItem);
    }

    /**
     * Chooses one of three channel-pane states. A null or non-favorite item shows the no-group
     * help, a favorite group with no channels shows the no-channel help, and otherwise its
     * channels are listed.
     */
    private void refreshChannelList(FavoriteGroupItem selectedFavoriteGroupItem) {
        // type 1 - favorite group item
        if (selectedFavoriteGroupItem == null ||
                selectedFavoriteGroupItem.mType != 1) {
            showChannelListNoGroupView();
            return;
        }
        setFavoriteGroupName(selectedFavoriteGroupItem.mGroupItem.getDisplayName(getContext()));
        // The activity rebuilds its cached channel list for this group. Later checks, deletes,
        // moves and saves all work on this cache, so it must follow the focused group.
        List<ChannelItem> channelItems = ((FavoriteEditorActivity)getActivity())
                .refreshFavoriteChannelItems(selectedFavoriteGroupItem.mGroupItem);
        if (channelItems == null || channelItems.isEmpty()) {
        	showChannelListHasGroupNoChannelView();
        } else {
        	showChannelListHasGroupHasChannelView(channelItems);
        }
    }

    /**
     * Wires the group column: back finishes the activity, a click opens the add dialog or goes to
     * the channels, a long-press opens the group menu, focus drives the channel pane, and focus
     * search links it to the title and the channel pane.
     */
    private void setGroupGridLayoutListeners() {
        mGroupGridLayout.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                getActivity().finish();
            }
        });

        mGroupGridLayout.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In group move mode, a click confirms the current position and leaves move mode
                // instead of acting on the item.
                if (mMoveModeGroupSelectedView != null) {
                    stopGroupMoveMode();
                } else {
                    GroupItemView selectedGridView = (GroupItemView) v;
                    FavoriteGroupItem favoriteGroupItem = (FavoriteGroupItem) selectedGridView.getItem();
                    // Stored group count for the current service type, read from the favorite
                    // manager and separate from the grid's own item count.
                    int groupListCount =  LiveFavoriteManager.getInstance().getGroupList(LiveManager.getInstance().getServiceType()).size();

                    // type 0 - "Add Group" item
                    if (favoriteGroupItem.mType == 0) {
                        // at most 10 groups, plus the "Add Group" item
                        if (mGroupGridLayout.getItemCount() < 11 && groupListCount < 10) {
                            // Both limits must hold to open the dialog. For example, 10 stored
                            // groups give groupListCount 10, so the max toast shows even before
                            // checking the 11 grid items.
                            showAddGroupDialog();
                        } else {
                            showGroupMaxToast(getContext());
                        }
                    } else {
                        // Clicking a real group moves focus to the channel pane's add-channels
                        // button.
                        mChannelListLayout.getTitleAddChannelsButton().requestFocus();
                    }
                }
            }
        });

        mGroupGridLayout.setOnItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-press does nothing in move mode or on the "Add Group" item, but always
                // returns true so the event is consumed.
                if (mMoveModeGroupSelectedView == null) {
                    GroupItemView groupItemView = (GroupItemView) view;
                    FavoriteGroupItem favoriteGroupItem = (FavoriteGroupItem) groupItemView.getItem();
                    if (favoriteGroupItem.mType == 1) {
                        showMenuDialog(groupItemView);
                    }
                }
                return true;
            }
        });

        mGroupGridLayout.setOnItemFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                GroupItemView groupItemView = (GroupItemView)v;
                FavoriteGroupItem favoriteGroupItem = (FavoriteGroupItem)groupItemView.getItem();
                if (hasFocus) {
                    // Help toast rule: help must be enabled in prefs, and focus must have just
                    // left "Add Group" for position 1, the first real group.
                    if (PrefManager.getInstance().isOnScreenHelpEnabled() &&
                            mAddGroupUnfocused &&
                            mGroupGridLayout.getSelectedPosition() == 1) {
                        MolUtils.showToast(getContext(), R.string.msg_toast_help, Toast.LENGTH_SHORT);
                    }
                    // While moving, the view that gains focus takes over the move styling and the
                    // isMoveMode flag. notifyItem is posted so the adapter refresh runs after the
                    // current focus change has finished.
                    if (mMoveModeGroupSelectedView != null) {
                        mMoveModeGroupSelectedView = groupItemView;
                        mMoveModeGroupSelectedView.enableMoveMode();
                        favoriteGroupItem.isMoveMode = true;
                        mGroupGridLayout.changeItem(favoriteGroupItem);
                        mMoveModeGroupSelectedView.post(new Runnable() {
                            @Override
                            public void run() {
                                mGroupGridLayout.notifyItem(favoriteGroupItem);
                            }
                        });
                    } else if (favoriteGroupItem.mType == 1) {
                        v.setSelected(true);
                        ((GroupItemView) v).setTextColor(getResources().getColor(android.R.color.white, null));
                    }
                    // Every focused item, "Add Group" included, becomes the selection and
                    // refreshes the channel pane, which shows the no-group help for "Add Group".
                    mSelectedFavoriteGroupItem = favoriteGroupItem;
                    refreshChannelList(mSelectedFavoriteGroupItem);
                    mAddGroupUnfocused = false;
                } else {
                    // When focus leaves a real group for the channel list, the group stays
                    // selected and takes the highlight text color, so the user can still see which
                    // group's channels are shown.
                    if (favoriteGroupItem.mType == 1) {
                        if (mChannelListLayout.hasFocus()) {
                            ((GroupItemView) v).setTextColor(getResources().getColor(R.color.category_list_item_text_selected, null));
                        } else {
                            v.setSelected(false);
                            ((GroupItemView) v).setTextColor(getResources().getColor(android.R.color.white, null));
                        }
                    } else {
                        mAddGroupUnfocused = true;
                    }
                }
            }
        });

        mGroupGridLayout.setOnFocusSearchListener(new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                // UP goes to the title bar. RIGHT goes to the channel grid if it is visible, else
                // to the add-channels button. Both return true so default focus search is skipped,
                // and other directions fall back to it.
                switch (direction) {
                    case View.FOCUS_UP:
                        mGroupGridLayout.requestFocusToTitleView();
                        return true;
                    case View.FOCUS_RIGHT:
                        if (mChannelListLayout.getChannelGridView().isShown()) {
                            mChannelListLayout.getChannelGridView().requestFocus();
                        } else if (mChannelListLayout.getTitleAddChannelsButton().isShown()) {
                            mChannelListLayout.getTitleAddChannelsButton().requestFocus();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Wires edit mode's left button column: title back, source group selection, search, and save.
     */
    private void setGroupButtonLayoutListeners() {
        mGroupButtonLayout.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                // The title back button follows the hardware back path, so unsaved channel edits
                // still raise the warning dialog.
                onBackPressed();
            }
        });

        mGroupButtonLayout.setOnClickListenerButtonOne(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupSelectDialog();
            }
        });

        mGroupButtonLayout.setOnClickListenerButtonTwo(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

        mGroupButtonLayout.setOnClickListenerButtonThree(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save replaces all channels of the focused favorite group with the activity's
                // cached list, then returns to list mode. It does not go through the hash check in
                // onBackPressed.
                LiveManager.getInstance().replaceFavoriteAllChannel(mSelectedFavoriteGroupItem.mGroupItem.getId(), ((FavoriteEditorActivity) getActivity()).getCachedChannelItemsToServiceInfo());
                showChannelListView();
            }
        });

        mGroupButtonLayout.setOnFocusSearchListener(new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                switch (direction) {
                    case View.FOCUS_RIGHT:
                        mChannelEditLayout.requestFocusToGroup();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Wires the channel pane: the add button enters edit mode, a long-press starts channel move
     * mode, focus carries the move styling, and focus search links back to the group list.
     */
    private void setChannelListLayoutListeners() {
        mChannelListLayout.setAddChannelsButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode opens only when a source group is known. The source group's name goes
                // into the edit titles first.
                if (mSelectedGroup != null) {
                    setGroupName(mSelectedGroup.getDisplayName(getContext()));
                    showChannelEditView(mSelectedGroup, mSelectedFavoriteGroupItem.mGroupItem);
                }
            }
        });

        mChannelListLayout.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMoveModeChannelSelectedView != null) {
                    stopChannelMoveMode();
                }
            }
        });

        mChannelListLayout.setOnItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-press enters channel move mode: the view is stored, its item shows the
                // delete marker, and the view is scaled to 1.1x. From here dispatchKeyEvent
                // handles up/down moves, right delete and back exit.
                mMoveModeChannelSelectedView = (MoveChannelItemView) view;
                ChannelItem item = (ChannelItem) mMoveModeChannelSelectedView.getItem();
                item.showDelete = true;
                mChannelListLayout.changeItem(item);
                mChannelListLayout.setMoveMode(true);
                mMoveModeChannelSelectedView.showMoveImage(true);
                mMoveModeChannelSelectedView.setChannelNameEllipsize(TextUtils.TruncateAt.END);
                mMoveModeChannelSelectedView.setBackground(getResources().getDrawable(R.drawable.shape_button_focus_round, null));
                startScaleAnimation(mMoveModeChannelSelectedView, 1.1f);
                return true;
            }
        });

        mChannelListLayout.setOnItemFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // During move mode, the newly focused channel view becomes the moving view.
                // notifyItem is posted so the adapter updates after the focus change completes.
                if (mMoveModeChannelSelectedView != null && hasFocus) {
                    mMoveModeChannelSelectedView = (MoveChannelItemView) v;
                    mMoveModeChannelSelectedView.enableMoveMode();
                    ChannelItem channelItem = (ChannelItem) mMoveModeChannelSelectedView.getItem();
                    channelItem.showMoveImage = true;
                    mChannelListLayout.changeItem(channelItem);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            mChannelListLayout.notifyItem(channelItem);
                        }
                    });
                }
            }
        });

        mChannelListLayout.setOnFocusSearchListener(new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                switch (direction) {
                    // LEFT requests focus on the group list but returns false, so the default
                    // focus search still runs. UP is fully handled and returns true.
                    case View.FOCUS_LEFT:
                        mGroupGridLayout.requestFocusGroupListView();
                        return false;
                    case View.FOCUS_UP:
                        mChannelListLayout.getTitleAddChannelsButton().requestFocus();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets up edit mode: shared focus rules for both grids, check handling for the source grid,
     * click-to-delete and a focus-driven delete marker for the favorites grid.
     */
    private void setChannelEditLayoutListeners() {
        OnFocusSearchListener onFocusSearchListener = new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                // LEFT moves favorites to source grid to button column. With neither grid focused
                // it falls out of the switch to the RIGHT check, where the source grid's RIGHT
                // goes to favorites.
                switch (direction) {
                    case View.FOCUS_LEFT:
                        if (mChannelEditLayout.hasFocusFavorite()) {
                            mChannelEditLayout.requestFocusToGroup();
                            return true;
                        } else if (mChannelEditLayout.hasFocusGroup()) {
                            mGroupButtonLayout.requestFocusToGroupButtonLayout();
                            return true;
                        }
                }
                if (mChannelEditLayout.hasFocusGroup()) {
                    switch (direction) {
                        case View.FOCUS_RIGHT:
                            mChannelEditLayout.requestFocusToFavorite();
                            return true;
                    }
                }
                return false;
            }
        };
        mChannelEditLayout.setFocusSearchListenerFavorite(onFocusSearchListener);
        mChannelEditLayout.setFocusSearchListenerGroup(onFocusSearchListener);

        mChannelEditLayout.setOnItemCheckedListenerGroup(new CheckBoxChannelGridAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(boolean isChecked, View view) {
                CheckBoxChannelItemView checkBoxChannelItemView = (CheckBoxChannelItemView)view;
                ChannelItem item = (ChannelItem)checkBoxChannelItemView.getItem();
                if (isChecked) {
                    // Checking asks the activity to add the item to its cached list, and the
                    // result decides whether the favorites grid and the check state are updated.
                    int result = ((FavoriteEditorActivity)getActivity()).addCheckedChannelItem(item);
                    // 0 - added, -1 - channel limit reached, -2 - not added
                    switch (result) {
                        case 0:
                            mChannelEditLayout.addFavoriteChannel(item);
                            mChannelEditLayout.setItemChecked(true, item);
                            break;
                        // At the channel limit, the check box is reverted and the max toast shows;
                        // nothing is added.
                        case -1:
                            checkBoxChannelItemView.setChecked(false);
                            FavoriteEditorActivity.showChannelMaxToast(getContext());
                            break;
                        // -2 reverts the check silently and then falls through to the empty
                        // default.
                        case -2:
                            checkBoxChannelItemView.setChecked(false);
                        default:
                    }
                } else {
                    ((FavoriteEditorActivity)getActivity()).removeCheckedChannelItem(item);
                    mChannelEditLayout.removeFavoriteChannel(item);
                    mChannelEditLayout.setItemChecked(false, item);
                }
            }
        });

        mChannelEditLayout.setOnItemClickListenerFavorite(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on a favorite starts its delete animation, but only while the favorites
                // grid has focus and is not empty. The removal itself happens when the animation
                // ends.
                if (mChannelEditLayout.hasFocusFavorite() && mChannelEditLayout.getFavoriteItemCount() > 0) {
                    DeleteChannelItemView deleteChannelItemView = mChannelEditLayout.getFocusedItem();
                    startDeleteAnimationChannelEdit(deleteChannelItemView);
                }
            }
        });

        mChannelEditLayout.setOnItemFocusChangeListenerFavorite(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // showDelete follows focus, so only the focused favorite shows its delete marker.
                // The refresh is posted so it runs after the focus change.
                ChannelItem channelItem = (ChannelItem) ((DeleteChannelItemView) v).getItem();
                channelItem.showDelete = hasFocus;
                mChannelEditLayout.changeFavoriteChannelItem(channelItem);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        mChannelEditLayout.notifyFavoriteChannelItem(channelItem);
                    }
                });
            }
        });
    }

    /**
     * Builds the group list for display. For example, 3 stored groups give 4 items, with "Add
     * Group" at index 0 and the real groups at 1 to 3, which the move bounds rely on.
     */
    private ArrayList<FavoriteGroupItem> getFavoriteGroupList()  {
        ArrayList<FavoriteGroupItem> favoriteGroupList = new ArrayList<FavoriteGroupItem>();
        List<GroupItem> groupList = LiveFavoriteManager.getInstance().getGroupList(LiveManager.getInstance().getServiceType());
        // "Add Group" item always comes first
        GroupItem groupItem = new GroupItem(-2, getResources().getString(R.string.add_group), false, false, 0);
        FavoriteGroupItem favoriteGroupItem = new FavoriteGroupItem(0, groupItem);
        favoriteGroupList.add(favoriteGroupItem);
        if (groupList != null && !groupList.isEmpty()) {
            for (GroupItem item : groupList) {
                favoriteGroupItem = new FavoriteGroupItem(1, item);
                favoriteGroupList.add(favoriteGroupItem);
            }
        }
        return favoriteGroupList;
    }

    /**
     * Handles back only in edit mode, where the button column is visible. If the cached list's
     * hash differs from the one taken on entry, the warning shows; otherwise list mode returns. In
     * list mode it returns false so the activity handles back.
     */
    public boolean onBackPressed(){
        if (mGroupButtonLayout.isShown()) {
            if (mLastChannelItemsHashCode != ((FavoriteEditorActivity)getActivity()).getCachedChannelItems().hashCode()){
                showChannelEditWarningDialog();
            } else {
            	showChannelListView();
			}
            return true;
        }
        return false;
    }

    private void setFavoriteGroupName(String name) {
        mChannelListLayout.setGroupName(name);
    }

    /**
     * Writes the source group name into both the edit grid title and the first button's label.
     */
    private void setGroupName(String name) {
        mChannelEditLayout.setGroupListTitle(name);
        mGroupButtonLayout.setButtonOneText(getString(R.string.add_channels_button_group, name));
    }

    /**
     * Switches to list mode. It also resets the source group, so the next edit session starts from
     * the activity's first group.
     */
    private void showChannelListView() {
        mChannelListLayout.setVisibility(View.VISIBLE);
        mGroupGridLayout.setVisibility(View.VISIBLE);
        mGroupButtonLayout.setVisibility(View.GONE);
        mChannelEditLayout.setVisibility(View.GONE);
        mSelectedGroup = FavoriteEditorActivity.getFirstGroupItem();
    }

    private void showChannelListNoGroupView() {
        mChannelListLayout.showNoGroupHelpView();
        showChannelListView();
    }

    private void showChannelListHasGroupNoChannelView() {
        mChannelListLayout.showNoChannelHelpView();
        showChannelListView();
    }

    private void showChannelListHasGroupHasChannelView(List<ChannelItem> channelItems) {
        mChannelListLayout.showChannelListView();
        mChannelListLayout.setItems(channelItems);
        showChannelListView();
    }

    /**
     * Switches to edit mode and sets isModified even if nothing changes later. The source grid
     * loads from LiveManager, favorites load from the activity cache, and the cache's hash is
     * saved for the back check.
     */
    private void showChannelEditView(GroupItem selectedGroup, GroupItem favoriteGroup) {
        isModified = true;
        mChannelListLayout.setVisibility(View.GONE);
        mGroupGridLayout.setVisibility(View.GONE);
        mGroupButtonLayout.setVisibility(View.VISIBLE);
        mChannelEditLayout.setVisibility(View.VISIBLE);
        mChannelEditLayout.setChannelListTitle(favoriteGroup.getDisplayName(getContext()));
        mGroupButtonLayout.requestFocusToGroupButtonLayout();

        List<ServiceInfo> serviceInfos = LiveManager.getInstance().getChannelList(selectedGroup.getId());
        mChannelEditLayout.setGroupChannels(((FavoriteEditorActivity)getActivity()).groupServiceInfosToChannelItems(serviceInfos));
        mChannelEditLayout.setFavoriteChannels(((FavoriteEditorActivity)getActivity()).getCachedChannelItems());
        mLastChannelItemsHashCode = ((FavoriteEditorActivity)getActivity()).getCachedChannelItems().hashCode();
    }

    /**
     * Pulses the delete area: scaleX grows to 1.5 over 90 ms, and when that ends a separate
     * animator brings it back to 1.0 over 90 ms. The shrink is not part of any AnimatorSet this
     * animator joins.
     */
    private ObjectAnimator getDeleteAreaAnimation(final RelativeLayout deleteArea) {
        ObjectAnimator oa = ObjectAnimator.ofFloat(deleteArea, "scaleX", 1.5f);
        oa.setDuration(90);
        oa.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator.ofFloat(deleteArea, "scaleX", 1.0f).setDuration(90).start();
            }

            @Override
            public void onAnimationStart(Animator animator) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        return oa;
    }

    /**
     * Returns two 200 ms animators for one view: a slide along X by the given dimension's pixel
     * offset, and a fade to alpha 0. Callers play them together and remove the view when they end.
     */
    public static ArrayList<Animator> getDeleteItemAnimators(final View targetView, final int dimenXId) {
        ArrayList<Animator> animatorList = new ArrayList<>();
        ObjectAnimator translateX = ObjectAnimator.ofFloat(targetView, "translationX", targetView.getContext().getResources().getDimensionPixelOffset(dimenXId)).setDuration(200);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(targetView, "alpha", 0).setDuration(200);

        animatorList.add(translateX);
        animatorList.add(alphaAnim);

        return animatorList;
    }

    /**
     * Runs after deleteFavorite has already removed the channel from storage; this part updates
     * only the screen and the cache. A new AnimatorSet is made each time, so isRunning in
     * dispatchKeyEvent reflects this delete.
     */
    private void startDeleteAnimationChannelList() {
        if (mDeleteAreaAnimator == null) {
            mDeleteAreaAnimator = getDeleteAreaAnimation(mChannelListLayout.getDeleteAreaLayout());
        }
        ArrayList<Animator> animatorList = new ArrayList<>(getDeleteItemAnimators(mMoveModeChannelSelectedView, R.dimen.fav_edit_ch_list_item_del_ani_x_long));
        animatorList.add(mDeleteAreaAnimator);

        mDeleteAnimatorSet = new AnimatorSet();
        mDeleteAnimatorSet.playTogether(animatorList);
        mDeleteAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the set ends, the item is removed from the cache, the channel list, the
                // edit favorites grid and the source check marks. Removing the last channel leaves
                // move mode and shows the no-channel help; otherwise move mode stays on.
                if (mMoveModeChannelSelectedView != null) {
                    ChannelItem item = (ChannelItem) mMoveModeChannelSelectedView.getItem();
                    ((FavoriteEditorActivity)getActivity()).removeCheckedChannelItem(item);
                    mChannelListLayout.removeItemView(mMoveModeChannelSelectedView);
                    mChannelEditLayout.removeFavoriteChannel(item);
                    mChannelEditLayout.setItemChecked(false, item);

                    if (mChannelListLayout.getItemCount() <= 0) {
                        mChannelListLayout.setMoveMode(false);
                        mMoveModeChannelSelectedView.showMoveImage(false);
                        mMoveModeChannelSelectedView.setChannelNameEllipsize(TextUtils.TruncateAt.MARQUEE);
                        mMoveModeChannelSelectedView = null;
                        showChannelListHasGroupNoChannelView();
                    }
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mDeleteAnimatorSet.start();
    }

    /**
     * Edit-mode delete changes only the activity cache and the edit layout. Storage is written
     * later by save or by confirming the warning.
     */
    private void startDeleteAnimationChannelEdit(DeleteChannelItemView view) {
        final DeleteChannelItemView targetView = view;
        ArrayList<Animator> animatorList = new ArrayList<>(getDeleteItemAnimators(targetView, R.dimen.fav_edit_ch_list_item_del_ani_x_short));

        mDeleteAnimatorSet = new AnimatorSet();
        mDeleteAnimatorSet.playTogether(animatorList);
        mDeleteAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                ChannelItem item = (ChannelItem) targetView.getItem();
                ((FavoriteEditorActivity) getActivity()).removeCheckedChannelItem(item);
                mChannelEditLayout.removeItemView(targetView);
                mChannelEditLayout.removeFavoriteChannel(item);
                mChannelEditLayout.setItemChecked(false, item);
            }

            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mDeleteAnimatorSet.start();
    }

    /**
     * The group was already deleted in storage before this runs. Once only the "Add Group" item
     * remains, the whole list is rebuilt, which also resets the selection and the channel pane.
     */
    private void startDeleteAnimationGroupList(GroupItemView targetView) {
        final GroupItemView groupItemView = targetView;
        ArrayList<Animator> animatorList = new ArrayList<>(getDeleteItemAnimators(targetView, R.dimen.fav_edit_ch_list_item_del_ani_x_short));

        mDeleteAnimatorSet = new AnimatorSet();
        mDeleteAnimatorSet.playTogether(animatorList);
        mDeleteAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (groupItemView != null) {
                    mGroupGridLayout.removeItemView(groupItemView);
                    if (mGroupGridLayout.getItemCount() <= 1) { // 1 - "Add Group" item
                        refreshGroupList();
                    }
                }
            }
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mDeleteAnimatorSet.start();
    }

    /**
     * Scales both axes together with the default ObjectAnimator duration. It is used with 1.1 to
     * lift an item into move mode and with 1.0 to put it back.
     */
    private void startScaleAnimation(View targetView, float scale) {
        ArrayList<Animator> list = new ArrayList<>();
        list.add(ObjectAnimator.ofFloat(targetView, "scaleX", scale));
        list.add(ObjectAnimator.ofFloat(targetView, "scaleY", scale));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(list);
        set.start();
    }

    /**
     * Leaves channel move mode: restores the normal background, marquee text and size, refocuses
     * the view, and clears the field so keys go back to normal handling.
     */
    private void stopChannelMoveMode() {
        mChannelListLayout.setMoveMode(false);
        if (mMoveModeChannelSelectedView != null) {
            mMoveModeChannelSelectedView.setBackground(getResources().getDrawable(R.drawable.selector_dialog_list_button, null));
            mMoveModeChannelSelectedView.showMoveImage(false);
            mMoveModeChannelSelectedView.setChannelNameEllipsize(TextUtils.TruncateAt.MARQUEE);
            startScaleAnimation(mMoveModeChannelSelectedView, 1.0f);
            mMoveModeChannelSelectedView.requestFocus();
            mMoveModeChannelSelectedView = null;
        }
    }

    /**
     * Removes the channel from the focused group in storage at once; the false argument clears the
     * favorite flag. It returns true only for result 0 and logs any other result.
     */
    private boolean deleteFavorite(ChannelItem channelItem) {
        BaseLiveManager liveManager = LiveManager.getInstance();
        int result = liveManager.setFavoriteChannel(LiveManager.getInstance().getServiceType(), mSelectedFavoriteGroupItem.mGroupItem.getId(), channelItem.serviceInfo, false);
        // 0 - success
        if (result != 0) {
            Clog.r(TAG, "deleteFavorite - delete failed - " + channelItem);
        }
        return result == 0 ? true : false;
    }

    /**
     * Needs mMoveModeGroupSelectedView to be set first; showMenuDialog sets it before calling
     * here.
     */
    private void startGroupMoveMode() {
        startScaleAnimation(mMoveModeGroupSelectedView, 1.1f);
        mMoveModeGroupSelectedView.setBackground(getResources().getDrawable(R.drawable.shape_fav_edit_group_item_move_mode, null));
        mMoveModeGroupSelectedView.setMoveMode(true);
    }

    /**
     * Needs a non-null move view; both callers check that. It restores the view and the item flag,
     * then clears the field to end group move mode.
     */
    private void stopGroupMoveMode() {
        mMoveModeGroupSelectedView.setMoveMode(false);
        startScaleAnimation(mMoveModeGroupSelectedView, 1.0f);
        mMoveModeGroupSelectedView.setBackground(getResources().getDrawable(R.drawable.selector_fav_edit_group, null));
        mMoveModeGroupSelectedView.requestFocus();
        FavoriteGroupItem groupItem = (FavoriteGroupItem) mMoveModeGroupSelectedView.getItem();
        groupItem.isMoveMode = false;
        mGroupGridLayout.changeItem(groupItem);
        mMoveModeGroupSelectedView = null;
    }

    /**
     * Moves the channel one place. At position 0 UP gives -1, and at the last position DOWN gives
     * -1, so nothing happens. Otherwise, for example DOWN at 2 of 5 gives 3.
     */
    private void handleUpDownChannelMoveMode(KeyEvent event) {
        int fromViewPosition = mChannelListLayout.getViewPosition(mMoveModeChannelSelectedView);

        int toViewPosition = -1;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (fromViewPosition > 0) {
                toViewPosition = fromViewPosition - 1;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (fromViewPosition < mChannelListLayout.getItemCount() - 1) {
                toViewPosition = fromViewPosition + 1;
            }
        }
        if (toViewPosition >= 0) {
            ChannelItem fromChannelItem = (ChannelItem) mMoveModeChannelSelectedView.getItem();
            ChannelItem toChannelItem = (ChannelItem) mChannelListLayout.getItem(toViewPosition);
            boolean mIsMoved = false;
            // The two ids swap places. The moving channel gets toViewPosition and the neighbour
            // gets fromViewPosition; for 2→3 the positions sent are [3, 2].
            String[] itemIds = new String[] {
                    LiveFavoriteManager.getInstance().buildFavoriteChannelId(fromChannelItem.serviceInfo),
                    LiveFavoriteManager.getInstance().buildFavoriteChannelId(toChannelItem.serviceInfo)
            };
            int groupId = mSelectedFavoriteGroupItem.mGroupItem.getId();
            int[] groupIds = new int[] {
                    toViewPosition,
                    fromViewPosition
            };
            mIsMoved = LiveFavoriteManager.getInstance().updateFavoriteChannelInfoPosition(groupId, itemIds, groupIds);
            // The cache and the list move only after storage reports success, so storage, the
            // activity cache and the screen keep the same order.
            if (mIsMoved) {
                ((FavoriteEditorActivity)getActivity()).moveCheckedChannelItem(fromViewPosition, toViewPosition);
                mChannelListLayout.moveItem(fromViewPosition, toViewPosition);
            }
            Clog.r(TAG, "handleUpDownChannelMoveMode - move item - ids: " + Arrays.toString(itemIds) + ", positions: " + Arrays.toString(groupIds) + ", updated: " + mIsMoved);
        }
    }

    /**
     * Moves a group one slot. UP needs fromViewPosition > 1, so a group at 1 stays below "Add
     * Group" at 0. DOWN stops at the last item, and storage is updated before the grid.
     */
    private void handleUpDownGroupMoveMode(KeyEvent event) {
        int fromViewPosition = mGroupGridLayout.getViewPosition(mMoveModeGroupSelectedView);
        int toViewPosition = -1;

        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (fromViewPosition > 1) { // at 0 - "Add Group" item
                toViewPosition = fromViewPosition - 1;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (fromViewPosition < mGroupGridLayout.getItemCount() - 1) {
                toViewPosition = fromViewPosition + 1;
            }
        }
        if (toViewPosition >= 0) {
            GroupItem fromGroup = ((FavoriteGroupItem)mMoveModeGroupSelectedView.getItem()).mGroupItem;
            GroupItem toGroup = ((FavoriteGroupItem)mGroupGridLayout.getItem(toViewPosition)).mGroupItem;
            boolean mIsMoved = LiveFavoriteManager.getInstance().updateGroupPosition(fromGroup.getId(), fromViewPosition, toGroup.getId(), toViewPosition, LiveManager.getInstance().getServiceType());
            if (mIsMoved) {
                mGroupGridLayout.moveItem(fromViewPosition, toViewPosition);
            }
            Clog.r(TAG, "handleUpDownGroupMoveMode - move item - from position: " + fromViewPosition + ", from group: " + fromGroup + ", to position: " + toViewPosition + ", to group: " + toGroup + ", updated: " + mIsMoved);
        }
    }

    /**
     * Asks before deleting. OK deletes the focused favorite group from storage, and only on
     * success does the view show its delete image and animate out; cancel does nothing.
     */
    private void showGroupDeleteConfirmDialog(final GroupItemView groupItemView) {
        TwoButtonDialog dialog = new TwoButtonDialog(getString(R.string.delete_group_title, groupItemView.getName()), getString(R.string.delete_group_msg),
                null, getString(R.string.ok), getString(R.string.cancel), TWO_BUTTON_DIALOG_DELETE_GROUP, new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonId) {
                // 0 - "OK" button
                if (buttonId == 0) {
                    if (LiveFavoriteManager.getInstance().deleteGroup(mSelectedFavoriteGroupItem.mGroupItem.getId(), LiveManager.getInstance().getServiceType(), getContext().getString(R.string.favorite))) {
                        groupItemView.showDeleteImage();
                        startDeleteAnimationGroupList(groupItemView);
                    }
                }
            }
        });
        dialog.setTopIcon(getResources().getDrawable(R.drawable.ic_delete, null));
        dialog.show(getFragmentManager(), DIALOG_DELETE_FAVORITE_GROUP_TAG);
    }

    /**
     * Opens the context menu anchored to the long-pressed group view. Any choice dismisses the
     * menu after its action starts.
     */
    private void showMenuDialog(final GroupItemView groupItemView) {
        final MenuDialog menuDialog = new MenuDialog(groupItemView, mGroupGridLayout.getGridViewBottomY(), mChannelListLayout,
                (ViewGroup) getActivity().getWindow().getDecorView(), 1.0f);
        menuDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 0 - move, 1 - rename, 2 - delete
                switch (position) {
                    case 0:
                        FavoriteGroupItem favoriteGroupItem = (FavoriteGroupItem) groupItemView.getItem();
                        if (favoriteGroupItem.mType == 1) {
                            // Move is allowed only for real groups. Setting the view field first
                            // is what startGroupMoveMode and the key handling depend on.
                            mMoveModeGroupSelectedView = groupItemView;
                            favoriteGroupItem.isMoveMode = true;
                            mGroupGridLayout.changeItem(favoriteGroupItem);
                            startGroupMoveMode();
                        }
                        break;
                    case 1:
                        showRenameGroupDialog(groupItemView);
                        break;
                    case 2:
                        showGroupDeleteConfirmDialog(groupItemView);
                        break;
                }
                menuDialog.dismiss();
            }
        });
        menuDialog.show(getFragmentManager(), MENU_DIALOG_TAG);
    }

    private void showAddGroupDialog() {
        // The OK listener is attached after show. An empty name gives the invalid toast, and a
        // null result from insertGroup is treated as a duplicate name; the dialog stays open in
        // both cases.
        AddGroupDialog dialog = new AddGroupDialog();
        dialog.show(getFragmentManager(), DIALOG_ADD_GROUP_TAG);
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = dialog.getEditTextString();
                if (groupName.isEmpty()) {
                    showGroupNameInvalidToast(getContext());
                } else {
                    GroupItem groupItem = LiveFavoriteManager.getInstance().insertGroup(groupName, true, false, false, LiveManager.getInstance().getServiceType(), getContext().getString(R.string.favorite));
                    if (groupItem != null) {
                        dialog.forceRemoveBlurView();
                        isModified = true;
                        // Only a successful insert adds the new group to the grid and closes the
                        // dialog.
                        mGroupGridLayout.addGroup(new FavoriteGroupItem(1, groupItem));
                        dialog.dismiss();
                    } else {
                        showGroupNameExistToast(getContext());
                    }
                }
            }
        });
    }

    private void showRenameGroupDialog(GroupItemView groupItemView) {
        // An unchanged name closes the dialog without any storage write. Otherwise the name is set
        // on the in-memory item of the focused group and then saved.
        final RenameGroupDialog renameGroupDialog = new RenameGroupDialog(groupItemView.getName());
        renameGroupDialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = renameGroupDialog.getEditTextString();
                if (groupName.isEmpty()) {
                    showGroupNameInvalidToast(getContext());
                } else {
                    GroupItem groupItem = mSelectedFavoriteGroupItem.mGroupItem;
                    if (groupName.equals(groupItem.getName())) {
                        renameGroupDialog.forceRemoveBlurView();
                        renameGroupDialog.dismiss();
                    } else {
                        String oldName = groupItem.getName();
                        groupItem.setNameFavorite(groupName);
                        if (LiveFavoriteManager.getInstance().updateGroup(groupItem, LiveManager.getInstance().getServiceType())) {
                            isModified = true;
                            renameGroupDialog.forceRemoveBlurView();
                            mGroupGridLayout.notifyItem(mSelectedFavoriteGroupItem);
                            mChannelListLayout.setGroupName(groupName);
                            renameGroupDialog.dismiss();
                        } else {
                            // On a failed update the old name is put back, so the in-memory item
                            // again matches storage, and the duplicate-name toast shows.
                            groupItem.setNameFavorite(oldName);
                            showGroupNameExistToast(getContext());
                        }
                    }
                }
            }
        });
        renameGroupDialog.show(getFragmentManager(), DIALOG_RENAME_GROUP_TAG);
    }

    private void showGroupSelectDialog() {
        // Picking a different source group reloads only the source channel grid and titles; the
        // favorites being built stay as they are. Picking the current group just closes the
        // dialog.
        GroupSelectDialog dialog = new GroupSelectDialog(mSelectedGroup.getId());
        dialog.show(getFragmentManager(), DIALOG_GROUP_SELECT_TAG);
        dialog.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.forceRemoveBlurView();
                GroupSelectDialogItemView groupSelectDialogItemView = (GroupSelectDialogItemView) v;
                GroupItem groupItem = (GroupItem) groupSelectDialogItemView.getItem();
                if (groupItem.getId() != mSelectedGroup.getId()) {
                    mSelectedGroup = groupItem;
                    setGroupName(mSelectedGroup.getDisplayName(getContext()));
                    List<ServiceInfo> serviceInfos = LiveManager.getInstance().getChannelList(mSelectedGroup.getId());
                    mChannelEditLayout.setGroupChannels(((FavoriteEditorActivity)getActivity()).groupServiceInfosToChannelItems(serviceInfos));
                }
                dialog.dismiss();
            }
        });
    }

    private void showSearchDialog() {
        // The search dialog gets the source group and the current number of cached favorites.
        SearchDialog dialog = new SearchDialog(mSelectedGroup.getId(), ((FavoriteEditorActivity)getActivity()).getCachedChannelItems().size());
        dialog.show(getFragmentManager(), DIALOG_SEARCH_TAG);
        dialog.setOnConfirmListener(new SearchDialog.OnConfirmListener() {
            @Override
            public void onConfirm(ArrayList<ChannelItem> channelList) {
                dialog.forceRemoveBlurView();
                ArrayList<ChannelItem> addChannelList = new ArrayList<>();
                ArrayList<ChannelItem> removeChannelList = new ArrayList<>();
                boolean channelMoreThanMax = false;
                FavoriteEditorActivity activity = ((FavoriteEditorActivity)getActivity());
                for (int i = 0; i < channelList.size(); i++) {
                    ChannelItem channelItem = channelList.get(i);
                    // Each confirmed result is applied to the activity cache one by one. Checked
                    // items that return 0 are collected for adding, a -1 marks the limit as hit,
                    // and unchecked items are removed and collected.
                    if (channelItem.isChecked) {
                        int result = activity.addCheckedChannelItem(channelItem);
                        // 0 - added, -1 - channel limit reached
                        switch (result) {
                            case 0:
                                addChannelList.add(channelItem);
                                break;
                            case -1:
                                channelMoreThanMax = true;
                                break;
                            default:
                        }
                    } else {
                        activity.removeCheckedChannelItem(channelItem);
                        removeChannelList.add(channelItem);
                    }
                }
                // One max toast covers all items that went over the limit in this batch.
                if (channelMoreThanMax) {
                    FavoriteEditorActivity.showChannelMaxToast(getContext());
                }
                ((FavoriteEditorActivity)getActivity()).addCheckedChannelItems(addChannelList);
                ((FavoriteEditorActivity)getActivity()).removeCheckedChannelItems(removeChannelList);
                mChannelEditLayout.addFavoriteChannels(addChannelList);
                mChannelEditLayout.removeFavoriteChannels(removeChannelList);

                // The source grid is rebuilt after the changes, so its check marks match the
                // updated cache.
                List<ServiceInfo> serviceInfos = LiveManager.getInstance().getChannelList(mSelectedGroup.getId());
                mChannelEditLayout.setGroupChannels(((FavoriteEditorActivity)getActivity()).groupServiceInfosToChannelItems(serviceInfos));
                dialog.dismiss();
            }
        });
    }

    /**
     * Key priority: a running delete animation swallows every key; then channel move mode, then
     * group move mode. Otherwise only CHANNEL_UP/DOWN key-downs page the focused grid, and the
     * method returns false so normal handling goes on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.isLongPress())
                mIsLongPress = true;
        } else {
            mIsLongPress = false;
        }
        if (mDeleteAnimatorSet.isRunning()) {
            ret = true;
        } else if (mMoveModeChannelSelectedView != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // throttle repeated move keys
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            !mHandler.hasMessages(4096)) {
                        handleUpDownChannelMoveMode(event);
                        mHandler.sendEmptyMessageDelayed(4096, 300);
                    }
                    ret = true;
                    break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // Back and right act on key-up, so the matching key-down is already consumed
                    // and cannot trigger other handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        stopChannelMoveMode();
                    }
                    ret = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // The storage delete comes first; the animation and the screen removal
                        // start only if it succeeds.
                        if (deleteFavorite((ChannelItem) mMoveModeChannelSelectedView.getItem())) {
                            startDeleteAnimationChannelList();
                        }
                    }
                    ret = true;
                    break;
                // CENTER returns false so the click reaches the item, and the click listener then
                // ends move mode.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                default:
                    ret = true;
            }
        } else if (mMoveModeGroupSelectedView != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Group moves have no throttle; each key-down, repeats included, moves one
                    // slot.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        handleUpDownGroupMoveMode(event);
                    }
                    ret = true;
                    break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        stopGroupMoveMode();
                    }
                    ret = true;
                    break;
                // RIGHT is consumed with no action, so focus cannot leave the group column during
                // a move.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    ret = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                default:
                    ret = true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (mChannelListLayout.hasFocusGridView()) {
                        mChannelListLayout.pageUpDown(event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP);
                    } else if (mChannelEditLayout.hasFocusFavorite() || mChannelEditLayout.hasFocusGroup()) {
                        mChannelEditLayout.pageUpDown(event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP);
                    }
                    break;
            }
        }
        Clog.d(TAG, "dispatchKeyEvent ret : " + ret);
        return ret;
    }

    /**
     * Warns about unsaved channel edits. OK saves the cached list to the focused group, and either
     * button returns to list mode. Any warning already showing is dismissed first, and the field
     * is cleared on dismiss.
     */
    private void showChannelEditWarningDialog() {
        if (getActivity() == null) {
            return;
        }
        final TwoButtonDialog twoButtonDialog = new TwoButtonDialog(getString(R.string.warning), getString(R.string.msg_warning_dialog_channel_edited),
                null, getString(R.string.ok), getString(R.string.cancel), TWO_BUTTON_DIALOG_FAV_LIST, null);
        twoButtonDialog.setButtonEventListener(new CommonDialog.IButtonEventListener() {
            @Override
            public void onButtonClicked(int buttonId) {
                twoButtonDialog.forceRemoveBlurView();
                // 0 - "OK" button
                if (buttonId == 0) {
                    LiveManager.getInstance().replaceFavoriteAllChannel(mSelectedFavoriteGroupItem.mGroupItem.getId(), ((FavoriteEditorActivity) getActivity()).getCachedChannelItemsToServiceInfo());
                }
                showChannelListView();
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }

        });
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = twoButtonDialog;
        mDialog.showDialog(getActivity().getSupportFragmentManager(), DIALOG_DELETE_FAVORITE_GROUP_TAG, getActivity());
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });
    }

    /**
     * Shares the name-exists toast field, so an invalid-name toast and a duplicate-name toast
     * replace each other.
     */
    private static void showGroupNameInvalidToast(Context context) {
        if (mGroupNameExistToast != null) {
            mGroupNameExistToast.cancel();
        }
        mGroupNameExistToast = Toast.makeText(context, R.string.msg_group_name_invalid, Toast.LENGTH_SHORT);
        mGroupNameExistToast.show();
    }

    private static void showGroupNameExistToast(Context context) {
        if (mGroupNameExistToast != null) {
            mGroupNameExistToast.cancel();
        }
        mGroupNameExistToast = Toast.makeText(context, R.string.msg_group_name_exist, Toast.LENGTH_SHORT);
        mGroupNameExistToast.show();
    }

    private static void showGroupMaxToast(Context context) {
        if (mGroupMaxToast != null) {
            mGroupMaxToast.cancel();
        }
        // The number shown in the message is 10, the same as the group limit checked in the
        // add-group click handler.
        mGroupMaxToast = Toast.makeText(context, context.getString(R.string.msg_create_group_failed, String.valueOf(10)), Toast.LENGTH_SHORT);
        mGroupMaxToast.show();
    }

    /**
     * Syncs all favorite data for the current service type. If live playback is on a favorite
     * group, it re-applies that group and checks whether it was removed, then syncs the preview
     * channel. isModified can trigger one more sync.
     */
    private void syncFavoriteAllChannel() {
        Clog.r(TAG, "syncFavoriteAllChannel start");
        LiveFavoriteManager.getInstance().syncAllFavoriteDataOfChannelList(LiveManager.getInstance().getServiceType());
        GroupItem selectedGroup = LiveManager.getInstance().getGroup();
        if (selectedGroup != null && selectedGroup.isFav()) {
            LiveManager.getInstance().changeGroup(selectedGroup, false);
            LiveManager.getInstance().checkGroupWhenFavoriteRemoved(selectedGroup.getId());
            LiveFavoriteChannel.Companion.sync();
        }
        if (isModified)
            LiveFavoriteChannel.Companion.sync();

        Clog.r(TAG, "syncFavoriteAllChannel end");
    }
}
