/*
 * Lists playback tracks in a list dialog, labelling each from its name, and reports the selected
 * track and its position to the listener.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.list;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.real.R;

public class TrackDialogWrapper extends BaseListDialogWrapper<Track> {
    /**
     * Used to format the numbered label of each non-custom track.
     */
    Resources resources = null;

    public TrackDialogWrapper(Context context, OnListDialogEventListener<Track> onDialogEventListener) {
        super(context, onDialogEventListener);

        this.resources = context.getResources();
    }

    public ListDialog build(List<Track> tracks, int selectedPosition) {
        return new ListDialog(
                null,
                null,
                commonTitle,
                parseItemsToListDialogItems(tracks),
                selectedPosition,
                new CommonDialog.IButtonEventListener() {
                    @Override
                    public void onButtonClicked(int which) {
                        onDialogEventListener.onItemClicked(tracks.get(which), which);
                    }
                });
    }

    /**
     * Custom tracks show only their name and do not advance the counter; other tracks get the next
     * number through the display format. For tracks custom A, B, C the labels are A, then the
     * format with 1 and B, then with 2 and C, while ids stay 0, 1, 2 so clicks still match list
     * positions.
     */
    public ArrayList<ListDialogItem> parseItemsToListDialogItems(List<Track> tracks) {
        ArrayList<ListDialogItem> listDialogItems = new ArrayList<>();
        int index = 0;
        // only non-custom tracks are numbered
        int trackNumber = 1;

        for (Track track: tracks) {
            String itemTitle = track.isCustomTrack() ? track.getName() :
                    resources.getString(R.string.track_display_format, trackNumber++, track.getName());
            listDialogItems.add(new ListDialogItem(index++, 1, itemTitle));
        }

        return listDialogItems;
    }
}
