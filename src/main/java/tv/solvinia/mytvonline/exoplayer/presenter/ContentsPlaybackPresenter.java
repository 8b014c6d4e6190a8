/*
 * Presenter for on-demand content: it resolves the stream URL, optionally attaching a downloaded
 * subtitle file, and reads and writes per-title watch history. createSources stores the built
 * Source in a field, and addSubtitleToSource later rebuilds from that stored Source. Recording
 * first checks the adult and parental-lock rules, then inserts the entry. It then trims the stored
 * list to the 200 newest entries by record time, and syncs the preview channel only when the
 * insert succeeded. The redirector and subtitle policy exist only between onCreate and onDestroy.
 */
package tv.solvinia.mytvonline.exoplayer.presenter;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.exoplayer.BasePlaybackPresenter;
import tv.solvinia.mytvonline.exoplayer.BaseView;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.exoplayer.model.Source;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.util.SourceRedirector;
import tv.solvinia.mytvonline.onlineSubtitle.OnlineSubtitlePolicy;
import tv.solvinia.mytvonline.vod.VodManager;
import tv.solvinia.mytvonline.vod.db.HistoryFactory;
import tv.solvinia.mytvonline.vod.model.VodGroup;
import tv.solvinia.mytvonline.vod.model.VodHistoryItemData;
import tv.solvinia.mytvonline.vod.model.VodItemBase;

public class ContentsPlaybackPresenter extends BasePlaybackPresenter {
    /**
     * Upper bound on history entries kept per list (series or non-series) after recordHistory
     * trims. A list of exactly 200 is left alone.
     */
    private static final int HISTORY_LIMIT = 200;
    private SourceRedirector sourceRedirector;
    private OnlineSubtitlePolicy onlineSubtitlePolicy;

    /**
     * Last Source built by createSources or addSubtitleToSource. It stays null until the first
     * redirect succeeds.
     */
    private Source source = null;

    @Override
    public void onCreate(BaseView view) {
        super.onCreate(view);

        sourceRedirector = new SourceRedirector();
        sourceRedirector.initialize();

        // The subtitle policy is constructed with the view, so it must be rebuilt whenever a new
        // view is attached.
        onlineSubtitlePolicy = new OnlineSubtitlePolicy(view);
        onlineSubtitlePolicy.initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The policy is released before the redirector, and each is set to null so a repeated
        // onDestroy skips it.
        if (onlineSubtitlePolicy != null) {
            onlineSubtitlePolicy.release();
            onlineSubtitlePolicy = null;
        }

        if (sourceRedirector != null) {
            sourceRedirector.release();
            sourceRedirector = null;
        }
    }

    @Override
    protected Set<Actions> getActions() {
        Set<Actions> actions = new LinkedHashSet<>();
        actions.add(Actions.PREVIOUS);
        actions.add(Actions.REWIND);
        actions.add(Actions.PAUSE);
        actions.add(Actions.PLAY);
        actions.add(Actions.FORWARD);
        actions.add(Actions.NEXT);
        return actions;
    }

    @Override
    protected Set<Options> getOptions() {
        Set<Options> options = new LinkedHashSet<>();
        options.add(Options.AUDIO_TRACK);
        options.add(Options.SUBTITLE);
        options.add(Options.ASPECT_RATIO);
        options.add(Options.JUMP_INTERVAL);
        options.add(Options.INFO);

        // FEEDBACK is appended last, and only when the connection manager reports isStalker. It is
        // evaluated on every call, so the menu follows the current connection.
        if (ConnectionsManager.getInstance().isStalker()) {
            options.add(Options.FEEDBACK);
        }
        return options;
    }

    @Override
    protected boolean startOnlineSubtitle(PlaybackMaterial src) {
        return onlineSubtitlePolicy.start(src);
    }

    @Override
    protected boolean isOnlineSubtitleSupported() {
        // Only play types 1 and 2 get online subtitles; these are the same two types
        // PlaybackPresenterBuilder maps to this class. It reads the base field playbackMaterial,
        // so that must be set first.
        return (playbackMaterial.playType == 2)
                || (playbackMaterial.playType == 1);
    }

    @Override
    protected void createSources(final PlaybackMaterial src, final SourceCallback callback) {
        sourceRedirector.redirect(src.url, new SourceRedirector.Listener() {
            @Override
            public void onReady(final String requestUri, final String realUri) {
                final Source.Factory factory = new Source.Factory()
                        .setOriginalUri(requestUri)
                        .setRedirectUri(realUri);

                // A subtitle is attached only if the policy returns a file that still exists on
                // disk. Otherwise the Source carries video alone and playback is not blocked.
                if (isOnlineSubtitleSupported()) {
                    File srtFile = onlineSubtitlePolicy.getOnlineSubtitleFile(src);
                    if (srtFile != null && srtFile.exists()) {
                        // With two ids and File.separator "/", this yields the side-load id
                        // followed by "/online-subtitle". The same id is reused by
                        // addSubtitleToSource.
                        String id = generateExternalTrackId(C.FORMAT_ID_SIDE_LOAD, "online-subtitle");
                        factory.setSubtitleInfo(new Source.SubtitleInfo(
                                id,
                                Uri.parse(Uri.encode(srtFile.getPath())),
                                parseUriToMimeType(srtFile.getPath()),
                                onlineSubtitlePolicy.readLanguage(srtFile.getParent())
                        ));
                    }
                }

                // Kept in the field before the callback, so a later addSubtitleToSource has a
                // Source to start from.
                source = factory.build();
                callback.onSourceCreated(source);
            }

            @Override
            public void onFailure() {
                callback.onFailed();
            }
        });
    }

    @Override
    public Source addSubtitleToSource(String srtFilePath) {
        File srtFile = new File(srtFilePath);
        // A missing file returns the current Source unchanged, which is still null if no redirect
        // has succeeded yet.
        if (!srtFile.exists()) {
            return source;
        }
        String id = generateExternalTrackId(C.FORMAT_ID_SIDE_LOAD, "online-subtitle");
        // dump seeds the factory from the stored Source before the subtitle info is set, and the
        // result becomes the new stored Source.
        source = new Source.Factory().dump(source)
                .setSubtitleInfo(new Source.SubtitleInfo(
                        id,
                        Uri.parse(Uri.encode(srtFilePath)),
                        parseUriToMimeType(srtFilePath),
                        onlineSubtitlePolicy.readLanguage(srtFile.getParent())
                ))
                .build();
        return source;
    }

    @Override
    public String inferTrackName(Track track) {
        // Tracks the policy recognises as its own are named from the playback material. All other
        // tracks fall back to the controller's naming.
        if (onlineSubtitlePolicy.isOnlineSubtitleTrack(track)) {
            return onlineSubtitlePolicy.getOnlineSubtitleDisplayName(getPlaybackMaterial());
        }
        return playbackController.getTrackName(track);
    }

    /**
     * Maps a file path to a subtitle MIME type by suffix. endsWith is case-sensitive, so "a.vtt"
     * gives text/vtt but "a.VTT" falls through to the SubRip default. A null or empty path throws
     * IllegalArgumentException instead.
     */
    private String parseUriToMimeType(String uri) {
        if (TextUtils.isEmpty(uri)) {
            throw new IllegalArgumentException("uri must not be empty");
        } else if (uri.endsWith(".vtt")
                || uri.endsWith(".webvtt")) {
            return "text/vtt";
        } else if (uri.endsWith(".ttml")) {
            return "application/ttml+xml";
        } else if (uri.endsWith(".srt")) {
            return "application/x-subrip";
        } else if (uri.endsWith(".ass")
                || uri.endsWith(".ssa")) {
            return "text/x-ssa";
        }
        return "application/x-subrip";
    }

    /**
     * Joins the ids with File.separator and puts no separator after the last one. For example,
     * "a","b","c" gives "a/b/c", one id comes back unchanged, and no ids give "".
     */
    private String generateExternalTrackId(String... ids) {
        StringBuilder externalTrackId = new StringBuilder();
        int i = 0;
        for (String id : ids) {
            externalTrackId.append(id);
            if (i < ids.length - 1) {
                externalTrackId.append(File.separator);
            }
            i++;
        }
        return externalTrackId.toString();
    }

    @Override
    protected boolean recordHistory(HistoryInfo history) {
        // Adult or parentally locked titles are never written, and nothing is trimmed or synced
        // for them.
        if (!canRecordHistory(history)) {
            return false;
        }
        boolean isRecorded = handleRecordHistory(history);
        VodManager vodManager = VodManager.get();

        List<VodHistoryItemData> historyVodFullList = vodManager.getHistoryVodFullList(playbackMaterial.isSeries);
        // A null list returns false without trimming or syncing, whatever the insert result was.
        if (historyVodFullList == null) {
            return false;
        }

        Clog.r("ContentsPlaybackPresenter", "** handleRecordHistory " + historyVodFullList.size() + " / " + HISTORY_LIMIT + " isRecorded: " + isRecorded);

        // Oldest entries go first. For 203 entries, the list is sorted by record time ascending
        // and indexes 0, 1 and 2 are removed through vodManager.
        if (HISTORY_LIMIT < historyVodFullList.size()) {
            Collections.sort(historyVodFullList, (item1, item2) -> {
                // Equivalent to Long.compare on record times, so equal times keep their relative
                // order under this stable sort.
                if (item1.getRecordTime() > item2.getRecordTime()) {
                    return 1;
                } else if (item1.getRecordTime() == item2.getRecordTime()) {
                    return 0;
                } else {
                    return -1;
                }
            });

            for (int i = 0; i < historyVodFullList.size() - HISTORY_LIMIT; i++) {
                Clog.r("ContentsPlaybackPresenter", "** remove history : " + i + " / " + historyVodFullList.get(i) + " **");
                VodHistoryItemData item = historyVodFullList.get(i);
                vodManager.removeHistoryVodItem(item.getId(), item.getSeasonId(), item.getEpisodeId(), playbackMaterial.isSeries);
            }
        }

        // The preview channel is refreshed only after a successful insert, not after a trim alone.
        if (isRecorded) {
            vodManager.syncPreviewChannel(false, playbackMaterial.isSeries);
        }

        return isRecorded;
    }

    private boolean handleRecordHistory(HistoryInfo history) {
        long pos = history.currentPosition;
        long duration = history.duration;
        long recordTime = history.recordTime;

        PlaybackMaterial src = history.base;
        boolean series = src.isSeries;
        VodItemBase season = src.season;
        VodItemBase vod = src.vod;
        VodGroup group = src.group;
        int groupType = src.groupType;

        // The played item is the playlist entry at playIndex when a list exists, otherwise the vod
        // itself. Its isEpisode result decides whether season and episode go into the entry or
        // both are null.
        VodItemBase contentItem = playbackMaterial.list != null
                ? (VodItemBase) playbackMaterial.list.get(playbackMaterial.playIndex) : playbackMaterial.vod;
        boolean isEpisode = isEpisode(contentItem);

        VodHistoryItemData historyItem = HistoryFactory.getInstance().createHistory(vod, isEpisode ? season : null,
                isEpisode ? contentItem : null);
        // The three reserve fields are always written as empty strings, never left at the
        // factory's values.
        historyItem.setReserve1("");
        historyItem.setReserve2("");
        historyItem.setReserve3("");
        historyItem.setPlayPosition(pos);
        historyItem.setPlayDuration(duration);
        historyItem.setRecordTime(recordTime);

        return VodManager.get().insertHistoryVodListData(groupType, series, historyItem);
    }

    private boolean canRecordHistory(HistoryInfo history) {
        boolean isSeries = playbackMaterial.isSeries;
        // Without a group the id is "", and that empty id is still passed to the adult-group check
        // chosen by the series flag.
        String groupId = playbackMaterial.group != null ? playbackMaterial.group.getId() : "";

        boolean isAdult = isSeries ? VodManager.get().isTvSeriesAdultGroup(groupId) : VodManager.get().isVodAdultGroup(groupId);
        boolean isParentalLocked = VodManager.get().isParentalLocked(playbackMaterial.vod);

        boolean result = !(isAdult || isParentalLocked);
        Clog.r("ContentsPlaybackPresenter", "** canRecordHistory isAdult: " + isAdult + " / parentalLocked: " + isParentalLocked + " / result: " + result);

        return result;
    }

    @Override
    protected HistoryInfo getHistory(PlaybackMaterial src) {
        VodHistoryItemData historyItemData;
        // The same content choice as handleRecordHistory, so a lookup finds the entry that
        // recording wrote. Episodes are keyed by vod, season and episode id; anything else is
        // keyed by vod id alone.
        VodItemBase content = src.list != null ? (VodItemBase) src.list.get(src.playIndex) : src.vod;
        if (isEpisode(content)) {
            historyItemData = VodManager.get().getHistoryVodFullItem(src.vod.getId(), src.getSeasonId(), content.getId(), src.isSeries);
        } else {
            historyItemData = VodManager.get().getHistoryVodFullItem(src.vod.getId(), src.isSeries);
        }

        // No stored entry gives null, which the base class receives in place of a HistoryInfo.
        if (historyItemData == null) {
            return null;
        }
        return new HistoryInfo(src, historyItemData.getPlayPosition(), historyItemData.getPlayDuration(), historyItemData.getRecordTime());
    }

    @Override
    protected boolean isPlaylistPolicySupported() {
        // Needs all three conditions: an isStalker connection, a playlist, and at least one
        // VodItemBase entry reporting isEmpty. Entries of any other type are skipped.
        if (!ConnectionsManager.getInstance().isStalker()) {
            return false;
        }
        if (!hasPlaylist()) {
            return false;
        }
        for (Object item : playbackMaterial.list) {
            if (item instanceof VodItemBase
                    && ((VodItemBase) item).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isClosedCaptionSupported() {
        return false;
    }

    @Override
    protected boolean isBufferedProgressSupported() {
        return true;
    }

    @Override
    protected long getHistoryThreshold() {
        // 60000L for contents, where the live and catch-up presenters return Long.MAX_VALUE.
        return 60000L;
    }

    @Override
    protected boolean useJumpIntervalNotification() {
        return false;
    }
}
