/*
 * Runs live TV channel switching for both ordinary and DVB tuner services on top of
 * BaseLiveManager, as a process-wide singleton. A tune listener registered at construction watches
 * the tuner, and once a DVB frequency locks it restarts whichever main or picture-in-picture
 * service was waiting for that tuner. Channel changes stop the current main playback first and
 * hold back DVB services until their tuner locks. Lock-channel PIN states from
 * LockChannelController are kept in step with what is actually playing. Watched channels are
 * written to HistoryManager and mirrored into the LiveHistoryChannel preview list, and most PIP
 * calls are passed through to mPipManager.
 */
package tv.solvinia.mytvonline.live.manager;

import android.content.Context;
import android.os.Bundle;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.ChannelInfo;
import tv.solvinia.mytvonline.live.history.HistoryManager;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.player.ChannelZapperPip;
import tv.solvinia.mytvonline.live.player.TsFilter;
import tv.solvinia.mytvonline.previewChannel.channels.LiveHistoryChannel;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class LiveManager extends BaseLiveManager {
    private static final String TAG = "LiveManager";

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is built
     * lazily and without explicit locking.
     */
    static class Singleton {
        static final LiveManager instance = new LiveManager();
    }

    public static LiveManager getInstance() {
        return Singleton.instance;
    }

    LiveManager() {
    }

    private DvbManager.OnTuneListener mOnTuneListener = new DvbManager.OnTuneListener() {
        @Override
        public void onLockStateChanged(int state, int frequency, int bandwidth, long realFrequency, int realBandwidth) {
            Clog.d(TAG, "onLockStateChanged - state: " + DvbManager.stateToString(state) + ", frequency: " + realFrequency+", bandwidth: "+realBandwidth);
            // 101: tuner locked
            if(state == 101){
                // Compares the services the app wants to play with those the DVB main and PIP
                // slots are tuned to, so a lock event only restarts playback that matches the
                // tuned slot.
                ServiceInfo channelInfo= getChannelInfo();
                ServiceInfo pipServiceInfo= getPipServiceInfo();

                ServiceInfo dvbMainService= DvbManager.get().getChannelDataMain().getServiceInfo();
                ServiceInfo dvbPipService= DvbManager.get().getChannelDataPip().getServiceInfo();

                Clog.d(TAG, "onLockStateChanged - main service: "+(channelInfo==null? "null" : channelInfo.getName()+"/"+channelInfo.getUniqueId())+
                        ", pipServiceInfo: "+(pipServiceInfo==null? "null" : pipServiceInfo.getName()+"/"+pipServiceInfo.getUniqueId())+
                        ", dvbMainService: "+(dvbMainService==null? "null" : dvbMainService.getName()+"/"+dvbMainService.getUniqueId())+
                        ", dvbPipService: "+(dvbPipService==null? "null" : dvbPipService.getName()+"/"+dvbPipService.getUniqueId()));

                if(channelInfo!=null && channelInfo.isDvb()){
                    if(channelInfo.equals(dvbMainService)){
                        // Returning here means a main-slot match skips the PIP check for this
                        // event.
                        changeChannelAgain();
                        return;
                    }
                }

                if(pipServiceInfo!=null && pipServiceInfo.isDvb()){
                    if(pipServiceInfo.equals(dvbPipService)){
                        changeChannelPip(pipServiceInfo, getPipGroup());
                    }
                }
            }
        }
    };

    {
        // Every construction registers its own tune listener with the DvbManager singleton.
        DvbManager.get().registerOnTuneListener(mOnTuneListener);
    }

    @Override
    int changeChannelInternal(ServiceInfo service, LockChannelState lockState){
        if(service.isDvb()) {
            // A null result means the tuner is not locked yet; the method returns 0 without
            // starting playback, and the tune listener restarts the channel once lock is reported.
            if(DvbManager.get().tuneForPlay(TsFilter.SlotType.MAIN, service)==null){
                Clog.r(TAG, "changeChannelInternal - wait for main locked");

                if(isPipMode()){
                    if(getPipServiceInfo().isDvb()){
                        // A DVB picture-in-picture stream is stopped while the main slot waits for
                        // its tuner to lock.
                        stopPip();
                    }
                }

                return 0;
            }
        }

        return super.changeChannelInternal(service, lockState);
    }

    @Override
    int requestChangeChannel(ServiceInfo channelInfo, LockChannelState pinState) {
        Clog.r(TAG, "requestChangeChannel - appChannelStop main");
        // Stops the current main playback (index 0) before the base class requests the new
        // channel.
        MOLTvManager.getInstance().appChannelStop(0);
        return super.requestChangeChannel(channelInfo, pinState);
    }

    @Override
    void handleNotifyChannelLockSuccess(ServiceInfo service, boolean isChannelLock) {
        super.handleNotifyChannelLockSuccess(service, isChannelLock);

        // Only the service tracked by the controller gets a new state. A locked channel already
        // playing in main or PIP becomes PIN_ALLOWED, a locked channel not playing stays LOCKED,
        // and an unlocked one becomes UNLOCKED.
        if (mLockChannelController.isCurrentService(service)) {
            LockChannelState curLockChannelState= LockChannelState.LOCKED;

            if(isChannelLock){
                boolean isMainChannel= isLive(service);
                boolean isPipChannel= isPipMode() && mPipManager.isLive(service);

                boolean isLiveChannel= (isMainChannel || isPipChannel);

                if (!isLiveChannel) {
                    curLockChannelState= LockChannelState.LOCKED;
                } else {
                    curLockChannelState= LockChannelState.PIN_ALLOWED;
                }

            }else{
                curLockChannelState= LockChannelState.UNLOCKED;
            }

            mLockChannelController.setLockChannelData(curLockChannelState);
        }
    }

    @Override
    boolean swapInternal(ServiceInfo pipServiceInfo, GroupItem pipGroup, String pipPlayUrl){
        // Passes whether the current main channel may play, so the PIP side of the swap keeps the
        // main channel's PIN result.
        return mPipManager.swap(pipServiceInfo, pipGroup, pipPlayUrl, mLockChannelController.isPinAllowed(getChannelInfo()));
    }

    @Override
    boolean addHistoryChannelInfo(int svcType, GroupItem groupItem, ServiceInfo channelInfo) {
        int dbId= ConnectionsManager.getInstance().getDbId();
        String iconUrl = getIconUrl(channelInfo);

        Clog.r(TAG, "addHistoryChannelInfo icon:" + iconUrl + ", svcType:" + svcType);
        Clog.r(TAG, "addHistoryChannelInfo channel name:" + channelInfo.getName());
        Clog.r(TAG, "addHistoryChannelInfo channel num:" + channelInfo.getDpNumber());
        Clog.r(TAG, "addHistoryChannelInfo group:" + groupItem);

        getHistoryChannelInfoList(svcType);
        // The row is keyed by the database id of the current connection, and the preview channel
        // list is synced right after so it shows the new entry. The method always reports success.
        HistoryManager.Companion.add(dbId, channelInfo.getServiceType(), groupItem.getId(), channelInfo.getUniqueId(), "url");

        LiveHistoryChannel.Manager.sync();

        return true;
    }

    @Override
    public boolean clearHistory() {
        boolean result= super.clearHistory();

        // Preview channel histories are removed only when the base class reports that its history
        // was cleared.
        if(result) {
            LiveHistoryChannel.Manager.deleteHistories();
        }

        return result;
    }

    @Override
    public boolean clearHistory(int dbId) {
        boolean result= super.clearHistory(dbId);

        if(result) {
            LiveHistoryChannel.Manager.deleteHistories();
        }

        return result;
    }

    @Override
    public boolean swapPip(String pipPlayUrl) {
        boolean result= super.swapPip(pipPlayUrl);

        if(result) {

            // After the base swap, main and PIP are each re-requested with their own current lock
            // state, and only then are the DVB tuner slots swapped.
            LockChannelState lockState= mLockChannelController.getLockChannelState();
            requestChangeChannel(getChannelInfo(), lockState);

            LockChannelState pipLockState= mPipManager.getLockChannelController().getLockChannelState();
            mPipManager.requestChangeChannel(mPipManager.getPipServiceInfo(), pipLockState);

            DvbManager.get().swapPip();
        }

        return result;
    }

    public ChannelInfo getChannelInfoDetail(ServiceInfo channelInfo) {
        ChannelInfo info = null;

        // Returns null when the TV service gives no bundle for the channel.
        Bundle bundle = MOLTvManager.getInstance().appGetChInfo(channelInfo.getServiceType(), channelInfo.getServiceIndex());
        if(bundle != null) {
            info = new ChannelInfo(bundle);
        }
        return info;
    }

    public void setChannelUrl(ServiceInfo channelInfo, String url) {
        Clog.d(TAG, "setChannelUrl url:" + url);

        // Locked or adult channels are stored with an empty url, so the history keeps no stream
        // address for them.
        if (channelInfo.isLock() || channelInfo.isAdult()) {
            url = "";
        }
        HistoryManager.Companion.updateUrl(channelInfo.getUniqueId(), url);
    }

    public void replayLastChannel() {
        // The last channel is replayed only when its PIN state allows playback and the current
        // channel is not a dummy; otherwise only a log line is written.
        if (isLockChannelPinAllowed(getChannelInfo()) && !isDummyChannel()) {
            Clog.r(TAG, "replayLastChannel - channel: " + getChannelInfo().getUniqueId()+"/"+getChannelInfo().getName()+", lock data: "+mLockChannelController.getLockChannelState());
            changeChannel(getChannelInfo(), getGroup());
        } else {
            Clog.r(TAG, "replayLastChannel - " + getChannelInfo().getUniqueId() + "/" + getChannelInfo().getName()+" locked");
        }
    }

    public void stopPipPlayback(){
        mPipManager.stopPlayback();
    }

    public String getLastExoPipUrl() {
        return mPipManager.getLastExoUrl();
    }

    public void initPipExoPlayer(Context context, Player.EventListener playerEventListener, ChannelZapperPip.OnPipPlaybackListener playbackListener) {
        mPipManager.initExoPlayer(context, playerEventListener, playbackListener);
    }

    public SimpleExoPlayer getPipExoPlayer() {
        return mPipManager.getExoPlayer();
    }
}
