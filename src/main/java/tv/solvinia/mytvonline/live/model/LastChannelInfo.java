/*
 * Remembers the last channel separately for TV and radio, and round-trips that state through a
 * pipe-separated preference string. The constructor parses the string that toPrefString writes.
 * set records a channel in the slot chosen by service type, and the getters read back the slot for
 * a given service type.
 */
package tv.solvinia.mytvonline.live.model;

import java.util.Locale;
import tv.solvinia.formulerlib.config.TVConstants;

public class LastChannelInfo {
    private int serviceType;
    private int tvGroupId;
    private String tvUniqueId;
    private int ottTv;
    private int radioGroupId;
    private String radioUniqueId;
    private int ottRadio;

    /**
     * Expects seven fields in the order toPrefString writes them. Fewer fields throw
     * ArrayIndexOutOfBoundsException, and a non-numeric number field throws NumberFormatException.
     * Null or empty input leaves every field at 0 or null.
     */
    public LastChannelInfo(String lastInfo) {
        if (lastInfo != null && !lastInfo.isEmpty()) {
            String[] infos = lastInfo.split("\\|");
            if (infos != null) {
                serviceType = Integer.parseInt(infos[0]);
                tvGroupId = Integer.parseInt(infos[1]);
                tvUniqueId = infos[2];
                ottTv = Integer.parseInt(infos[3]);
                radioGroupId = Integer.parseInt(infos[4]);
                radioUniqueId = infos[5];
                ottRadio = Integer.parseInt(infos[6]);
            }
        }
    }

    public int getServiceType() {
        return serviceType;
    }

    public int getGroupId(int svcType) {
        return isRadio(svcType) ? radioGroupId : tvGroupId;
    }

    public String getUniqueId(int svcType) {
        return isRadio(svcType) ? radioUniqueId : tvUniqueId;
    }

    /**
     * Only RADIO writes the radio slot; every other service type goes to the TV slot. serviceType
     * is updated in both cases.
     */
    public void set(int svcType, int groupId, String uniqueId, boolean isOtt) {
        serviceType = svcType;

        if (svcType == TVConstants.ServiceType.RADIO) {
            radioGroupId = groupId;
            radioUniqueId = uniqueId;
            ottRadio = isOtt ? 1 : 0;
        } else {
            tvGroupId = groupId;
            tvUniqueId = uniqueId;
            ottTv = isOtt ? 1 : 0;
        }
    }

    /**
     * A null unique id is written as the text "null", which the constructor then reads back as
     * that string.
     */
    public String toPrefString() {
        return String.format(Locale.US, "%d|%d|%s|%d|%d|%s|%d",
                serviceType, tvGroupId, tvUniqueId, ottTv, radioGroupId, radioUniqueId, ottRadio);
    }

    @Override
    public String toString() {
        return "LastChannelInfo{" +
                "svcType=" + serviceType +
                ", tvGroupId=" + tvGroupId +
                ", tvUniqueId='" + tvUniqueId + '\'' +
                ", ottTv=" + ottTv +
                ", radioGroupId=" + radioGroupId +
                ", radioUniqueId='" + radioUniqueId + '\'' +
                ", ottRadio=" + ottRadio +
                '}';
    }

    private static boolean isRadio(int svcType) {
        return (svcType == TVConstants.ServiceType.RADIO);
    }
}
