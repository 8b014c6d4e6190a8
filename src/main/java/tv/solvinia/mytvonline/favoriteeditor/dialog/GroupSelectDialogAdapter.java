package tv.solvinia.mytvonline.favoriteeditor.dialog;

import androidx.leanback.widget.Presenter;

import tv.solvinia.mytvonline.favoriteeditor.BaseAdapter;

/**
 * Makes the group-select grid build its rows with GroupSelectDialogPresenter.
 */
public class GroupSelectDialogAdapter extends BaseAdapter {

    @Override
    public Presenter newPresenter() {
        return new GroupSelectDialogPresenter();
    }
}
