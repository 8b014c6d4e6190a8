/*
 * Check and delete flags shared by grid items, both false when created.
 */
package tv.solvinia.mytvonline.favoriteeditor.channels;

public class BaseItem {
    public boolean isChecked;
    public boolean showDelete;

    public BaseItem() {
        isChecked = false;
        showDelete = false;
    }
}
