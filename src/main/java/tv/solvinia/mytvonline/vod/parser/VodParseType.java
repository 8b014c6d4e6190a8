/*
 * Kinds of parse job, grouped by STK_ and XTC_ prefixes, with NONE and PLAYLIST standing apart.
 */
package tv.solvinia.mytvonline.vod.parser;

public enum VodParseType {
    NONE,
    STK_FILTER_YEAR,
    STK_FILTER_ABC,
    STK_FILTER_GENRES,
    STK_GROUP,
    STK_LIST,
    STK_SEASON,
    STK_EPISODE,
    STK_QUALITY,

    XTC_GROUP,

    XTC_LIST,

    XTC_INFO,

    XTC_SEASON,

    PLAYLIST,
}
