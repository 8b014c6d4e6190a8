/*
 * Carries the parameters of one EPG parse job: database id, session, service id, parse type, file
 * path and catchup request data. All values are fixed in the constructor and only read afterwards.
 * The one exception is the catchup last-page flag, which starts false and is the only field with a
 * setter.
 */
package tv.solvinia.mytvonline.epg.parser;

import tv.solvinia.mytvonline.epg.CatchupRequestData;

public class EpgParseRequestData {
    private int dbId;
    private int session;
    private long svcId;

    private EpgParseType type;
    private String filePath;

    private boolean isCatchupEpgLastPage;

    private CatchupRequestData catchupRequestData;

    public EpgParseRequestData(int dbId, int session, long svcId, EpgParseType epgType, String filePath, CatchupRequestData catchupRequestData) {
        this.dbId = dbId;
        this.session = session;
        this.svcId = svcId;
        this.type = epgType;
        this.filePath = filePath;

        this.isCatchupEpgLastPage = false;

        this.catchupRequestData = catchupRequestData;
    }

    public int getDbId() {
        return dbId;
    }

    public int getSession() {
        return session;
    }

    public long getSvcId() {
        return svcId;
    }

    public EpgParseType getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setCatchupEpgLastPage(boolean catchupEpgLastPage) {
        this.isCatchupEpgLastPage = catchupEpgLastPage;
    }

    public boolean isCatchupEpgLastPage() {
        return this.isCatchupEpgLastPage;
    }

    public CatchupRequestData getCatchupRequestData() {
        return catchupRequestData;
    }
}
