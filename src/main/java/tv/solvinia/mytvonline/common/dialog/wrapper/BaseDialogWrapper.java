/*
 * Loads a dialog's text and icon from Android resources once, in the constructor, using resource
 * ids that each subclass supplies through the abstract getters. An id of 0 means "none" and leaves
 * that field null. The message is the only part built from several ids. Subclasses read the
 * protected fields later, when they create the actual dialog.
 */
package tv.solvinia.mytvonline.common.dialog.wrapper;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class BaseDialogWrapper<M> {

    protected String commonTitle;
    protected String title;
    protected String message;
    protected String positive;
    protected String negative;
    protected Drawable icon;

    protected OnDialogEventListener onDialogEventListener;

    public interface OnDialogEventListener {
    }

    public BaseDialogWrapper(Context context, OnDialogEventListener onDialogEventListener) {

        // The getters are called from this constructor, so a subclass's ids must not depend on its
        // own instance fields, which are still unset at this point.
        if (getCommonTitleResourceId() != 0)
            commonTitle = context.getResources().getString(getCommonTitleResourceId());
        if (getTitleResourceId() != 0)
            title = context.getResources().getString(getTitleResourceId());
        StringBuilder messageResultStringBuffer = new StringBuilder();
        // The strings are joined with no separator. An empty array gives an empty message rather
        // than null.
        for (int msgId : getMessageResourceIds()) {
             messageResultStringBuffer.append(context.getResources().getString(msgId));
        }
        message = messageResultStringBuffer.toString();
        if (getPositiveResourceId() != 0)
            positive = context.getResources().getString(getPositiveResourceId());
        if (getNegativeResourceId() != 0)
            negative = context.getResources().getString(getNegativeResourceId());
        if (getIconResourceId() != 0)
            icon = context.getResources().getDrawable(getIconResourceId(), null);

        this.onDialogEventListener = onDialogEventListener;
    }

    protected abstract int getCommonTitleResourceId();

    protected abstract int getTitleResourceId();

    protected abstract int[] getMessageResourceIds();

    protected abstract int getPositiveResourceId();

    protected abstract int getNegativeResourceId();

    protected abstract int getIconResourceId();

}
