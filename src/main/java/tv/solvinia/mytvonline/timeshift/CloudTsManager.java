/*
 * Stops playback on the given player with requestStopPlayback(true), and does nothing for a null
 * player.
 */
package tv.solvinia.mytvonline.timeshift;

import tv.solvinia.mytvonline.live.player.LivePlayer;

public class CloudTsManager extends BaseCloudTsManager {
	@Override
	void requestStopPlayback(LivePlayer player) {
		if (player != null) {
			player.requestStopPlayback(true);
		}
	}
}
