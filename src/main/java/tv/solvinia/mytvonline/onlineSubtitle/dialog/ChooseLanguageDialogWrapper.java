/*
 * Shows subtitle languages as a list dialog and reports the chosen Attribute and its index to the
 * listener. build() turns the Attribute list into rows whose id is the list index, so the index
 * the dialog returns on a click selects the same Attribute from the original list.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.list.BaseListDialogWrapper;
import tv.solvinia.mytvonline.onlineSubtitle.language.Attribute;
import tv.solvinia.mytvonline.real.R;

public class ChooseLanguageDialogWrapper extends BaseListDialogWrapper<Attribute> {
    public ChooseLanguageDialogWrapper(Context context, OnListDialogEventListener<Attribute> listener) {
        super(context, listener);
    }

    @Override
    protected int getCommonTitleResourceId() {
        return R.string.online_subtitle;
    }

    @Override
    public ListDialog build(List<Attribute> items, int selectIndex) {
        return new ListDialog(
                null, null,
                commonTitle, parseItemsToListDialogItems(items), selectIndex,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int which) {
                        // The index is used directly on items, so the list must not change between
                        // build() and the click; an out-of-range index throws
                        // IndexOutOfBoundsException.
                        onDialogEventListener.onItemClicked(items.get(which), which);
                    }
                }
        );
    }


    public ArrayList<ListDialogItem> parseItemsToListDialogItems(List<Attribute> items) {
        ArrayList<ListDialogItem> listDialogItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Attribute item = items.get(i);
            // Shows the native name followed by the code, e.g. native name "Deutsch" with code
            // "de" becomes "Deutsch [de]".
            String displayTitle = item.getNativeName() + " [" + item.getLanguageCode() + "]";
            ListDialogItem onlineSubtitleLanguage = new ListDialogItem(i, 1, displayTitle);
            listDialogItems.add(onlineSubtitleLanguage);
        }
        return listDialogItems;
    }

}
