/*
 * Plain holder of one stored player-option row, made of fields with getters and setters only.
 * Unlike the other models here it is not Parcelable, so it cannot be put into a Bundle or an
 * Intent as a Parcelable.
 */
package tv.solvinia.mytvonline.vod.model;

/**
 * A row of vod_player_opt_tb: the audio and subtitle choice kept for a vod, series and group.
 * reserve1 holds the subtitle TrackPreferences and reserve2 the audio ones.
 */
public class VodPlayerOptDBInfo {
    /**
     * int key that stays 0 until setId is called.
     */
    private int id;
    private String vodId;
    /**
     * seriesId and groupId are plain references that stay null until set; no check here ties them
     * to vodId.
     */
    private String seriesId;
    private String groupId;
    /**
     * audioPos and subtPos start at 0 until set. Nothing in this class keeps them in step with the
     * preference strings in reserve1 and reserve2.
     */
    private int audioPos;
    private int subtPos;
    private String reserve1;
    private String reserve2;
    private String reserve3;

    public VodPlayerOptDBInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVodId() {
        return vodId;
    }

    public void setVodId(String vodId) {
        this.vodId = vodId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getAudioPos() {
        return audioPos;
    }

    public void setAudioPos(int audioPos) {
        this.audioPos = audioPos;
    }

    public int getSubtPos() {
        return subtPos;
    }

    public void setSubtPos(int subtPos) {
        this.subtPos = subtPos;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public String getReserve2() {
        return reserve2;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    public String getReserve3() {
        return reserve3;
    }

    public void setReserve3(String reserve3) {
        this.reserve3 = reserve3;
    }
}
