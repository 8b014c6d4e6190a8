/*
 * Supplies the texts that playback error dialogs share: an error title, two message strings joined
 * with no separator, Next and Exit button texts, and no icon or common title. It extends
 * BaseDialogWrapper as a raw type, so build() returns Object at this level. buildErrorDialog gives
 * callers an entry point typed as CommonDialog.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.error;

import android.content.Context;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.BaseDialogWrapper;
import tv.solvinia.mytvonline.real.R;

/**
 * Base wrapper of playback error dialogs.
 */
public abstract class BaseErrorDialogWrapper<M extends CommonDialog> extends BaseDialogWrapper {

    public BaseErrorDialogWrapper(Context context, OnDialogEventListener listener) {
        super(context, listener);
    }

    @Override
    protected int getCommonTitleResourceId() {
        return 0;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.error;
    }

    @Override
    protected int[] getMessageResourceIds() {
        // The two strings are joined with nothing between them, so any spacing must be inside the
        // resources.
        return new int[]{R.string.video_error_can_not_play,
                R.string.video_error_try_later};
    }

    @Override
    protected int getPositiveResourceId() {
        return R.string.next;
    }

    @Override
    protected int getNegativeResourceId() {
        return R.string.exit;
    }

    @Override
    protected int getIconResourceId() {
        return 0;
    }

    /**
     * Subclasses implement this by returning their own build() result.
     */
    public abstract CommonDialog buildErrorDialog();
}
