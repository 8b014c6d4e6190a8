/*
 * Drives the picture-in-picture channel. changeChannel records the chosen service and group, tunes
 * a DVB slot when needed, and asks the TV service to change the channel for the PIP screen. The TV
 * service answers through mNotifyListener, whose handlers are posted to the main looper. Each
 * handler looks up the service before playback starts through the ChannelZapperPip built by
 * initExoPlayer. Playback starts only when the lock controller allows the service; otherwise the
 * player is stopped. stop unregisters the listener, drops pending posts, resets the lock
 * controller and releases the zapper, so playback needs initExoPlayer again afterwards.
 */
package tv.solvinia.mytvonline.live.pip;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import tv.solvinia.formulerlib.config.TTVNotifyMessage;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.manager.LockChannelController;
import tv.solvinia.mytvonline.live.manager.LockChannelState;
import tv.solvinia.mytvonline.live.model.GroupItem;
import tv.solvinia.mytvonline.live.player.ChannelZapperPip;
import tv.solvinia.mytvonline.live.player.TsFilter;
import tv.solvinia.mytvonline.live.player.ZapInfo;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;
import tv.solvinia.mytvonline.tvservice.OnNotifyListener;

public class PipManager {
    /**
     * Bound to the main looper, so every notification handler below runs on the main thread
     * whatever thread delivered the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private GroupItem mGroupItem;
    private ServiceInfo mServiceInfo;
    private LockChannelController mLockChannelController = new LockChannelController();

    /**
     * Null until initExoPlayer and again after stop; isPipMode reports exactly this, and
     * getExoPlayer, getLastExoUrl and the zap path of swap require it to be set.
     */
    private ChannelZapperPip mChannelZapperPip;

    /**
     * Registered on each requestChangeChannel and removed in stop; both handled messages are
     * filtered to the PIP screen before anything plays.
     */
    private OnNotifyListener mNotifyListener = new OnNotifyListener() {
        @Override
        public void onNotifyMessageReceived(int msg, final Bundle bundle) {
            switch (msg) {
                case TTVNotifyMessage.NOTIFYMSG_OTT_INFO_LiveRealUrl:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 1 = pip screen
                            if (bundle.getInt("main_sub", -1) == TVConstants.ScreenType.PIP) {
                                // Missing keys fall back to -1, and a missing URL falls back to an
                                // empty string.
                                int svcType = bundle.getInt("svc_type", -1);
                                int svcIndex = bundle.getInt("svc_index", -1);
                                String url = bundle.getString("svc_url", "");

                                Clog.r("PipManager",
                                        "NOTIFYMSG_OTT_INFO_LiveRealUrl - msg : " + msg + ", svcType : "
                                                + svcType + ", svcIndex : " + svcIndex + ", svcId : "
                                                + bundle.getLong("svc_id", -1L));
                                Clog.d("PipManager", "NOTIFYMSG_OTT_INFO_LiveRealUrl - url : " + url);

                                // Null for other service types or a type that is not current in
                                // LiveManager, and then the received URL is dropped.
                                final ServiceInfo serviceInfo = findService(svcType, svcIndex);
                                if (serviceInfo != null) {
                                    requestStartPlayback(serviceInfo, url);
                                }
                            }
                        }
                    });
                    break;
                case TTVNotifyMessage.NOTIFYMSG_SVC_Start:
                    Clog.r("PipManager", "NOTIFYMSG_SVC_Start");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleServiceStarted(bundle);
                        }
                    });
                    break;
            }
        }

        private void handleServiceStarted(Bundle bundle) {
            int svcHandle = bundle.getInt("svcHandle", -1);
            // Unlike the OTT message, this one names the screen by svcHandle and uses the keys
            // svcType, svcIdx and url.
            if (svcHandle == TVConstants.ScreenType.PIP) {
                int svcType = bundle.getInt("svcType");
                int svcIndex = bundle.getInt("svcIdx");
                String url = bundle.getString("url");
                Clog.r("PipManager",
                        "handleServiceStarted - svcType : " + svcType + ", svcIndex : "
                                + svcIndex + ", svcId : "
                                + bundle.getLong("svc_id", -1L)
                                + ", url : " + url);

                ServiceInfo serviceInfo = findService(svcType, svcIndex);
                // Only DVB services continue here. The bundle's url is replaced by the address
                // DvbManager gives for the service, and a null address means no playback is
                // requested.
                if (serviceInfo != null && serviceInfo.isDvb()) {
                    url = DvbManager.get().getUrl(serviceInfo);
                    if (url != null) {
                        requestStartPlayback(serviceInfo, url);
                    } else {
                        Clog.r("PipManager", "handleServiceStarted - invalid dvb url" +
                                " - serviceInfo: " + serviceInfo.getName() +
                                "/" + serviceInfo.getUniqueId() +
                                ", dvb main channel: " + DvbManager.get().getChannelDataPip());
                    }
                }
            }
        }

        // Returns null unless svcType is 0 and equals the live manager's current type. When both
        // match but the index is not found, it logs and returns null.
        private ServiceInfo findService(int svcType, int svcIndex) {
            ServiceInfo serviceInfo = null;
            if (svcType == TVConstants.ServiceType.TV
                    && svcType == LiveManager.getInstance().getServiceType()) {
                serviceInfo = LiveManager.getInstance().getChannelInfoBySvcIndexInAll(svcType, svcIndex);
                if (serviceInfo == null)
                    Clog.e("PipManager", "handleStart - couldn't found serviceInfo");
            }
            return serviceInfo;
        }
    };

    /**
     * Stores service and group before tuning, so isLive and getPipServiceInfo already report the
     * new channel even when the DVB tune ends the call early; requestChangeChannel's log also
     * reads these fields.
     */
    public void changeChannel(ServiceInfo serviceInfo, GroupItem groupItem, LockChannelState channelStateEnum) {
        mServiceInfo = serviceInfo;
        mGroupItem = groupItem;

        if (serviceInfo.isDvb()) {
            // A null from tuneForPlay on the PIP slot ends the call without a channel change
            // request.
            if (DvbManager.get().tuneForPlay(TsFilter.SlotType.PIP, serviceInfo) == null) {
                Clog.r("PipManager", "NOTIFYMSG_SVC_Start - wait for pip locked");
                return;
            }
        }

        requestChangeChannel(serviceInfo, channelStateEnum);
    }

    /**
     * Its log reads mServiceInfo and mGroupItem rather than the argument, so both must already be
     * non-null, as changeChannel ensures.
     */
    public void requestChangeChannel(ServiceInfo serviceInfo, LockChannelState channelStateEnum) {
        MOLTvManager.getInstance().addNotifyListener(mNotifyListener);

        Clog.r("PipManager",
                "requestChangeChannel - service name: " + mServiceInfo.getName()
                        + ", group: " + mGroupItem.getName()
                        + ", lockChannelState: " + channelStateEnum
                        + ", lockChannelState.getValueForStack(): "
                        + channelStateEnum.getValueForStack()
        );
        // The previous PIP channel is stopped before the change request is made.
        MOLTvManager.getInstance().appChannelStop(1);
        Bundle bundle = MOLTvManager.getInstance().appChannelChange(1,
                serviceInfo.getServiceType(),
                serviceInfo.getServiceIndex(),
                ConnectionsManager.getInstance().getServerGroup(),
                true,
                false,
                channelStateEnum.getValueForStack()
        );
        // A null bundle or a non-zero result is only logged; playback starts later from the
        // listener, not from this return value.
        if (bundle == null || bundle.getInt("result") != 0) {
            Clog.e("PipManager",
                    "requestChangeChannel - channel change failed"
                            + " - ret: " + (bundle != null ? bundle.getInt("result") : -1));
        }
    }

    public void stop() {
        mServiceInfo = null;
        // Drops listener runnables already posted to the handler.
        mHandler.removeCallbacksAndMessages(null);

        MOLTvManager.getInstance().removeNotifyListener(mNotifyListener);
        MOLTvManager.getInstance().appChannelStop(1);
        mLockChannelController.init();

        // Playback is stopped before the zapper is released and nulled, which also makes isPipMode
        // return false.
        stopPlayback();
        if (mChannelZapperPip != null) {
            mChannelZapperPip.release();
            mChannelZapperPip = null;
        }
    }

    public void stopPlayback() {
        if (mChannelZapperPip != null) {
            mChannelZapperPip.stopPlayback();
        }
    }

    /**
     * Zaps straight to a known URL with no channel change request. Returns true only when
     * isPinAllowed is true and url is non-empty; for example, (true, "") stops playback and
     * returns false. The service and group are recorded in both cases.
     */
    public boolean swap(ServiceInfo serviceInfo, GroupItem groupItem,
                        String url, boolean isPinAllowed) {
        boolean started = false;
        if (isPinAllowed && (url != null && !url.isEmpty())) {
            requestZap(serviceInfo, url);
            started = true;
        } else {
            stopPlayback();
        }

        mServiceInfo = serviceInfo;
        mGroupItem = groupItem;

        return started;
    }

    /**
     * False before any channel is set and after stop, since mServiceInfo is null then; otherwise
     * it uses ServiceInfo.equals.
     */
    public boolean isLive(ServiceInfo serviceInfo) {
        if (mServiceInfo != null) {
            return mServiceInfo.equals(serviceInfo);
        }
        return false;
    }

    public ServiceInfo getPipServiceInfo() {
        return mServiceInfo;
    }

    /**
     * Flips the flag bits with XOR only when their state differs from newFlagSet, so a repeated
     * call changes nothing. For example, flags 0b0101 with flag 0b0010 and true give 0b0111. Needs
     * a current service, since mServiceInfo is null after stop.
     */
    public void setServiceInfoFlag(int flag, boolean newFlagSet) {
        if (mServiceInfo.isFlag(flag) != newFlagSet) {
            mServiceInfo.setFlags(mServiceInfo.getFlags() ^ flag);
        }
    }

    public GroupItem getGroup() {
        return mGroupItem;
    }

    public void setGroup(GroupItem groupItem) {
        mGroupItem = groupItem;
    }

    public boolean isPipMode() {
        return mChannelZapperPip != null;
    }

    public LockChannelController getLockChannelController() {
        return mLockChannelController;
    }

    /**
     * Until this runs, requestStartPlayback skips the zap and isPipMode is false.
     */
    public void initExoPlayer(Context context, Player.EventListener eventListener,
                              ChannelZapperPip.OnPipPlaybackListener pIpPlaybackListener) {
        mChannelZapperPip = new ChannelZapperPip(context);
        mChannelZapperPip.setEventListener(eventListener);
        mChannelZapperPip.setOnPipPlaybackListener(pIpPlaybackListener);
    }

    private void requestStartPlayback(ServiceInfo serviceInfo, String url) {
        Clog.d("PipManager", "requestStartPlayback - url: " + url);
        // When the lock controller refuses the service, the ExoPlayer itself is stopped instead of
        // going through the zapper's stopPlayback.
        if (mLockChannelController.isPinAllowed(serviceInfo)) {
            if (mChannelZapperPip != null) {
                requestZap(serviceInfo, url);
            }
        } else if (mChannelZapperPip != null) {
            mChannelZapperPip.getExoPlayer().stop();
        }
    }

    /**
     * Requires mChannelZapperPip to be set; the service name, URL, service type and unique id are
     * packed into a ZapInfo.
     */
    private void requestZap(ServiceInfo serviceInfo, String url) {
        mChannelZapperPip.zap(new ZapInfo(
                serviceInfo.getName(),
                url,
                serviceInfo.getServiceType(),
                serviceInfo.getUniqueId())
        );
    }

    /**
     * Valid only between initExoPlayer and stop.
     */
    public SimpleExoPlayer getExoPlayer() {
        return mChannelZapperPip.getExoPlayer();
    }

    /**
     * Valid only between initExoPlayer and stop.
     */
    public String getLastExoUrl() {
        return mChannelZapperPip.getLastUrl();
    }
}
