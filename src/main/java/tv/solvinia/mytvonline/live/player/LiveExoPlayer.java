/*
 * Wraps a channel-zapping ExoPlayer setup in the LivePlayer contract: it zaps and stops channels,
 * lists and selects audio and subtitle tracks with a per-channel saved choice, builds stream info
 * strings and runs recording, time shift and trick play through a nested PvrController. init must
 * run before any other call, because it creates mChannelZapper and attaches the playback,
 * recording and zapper listeners; release detaches them. Player events reach mPlaybackListener,
 * which updates the trick mode and the PVR callback, while recording events drive mRecordingStatus
 * and the play mode. Delayed work (time shift starts, rewind steps, playing-state reports) runs on
 * one main-looper handler, which stop, standby and release clear.
 */
package tv.solvinia.mytvonline.live.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import tv.solvinia.formulerlib.config.TPlayMode;
import tv.solvinia.formulerlib.config.TRecMode;
import tv.solvinia.formulerlib.config.TTrickMode;
import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.afr.AmlogicDisplayManager;
import tv.solvinia.mytvonline.alarm.AlarmItem;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.manager.PrefManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.ChannelInfo;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaBandwidthMeter;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleCodecEvaluator;
import tv.solvinia.mytvonline.exoplayer.policies.extension.FlexibleTrackNameProvider;
import tv.solvinia.mytvonline.live.channeldb.ChannelDbHelper;
import tv.solvinia.mytvonline.live.channeldb.ChannelOptDbInfo;
import tv.solvinia.mytvonline.live.manager.LiveManager;
import tv.solvinia.mytvonline.live.model.DefaultItem;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackStatus;
import tv.solvinia.mytvonline.live.player.pvr.PlaybackTime;
import tv.solvinia.mytvonline.live.player.pvr.PvrController;
import tv.solvinia.mytvonline.live.player.pvr.RecordingStatus;
import tv.solvinia.mytvonline.previewChannel.channels.LiveHistoryChannel;
import tv.solvinia.mytvonline.real.R;
import tv.solvinia.mytvonline.tuner.BaseDvbManager;
import tv.solvinia.mytvonline.tuner.DvbManager;
import tv.solvinia.mytvonline.tuner.FrequencyData;
import tv.solvinia.mytvonline.tvservice.MOLTvManager;

public class LiveExoPlayer extends LivePlayer {
    /**
     * All deferred work goes through this main-looper handler, so removeCallbacksAndMessages(null)
     * in stop, standby and release cancels pending time shift starts, rewind steps and
     * playing-state reports in one call.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Built when the field is initialised, so its recording listener already exists when init
     * hands it to the zapper.
     */
    private PvrControllerImpl mPvrController = new PvrControllerImpl();
    private StorageManager mStorageManager;
    private ChannelZapper mChannelZapper;
    private ChannelDbHelper mChannelDbHelper;
    /**
     * Non-null while a stepwise rewind is running; startPlayback, onPlaybackParametersChanged,
     * setTrickMode and stopFastSeek all test it to skip a restore, hold back speed reports or
     * cancel the rewind first.
     */
    private RewindRunnable mRewindRunnable;
    /**
     * deepStandby sets this before stopping the zapper and clears it afterwards; the watchdog
     * thread checks it after two seconds to decide whether to kill the process.
     */
    boolean killFlag;
    /**
     * Set from outside at any time; the listener built in init reads it on each event, so a null
     * value simply drops the codec-restricted notice.
     */
    public FlexibleCodecEvaluator.AudioRestrictedListener mAudioRestrictedCallback;
    private Context mContext;
    private LiveTrackSelector mLiveTrackSelector;
    /**
     * Set by standby and cleared by wakeup; onRecordingStopped checks it so that no time shift
     * start is scheduled while in standby.
     */
    private boolean mIsStandby = false;

    /**
     * Becomes true only when the player reports isPlaying; a zap request, a player error or the
     * end of the stream clears it, and startRecord refuses to record while it is false.
     */
    private boolean mIsChannelStarted = false;

    /**
     * Only the track selector and channel option database are made here; the zapper does not exist
     * until init, so every method that uses mChannelZapper needs init to have run first.
     */
    public LiveExoPlayer(Context context, PlayerType playerType) {
        super(playerType);
        this.mContext = context;
        this.mLiveTrackSelector = new LiveTrackSelector(this.mContext);
        this.mChannelDbHelper = new ChannelDbHelper(context);
    }

    @Override
    public void init() {
        Clog.r("LiveExoPlayer", "init");
        // Kept for release, which unregisters the storage listener, and for the volume scan in
        // getTimeShiftRecordingFilePath; the listener itself is registered only from the recording
        // listener's onReady.
        this.mStorageManager = (StorageManager) this.mContext.getSystemService(Context.STORAGE_SERVICE);

        // The zapper gets the shared track selector, the main looper and the connected server URL,
        // or null when no server is connected; the audio-restricted listener forwards to
        // mAudioRestrictedCallback only when that field is set.
        mChannelZapper = new ChannelZapper(
                mContext,
                mLiveTrackSelector,
                "VendorExoPlayer",
                mContext.getMainLooper(),
                ConnectionsManager.getInstance().isServerConnected() ?
                        ConnectionsManager.getInstance().getConnectedServerUrl() : null,
                new FlexibleCodecEvaluator.AudioRestrictedListener() {
                    @Override
                    public void onCodecRestricted(String codecName) {
                        if (mAudioRestrictedCallback != null) {
                            mAudioRestrictedCallback.onCodecRestricted(codecName);
                        }
                    }
                });
        // Recording events must reach the PVR controller and playback events this class before any
        // zap, so the listeners are attached here, ahead of the first startPlayback.
        mChannelZapper.setOnRecordingListener(mPvrController.mOnRecordingListener);
        // The listener sits on the current live player instance only; checkLivePlayerRecreated
        // attaches it again whenever the zapper replaces that instance.
        mChannelZapper.getLivePlayer().addListener(mPlaybackListener);
        mChannelZapper.setEventListener(new ChannelZapper.DataPlayerEventListener() {
            @Override
            protected void onPlayerError(SimpleExoPlayer player, ExoPlaybackException error) {
                Clog.r("LiveExoPlayer", "onPlayerError - " + error);
                // Clearing the last URL makes the next startPlayback for the same channel fail the
                // equality test and zap again instead of trying to restore.
                mLastUrl = null;
                mIsChannelStarted = false;

                synchronized (mCallbacks) {
                    for (OnLivePlayerListener cb : mCallbacks)
                        cb.onPlayerError(getPlayerType(), error);
                }
            }

            @Override
            protected void onPlayerEnded(SimpleExoPlayer player) {
                Clog.r("LiveExoPlayer", "onPlayerEnded");
                mLastUrl = null;
                mIsChannelStarted = false;
                // The last URL is cleared before replaying so that a repeat startPlayback with the
                // same channel and URL takes the zap branch.
                LiveManager.getInstance().replayLastChannel();
            }
        });
        mChannelZapper.setOnZapperKistener(mOnZapperListener);
    }

    @Override
    public void release() {
        Clog.r("LiveExoPlayer", "release");
        // The superclass is released first; then this class detaches its own listeners and
        // releases the zapper, which must stay last since the calls above still use it.
        super.release();

        this.mStorageManager.unregisterListener(mStorageEventListener);
        mChannelZapper.getLivePlayer().removeListener(mPlaybackListener);
        mChannelZapper.setOnRecordingListener(null);
        mChannelZapper.release();

        // Drops every pending time shift start, rewind step and playing-state report so none of
        // them runs against the released zapper.
        mUiHandler.removeCallbacksAndMessages(null);
        mRewindRunnable = null;
    }

    @Override
    void startPlayback(ServiceInfo serviceInfo, String url) {
        boolean isRestored = false;
        boolean needZap = false;

        // Both serviceInfo and url must be non-null here, because equals is called on them
        // directly.
        if (serviceInfo.equals(mLastServiceInfo) && url.equals(mLastUrl)) {
            if (!isPlaying() && mRewindRunnable == null) {
                isRestored = restoreLivePlayer();
                needZap = !isRestored;
            }
        } else {
            needZap = true;
        }

        Clog.r("LiveExoPlayer", "startPlayback" +
                " - isRestored : " + isRestored +
                ", isPlaying() : " + isPlaying() +
                ", serviceInfo : " + serviceInfo +
                ", id : " + serviceInfo.getSvcId() +
                ", url : " + url +
                ", mRewindRunnable == null : " + (mRewindRunnable == null) +
                ", needZap : " + needZap);

        if (needZap) {
            // A running rewind keeps seeking from the current time shift position, so it is
            // cancelled before the zap moves to a different stream.
            if (mRewindRunnable != null) {
                mUiHandler.removeCallbacks(mRewindRunnable);
                mRewindRunnable = null;
            }
            requestZap(serviceInfo, url);
            // The flag goes false right after the zap request and turns true again only when
            // onIsPlayingChanged reports playback.
            mIsChannelStarted = false;
        }
    }

    public boolean isLiveChannelRecording() {
        // True only for a foreground recording of the current channel; a background recording
        // makes this false even when it records the same channel.
        return !mChannelZapper.isBgRecording() && mChannelZapper.isCurrentChannelRecording();
    }

    private void requestZap(ServiceInfo serviceInfo, String url) {
        // Only the name, URL, service type and unique id of the service reach the zapper.
        ZapInfo info = new ZapInfo(serviceInfo.getName(), url, serviceInfo.getServiceType(), serviceInfo.getUniqueId());
        mChannelZapper.zap(info);
    }

    @Override
    public void checkLivePlayerRecreated() {
        Clog.r("LiveExoPlayer", "checkPlayerRecreated");

        SimpleExoPlayer recreatedLivePlayer = null;
        if (mChannelZapper.isInvalidPlayer()) {
            if (mChannelZapper.isTimeShiftRecording()) {
                Clog.r("LiveExoPlayer", "checkPlayerRecreated - stop time shift record because invalid recreatedLivePlayer");
                mChannelZapper.stopTimeShiftRecord();
            }
            recreatedLivePlayer = mChannelZapper.recreateLivePlayer(mLiveTrackSelector);
            recreatedLivePlayer.addListener(mPlaybackListener);
        }

        if (recreatedLivePlayer != null) {
            synchronized (mCallbacks) {
                for (OnLivePlayerListener cb : mCallbacks)
                    cb.onLivePlayerRecreated(recreatedLivePlayer);
            }
        }
    }

    @Override
    public void refreshTimeShiftRecord() {
        Clog.r("LiveExoPlayer", "refreshTimeShiftRecord");
        if (MOLTvManager.isTimeShiftConfigEnabled()) {
            reserveTimeShiftRecord(2000L);
        } else {
            if (mChannelZapper.isTimeShiftRecording()) {
                Clog.r("LiveExoPlayer", "reserveTimeShiftRecord - stop time shift record");
                mChannelZapper.stopTimeShiftRecord();
            }
        }
    }

    @Override
    void stopPlayback(boolean isLocked) {
        Clog.r("LiveExoPlayer", "stopPlayback");
        mUiHandler.removeCallbacksAndMessages(null);
        mRewindRunnable = null;

        if (isLocked) {
            mChannelZapper.stop(false);
        } else {
            mChannelZapper.stopLivePlayer();
        }
    }

    @Override
    public void standby() {
        Clog.r("LiveExoPlayer", "standby");
        mIsStandby = true;

        mUiHandler.removeCallbacksAndMessages(null);
        mRewindRunnable = null;
        mChannelZapper.stop(true);
    }

    @Override
    public void wakeup() {
        Clog.r("LiveExoPlayer", "wakeup");
        mIsStandby = false;
    }

    @Override
    public void deepStandby() {
        Clog.r("LiveExoPlayer", "deepStandby");
        mUiHandler.removeCallbacksAndMessages(null);
        mRewindRunnable = null;
        // Must be set before the watchdog starts, or the thread could wake, see false and exit
        // while the stop is still running.
        killFlag = true;
        // kills the process if stopping the zapper does not return within 2 seconds
        Thread killWatchdog = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (killFlag) {
                    Log.e("Watchdog", "Self Kill!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };

        killWatchdog.start();
        mChannelZapper.stop(true);
        // Reached only once stop(true) has returned; a watchdog that wakes after this sees false
        // and exits without killing the process.
        killFlag = false;
    }

    @Override
    public boolean isPlaying() {
        return mChannelZapper.isLivePlaying();
    }

    @Override
    public void resume() {
        // resume and pause only change the live player volume; playback keeps running, so pause
        // mutes the stream rather than halting it.
        mChannelZapper.getLivePlayer().setVolume(1f);
    }

    @Override
    public void pause() {
        mChannelZapper.getLivePlayer().setVolume(0f);
    }

    @Override
    public PvrController getPvrController() {
        return mPvrController;
    }

    @Override
    public void onChannelLocked() {
        stopPlayback(true);
    }

    @Override
    public String getStreamInfo(String videoFormat, boolean isDVB) {
        int[] res = getStreamSize();
        int width = res[0];
        int height = res[1];
        if (isDVB) {
            return getStreamInfoStringDvb(width, height, videoFormat, getRatio(width, height), getAudioFormat(), getVideoFormatString(), getBitrate(), mLastServiceInfo);
        } else {
            return getStreamInfoStringPortal(width, height, videoFormat, getRatio(width, height), getAudioFormat(), getVideoFormatString(), getBitrate(), getNetSpeed());
        }
    }

    @Override
    public long getLastPtsDiffTime() {
        // The buffered duration ahead of the playback position, in milliseconds, is what is
        // reported as the PTS difference time.
        return mChannelZapper.getLivePlayer().getTotalBufferedDuration();
    }

    @Override
    public int getStrength() {
        double percent = mChannelZapper.getLiveBufferPercentage();
        if (percent >= 0.5) {
            return 3;
        } else if (percent >= 0.2) {
            return 2;
        } else if (percent >= 0.1) {
            return 1;
        } else
            return 0;
    }

    @Override
    public int getAudioTracksSize() {
        // The extra entry is the auto item that getAudioTracks puts at the front of its list, so
        // both counts agree.
        return mLiveTrackSelector.getTrackItemsSize(C.TRACK_TYPE_AUDIO) + 1/*auto*/;
    }

    @Override
    public int getSubtitlesSize() {
        // The count stays in step with getSubtitles, which puts the auto item first and the off
        // item last.
        return mLiveTrackSelector.getTrackItemsSize(C.TRACK_TYPE_TEXT) + 2/*auto and off*/;
    }

    @Override
    public List<DefaultItem> getAudioTracks(int serverId, ServiceInfo serviceInfo) {
        String stored = null;
        ChannelOptDbInfo optDbInfo = mChannelDbHelper.getChannelOpt(serverId, serviceInfo.getUniqueId());
        if (optDbInfo != null) {
            stored = optDbInfo.getAudioTrack();
        }

        ExoOptionsItem autoItem = ExoOptionsItem.getAutoInstance(mContext, C.TRACK_TYPE_AUDIO);
        List<DefaultItem> audioTracks = getTrackItems(C.TRACK_TYPE_AUDIO);
        if (stored != null) {
            if ("ID_AUTO".equals(stored))
                autoItem.setActivated(true);
        } else {
            autoItem.setActivated(true);
        }

        if (autoItem.isActivated()) {
            for (DefaultItem item : audioTracks) {
                item.setActivated(false);
            }
        }

        Clog.d("LiveExoPlayer", "getAudioTracks - size: " + audioTracks.size() + ", stored: " + stored);
        // The auto item goes in front only after the activation pass, so that pass clears real
        // tracks alone and never the auto item.
        audioTracks.add(0, autoItem);
        populateTrackWithIndex(audioTracks);

        return audioTracks;
    }

    /**
     * Only real tracks are numbered, starting at 1; auto and off keep their own names. For [Auto,
     * eng, fra] the texts become Auto, then track_display_format filled with 1 and eng, then with
     * 2 and fra. Every item is cast to ExoOptionsItem, so the list must hold only that type.
     */
    private void populateTrackWithIndex(List<DefaultItem> audioTracks) {
        int idx = 1;
        for (DefaultItem item : audioTracks) {
            ExoOptionsItem exoItem = (ExoOptionsItem) item;
            String displayName;
            if (!exoItem.isOff() && !exoItem.isAuto()) {
                displayName = mContext.getResources().getString(
                        R.string.track_display_format, idx++, exoItem.getDisplayName());
            } else {
                displayName = exoItem.getDisplayName();
            }
            exoItem.setText(displayName);
        }
    }

    @Override
    public List<DefaultItem> getSubtitles(int serverId, ServiceInfo serviceInfo) {
        String stored = null;
        ChannelOptDbInfo optDbInfo = mChannelDbHelper.getChannelOpt(serverId, (serviceInfo.getUniqueId()));
        if (optDbInfo != null) {
            stored = optDbInfo.getSubtitle();
        }

        String settingsName = getSettingsLanguageName(C.TRACK_TYPE_TEXT);

        ExoOptionsItem autoItem = ExoOptionsItem.getAutoInstance(mContext, C.TRACK_TYPE_TEXT);
        ExoOptionsItem offItem = ExoOptionsItem.getOffInstance(mContext, C.TRACK_TYPE_TEXT);
        List<DefaultItem> subtitles = getTrackItems(C.TRACK_TYPE_TEXT);
        Clog.d("LiveExoPlayer", "getSubtitles - size: " + subtitles.size() + ", stored: " + stored + ", settings: " + settingsName);

        if (stored != null) {
            if ("ID_AUTO".equals(stored))
                autoItem.setActivated(true);
            else if ("ID_OFF".equals(stored))
                offItem.setActivated(true);
        } else {
            if (settingsName != null) {
                autoItem.setActivated(true);
            } else
                offItem.setActivated(true);
        }

        // Only when the closed caption setting is on and off was chosen does the loop below look
        // for an active CC track to switch the display to auto.
        if (MOLTvManager.getInstance().isCcConfigEnabled() && offItem.isActivated()) {
            for (DefaultItem item : subtitles) {  // an activated cc track switches the selection from off to auto
                if (item.isActivated()) {
                    ExoOptionsItem trackItem = (ExoOptionsItem) item;
                    if (trackItem.isCc()) {
                        offItem.setActivated(false);
                        autoItem.setActivated(true);
                        break;
                    }
                }
            }
        }

        // When auto or off is the active entry, every real track is shown as inactive, so exactly
        // one kind of entry appears selected.
        if (autoItem.isActivated() || offItem.isActivated()) {
            for (DefaultItem item : subtitles) {
                item.setActivated(false);
            }
        }

        // Auto is placed first and off last, matching the two extra entries that getSubtitlesSize
        // counts.
        subtitles.add(0, autoItem);
        subtitles.add(offItem);

        populateTrackWithIndex(subtitles);

        return subtitles;
    }

    @Override
    public boolean setAudioTrack(DefaultItem targetAudio, ServiceInfo serviceInfo, int serverId) {
        return setTrack(serverId, (ExoOptionsItem) targetAudio, serviceInfo);
    }

    @Override
    public boolean setSubtitle(DefaultItem targetSubtitle, ServiceInfo serviceInfo, int serverId) {
        boolean ret = false;
        ExoOptionsItem exoOptionsItem = (ExoOptionsItem) targetSubtitle;
        boolean isCc = exoOptionsItem.isCc();
        if (MOLTvManager.getInstance().isCcConfigEnabled() != isCc)
            MOLTvManager.getInstance().setCcConfigEnable(isCc);

        Clog.r("LiveExoPlayer", "setSubtitle - cc on: " + MOLTvManager.getInstance().isCcConfigEnabled());
        ret = setTrack(serverId, exoOptionsItem, serviceInfo);
        return ret;
    }

    private List<DefaultItem> getTrackItems(int trackType) {
        // Items are built from the zapper's current track selections, so their activation reflects
        // what the player is actually rendering now.
        return mLiveTrackSelector.getTrackItems(trackType, mChannelZapper.getCurrentTrackSelections());
    }

    /**
     * setTrack
     * - set trackItem which user selected
     * - save trackItem which user selected
     * <p>
     * if the selected trackItem is auto, translate it by settings language.
     * the selected one is always saved, not the translated one
     */
    private boolean setTrack(int serverId, ExoOptionsItem selected, ServiceInfo serviceInfo) {
        boolean ret = false;
        String settingsName = getSettingsLanguageName(selected.getRendererType());
        ExoOptionsItem translated = selected;
        // Auto is turned into the first real track whose language matches the setting. For audio
        // with no match, translated stays null: nothing is applied and the result is still true.
        // For subtitles with no match or no setting, the off item is applied instead.
        if (selected.isAuto()) {
            if (settingsName != null) {
                translated = getExoOptionsItemByLanguage(settingsName, getTrackItems(selected.getRendererType()));
            }
            if (selected.isSubtitle() && translated == null) {
                Clog.d("LiveExoPlayer", "setTrack - force set off item");
                // select the off item if no track matches the settings language.
                translated = ExoOptionsItem.getOffInstance(mContext, selected.getRendererType());
            }
        }
        if (translated != null) {
            ret = mLiveTrackSelector.setTrackItem(translated);
        } else {
            // With nothing to apply, the call counts as a success, so auto audio with no matching
            // language still reports true.
            ret = true;
        }

        Clog.d("LiveExoPlayer", "setTrack - selected item: " + selected +
                ", translated item: " + translated +
                ", settingsName: " + settingsName +
                ", serviceInfo id: " + serviceInfo.getUniqueId() +
                ", ret: " + ret);
        // The choice is saved whether or not the selector accepted it, so a failed apply still
        // changes what restoreTracks uses later.
        saveTrack(serverId, serviceInfo, selected);

        return ret;
    }

    private void saveTrack(int serverId, ServiceInfo serviceInfo, ExoOptionsItem selected) {
        // Text tracks are saved as the subtitle option; every other renderer type is saved as the
        // audio option, both keyed by server and channel unique id.
        boolean ok;
        if (selected.getRendererType() == C.TRACK_TYPE_TEXT)
            ok = mChannelDbHelper.setOptSubtitle(serverId, serviceInfo.getUniqueId(), selected.getId());
        else
            ok = mChannelDbHelper.setOptAudioTrack(serverId, serviceInfo.getUniqueId(), selected.getId());
        Clog.d("LiveExoPlayer", "saveTrack - " + selected + " - saved: " + ok);
    }

    public void restoreTracks(int serverId) {
        // Audio is restored before subtitles; mPlaybackListener calls this on each track change
        // while playing at normal speed.
        restoreAudioTrack(serverId);
        restoreSubtitleTrack(serverId);
    }

    private String getSettingsLanguageName(int trackType) {
        String[] languages = mContext.getResources().getStringArray(R.array.language_set);
        // config keys of the subtitle and audio language settings
        int trackTypeExtra = trackType == C.TRACK_TYPE_TEXT ? 43 : 41;
        // The config value is an index into the language_set array; a negative or out-of-range
        // index returns null, which callers take to mean no language preference.
        int idx = MOLTvManager.getInstance().getConfig(trackTypeExtra);
        String settings = null;
        if (idx >= 0 && idx < languages.length)
            settings = languages[idx];

        return settings;
    }

    private String getStoredTrackId(int serverId, int trackType) {
        // Reads from mLastServiceInfo, so a channel must have been started before this is called.
        ChannelOptDbInfo optDbInfo = mChannelDbHelper.getChannelOpt(serverId, mLastServiceInfo.getUniqueId());
        return optDbInfo != null ? trackType == C.TRACK_TYPE_TEXT ?
                optDbInfo.getSubtitle() : optDbInfo.getAudioTrack() : null;
    }

    private void restoreAudioTrack(int serverId) {
        // A saved "ID_AUTO", or nothing saved, selects by the setting language; any other saved
        // value selects by exact id. With no match, including a null setting
        // (equalsIgnoreCase(null) is false for every track), nothing is applied and the player's
        // current choice stays.
        ExoOptionsItem set = null;
        List<DefaultItem> tracks = getTrackItems(C.TRACK_TYPE_AUDIO);
        String stored = getStoredTrackId(serverId, C.TRACK_TYPE_AUDIO);
        String settings = getSettingsLanguageName(C.TRACK_TYPE_AUDIO);
        Clog.r("LiveExoPlayer", "restoreAudioTrack - stored: " + stored + ", settings: " + settings);
        if (stored != null) {
            if ("ID_AUTO".equals(stored)) {
                set = getExoOptionsItemByLanguage(settings, tracks);
            } else {
                set = getExoOptionsItemById(stored, tracks);
            }
        } else {
            set = getExoOptionsItemByLanguage(settings, tracks);
        }

        if (set != null) {
            boolean ret = mLiveTrackSelector.setTrackItem(set);
            Clog.r("LiveExoPlayer", "restoreAudioTrack - set track: " + set.getDisplayName() + ", ret: " + ret);
        } else {
            Clog.r("LiveExoPlayer", "restoreAudioTrack - couldn't found matched track. do noting");
        }
    }

    private void restoreSubtitleTrack(int serverId) {
        // Tried in order: a saved "ID_OFF" gives off; a saved "ID_AUTO" gives the setting
        // language's track when a setting exists; another saved value gives the track with that
        // id; with nothing saved, the setting language's track. If that finds nothing and closed
        // captions are enabled, the first CC track is used, and off is the final fallback, so a
        // subtitle item is always applied.
        ExoOptionsItem set = null;
        List<DefaultItem> tracks = getTrackItems(C.TRACK_TYPE_TEXT);
        String stored = getStoredTrackId(serverId, C.TRACK_TYPE_TEXT);
        String settings = getSettingsLanguageName(C.TRACK_TYPE_TEXT);
        if (stored != null) {
            if ("ID_OFF".equals(stored))
                set = ExoOptionsItem.getOffInstance(mContext, C.TRACK_TYPE_TEXT);
            else if ("ID_AUTO".equals(stored)) {
                if (settings != null)
                    set = getExoOptionsItemByLanguage(settings, tracks);
            } else {
                set = getExoOptionsItemById(stored, tracks);
            }
        } else if (settings != null){
            set = getExoOptionsItemByLanguage(settings, tracks);
        }

        // This step runs only when the choices above found nothing, so a CC track never overrides
        // a saved or language-matched subtitle.
        if (set == null && MOLTvManager.getInstance().isCcConfigEnabled()) {
            for (DefaultItem item : tracks) {
                ExoOptionsItem exoOptionsItem = (ExoOptionsItem) item;
                if (exoOptionsItem.isCc()) {
                    set = exoOptionsItem;
                    break;
                }
            }
        }

        if (set == null) {
            set = ExoOptionsItem.getOffInstance(mContext, C.TRACK_TYPE_TEXT);
        }

        boolean ret = mLiveTrackSelector.setTrackItem(set);
        Clog.r("LiveExoPlayer", "restoreSubtitleTrack - stored: " + stored + ", settings: " + settings +
                ", is cc on: " + MOLTvManager.getInstance().isCcConfigEnabled() +
                ", set track: " + set.getDisplayName() + ", ret: " + ret);
    }

    public void enableVideoTrack(boolean enable) {
        // Toggles the video renderer through the shared track selector; audio and subtitle choices
        // stay as they are.
        mLiveTrackSelector.setTrackEnabled(C.TRACK_TYPE_VIDEO, enable);
    }

    private ExoOptionsItem getExoOptionsItemByLanguage(String language, List<DefaultItem> data) {
        // Returns the first track whose language matches, ignoring case, or null; a null language
        // never matches.
        for (int i = 0; i < data.size(); i++) {
            if (((ExoOptionsItem) data.get(i)).getLanguage().equalsIgnoreCase(language)) {
                return (ExoOptionsItem) data.get(i);
            }
        }

        return null;
    }

    private ExoOptionsItem getExoOptionsItemById(String id, List<DefaultItem> data) {
        // Matches the saved id exactly; id must be non-null because equals is called on it.
        for (int i = 0; i < data.size(); i++) {
            if (id.equals(((ExoOptionsItem) data.get(i)).getId())) {
                return (ExoOptionsItem) data.get(i);
            }
        }

        return null;
    }

    @Override
    public int[] getStreamSize() {
        Format format = mChannelZapper.getLivePlayer().getVideoFormat();

        int width = format != null ? format.width : 0;
        int height = format != null ? format.height : 0;
        if (width <= 0 || height <= 0) {
            AmlogicDisplayManager.VideoDecoderStatus videoDecoderStatus = new AmlogicDisplayManager().getVideoDecoderStatus();
            width = videoDecoderStatus.frameWidth;
            height = videoDecoderStatus.frameHeight;
        }

        return new int[]{width, height};
    }

    @Override
    public void runSportsMode() {
        mChannelZapper.runSportsMode();
    }

    @Override
    public void stopSportsMode() {
        mChannelZapper.stopSportsMode();
    }

    @Override
    public void directPlayWhenReady(boolean bPlayWhenReady) {
        mChannelZapper.getLivePlayer().setPlayWhenReady(bPlayWhenReady);
    }

    private String getRatio(int width, int height) {
        // Examples: 1920x1080 gives 1.777..., truncated to 1.77, so "16*9"; 720x576 gives 1.25, so
        // "4*3"; 2560x1080 gives 2.37, so "2.37 : 1". Any size that is zero or negative gives an
        // empty string.
        if (width > 0 && height > 0) {
            // ratio truncated to two decimals
            double ratio = Math.floor((double) width / height * 100.0) / 100.0;
            if (ratio == 1.25) {
                return "4*3";
            }
            if (ratio == 1.77) {
                return "16*9";
            }
            return ratio + " : 1";
        }
        return "";
    }

    private Player.EventListener mPlaybackListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            if (mChannelZapper.getPlaybackSpeed() == 1f) {
                restoreTracks(ConnectionsManager.getInstance().getDbId());
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        // Turns the new speed into a trick mode and reports it with the speed in percent: 1.0 is
        // normal with 100, 2.0 is forward with 200, 0 is pause with 0 and 0.6 is slow with 60.
        // While a rewind runs nothing is reported, because setTrickMode already sent the negative
        // rewind speed.
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Clog.r("LiveExoPlayer", "onPlaybackParametersChanged - speed : " + playbackParameters.speed);

            boolean manualOnIsPlayingChanged = true;

            if (mRewindRunnable != null) {
                // no pvr callback while rewinding
                manualOnIsPlayingChanged = false;
            } else if (playbackParameters.speed == 1f) {
                mPvrController.mTrickMode = TTrickMode.TRICKMODE_Normal;
            } else if (playbackParameters.speed > 1f) {
                mPvrController.mTrickMode = TTrickMode.TRICKMODE_Forward;
            } else if (playbackParameters.speed == 0f) {
                mPvrController.mTrickMode = TTrickMode.TRICKMODE_Pause;
            } else if (playbackParameters.speed < 1f && playbackParameters.speed > 0f) {
                // changePlaybackSpeed picks slow speed when the player is not playing, so
                // play-when-ready is forced on here to make slow motion actually run.
                mChannelZapper.getLivePlayer().setPlayWhenReady(true);
                mPvrController.mTrickMode = TTrickMode.TRICKMODE_Slow;
            }

            if (manualOnIsPlayingChanged) {
                mPvrController.mOnPvrCallback.onPlaybackSpeedChanged(
                        mPvrController.mTrickMode, mPvrController.mPlayMode, (int) (playbackParameters.speed * 100f), 0);
            }
        }

        @Override
        public void onSeekProcessed() {
            Clog.r("LiveExoPlayer", "onSeekProcessed");
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Clog.r("LiveExoPlayer", "onIsPlayingChanged - " + isPlaying);
            if (isPlaying) {
                mIsChannelStarted = true;
                mUiHandler.removeCallbacks(mRewindRunnable);
                mRewindRunnable = null;

                synchronized (mCallbacks) {
                    for (OnLivePlayerListener cb : mCallbacks)
                        cb.onStreamStarted(getPlayerType());
                }
            }

            mUiHandler.removeCallbacks(mPlayingChangedRunnable);
            mPlayingChangedRunnable = new PlayingChangedRunnable(isPlaying);
            mUiHandler.post(mPlayingChangedRunnable);
        }

        PlayingChangedRunnable mPlayingChangedRunnable;

        // Runs later on the main thread and reads the speed at that time. Only at speed 1 or 0
        // does it report normal or pause from the playing flag; for example, not playing at speed
        // 1 reports pause with 100. Other speeds are left to onPlaybackParametersChanged.
        class PlayingChangedRunnable implements Runnable {
            boolean isPlaying;

            PlayingChangedRunnable(boolean isPlaying) {
                this.isPlaying = isPlaying;
            }

            @Override
            public void run() {
                float speed = mChannelZapper.getPlaybackSpeed();
                if (speed == 1f || speed == 0f) {
                    if (isPlaying) {
                        mPvrController.mTrickMode = TTrickMode.TRICKMODE_Normal;
                    } else {
                        mPvrController.mTrickMode = TTrickMode.TRICKMODE_Pause;
                    }
                    mPvrController.mOnPvrCallback.onPlaybackSpeedChanged(
                            mPvrController.mTrickMode, mPvrController.mPlayMode, (int) (speed * 100f), 0);
                }
            }
        }
    };

    private StorageEventListener mStorageEventListener = new StorageEventListener() {
        @Override
        public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
            super.onVolumeStateChanged(vol, oldState, newState);

            if (oldState == VolumeInfo.STATE_MOUNTED && newState != VolumeInfo.STATE_MOUNTED) {
                handleUsbUnmounted(vol.path);
            }else if(oldState != VolumeInfo.STATE_MOUNTED && newState == VolumeInfo.STATE_MOUNTED) {
                reserveTimeShiftRecord(2000L);
            }

            Clog.d("LiveExoPlayer", "onVolumeStateChanged - path:" + vol.path + ", " +
                    VolumeInfo.getEnvironmentForState(oldState) + " to " +
                    VolumeInfo.getEnvironmentForState(newState));
        }
    };

    private ChannelZapper.OnZapperListener mOnZapperListener = new ChannelZapper.OnZapperListener() {

        @Override
        public void onPlayVodChannel(Uri uri) {
            synchronized (mCallbacks) {
                for (OnLivePlayerListener cb : mCallbacks) {
                    cb.onNotifyVodChannel(getPlayerType(), 0, uri.toString());
                }
            }
        }

        @Override
        public void onAudioOnlySource() {
            Clog.r("LiveExoPlayer", "onAudioOnlySource");
            for (OnLivePlayerListener cb : mCallbacks) {
                cb.onAudioSourceOnly();
            }
        }

        @Override
        public void onChannelChanged() {
            Clog.r("LiveExoPlayer", "onChannelChanged");
            // Each channel change schedules a time shift start 5000 ms later, replacing any
            // pending one, before listeners are told of the change.
            reserveTimeShiftRecord(5000L);
            for (OnLivePlayerListener cb : mCallbacks) {
                cb.onChannelChanged();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            Clog.d("LiveExoPlayer", "onRenderedFirstFrame");
            for (OnLivePlayerListener cb : mCallbacks) {
                cb.onRenderedFirstFrame();
            }
        }
    };


    @Override
    public boolean restoreLivePlayer() {
        Clog.r("LiveExoPlayer", "restoreLivePlayer");

        if (isLiveChannelRecording() || mChannelZapper.isTimeShiftRecording())
            return mChannelZapper.connectRunningDataPlayer(mContext, false);

        return false;
    }

    public boolean isPlaybackControlAvailable() {
        // Playback controls depend on the zapper's data player being ready, not on the live
        // player.
        return mChannelZapper.isDataPlayerReady();
    }

    public SimpleExoPlayer getLiveExoPlayer() {
        return mChannelZapper.getLivePlayer();
    }

    /**
     * All five conditions must hold: time shift enabled in settings, a TV service per isTv(), no
     * foreground recording, no time shift already running and a ready data player. Both the
     * scheduling call and the scheduled run check it, because the state can change during the
     * delay.
     */
    private boolean isTimeShiftRecordingAvailable() {
        boolean isLiveChannelRecording = mChannelZapper.isCurrentChannelRecording();
        boolean isTimeShiftRecording = mChannelZapper.isTimeShiftRecording();
        boolean isDataPlayerReady = mChannelZapper.isDataPlayerReady();
        Clog.d("LiveExoPlayer", "isTimeShiftRecordingAvailable - isLiveChannelRecording:" + isLiveChannelRecording
                + ", isTimeShiftRecording: " + isTimeShiftRecording + ", isDataPlayerReady: " + isDataPlayerReady);

        return MOLTvManager.isTimeShiftConfigEnabled()
                && isTv()
                && !isLiveChannelRecording
                && !isTimeShiftRecording
                && isDataPlayerReady;
    }

    private String getTimeShiftRecordingFilePath() {
        // The saved time shift path wins, then the temporary one; the path must equal the path of
        // a volume that is mounted now. For a match it returns <path>/Android/data/<package
        // dir>/timeshift/temp_timeShift after creating the directory, and null when no path is
        // set, no mounted volume matches or the directory cannot be made.
        String path = PrefManager.getInstance().getString("pref_local_timeshift_path", null);

        if (path == null || path.isEmpty()) {
            path = PrefManager.getInstance().getString("pref_temp_local_timeshift_path", null);
        }

        if (path == null || path.isEmpty()) {
            Clog.r("LiveExoPlayer", "getTimeShiftRecordingFilePath - storage not ready");
            return null;
        }

        for (VolumeInfo volume : mStorageManager.getVolumes()) {
            if (volume.getPath() == null) {
                continue;
            }

            String volumePath = volume.getPath().getPath();
            if (volumePath.equals(path) && volume.getState() == VolumeInfo.STATE_MOUNTED) {
                File timeshiftDir = new File(path + "/Android/data/tv.solvinia.mytvonline.real//timeshift/");
                boolean directoryCreated = timeshiftDir.exists();
                if (!directoryCreated) {
                    // getExternalFilesDirs makes the platform create this app's directories on
                    // each volume, giving the single-level mkdir below an existing parent.
                    mContext.getExternalFilesDirs("timeshift/");
                    directoryCreated = timeshiftDir.mkdir();
                    Clog.r("LiveExoPlayer", "getTimeShiftRecordingFilePath - " +
                            "directoryCreated : " + directoryCreated);
                }

                if (directoryCreated) {
                    // Read, write and execute are granted to all users, not only the owner, on the
                    // time shift directory.
                    timeshiftDir.setWritable(true, false);
                    timeshiftDir.setReadable(true, false);
                    timeshiftDir.setExecutable(true, false);

                    return timeshiftDir.getPath() + "/temp_timeShift";
                } else {
                    Clog.r("LiveExoPlayer", "getTimeShiftRecordingFilePath - directory not exist");
                }
            }
        }
        Clog.r("LiveExoPlayer", "getTimeShiftRecordingFilePath - storage not ready");
        return null;
    }


    @Override
    public double getFrameRate() {
        return mChannelZapper.getFrameRate();
    }

    /**
     * Picks a file name under <storagePath>/Android/data/tv.solvinia.mytvonline.real/Recordings
     * that no existing recording uses, and only builds the File object without creating it.
     * Returns null when the Recordings directory can neither be found nor created.
     */
    private static File getEmptyRecordingFile(Context context, String storagePath, String eventName) {
        String rootPath = storagePath + "/Android/data/tv.solvinia.mytvonline.real/";
        Clog.r("LiveExoPlayer", "getEmptyRecordingFile - recordRootPath : " + storagePath +
                ", directoryPath : " + rootPath + ", channelName : " + eventName);

        File recordingsDir = new File(rootPath, "Recordings");
        boolean directoryCreated = recordingsDir.exists();
        if (!directoryCreated) {
            context.getExternalFilesDirs("Recordings");
            directoryCreated = recordingsDir.mkdir();
            Clog.r("LiveExoPlayer", "getEmptyRecordingFile - directoryCreated : " + directoryCreated);
        }

        if (!directoryCreated) {
            Clog.r("LiveExoPlayer", "getEmptyRecordingFile - invalid directory");
            return null;
        }

        // Characters that are not allowed in file names become underscores; for example "Match:
        // A/B" becomes "Match_ A_B".
        String indexName = eventName.replaceAll("[\\\\/:*?\"<>|]", "_");
        File[] files = recordingsDir.listFiles();

        if (files != null && files.length > 0) {
            String finalIndexName = indexName;
            // Only the exact base name and names starting with base_ count. Sorting by length
            // first keeps numeric order for suffixes of different lengths: Show, Show_1, Show_2,
            // ..., Show_10.
            List<String> existsFiles = Arrays.stream(files)
                    .filter(file -> (file.getName().equals(finalIndexName))
                            || (file.getName().startsWith(finalIndexName + "_")))
                    .map(File::getName)
                    .sorted(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()))
                    .collect(Collectors.toList());

            int suffedIndex = 0;

            int i = 0;
            // Position i expects suffix i, with the bare name as 0, and the first mismatch is the
            // free slot. With Show, Show_1 and Show_3, the loop breaks at i = 2, so Show_2 is
            // used. With only Show_1, it breaks at i = 0 and the bare name Show is used.
            for (; i < existsFiles.size(); i++) {
                // Removing the base name and then the underscore leaves the number: "Show_12"
                // becomes "_12", then 12.
                String suffedName = existsFiles.get(i).replace(indexName, "");
                int suffed;
                if (!suffedName.isEmpty()) {
                    try {
                        suffed = Integer.valueOf(suffedName.replace("_", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // unparsable suffix: skip this file without counting it
                        continue;
                    }
                } else {
                    suffed = 0;
                }

                if (i != suffed) {
                    break;
                }

                suffedIndex++;
            }

            // all files checked without a gap: use the count of matched suffixes
            if (i == existsFiles.size()) i = suffedIndex;

            // A zero index keeps the bare base name; any other index adds _N.
            if (i > 0) indexName = indexName + "_" + i;
        }

        // create a file object with template name
        return new File(recordingsDir.getPath(), indexName);
    }


    private void reserveTimeShiftRecord(long delay) {
        // Without a source argument the live player is used as the position source.
        reserveTimeShiftRecord(1, delay);
    }

    private void reserveTimeShiftRecord(int liveSourceFrom, long delay) {
        // Checked now so nothing is queued when time shift cannot run; the runnable checks again
        // when it fires.
        boolean isAvailable = isTimeShiftRecordingAvailable();
        Clog.r("LiveExoPlayer", "reserveTimeShiftRecord" +
                " - from: " + liveSourceFrom +
                ", delay: " + delay +
                ", isTimeShiftRecordingAvailable: " + isAvailable);

        if (isAvailable) {
            // replace any pending time shift record request
            mUiHandler.removeCallbacks(mTimeShiftRecordRunnable);
            // One shared runnable is reused, so the last request decides both the source and the
            // delay.
            mTimeShiftRecordRunnable.liveSourceFrom = liveSourceFrom;
            mUiHandler.postDelayed(mTimeShiftRecordRunnable, delay);
        }
    }

    private class TimeShiftRecordRunnable implements Runnable {
        // 1: live player, 2: data player
        public int liveSourceFrom;

        @Override
        public void run() {
            // When it fires, the availability and storage path are checked again; the start
            // position comes from the source. Source 1 uses the live player position. Source 2
            // uses the live position while it is under 2000 ms and the data player position
            // otherwise; for example live 10000 ms with data 8000 ms gives 8000. Any other source
            // is logged and nothing starts.
            if (LiveExoPlayer.this.isTimeShiftRecordingAvailable()) {
                String fileName = getTimeShiftRecordingFilePath();
                Clog.r("LiveExoPlayer", "TimeShiftRecordRunnable - time shift recording path : " + fileName);

                if (fileName != null) {
                    long ffPos = 0;
                    if (liveSourceFrom == 1) {
                        ffPos = mChannelZapper.getLivePlayer().getCurrentPosition();
                    } else if (liveSourceFrom == 2) {
                        ffPos = mChannelZapper.getLivePlayer().getCurrentPosition() < 2000L ?
                                mChannelZapper.getLivePlayer().getCurrentPosition() : mChannelZapper.getDataPlayer().getCurrentPosition();
                    } else {
                        Clog.r("LiveExoPlayer", "Can't start timeshift - LiveSourceFrom : " + liveSourceFrom);
                        return;
                    }

                    mChannelZapper.startTimeShiftRecord(fileName, false, ffPos);
                } else {
                    Clog.r("LiveExoPlayer", "TimeShiftRecordRunnable - invalid time shift recording path");
                }
            }
        }
    }

    private TimeShiftRecordRunnable mTimeShiftRecordRunnable = new TimeShiftRecordRunnable();

    private class RewindRunnable implements Runnable {
        /**
         * Each step jumps back rewindSec seconds from the current time shift time and posts itself
         * again after one second. Once the target reaches zero or less, it sets playback status 0
         * and clears itself. For example, at 30 s with a step of 4 the seek goes to 26000 ms.
         */
        final int rewindSec;

        RewindRunnable(int rewindSec) {
            this.rewindSec = rewindSec;
        }

        @Override
        public void run() {
            long pos = (mPvrController.mTimeShiftPlaybackTime.getCurrentTimeSec() - this.rewindSec) * 1000;

            mChannelZapper.setPlaybackPosition(mContext, pos, false);
            if (pos > 0) {
                // The handler reposts whatever mRewindRunnable holds, after removing any pending
                // copy, so a faster rewind set by setTrickMode in the meantime takes over.
                mUiHandler.removeCallbacks(mRewindRunnable);
                mUiHandler.postDelayed(mRewindRunnable, 1000);
            } else {
                mChannelZapper.setPlaybackStatus(0);
                mRewindRunnable = null;
            }
        }
    }

    private class PvrControllerImpl extends PvrController {
        /**
         * Play mode is set by the recording listener: rec playing, temp playing or none.
         */
        private int mPlayMode = 0;
        // trick modes: 0 play, 1 fast forward, 2 rewind, 3 slow, 4 pause
        private int mTrickMode = 0;
        /**
         * Non-null from a successful record start until onRecordingStopped for a foreground or
         * background recording; setRecordDuration, status queries and the listener read it.
         */
        private RecordingStatus mRecordingStatus;
        /**
         * The last time update posted, kept so a newer status update can cancel it before it runs.
         */
        private TimeShiftTimeUpdateRunnable mTimeShiftTimeUpdatedRunnable;

        @Override
        public int startRecord(Context context, String storagePath, boolean hasTimeshift, boolean isLocked) {
            if (mIsChannelStarted) {
                RecordingStartData data = getRecordingStartData(storagePath);
                return startRecordInternal(context, data, isLocked, -1);
            } else {
                Clog.r("LiveExoPlayer", "startRecord - live does not playing");
                return -1;
            }
        }

        @Override
        public int startAlarmRecord(Context context, String storagePath, AlarmItem alarmItem, ServiceInfo serviceInfo, int safeMargin) {
            RecordingStartData data = getAlarmRecordingStartData(storagePath, alarmItem, serviceInfo, safeMargin);

            boolean isLocked = serviceInfo.isLock() || serviceInfo.isAdult();
            int result = startRecordInternal(context, data, isLocked, alarmItem.getAlarm().getNumber());
            Clog.r("LiveExoPlayer", "startAlarmRecord ret:" + result + ", alarmItem: " + alarmItem);
            return result;
        }

        @Override
        public int startAlarmRecordBg(Context context, String storagePath, AlarmItem alarmItem, ServiceInfo serviceInfo, int safeMargin, String url) {
            Clog.d("LiveExoPlayer", "startAlarmRecordBg url:" + url + ", alarmItem: " + alarmItem);
            RecordingStartData data = getAlarmRecordingStartData(storagePath, alarmItem, serviceInfo, safeMargin);

            boolean isLocked = serviceInfo.isLock() || serviceInfo.isAdult();
            int result = startBgRecordInternal(context, data, isLocked, url, alarmItem.getAlarm().getNumber());
            Clog.r("LiveExoPlayer", "startAlarmRecordBg ret:" + result + ", alarmItem: " + alarmItem);
            return result;
        }

        @Override
        public void stopRecord(int engineId) {
            Clog.r("LiveExoPlayer", "stopRecord - engineId " + engineId);
            mChannelZapper.stopRecord();
            LiveHistoryChannel.Manager.sync();
        }

        @Override
        public void gotoLivePosition() {
            Clog.r("LiveExoPlayer", "gotoLivePosition");
            setPlaybackPositionToLive();
        }

        @Override
        public void setPlaybackStatus(int playbackStatus) {
            int changed = mChannelZapper.setPlaybackStatus(playbackStatus);
            Clog.r("LiveExoPlayer", "setPlaybackStatus" +
                    " - status : " + PlaybackStatus.statusToString(playbackStatus) +
                    ", changedStatus : " + PlaybackStatus.statusToString(changed));

            if (changed == 0) {
                mTrickMode = TTrickMode.TRICKMODE_Normal;
            } else {
                mTrickMode = TTrickMode.TRICKMODE_Pause;
            }
        }

        @Override
        public void setTrickMode(int trickMode) {
            Clog.d("LiveExoPlayer", "setTrickMode - trickMode : " + PlaybackStatus.trickModeToString(trickMode) +
            ", thread : " + Thread.currentThread());

            switch (trickMode){
                case TTrickMode.TRICKMODE_Rewind: {
                    // The zapper goes to status 1 before the step is chosen, and a press that ends
                    // the rewind sets it back to 0.
                    mChannelZapper.setPlaybackStatus(1);
                    int rewindSec = 0;
                    if (mRewindRunnable != null) {
                        mUiHandler.removeCallbacks(mRewindRunnable);
                        if (mRewindRunnable.rewindSec < 8) {
                            rewindSec = mRewindRunnable.rewindSec * 2;
                        }
                    } else {
                        rewindSec = 2;
                    }

                    if (rewindSec > 0) {
                        mRewindRunnable = new RewindRunnable(rewindSec);
                        mUiHandler.post(mRewindRunnable);
                        mPvrController.mTrickMode = TTrickMode.TRICKMODE_Rewind;
                        mPvrController.mOnPvrCallback.onPlaybackSpeedChanged(mPvrController.mTrickMode, mPvrController.mPlayMode, -(mRewindRunnable.rewindSec * 100), 0);
                    } else {
                        // back to normal speed
                        mChannelZapper.setPlaybackStatus(0);
                    }
                    break;
                }
                case TTrickMode.TRICKMODE_Forward:
                case TTrickMode.TRICKMODE_Slow:
                    if (mRewindRunnable == null) {
                        changePlaybackSpeed();
                    } else {
                        mChannelZapper.setPlaybackStatus(0);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setPlaybackPositionToLive() {
            Clog.r("LiveExoPlayer", "setPlaybackPositionToLive");
            stopFastSeek();
            mChannelZapper.setPlaybackPositionToLive(mContext, true);
        }

        @Override
        public void setPlaybackPosition(int timeSec, int timePercent) {
            Clog.d("LiveExoPlayer", "setPlaybackPosition - positionSec : " + timeSec);
            stopFastSeek();
            mChannelZapper.setPlaybackPosition(mContext, timeSec * 1000, true);
        }

        /**
         * Ends a running rewind with status 0 and puts the speed back to 1, so a seek always plays
         * on at normal speed.
         */
        private void stopFastSeek() {
            if (mRewindRunnable != null) {
                Clog.d("LiveExoPlayer", "stopFastSeek - force stop rewind");
                mUiHandler.removeCallbacks(mRewindRunnable);
                mRewindRunnable = null;
                mChannelZapper.setPlaybackStatus(0);
            }
            if (mChannelZapper.getPlaybackSpeed() != 1f) {
                Clog.d("LiveExoPlayer", "stopFastSeek - force change speed 1");
                mChannelZapper.setPlaybackSpeed(1f);
            }
        }

        @Override
        public int setRecordDuration(int engineId, int alarmId, int nSeconds) {
            Clog.r("LiveExoPlayer", "setRecordDuration" +
                    " - engineId : " + engineId +
                    ", alarmId : " + alarmId +
                    ", duration : " + nSeconds);
            if (mRecordingStatus != null) {
                mRecordingStatus.recDuration = nSeconds;
                int res = MOLTvManager.getInstance().appPvrSetRecordDuration(engineId, alarmId, nSeconds);
                if (res != 0)
                    Clog.r("LiveExoPlayer", "setRecordDuration - notify stack error: " + res);
                return 0;
            }
            return 2;
        }

        @Override
        public boolean isTimeShiftReady() {
            // Time shift playback is possible over a foreground recording of this channel or over
            // a running time shift recording.
            return isLiveChannelRecording() || mChannelZapper.isTimeShiftRecording();
        }

        @Override
        public boolean isRecording() {
            return mChannelZapper.isRecording();
        }

        @Override
        public int getTrickMode() {
            return mTrickMode;
        }

        private int startBgRecordInternal(Context context, RecordingStartData data, boolean isLocked, String url, int alarmId) {
            // Returns 0 on success and 1 on failure; an empty URL throws instead. Pending time
            // shift starts are cancelled, and any running time shift recording is stopped and its
            // data player reconnected before the background recording starts. An IOException from
            // the zapper leaves the result at 1.
            int result = 1;
            if (url == null || url.isEmpty()) {
                throw new IllegalArgumentException("startBgRecordInternal - invalid url");
            }
            mUiHandler.removeCallbacks(mTimeShiftRecordRunnable);
            File file = getEmptyRecordingFile(context, data.recordRootPath, data.eventName);
            if (file != null) {
                if (mChannelZapper.isTimeShiftRecording()) {
                    mChannelZapper.stopTimeShiftRecord();
                    mChannelZapper.connectRunningDataPlayer(mContext, true);
                }
                boolean ret = false;
                try {
                    ret = mChannelZapper.startBgRecording(url, file.getPath(), data.serviceInfo.getUniqueId(), isLocked, data.serviceInfo.getName());
                    if (ret) {
                        result = 0;
                        mRecordingStatus = new RecordingStatus(
                                0,
                                data.startTimeMs,
                                file.getName(),
                                data.serviceInfo.getName(),
                                data.serviceInfo.getNumber(),
                                data.serviceInfo.getServiceIndex(),
                                data.durationSec,
                                1,
                                data.serviceInfo.getUniqueId());
                    }
                } catch (IOException e) {
                    Clog.e("LiveExoPlayer", "ChannelZapper startBgRecording throws IOException");
                    e.printStackTrace();
                }
                Clog.r("LiveExoPlayer", "startBgRecordInternal - startRecord - ret : " + result +
                        ", mRecordingStatus: " + mRecordingStatus);
            }
            if (result == 0) {
                Clog.r("LiveExoPlayer", "startBgRecordInternal - notify stack - alarmId: " + alarmId);
                // The stack hears of a recording only after the zapper has started it.
                MOLTvManager.getInstance().appPvrStartRecord_ExtRecord(data.durationSec, data.eventName, alarmId);
            }
            return result;
        }

        private int startRecordInternal(Context context, RecordingStartData data, boolean isLocked, int alarmId) {
            // Same steps as the background version but records the current stream; returns 1 when
            // no file can be chosen or the zapper refuses, 0 on success.
            int result = 1;

            mUiHandler.removeCallbacks(mTimeShiftRecordRunnable);

            File file = getEmptyRecordingFile(context, data.recordRootPath, data.eventName);

            if (file != null) {
                boolean ret = mChannelZapper.startRecord(file.getPath(), data.serviceInfo.getUniqueId(), isLocked, data.serviceInfo.getName());
                if (ret) {
                    result = 0;
                    // The status uses engine id 0, the only id getRecStatus accepts without a log
                    // entry.
                    mRecordingStatus = new RecordingStatus(
                            0,
                            data.startTimeMs,
                            file.getName(),
                            data.serviceInfo.getName(),
                            data.serviceInfo.getNumber(),
                            data.serviceInfo.getServiceIndex(),
                            data.durationSec,
                            1,
                            data.serviceInfo.getUniqueId());
                }
                Clog.r("LiveExoPlayer", "startRecordInternal - startRecord - ret : " + result +
                        ", mRecordingStatus: " + mRecordingStatus);
            } else {
                Clog.r("LiveExoPlayer", "startRecordInternal recording path error");
            }
            if (result == 0) {
                Clog.r("LiveExoPlayer", "startRecordInternal - notify stack - alarmId: " + alarmId);
                MOLTvManager.getInstance().appPvrStartRecord_ExtRecord(data.durationSec, data.eventName, alarmId);
            }
            return result;
        }

        private PlaybackTime updateTimeShiftTime(int playMode, int recordingMaxTimeSec, int prevMaxTimeSec) {
            // The current time is the zapper's live position truncated to whole seconds; the
            // maximum is the recording length passed in.
            int position = (int) (mChannelZapper.getLiveCurrentPosition() / 1000);

            return new PlaybackTime(
                    0,
                    playMode,
                    0,
                    position,
                    recordingMaxTimeSec
            );
        }

        @Override
        public boolean isPlaybackRunning() {
            boolean ret = isTimeShiftReady()
                    && mTimeShiftPlaybackTime.getCurrentTimeSec() + 5 < mTimeShiftPlaybackTime.getMaxTimeSec();
            Clog.d("LiveExoPlayer", "isPlaybackRunning - mPlayMode : " + mPlayMode
                    + ", getCurrentTimeSec(): " + mTimeShiftPlaybackTime.getCurrentTimeSec()
                    + ", getMaxTimeSec(): " + mTimeShiftPlaybackTime.getMaxTimeSec()
                    + ", ret: " + ret);
            return ret;
        }

        @Override
        public RecordingStatus getRecStatus(int engineId) {
            // Another engine id is only logged; the one current status is returned anyway.
            if (engineId != 0) {
                Clog.r("LiveExoPlayer", "getRecStatus - invalid engine id : " + engineId);
            }
            return mRecordingStatus;
        }

        @Override
        public RecordingStatus getNowRecordingStatus() {
            return mRecordingStatus;
        }

        private void changePlaybackSpeed() {
            // While playing, speed doubles 1, 2, 4, 8 and resets to 1 at 8 or above or when
            // negative; slow speed 0.6 goes to 0.3 and then to 1. When not playing, including
            // paused at 0, the speed becomes 0.6.
            float speed = mChannelZapper.getPlaybackSpeed();
            Clog.d("LiveExoPlayer", "changePlaybackSpeed - current speed : " + speed);

            if (mChannelZapper.getLivePlayer().isPlaying()) {
                if (speed < 0 || speed >= 8) {
                    speed = 1f;
                } else if (speed == 0.6f) {
                    speed = 0.3f;
                } else if (speed == 0.3f) {
                    speed = 1f;
                } else {
                    speed *= 2;
                }
            } else {
                speed = 0.6f;
            }

            mChannelZapper.setPlaybackSpeed(speed);
        }

        class TimeShiftTimeUpdateRunnable implements Runnable {
            /**
             * Runs on the main thread, updates the shared mTimeShiftPlaybackTime and hands
             * listeners a new PlaybackTime built from it, so they never hold the field itself.
             */
            final int PLAY_MODE;
            final int RECORDING_MAX_TIME_SEC;

            TimeShiftTimeUpdateRunnable(int playMode, int maxTimeSec) {
                PLAY_MODE = playMode;
                RECORDING_MAX_TIME_SEC = maxTimeSec;
            }

            @Override
            public void run() {
                mTimeShiftPlaybackTime = updateTimeShiftTime(PLAY_MODE, RECORDING_MAX_TIME_SEC, mTimeShiftPlaybackTime.getMaxTimeSec());
                mOnPvrCallback.onTimeShiftTimeUpdated(new PlaybackTime(mTimeShiftPlaybackTime));
            }
        }

        private ChannelZapper.OnRecordingListener mOnRecordingListener = new ChannelZapper.OnRecordingListener() {

            @Override
            public void onReady() {
                Clog.r("LiveExoPlayer", "onReady");
                // Volume events are observed only after the zapper reports ready; release
                // unregisters this listener.
                mStorageManager.registerListener(mStorageEventListener);
            }

            @Override
            public void onRecordingStarted(int type, boolean isSuccess, String filePath, boolean isBgRecording) {
                Clog.r("LiveExoPlayer", "onRecordingStarted" +
                        " - mode : " + RecordingStatus.modeToString(type) +
                        ", isOk : " + isSuccess +
                        ", recordKey : " + filePath);

                if (type == TRecMode.RECMODE_Recording) {
                    Clog.r("LiveExoPlayer", "onRecordingStarted - channel unique id: " + mRecordingStatus.recChannelUniqueId);
                    mPlayMode = TPlayMode.PLAYMODE_RecPlaying;
                    ServiceInfo info = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(TVConstants.ServiceType.TV, mRecordingStatus.recChannelUniqueId);
                    if (info.isDvb()) {
                        DvbManager.get().handleRecordStarted(info);
                    }
                    mOnPvrCallback.onRecordStarted(TRecMode.RECMODE_Recording, 0, 0, mRecordingStatus.recChannelIdx, mRecordingStatus.recChannelUniqueId);
                } else if (type == TRecMode.RECMODE_TempRecording) {
                    mPlayMode = TPlayMode.PLAYMODE_TempPlaying;
                    mOnPvrCallback.onRecordStarted(TRecMode.RECMODE_TempRecording, 0, 0, -1, null);
                }
                LiveHistoryChannel.Manager.sync();
            }

            @Override
            public void onRecordingStopped(int type, String recordKey, boolean isUserAction, int liveSourceFrom, boolean isBgRecording) {
                Clog.r("LiveExoPlayer", "onRecordingStopped" +
                        " - mode : " + RecordingStatus.modeToString(type) +
                        ", isUserAction : " + isUserAction +
                        ", liveSourceFrom: " + liveSourceFrom +
                        ", recordKey : " + recordKey);

                if (type == TRecMode.RECMODE_Recording) {
                    Clog.r("LiveExoPlayer", "onRecordingStopped - channel unique id: " + mRecordingStatus.recChannelUniqueId);
                    int channelIndex = mRecordingStatus.recChannelIdx;
                    String channelUniqueId = mRecordingStatus.recChannelUniqueId;
                    mRecordingStatus = null;
                    mPlayMode = TPlayMode.PLAYMODE_None;
                    MOLTvManager.getInstance().appPvrStopCmd_ExtRecord(0, 2);
                    Clog.r("LiveExoPlayer", "onRecordStopped - uniqueId: " + channelUniqueId);

                    ServiceInfo info = LiveManager.getInstance().getChannelInfoByUniqueIdInAll(TVConstants.ServiceType.TV, channelUniqueId);
                    if(info.isDvb()){
                        DvbManager.get().handleRecordStopped(info);
                    }
                    mOnPvrCallback.onRecordStopped(TRecMode.RECMODE_Recording, 0, 0, channelIndex, channelUniqueId);

                    if (!mIsStandby) {
                        reserveTimeShiftRecord(liveSourceFrom, isUserAction ? 0L : 2000L);
                    }
                } else if (type == TRecMode.RECMODE_TempRecording) {
                    mPlayMode = TPlayMode.PLAYMODE_None;
                    mOnPvrCallback.onRecordStopped(TRecMode.RECMODE_TempRecording, 0, 0, -1, null);
                }
            }

            @Override
            public void onRecordingStatusUpdated(int type, long startTimeMs, long runningTimeMs, long maxTimeMs, boolean isBgRecording) {
                int startTimeSec = (int) (startTimeMs / 1000);
                int runningTimeSec = (int) (runningTimeMs / 1000);
                int recordingMaxTimeSec = (int) (maxTimeMs / 1000);
                int playMode = 0;
                if (type == TRecMode.RECMODE_Recording) {
                    if (mRecordingStatus != null) {
                        if (maxTimeMs <= (mRecordingStatus.recDuration * 1000)) {
                            // Background recordings leave the play mode at none, so they report
                            // record time but post no time shift update.
                            playMode = !isBgRecording ? TPlayMode.PLAYMODE_RecPlaying : TPlayMode.PLAYMODE_None;
                            mOnPvrCallback.onRecordTimeUpdated(new PlaybackTime(
                                    0,
                                    1,
                                    startTimeSec,
                                    runningTimeSec,
                                    recordingMaxTimeSec
                            ));
                        } else {
                            Clog.r("LiveExoPlayer", "onRecordingStatusUpdated" +
                                    " - reached duration" +
                                    " - maxTimeMs: " + maxTimeMs +
                                    ", recDuration:" + mRecordingStatus.recDuration);
                            // requested duration reached
                            stopRecord(mRecordingStatus.recEngineId);
                        }
                    } else {
                        Clog.r("LiveExoPlayer", "onRecordingStatusUpdated - mRecordingStatus null");
                    }
                } else if (type == TRecMode.RECMODE_TempRecording) {
                    playMode = TPlayMode.PLAYMODE_TempPlaying;
                }

                if (playMode > 0) {
                    // Any pending update is dropped, so only the newest maximum reaches the UI.
                    mUiHandler.removeCallbacks(mTimeShiftTimeUpdatedRunnable);
                    mTimeShiftTimeUpdatedRunnable = new TimeShiftTimeUpdateRunnable(playMode, recordingMaxTimeSec);
                    mUiHandler.post(mTimeShiftTimeUpdatedRunnable);
                }
            }

            @Override
            public void onPlaybackPositionChanged(long positionMs) {
            }
        };

    }

    /**
     * Example: 1920, 1080, "50", "16*9", "AAC", "H.264" gives "1920*1080 50fps / Aspect (16*9) A/V
     * (AAC/H.264)". A null or empty frame rate drops the fps part, which leaves two spaces before
     * the slash.
     */
    public static String getStreamInfoString(int widthX, int heightY,
                                             String videoFormat, String videoAspectRatio,
                                             String audioFormat, String videoCodecType) {

        String VideoTaskSizeX = widthX + "*";
        String VideoTaskSizeY = heightY + "";

        String VideoFormat = videoFormat != null && !videoFormat.isEmpty() ? videoFormat + "fps" : "";
        String VideoAspectRatio = videoAspectRatio;
        String AudFormat = audioFormat;
        String VidFormat = videoCodecType;

        String line1_1 = VideoTaskSizeX + VideoTaskSizeY + " "
                + VideoFormat + " / "
                + "Aspect (" + VideoAspectRatio + ") "
                + "A/V (" + AudFormat + "/" + VidFormat + ")";
        return line1_1;
    }

    /**
     * Adds the stream bitrate and network speed, both labelled kbps, to the shared line.
     */
    public static String getStreamInfoStringPortal(int widthX, int heightY,
                                                   String videoFormat, String videoAspectRatio,
                                                   String audioFormat, String videoCodecType,
                                                   long bitrate, long netSpeed) {
        return getStreamInfoString(widthX, heightY, videoFormat, videoAspectRatio,
                audioFormat, videoCodecType) + " pic : " + bitrate + "kbps, net : " + netSpeed + "kbps";
    }

    /**
     * The channel number and frequency come from the service's transponder frequency and the tuner
     * country; the frequency is divided by one million for the Mhz label, so 474000000 gives
     * 474.0. The three ids are printed as four hex digits, for example 418 as 01A2, and a null
     * service gives 0000 with empty channel fields.
     */
    public static String getStreamInfoStringDvb(int widthX, int heightY,
                                                String videoFormat, String videoAspectRatio,
                                                String audioFormat, String videoCodecType,
                                                long bitrate, ServiceInfo serviceInfo) {

        FrequencyData.FrequencyChannel channel = null;
        String channelNumber = "";
        String channelFreq = "";

        if(serviceInfo != null) {
            ChannelInfo chInfo = LiveManager.getInstance().getChannelInfoDetail(serviceInfo);
            if(chInfo != null) {
                channel = DvbManager.Companion.getFrequencyChannel(BaseDvbManager.getCountry(), chInfo.tpFreq);
                if(channel != null) {
                    channelNumber = String.valueOf(channel.getChannelNumber());
                }
                if (channel != null) {
                    channelFreq = String.valueOf(channel.getRealFrequency() / (1000*1000.0));
                }
            }
        }

        return getStreamInfoString(widthX, heightY, videoFormat, videoAspectRatio,
                audioFormat, videoCodecType) + " " + bitrate + "kbps " +
                "SID (0x" + String.format("%04X", (serviceInfo != null) ? serviceInfo.getSvcId() : 0L) + ") " +
                "TSID (0x" + String.format("%04X", (serviceInfo != null) ? serviceInfo.getTsId() : 0) + ") " +
                "ONID (0x" + String.format("%04X",(serviceInfo != null) ? serviceInfo.getOrgNetId() : 0) + ") " +
                "[Terrestial] " +
                "Ch." + channelNumber +  " " + channelFreq + "Mhz";
    }

    String getVideoFormatString() {
        // Returns the codec name for the live video MIME type, or an empty string when there is no
        // format or MIME type.
        Format format = mChannelZapper.getLivePlayer().getVideoFormat();
        if (format != null) {
            String mimeType = format.sampleMimeType;
            if (mimeType != null) {
                return FlexibleTrackNameProvider.parseVideoMimeTypeToCodecName(mimeType);
            }
        }
        return "";
    }

    private String getAudioFormat() {
        // Same as the video version, applied to the current audio format.
        Format format = mChannelZapper.getLivePlayer().getAudioFormat();
        if (format != null) {
            String mimeType = format.sampleMimeType;
            if (mimeType != null) {
                return FlexibleTrackNameProvider.parseAudioMimeTypeToCodecName(mimeType);
            }
        }
        return "";
    }

    private long getBitrate() {
        return mChannelZapper.getBitrate(mContext);
    }


    private long getNetSpeed() {
        // The shared bandwidth meter's current bitrate is divided by 1000 to match the kbps label
        // in the portal info line.
        return SolviniaBandwidthMeter.getSingletonInstance(mContext)
                .getCurrentBitrate() / 1000L;
    }

    /**
     * A recording stops when no record path is set or it equals the removed volume's path; time
     * shift recording follows the same rule with its own path.
     */
    private void handleUsbUnmounted(String path) {
        String selectedPath = PrefManager.getRecordPath();
        String timeshiftPath = PrefManager.getInstance().getTimeshiftRecordPath();

        if(mChannelZapper.isRecording() && (TextUtils.isEmpty(selectedPath) || TextUtils.equals(path, selectedPath))){
            mChannelZapper.stopRecord(false);
        }
        if(mChannelZapper.isTimeShiftRecording() && (TextUtils.isEmpty(timeshiftPath) || TextUtils.equals(path, timeshiftPath))) {
            mChannelZapper.stopTimeShiftRecord(false);
        }
        Clog.r("LiveExoPlayer","handleUsbUnmounted unmountPath:"+path);
        Clog.r("LiveExoPlayer","handleUsbUnmounted recordPath:"+selectedPath);
        Clog.r("LiveExoPlayer","handleUsbUnmounted timeshifPath:"+timeshiftPath);
    }

    /**
     * Forwards to the zapper's static check, so it works without an instance or a call to init.
     */
    public static boolean isCurrentRecordingKey(String src) {
        return ChannelZapper.isCurrentRecordingKey(src);
    }
}
