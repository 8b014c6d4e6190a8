/*
 * Live playback presenter: it resolves the channel URL through a SourceRedirector and hands a
 * Source with the original and redirected URIs to the base class. Every history, subtitle and
 * playlist hook returns null or false. Closed captions are reported as unsupported, which is its
 * only difference from the catch-up presenter. onCreate must run before createSources, because the
 * redirector is only built there, and onDestroy releases it.
 */
package tv.solvinia.mytvonline.exoplayer.presenter;

import java.util.LinkedHashSet;
import java.util.Set;

import tv.solvinia.mytvonline.exoplayer.BasePlaybackPresenter;
import tv.solvinia.mytvonline.exoplayer.BaseView;
import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;
import tv.solvinia.mytvonline.exoplayer.model.Source;
import tv.solvinia.mytvonline.exoplayer.model.Track;
import tv.solvinia.mytvonline.exoplayer.util.SourceRedirector;

public class LivePlaybackPresenter extends BasePlaybackPresenter {
    /**
     * Exists only between onCreate and onDestroy. createSources uses it unchecked, so a call
     * outside that window throws NullPointerException.
     */
    private SourceRedirector sourceRedirector;

    @Override
    public void onCreate(BaseView view) {
        super.onCreate(view);

        sourceRedirector = new SourceRedirector();
        sourceRedirector.initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check makes a second onDestroy, or one without onCreate, a no-op for the
        // redirector.
        if (sourceRedirector != null) {
            sourceRedirector.release();
            sourceRedirector = null;
        }
    }

    @Override
    protected Set<Actions> getActions() {
        // The LinkedHashSet preserves add order, from PREVIOUS to NEXT. Each call returns a new
        // set.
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
        return options;
    }

    @Override
    protected void createSources(PlaybackMaterial src, SourceCallback callback) {
        sourceRedirector.redirect(src.url, new SourceRedirector.Listener() {
            @Override
            public void onReady(String requestUri, String realUri) {
                // Only the two URIs are set, and no subtitle info is ever attached for live
                // sources.
                Source.Factory builder = new Source.Factory()
                        .setOriginalUri(requestUri)
                        .setRedirectUri(realUri);

                callback.onSourceCreated(builder.build());
            }

            @Override
            public void onFailure() {
                callback.onFailed();
            }
        });
    }

    @Override
    public String inferTrackName(Track track) {
        return playbackController.getTrackName(track);
    }

    @Override
    protected Source addSubtitleToSource(String srtFilePath) {
        // No subtitle file can be added to a live source, so null is returned.
        return null;
    }

    @Override
    protected HistoryInfo getHistory(PlaybackMaterial src) {
        return null;
    }

    @Override
    protected long getHistoryThreshold() {
        // Long.MAX_VALUE, and since getHistory returns null and recordHistory returns false, no
        // position is restored or saved.
        return Long.MAX_VALUE;
    }

    @Override
    protected boolean useJumpIntervalNotification() {
        return false;
    }

    @Override
    protected boolean isPlaylistPolicySupported() {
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
    protected boolean isOnlineSubtitleSupported() {
        return false;
    }

    @Override
    protected boolean startOnlineSubtitle(PlaybackMaterial src) {
        return false;
    }

    @Override
    protected boolean recordHistory(HistoryInfo history) {
        return false;
    }
}
