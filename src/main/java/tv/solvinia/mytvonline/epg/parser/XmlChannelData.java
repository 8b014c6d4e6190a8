/*
 * Holds a channel's id and display name in public fields, set directly or through the two-argument
 * constructor.
 */
package tv.solvinia.mytvonline.epg.parser;

public class XmlChannelData {
    public String channelId ;
    public String displayName;

    public XmlChannelData() { }

    public XmlChannelData(String channelId, String displayName) {
        this.channelId = channelId;
        this.displayName = displayName;
    }
}
