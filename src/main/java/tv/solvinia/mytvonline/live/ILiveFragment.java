/*
 * Receives live-playback events such as a service starting or stopping, a mode change, a shutter
 * change or a codec restriction. Every method has an empty default, so implementers override only
 * what they need.
 */
package tv.solvinia.mytvonline.live;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.live.model.GroupItem;

public interface ILiveFragment {
    default void onServiceTypeChanged(int mode) {}
    default void onServiceStarted(int screenType, ServiceInfo selectedChannel, GroupItem selectedGroup) {}
    default void onServiceStopped(int screenType) {}
    default void onShutterEnabled(boolean isEnabled) {}
    default void onCodecRestricted(String codecName) {}
}
