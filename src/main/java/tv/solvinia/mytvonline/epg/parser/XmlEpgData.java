/*
 * Holds one parsed programme: channel id, service id, start and end in milliseconds, a JSON id,
 * and lists of titles and descriptions that may carry several languages. addTitle and setDescript
 * append to those lists. getTitle and getDescript return the first entry, or a new LangString with
 * null language and empty text when the list is empty.
 */
package tv.solvinia.mytvonline.epg.parser;

import java.util.ArrayList;

public class XmlEpgData {
    public String epgChannelId = null;
    private long svcId;

    /**
     * Both times stay 0 when the no-argument constructor is used.
     */
    public long startTimeMs = 0;
    public long endTimeMs = 0;
    public String epgJsonId;

    public ArrayList<LangString> title = new ArrayList<LangString>();
    public ArrayList<LangString> desc = new ArrayList<LangString>();

    public XmlEpgData() { }

    public XmlEpgData(long startTimeMs, long endTimeMs) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    public long getSvcId() {
        return svcId;
    }

    public void setSvcId(long svcId) {
        this.svcId = svcId;
    }

    public String getEpgChannelId() {
        return this.epgChannelId;
    }

    public void setEpgChannelId(String epgChannelId) {
        this.epgChannelId = epgChannelId;
    }

    public long getStartTimeMs() {
        return this.startTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public long getEndTimeMs() {
        return this.endTimeMs;
    }

    public void setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    public LangString getDescript() {
        if (desc.size() > 0)
            return desc.get(0);
        else
            return new LangString(null,"");
    }

    public void addTitle(LangString title) {
        this.title.add(title);
    }

    public LangString getTitle() {
        if (title.size() > 0)
            return title.get(0);
        else
            return new LangString(null,"");
    }

    /**
     * Appends rather than replaces, so after two calls getDescript still returns the first
     * description.
     */
    public void setDescript(LangString descript) {
        desc.add(descript);
    }

    public String getEpgJsonId() {
        return epgJsonId;
    }

    public void setEpgJsonId(String epgJsonId) {
        this.epgJsonId = epgJsonId;
    }
}
