/*
 * Result of a playlist check; the activity reads isChange as meaning m3uText is a variant playlist
 * based at m3uUrl.
 */
package tv.solvinia.mytvonline.timeshift;

public interface HLSCheckCallback {
	void onComplete(boolean isChange, String m3uUrl, String m3uText);
}
