/*
 * Shows a list of plain strings in a list dialog and reports the chosen string with its position
 * to the listener.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.list;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.model.ListDialogItem;

public class FeedbackDialogWrapper extends BaseListDialogWrapper<String> {

    public FeedbackDialogWrapper(Context context, OnListDialogEventListener<String> onDialogEventListener) {
        super(context, onDialogEventListener);
    }

    /**
     * Each string becomes one entry whose id is its position, so the which index from the dialog
     * looks up the clicked string in the same items list; that list is captured by the click
     * listener, so changing it after build changes which string is reported.
     */
    public ListDialog build(List<String> items, int selectedPosition) {
        return new ListDialog(
                null,
                null,
                commonTitle,
                parseItemsToListDialogItems(items),
                selectedPosition,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int which) {
                        onDialogEventListener.onItemClicked(items.get(which), which);
                    }
                });
    }

    public ArrayList<ListDialogItem> parseItemsToListDialogItems(List<String> items) {
        ArrayList<ListDialogItem> listDialogItems = new ArrayList<>();

        // An empty list gives a dialog with no entries.
        for (int i = 0; i < items.size(); i++) {
            listDialogItems.add(new ListDialogItem(i, 1, items.get(i)));
        }

        return listDialogItems;
    }

}
