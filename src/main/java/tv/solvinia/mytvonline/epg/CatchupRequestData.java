/*
 * Holds the parameters of one catch-up request (ids, session, channel and date) and a flag for
 * whether one single EPG list is wanted, plus that list once it is attached through the setter.
 */
package tv.solvinia.mytvonline.epg;

import java.util.ArrayList;

import tv.solvinia.mytvonline.epg.model.Epg;

public class CatchupRequestData {
    int tId;
    int dbId;
    int session;
    long channelId;
    String date;
    boolean isSingleEpg;
    ArrayList<Epg> singleEpgList;

    /**
     * Leaves singleEpgList null until setSingleEpgList is called, so callers of getSingleEpgList
     * must allow for null.
     */
    CatchupRequestData(int tId, int dbId, int session, long channelId, String date, boolean isSingleEpg) {
        this.tId = tId;
        this.dbId = dbId;
        this.session = session;
        this.channelId = channelId;
        this.date = date;
        this.isSingleEpg = isSingleEpg;
    }

    @Override
    public String toString() {
        // Lists every field except singleEpgList, so logging never prints the EPG entries.
        return "CatchupRequestData[tId : " + tId + ", session : " + session + ", date : " + date + ", channelId : "
                + channelId + ", dbId : " + dbId + ", isSingleEpg : " + isSingleEpg + "]";
    }

    public String getDate() {
        return date;
    }

    public boolean isSingleEpg() {
        return isSingleEpg;
    }

    public void setSingleEpgList(ArrayList<Epg> singleEpgList) {
        this.singleEpgList = singleEpgList;
    }

    public ArrayList<Epg> getSingleEpgList() {
        return singleEpgList;
    }
}
