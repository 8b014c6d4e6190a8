/*
 * Mutable model that wraps a GroupItem with an integer type and a move-mode flag, all of which
 * GroupItemView reads when binding a cell.
 */
package tv.solvinia.mytvonline.favoriteeditor.group;

import tv.solvinia.mytvonline.live.model.GroupItem;

public class FavoriteGroupItem {
    public int mType;
    public GroupItem mGroupItem;

    /**
     * Starts false; when it is true, GroupItemView.setItem applies the enlarged move-mode look.
     */
    public boolean isMoveMode;

    public FavoriteGroupItem(int type, GroupItem groupItem) {
        mType = type;
        mGroupItem = groupItem;

        isMoveMode = false;
    }

    @Override
    public String toString() {
        return "[FavoriteGroupItem - type: " + mType + ", group item: " + mGroupItem + ", is move mode: " + isMoveMode + "]";
    }
}
