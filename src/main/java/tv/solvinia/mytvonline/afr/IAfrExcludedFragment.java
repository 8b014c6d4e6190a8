/*
 * Marker: while the top fragment implements this, TV service notifications are ignored.
 */
package tv.solvinia.mytvonline.afr;

public interface IAfrExcludedFragment {
}
