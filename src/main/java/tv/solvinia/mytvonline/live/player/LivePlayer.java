/*
 * Base class for live players. It remembers the last requested service and URL, keeps the
 * registered listeners, and leaves the actual playback, track and standby work to subclasses.
 * Callers use requestStartPlayback and requestStopPlayback, which wrap the subclass hooks and
 * update the remembered state afterwards. The player type fixed at construction decides what isTv
 * reports.
 */
package tv.solvinia.mytvonline.live.player;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.afr.FrameRateGetter;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;

public abstract class LivePlayer implements FrameRateGetter {

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs.
     */
    public interface OnLivePlayerListener {
        default void onChannelChanged() {}

        default void onAudioSourceOnly() {}

        default void onStreamStarted(PlayerType playerType) {}

        default void onRenderedFirstFrame() {}

        default void onLivePlayerRecreated(SimpleExoPlayer simpleExoPlayer) {}

        default void onPlayerError(PlayerType playerType, ExoPlaybackException error) {}

        default void onNotifyVodChannel(PlayerType playerType, int retryCount, String url) {}
    }

    private final PlayerType PLAYER_TYPE;
    /**
     * Package-visible so subclasses in this package can notify listeners; register and unregister
     * lock on this list.
     */
    final ArrayList<OnLivePlayerListener> mCallbacks = new ArrayList<>();
    /**
     * Set only by requestStartPlayback; stopping clears the URL but leaves this field as it was.
     */
    ServiceInfo mLastServiceInfo;
    String mLastUrl;

    public LivePlayer(PlayerType playerType) {
        PLAYER_TYPE = playerType;
    }

    public void release() {
        // Drops all listeners; the size check only skips clearing a list that is already empty.
        if (mCallbacks.size() > 0) {
            mCallbacks.clear();
        }
    }

    public abstract boolean isPlaying();

    public abstract void init();

    public abstract void standby();

    public abstract void wakeup();

    public abstract void deepStandby();

    public abstract void refreshTimeShiftRecord();

    public abstract PvrController getPvrController();

    public abstract void onChannelLocked();

    public PlayerType getPlayerType() {
        return PLAYER_TYPE;
    }

    public boolean isTv() {
        return PLAYER_TYPE.isTv();
    }

    public abstract void checkLivePlayerRecreated();

    public abstract boolean restoreLivePlayer();

    public abstract void pause();

    public abstract void resume();

    public abstract void runSportsMode();

    public abstract void stopSportsMode();

    public abstract int getStrength();

    public abstract long getLastPtsDiffTime();

    public abstract void directPlayWhenReady(boolean send);

    public boolean isAlreadyPlaying(ServiceInfo serviceInfo) {
        // True only when the subclass reports playback and the last requested service is equal to
        // the given one.
        return isPlaying() && mLastServiceInfo.equals(serviceInfo);
    }

    public boolean requestStartPlayback(ServiceInfo serviceInfo, String uri) {
        Clog.r("LivePlayer", "requestStartPlayback - serviceInfo : " + serviceInfo
                + ", url : " + uri);
        boolean result = false;
        // The subclass starts playback before the fields are updated, so inside startPlayback they
        // still describe the previous request.
        startPlayback(serviceInfo, uri);
        result = true;
        mLastUrl = uri;
        mLastServiceInfo = serviceInfo;
        // Reaching this line means startPlayback returned without throwing, and the result is then
        // true.
        return result;
    }

    abstract void startPlayback(ServiceInfo serviceInfo, String uri);

    public void requestStopPlayback(boolean isVodChannelNotified) {
        Clog.r("LivePlayer", "requestStopPlayback");

        stopPlayback(isVodChannelNotified);
        // Only the URL is cleared, so isAlreadyPlaying keeps comparing against the last service.
        mLastUrl = null;
    }

    abstract void stopPlayback(boolean isVodChannelNotified);

    public abstract List<DefaultItem> getSubtitles(int row, ServiceInfo item);

    public abstract List<DefaultItem> getAudioTracks(int row, ServiceInfo item);

    public abstract int getSubtitlesSize();

    public abstract int getAudioTracksSize();

    public abstract boolean setSubtitle(DefaultItem option, ServiceInfo liveSvcInfo, int row);

    public abstract boolean setAudioTrack(DefaultItem option, ServiceInfo liveSvcInfo, int row);

    public abstract int[] getStreamSize();

    public abstract String getStreamInfo(String udn, boolean isTimerList);

    public String getLastUrl() {
        return mLastUrl;
    }

    public void registerOnLivePlayerListener(OnLivePlayerListener callback) {
        synchronized (mCallbacks) {
            // Repeat registrations are ignored, so each listener is held once.
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void unregisterOnLivePlayerListener(OnLivePlayerListener callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }
}
