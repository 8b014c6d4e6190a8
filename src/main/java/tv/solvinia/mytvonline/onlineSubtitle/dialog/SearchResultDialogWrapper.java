/*
 * Shows subtitle search results as a list dialog and reports the clicked OSubtitle and its index
 * to the listener. Each row shows the movie's IMDb rating out of 10 together with the subtitle
 * file name and its language id. build() then applies the row width and the selection options to
 * the ListDialog.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog;

import android.content.Context;
import android.view.ViewGroup;

import com.drabelia.asyncsubtitles.OSubtitle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.list.BaseListDialogWrapper;
import tv.solvinia.mytvonline.real.R;

public class SearchResultDialogWrapper extends BaseListDialogWrapper<OSubtitle> {

    /**
     * Width passed to setListWidth in build(); a value of 0 skips that call and leaves the
     * ListDialog's own width.
     */
    float rowWidth = 0f;

    public SearchResultDialogWrapper(Context context, OnListDialogEventListener<OSubtitle> listener) {
        super(context, listener);
        rowWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getCommonTitleResourceId() {
        return R.string.online_subtitle;
    }

    @Override
    public ListDialog build(List<OSubtitle> items, int selectIndex) {
        ListDialog dialog = new ListDialog(
                null, null,
                commonTitle, parseItemsToListDialogItems(items), selectIndex,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int which) {
                        // The index is used directly on items, so the list must not change between
                        // build() and the click.
                        onDialogEventListener.onItemClicked(items.get(which), which);
                    }
                }
        );

        // WRAP_CONTENT is -2, not 0, so with the constructor's value the width is always set,
        // unless rowWidth is changed to 0 before build().
        if (0.0 != rowWidth) {
            dialog.setListWidth((int) rowWidth);
        }
        dialog.setMarkingLastSelectItem(false);
        dialog.setHoldLastSelectMode(true);

        return dialog;
    }

    public ArrayList<ListDialogItem> parseItemsToListDialogItems(List<OSubtitle> items) {
        ArrayList<ListDialogItem> listDialogItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            OSubtitle item = items.get(i);
            ListDialogItem onlineSubtitleItem = new ListDialogItem(
                    i, 5, Double.toString(item.getMovieImdbRating()) + File.separator + "10",
                    item.getSubFileName() + " " + "[" + item.getSubLanguageID() + "]", 0, 0
            );
            listDialogItems.add(onlineSubtitleItem);
        }
        return listDialogItems;
    }

}
