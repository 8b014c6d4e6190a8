/*
 * Shows the server groups in a focusable grid and preselects the group whose id was given to the
 * constructor. Item clicks go to the callback set through setOnItemClickListener. The selected id
 * is saved in onSaveInstanceState and read back in onCreateView, so a re-created dialog marks the
 * same group. Focus moves up from the grid to the title bar, whose back button dismisses the
 * dialog.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.favoriteeditor.BaseAdapter;
import tv.solvinia.mytvonline.favoriteeditor.FavoriteEditorActivity;
import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.favoriteeditor.group.GroupGridView;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public class GroupSelectDialog extends FavEditorBaseDialogFragment {
    private View.OnClickListener mOnClickCallback;
    private static final String KEY_SELECTED_GROUP_ID = "selected_group_id";
    /**
     * Only the constructor and state restore set this field; clicks do not change it.
     */
    private int mSelectedGroupId;

    public GroupSelectDialog() {
        super();
    }

    public GroupSelectDialog(int selectedGroupId) {
        super();

        mSelectedGroupId = selectedGroupId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The current field value is the fallback, so a bundle without the key keeps it.
            mSelectedGroupId = savedInstanceState.getInt(KEY_SELECTED_GROUP_ID, mSelectedGroupId);
        }

        View view = inflater.inflate(R.layout.dialog_favorite_editor_select_group, container, false);

        CommonTitleView titleView = view.findViewById(R.id.title_view);
        GroupGridView gridView = view.findViewById(R.id.group_grid_view);
        // Asks for focus on every layout change of the grid, so it takes focus again after being
        // laid out.
        gridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View layoutView, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                gridView.requestFocus();
            }
        });
        gridView.setOnFocusSearchListener(new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                // Only upward focus search is taken over, moving focus to the title bar. Returning
                // false leaves every other direction to the default search.
                if (direction == View.FOCUS_UP) {
                    titleView.requestFocus();
                    return true;
                }
                return false;
            }
        });

        BaseAdapter adapter = new GroupSelectDialogAdapter();
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickCallback != null) {
                    mOnClickCallback.onClick(v);
                }
            }
        });
        gridView.setAdapter(adapter);

        titleView.setTitleText(getString(R.string.group));
        titleView.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                dismiss();
            }
        });

        // Items come from the activity's static server group list, so they are available before
        // the selection loop below.
        adapter.setItems(FavoriteEditorActivity.getServerGroupItems());

        // Selects the first item whose id matches. For ids 1, 5, 9 and a selected id of 5,
        // position 1 is selected. With no match, no position is set.
        int groupId = mSelectedGroupId;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            GroupItem groupItem = (GroupItem) adapter.getItems().get(i);
            if (groupItem.getId() == groupId) {
                gridView.setSelectedPosition(i);
                break;
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_GROUP_ID, mSelectedGroupId);
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        mOnClickCallback = onItemClickListener;
    }
}
