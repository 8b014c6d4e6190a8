/*
 * Combines the edit layout (text field plus history) with a channel result grid, and decides which
 * list shows and where D-pad focus goes. When the field gains focus, an empty query shows the
 * history and hides the results; a non-empty query does the reverse. When focus leaves the field
 * for the channel grid, the current text is saved as history. focusSearch sends DOWN from the
 * field to whichever list is shown, and offers UP and LEFT to the listener set through
 * setOnFocusSearchListener, which can consume them.
 */
package tv.solvinia.mytvonline.favoriteeditor.dialog;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelGridView;
import tv.solvinia.mytvonline.real.R;

public class SearchDialogSearchLayout extends FrameLayout {
    private static final String TAG = "SearchDialogSearchLayout";

    private OnFocusSearchListener mOnFocusSearchListener;
    private SearchDialogEditLayout mEditLayout;
    private ChannelGridView mChannelGridView;
    private SearchDialogChannelGridAdapter mSearchDialogChannelGridAdapter;

    public SearchDialogSearchLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchDialogSearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_favorite_editor_search_dialog_search, this, true);

        mEditLayout = view.findViewById(R.id.edit_layout);
        mEditLayout.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Clog.d(TAG, "onFocusChange - editText - v: " + view + ", hasFocus: " + hasFocus);
                // Results can only appear if the adapter already has items, because
                // setChannelGridViewVisibility ignores VISIBLE for an empty adapter.
                if (hasFocus) {
                    if (mEditLayout.getEditText().getText().toString().isEmpty()) {
                        setChannelGridViewVisibility(View.GONE);
                        setHistoryVisibility(View.VISIBLE);
                    } else {
                        setChannelGridViewVisibility(View.VISIBLE);
                        setHistoryVisibility(View.GONE);
                    }

                    // Putting the cursor at the end on refocus lets typing continue the query
                    // instead of inserting at the start.
                    if (!mEditLayout.getEditText().getText().toString().isEmpty()) {
                        mEditLayout.getEditText()
                                .setSelection(mEditLayout.getEditText().getText().toString().length());
                    }
                } else {
                    // Hiding is skipped while the history grid holds focus (see
                    // setHistoryVisibility). The query is recorded only when focus is moving into
                    // the channel grid, so moving down into the history records nothing.
                    setHistoryVisibility(View.GONE);
                    if (mChannelGridView.hasFocus()) {
                        String text = mEditLayout.getEditText().getText().toString();
                        if (!text.isEmpty()) {
                            mEditLayout.addHistory(text);
                        }
                    }
                }
            }
        });

        mChannelGridView = view.findViewById(R.id.channel_list_grid);
        mChannelGridView.setOnFocusSearchListener(new OnFocusSearchListener() {

            @Override
            public boolean onFocusSearch(int direction) {
                boolean isHandle = true;
                switch (direction) {
                    // UP from the results returns to the text field and consumes the key; other
                    // directions are left to normal focus search.
                    case View.FOCUS_UP:
                        mEditLayout.getEditText().requestFocus();
                        break;
                    default:
                        isHandle = false;
                        break;
                }

                return isHandle;
            }
        });

        mSearchDialogChannelGridAdapter = new SearchDialogChannelGridAdapter();
        mChannelGridView.setAdapter(mSearchDialogChannelGridAdapter);
    }

    /**
     * DOWN from the text field prefers the channel grid when it is shown, then the history grid,
     * and otherwise keeps the default target. UP is always offered to the external listener. LEFT
     * is offered only while focus is inside one of the two grids. A listener that returns true
     * makes this return null, so focus stays where it is.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View nextFocused = super.focusSearch(focused, direction);

        if (direction == View.FOCUS_DOWN && focused.getId() == mEditLayout.getEditText().getId()) {
            if (mChannelGridView.isShown()) {
                nextFocused = mChannelGridView;
            } else if (mEditLayout.getHistoryGridView().isShown()) {
                nextFocused = mEditLayout.getHistoryGridView();
            }
        } else if (direction == FOCUS_UP) {
            if (mOnFocusSearchListener != null && mOnFocusSearchListener.onFocusSearch(direction)) {
                nextFocused = null;
            }
        } else if (direction == FOCUS_LEFT) {
            if (mChannelGridView.hasFocus() || mEditLayout.getHistoryGridView().hasFocus()) {
                if (mOnFocusSearchListener != null && mOnFocusSearchListener.onFocusSearch(direction)) {
                    nextFocused = null;
                }
            }
        }

        return nextFocused;
    }

    public SearchDialogChannelGridAdapter getChannelAdapter() {
        return mSearchDialogChannelGridAdapter;
    }

    public EditText getEditText() {
        return mEditLayout.getEditText();
    }

    public HistoryGridView getHistoryGridView() {
        return mEditLayout.getHistoryGridView();
    }

    /**
     * VISIBLE is applied only when the adapter has items, so an empty result set stays hidden;
     * GONE and INVISIBLE are applied directly.
     */
    public void setChannelGridViewVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (mSearchDialogChannelGridAdapter.getItemCount() > 0) {
                mChannelGridView.setVisibility(View.VISIBLE);
            }
        } else {
            mChannelGridView.setVisibility(visibility);
        }
    }

    /**
     * VISIBLE shows the container only when history exists and selects the first cell, and
     * otherwise hides it. GONE is skipped while the history grid has focus so the focused view is
     * not hidden. INVISIBLE is applied directly.
     */
    public void setHistoryVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (mEditLayout.hasHistory()) {
                mEditLayout.getHistoryContainer().setVisibility(View.VISIBLE);
                mEditLayout.getHistoryGridView().setSelectedPosition(0);
            } else {
                mEditLayout.getHistoryContainer().setVisibility(View.GONE);
            }
        } else if (visibility == View.GONE) {
            if (!mEditLayout.getHistoryGridView().hasFocus()) {
                mEditLayout.getHistoryContainer().setVisibility(View.GONE);
            }
        } else {
            mEditLayout.getHistoryContainer().setVisibility(visibility);
        }
    }

    public void addHistory(String item) {
        mEditLayout.addHistory(item);
    }

    /**
     * Adds a watcher rather than replacing one, so each call registers another listener on the
     * field.
     */
    public void setEditTextWatcher(TextWatcher textWatcher) {
        mEditLayout.getEditText().addTextChangedListener(textWatcher);
    }

    public void setOnFocusSearchListener(OnFocusSearchListener l) {
        mOnFocusSearchListener = l;
    }
}
