/*
 * Request for one parse job. The session and type are fixed when the request is built. The series
 * flag, group id, file path and reserve value are set afterwards through setters.
 */
package tv.solvinia.mytvonline.vod.parser;

public class VodParseReqData {

    private int session;
    private VodParseType type;
    private boolean isTvSeries;
    private String groupId;
    private String filePath;
    private int reserveValue;

    /**
     * The fields that are not set here keep their Java defaults until a setter runs: false for the
     * series flag, null for the group id and file path, 0 for the reserve value.
     */
    public VodParseReqData(int session, VodParseType type) {
        this.session = session;
        this.type = type;
    }

    public int getSession() {
        return this.session;
    }

    public boolean isTvSeries() {
        return this.isTvSeries;
    }

    public void setTvSeries(boolean tvSeries) {
        isTvSeries = tvSeries;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public VodParseType getType() {
        return this.type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getReserveValue() {
        return reserveValue;
    }

    public void setReserveValue(int reserveValue) {
        this.reserveValue = reserveValue;
    }
}
