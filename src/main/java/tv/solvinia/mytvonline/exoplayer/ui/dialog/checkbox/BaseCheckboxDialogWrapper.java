/*
 * Adds a checkbox label and a listener type that reports the checkbox state together with the
 * button code. The narrower listener field hides the superclass field of the same name. Both
 * fields are assigned the same object, so subclasses can call onButtonWithCheckboxClicked without
 * a cast.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.checkbox;

import android.content.Context;

import tv.solvinia.mytvonline.common.dialog.CommonDialog;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.BaseDialogWrapper;

/**
 * Base wrapper of dialogs with a checkbox, whose listener also receives the checkbox state.
 */
public abstract class BaseCheckboxDialogWrapper extends BaseDialogWrapper<CommonDialog> {

    public interface OnCheckboxDialogListener extends OnDialogEventListener {
        /**
         * The plain button callback is a no-op by default, so implementers only need to write the
         * checkbox variant.
         */
        @Override
        default void onButtonClicked(int type) {

        }

        void onButtonWithCheckboxClicked(int type, boolean buttonCheckState);
    }

    protected String checkboxMessage;
    protected OnCheckboxDialogListener onDialogEventListener;

    public BaseCheckboxDialogWrapper(Context context, OnCheckboxDialogListener listener) {
        super(context, listener);

        onDialogEventListener = listener;
        // An id of 0 leaves checkboxMessage null.
        if (getCheckboxMessageResId() != 0) {
            checkboxMessage = context.getResources().getString(getCheckboxMessageResId());
        }
    }

    protected abstract int getCheckboxMessageResId();
}
