/*
 * Extends the leanback vertical grid for the programme guide. Refresh calls are passed to the
 * EpgGridPresenter behind each row's ChannelAdapter.ViewHolder. A selection change rebinds the
 * rows of the new and the previous channel through the EpgGridAdapter. Key handling is overridden
 * so that the ends wrap and paging moves by a fixed number of rows. The casts assume that the
 * adapter, the holders and the presenters are of those types, so any other type throws
 * ClassCastException.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.VerticalGridView;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.epg.adapter.EpgGridAdapter;
import tv.solvinia.mytvonline.leanback.presenter.EpgGridPresenter;
import tv.solvinia.mytvonline.live.adapter.ChannelAdapter;

public class EpgVerticalGridView extends VerticalGridView {

    public EpgVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpgVerticalGridView(Context context, AttributeSet attrs, int config) {
        super(context, attrs, config);
    }

    /**
     * Loops over every adapter position, but findViewHolderForLayoutPosition returns null for rows
     * that are not laid out. Only the rows currently on screen are told to redraw their programme
     * view. getAdapter() must be set before this is called.
     */
    public void updateEpgView() {
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            ChannelAdapter.ViewHolder viewHolder = (ChannelAdapter.ViewHolder) findViewHolderForLayoutPosition(i);
            if (viewHolder != null) {
                EpgGridPresenter epgGridPresenter = (EpgGridPresenter) viewHolder.getPresenter();
                epgGridPresenter.updateEpgView(true);
            }
        }
    }

    /**
     * Walks the attached child views instead of adapter positions, so only rows that exist as
     * views get their alarm icons refreshed.
     */
    public void notifyAlarmChanged() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != null) {
                ChannelAdapter.ViewHolder viewHolder = (ChannelAdapter.ViewHolder) getChildViewHolder(getChildAt(i));
                if (viewHolder != null) {
                    EpgGridPresenter epgGridPresenter = (EpgGridPresenter) viewHolder.getPresenter();
                    epgGridPresenter.refreshAllItemViewsAlarm();
                }
            }
        }
    }

    /**
     * Notifies both positions so the adapter rebinds the newly selected row and the previously
     * selected row in one step. Each position comes straight from findPosition.
     */
    public void changeSelectedPosition(ServiceInfo serviceInfo, ServiceInfo lastServiceInfo) {
        EpgGridAdapter epgGridAdapter = (EpgGridAdapter) getAdapter();
        epgGridAdapter.notifyItemChanged(epgGridAdapter.findPosition(serviceInfo));
        epgGridAdapter.notifyItemChanged(epgGridAdapter.findPosition(lastServiceInfo));
    }

    // Up/down wrap around at the ends; page and channel keys jump by 7 rows.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Read once before the switch. A value of -1 means nothing is selected, and in that case
        // every branch falls back to the default handling.
        int selectedPosition = getSelectedPosition();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down on the last row jumps to row 0. Returning true consumes the event, so
                    // the default focus search never sees it.
                    if (selectedPosition != -1 && getAdapter() != null
                            && selectedPosition == getAdapter().getItemCount() - 1) {
                        setSelectedPosition(0);
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (selectedPosition != -1 && getAdapter() != null) {
                        int size = getAdapter().getItemCount();
                        if (selectedPosition == 0) {
                            setSelectedPosition(size - 1);
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (selectedPosition != -1 && getAdapter() != null) {
                        int size = getAdapter().getItemCount();
                        // With 20 rows: from 5 the selection goes to 12; from 15, 22 is not below
                        // 20 and 15 is not 19, so it goes to 19; from 19 it wraps to 0.
                        if (selectedPosition + 7 < size) {
                            setSelectedPosition(getSelectedPosition() + 7);
                        } else if (selectedPosition == size - 1) {
                            setSelectedPosition(0);
                        } else {
                            setSelectedPosition(size - 1);
                        }
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (selectedPosition != -1 && getAdapter() != null) {
                        int size = getAdapter().getItemCount();
                        // The test is strict, so from 7 the else branch picks 0, which is the same
                        // result. From 10 the selection goes to 3, from 3 it goes to 0, and from 0
                        // it wraps to the last row.
                        if (selectedPosition - 7 > 0) {
                            setSelectedPosition(getSelectedPosition() - 7);
                        } else if (selectedPosition == 0) {
                            setSelectedPosition(size - 1);
                        } else {
                            setSelectedPosition(0);
                        }
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
            }
        }
        // Key-up events and all other keys reach the default grid handling unchanged.
        return super.dispatchKeyEvent(event);
    }
}
