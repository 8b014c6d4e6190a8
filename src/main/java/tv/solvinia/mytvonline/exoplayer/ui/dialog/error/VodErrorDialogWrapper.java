/*
 * Shows a playback error with a single Exit button. Every click reports 925, whatever the
 * position, which is the code the two-button wrappers send for a non-zero position.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.error;

import android.content.Context;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.OneButtonDialog;

/**
 * wrapper of vod error dialog {@link tv.solvinia.mytvonline.common.dialog.OneButtonDialog}
 */
public class VodErrorDialogWrapper extends BaseErrorDialogWrapper<OneButtonDialog> {

    private CommonDialog.IButtonEventListener listener =
            position -> onDialogEventListener.onButtonClicked(925);

    public VodErrorDialogWrapper(Context context, OnDialogEventListener listener) {
        super(context, listener);
    }

    @Override
    public CommonDialog buildErrorDialog() {
        return build();
    }

    @Override
    public OneButtonDialog build() {
        // The negative (Exit) text labels the only button.
        OneButtonDialog dialog = new OneButtonDialog(title, message, null,
                negative, listener);
        dialog.setCancelable(false);
        return dialog;
    }
}
