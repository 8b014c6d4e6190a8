/*
 * Builds an ExoPlayer MediaSource for a Source through a fluent builder; both setters must be
 * called before build, which checks them for null. The stream type is inferred from the redirect
 * URI's path, falling back to the original URI's path, and selects a SmoothStreaming, DASH, HLS or
 * progressive source, each loading the original URI through the same data source factory. When the
 * Source carries subtitle info, a side-loaded subtitle source is merged with the media source.
 */
package tv.solvinia.mytvonline.exoplayer.util;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exoplayer.model.Source;

public class MediaSourceBuilder {
    private DataSource.Factory dataSourceFactory;
    private Source source;

    public MediaSourceBuilder setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    public MediaSourceBuilder setSource(Source source) {
        this.source = source;
        return this;
    }

    public MediaSource build() {
        // Copied to locals so the checks and the switch below work on one snapshot of the builder
        // fields.
        Source source = Assertions.checkNotNull(this.source);
        DataSource.Factory dataSourceFactory = Assertions.checkNotNull(this.dataSourceFactory);

        int originalType = Util.inferContentType(source.getOriginalUri().getPath());
        int redirectType = Util.inferContentType(source.getRedirectUri().getPath());

        // The redirect path decides the type, and the original path is used only when the redirect
        // gives TYPE_OTHER. A redirect path ending in .m3u8 chooses HLS whatever the original is,
        // while a redirect with no known extension and an original ending in .mpd chooses DASH.
        if (redirectType == C.TYPE_OTHER) {
            redirectType = originalType;
        }

        // Logs the chosen type, the isTs flag and the source; isTs does not take part in the
        // choice below.
        Log.d("MediaSourceBuilder", "inferMediaSourceType: " + parseContentTypeToString(redirectType)
                + " isTs: " + source.isTs() + " source: " + source);

        MediaSource mediaSource;

        // Whatever type is chosen, the source is created from the original URI, not the redirect
        // URI.
        switch (redirectType) {
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(source.getOriginalUri());
                break;
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(source.getOriginalUri());
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(source.getOriginalUri());
                break;
            case C.TYPE_OTHER:
                // Progressive playback swaps the default TS extractor for the custom factory
                // configured with setDisAllowForwardDiscontinueCorrect; other containers use the
                // default extractors.
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                        .setCustomTsExtractorFactory(new SolviniaTsExtractor.Factory()
                                .setDisAllowForwardDiscontinueCorrect());
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(source.getOriginalUri());
                break;
            default:
                // Any type outside the four handled ones ends the build with an exception.
                throw new IllegalStateException("Unsupported type: " + redirectType);
        }

        Source.SubtitleInfo subtitleInfo = source.getSubtitleInfo();
        SingleSampleMediaSource subtitleSource = null;

        if (subtitleInfo != null) {
            // The subtitle track is described by its id, MIME type and language and is flagged as
            // selected by default; TIME_UNSET leaves its duration unknown.
            Format format = Format.createTextSampleFormat(subtitleInfo.id, subtitleInfo.mimeType, C.SELECTION_FLAG_DEFAULT, subtitleInfo.language);
            subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(subtitleInfo.uri, format, C.TIME_UNSET);
        }

        // Merging plays both sources together, so the subtitle becomes an extra text track of the
        // media.
        return subtitleSource != null ? new MergingMediaSource(mediaSource, subtitleSource) : mediaSource;
    }

    /**
     * Names exist only for the log line; any unhandled value reads OTHER.
     */
    private static String parseContentTypeToString(int contentType) {
        switch (contentType) {
            case C.TYPE_DASH:
                return "DASH";
            case C.TYPE_SS:
                return "SMOOTH STREAMING";
            case C.TYPE_HLS:
                return "HLS";
            default:
                return "OTHER";
        }
    }
}
