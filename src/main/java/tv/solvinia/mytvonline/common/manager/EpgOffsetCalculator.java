package tv.solvinia.mytvonline.common.manager;

import java.util.Date;
import java.util.TimeZone;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.setting.SettingConstants;

public class EpgOffsetCalculator {

    /**
     * The manual offset is always added. The server timezone offset is added only for non-episode
     * times. convertEpgTimeToSystemTime subtracts the same sum.
     */
    public static long convertTimeToServerEpgTime(long time, boolean isEpisode) {
        long convertTime = time + EpgOffsetTime.getManualOffset();
        if (!isEpisode)
            convertTime += EpgOffsetTime.getServerOffset();
        return convertTime;
    }

    public static long convertEpgTimeToSystemTime(long epgTime, boolean isEpisode) {
        long offset = EpgOffsetTime.getManualOffset();
        if (!isEpisode)
            offset += EpgOffsetTime.getServerOffset();
        return epgTime - offset;
    }

    static void updateManualOffset(int manualTimeOffset) {
        // The value is read as hhmm: 130 gives 1*3600000 + 30*60000 = 5,400,000 ms. Because Java
        // division truncates, -130 gives -5,400,000. The index must lie within EPG_OFFSET_VALUES.
        long timeOffset = SettingConstants.EPG_OFFSET_VALUES[manualTimeOffset];
        EpgOffsetTime.setManualOffset((int) ((timeOffset / 100) * 60 * 60 * 1000 + (timeOffset % 100) * 60 * 1000));
        Clog.r("EpgOffsetCalculator", "updateManualOffset - mEpgTimeOffsetManual: " + EpgOffsetTime.getManualOffset());
    }

    /**
     * Client minus server, e.g. client UTC+9 and server UTC+0 gives 32,400,000 ms.
     * TimeZone.getTimeZone falls back to GMT for an unknown id.
     */
    static void updateServerOffset(String serverTimeZoneId) {
        int currentTimezoneOffset = calculateTimeOffset(TimeZone.getDefault());
        int serverTimezoneOffset = calculateTimeOffset(TimeZone.getTimeZone(serverTimeZoneId));
        // 클라이언트 timezone offset에서 server timezone offset을 뺀 값이 최종 server offset이다.
        EpgOffsetTime.setServerOffset(currentTimezoneOffset - serverTimezoneOffset);
    }

    /**
     * DST is judged at the current date, so the result is fixed when computed and does not follow
     * a later DST switch until recomputed.
     */
    private static int calculateTimeOffset(TimeZone timeZone) {
        int ret = timeZone.getRawOffset();
        // TimeZone.useDaylightTime()의 결과는 우리가 사용하는
        // TimeZone.getTimeZone(pTimezoneId)와 로케일에 영향을 받지 않는다.
        boolean useDaylightTime = timeZone.useDaylightTime();

        // TimeZone.inDaylightTime()의 결과는 특정한 Date 인스턴스를 입력 값으로 받으므로
        // 결과 값이 일정하지 않을 수 있다. 또한 실제 얻을 수 있는 값은 우리가 사용하는
        // TimeZone.getTimeZone(pTimezoneId)와 로케일의 상호작용 결과다.
        // 보통의 경우를 상정하므로 new Date()(현재 시간)을 사용한다.
        boolean isDaylightTime = timeZone.inDaylightTime(new Date());
        int DSTSavings = timeZone.getDSTSavings();
        if (useDaylightTime && isDaylightTime) {
            ret += DSTSavings;
        }
        Clog.r("EpgOffsetCalculator",
                "calculateTimeOffset - timeZone : " + timeZone.getID() + ", rawOffset : " + timeZone.getRawOffset() +
                        ", useDaylightTime : " + useDaylightTime + ", isDaylightTime : " + isDaylightTime + ", DSTSavings : " + DSTSavings + ", ret : " + ret);
        return ret;
    }
}
