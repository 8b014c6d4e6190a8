/*
 * Shows schedule entries in ScheduleItemView rows, and each row's focus listener copies focus into
 * its selected state. Bind dispatches on item type: normal items show a date margin unless they
 * are the first of their date, and schedule items show a check box in mode 1. The presenter keeps
 * only the most recently created row in a field, so setViewHolderFocus changes the focusability of
 * that one row alone.
 */
package tv.solvinia.mytvonline.leanback.presenter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.alarm.model.ScheduleItem;
import tv.solvinia.mytvonline.alarm.view.ScheduleItemView;
import tv.solvinia.mytvonline.common.view.MolCheckBox;

public class SchedulePresenter extends Presenter {
    ScheduleItem mScheduleItem = null;
    /**
     * Replaced by every onCreateViewHolder call, so it refers to the latest row created.
     */
    ScheduleItemView scheduleItemView = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        scheduleItemView = new ScheduleItemView(parent.getContext());

        // Tying selected to focus lets selector resources keyed on the selected state follow
        // focus.
        scheduleItemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view != null){
                    if (hasFocus){
                        view.setSelected(true);
                    } else {
                        view.setSelected(false);
                    }

                }
            }
        });
        return new ViewHolder(scheduleItemView);
    }


    /**
     * Affects only the row held in scheduleItemView; rows created earlier keep their focusability.
     */
    public void setViewHolderFocus(boolean focusable){
        scheduleItemView.setFocusable(focusable);
        scheduleItemView.setFocusableInTouchMode(focusable);
    }


    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);

    }

    @Override
    public void onViewDetachedFromWindow(Presenter.ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
    }


    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Items of any other class leave the row untouched.
        if(!(item instanceof ScheduleItem)) return;

        ScheduleItem scheduleItem = (ScheduleItem)item;

        int itemType = scheduleItem.getItemType();

        ViewHolder holder = (ViewHolder)viewHolder;

        // Item types other than the two handled constants are not bound, so the row keeps what its
        // previous bind showed.
        switch (itemType){
            case ScheduleItem.ITEM_TYPE_NORMAL:
                holder.setScheduleItem(scheduleItem);
                // The margin is set in both cases because a recycled row may carry the other
                // state.
                if (scheduleItem.isFirstDate()){
                    holder.getDateMargin().setVisibility(View.GONE);
                } else {
                    holder.getDateMargin().setVisibility(View.VISIBLE);
                }

                break;

            case ScheduleItem.ITEM_TYPE_SCHEDULE:
                holder.setScheduleItem(scheduleItem);

                // Mode 1 shows the check box with the item's check state; any other mode hides it.
                if (scheduleItem.getItemMode() == 1){
                    holder.getCheck().setVisibility(View.VISIBLE);
                    holder.getCheck().setChecked(scheduleItem.isCheck());
                } else {
                    holder.getCheck().setVisibility(View.GONE);
                }

                break;

        }

    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ViewHolder holder = (ViewHolder)viewHolder;

    }

    /**
     * Caches the child views of a ScheduleItemView once at construction, exposing the check box
     * and date margin to bind and passing items to the view through setScheduleItem.
     */
    public class ViewHolder extends Presenter.ViewHolder {
        ImageView mRemind;
        TextView mTime;
        TextView mPortal;
        TextView mEventName;
        TextView mChannel;
        ImageView mSeries;

        LinearLayout mLayout;
        MolCheckBox mCheck;
        View mDateMargin;



        public ViewHolder(ScheduleItemView view) {
            super(view);
            initUI(view);
        }

        private void initUI(ScheduleItemView view){
            mLayout = view.getLayout();
            mCheck = view.getCheck();
            mRemind = view.getRemind();
            mTime = view.getTime();
            mPortal = view.getPortal();
            mEventName = view.getEventName();
            mChannel = view.getChannel();
            mSeries = view.getSeries();
            mDateMargin = view.getDateMargin();
        }

        public MolCheckBox getCheck() {
            return mCheck;
        }

        public View getDateMargin() {
            return mDateMargin;
        }

        public void setScheduleItem(ScheduleItem scheduleItem) {
            if (view instanceof ScheduleItemView)
                ((ScheduleItemView)view).setSchedule(scheduleItem);
        }

    }

}
