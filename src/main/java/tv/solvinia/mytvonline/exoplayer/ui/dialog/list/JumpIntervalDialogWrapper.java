/*
 * Builds a list dialog of playback jump intervals and hands the chosen interval and its position
 * back to the listener. Each interval is turned into a label: the auto text, a number of seconds,
 * or a number of minutes, using unit words read once from resources.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.list;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.exoplayer.BasePlaybackPresenter;
import tv.solvinia.mytvonline.real.R;

public class JumpIntervalDialogWrapper extends BaseListDialogWrapper<BasePlaybackPresenter.JumpInterval> {
    /**
     * Unit and auto labels are read in the constructor, so they follow the context's language at
     * construction time.
     */
    String minuteText, secondsText, autoText;

    public JumpIntervalDialogWrapper(Context context, OnListDialogEventListener<BasePlaybackPresenter.JumpInterval> onDialogEventListener) {
        super(context, onDialogEventListener);

        this.minuteText = context.getString(R.string.min);
        this.secondsText = context.getString(R.string.sec);
        this.autoText = context.getString(R.string.auto);
    }

    /**
     * Clicks map back to the interval by position in the same list that produced the labels.
     */
    public ListDialog build(List<BasePlaybackPresenter.JumpInterval> items, int selectedPosition) {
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

    public ArrayList<ListDialogItem> parseItemsToListDialogItems(List<BasePlaybackPresenter.JumpInterval> items) {
        ArrayList<ListDialogItem> listDialogItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            // Constants not named in the switch keep this empty label.
            String text = "";

            // A null element would throw NullPointerException when switched on.
            switch (items.get(i)) {
                case INTERVAL_AUTO:
                    text = autoText;
                    break;
                case INTERVAL_10_SEC:
                case INTERVAL_30_SEC:
                    // interval is in milliseconds here: 30000 becomes 30, a space and the seconds
                    // word.
                    text = (items.get(i).interval / 1000) + " " + secondsText;
                    break;
                case INTERVAL_1_MIN:
                case INTERVAL_3_MIN:
                case INTERVAL_5_MIN:
                case INTERVAL_10_MIN:
                    // Integer division by 60000 truncates, so 180000 gives 3 while 90000 would
                    // show 1.
                    text = (items.get(i).interval / (60 * 1000)) + " " + minuteText;
                    break;
            }

            listDialogItems.add(new ListDialogItem(i, 1, text));
        }

        return listDialogItems;
    }
}
