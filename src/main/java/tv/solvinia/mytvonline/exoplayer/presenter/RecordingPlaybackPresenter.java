/*
 * Plays a recording described by a local M3U playlist file. createSources parses the file at the
 * material's url and builds one Source per playlist item, each with a file Uri and a millisecond
 * duration, then hands the array to the callback. Resume history lives in the same file's headers:
 * recordHistory writes the position and record time through M3UUpdater, and getHistory reads those
 * two headers back and sums the item durations for the total length.
 */
package tv.solvinia.mytvonline.exoplayer.presenter;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedHashSet;
import java.util.Set;

import tv.solvinia.mytvonline.exolib.metadata.M3UItem;
import tv.solvinia.mytvonline.exolib.metadata.M3UParser;
import tv.solvinia.mytvonline.exolib.metadata.M3UPlaylist;
import tv.solvinia.mytvonline.exolib.metadata.M3UUpdater;
import tv.solvinia.mytvonline.exoplayer.BasePlaybackPresenter;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.exoplayer.model.Source;
import tv.solvinia.mytvonline.exoplayer.model.Track;

public class RecordingPlaybackPresenter extends BasePlaybackPresenter {

    /**
     * A LinkedHashSet keeps the insertion order below for whoever iterates the set, so reordering
     * the adds reorders the result.
     */
    @Override
    protected Set<Actions> getActions() {
        Set<Actions> actions = new LinkedHashSet<>();
        actions.add(Actions.PREVIOUS);
        actions.add(Actions.REWIND);
        actions.add(Actions.PAUSE);
        actions.add(Actions.PLAY);
        actions.add(Actions.FORWARD);
        actions.add(Actions.NEXT);
        actions.add(Actions.FAST_REWIND);
        actions.add(Actions.FAST_FORWARD);

        return actions;
    }

    @Override
    protected Set<Options> getOptions() {
        Set<Options> options = new LinkedHashSet<>();
        options.add(Options.AUDIO_TRACK);
        options.add(Options.SUBTITLE);
        options.add(Options.ASPECT_RATIO);
        options.add(Options.JUMP_INTERVAL);

        return options;
    }

    @Override
    protected void createSources(PlaybackMaterial material, SourceCallback callback) {
        // The playlist file's parent directory, with a trailing slash, is given to the parser;
        // each item's getItemUrl value is then wrapped as a file Uri.
        File mainFile = new File(material.url);
        String prefix = mainFile.getParent() + "/";
        M3UParser m3UParser = new M3UParser(prefix);

        try {
            M3UPlaylist m3UPlaylist = m3UParser.parseFile(new FileInputStream(mainFile.getPath()));
            // Item durations are multiplied by 1000 and truncated to long, so 6.5 becomes 6500;
            // the array keeps the order of getPlaylistItems.
            Source[] sources = m3UPlaylist.getPlaylistItems().stream()
                    .map(m3uItem ->
                            new Source.Factory()
                                    .setOriginalUri(Uri.fromFile(new File(m3uItem.getItemUrl())))
                                    .setDuration((long) (m3uItem.getItemDuration() * 1_000))
                                    .build()
                    )
                    .toArray(s -> new Source[s]);
            callback.onSourceCreated(sources);
        } catch (FileNotFoundException e) {
            callback.onFailed();
        }
    }

    @Override
    protected Source addSubtitleToSource(String subtitle) {
        return null;
    }

    @Override
    public String inferTrackName(Track track) {
        return playbackController.getTrackName(track);
    }

    @Override
    protected boolean recordHistory(HistoryInfo info) {
        try {
            // Writes the two headers that getHistory reads back, under the same key strings; the
            // result is whatever update reports, and a missing file yields false.
            M3UUpdater updater = new M3UUpdater(playbackMaterial.url);
            updater.put("#EXT-PLAYBACK-POSITION", String.valueOf(info.currentPosition));
            updater.put("#EXT-PLAYBACK-TIME", String.valueOf(info.recordTime));
            boolean isUpdated = updater.update();

            return isUpdated;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected HistoryInfo getHistory(PlaybackMaterial material) {
        try {
            M3UParser m3UParser = new M3UParser();
            M3UPlaylist m3UPlaylist = m3UParser.parseFile(new FileInputStream(material.url));
            // Both headers go through parseStringPositionToMs, so an absent, empty or non-digit
            // value counts as 0.
            long savedPosition = parseStringPositionToMs(m3UPlaylist.getHeaders().get("#EXT-PLAYBACK-POSITION"));
            long savedDate = parseStringPositionToMs(m3UPlaylist.getHeaders().get("#EXT-PLAYBACK-TIME"));
            // Total length is the sum of all item durations times 1000, e.g. items of 4.0 and 2.5
            // give 6500.
            long duration = (long) (m3UPlaylist.getPlaylistItems().stream().mapToDouble(M3UItem::getItemDuration).sum() * 1000);
            HistoryInfo historyInfo = null;
            // A zero record time, which includes a missing header, means nothing was saved, so
            // null is returned instead of a HistoryInfo.
            if (savedDate != 0) {
                historyInfo = new HistoryInfo(
                        material,
                        savedPosition,
                        duration,
                        savedDate
                );
            }
            return historyInfo;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 for null, empty or any text with a non-digit character, so "12a" and "-5" both
     * give 0, while "12345" gives 12345.
     */
    private long parseStringPositionToMs(String stringPosition) {
        if (TextUtils.isEmpty(stringPosition)) {
            return 0;
        }

        if (!TextUtils.isDigitsOnly(stringPosition)) {
            return 0;
        }

        if ("null".equals(stringPosition)) {
            return 0;
        }

        return Long.parseLong(stringPosition);
    }

    @Override
    protected long getHistoryThreshold() {
        return 10_000L;
    }

    /**
     * Fixed capability answers: no buffered progress, no playlist policy and no online subtitles,
     * while closed captions and jump-interval notifications are on.
     */
    @Override
    protected boolean isBufferedProgressSupported() {
        return false;
    }

    @Override
    protected boolean isPlaylistPolicySupported() {
        return false;
    }

    @Override
    protected boolean isClosedCaptionSupported() {
        return true;
    }

    @Override
    protected boolean useJumpIntervalNotification() {
        return true;
    }

    @Override
    protected boolean isOnlineSubtitleSupported() {
        return false;
    }

    @Override
    protected boolean startOnlineSubtitle(PlaybackMaterial material) {
        return false;
    }
}
