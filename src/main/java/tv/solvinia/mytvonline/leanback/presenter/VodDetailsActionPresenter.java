/*
 * Renders a details-screen Action in an inflated presenter_vod_details_action view.
 * onCreateViewHolder finds the icon and text views and records the parent's layout direction, and
 * onBindViewHolder shows the action's first label and its icon. Unbinding drops only the held
 * Action; the icon and label stay until the next bind overwrites them.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.real.R;

public class VodDetailsActionPresenter extends Presenter {

    static class ActionViewHolder extends ViewHolder {
        TextView mTitleView;
        ImageView mIconView;
        Action mAction;
        int mLayoutDirection;

        public ActionViewHolder(View view, int layoutDir) {
            super(view);
            mIconView = (ImageView) view.findViewById(R.id.action_icon);
            mTitleView = (TextView) view.findViewById(R.id.action_text);
            mLayoutDirection = layoutDir;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.presenter_vod_details_action, parent, false);
        return new ActionViewHolder(v, parent.getLayoutDirection());
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Action action = (Action) item;
        ActionViewHolder vh = (ActionViewHolder) viewHolder;
        vh.mAction = action;
        vh.mTitleView.setText(action.getLabel1());
        // An empty or null label hides the text view, leaving only the icon.
        vh.mTitleView.setVisibility(TextUtils.isEmpty(action.getLabel1()) ? View.GONE : View.VISIBLE);
        vh.mIconView.setImageDrawable(action.getIcon());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ActionViewHolder) viewHolder).mAction = null;
    }
}
