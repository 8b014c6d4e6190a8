/*
 * Turns a list of quality entries into a list dialog with a custom background. The dialog shows
 * each entry's name, marks the selected index, and reports clicks back as the matching entry and
 * its position.
 */
package tv.solvinia.mytvonline.common.dialog.wrapper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.dialog.ListDialogWithCustomBackground;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.model.SVodQualityData;

public class ChooseQualityDialogWrapper extends BaseListDialogWrapper<SVodQualityData> {

    public ChooseQualityDialogWrapper(Context context, OnListDialogEventListener<SVodQualityData> onListDialogEventListener) {
        super(context, onListDialogEventListener);
    }

    /**
     * Replaces the resource-loaded common title. It only takes effect if called before build.
     */
    public void setCommonTitle(String commonTitle) {
        this.commonTitle = commonTitle;
    }

    public ListDialogWithCustomBackground build(List<SVodQualityData> contentUrls, int selected) {
        // The click position indexes straight into contentUrls, so the list must not change
        // between build and the click. For example, clicking row 2 delivers contentUrls.get(2)
        // with position 2.
        ListDialogWithCustomBackground listDialog = new ListDialogWithCustomBackground(title, null, commonTitle,
                parseItemsToListDialogItems(contentUrls), selected,
                indexPosition -> onDialogEventListener.onItemClicked(contentUrls.get(indexPosition), indexPosition));
        listDialog.setTopIcon(icon);
        listDialog.setPresenterBackgroundResId(R.drawable.selector_dialog_button);
        return listDialog;
    }

    public ArrayList<ListDialogItem> parseItemsToListDialogItems(List<SVodQualityData> items) {
        ArrayList<ListDialogItem> tracks = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            // The item id equals its list position, which is what lets the click callback map back
            // to the entry.
            tracks.add(new ListDialogItem(index, 1, items.get(index).getName()));
        }
        return tracks;
    }

    @Override
    protected int getIconResourceId() {
        return R.drawable.ic_choose_quality;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.vod_details_choose_quality;
    }
}
