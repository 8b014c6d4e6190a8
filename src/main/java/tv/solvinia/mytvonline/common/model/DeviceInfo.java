/*
 * Holds a device's MAC address and serial number, each set through its own setter.
 */
package tv.solvinia.mytvonline.common.model;

public class DeviceInfo {
    private String mMac;
    private String mSerialNum;

    public void setMac(String mac) {
        mMac = mac;
    }

    public void setSerialNum(String serialNum) {
        mSerialNum = serialNum;
    }
}
