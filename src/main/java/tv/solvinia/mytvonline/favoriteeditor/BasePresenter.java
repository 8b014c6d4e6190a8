/*
 * Binds by storing the item on the BaseGridItemView in the holder; subclasses create the views,
 * and unbinding does nothing.
 */
package tv.solvinia.mytvonline.favoriteeditor;

import androidx.leanback.widget.Presenter;

public abstract class BasePresenter extends Presenter {

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final BaseGridItemView itemView = (BaseGridItemView) viewHolder.view;
        itemView.setItem(item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
