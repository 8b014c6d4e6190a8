/*
 * Pairs an integer result code with the channel info that a browse returned.
 */
package tv.solvinia.mytvonline.live.model;

import tv.solvinia.formulerlib.model.ServiceInfo;

public class BrowseChannelResult {
    private ServiceInfo channelInfo;
    private int result;


    public BrowseChannelResult(int result, ServiceInfo channelInfo) {
        this.result = result;
        this.channelInfo = channelInfo;
    }


    public int getResultCode() {
        return result;
    }

    public ServiceInfo getChannelInfo() {
        return channelInfo;
    }

    /**
     * Success needs both code 0 and a non-null channel, so code 0 with no channel still counts as
     * failure.
     */
    public boolean isSuccess() {
        return result == 0 && channelInfo != null;
    }
}
