/*
 * Immutable holder of a channel's name, URL, service type and identifier, with a toString for
 * logging that leaves out uid.
 */
package tv.solvinia.mytvonline.live.player;

public class ZapInfo {
    final String name;
    final String url;
    final int serviceType;
    final String uid;

    public ZapInfo(String name, String uri, int serviceType, String udn) {
        this.name = name;
        this.url = uri;
        this.serviceType = serviceType;
        this.uid = udn;
    }

    @Override
    public String toString() {
        return "ZapInfo[" + "name: " + name +", ur: " + url + ", serviceType: " + serviceType + "]";
    }
}
