/*
 * Lets the user search the channels of one group by text, tick results in a checkbox grid and hand
 * them back through OnConfirmListener. mAvailableCheckCount holds how many more channels may be
 * ticked. It is adjusted by single ticks, by select all, which spends it, and by clear all, which
 * refunds it. Typing replaces the grid contents with the filter results, and clearing the text
 * shows the history instead. Focus moves between the left button panel and the right search panel
 * through focus-search listeners.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.common.view.CommonTitleView;
import tv.solvinia.mytvonline.favoriteeditor.FavoriteEditorActivity;
import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelItem;
import tv.solvinia.mytvonline.favoriteeditor.channels.CheckBoxChannelGridAdapter;
import tv.solvinia.mytvonline.favoriteeditor.channels.CheckBoxChannelItemView;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;

public class SearchDialog extends FavEditorBaseDialogFragment {

    private final int mSelectedGroupId;
    /**
     * The number of favourites that already exist. It sets the starting budget in onCreateView.
     */
    private final int mFavoriteItemCount;

    /**
     * Example: with 280 existing favourites the budget starts at 20. Each tick lowers it by one
     * and each untick raises it by one.
     */
    private int mAvailableCheckCount;

    private SearchButtonsLayout mButtonsLayout;
    private SearchDialogSearchLayout mSearchLayout;

    private OnConfirmListener mOnConfirmListener;

    public interface OnConfirmListener {
        void onConfirm(ArrayList<ChannelItem> items);
    }

    public SearchDialog(int selectedGroupId, int favoriteItemCount) {
        super();

        mSelectedGroupId = selectedGroupId;
        mFavoriteItemCount = favoriteItemCount;
    }

    /**
     * The budget is recomputed each time the view is created, so a re-created view starts again
     * from the full 300 limit.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // At most 300 favourite channels in total
        mAvailableCheckCount = 300 - mFavoriteItemCount;

        Clog.d("SearchDialog", "onCreate - mAvailableCheckCount: " + mAvailableCheckCount);

        View view = inflater.inflate(R.layout.dialog_favorite_editor_search, container, false);

        mButtonsLayout = view.findViewById(R.id.buttons_layout);
        mButtonsLayout.setTitleEventListener(new CommonTitleView.ITitleEventListener() {
            @Override
            public void onBackBtnClicked() {
                dismiss();
            }
        });
        mButtonsLayout.setOnFocusSearchListener(new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                // Moving right from the button panel jumps to the search text field.
                if (direction == View.FOCUS_RIGHT) {
                    mSearchLayout.getEditText().requestFocus();
                    return true;
                }
                return false;
            }
        });

        // checkAll ticks unticked items until the budget runs out and returns how many it ticked.
        // The items still unticked are then counted against the budget before it is lowered.
        // Example: budget 3 and 10 unticked results gives 3 ticked and 7 left, and 3 - 7 < 0, so
        // the limit toast is shown and the budget drops to 0. A non-empty query is also saved to
        // the history.
        mButtonsLayout.setOnClickListenerButtonOne((View v) -> {
            int checkedItemCount = mSearchLayout.getChannelAdapter()
                                                .checkAll(mAvailableCheckCount);
            int uncheckedItemCount = mSearchLayout.getChannelAdapter().getUncheckedItemCount();

            if (mAvailableCheckCount - uncheckedItemCount < 0) {
                FavoriteEditorActivity.showChannelMaxToast(getContext());
            }

            mAvailableCheckCount -= checkedItemCount;

            if (!mSearchLayout.getEditText().getText().toString().isEmpty()) {
                mSearchLayout.addHistory(mSearchLayout.getEditText().getText().toString());
            }
        });

        // Every tick that is cleared is returned to the budget.
        mButtonsLayout.setOnClickListenerButtonTwo((View v) -> {
            int uncheckedItemCount = mSearchLayout.getChannelAdapter().uncheckAll();
            mAvailableCheckCount += uncheckedItemCount;
        });

        // Passes the adapter's whole current list, each item carrying its own check flag. Nothing
        // is sent when no listener is set or the list is empty.
        mButtonsLayout.setOnClickListenerButtonThree((View v) -> {
            if (mOnConfirmListener != null) {
                ArrayList<ChannelItem> items = (ArrayList<ChannelItem>) mSearchLayout.getChannelAdapter().getItems();
                if (!items.isEmpty()) {
                    mOnConfirmListener.onConfirm(items);
                }
            }
        });

        // The listeners above read mSearchLayout only when they run, which is after this
        // assignment.
        mSearchLayout = view.findViewById(R.id.channel_list_layout);
        mSearchLayout.getEditText().addTextChangedListener(mTextWatcher);
        mSearchLayout.setOnFocusSearchListener(new OnFocusSearchListener() {
            @Override
            public boolean onFocusSearch(int direction) {
                // Moving left returns focus to the button panel and hides the history. Moving up
                // goes back to the text field.
                if (direction == View.FOCUS_LEFT) {
                    mButtonsLayout.requestFocusToGroupButtonLayout();
                    mSearchLayout.setHistoryVisibility(View.GONE);

                    return true;
                } else if (direction == View.FOCUS_UP) {
                    mSearchLayout.getEditText().requestFocus();
                    return true;
                }
                return false;
            }
        });

        mSearchLayout.getChannelAdapter().setOnItemCheckedListener(
                new CheckBoxChannelGridAdapter.OnItemCheckedListener() {
                    @Override
                    public void onItemChecked(boolean isChecked, View itemView) {
                        CheckBoxChannelItemView checkBoxChannelItemView
                                = (CheckBoxChannelItemView) itemView;
                        ChannelItem checkedChannelItem = (ChannelItem) checkBoxChannelItemView.getItem();

                        if (isChecked) {
                            // A tick is accepted only while the budget is above zero. With a
                            // budget of 0, the checkbox is turned back off and the limit toast is
                            // shown, so the budget never goes below zero through single ticks.
                            if (mAvailableCheckCount > 0) {
                                checkItem(checkedChannelItem, true);
                            } else {
                                checkBoxChannelItemView.setChecked(false);

                                FavoriteEditorActivity.showChannelMaxToast(getContext());
                            }
                        } else {
                            checkItem(checkedChannelItem, false);
                        }
                    }
                }
        );

        return view;
    }

    /**
     * Finds the first item in the adapter equal to the given one, sets its flag and moves the
     * budget by one. If no item matches, nothing changes, the budget included.
     */
    private void checkItem(ChannelItem checkedChannelItem, boolean isChecked) {
        Iterator<?> iterator = mSearchLayout.getChannelAdapter().getItems().iterator();
        while (iterator.hasNext()) {
            ChannelItem channelItem = (ChannelItem) iterator.next();
            if (checkedChannelItem.equals(channelItem)) {
                channelItem.isChecked = isChecked;

                if (isChecked) {
                    --mAvailableCheckCount;
                } else {
                    ++mAvailableCheckCount;
                }

                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mSearchLayout.getEditText().addTextChangedListener(mTextWatcher);

        // Posting the focus request makes it run on a later pass of the message loop, after
        // onStart has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mSearchLayout.getEditText().requestFocus();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing the watcher in onStop pairs with adding it in onStart, so edits made while
        // stopped do not refilter.
        mSearchLayout.getEditText().removeTextChangedListener(mTextWatcher);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Non-empty text filters the selected group's channel list by the text. The results
            // are converted into channel items through the hosting activity, and the grid is shown
            // in place of the history. Empty or null text clears the grid and shows the history
            // again. Each change replaces the adapter list as a whole.
            if (s != null && !s.toString().isEmpty()) {
                GroupItem groupItem
                        = LiveManager.getInstance().getGroup(mSelectedGroupId);

                ArrayList<ServiceInfo> filteredList = LiveManager.getInstance().filter(
                        LiveManager.getInstance().getChannelList(groupItem.getId()),
                        s.toString()
                );
                mSearchLayout.getChannelAdapter().setItems(
                        ((FavoriteEditorActivity) getActivity())
                                .groupServiceInfosToChannelItems(filteredList)
                );
                mSearchLayout.getChannelAdapter().notifyDataSetChanged();

                mSearchLayout.setChannelGridViewVisibility(View.VISIBLE);
                mSearchLayout.setHistoryVisibility(View.GONE);
            } else {
                mSearchLayout.getChannelAdapter().clearItems();
                mSearchLayout.getChannelAdapter().notifyDataSetChanged();

                mSearchLayout.setChannelGridViewVisibility(View.GONE);
                mSearchLayout.setHistoryVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnConfirmListener(OnConfirmListener onCoinfirmListener) {
        mOnConfirmListener = onCoinfirmListener;
    }
}
