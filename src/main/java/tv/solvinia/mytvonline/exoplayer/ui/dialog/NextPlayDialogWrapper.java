/*
 * Builds a VodNextPlayDialog that asks whether to play the next item. The dialog receives its data
 * through a Bundle set with setArguments, not through constructor parameters. Only the title
 * resource is loaded. The message array is empty and the other ids are 0, so message is an empty
 * string and the button texts and icon stay null. The item name and poster URL are supplied at
 * build time.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog;

import android.content.Context;
import android.os.Bundle;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.vod.dialog.VodNextPlayDialog;

/**
 * wrapper of next play dialog {@link VodNextPlayDialog}
 */
public class NextPlayDialogWrapper extends BaseDialogWrapper<VodNextPlayDialog> {

    public NextPlayDialogWrapper(Context context, OnDialogEventListener listener) {
        super(context, listener);
    }

    @Override
    protected int getCommonTitleResourceId() {
        return 0;
    }

    @Override
    public VodNextPlayDialog build() {
        // With no item details, the dialog gets empty strings for both the name and the poster.
        return build("", "");
    }

    public VodNextPlayDialog build(String nextName, String posterURL) {
        Bundle bundle = new Bundle();
        bundle.putString("param_title", title);
        // The message slot carries the next item's name, not the message loaded in the
        // constructor.
        bundle.putString("param_message", nextName);
        bundle.putString("param_bg_img", posterURL);

        VodNextPlayDialog dialog = new VodNextPlayDialog();
        dialog.setButtonClickListener(listener);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.vod_ask_next_play;
    }

    @Override
    protected int[] getMessageResourceIds() {
        return new int[0];
    }

    @Override
    protected int getPositiveResourceId() {
        return 0;
    }

    @Override
    protected int getNegativeResourceId() {
        return 0;
    }

    @Override
    protected int getIconResourceId() {
        return 0;
    }

    /**
     * Position 0 is reported as 924 and every other position as 925, the same mapping the exit
     * dialog uses.
     */
    private CommonDialog.IButtonEventListener listener =
            position -> onDialogEventListener.onButtonClicked(position == 0 ? 924 : 925);
}
