/*
 * Callback for the channel grids: it gets a focus direction and returns a boolean.
 */
package tv.solvinia.mytvonline.favoriteeditor;

public interface OnFocusSearchListener {
    boolean onFocusSearch(int direction);

}
