/*
 * Builds the two-button confirmation dialog that asks whether an existing subtitle file should be
 * overwritten. build() passes the inherited title, message, common title, button label and icon
 * fields to a TwoButtonDialog, whose values come from the resource ids returned below. The inner
 * callback turns the clicked button index into the event code sent to the wrapper's listener.
 */
package tv.solvinia.mytvonline.onlineSubtitle.dialog;

import android.content.Context;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonDialog;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.BaseDialogWrapper;
import tv.solvinia.mytvonline.real.R;

public class AskOverrideDialogWrapper extends BaseDialogWrapper<TwoButtonDialog> {
    private CommonDialog.IButtonEventListener callback = new CommonDialog.IButtonEventListener() {
        @Override
        public void onButtonClicked(int which) {
            // 924: overwrite the subtitle file, 925: cancel overwriting
            onDialogEventListener.onButtonClicked(
                    (which == 0) ?
                            924 :
                            925
            );
        }
    };

    public AskOverrideDialogWrapper(Context context, OnDialogEventListener listener) {
        super(context, listener);
    }

    @Override
    protected int getTitleResourceId() { return 0;}

    @Override
    protected int getCommonTitleResourceId() {
        return R.string.online_subtitle;
    }

    @Override
    protected int[] getMessageResourceIds() {
        return new int[]{R.string.vod_player_online_ask_overwrite};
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
    public TwoButtonDialog build() {
        TwoButtonDialog dialog = new TwoButtonDialog(
                title, message,
                commonTitle, positive, negative,
                0, callback
        );
        dialog.setTopIcon(icon);
        return dialog;
    }

    @Override
    protected int getIconResourceId() {
        return 0;
    }
}
