/*
 * Marker: starting such a fragment arms the one-shot AFR readiness flag.
 */
package tv.solvinia.mytvonline.afr;

public interface IAfrFragmentOnce extends IAfrFragment {
}
