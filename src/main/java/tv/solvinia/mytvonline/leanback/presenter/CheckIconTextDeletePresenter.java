/*
 * Leanback presenter that creates CheckIconTextDeleteView rows, each configured once by three
 * flags for checkbox, delete control and icon. It passes each bound item to the view's setItem, so
 * how the item is read is left to the view. A custom holder keeps the typed view, so bind reaches
 * it without casting the holder's view field.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.leanback.view.CheckIconTextDeleteView;

public class CheckIconTextDeletePresenter extends Presenter {
    /**
     * Fixed for the presenter's lifetime: every view it creates gets the same three flags.
     */
    private boolean mShowCheckbox;
    private boolean mShowDelete;
    private boolean mShowIcon;

    public CheckIconTextDeletePresenter(boolean showCheckbox, boolean showDelete, boolean showIcon) {
        mShowCheckbox = showCheckbox;
        mShowDelete = showDelete;
        mShowIcon = showIcon;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        CheckIconTextDeleteView itemView = new CheckIconTextDeleteView(parent.getContext(),
                mShowCheckbox, mShowDelete, mShowIcon);
        return new CheckIconTextDeleteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object item) {
        CheckIconTextDeleteViewHolder viewHolderTemp = (CheckIconTextDeleteViewHolder) viewHolder;
        CheckIconTextDeleteView itemViewTemp = viewHolderTemp.getItemView();

        // The item is passed on as an Object, with no cast or null check here.
        itemViewTemp.setItem(item);
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }

    /**
     * Inner, non-static class, so each holder also keeps a reference to the presenter. Its
     * constructor throws ClassCastException if it is given any other view type.
     */
    public class CheckIconTextDeleteViewHolder extends ViewHolder {
        CheckIconTextDeleteView itemView;
        public CheckIconTextDeleteViewHolder(@NonNull View view) {
            super(view);
            itemView = (CheckIconTextDeleteView) view;
        }

        public CheckIconTextDeleteView getItemView() {
            return itemView;
        }
    }
}
