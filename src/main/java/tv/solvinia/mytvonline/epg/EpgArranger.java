/*
 * Cleans an EPG list with static helpers: sort orders entries by start time and drops stale or
 * zero-length ones, then arrange drops entries that overlap the last kept one, relying on a
 * start-time order.
 */
package tv.solvinia.mytvonline.epg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.model.Epg;

public class EpgArranger {

    public static ArrayList<Epg> arrange(ArrayList<Epg> epgList) {
        if (epgList == null || epgList.size() == 0)
            return epgList;

        Epg preEpg = null;
        ArrayList<Epg> arranHighgedEpgList = new ArrayList<>();

        for (int i = 0; i < epgList.size(); i++) {
            Epg epg = epgList.get(i);
            if (preEpg == null) {
                arranHighgedEpgList.add(epg);
                preEpg = epg;
            } else {
                // EPG 중복 영역 제거.
                if (epg.getStartTimeMs() >= preEpg.getEndTimeMs()) {
                    arranHighgedEpgList.add(epg);
                    preEpg = epg;
                }
            }
        }

        return arranHighgedEpgList;
    }

    public static ArrayList<Epg> sort(ArrayList<Epg> sortEpgList, long ignoreDateBefore) {
        if (sortEpgList == null || sortEpgList.size() == 0)
            return sortEpgList;

        // 오름차순 정렬.
        Collections.sort(sortEpgList, new Comparator<Epg>() {
            @Override
            public int compare(Epg epg1, Epg epg2) {
                return Long.compare(epg1.getStartTimeMs(), epg2.getStartTimeMs());
            }
        });

        final long now = System.currentTimeMillis();
        // ignoreDateBefore is a span in milliseconds back from now; entries that ended before that
        // instant are skipped.
        final long beforeDay = now - ignoreDateBefore;

        Clog.r("EpgArranger", "sort now = " + now + ", beforeDay:" + beforeDay);

        ArrayList<Epg> dailyList = new ArrayList<Epg>();
        for(Epg epg : sortEpgList){
            if(epg.getEndTimeMs() < beforeDay){
                Clog.r("EpgArranger", "except epg : " + epg.getName());
                continue;
            }
            if(epg.getStartTimeMs() >= epg.getEndTimeMs()){
                // starttime 이 endtime 보다 같거나 큰 경우 삭제 처리.
                Clog.r("EpgArranger", "except epg : " + epg.getName());
                continue;
            }
            // Clears the description on each kept Epg, changing objects still shared with the
            // caller's list.
            epg.setDescription("");
            dailyList.add(epg);
        }

        return dailyList;
    }
}
