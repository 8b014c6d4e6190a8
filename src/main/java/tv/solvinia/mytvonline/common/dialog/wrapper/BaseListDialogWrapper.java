/*
 * Fixes the common title and drops the message, positive button and negative button for all list
 * dialogs. Subclasses still supply the title and icon ids.
 */
package tv.solvinia.mytvonline.common.dialog.wrapper;

import android.content.Context;

import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.real.R;

public abstract class BaseListDialogWrapper<M> extends BaseDialogWrapper<ListDialog> {

    public interface OnListDialogEventListener<E> extends OnDialogEventListener {

        void onItemClicked(E item, int position);
    }

    /**
     * Hides the base field with a list-typed one so that onItemClicked can be called. It is set
     * after super(), which stores the same object in the base field.
     */
    protected OnListDialogEventListener<M> onDialogEventListener = null;

    public BaseListDialogWrapper(Context context, OnListDialogEventListener<M> onDialogEventListener) {
        super(context, onDialogEventListener);
        this.onDialogEventListener = onDialogEventListener;
    }

    @Override
    protected int getCommonTitleResourceId() {
        return R.string.vod_player_option_title;
    }

    @Override
    protected int[] getMessageResourceIds() {
        return new int[0];
    }

    @Override
    protected int getNegativeResourceId() {
        return 0;
    }

    @Override
    protected int getPositiveResourceId() {
        return 0;
    }
}
