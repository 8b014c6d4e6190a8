package tv.solvinia.mytvonline.live.channeldb;

/**
 * One row of channel_opt_tb: the subtitle, audio track and audio mode chosen for a channel of a
 * server (track ids as stored).
 */
public class ChannelOptDbInfo {
    private final int id;
    private final int dbId;
    private final String uniqueId;
    private String subtitle;
    private String audioTrack;
    private String audioMode;

    public ChannelOptDbInfo(int id, int dbId, String uniqueId) {
        this.id = id;
        this.dbId = dbId;
        this.uniqueId = uniqueId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(String audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void setAudioMode(String audioMode) {
        this.audioMode = audioMode;
    }

    @Override
    public String toString() {
        return "ChannelOptDbInfo[id: " + id + ", dbId: " + dbId + ", uniqueId: " + uniqueId
                + ", subtitle: " + subtitle + ", audioTrack: " + audioTrack + ", audioMode: " + audioMode + "]";
    }
}
