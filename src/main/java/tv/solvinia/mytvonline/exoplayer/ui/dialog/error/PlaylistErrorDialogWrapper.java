/*
 * Shows a playlist error as a two-button dialog, Next at position 0 and Exit otherwise. Clicks map
 * to 924 and 925 for the listener. The dialog is marked non-cancelable.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.error;

import android.content.Context;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;

/**
 * wrapper of play list error dialog {@link tv.solvinia.mytvonline.common.dialog.TwoButtonDialog}
 */
public class PlaylistErrorDialogWrapper extends BaseErrorDialogWrapper<TwoButtonDialog> {

    private CommonDialog.IButtonEventListener listener =
            position -> onDialogEventListener.onButtonClicked(position == 0 ? 924 : 925);

    public PlaylistErrorDialogWrapper(Context context, OnDialogEventListener callback) {
        super(context, callback);
    }

    @Override
    public TwoButtonDialog build() {
        TwoButtonDialog dialog = new TwoButtonDialog(title, message, null,
                positive, negative, 0, listener);
        // Non-cancelable, so a button press is the expected way to close it.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public CommonDialog buildErrorDialog() {
        return build();
    }
}
