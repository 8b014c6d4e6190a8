/*
 * Leanback presenter for subtitle search results: inflates a two-text row and fills it from a
 * ListDialogItem. Selected items get a colour selector, others plain white text. The rating and
 * contents fields are shared by all holders.
 */
package tv.solvinia.mytvonline.onlineSubtitle.presenter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.common.model.ListDialogItem;
import tv.solvinia.mytvonline.real.R;

public class SearchResultPresenter extends Presenter {

    TextView rating, contents;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // A null parent means the layout's root layout parameters are not applied.
        View view = layoutInflater.inflate(R.layout.presenter_online_subtitle_search_result, null);
        // Overwritten on each holder creation, so the fields point at the newest view until
        // onBindViewHolder looks them up again.
        rating = view.findViewById(R.id.rating);
        contents = view.findViewById(R.id.contents);
        // Mirrors focus into the selected state, which the colour selector reacts to.
        view.setOnFocusChangeListener((v, hasFocus) -> v.setSelected(hasFocus));
        return new Presenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Any other item type throws ClassCastException.
        ListDialogItem listDialogItem = (ListDialogItem) item;
        // Bind to the views of the holder being bound, not the last created one
        rating = viewHolder.view.findViewById(R.id.rating);
        contents = viewHolder.view.findViewById(R.id.contents);
        rating.setText(listDialogItem.getStrValue1());
        contents.setText(listDialogItem.getStrValue2());
        // Both branches set a colour, so a recycled view never keeps the colour from its previous
        // item.
        if (listDialogItem.isSelected()) {
            ColorStateList stateSelector = viewHolder.view.getContext().getResources().getColorStateList(R.color.selector_dialog_list_item, null);
            rating.setTextColor(stateSelector);
            contents.setTextColor(stateSelector);
        } else {
            rating.setTextColor(Color.WHITE);
            contents.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
