/*
 * Holds one snapshot of a PVR engine's timing as five integers: engine id, mode, and begin,
 * current and maximum times in seconds. Values are set only through the constructors and read
 * through getters, so an instance does not change after it is built. PvrController caches the
 * latest time-shift snapshot of this type and hands these objects to its listeners.
 */
package tv.solvinia.mytvonline.live.player.pvr;

public class PlaybackTime {
    private int engineId;
    private int mode;
    private int beginTimeSec;
    private int currentTimeSec;
    private int maxTimeSec;

    /**
     * Every field starts at zero, which is also what PvrController exposes before the first
     * time-shift update arrives.
     */
    public PlaybackTime() {
        engineId = 0;
        mode = 0;
        beginTimeSec = 0;
        currentTimeSec = 0;
        maxTimeSec = 0;
    }

    public PlaybackTime(int engineId, int mode, int beginTimeSec, int currentTimeSec, int maxTimeSec) {
        this.engineId = engineId;
        this.mode = mode;
        this.beginTimeSec = beginTimeSec;
        this.currentTimeSec = currentTimeSec;
        this.maxTimeSec = maxTimeSec;
    }

    /**
     * A null source leaves every field at zero, the same result as the no-argument constructor.
     */
    public PlaybackTime(PlaybackTime other) {
        if (other != null) {
            this.engineId = other.engineId;
            this.mode = other.mode;
            this.beginTimeSec = other.beginTimeSec;
            this.currentTimeSec = other.currentTimeSec;
            this.maxTimeSec = other.maxTimeSec;
        }
    }

    /**
     * integer engineId(or index) of playback engine
     *
     */
    public int getEngineId() {
        return engineId;
    }

    /**
     * Playback mode(see onPlaybackStarted method)
     *
     */
    public int getMode() {
        return mode;
    }

    /**
     * Beginning time for playback
     *
     */
    public int getBeginTimeSec() {
        return beginTimeSec;
    }

    /**
     * Current time for playback
     *
     */
    public int getCurrentTimeSec() {
        return currentTimeSec;
    }

    /**
     * Maximum time for playback
     *
     */
    public int getMaxTimeSec() {
        return maxTimeSec;
    }

    @Override
    public String toString() {
        return "[PlaybackTime - engineId : " + engineId +
                ", mode : " + mode +
                ", beginTimeSec : " + beginTimeSec +
                ", currentTimeSec : " + currentTimeSec +
                ", maxTimeSec : " + maxTimeSec + "]";
    }

    /**
     * Reads the other object through its getters and is true only when all five fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlaybackTime) {
            PlaybackTime pt = (PlaybackTime) obj;
            return (pt.getMode() == getMode() &&
                    pt.getBeginTimeSec() == getBeginTimeSec() &&
                    pt.getCurrentTimeSec() == getCurrentTimeSec() &&
                    pt.getEngineId() == getEngineId() &&
                    pt.getMaxTimeSec() == getMaxTimeSec());
        } else {
            // For any argument that is not a PlaybackTime, including null, this falls back to
            // Object identity, which is false because obj cannot be this instance.
            return super.equals(obj);
        }
    }
}
