/*
 * Builds a search text field with a grid of recent queries under it, and keeps that grid in step
 * with the history stored by LiveFavoriteProvider. The constructor inflates the layout, loads the
 * stored histories into the grid adapter, and wires three paths. The keyboard search or Enter
 * action records the typed text through addHistory. RIGHT on a history cell deletes it through
 * removeHistory and an animated removal. Clicking a cell copies its text into the field and hides
 * the history. Each change is applied to both the adapter list and the provider, most recent
 * first.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.favoriteeditor.FavoriteEditorFragment;
import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.live.favorite.LiveFavoriteProvider;
import tv.solvinia.mytvonline.real.R;

public class SearchDialogEditLayout extends FrameLayout {
    private static final String TAG = "SearchDialogEditLayout";
    /**
     * Cap applied by addHistory: when an insert brings the list to six entries, the one at index
     * 5, the oldest, is evicted.
     */
    private static final int HISTORY_SUPPORT_COUNT = 5;

    private EditText mEditText;
    private HistoryGridView mHistoryGridView;
    private View mHistoryContainer;

    public SearchDialogEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchDialogEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_favorite_editor_search_dialog_edit_text, this, true);

        mEditText = view.findViewById(R.id.edit_text);
        mHistoryGridView = view.findViewById(R.id.history_list);
        mHistoryContainer = view.findViewById(R.id.container_history);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Clog.d(TAG, "onEditorAction - actionId: " + actionId + ", event: " + event);
                // The search action covers the soft keyboard, and the Enter key check covers
                // hardware keys; event is tested for null because IME actions may arrive without
                // one. The action is consumed even when the text is empty, which hides the
                // keyboard but records nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    String newHistory = view.getText().toString();
                    if (!newHistory.isEmpty()) {
                        addHistory(newHistory);
                    }

                    return true;
                }

                return false;
            }
        });

        mHistoryGridView.setOnFocusSearchListener(new OnFocusSearchListener() {

            @Override
            public boolean onFocusSearch(int direction) {
                boolean isHandle = true;
                // RIGHT deletes the selected entry and UP returns to the text field, both
                // consuming the key; any other direction returns false so normal focus search
                // runs.
                switch (direction) {
                    case View.FOCUS_RIGHT:
                        removeHistory(mHistoryGridView.getSelectedItem());
                        break;
                    case View.FOCUS_UP:
                        mEditText.requestFocus();
                        break;
                    default:
                        isHandle = false;
                        break;
                }

                return isHandle;
            }
        });

        mHistoryGridView.getHistoryAdapter().setOnItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cells are HistoryItemView instances carrying their string; the cursor goes to
                // the end and the history is hidden so the user keeps editing the chosen query.
                String item = (String)((HistoryItemView)view).getItem();
                mEditText.setText(item);
                mEditText.setSelection(item.length());
                mEditText.requestFocus();
                mHistoryContainer.setVisibility(View.GONE);
            }
        });

        // The adapter starts from the stored list, and notifyDataSetChanged makes the grid draw
        // it.
        mHistoryGridView.getHistoryAdapter().setItems(LiveFavoriteProvider.getInstance().getFavEditHistories());
        mHistoryGridView.getHistoryAdapter().notifyDataSetChanged();
    }

    /**
     * Moves or inserts item at the front of both lists. For example, adding c to [a,b,c,d,e] finds
     * c at index 2, deletes it, and gives [c,a,b,d,e] with no eviction. Adding f gives
     * [f,a,b,c,d,e]; the count is six, so e at index 5 is removed from the adapter and the
     * provider. If item is already first, nothing changes.
     */
    public void addHistory(String item) {
        Clog.r(TAG, "addHistory - text: " + item);

        if (mHistoryGridView.getHistoryAdapter().getItems().isEmpty()
                || !item.equals(mHistoryGridView.getHistoryAdapter().getItems().get(0))) {
            ArrayList<?> items = mHistoryGridView.getHistoryAdapter().getItems();
            // Starts at 1 because index 0 was already compared above; only the first match is
            // removed.
            for (int i = 1; i < items.size(); i++) {
                if (item.equals(items.get(i))) {
                    Clog.d(TAG, "addHistory - delete duplicated " + item);
                    mHistoryGridView.getHistoryAdapter().removeItem(item);
                    LiveFavoriteProvider.getInstance().deleteFavEditHistory(item);
                    break;
                }
            }

            mHistoryGridView.getHistoryAdapter().addItem(0, item);

            if (mHistoryGridView.getHistoryAdapter().getItemCount() > HISTORY_SUPPORT_COUNT) {
                Clog.d(TAG, "addHistory - delete old " + item);
                String old = (String) mHistoryGridView.getHistoryAdapter().getItems().get(HISTORY_SUPPORT_COUNT);
                mHistoryGridView.getHistoryAdapter().removeItem(old);
                LiveFavoriteProvider.getInstance().deleteFavEditHistory(old);
            }
            // Stored after the duplicate and eviction deletions, so both lists end up holding item
            // once.
            LiveFavoriteProvider.getInstance().addFavEditHistory(item);
            mHistoryGridView.getHistoryAdapter().notifyDataSetChanged();
        } else {
            Clog.d(TAG, "addHistory - already first");
        }
    }

    /**
     * The provider entry is deleted at once, but the adapter entry only when the animation ends.
     * The grid child at the matching adapter index is the view that gets animated. If item is not
     * in the list, no animation runs and the adapter is left as is, but the provider delete still
     * happens.
     */
    public void removeHistory(String item) {
        Clog.r(TAG, "removeHistory - text: " + item);

        ArrayList<?> items = mHistoryGridView.getHistoryAdapter().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (((String) items.get(i)).equals(item)) {
                startDeleteAnimation(mHistoryGridView.getChildAt(i), item);
                break;
            }
        }

        LiveFavoriteProvider.getInstance().deleteFavEditHistory(item);
    }

    /**
     * Plays the shared delete animators from FavoriteEditorFragment on the cell. Removal waits for
     * onAnimationEnd so the cell slides out before the list shrinks. When the list empties, focus
     * moves to the text field before the container is hidden, so focus is not left inside a hidden
     * view.
     */
    private void startDeleteAnimation(View view, final String item) {
        AnimatorSet aniSet = new AnimatorSet();
        aniSet.playTogether(FavoriteEditorFragment
                .getDeleteItemAnimators(view, R.dimen.fav_edit_ch_list_item_del_ani_x_long));
        aniSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mHistoryGridView.getHistoryAdapter().removeItem(item);
                mHistoryGridView.getHistoryAdapter().notifyDataSetChanged();
                if (mHistoryGridView.getHistoryAdapter().getItems().isEmpty()) {
                    mEditText.requestFocus();
                    mHistoryContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
        aniSet.start();
    }

    public EditText getEditText() {
        return mEditText;
    }

    public HistoryGridView getHistoryGridView() {
        return mHistoryGridView;
    }

    public View getHistoryContainer() {
        return mHistoryContainer;
    }

    /**
     * True when the adapter holds at least one entry; setHistoryVisibility uses it to decide
     * whether the container may be shown.
     */
    public boolean hasHistory() {
        Clog.d(TAG, "hasHistory - getItemCount: " + mHistoryGridView.getHistoryAdapter().getItemCount());
        return mHistoryGridView.getHistoryAdapter().getItemCount() > 0;
    }
}
