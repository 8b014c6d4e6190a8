/*
 * Builds a two-pane language editor from one inflated layout: a supported-language grid with
 * checkboxes and a selected-language grid with delete cells. It keeps the selected pane's count
 * label in step with its adapter. It also gives the owner calls to move focus between the panes,
 * mark supported entries checked, add or remove selected entries, and register focus-search, check
 * and click listeners. All state lives in the two LanguageEditGridLayout children.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import tv.solvinia.mytvonline.favoriteeditor.OnFocusSearchListener;
import tv.solvinia.mytvonline.favoriteeditor.channels.BaseItem;
import tv.solvinia.mytvonline.favoriteeditor.channels.ChannelGridAdapter;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.adapter.CheckBoxLanguageGridAdapter;
import tv.solvinia.mytvonline.onlineSubtitle.dialog.preferredLanguages.view.DeleteLanguageItemView;
import tv.solvinia.mytvonline.real.R;

public class LanguageEditBaseLayout extends FrameLayout {
    private LanguageEditGridLayout mSupportedLanguageListLayout;
    private LanguageEditGridLayout mSelectedLanguageListLayout;

    public LanguageEditBaseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here. initAdapter must run before setCount, setLanguageList and getAdapter,
     * because each of these uses the pane's adapter. Passing null to setLanguageList starts the
     * selected pane empty, with its help layout showing.
     */
    public LanguageEditBaseLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);

        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_online_subtitle_lang_editor, this, true);

        mSupportedLanguageListLayout = view
                .findViewById(R.id.support_language_list);
        mSelectedLanguageListLayout = view
                .findViewById(R.id.select_language_list);

        // The flags (true, false) pick the checkbox adapter.
        mSupportedLanguageListLayout.initAdapter(true, false);
        // The flags (false, true) pick the delete adapter.
        mSelectedLanguageListLayout.initAdapter(false, true);

        mSelectedLanguageListLayout.setCountTextViewVisibility(VISIBLE);
        mSelectedLanguageListLayout.setCount(0);
        mSelectedLanguageListLayout.setLanguageList(null);

        // Every bind or unbind recomputes the label from the adapter's item count, so the shown
        // number follows additions and removals whenever the grid rebinds.
        mSelectedLanguageListLayout.getAdapter().setOnBindListener(
                new ChannelGridAdapter.OnBindListener() {
                    @Override
                    public void onBindViewHolder() {
                        mSelectedLanguageListLayout
                                .setCount(mSelectedLanguageListLayout.getAdapter()
                                        .getItemCount());
                    }

                    @Override
                    public void onUnbindViewHolder() {
                        mSelectedLanguageListLayout
                                .setCount(mSelectedLanguageListLayout.getAdapter()
                                        .getItemCount());
                    }
                });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Any non-visible state, INVISIBLE or GONE, sends both grids back to position 0, so the
        // editor reopens at the first entry.
        if (visibility != VISIBLE) {
            // Reset selected position when hide layout
            if (mSelectedLanguageListLayout.getGridView().getChildCount() >= 0) {
                mSelectedLanguageListLayout.getGridView().setSelectedPosition(0);
            }
            if (mSupportedLanguageListLayout.getGridView().getChildCount() >= 0) {
                mSupportedLanguageListLayout.getGridView().setSelectedPosition(0);
            }
        }
    }

    /**
     * Returns null when no child of the selected grid holds focus.
     */
    public DeleteLanguageItemView getFocusedItem() {
        return ((DeleteLanguageItemView) mSelectedLanguageListLayout
                .getGridView().getFocusedChild());
    }

    /**
     * The adapter position is read from the grid while the view is still attached. The item is
     * then taken out of the adapter's data. When none remain, setSelectedLanguages(null) clears
     * the pane and shows its help layout.
     */
    public void removeItemView(DeleteLanguageItemView itemView) {
        mSelectedLanguageListLayout
                .getAdapter()
                .notifyItemRemoved(
                        mSelectedLanguageListLayout.getGridView()
                                .getChildAdapterPosition(itemView));
        mSelectedLanguageListLayout.getAdapter().removeItem(itemView.getItem());

        if (getSelectedLanguageItemCount() <= 0) {
            setSelectedLanguages(null);
        }
    }

    public int getSelectedLanguageItemCount() {
        return mSelectedLanguageListLayout.getAdapter().getItemCount();
    }

    public boolean hasFocusSelected() {
        return mSelectedLanguageListLayout.hasFocus();
    }

    public boolean hasFocusSupported() {
        return mSupportedLanguageListLayout.hasFocus();
    }

    public void requestFocusToSelected() {
        mSelectedLanguageListLayout.requestFocus();
    }

    public void requestFocusToSupported() {
        mSupportedLanguageListLayout.requestFocus();
    }

    public void setGroupListTitle(String text) {
        mSupportedLanguageListLayout.setTitle(text);
    }

    public void setSupportedLanguages(List<? extends BaseItem> supprtedlists) {
        mSupportedLanguageListLayout.setLanguageList(supprtedlists);
    }

    /**
     * Scans the supported items in order and updates only the first one that itemView equals. For
     * LanguageItem that is the entry with the same id; for example, id 5 sets isChecked on the
     * supported entry whose id is 5. The adapter is notified even when nothing matched, so the
     * checkbox presenter rebinds from the flags.
     */
    public void setItemChecked(boolean isChecked, BaseItem itemView) {
        for (int i = 0; i < mSupportedLanguageListLayout.getAdapter()
                .getItems().size(); i++) {
            BaseItem currentChannelItem = (BaseItem) mSupportedLanguageListLayout
                    .getAdapter().getItems().get(i);
            if (itemView.equals(currentChannelItem)) {
                currentChannelItem.isChecked = isChecked;
                break;
            }
        }
        mSupportedLanguageListLayout.getAdapter().notifyDataSetChanged();
    }

    /**
     * A null or empty list hides the grid and shows the help layout.
     */
    public void setSelectedLanguages(List<BaseItem> languageList) {
        mSelectedLanguageListLayout.setLanguageList(languageList);
    }

    public void addSelectedLanguage(BaseItem languageItem) {
        mSelectedLanguageListLayout.addSelectLanguage(languageItem);
    }

    public void removeSelectedLanguage(BaseItem languageItem) {
        mSelectedLanguageListLayout.removeSelectedLanguage(languageItem);
    }

    public void setFocusSearchListenerSelectedLanguageList(
            OnFocusSearchListener listener) {
        mSelectedLanguageListLayout.getGridView().setOnFocusSearchListener(listener);
    }

    public void setFocusSearchListenerSupportedLanguageList(
            OnFocusSearchListener listener) {
        mSupportedLanguageListLayout.getGridView().setOnFocusSearchListener(listener);
    }

    /**
     * Takes effect only because the supported pane was given the checkbox adapter. The listener
     * reaches each cell when the cell is bound.
     */
    public void setOnItemCheckedListenerGroup(
            CheckBoxLanguageGridAdapter.OnItemCheckedListener listener) {
        mSupportedLanguageListLayout.setOnItemCheckedListener(listener);
    }

    public void setOnItemClickListenerSelectedLanguage(
            View.OnClickListener listener) {
        mSelectedLanguageListLayout.setOnItemClickListener(listener);
    }

}
