/*
 * Leanback presenter for the add-connection card. It creates ConnectionsAddCardView instances that
 * forward their selection state to the icon and background child views. It binds any non-null item
 * by showing its toString() as the card text.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.leanback.view.ConnectionsAddCardView;

public class ConnectionsAddPresenter extends Presenter {
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        ConnectionsAddCardView view = new ConnectionsAddCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                getItemIcon().setSelected(selected);
                getBgView().setSelected(selected);
            }
        };

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object item) {
        ConnectionsAddCardView connectionsAddCardView = (ConnectionsAddCardView) viewHolder.view;

        // A null item leaves whatever text the view already shows.
        if (item != null) {
            connectionsAddCardView.getItemText().setText(item.toString());
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
