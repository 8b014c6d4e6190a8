/*
 * Adapter whose items are drawn by GroupPresenter, so each cell is a GroupItemView.
 */
package tv.solvinia.mytvonline.favoriteeditor.group;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BaseAdapter;

public class GroupGridAdapter extends BaseAdapter {
    @Override
    public Presenter newPresenter() {
        return new GroupPresenter();
    }
}
