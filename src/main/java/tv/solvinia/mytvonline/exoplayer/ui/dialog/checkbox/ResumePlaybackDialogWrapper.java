/*
 * Asks whether to resume playback from a saved position or start over, and offers a "use by
 * default" checkbox. build(int) places the saved position, formatted as HH:MM:SS, on a new line
 * under the loaded prompt. It then creates a ResumePlaybackDialog with the two loaded button texts
 * and the checkbox label. The callback forwards both the mapped button code and the checkbox
 * state.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.checkbox;

import android.content.Context;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.common.dialog.ResumePlaybackDialog;
import tv.solvinia.mytvonline.common.dialog.TwoButtonWithCheckBoxDialog;
import tv.solvinia.mytvonline.real.R;

public class ResumePlaybackDialogWrapper extends BaseCheckboxDialogWrapper {


    public ResumePlaybackDialogWrapper(Context context, OnCheckboxDialogListener listener) {
        super(context, listener);
    }

    @Override
    protected int getCommonTitleResourceId() {
        return 0;
    }

    @Override
    public CommonDialog build() {
        // With no saved position the dialog shows 00:00:00.
        return build(0);
    }

    public CommonDialog build(int historySignature) {
        ResumePlaybackDialog dialog = new ResumePlaybackDialog(title, message + '\n' + formatTimeSignature(historySignature),
                null, positive, negative, 0,
                callback, checkboxMessage, false, null);
        dialog.setTopIcon(icon);
        dialog.setHoldLastSelectMode(true);
        return dialog;
    }

    /**
     * Reads the value as milliseconds. For example, 3,725,000 gives 1 hour, 62 − 60 = 2 minutes
     * and 3,725 − 3,720 = 5 seconds, so the result is "01:02:05". Zero or negative input keeps the
     * default. %02d is only a minimum width, so 100 or more hours print with three digits.
     */
    private String formatTimeSignature(int timeSignature) {
        String time = "00:00:00";
        if (timeSignature > 0) {
            time = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeSignature),
                    TimeUnit.MILLISECONDS.toMinutes(timeSignature) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeSignature)),
                    TimeUnit.MILLISECONDS.toSeconds(timeSignature) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeSignature)));
        }
        return time;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.vod_player_resume_playback;
    }

    @Override
    protected int[] getMessageResourceIds() {
        return new int[]{R.string.vod_player_ask_resume};
    }

    @Override
    protected int getPositiveResourceId() {
        return R.string.vod_player_resume_playback;
    }

    @Override
    protected int getNegativeResourceId() {
        return R.string.vod_player_start_over_playback;
    }

    @Override
    protected int getIconResourceId() {
        return R.drawable.ic_bookmark;
    }

    @Override
    protected int getCheckboxMessageResId() {
        return R.string.vod_player_use_by_default;
    }

    /**
     * Position 0 gives 924 and any other position gives 925; the checkbox state is passed through
     * unchanged.
     */
    private TwoButtonWithCheckBoxDialog.OnButtonClickListener callback =
            (position, isCheckBoxChecked) ->
                    onDialogEventListener.onButtonWithCheckboxClicked(
                            position == 0 ? 924 : 925,
                            isCheckBoxChecked);
}
