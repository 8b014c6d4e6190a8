/*
 * Callbacks for an EPG job, each given its request data: download start and success, parser start,
 * parser updates, and parser completion with EPG and channel counts.
 */
package tv.solvinia.mytvonline.epg.parser;

public interface EpgParseListener {
    void onDownloadStart(EpgParseRequestData requestData, String url, long fileLength);

    void onDownloadSuccess(EpgParseRequestData requestData, String url, String filePath);

    void onParserStart(EpgParseRequestData requestData);

    void onParserComplete(EpgParseRequestData requestData, int epgCnt, int channelCnt);

    void onParserUpdate(EpgParseRequestData requestData);
}
