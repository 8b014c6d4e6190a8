/*
 * Kinds of live player, each with a numeric code. A service type maps to a kind: radio becomes
 * RADIO_EXO, and every other type becomes TV_EXO.
 */
package tv.solvinia.mytvonline.live.player;

import tv.solvinia.formulerlib.config.TVConstants;

public enum PlayerType {
    UNKNOWN(0),
    TV_FTS(1),
    TV_EXO(3),
    RADIO_FTS(4),
    RADIO_HI_MEDIA(5),
    RADIO_EXO(6)
    ;

    private int mValue;

    private PlayerType(int type) {
        mValue = type;
    }

    public static PlayerType getPlayerType(int serviceType) {
        return getPlayerType(serviceType, false);
    }

    public static PlayerType getPlayerType(int serviceType, boolean isDvb) {
        return serviceType == TVConstants.ServiceType.RADIO ? RADIO_EXO : TV_EXO;
    }

    /**
     * Only the two TV kinds count as TV; UNKNOWN and every radio kind do not.
     */
    public boolean isTv() {
        return this == TV_FTS || this == TV_EXO;
    }
}
