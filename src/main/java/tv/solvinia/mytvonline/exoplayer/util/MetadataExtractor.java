/*
 * Derives season ids and numbers from VOD items of several model types. For XVodSeasonData and
 * SVodSeasonData both values come straight from the object; for SVodData the number is parsed from
 * an id of the form base:number or, failing that, from a title containing the word season, and the
 * id gets that number appended when it has no colon.
 */
package tv.solvinia.mytvonline.exoplayer.util;

import android.text.TextUtils;
import android.util.Log;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.vod.model.SVodData;
import tv.solvinia.mytvonline.vod.model.SVodSeasonData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;
import tv.solvinia.mytvonline.vod.model.XVodSeasonData;

public class MetadataExtractor {

    public static String extractSeasonId(VodItemBase season) {
        if (season == null) {
            Log.w("MetadataExtractor", "extract seasonId failed. season data must not be null");
            // A null season yields an empty id instead of an exception.
            return "";
        }

        String seasonId = season.getId();

        if (season instanceof XVodSeasonData) {
            seasonId = ((XVodSeasonData) season).getId();
        } else if (season instanceof SVodSeasonData) {
            seasonId = ((SVodSeasonData) season).getId();
        } else if (season instanceof SVodData && seasonId.split(":").length == 1) {
            // For an SVodData id abc with title Season 2 the result is abc:2; if no number can be
            // found the suffix is -1.
            seasonId = seasonId + ":" + extractSeasonNumber(season);
        }

        return seasonId;
    }

    public static int extractSeasonNumber(VodItemBase season) {
        // -1 is returned for other types and whenever parsing fails.
        int seasonNumber = -1;

        if (season instanceof SVodSeasonData) {
            seasonNumber = ((SVodSeasonData) season).getSeasonNumber();
        } else if (season instanceof XVodSeasonData) {
            seasonNumber = ((XVodSeasonData) season).getSeasonNumber();
        } else if (season instanceof SVodData) {
            String seasonId = season.getId();
            String seasonTitle = season.getName();
            String[] split = seasonId.split(":");
            String seasonNumberStr = "";
            String seasonTitleLowercase = seasonTitle.toLowerCase();

            // An id with exactly one colon, such as abc:4, gives the part after it; ids with more
            // colons fall through to the title.
            if (split.length == 2) {
                seasonNumberStr = split[split.length - 1];
                Log.d("MetadataExtractor", "generate season number " + seasonNumberStr + " by season [ID] split");
            } else if (!TextUtils.isEmpty(seasonTitleLowercase) && seasonTitleLowercase.contains("season")) {
                int endIndex = seasonTitleLowercase.indexOf("season");
                int startIndex = endIndex + "season".length();
                // Removes the first occurrence of season and keeps the rest: Season 3 becomes 3,
                // while Season 2 Part 1 becomes 2 part 1 and fails to parse.
                seasonNumberStr = seasonTitleLowercase.substring(0, endIndex) + seasonTitleLowercase.substring(startIndex);
                seasonNumberStr = seasonNumberStr.trim();
                Log.d("MetadataExtractor", "generate season number " + seasonNumberStr + " by season [TITLE] split");
            }

            try {
                seasonNumber = Integer.parseInt(seasonNumberStr);
            } catch (NumberFormatException e) {
                // The failure is only logged, so the caller receives -1.
                Clog.e("MetadataExtractor",
                        "invalid seasonNumber. source: " + seasonNumberStr + " used seasonNumber(1) from ott server.");
            }
        }

        return seasonNumber;
    }

}
