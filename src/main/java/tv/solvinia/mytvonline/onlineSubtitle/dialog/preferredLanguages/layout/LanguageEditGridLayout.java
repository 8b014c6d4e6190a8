/*
 * Builds one titled grid panel. It inflates a title, a count label, a grid container and a help
 * layout, then places a LanguageGridView inside the container. The panel swaps the grid for the
 * help layout whenever its adapter holds no items. initAdapter picks the adapter and must run
 * before any method here that uses it.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.solvinia.mytvonline.favoriteeditor.channels.BaseItem;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelGridAdapter;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.adapter.CheckBoxLanguageGridAdapter;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.adapter.DeleteLanguageGridAdapter;
import tv.solvinia.mytvonline.real.R;

public class LanguageEditGridLayout extends FrameLayout {
    private FrameLayout mGridContainer;
    private LanguageGridView mGridView;
    private RelativeLayout mHelpLayout;

    private TextView mTitleTextView;
    private TextView mCountTextView;
    private ChannelGridAdapter mAdapter;

    public LanguageEditGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LanguageEditGridLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_online_subtitle_lang_edit_grid, this, true);

        mTitleTextView = view.findViewById(R.id.title_text_view);
        mGridContainer = view.findViewById(R.id.channel_grid_container);
        mHelpLayout = view.findViewById(R.id.channel_grid_help_layout);
        // Inflating with attachToRoot set to true returns this layout, so a lookup through view
        // and one through this search the same tree.
        mCountTextView = (TextView) findViewById(R.id.item_count_text_view);

        // The grid is created in code rather than from XML and is added to the container.
        mGridView = new LanguageGridView(getContext());
        mGridContainer.addView(mGridView);
    }

    /**
     * The checkbox flag wins when both flags are true. When both are false, mAdapter stays as it
     * was, which is null on a first call, and that value is still handed to the grid.
     */
    public void initAdapter(boolean withChkBox, boolean withDelete) {
        if (withChkBox) {
            mAdapter = new CheckBoxLanguageGridAdapter();
        } else if (withDelete) {
            mAdapter = new DeleteLanguageGridAdapter();
        }
        mGridView.setAdapter(mAdapter);
    }

    public void setCountTextViewVisibility(int visibility) {
        mCountTextView.setVisibility(visibility);
    }

    /**
     * The count is written as plain decimal text, so 3 shows as "3".
     */
    public void setCount(int count) {
        String commentString = String.valueOf(count);
        mCountTextView.setText(commentString);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * Selecting position 0 after setting new items moves the grid to the first entry of the fresh
     * list.
     */
    public void setLanguageList(List<? extends BaseItem> languageList) {
        if (languageList == null || languageList.isEmpty()) {
            mAdapter.clearItems();
            mAdapter.notifyDataSetChanged();
            mGridContainer.setVisibility(View.GONE);
            mHelpLayout.setVisibility(View.VISIBLE);
        } else {
            mAdapter.setItems(languageList);
            mGridView.setSelectedPosition(0);
            mAdapter.notifyDataSetChanged();
            mGridContainer.setVisibility(View.VISIBLE);
            mHelpLayout.setVisibility(View.GONE);
        }
    }

    /**
     * isShown is also false while an ancestor is hidden. In that case the visibilities are set
     * anyway, which leaves the grid ready when the ancestor reappears.
     */
    void addSelectLanguage(BaseItem languageItem) {
        mAdapter.addItem(languageItem);
        mAdapter.notifyDataSetChanged();

        if (!mGridContainer.isShown()) {
            mGridContainer.setVisibility(View.VISIBLE);
            mHelpLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Once the last item is removed, the help layout replaces the grid.
     */
    void removeSelectedLanguage(BaseItem languageItem) {
        mAdapter.removeItem(languageItem);
        mAdapter.notifyDataSetChanged();

        if (mAdapter.getItems().isEmpty()) {
            mGridContainer.setVisibility(View.GONE);
            mHelpLayout.setVisibility(View.VISIBLE);
        }
    }

    public LanguageGridView getGridView() {
        return mGridView;
    }

    public ChannelGridAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Ignored when this panel holds the delete adapter.
     */
    public void setOnItemCheckedListener(CheckBoxLanguageGridAdapter.OnItemCheckedListener listener) {
        if (mAdapter instanceof CheckBoxLanguageGridAdapter) {
            ((CheckBoxLanguageGridAdapter) mAdapter).setOnItemCheckedListener(listener);
        }
    }

    void setOnItemClickListener(View.OnClickListener listener) {
        mAdapter.setOnItemClickListener(listener);
    }

    void setOnItemFocusChangeListener(View.OnFocusChangeListener listener) {
        mAdapter.setOnItemFocusChangeListener(listener);
    }
}
