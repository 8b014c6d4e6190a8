/*
 * Tracks the PIN-lock state of one channel at a time, keyed by its unique id and service type, so
 * a channel unlocked with a PIN can keep playing without being asked again. A TV-state listener
 * registered in the constructor clears this data whenever the app enters a state outside the
 * listed ones. Callers switch channels through changeChannel, ask needPinCheck or isPinAllowed
 * before playback, and store PIN results through setLockChannelData.
 */
package tv.solvinia.mytvonline.live.manager;

import tv.solvinia.formulerlib.config.TAppState;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnTvStateListener;

public class LockChannelController {
    /*
     *  Helper class that manages lock channel data
     */
    private OnTvStateListener mOnTvStateListener = new OnTvStateListener() {
        @Override
        public void onTvStateChanged(int state, int prevState) {
            // Keep the data for these tv states, reset it for any other
            switch (state) {
                case TAppState.STATE_Normal:
                case TAppState.STATE_SvcList:
                case TAppState.STATE_Epg:
                case TAppState.STATE_OTT_ServerPortal:
                case TAppState.STATE_OTT_Setting:
                case TAppState.STATE_OTT_VodPlay:
                case TAppState.STATE_TimerMgr:
                case TAppState.STATE_OTT_CatchupVOD:
                case TAppState.STATE_OTT_ChannelEditor:
                    break;
                default:
                    LockChannelController.this.init();
                    break;
            }
        }
    };

    public LockChannelController(){
        MOLTvManager.getInstance().addTvStateListener(mOnTvStateListener);
    }

    /*
     *  Lock channel data that contain lock channel state and service info
     */
    static class LockChannelData {
        /**
         * state starts as UNLOCKED, and uniqueId as null with serviceType -1, so no real service
         * matches until setService is called.
         */
        private LockChannelState state;
        private String uniqueId;
        private int serviceType;

        LockChannelData() {
            init();
        }

        /**
         * Copies the three fields so the two controllers do not share one mutable object after
         * overwriteData.
         */
        LockChannelData(LockChannelData lockChannelData){
            uniqueId= lockChannelData.uniqueId;
            state= lockChannelData.state;
            serviceType= lockChannelData.serviceType;
        }

        private void init() {
            uniqueId = null;
            state = LockChannelState.UNLOCKED;
            serviceType = -1;
        }

        private void setService(ServiceInfo channelInfo) {
            uniqueId = channelInfo.getUniqueId();
            serviceType = channelInfo.getServiceType();
        }

        @Override
        public String toString() {
            return "LockChannelData[uniqueId: "+uniqueId+", state: "+state+", serviceType: "+serviceType+"]";
        }
    }

    private LockChannelData mLockChannelData = new LockChannelData();

    public void init(){
        Clog.r("LockChannelController", "init data");
        mLockChannelData.init();
    }

    /*
     *  Reset state to locked if the pin was denied
     */
    void resetStateIfPinDenied(){
        Clog.r("LockChannelController", "resetStateIfPinDenied");
        // Only a denied state is changed; allowed, locked and unlocked states are kept as they
        // are.
        if(mLockChannelData.state.isPinDenied()){
            mLockChannelData.state= LockChannelState.LOCKED;
        }
    }

    /*
     *  Set state with lock channel data
     */
    void setLockChannelData(LockChannelState pinState){
        Clog.r("LockChannelController", "setLockChannelData - state: "+pinState+", prev data: "+mLockChannelData);
        mLockChannelData.state= pinState;
    }

    /*
     *  Set service data based on channel
     */
    LockChannelState setLockChannelData(ServiceInfo channelInfo, LockChannelState lockState){
        // Only locked channels may be recorded; an unlocked channel throws
        // IllegalArgumentException.
        if(channelInfo.isLock()){
            mLockChannelData.setService(channelInfo);
            mLockChannelData.state= lockState;

            Clog.r("LockChannelController", "setLockChannelData - service: "+ channelInfo.getUniqueId()+"/"+channelInfo.getName()+
                    ", service serviceType: "+channelInfo.getServiceType()+", state: "+lockState+", mLockChannelData: "+mLockChannelData);
            return mLockChannelData.state;
        }

        throw new IllegalArgumentException("setLockChannelData - channel does not locked");
    }

    /*
     *  Overwrite data from another lock channel data
     */
    void overwriteData(LockChannelData lockChannelData){
        mLockChannelData= new LockChannelData(lockChannelData);
    }

    /*
     *  Return service is pin allowed
     */
    public boolean isPinAllowed(ServiceInfo channelInfo){
        // A tracked service answers from its stored state; any other service may play only if it
        // is not a locked channel. getUniqueId must not return null here.
        if(channelInfo.getUniqueId().equals(mLockChannelData.uniqueId) && mLockChannelData.serviceType==channelInfo.getServiceType()) {
            return mLockChannelData.state.isPlayAllowed();
        }

        return !channelInfo.isLock();
    }

    /*
     *  Return service is need to do for pin check
     */
    boolean needPinCheck(ServiceInfo channelInfo){
        if(channelInfo==null){
            throw new IllegalArgumentException("needPinCheck - invalid service info");
        }

        // An unlocked channel never needs a check. A locked channel needs one if it is not the
        // tracked service, or if it is tracked but its stored state does not allow playback.
        return channelInfo.isLock() ? !channelInfo.getUniqueId().equals(mLockChannelData.uniqueId) || mLockChannelData.serviceType!=channelInfo.getServiceType() ?
                true : !mLockChannelData.state.isPlayAllowed() : false;
    }

    /*
     *  Reset data when service changed
     */
    LockChannelState changeChannel(ServiceInfo channelInfo){
        if(channelInfo==null){
            throw new IllegalArgumentException("changeChannel - invalid service info");
        }

        boolean isDiffService= !channelInfo.getUniqueId().equals(mLockChannelData.uniqueId) || mLockChannelData.serviceType!=channelInfo.getServiceType();

        // Switching to a locked channel resets the state to LOCKED only when the service differs,
        // so re-entering the same unlocked channel keeps its PIN result; any unlocked channel sets
        // UNLOCKED.
        if(channelInfo.isLock()){
            if(isDiffService) {
                mLockChannelData.state = LockChannelState.LOCKED;
            }
        }else{
            mLockChannelData.state= LockChannelState.UNLOCKED;
        }

        // The new service is recorded after the state is decided, since isDiffService compares
        // against the previous service.
        mLockChannelData.setService(channelInfo);

        Clog.r("LockChannelController", "changeChannel - service: "+channelInfo.getUniqueId()+"/"+channelInfo.getName()+
                ", service serviceType: "+channelInfo.getServiceType()+", prev mLockChannelData: "+mLockChannelData);

        return mLockChannelData.state;
    }

    /*
     *  Return current lock channel data
     */
    LockChannelData getLockChannelData(){
        // Returns the live object, not a copy, so callers see and affect later changes.
        return mLockChannelData;
    }

    LockChannelState getLockChannelState(){
        return mLockChannelData.state;
    }

    /*
     *  Return whether or not the service is a service registered in the data.
     */
    boolean isCurrentService(ServiceInfo channelInfo){
        return channelInfo.getUniqueId().equals(mLockChannelData.uniqueId) && channelInfo.getServiceType()==mLockChannelData.serviceType;
    }
}
