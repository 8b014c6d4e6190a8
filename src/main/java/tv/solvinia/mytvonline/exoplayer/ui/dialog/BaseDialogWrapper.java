/*
 * Loads a player dialog's strings and icon from Android resources once, in the constructor, by
 * asking the subclass for resource ids through the abstract getters. An id of 0 skips that item
 * and leaves its field null. Subclasses then read the protected fields in build() to create their
 * dialog type M. The getters run inside the superclass constructor, before any subclass field
 * initializer, so they must return constants and not depend on subclass fields.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Base wrapper of player dialogs which loads the texts and the icon of the dialog from resources.
 *
 * @param <M> dialog type built by this wrapper
 */
public abstract class BaseDialogWrapper<M> {

    /**
     * Receives an integer button code that each subclass chooses when it maps a dialog button
     * position.
     */
    public interface OnDialogEventListener {
        void onButtonClicked(int type);
    }

    protected String commonTitle;
    protected String title;
    protected String message;
    protected String positive;
    protected String negative;
    protected Drawable icon;
    protected OnDialogEventListener onDialogEventListener;

    /**
     * @param context  for resource
     * @param listener callback
     */
    public BaseDialogWrapper(Context context, final OnDialogEventListener listener) {
        if (getCommonTitleResourceId() != 0) {
            commonTitle = context.getResources().getString(getCommonTitleResourceId());
        }
        if (getTitleResourceId() != 0) {
            title = context.getResources().getString(getTitleResourceId());
        }
        StringBuilder contents = new StringBuilder();
        // Message ids are joined with no separator, so ids whose texts are "A" and "B" give "AB".
        // An empty array gives an empty string, never null.
        for (int resId : getMessageResourceIds()) {
            contents.append(context.getResources().getString(resId));
        }
        message = contents.toString();
        if (getPositiveResourceId() != 0) {
            positive = context.getResources().getString(getPositiveResourceId());
        }
        if (getNegativeResourceId() != 0) {
            negative = context.getResources().getString(getNegativeResourceId());
        }
        if (getIconResourceId() != 0) {
            icon = context.getResources().getDrawable(getIconResourceId(), null);
        }
        onDialogEventListener = listener;
    }

    /**
     * Builds a breadcrumb: with commonTitle "Settings" and arguments "Audio", "Track", the result
     * is "Settings > Audio > Track". It needs a non-zero common title id; otherwise commonTitle is
     * null and the StringBuilder constructor throws.
     */
    public void appendTitles(String... appendTitles) {
        StringBuilder contents = new StringBuilder(commonTitle);
        for (String appendTitle : appendTitles) {
            contents.append(" > ").append(appendTitle);
        }
        commonTitle = contents.toString();
    }

    protected abstract int getCommonTitleResourceId();

    protected abstract int getTitleResourceId();

    protected abstract int[] getMessageResourceIds();

    protected abstract int getPositiveResourceId();

    protected abstract int getNegativeResourceId();

    protected abstract int getIconResourceId();

    public abstract M build();
}
