/*
 * Extends the leanback vertical grid for live channel lists and changes key handling. Up and down
 * wrap at the ends, while left, right, page and channel keys jump by itemCountPerPage rows. isLoop
 * decides whether any of these keys wrap past the first or last row. setServiceInfo rebinds one
 * laid-out row to a new channel, calling whichever row view type it finds.
 */
package tv.solvinia.mytvonline.leanback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import tv.solvinia.formulerlib.model.ServiceInfo;

public class LiveVerticalGridView extends VerticalGridView {
    /**
     * Step for the paging keys, supplied by the caller. While it is 0, right and page-down select
     * the same position again and consume the key, and left and page-up move only from a position
     * above 0 back to 0.
     */
    private int itemCountPerPage = 0;
    /**
     * When false, the edge cases below fall back to the default grid handling instead of wrapping.
     */
    private boolean isLoop = true;

    public LiveVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getItemCountPerPage() {
        return itemCountPerPage;
    }

    public void setItemCountPerPage(int value) {
        itemCountPerPage = value;
    }

    public void setLoop(boolean flag) {
        isLoop = flag;
    }

    /**
     * Does nothing when the row at that position is not laid out. Item views of any other type are
     * ignored. The PiP flag only matters for LiveSimpleView rows.
     */
    public void setServiceInfo(int selectedPosition, ServiceInfo serviceInfo, boolean isPipChannelList) {
        RecyclerView.ViewHolder viewHolder = findViewHolderForLayoutPosition(selectedPosition);
        if (viewHolder != null) {
            if (viewHolder.itemView instanceof LiveSimpleView) {
                ((LiveSimpleView) viewHolder.itemView).updateChannelView(serviceInfo, isPipChannelList);
            } else if (viewHolder.itemView instanceof LiveClassicItemView) {
                ((LiveClassicItemView) viewHolder.itemView).updateChannelView(serviceInfo);
            }
        }
    }

    // Left/right and page/channel keys move by one page; wrapping at the ends depends on isLoop.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // -1 means nothing is selected, and then every key goes to the default handling.
        int selectedPosition = getSelectedPosition();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!(selectedPosition == -1 || getAdapter() == null)) {
                        int itemCount = getAdapter().getItemCount();
                        // Down on the last row wraps to 0 only when looping is on; otherwise the
                        // default handling runs.
                        if (selectedPosition == itemCount - 1 && isLoop) {
                            setSelectedPosition(0);
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (selectedPosition != -1 && getAdapter() != null) {
                        int size = getAdapter().getItemCount();
                        // With 8 rows per page: from 20 the selection goes to 12; from 5 the
                        // strict test fails and it goes to 0; from 0 it goes to the last row when
                        // looping, or to the default handling when not.
                        if (selectedPosition - getItemCountPerPage() > 0) {
                            setSelectedPosition(getSelectedPosition() - getItemCountPerPage());
                            return true;
                        }
                        if (selectedPosition != 0) {
                            setSelectedPosition(0);
                            return true;
                        } else if (isLoop) {
                            setSelectedPosition(size - 1);
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (selectedPosition != -1 && getAdapter() != null) {
                        int size = getAdapter().getItemCount();
                        // With 8 rows per page and 30 rows: from 10 the selection goes to 18; from
                        // 25 it goes to 29; from 29 it wraps to 0 only when looping.
                        if (getItemCountPerPage() + selectedPosition < size) {
                            setSelectedPosition(getSelectedPosition() + getItemCountPerPage());
                        } else if (selectedPosition == size - 1) {
                            if (!isLoop) {
                                return super.dispatchKeyEvent(event);
                            }
                            setSelectedPosition(0);
                        } else {
                            setSelectedPosition(size - 1);
                        }
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!(selectedPosition == -1 || getAdapter() == null)) {
                        int itemCount = getAdapter().getItemCount();
                        // Up on row 0 wraps to the last row only when looping is on.
                        if (selectedPosition == 0 && isLoop) {
                            setSelectedPosition(itemCount - 1);
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
