/*
 * Defines the contract a player backend exposes to the app: track lookup and selection, position,
 * speed, aspect ratio and frame-rate queries, starting from a MediaSource or from Source objects,
 * pause, resume and seek, a player view, release, and listener registration for playback events.
 * Static helpers turn the integer codes used by these players and by ExoPlayer into readable names
 * for logging. The deprecated Format- and TrackGroupArray-based methods have default bodies that
 * return null, an empty string or false. AbstractPlaybackListener gives empty bodies to the
 * optional callbacks, leaving implementers only the core ones.
 */
package tv.solvinia.mytvonline.exoplayer.policies;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;

import tv.solvinia.mytvonline.exoplayer.PlaybackControllerException;
import tv.solvinia.mytvonline.exoplayer.model.Source;
import tv.solvinia.mytvonline.exoplayer.model.Track;

public interface PlaybackController {

    /**
     * Flattens every Format of every group into one log line; a null array yields just the prefix,
     * and a null group is skipped.
     */
    static String toLogString(TrackGroupArray in) {
        StringBuilder b = new StringBuilder("TrackGroupArray: ");
        for (int i = 0; in != null && i < in.length; i++) {
            TrackGroup g = in.get(i);
            for (int k = 0; g != null && k < g.length; k++) {
                Format f = g.getFormat(k);
                b.append("{").append(Format.toLogString(f)).append("} ");
            }
        }
        return b.toString();
    }

    /**
     * Unlike the TrackGroupArray version, the array itself must be non-null because in.length is
     * read unguarded; null selections inside it are skipped.
     */
    static String toLogString(TrackSelectionArray in) {
        StringBuilder b = new StringBuilder("TrackSelectionArray: ");
        for (int i = 0; i < in.length; i++) {
            TrackSelection s = in.get(i);
            for (int k = 0; s != null && k < s.length(); k++) {
                Format f = s.getFormat(k);
                b.append("{").append(Format.toLogString(f)).append("} ");
            }
        }
        return b.toString();
    }

    /**
     * Codes 924 to 927 name the player kinds; PlaybackControllerFactory maps the same codes, and
     * its create builds only 926 and 927.
     */
    static String parseControllerTypeToString(int type) {
        switch (type) {
            case 926:
                return "TYPE_EXO_PLAYER";
            case 927:
                return "TYPE_VLC_PLAYER";
            case 925:
                return "TYPE_MEDIA_PLAYER";
            case 924:
                return "TYPE_STACK_PLAYER";
            default:
                return "TYPE_UNKNOWN_PLAYER";
        }
    }

    /**
     * Maps discontinuity reason codes 0 to 4 to names; any other value becomes
     * DISCONTINUITY_REASON_UNKNOWN.
     */
    static String parseDiscontinuityReasonToString(int reason) {
        switch (reason) {
            case 3:
                return "DISCONTINUITY_REASON_AD_INSERTION";
            case 4:
                return "DISCONTINUITY_REASON_INTERNAL";
            case 0:
                return "DISCONTINUITY_REASON_PERIOD_TRANSITION";
            case 1:
                return "DISCONTINUITY_REASON_SEEK";
            case 2:
                return "DISCONTINUITY_REASON_SEEK_ADJUSTMENT";
            default:
                return "DISCONTINUITY_REASON_UNKNOWN";
        }
    }

    /**
     * Turns a truncated integer rate into its fractional broadcast rate, e.g. 29 becomes 29.97; 0,
     * 24, 30 or any other value comes back as the same number in double form.
     */
    static double parseFrameRateToStandard(int fps) {
        switch (fps) {
            case 23:
                return 23.976;
            case 29:
                return 29.97;
            case 59:
                return 59.94;
            case 0:
            default:
                return fps;
        }
    }

    /**
     * 924 and 925 mean forward and rewind here, the same integers that name the stack and media
     * player kinds in parseControllerTypeToString, so the caller's context decides which reading
     * applies.
     */
    static String parsePlaybackDirectionToString(int direction) {
        switch (direction) {
            case 924:
                return "DIRECTION_FORWARD";
            case 925:
                return "DIRECTION_REWIND";
            default:
                return "DIRECTION_UNKNOWN";
        }
    }

    /**
     * Covers ExoPlayer's four Player states plus 5, 6 and 7 for preparing, releasing and prepared,
     * which are not Player constants.
     */
    static String parsePlaybackStateToString(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "STATE_IDLE";
            case Player.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case Player.STATE_READY:
                return "STATE_READY";
            case Player.STATE_ENDED:
                return "STATE_ENDED";
            case 5:
                return "STATE_PREPARING";
            case 6:
                return "STATE_RELEASING";
            case 7:
                return "STATE_PREPARED";
            default:
                return "STATE_UNKNOWN";
        }
    }

    /**
     * Uses ExoPlayer's C.TRACK_TYPE constants, whereas parseTrackTypeToString expects the separate
     * 450 to 452 codes, so each method must be given the code family it matches.
     */
    static String parseRendererTypeToString(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                return "Audio";
            case C.TRACK_TYPE_VIDEO:
                return "Video";
            case C.TRACK_TYPE_TEXT:
                return "Text";
            default:
                return "Unknown";
        }
    }

    /**
     * Seek status codes 369 to 371 map to idle, preparing and prepared; anything else is unknown.
     */
    static String parseSeekStatusToString(int status) {
        switch (status) {
            case 369:
                return "SEEK_STATUS_IDLE";
            case 370:
                return "SEEK_STATUS_PREPARING";
            case 371:
                return "SEEK_STATUS_PREPARED";
            default:
                return "SEEK_STATUS_UNKNOWN";
        }
    }

    /**
     * Only three Player timeline change reasons are named; any other reason falls to the unknown
     * label.
     */
    static String parseTimelineChangeReasonToString(int reason) {
        switch (reason) {
            case Player.TIMELINE_CHANGE_REASON_PREPARED:
                return "TIMELINE_CHANGE_REASON_PREPARED";
            case Player.TIMELINE_CHANGE_REASON_RESET:
                return "TIMELINE_CHANGE_REASON_RESET";
            case Player.TIMELINE_CHANGE_REASON_DYNAMIC:
                return "TIMELINE_CHANGE_REASON_DYNAMIC";
            default:
                return "TIMELINE_CHANGE_REASON_UNKNOWN";
        }
    }

    static String parseTrackTypeToString(int trackType) {
        switch (trackType) {
            case 451:
                return "Audio";
            case 450:
                return "Video";
            case 452:
                return "Text";
            default:
                return "Unknown";
        }
    }

    /**
     * These deprecated default bodies do no work: the lookups return null, getTrackName returns an
     * empty string and setTrack returns false, so an implementer that does not override them gives
     * callers no data.
     */
    @Deprecated()
    default Format findFormatByDisplayName(int trackType, String id) {
        return null;
    }

    @Deprecated
    default TrackGroupArray getTrackGroups(int rendererType) {
        return null;
    }

    @Deprecated
    default TrackSelection getCurrentTrackSelection(int trackType) {
        return null;
    }

    @Deprecated
    default String getTrackName(Format format) {
        return "";
    }

    @Deprecated
    default boolean setTrack(int trackType, DefaultTrackSelector.SelectionOverride selectionOverride) {
        return false;
    }

    int getControllerType();

    /**
     * Track 에 대한 이름을 문자열로 반환.
     */
    String getTrackName(Track track);

    /**
     * The three finders share a rendererType argument and differ only in the key they match:
     * display name, ISO 639 language string or track id.
     */
    Track findTrackByDisplayName(int rendererType, String displayName);

    Track findTrackByIso639(int rendererType, String isoLanguage);

    Track findTrackById(int rendererType, String trackId);

    List<Track> getTracks(int rendererType);

    Track getClosedCaption();

    /**
     * Track-based counterpart of the deprecated setTrack that takes a SelectionOverride.
     */
    boolean setTrack(Track track);

    boolean setTrackEnabled(int trackType, boolean isEnabled);

    Track getCurrentTrack(int trackType);

    boolean isTrackReady();

    boolean isTrackOffSupported(int trackType);

    long getDuration();

    long getValidatedPosition(long position);

    long getPosition();

    long getBufferedPosition();

    long getBitrate();

    /**
     * Speed can be set and read per track type, while the no-argument getSpeed returns a single
     * value.
     */
    void setSpeed(int trackType, float speed);

    float getSpeed(int trackType);

    float getSpeed();

    /**
     * 동영상 해상도.
     */
    Pair<Integer, Integer> getResolution();
    int getAliasResId();
    int getState();

    double getFrameRate();

    float getAspectRatio();
    int getAspectRatioMode();
    void setAspectRatioMode(int aspectRatioMode);
    /**
     * MediaSource 전달하여 플레이어 시작.
     */
    boolean start(long startPosition, MediaSource mediaSource);

    boolean restoreSource(Source source, int... trackTypes);
    /**
     * A second start overload that takes one or more Source models instead of a prepared
     * MediaSource.
     */
    boolean start(long startPosition, Source... sources);

    void resume();
    boolean isPlayWhenReady();
    void pause();
    boolean isFastActionRunning();
    long seekTo(long seconds);

    View getPlayerView();

    void release();

    boolean registerListener(OnPlaybackListener listener);
    boolean unregisterListener(OnPlaybackListener listener);
    void startDebug(TextView debugView);
    void stopDebug();

    /**
     * Callbacks for playback events: playing status, player state transitions given as previous
     * and next pairs, errors, track and selection changes, audio capability and speed changes,
     * duration updates and a locked frame rate.
     */
    interface OnPlaybackListener {
        void onPlayingStatusChanged(boolean isPlaying);
        void onPlayerStateChanged(int prev, int next);
        void onAudioTrackRestricted(String msg);

        void onErrorOccurred(PlaybackControllerException e);
        void onTrackGroupsChanged(TrackGroupArray trackGroups);
        void onTrackSelectionsChanged(TrackSelectionArray trackSelections);

        void onAudioCapabilitiesChanged(AudioCapabilities prev, AudioCapabilities newCaps);

        void onDurationUpdated(long duration);
        void onPlaybackSpeedChanged(float prev, float curr);

        void onTrackChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections, int rendererType);
        void onFrameRateLocked(double frameRate);
    }

    /**
     * Adapter with empty bodies for seven callbacks; subclasses must still implement
     * onPlayingStatusChanged, onAudioTrackRestricted, onErrorOccurred and onDurationUpdated.
     */
    abstract class AbstractPlaybackListener implements OnPlaybackListener {
        @Override public void onPlayerStateChanged(int prev, int next) {}
        @Override public void onTrackGroupsChanged(TrackGroupArray trackGroups) {}
        @Override public void onTrackSelectionsChanged(TrackSelectionArray trackSelections) {}
        @Override public void onAudioCapabilitiesChanged(AudioCapabilities prev, AudioCapabilities newCaps) {}
        @Override public void onPlaybackSpeedChanged(float prev, float curr) {}
        @Override public void onTrackChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections, int rendererType) {}
        @Override public void onFrameRateLocked(double frameRate) {}
    }
}
