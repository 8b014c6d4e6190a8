/*
 * Lists the kinds of request a VodResData response can report.
 */
package tv.solvinia.mytvonline.vod.service;

public enum VodDataReqType {
    NONE,
    FILTER,
    GROUP,
    LIST,
    STK_SEASON,
    STK_EPISODE,
    STK_QUALITY,
    XTC_INFO,
    XTC_SEASON,
    PLAYLIST,
    PLAY_URL
}
