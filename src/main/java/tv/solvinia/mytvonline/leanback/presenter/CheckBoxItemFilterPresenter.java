/*
 * Leanback presenter that binds ListDialogItem entries to FilterItemView rows. Creation only
 * instantiates the view. Each bind copies the item's first string value into the view's text view
 * and its checked flag into the view.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.leanback.view.FilterItemView;

public class CheckBoxItemFilterPresenter extends Presenter {

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        FilterItemView view = new FilterItemView(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object item) {
        FilterItemView view = (FilterItemView) viewHolder.view;
        final ListDialogItem itemData = (ListDialogItem) item;
        TextView textView = view.getTextView();
        textView.setText(itemData.getStrValue1());
        // Set on every bind, so a reused view always reflects the new item's check state.
        view.setChecked(itemData.isChecked());
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {
    }
}
