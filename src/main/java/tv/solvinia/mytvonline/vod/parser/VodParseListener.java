/*
 * Callbacks for one parse run: a start with its request, updates with session and total count,
 * then completion.
 */
package tv.solvinia.mytvonline.vod.parser;

import tv.solvinia.mytvonline.vod.service.VodResData;

public interface VodParseListener {
    void onParserStart(VodParseReqData reqData);

    void onParserUpdated(int session, int totalCount, boolean addOrUpdateList);

    void onParserComplete(VodResData resultData, int result);
}
