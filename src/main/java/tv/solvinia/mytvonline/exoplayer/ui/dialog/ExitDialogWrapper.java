/*
 * Builds an exit confirmation TwoButtonDialog from a fixed title, message, OK and Cancel texts,
 * and an exit icon. A lambda converts the dialog's button position into a code for the shared
 * listener: position 0 sends 924 and any other position sends 925. The callback field is assigned
 * after the superclass constructor finishes, but it is only read in build(), so it is set by then.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog;

import android.content.Context;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.real.R;

/**
 * wrapper of exit dialog {@link tv.solvinia.mytvonline.common.dialog.TwoButtonDialog}
 */
public class ExitDialogWrapper extends BaseDialogWrapper<TwoButtonDialog> {

    public ExitDialogWrapper(Context context, OnDialogEventListener callback) {
        super(context, callback);
    }

    @Override
    protected int getCommonTitleResourceId() {
        return 0;
    }

    @Override
    public TwoButtonDialog build() {
        // Button texts come from the fields that the superclass constructor loaded.
        TwoButtonDialog dialog = new TwoButtonDialog(title, message, null,
                positive, negative, 1, callback);
        dialog.setTopIcon(icon);
        return dialog;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.exit;
    }

    @Override
    protected int[] getMessageResourceIds() {
        return new int[]{R.string.vod_player_exit_message};
    }

    @Override
    protected int getPositiveResourceId() {
        return R.string.ok;
    }

    @Override
    protected int getNegativeResourceId() {
        return R.string.cancel;
    }

    @Override
    protected int getIconResourceId() {
        return R.drawable.ic_exit;
    }

    private CommonDialog.IButtonEventListener callback =
            position -> onDialogEventListener.onButtonClicked(position == 0 ? 924 : 925);
}
