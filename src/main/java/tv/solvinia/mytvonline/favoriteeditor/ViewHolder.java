package tv.solvinia.mytvonline.favoriteeditor;

import android.view.View;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.ViewHolder class used to hold views for each item in the grid.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    public final Presenter mPresenter;
    public final Presenter.ViewHolder mHolder;
    /**
     * The bound item. Unlike the presenter and holder, it is mutable and not set by the
     * constructor.
     */
    public Object mItem;

    public ViewHolder(Presenter presenter, View view, Presenter.ViewHolder holder) {
        super(view);
        mPresenter = presenter;
        mHolder = holder;
    }
}
