package tv.solvinia.mytvonline.live.player.pvr;

/**
 * Every callback has an empty default, so an implementer overrides only the events it needs.
 * PvrController relays only the playback stop, the speed change, the five-argument record start
 * and stop, and the two time updates to its registered listeners.
 */
public interface OnPvrListener {
    /**
     * Callback method of playback start event.
     *
     * @param trickMode Pvr trick mode value of playback
     * @param playMode Pvr playback mode
     * @param speed Trick speed of playback
     * @param engineId Engine Id of pvr playback engine
     *
     * Constant of trickMode:
     * <ul>
     *     <li>0:   Normal</li>
     *     <li>1:   Forward</li>
     *     <li>2:   Rewind</li>
     *     <li>3:   Slow</li>
     *     <li>4:   Pause</li>
     *     <li>5:   Jump</li>
     * </ul>
     *
     * Constant of playMode:
     * <ul>
     *     <li>0:   None</li>
     *     <li>1:   File playing</li>
     *     <li>2:   Temporary playing</li>
     *     <li>3:   Recording playing</li>
     *     <li>4:   Mp3</li>
     *     <li>5:   Key waiting</li>
     * </ul>
     */
    default void onPlaybackStarted(int trickMode, int playMode, int speed, int engineId) { }

    /**
     * Callback method of playback stop event.
     *
     * @param trickMode Pvr trick mode value of playback
     * @param playMode Pvr playback mode
     * @param speed Trick speed of playback
     * @param engineId Engine Id of pvr playback engine
     * @param prePlayMode Playback mode before the stop
     */
    default void onPlaybackStopped(int trickMode, int playMode, int speed, int engineId, int prePlayMode) { }

    /**
     * Callback method when speed of playback changes.
     *
     * @param trickMode Pvr trick mode value of playback
     * @param playMode Pvr playback mode
     * @param speed Trick speed of playback
     * @param engineId Engine Id of pvr playback engine
     */
    default void onPlaybackSpeedChanged(int trickMode, int playMode, int speed, int engineId) { }

    /**
     * Callback method when position of playback changes.
     *
     * @param trickMode Pvr trick mode value of playback
     * @param playMode Pvr playback mode
     * @param speed Trick speed of playback
     * @param engineId Engine Id of pvr playback engine
     */
    default void onPlaybackPositionChanged(int trickMode, int playMode, int speed, int engineId) { }

    /**
     * Callback method of recording start event.
     *
     * @param mode Recording mode
     * @param engineId Engine Id of pvr recording engine
     * @param serviceType Type of the recorded service
     * @param serviceIndex Index of the recorded service
     */
    default void onRecordStarted(int mode, int engineId, int serviceType, int serviceIndex) { }

    /**
     * Same event with the channel's unique id added. PvrController forwards this form only, so
     * listeners registered there must override this one, not the four-argument version.
     */
    default void onRecordStarted(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) { }

    /**
     * Callback method of recording stop event.
     *
     * @param mode Recording mode
     * @param engineId Engine Id of pvr recording engine
     * @param serviceType Type of the recorded service
     * @param serviceIndex Index of the recorded service
     */
    default void onRecordStopped(int mode, int engineId, int serviceType, int serviceIndex) { }

    /**
     * Same event with the channel's unique id added. PvrController forwards this form only, so
     * listeners registered there must override this one, not the four-argument version.
     */
    default void onRecordStopped(int mode, int engineId, int serviceType, int serviceIndex, String channelUniqueId) { }

    /**
     * Callback method when time of playing changes.
     *
     * @param playbackTime time of playing
     *
     */
    default void onTimeShiftTimeUpdated(PlaybackTime playbackTime) { }

    /**
     * Callback method when time of recording changes.
     *
     * @param playbackTime time of recording
     *
     */
    default void onRecordTimeUpdated(PlaybackTime playbackTime) { }
}
