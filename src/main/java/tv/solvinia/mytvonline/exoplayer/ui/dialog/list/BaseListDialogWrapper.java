/*
 * Base for list dialogs whose items are of type M: it fixes the shared option title and returns
 * zero, empty or null values for the icon, title, message, button and no-argument build hooks.
 * Subclasses supply the dialog through build(items, selectedPosition), and clicks reach callers
 * through a listener that adds onItemClicked to the base dialog events.
 */
package tv.solvinia.mytvonline.exoplayer.ui.dialog.list;

import android.content.Context;

import java.util.List;

import tv.solvinia.mytvonline.common.dialog.ListDialog;
import tv.solvinia.mytvonline.exoplayer.ui.dialog.BaseDialogWrapper;
import tv.solvinia.mytvonline.real.R;

public abstract class BaseListDialogWrapper<M> extends BaseDialogWrapper<ListDialog> {
    /**
     * Kept with its element type, in addition to being passed to the superclass, so subclasses can
     * call onItemClicked without a cast.
     */
    protected OnListDialogEventListener<M> onDialogEventListener = null;

    public BaseListDialogWrapper(Context context, OnListDialogEventListener<M> onDialogEventListener) {
        super(context, onDialogEventListener);
        this.onDialogEventListener = onDialogEventListener;
    }

    /**
     * The no-argument build yields null here, so list dialogs come only from the overload that
     * takes items.
     */
    @Override
    public ListDialog build() {
        return null;
    }

    @Override
    protected int getIconResourceId() {
        return 0;
    }

    @Override
    protected int getCommonTitleResourceId() {
        return R.string.vod_player_option_title;
    }

    @Override
    protected int getTitleResourceId() {
        return 0;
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

    abstract public ListDialog build(List<M> items, int selectedPosition);

    public interface OnListDialogEventListener<E> extends BaseDialogWrapper.OnDialogEventListener {
        void onItemClicked(E item, int position);
    }
}
