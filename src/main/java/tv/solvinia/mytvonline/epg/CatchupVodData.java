/*
 * Pairs a URL with its EPG list in public fields, keeping the references passed to the
 * constructor.
 */
package tv.solvinia.mytvonline.epg;

import java.util.ArrayList;

import tv.solvinia.mytvonline.epg.model.Epg;

public class CatchupVodData {
    public String url;
    public ArrayList<Epg> epgList;

    public CatchupVodData(String url, ArrayList<Epg> epgList) {
        this.url = url;
        this.epgList = epgList;
    }
}
