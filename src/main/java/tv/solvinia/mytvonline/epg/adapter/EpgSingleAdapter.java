/*
 * Shows a list of Epg entries in a RecyclerView, creating a new EpgSinglePresenter for every view
 * holder and delegating row creation, binding and detach to it; each holder remembers the Epg it
 * currently shows.
 */
package tv.solvinia.mytvonline.epg.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.leanback.presenter.EpgSinglePresenter;

public class EpgSingleAdapter extends RecyclerView.Adapter<EpgSingleAdapter.ViewHolder> {

    private List<Epg> epgList = null;

    public EpgSingleAdapter(List<Epg> epgs) {
        // Keeps the given list reference and reads it directly on each call, so a null list makes
        // getItemCount throw.
        epgList = epgs;
    }

     @Override
     public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         final EpgSinglePresenter epgSinglePresenter = new EpgSinglePresenter();
         Presenter.ViewHolder holder = epgSinglePresenter.onCreateViewHolder(parent);
         return new ViewHolder(epgSinglePresenter, holder.view, holder);
     }

     @Override
     public void onBindViewHolder(ViewHolder viewHolder, int position) {
         // Stored before binding so getEpg returns the entry the row shows, the same one getItem
         // gives for this position.
         viewHolder.epg = epgList.get(position);
         viewHolder.mPresenter.onBindViewHolder(viewHolder.mHolder, viewHolder.getEpg());
     }

     @Override
     public void onViewDetachedFromWindow(ViewHolder holder) {
         holder.mPresenter.onViewDetachedFromWindow(holder.mHolder);
     }

     @Override
     public int getItemCount() {
         return epgList.size();
     }

     public Epg getItem(int position) {
        return epgList.get(position);
     }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final EpgSinglePresenter mPresenter;
        final Presenter.ViewHolder mHolder;
        Epg epg;

        ViewHolder(EpgSinglePresenter presenter, View view, Presenter.ViewHolder holder) {
            super(view);
            mPresenter = presenter;
            mHolder = holder;
        }

         public final Epg getEpg() {
             return epg;
         }
    }
}
