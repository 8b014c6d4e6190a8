/*
 * Builds ExoPlayer media sources for a URI from a detected or forced media type, and watches their
 * loads so it can fall back or report failures. createMediaSource takes the type from a
 * ThreadWorker result or from setMediaType and passes it to detectAndCreateMediaSource. That
 * method picks an HLS or progressive source over a RecordSinkAdapterDataSourceManager and returns
 * both; the radio variant builds plain sources on the secondary factory. Each source gets an event
 * listener that, on an unrecognized format, rebuilds once with the fallback type and hands the
 * result to the MediaLoaderCallback, and on some cancelled loads reports a network exception
 * directly or through the shared TimeBomb. That TimeBomb is cancelled when a new source is
 * created, a load starts or a period is released.
 */
package tv.solvinia.mytvonline.exolib.source;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.TimeCalibrator;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Predicate;

import java.io.FileNotFoundException;
import java.io.IOException;

import tv.solvinia.mytvonline.exolib.Constant;
import tv.solvinia.mytvonline.exolib.Dtv;
import tv.solvinia.mytvonline.exolib.extractor.DvbtScanExtractor;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaDataHlsExtractorFactory;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaHlsExtractor;
import tv.solvinia.mytvonline.exolib.extractor.SolviniaTsExtractor;
import tv.solvinia.mytvonline.exolib.extractor.MultiProgramTsExtractor;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaErrorHandlingPolicy;
import tv.solvinia.mytvonline.exolib.upstream.SolviniaUdpSource;
import tv.solvinia.mytvonline.exolib.util.Exclude;
import tv.solvinia.mytvonline.exolib.util.SolviniaDatabase;
import tv.solvinia.mytvonline.exolib.util.Logger;
import tv.solvinia.mytvonline.exolib.util.ThreadWorker;
import tv.solvinia.mytvonline.exolib.util.TimeBomb;
import tv.solvinia.mytvonline.exolib.util.Utils;

public class AutoDetectMediaSourceFactory {

    /**
     * Radio counterpart of AutoDetectMediaSourceEventListener. Error handling is the same, but
     * fallback sources come from detectAndCreateRadioMediaSource, and a starting load reports no
     * media type.
     */
    public class AutoDetectMediaSourceEventListenerForRadio implements MediaSourceEventListener {
        public final Uri uri;
        public final int mediaType;
        /**
         * Type used for the single rebuild after an unrecognized format. When it equals mediaType,
         * no rebuild is left.
         */
        public final int fallbackType;

        public AutoDetectMediaSourceEventListenerForRadio(Uri uri, int mediaType, int fallbackType) {
            this.uri = uri;
            this.mediaType = mediaType;
            this.fallbackType = fallbackType;
        }

        /**
         * Reports the failure as an UnexpectedLoaderException through onNetworkException, so the
         * callback handles it like an unrecoverable load.
         */
        private void forceRetry() {
            logger.w("Force Retry!");
            if (callback != null) {
                callback.onNetworkException(uri, new Loader.UnexpectedLoaderException(new Throwable("Can't recovery")));
            }
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            if (error instanceof UnrecognizedInputFormatException) {
                logger.w("Loader Error:: UnrecognizedInputFormatException");
                // The rebuild passes fallbackType as both the media type and the fallback, so the
                // new listener holds equal values and a second unrecognized format is only logged
                // instead of looping.
                if (mediaType != fallbackType && callback != null) {
                    MediaSource mediaSource = detectAndCreateRadioMediaSource(uri, fallbackType, fallbackType);
                    callback.onUnrecognizedInputFormatForRadio(mediaSource);
                } else {
                    logger.e("Exception is not processed!. Maybe player will stop.");
                }
            }  else {
                // Errors that the loader did not cancel are only logged.
                if (wasCanceled) {
                    if (error instanceof ParserException || error instanceof FileNotFoundException || error instanceof Loader.UnexpectedLoaderException) {
                        logger.e("Loader Error: can not recovery! So call onNetworkException - %s", error.getMessage());
                        if (callback != null) callback.onNetworkException(uri, error);
                    } else {
                        logger.w("Loader Error: can not recovery!, but pass to player %s", error.getMessage());
                        // Other cancelled errors arm the shared timeBomb with 1000 and forceRetry.
                        // A later load start or period release calls cancel on it.
                        timeBomb.setup(1000, () -> AutoDetectMediaSourceEventListenerForRadio.this.forceRetry());
                    }
                } else {
                    logger.w("Loader Error, but recovery :: %s", error.getMessage());
                }
            }
        }

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.i("onLoadStarted");
            // A new load disarms any pending forceRetry, including one armed by another listener,
            // because timeBomb is shared.
            timeBomb.cancel();
        }

        @Override
        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            logger.i("onMediaPeriodReleased");
            timeBomb.cancel();
        }
    }

    /**
     * Listener attached by detectAndCreateMediaSource. It keeps the handler so that a fallback
     * source can be built with the same handler.
     */
    public class AutoDetectMediaSourceEventListener implements MediaSourceEventListener {
        public final Uri uri;
        public final int mediaType;
        public final int fallbackType;
        public final Handler handler;

        public AutoDetectMediaSourceEventListener(Uri uri, int mediaType, int fallbackType, Handler handler) {
            this.uri = uri;
            this.mediaType = mediaType;
            this.fallbackType = fallbackType;
            this.handler = handler;
        }

        private void forceRetry() {
            logger.w("Force Retry!");
            if (callback != null) {
                callback.onNetworkException(uri, new Loader.UnexpectedLoaderException(new Throwable("Can't recovery")));
            }
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            if (error instanceof UnrecognizedInputFormatException) {
                logger.w("Loader Error:: UnrecognizedInputFormatException");
                error.printStackTrace();
                if (mediaType != fallbackType && callback != null) {
                    // Example: a source built as MEDIA_TYPE_HLS_VOD with fallback
                    // MEDIA_TYPE_HLS_LIVE fails to parse. This call builds a progressive source
                    // with type and fallback both 3 and passes the pair to
                    // onUnrecognizedInputFormat; a further parse failure on that source is only
                    // logged.
                    Pair<MediaSource, RecordSinkAdapterDataSourceManager> pair = detectAndCreateMediaSource(uri, fallbackType, fallbackType, handler);
                    callback.onUnrecognizedInputFormat(pair);
                } else {
                    logger.e("Exception is not processed!. Maybe player will stop.");
                }
            } else {
                if (wasCanceled) {
                    if (error instanceof ParserException || error instanceof FileNotFoundException || error instanceof Loader.UnexpectedLoaderException) {
                        logger.e("Loader Error: can not recovery! So call onNetworkException - %s", error.getMessage());
                        if (callback != null) callback.onNetworkException(uri, error);
                    } else {
                        logger.w("Loader Error: can not recovery!, but pass to player '%s'", error.getMessage());
                        timeBomb.setup(1000, () -> AutoDetectMediaSourceEventListener.this.forceRetry());
                    }
                } else {
                    logger.w("Loader Error, but recovery :: %s", error.getMessage());
                }
            }
        }

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            logger.i("onLoadStarted");
            if (callback != null) {
                // A load that starts with zero duration counts as live. For HLS sources, zero
                // reports MEDIA_TYPE_HLS_LIVE and any other value reports MEDIA_TYPE_HLS_VOD. For
                // every other type only the zero case is reported, as MEDIA_TYPE_PROGRESSIVE_LIVE.
                if (mediaType == MEDIA_TYPE_HLS_VOD) {
                    if (loadEventInfo.loadDurationMs == 0) {
                        callback.onSelectedMediaType(MEDIA_TYPE_HLS_LIVE, uri);
                    } else {
                        callback.onSelectedMediaType(MEDIA_TYPE_HLS_VOD, uri);
                    }
                } else {
                    if (loadEventInfo.loadDurationMs == 0) {
                        callback.onSelectedMediaType(MEDIA_TYPE_PROGRESSIVE_LIVE, uri);
                    }
                }
            }
            timeBomb.cancel();
        }

        @Override
        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            logger.i("onMediaPeriodReleased");
            timeBomb.cancel();
        }
    }

    /**
     * Receiver of what the listeners find: fallback sources after a format failure, the media type
     * seen at load start, and unrecoverable network errors.
     */
    public interface MediaLoaderCallback {
        void onUnrecognizedInputFormat(Pair<MediaSource, RecordSinkAdapterDataSourceManager> mediaSource);
        void onUnrecognizedInputFormatForRadio(MediaSource mediaSource);
        void onSelectedMediaType(int mediaType, Uri uri);
        void onNetworkException(Uri uri, IOException e);
    }

    public final Context context;
    public final DataSource.Factory primarySourceFactory;
    public final DataSource.Factory secondarySourceFactory;
    public final DefaultExtractorsFactory extractorsFactory;
    public final MediaLoaderCallback callback;
    public final Handler handler;

    public static final Logger logger = new Logger("ExoLib", "AutoDetect");

    /**
     * Type codes used by the switches below. The values 4, 6 and 7 are also handled there, without
     * named constants.
     */
    public static final int MEDIA_TYPE_VOD = 0;
    public static final int MEDIA_TYPE_PROGRESSIVE_LIVE = 1;
    public static final int MEDIA_TYPE_HLS_VOD = 2;
    public static final int MEDIA_TYPE_HLS_LIVE = 3;

    /**
     * -1 means the detected type is used. Any other value set by setMediaType replaces it in
     * createMediaSource.
     */
    public int forcedMediaType = -1;

    public final HlsPlaylistTracker.Factory playlistTrackerFactory;
    public final boolean lowRam;

    public final TimeCalibrator.OnCalibration calibration;
    /**
     * A single timer shared by every listener this factory creates.
     */
    public TimeBomb timeBomb;

    public AutoDetectMediaSourceFactory(
            Context context,
            DataSource.Factory primarySourceFactory,
            DataSource.Factory secondarySourceFactory,
            Handler handler,
            MediaLoaderCallback callback,
            SolviniaDatabase.Directory hlsDirectory, TimeCalibrator.OnCalibration calibration) {
        // Storing the application context means the factory does not hold on to the caller's
        // context. lowRam and the Exclude checks still receive the context as passed.
        this.context = context.getApplicationContext();
        this.primarySourceFactory = primarySourceFactory;
        this.secondarySourceFactory = secondarySourceFactory;
        extractorsFactory = new DefaultExtractorsFactory();
        this.handler = handler;
        this.callback = callback;

        this.calibration = calibration;
        // Playlist tracker factory over the given directory. Only the HLS sources from
        // detectAndCreateMediaSource use it.
        playlistTrackerFactory = new SolviniaHlsPlaylistTracker.FACTORY(hlsDirectory);

        extractorsFactory.setTsExtractorFlags(1);
        extractorsFactory.setTsExtractorToForceLiveStream();
        extractorsFactory.setTsExtractorOperationToBG(true);
        // The calibrator set on the shared extractors factory accepts every calibration by
        // returning true. The calibration passed to the constructor goes instead to each
        // RecordSinkAdapterDataSourceManager.
        extractorsFactory.setTsTimeCalibrator(new TimeCalibrator.OnCalibration() {
            @Override
            public boolean onCalibration(long elapsedTime, long pcrTime) {
                return true;
            }
        });

        timeBomb = new TimeBomb();
        lowRam = Constant.isLowRamPlayerModel(context);

        Exclude.checkApplication(context);
        Exclude.checkDevice(context);
        Exclude.checkHal(context);
        Log.i("ExoLib", Constant.printLibInfo());

    }

    public AutoDetectMediaSourceFactory setDrmSessionManager(DrmSessionManager<?> drmSessionManager) {
        return this;
    }

    /**
     * The int argument becomes the media type and the fallback is -1, so the chosen branch
     * supplies its default fallback.
     */
    public Pair<MediaSource, RecordSinkAdapterDataSourceManager> createMediaSource(Uri uri, int toBeOptimizeWhatever, Handler handler) {
        return detectAndCreateMediaSource(uri, -1, toBeOptimizeWhatever, handler);
    }

    public Pair<MediaSource, RecordSinkAdapterDataSourceManager> createMediaSource(ThreadWorker<UriDetectPredArgResult> uriPredArg) {
        // Disarms any retry still pending from the previous source before the new one is built.
        timeBomb.cancel();
        UriDetectPredArgResult result;
        int detectionResultType;

        // With no forced type, the worker's result supplies both the URI and the detected type.
        // Otherwise peekResult supplies only the URI, and forcedMediaType is used as the type.
        if (forcedMediaType == -1) {
            result = uriPredArg.result();
            detectionResultType = result.resultMediaType();
        } else {
            result = uriPredArg.peekResult();
            detectionResultType = forcedMediaType;
        }
        return detectAndCreateMediaSource(result.getUri(), -1, detectionResultType, handler);
    }

    public MediaSource createMediaSourceForRadio(ThreadWorker<UriDetectPredArgResult> uriPredArg) {
        timeBomb.cancel();
        UriDetectPredArgResult result;
        int detectionResultType;

        if (forcedMediaType == -1) {
            result = uriPredArg.result();
            detectionResultType = result.resultMediaType();
        } else {
            result = uriPredArg.peekResult();
            detectionResultType = forcedMediaType;
        }

        return detectAndCreateRadioMediaSource(result.getUri(), -1, detectionResultType);
    }

    /**
     * Passing -1 returns to the detected type. The method returns this, so calls can be chained.
     */
    public AutoDetectMediaSourceFactory setMediaType(int forcedMediaType) {
        this.forcedMediaType = forcedMediaType;
        return this;
    }


    public AutoDetectMediaSourceFactory setPcrLogger(Predicate<Long> predicate) {
        extractorsFactory.setTsExtractorPcrLogger(predicate);
        return this;
    }

    /**
     * Adapts an already computed result to ThreadWorker so createMediaSource can take it. The
     * wrapper copies the URI and result type, and both result and peekResult return the wrapper
     * itself.
     */
    public class NonThreadWrapperUriDetectPred extends UriDetectPredArgResult implements ThreadWorker<UriDetectPredArgResult>  {
        public NonThreadWrapperUriDetectPred(UriDetectPredArgResult other) {
            super(other.getUri());
            setResultType(other.resultMediaType());
        }

        @Override
        public UriDetectPredArgResult result() {
            return this;
        }

        @Override
        public UriDetectPredArgResult peekResult() {
            return this;
        }
    }

    /**
     * Builds a source on secondarySourceFactory without a recording sink, and attaches the radio
     * listener when the factory's handler is set. Types 0 and 1 throw RuntimeException.
     */
    public MediaSource detectAndCreateRadioMediaSource(Uri lastUri, int toBeOptimizeWhatever, int mediaType) {
        if (logger.isEnableD()) {
            logger.d("Last uri : " + lastUri);
        }
        MediaSource mediaSource;
        switch (mediaType) {
            case MEDIA_TYPE_VOD:
                logger.i("Detected DASH");
                throw new RuntimeException("not yet!");
            case MEDIA_TYPE_PROGRESSIVE_LIVE:
                logger.i("Detected SS");
                throw new RuntimeException("not yet!");
            case MEDIA_TYPE_HLS_VOD: {
                logger.i("Detected HLS");
                mediaSource = new HlsMediaSource.Factory(secondarySourceFactory).createMediaSource(lastUri);
                // The default fallback for HLS is MEDIA_TYPE_HLS_LIVE, which maps to a progressive
                // source. The progressive branches default to MEDIA_TYPE_HLS_VOD, so each kind
                // tries the other kind once.
                if (toBeOptimizeWhatever == -1) {
                    toBeOptimizeWhatever = MEDIA_TYPE_HLS_LIVE;
                }
                break;
            }
            case 4:
            case MEDIA_TYPE_HLS_LIVE: {
                logger.i(mediaType == 4 ? "Detected Stream OTHER" : "Detected OTHER");
                mediaSource = new ProgressiveMediaSource.Factory(secondarySourceFactory, extractorsFactory).createMediaSource(lastUri);
                if (toBeOptimizeWhatever == -1) {
                    toBeOptimizeWhatever = MEDIA_TYPE_HLS_VOD;
                }
                break;
            }
            case 6: {
                logger.i("Detected DVBT Multicast");
                lastUri.getHost().split("\\.");
                mediaSource = new ProgressiveMediaSource.Factory(secondarySourceFactory, TsExtractor.FACTORY).createMediaSource(Uri.parse("udp://@224.0.0.1:10008"));
                break;
            }
            case 7: {
                logger.i("Detected Stream UDP");
                // Type 7 reads through SolviniaUdpSource instead of secondarySourceFactory.
                mediaSource = new ProgressiveMediaSource.Factory(new SolviniaUdpSource.UdpDataSourceFactory(), extractorsFactory).createMediaSource(lastUri);
                if (toBeOptimizeWhatever == -1) {
                    toBeOptimizeWhatever = MEDIA_TYPE_HLS_VOD;
                }
                break;
            }
            default: {
                logger.i("Detected Other Protocol");
                mediaSource = new ProgressiveMediaSource.Factory(secondarySourceFactory, extractorsFactory).createMediaSource(lastUri);
                if (toBeOptimizeWhatever == -1) {
                    toBeOptimizeWhatever = MEDIA_TYPE_HLS_VOD;
                }
                break;
            }
        }

        // Without a handler no listener is added, so format fallback and network reports are off
        // for this source.
        if (handler != null) {
            mediaSource.addEventListener(handler, new AutoDetectMediaSourceEventListenerForRadio(lastUri, mediaType, toBeOptimizeWhatever));
        }

        return mediaSource;
    }

    /**
     * Returns null for -1 and throws RuntimeException for types 0 and 1. Every other type returns
     * the media source paired with the RecordSinkAdapterDataSourceManager it reads through. The
     * handler argument, not the field, is the one given to the listener.
     */
    public Pair<MediaSource, RecordSinkAdapterDataSourceManager> detectAndCreateMediaSource(Uri lastUri, int toBeOptimizeWhatever, int mediaType, Handler handler) {
        if (logger.isEnableD()) {
            logger.d("Last uri : " + lastUri);
        }
        MediaSource mediaSource;
        RecordSinkAdapterDataSourceManager dataSourceManager;
        switch (mediaType) {
            case -1:
                logger.i("Detected NONE!");
                return null;
            case MEDIA_TYPE_VOD:
                logger.i("Detected DASH");
                throw new RuntimeException("not yet!");
            case MEDIA_TYPE_PROGRESSIVE_LIVE:
                logger.i("Detected SS");
                throw new RuntimeException("not yet!");
            case MEDIA_TYPE_HLS_VOD: {
                logger.i("Detected HLS");
                // The HLS source reads through the manager, which is also set as the sink on the
                // extractor factory, and it uses the directory-backed playlist tracker.
                dataSourceManager = new RecordSinkAdapterDataSourceManager(lastUri, mediaType, primarySourceFactory, lowRam, calibration);

                mediaSource = new HlsMediaSource.Factory(dataSourceManager)
                    .setPlaylistTrackerFactory(playlistTrackerFactory)
                    .disableAlternateMediaAudio()
                    .setExtractorFactory(new SolviniaDataHlsExtractorFactory().setSink(dataSourceManager))
                    .createMediaSource(lastUri)
                ;
                if (toBeOptimizeWhatever == -1) {
                    toBeOptimizeWhatever = MEDIA_TYPE_HLS_LIVE;
                }
                break;
            }
            case 4:
            case 7:
            case MEDIA_TYPE_HLS_LIVE: {
                if (mediaType == 4) {
                    logger.i("Detected Stream OTHER");
                } else if (mediaType == 7) {
                    logger.i("Detected Stream UDP");
                } else {
                    logger.i("Detected OTHER");
                }
                // Types 4, 7 and MEDIA_TYPE_HLS_LIVE share one progressive source that uses
                // SolviniaErrorHandlingPolicy.
                dataSourceManager = new RecordSinkAdapterDataSourceManager(lastUri, mediaType, primarySourceFactory, lowRam, calibration);

                mediaSource = new ProgressiveMediaSource.Factory(dataSourceManager, extractorsFactory)
                    .setLoadErrorHandlingPolicy(new SolviniaErrorHandlingPolicy())
                    .createMediaSource(lastUri);
                if (toBeOptimizeWhatever == -1) {
                    toBeOptimizeWhatever = MEDIA_TYPE_HLS_VOD;
                }

                ((ProgressiveMediaSource)mediaSource).setOnSelectedExtractor(new Predicate<Extractor>() {
                    @Override
                    public boolean evaluate(Extractor extractor) {
                        if (!(extractor instanceof TsExtractor) && !(extractor instanceof SolviniaTsExtractor) && !(extractor instanceof SolviniaDataHlsExtractorFactory.HlsChunkMedia) && !(extractor instanceof DvbtScanExtractor) && !(extractor instanceof SolviniaHlsExtractor) && !(extractor instanceof MultiProgramTsExtractor)) {
                            logger.i("is VOD");
                            if (callback != null) {
                                callback.onSelectedMediaType(MEDIA_TYPE_VOD, lastUri);
                            }
                        } else {
                            logger.i("is not VOD");
                        }
                        return false;
                    }
                });
                break;
            }
            case 6: {
                logger.i("Detected DVBT Multicast");

                dataSourceManager = new RecordSinkAdapterDataSourceManager(lastUri, mediaType, primarySourceFactory, lowRam, calibration);

                // host holds "serviceId.onid.tsid"
                String[] params = lastUri.getHost().split("\\.");

                // Example: host 100.2.3 gives serviceId 100, onid 2 and tsid 3, and the last path
                // segment is converted by safeStringToLong with default 0. A host with fewer than
                // three dot-separated parts throws ArrayIndexOutOfBoundsException, and non-numeric
                // parts throw NumberFormatException.
                dataSourceManager.setDvbExtractorParam(2, Utils.safeStringToLong(lastUri.getLastPathSegment(), 0L)).setServiceId(Integer.valueOf(params[0])).setOnid(Integer.valueOf(params[1])).setTsid(Integer.valueOf(params[2]));

                // This source loads Dtv.BCAST_MULTICAST_URI rather than lastUri, and the fallback
                // is left as it was passed in.
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceManager, TsExtractor.FACTORY).createMediaSource(Dtv.BCAST_MULTICAST_URI);
                break;
            }
            default: {
                logger.i("Detected Other Protocol");
                // Unknown types wrap primarySourceFactory in a DefaultDataSourceFactory built with
                // the application context before handing it to the manager.
                dataSourceManager = new RecordSinkAdapterDataSourceManager(lastUri, mediaType, new DefaultDataSourceFactory(context, primarySourceFactory), lowRam, calibration);

                mediaSource = new ProgressiveMediaSource.Factory(dataSourceManager, extractorsFactory).createMediaSource(lastUri);
                if (toBeOptimizeWhatever == -1) {
                    toBeOptimizeWhatever = MEDIA_TYPE_HLS_VOD;
                }
                break;
            }
        }

        if (handler != null) {
            mediaSource.addEventListener(handler, new AutoDetectMediaSourceEventListener(lastUri, mediaType, toBeOptimizeWhatever, handler));
        }
        return Pair.create(mediaSource, dataSourceManager);
    }
}
