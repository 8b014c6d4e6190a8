/*
 * Adapts leanback Presenters to a RecyclerView over a list of ListDialogItem. The view type of
 * each row is the item's getType. onCreateViewHolder builds a presenter for that type, wraps its
 * view holder in ViewHolder, and gives it to the listener's onCreate. onBindViewHolder stores the
 * item in the holder, copies its selected flag onto the row view, and lets the presenter bind it
 * before calling the listener's onBind. The list is kept as the caller's own instance, so changes
 * made to it, as ListDialog does when marking a selection, show once the row is notified.
 */
package tv.solvinia.mytvonline.common.dialog;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.leanback.presenter.ButtonItemPresenter;
import tv.solvinia.mytvonline.leanback.presenter.CheckBoxItemDaysOfWeekPresenter;
import tv.solvinia.mytvonline.leanback.presenter.CheckBoxItemFilterPresenter;
import tv.solvinia.mytvonline.leanback.presenter.EditTextItemPresenter;
import tv.solvinia.mytvonline.leanback.presenter.MultilineButtonItemPresenter;
import tv.solvinia.mytvonline.onlineSubtitle.presenter.SearchResultPresenter;
import tv.solvinia.mytvonline.real.R;

/**
 * Adapter for the items of a list dialog; picks a presenter by item type.
 */
public class ListItemDialogAdapter
        extends RecyclerView.Adapter<ListItemDialogAdapter.ViewHolder> {
    private ArrayList<ListDialogItem> mListData;
    private AdapterListener mAdapterListener;

    final int presenterBackgroundResId;

    /**
     * Callbacks for each created and bound holder. The default onCreate throws
     * NullPointerException, so any listener passed to setAdapterListener must override it; onBind
     * may be left as is.
     */
    public static class AdapterListener {

        public AdapterListener() {
        }

        public void onCreate(ViewHolder viewHolder) {
            throw  new NullPointerException();
        }

        public void onBind(ViewHolder viewHolder) {
            // no op
        }
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        mAdapterListener = adapterListener;
    }

    public int getItemViewType(int position) {
	    return mListData.get(position).getType();
    }

    /**
     * Uses the same default background drawable that ListDialog starts with.
     */
    public ListItemDialogAdapter(ArrayList<ListDialogItem> listData) {
        this(listData, R.drawable.selector_dialog_list_button);
    }

    public ListItemDialogAdapter(ArrayList<ListDialogItem> listData, final int presenterBackgroundResId) {
        mListData = listData;
        this.presenterBackgroundResId = presenterBackgroundResId;
    }

    public ArrayList<ListDialogItem> getListData() {
        return mListData;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        Clog.logRelease("ListItemDialogAdapter", "onCreateViewHolder : " + viewType);
        Presenter presenter = null;

        // Each view type gets a new presenter instance per view holder. Only the button presenter
        // receives presenterBackgroundResId.
        switch (viewType) {
            case 1:
                presenter = new ButtonItemPresenter(presenterBackgroundResId);
                break;
            case 2:
                presenter = new MultilineButtonItemPresenter();
                break;
            case 3:
                presenter = new EditTextItemPresenter();
                break;
            case 110:
                presenter = new  CheckBoxItemFilterPresenter();
                break;
            case 100:
                presenter = new CheckBoxItemDaysOfWeekPresenter();
                break;
            case 5:
                presenter = new SearchResultPresenter();
                break;
        }

        Presenter.ViewHolder presenterViewHolder = presenter.onCreateViewHolder(parent);
        // The RecyclerView holder reuses the presenter's view as its item view, so both holders
        // refer to the same View.
        ViewHolder viewHolder = new ViewHolder(presenter, presenterViewHolder.view, presenterViewHolder);

        if (mAdapterListener != null) {
            mAdapterListener.onCreate(viewHolder);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final ListDialogItem listItemDialog = mListData.get(position);

        Clog.logRelease("ListItemDialogAdapter", "onBindViewHolder - Item : " + listItemDialog.toString());
        // The item is stored before binding, so getValue returns the item last bound. ListDialog's
        // click handler reads it that way.
        viewHolder.setValue(listItemDialog);
        // The item's isSelected flag drives the row view's selected state, which selector
        // drawables such as the default list button background can draw from.
        viewHolder.itemView.setSelected(listItemDialog.isSelected());
        viewHolder.mPresenter.onBindViewHolder(viewHolder.mHolder, viewHolder.getValue());

        if (mAdapterListener != null) {
            mAdapterListener.onBind(viewHolder);
        }
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder viewHolder) {
        // Lets the presenter release per-view work when the row leaves the window.
        viewHolder.mPresenter.onViewDetachedFromWindow(viewHolder.mHolder);
    }

    /**
     * Pairs a row with the presenter that created it and that presenter's holder, so binding and
     * detaching can be passed back to the same presenter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final Presenter.ViewHolder mHolder;
        final Presenter mPresenter;
        private Object mValue = null;

        ViewHolder(Presenter presenter, View view, Presenter.ViewHolder viewHolder) {
            super(view);
            this.mPresenter = presenter;
            this.mHolder = viewHolder;
        }

        public final Presenter.ViewHolder getViewHolder() {
            return mHolder;
        }

        public final Object getValue() {
            return mValue;
        }

        public void setValue(Object object) {
            mValue = object;
        }
    }
}
