/*
 * Orders GroupItem objects by ascending getPosition(), using Integer.compare so that large or
 * negative positions cannot overflow.
 */
package tv.solvinia.mytvonline.live.favorite;

import java.util.Comparator;

import tv.solvinia.mytvonline.live.model.GroupItem;

class GroupItemComparator implements Comparator<GroupItem> {
    @Override
    public int compare(GroupItem g1, GroupItem g2) {
        return Integer.compare(g1.getPosition(), g2.getPosition());
    }
}
