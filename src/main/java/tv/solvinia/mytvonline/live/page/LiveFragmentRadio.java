/*
 * Radio version of the live page. It hides the group-list title button and the EPG, record, cloud
 * time-shift, sports-mode and PiP buttons, and reports RADIO as its service type. F5 cycles the
 * display output format, and F10, or the red key with the function modifier held, switches to the
 * TV page. onServiceStarted throws when the started service's type differs from the manager's
 * current type; otherwise it shows the simple info layout. All other keys go to LiveFragment's
 * handling.
 */
package tv.solvinia.mytvonline.live.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import tv.solvinia.formulerlib.config.TAvOutput;
import tv.solvinia.formulerlib.config.TConfig;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.LiveActivity;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class LiveFragmentRadio extends LiveFragment {

    private static final String TAG = "LiveFragmentRadio";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout groupListBtnContainer = view.findViewById(R.id.title_group_icon_left_container);
        // Radio has no group-list button, so its container is removed from the layout.
        groupListBtnContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Clog.r(TAG, "onStart");
        // This runs on every onStart, so the buttons are hidden again each time the page becomes
        // visible.
        mButtonContainer.showEpgButton(false);
        mButtonContainer.showRecordButton(false);
        mButtonContainer.showCloudTimeShiftButton(false);
        mButtonContainer.showSportsModeButton(false);
        mButtonContainer.showPipButton(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Clog.r(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Clog.r(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Clog.r(TAG, "onStop");
    }

    @Override
    boolean onKeyDown(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_F5) {

            // The next mode is the current setting plus one, wrapping over four values. A current
            // value of 3 gives 0, and 1 gives 2.
            int nextMode = (MOLTvManager.getInstance().getConfig(TConfig.CFG_Output_Screen) + 1) % 4;

            MOLTvManager.getInstance().appSetAVOutput(TAvOutput.AV_DISPLAY_FORMAT, nextMode);
        }

        // F5 is still passed on to the parent after the output change.
        return super.onKeyDown(event);
    }

    @Override
    boolean onKeyUp(KeyEvent event, boolean longPress) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_PROG_RED:
                // A long press, or the red key without the function modifier, falls through into
                // default and goes to the parent handler.
                if (!longPress) {
                    boolean isF10Key = (event.getKeyCode() == KeyEvent.KEYCODE_F10);
                    if (isF10Key || event.isFunctionPressed()) {
                        ((LiveActivity) getActivity()).gotoLiveFragment(TVConstants.ServiceType.TV);
                        return true;
                    }
                }
            default:
                return super.onKeyUp(event, longPress);
        }
    }

    @Override
    public void onServiceStarted(int screenType, ServiceInfo serviceInfo, GroupItem groupItem) {
        super.onServiceStarted(screenType, serviceInfo, groupItem);
        Clog.r(TAG, "onServiceStarted - " +
                "screenType : " + screenType +
                ", serviceInfo : " + serviceInfo +
                ", id : " + serviceInfo.getSvcId() +
                ", group item : " + groupItem);
        LiveManager liveManager = LiveManager.getInstance();
        // The type is checked after super.onServiceStarted. A mismatch stops with an exception
        // instead of showing radio info for another service type.
        if (liveManager.getServiceType() != serviceInfo.getServiceType()) {
            throw new IllegalStateException("mismatch service type live:" + liveManager.getServiceType()
                    + ", change:" + serviceInfo.getServiceType());
        } else {
            showInfoLayoutSimple(serviceInfo, 0);
        }
    }

    @Override
    public int getServiceType() {
        return TVConstants.ServiceType.RADIO;
    }

    /**
     * Left-alone on purpose as an empty override, so the right key in the info bar does nothing on
     * the radio page.
     */
    @Override
    void handleKeyDownRightInInfoBar() {
    }

    /**
     * Left or right with no view shown opens the detailed info for the current channel.
     */
    @Override
    void handleKeyDownLeftRightInNoViewShown() {
        showInfoLayoutDetail(LiveManager.getInstance().getChannelInfo());
    }
}
