/*
 * Fetches details, seasons, images, trailers, credits and cast filmographies for one configured
 * title, and reports each result to registered callbacks on the main thread. The public request
 * methods only post messages to a private background HandlerThread. AsyncHandler turns each
 * message into a use-case job on the shared JobManager, and each job's callback goes through
 * notifyCallback, which posts back to the main looper. initialize must run first, because messages
 * are dropped while the job manager is null. A configuration must be handled before any request,
 * since the handlers act only in the CONFIGURED state and read the category and tmdbId fields it
 * sets.
 */
package tv.solvinia.mytvonline.vod.tmdb.managers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.path.android.jobqueue.JobManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetEpisodeDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetSeasonDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.ImageEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieDetailEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieVideoEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.usecase.GetCreditsUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.usecase.GetDetailUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.usecase.GetImagesUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.usecase.GetMovieWithCastUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.usecase.GetSeasonDetailUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.usecase.GetVideosUseCase;
import tv.solvinia.mytvonline.vod.tmdb.model.Trailer;

/**
 * Subclasses supply only performGenerateId, which must turn the configured id into tmdbId; the
 * threading, queuing, state checks and callback delivery are shared here.
 */
abstract class BaseRetriever implements Retriever {
    /**
     * Set by initialize and cleared by release under the retriever's lock;
     * AsyncHandler.dispatchMessage treats null as "not usable" and drops messages.
     */
    JobManager manager;
    String category;
    /**
     * Kept as a string but parsed with Integer.parseInt by every request handler, so it must hold
     * a decimal integer by the time a request is handled.
     */
    String tmdbId;
    /**
     * Becomes null after release, which is how registration and the posted notify tasks detect a
     * released retriever.
     */
    Set<Callback> callbacks = new HashSet<>();
    private Handler callbackHandler;
    private HandlerThread asyncHandlerThread;
    private Handler asyncHandler;
    /**
     * Moves from CONFIGURING (set on the caller's thread) to CONFIGURED (set on the background
     * thread once an id is accepted), and back to IDLE on release.
     */
    private State state = State.IDLE;

    BaseRetriever() {
        // One dedicated thread per retriever, so all messages are handled one at a time, in
        // posting order.
        asyncHandlerThread = new HandlerThread("BaseRetriever_HandlerThread");
        asyncHandlerThread.start();
        asyncHandler = new AsyncHandler(asyncHandlerThread.getLooper());
        callbackHandler = new CallbackHandler();
    }

    abstract void performGenerateId(String response);

    /**
     * Must be called before any message is handled; until then AsyncHandler drops every message
     * because manager is null.
     */
    void initialize(Context context) {
        manager = RetrieverJobManager.getInstance(context);
        manager.start();
    }

    @Override
    public void release() {
        // Teardown order matters: callbacks go first so pending notify tasks find nothing to call,
        // then queued messages are removed and the thread is told to quit.
        Clog.r("BaseRetriever", "** handleRelease ** ");
        category = "";
        tmdbId = "";

        if (callbacks != null) {
            callbacks.clear();
            callbacks = null;
        }

        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
            callbackHandler = null;
        }

        if (asyncHandler != null) {
            asyncHandler.removeCallbacksAndMessages(null);
            asyncHandler = null;
        }

        if (asyncHandlerThread != null) {
            asyncHandlerThread.quitSafely();
            asyncHandlerThread = null;
        }

        // Takes the same lock as AsyncHandler.dispatchMessage, so a message already being handled
        // finishes before the manager is cleared, and any later one sees null and is dropped.
        synchronized (this) {
            if (manager != null) {
                manager.clear();
                manager = null;
            }
            state = State.IDLE;
        }
    }
    
    @Override
    public void configuration(String category, String id) {
        if (asyncHandler == null) {
            Clog.r(
                "BaseRetriever", "configuration failed. this retriever already released");
            return;
        }
        // Set immediately on the calling thread, so requests handled before this configuration
        // message is processed are refused by the state check.
        state = State.CONFIGURING;
        // A newer configuration replaces one still waiting in the queue; one already being handled
        // is not affected.
        if (asyncHandler.hasMessages(MSG_CONFIGURATION)) {
            asyncHandler.removeMessages(MSG_CONFIGURATION);
        }
        asyncHandler.obtainMessage(MSG_CONFIGURATION, new ConfigData(category, id)).sendToTarget();
    }

    @Override
    public void registerCallback(Callback callback) {
        Log.d("BaseRetriever", "registerCallback: " + callback);
        if (callbacks != null) {
            callbacks.add(callback);
        } else {
            Clog.r("BaseRetriever", "registerCallback failed. this retriever already released");
        }
    }

    @Override
    public void unregisterCallback(Callback callback) {
        Log.d("BaseRetriever", "unregisterCallback: " + callback);
        if (callbacks != null) {
            callbacks.remove(callback);
        } else {
            Clog.r("BaseRetriever", "unregisterCallback failed. this retriever already released");
        }
    }

    @Override
    public void requestDetails(Locale locale) {
        if (asyncHandler == null) {
            Clog.r("BaseRetriever", "requestDetails failed. this retriever already released");
            return;
        } 
        
        // Coalesces repeated calls: only the most recent pending details request, with its locale,
        // stays queued.
        if (asyncHandler.hasMessages(MSG_REQUEST_DETAILS)) asyncHandler.removeMessages(MSG_REQUEST_DETAILS);
        asyncHandler.obtainMessage(MSG_REQUEST_DETAILS, locale).sendToTarget();
    }

    @Override
    public void requestSeasonDetails(int season, Locale locale) {
        // Checked on the caller's thread against the category stored by the last handled
        // configuration, so it fails until that configuration has run on the background thread.
        if (!"tv".equals(category)) {
            Clog.r("BaseRetriever", "request season detail failed cause by category must be tv but category: " + category);
            return;
        }

        if (asyncHandler == null) {
            Clog.r("BaseRetriever", "requestSeasonDetails failed. this retriever already released");
            return;
        }

        if (asyncHandler.hasMessages(MSG_REQUEST_SESSION_DETAILS)) asyncHandler.removeMessages(MSG_REQUEST_SESSION_DETAILS);
        Message message = asyncHandler.obtainMessage(MSG_REQUEST_SESSION_DETAILS);
        // The season number travels in arg1 and the locale in obj; the handler casts obj back to
        // Locale and ignores the message otherwise.
        message.arg1 = season;
        message.obj = locale;
        asyncHandler.sendMessage(message);
    }

    @Override
    public void requestImages() {
        requestImages(DEFAULT_LOCALE);
    }

    @Override
    public void requestImages(Locale locale) {
        if (asyncHandler == null) {
            Clog.r("BaseRetriever", "requestImages failed. this retriever already released");
            return;
        } 
            
        if (asyncHandler.hasMessages(MSG_REQUEST_IMAGES)) asyncHandler.removeMessages(MSG_REQUEST_IMAGES);
        asyncHandler.obtainMessage(MSG_REQUEST_IMAGES, locale).sendToTarget();
    }

    @Override
    public void requestVideos() {
        requestVideos(DEFAULT_LOCALE);
    }

    @Override
    public void requestVideos(Locale locale) {
        if (asyncHandler == null) {
            Clog.r("BaseRetriever", "requestVideos failed. this retriever already released");
            return;
        } 
        
        if (asyncHandler.hasMessages(MSG_REQUEST_VIDEOS)) asyncHandler.removeMessages(MSG_REQUEST_VIDEOS);
        asyncHandler.obtainMessage(MSG_REQUEST_VIDEOS, locale).sendToTarget();
    }

    @Override
    public void requestCredits() {
        // Credits take no locale, so the message carries no object and the handler needs no type
        // check.
        if (asyncHandler == null) {
            Clog.r("BaseRetriever", "requestCredits failed. this retriever already released");
            return;
        } 
        
        if (asyncHandler.hasMessages(MSG_REQUEST_CREDITS)) asyncHandler.removeMessages(MSG_REQUEST_CREDITS);
        asyncHandler.obtainMessage(MSG_REQUEST_CREDITS)
                .sendToTarget();
    }

    @Override
    public void requestMoviesWithCast(Locale locale, int castId) {
        if (asyncHandler == null) {
            Clog.r("BaseRetriever", "requestMoviesWithCast failed. this retriever already released");
            return;
        } 

        if (asyncHandler.hasMessages(
            MSG_REQUEST_MOVIE_WITH_CAST)) asyncHandler.removeMessages(MSG_REQUEST_MOVIE_WITH_CAST);
        Message message = asyncHandler.obtainMessage(MSG_REQUEST_MOVIE_WITH_CAST);
        // The cast id goes in arg1 and the locale in obj, mirroring the season request.
        message.arg1 = castId;
        message.obj = locale;
        asyncHandler.sendMessage(message);
    }

    // Message codes handled by the background AsyncHandler
    private static final int MSG_CONFIGURATION = 924;
    private static final int MSG_REQUEST_DETAILS = 925;
    private static final int MSG_REQUEST_SESSION_DETAILS = 926;
    private static final int MSG_REQUEST_IMAGES = 927;
    private static final int MSG_REQUEST_VIDEOS = 928;
    private static final int MSG_REQUEST_CREDITS = 929;
    private static final int MSG_REQUEST_MOVIE_WITH_CAST = 930;

    /**
     * RELEASING is not assigned anywhere in this class; request handling checks only for
     * CONFIGURED.
     */
    enum State {
        IDLE, CONFIGURING, CONFIGURED, RELEASING
    }

    /**
     * Bundles both configuration strings so they fit in a single Message.obj.
     */
    private static class ConfigData {
        String category;
        String retrieverId;

        ConfigData(String category, String retrieverId) {
            this.category = category;
            this.retrieverId = retrieverId;
        }
    }

    /**
     * Bound to the main looper, so every callback notification runs on the UI thread regardless of
     * which thread produced the result.
     */
    private static class CallbackHandler extends Handler {
        CallbackHandler() {
            super(Looper.getMainLooper());
        }
    }

    private class AsyncHandler extends Handler {
        AsyncHandler(Looper looper) {
            super(looper);
        }

        /**
         * Wraps normal dispatch in the retriever's lock so handling never overlaps with release
         * clearing the manager.
         */
        @Override
        public void dispatchMessage(Message msg) {
            synchronized (BaseRetriever.this) {
                if (manager != null) super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Each request case checks the state before the payload type, so a request arriving
            // before configuration is only logged, not queued for later.
            switch (msg.what) {
                case MSG_CONFIGURATION:
                    if (msg.obj instanceof ConfigData) {
                        handleConfiguration(((ConfigData) msg.obj).category, ((ConfigData) msg.obj).retrieverId);
                    }
                    break;
                case MSG_REQUEST_DETAILS:
                    if (State.CONFIGURED.equals(state)) {
                        if (msg.obj instanceof Locale) {
                            handleRequestDetails((Locale) msg.obj);       
                        }
                    } else {
                        Clog.r("BaseRetriever", "retriever REQUEST_DETAILS failed cause by released");
                    }
                    break;
                case MSG_REQUEST_SESSION_DETAILS:
                    if (State.CONFIGURED.equals(state)) {
                        if (msg.obj instanceof Locale) {
                            handleRequestSeasonDetails(msg.arg1, (Locale) msg.obj);
                        }
                    } else {
                        Clog.r("BaseRetriever", "retriever REQUEST_SESSION_DETAILS failed cause by released");
                    }
                    break;
                case MSG_REQUEST_IMAGES:
                    if (State.CONFIGURED.equals(state)) {
                        if (msg.obj instanceof Locale) {
                            handleRequestImages((Locale) msg.obj);
                        }
                    } else {
                        Clog.r("BaseRetriever", "retriever REQUEST_IMAGES failed cause by released");
                    }
                    break;
                case MSG_REQUEST_VIDEOS:
                    if (State.CONFIGURED.equals(state)) {
                        if (msg.obj instanceof Locale) {
                            handleRequestVideos((Locale) msg.obj);
                        }
                    } else {
                        Clog.r("BaseRetriever", "retriever REQUEST_VIDEOS failed cause by released");
                    }
                    break;
                case MSG_REQUEST_CREDITS:
                    if (State.CONFIGURED.equals(state)) {
                        handleRequestCredits();
                    } else {
                        Clog.r("BaseRetriever", "retriever REQUEST_CREDITS failed cause by released");
                    }
                    break;
                case MSG_REQUEST_MOVIE_WITH_CAST:
                    if (State.CONFIGURED.equals(state)) {
                        if (msg.obj instanceof Locale) {
                            handleRequestMovieWithCast((Locale) msg.obj, msg.arg1);
                        }
                    } else {
                        Clog.r("BaseRetriever", "retriever MSG_REQUEST_MOVIE_WITH_CAST failed cause by released");
                    }
                    break;
            }
        }

        /**
         * Rejects an empty id, "0", and "n/a" in any letter case (for example "N/A") by reporting
         * a null configuration; any other id is handed to performGenerateId.
         */
        private void handleConfiguration(String category, String id) {
            if (TextUtils.isEmpty(id)) {
                Clog.r("BaseRetriever", "** provider, id must not be null id: " + id);
                notifyCallback(callback -> callback.onConfigurationFinished(null));
            } else if ("0".equals(id)) {
                Clog.r("BaseRetriever", "** retriever Id:  " + id + " is invalid");
                notifyCallback(callback -> callback.onConfigurationFinished(null));
            } else if ("n/a".equalsIgnoreCase(id)) {
                Clog.r("BaseRetriever", "** retriever Id:  " + id + " is invalid");
                notifyCallback(callback -> callback.onConfigurationFinished(null));
            } else {
                BaseRetriever.this.category = category;
                performGenerateId(id);
                // Set right after performGenerateId returns, not when any job it queued completes,
                // so requests may be accepted before tmdbId has been resolved.
                BaseRetriever.this.state = State.CONFIGURED;
            }
        }

        private void handleRequestDetails(Locale locale) {
            Clog.r("BaseRetriever", "** handleRequestDetails " + " language: "
                    + parseLocaleToCode(locale) + " ** " );
            // Passes the category, the tmdbId parsed to an int, and a language code such as
            // "pt-BR"; on error callbacks receive null instead of details.
            manager.addJob(new GetDetailUseCase("YOUR_TMDB_API_KEY", parseLocaleToCode(locale),
                    category,
                    Integer.parseInt(tmdbId),
                    new GetDetailUseCase.GetMovieDetailUseCaseCallback() {
                        @Override
                        public void onMovieDetailLoaded(MovieDetailEntity movieEntityWithDetails) {
                            notifyCallback(callback -> callback.onDetailUpdated(movieEntityWithDetails));
                        }

                        @Override
                        public void onError(String error) {
                            notifyCallback(callback -> callback.onDetailUpdated(null));
                        }
                    }));
        }

        private void handleRequestSeasonDetails(int season, Locale locale) {
            Clog.r("BaseRetriever", "** handleRequestSeasonDetails season: " + season
                + " language: " + parseLocaleToCode(locale) + "**");
            manager.addJob(new GetSeasonDetailUseCase("YOUR_TMDB_API_KEY", parseLocaleToCode(locale),
                Integer.parseInt(tmdbId), season, 
                new GetSeasonDetailUseCase.GetSeasonDetailUseCaseCallback() {

                    @Override
                    public void onSeasonDetailLoaded(GetSeasonDetailResponse response) {
                        // Relative paths are turned into full image URLs by prefixing the base
                        // image address; null poster or still paths stay null.
                        if (response.getPoster_path() != null)
                            response.setPoster_path("http://image.tmdb.org/t/p/original" + response.getPoster_path());
                        for (GetEpisodeDetailResponse episode : response.getEpisodes()) {
                            if (episode.getStill_path() != null)
                                episode.setStill_path("http://image.tmdb.org/t/p/original" + episode.getStill_path());
                        }
                        notifyCallback(callback -> callback.onSeasonDetailUpdated(season, response));
                    }

                    @Override
                    public void onError(String error) {
                        // The season number is still passed on error, so listeners can tell which
                        // season failed.
                        notifyCallback(callback -> callback.onSeasonDetailUpdated(season, null));
                    }

                }));
        }

        // Moves images in the locale's language towards the front
        private List<ImageEntity> sortByLocale(List<ImageEntity> images, Locale locale) {
            // Copies the list so the caller's list is not reordered. List.sort is stable, so
            // images keep their relative order within each group; for locale "en" and languages
            // [fr, en, de, en] the result is [en, en, fr, de].
            LinkedList<ImageEntity> result = new LinkedList<>(images);
            result.sort((image1, image2) -> {
                if (locale.getLanguage().equals(image1.getIso_639_1()))
                    return locale.getLanguage().equals(image2.getIso_639_1()) ? 0 : -1;
                else if (locale.getLanguage().equals(image2.getIso_639_1())) return 1;
                return 0;
            });
            return result;    
        }

        private void handleRequestImages(Locale locale) {
            Clog.r("BaseRetriever", "** handleRequestImages language: "
                    + parseLocaleToCode(locale) + " tmdb: " + tmdbId + "**");
            // The images job takes no language, because locale is applied afterwards through
            // sortByLocale.
            manager.addJob(new GetImagesUseCase("YOUR_TMDB_API_KEY", category,
                    Integer.parseInt(tmdbId),
                    new GetImagesUseCase.GetMovieImagesUseCaseCallback() {
                        @Override
                        public void onImagesUrlsLoaded(List<ImageEntity> backdrops, List<ImageEntity> posters) {
                            // Sorting happens before the paths are prefixed, and only the language
                            // field is compared, so the order is the same either way.
                            backdrops = sortByLocale(backdrops, locale);
                            posters = sortByLocale(posters, locale);

                            for (ImageEntity imageEntity : backdrops)
                                imageEntity.setFile_path("http://image.tmdb.org/t/p/original"
                                        + imageEntity.getFile_path());
                            for (ImageEntity imageEntity : posters)
                                imageEntity.setFile_path("http://image.tmdb.org/t/p/original"
                                        + imageEntity.getFile_path());
                                
                            // The reassigned parameters are not effectively final, so the lambda
                            // needs these final copies.
                            final List<ImageEntity> sortedBackdrops = backdrops;
                            final List<ImageEntity> sortedPosters = posters;
                            notifyCallback(callback -> callback.onImagesUpdated(sortedBackdrops, sortedPosters));
                        }

                        @Override
                        public void onError(String error) {
                            // On error both lists are empty rather than null, so listeners can
                            // iterate without null checks.
                            notifyCallback(callback -> callback.onImagesUpdated(Collections.emptyList(), Collections.emptyList()));
                        }
                    }));
        }

        private void handleRequestVideos(Locale locale) {
            Clog.r("BaseRetriever", "** handleRequestVideos language: " + parseLocaleToCode(locale));
            manager.addJob(new GetVideosUseCase("YOUR_TMDB_API_KEY", 
                    parseLocaleToCode(locale), category, Integer.parseInt(tmdbId),
                    new GetVideosUseCase.GetMovieVideosUseCaseCallback() {
                        @Override
                        public void onVideosUrlsLoaded(int id, List<MovieVideoEntity> results) {
                            // A null or empty result list is reported as the empty trailer, for
                            // the requested locale.
                            if (results == null || results.isEmpty()) {
                                notifyCallback(callback -> callback.onTrailerUpdated(locale, Trailer.getEmptyTrailer()));
                            } else {
                                List<MovieVideoEntity> videoInfos = new ArrayList<>(results);
                                // Only the first entry that builds a non-empty trailer is
                                // reported. If every entry builds an empty one, no trailer
                                // callback fires for this request.
                                for (MovieVideoEntity info : videoInfos) {
                                    Trailer.Builder builder = new Trailer.Builder();
                                    builder.setType(info.getSite())
                                            .setTrailerKey(info.getKey());
                                    final Trailer trailer = builder.build();
                                    if (!trailer.isEmptyTrailer()) {
                                        notifyCallback(callback -> callback.onTrailerUpdated(locale, trailer));
                                        break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            notifyCallback(callback -> callback.onTrailerUpdated(locale, Trailer.getEmptyTrailer()));
                        }
                    }));
        }

        private void handleRequestCredits() {
            Clog.r("BaseRetriever", "** handleRequestCredits ** " );
            manager.addJob(new GetCreditsUseCase("YOUR_TMDB_API_KEY", category,
                    Integer.parseInt(tmdbId),
                    new GetCreditsUseCase.GetCreditsUseCaseCallback() {
                        @Override
                        public void onCastFound(List<CastEntity> results) {
                            // The copy holds the same CastEntity objects, so prefixing the profile
                            // paths here also changes the entities that the original results list
                            // passes to the callbacks.
                            List<CastEntity> credits = new ArrayList<>(results);
                            for (CastEntity credit : credits)
                                if (credit.getProfile_path() != null)
                                    credit.setProfile_path(
                                            "http://image.tmdb.org/t/p/original" + credit.getProfile_path());
                            notifyCallback(callback -> callback.onCreditsUpdated(results));
                        }

                        @Override
                        public void onError(String error) {
                            notifyCallback(callback -> callback.onCreditsUpdated(Collections.emptyList()));
                        }
                    }));
        }

        private void handleRequestMovieWithCast(Locale locale, int castId) {
            // Unlike the other jobs, this one uses castId instead of tmdbId and does not read the
            // category.
            manager.addJob(new GetMovieWithCastUseCase("YOUR_TMDB_API_KEY", parseLocaleToCode(locale), castId,
                    new GetMovieWithCastUseCase.GetMovieWithCastUseCaseCallback() {
                        @Override
                        public void onMovieWithCastFounded(List<MovieEntity> moviesWithCast) {
                            notifyCallback(callback -> callback.onMovieWithCastUpdated(moviesWithCast));
                        }

                        @Override
                        public void onError(String error) {
                            notifyCallback(callback -> callback.onMovieWithCastUpdated(Collections.emptyList()));
                        }
                    }));
        }

        /**
         * Builds a language tag from the language and, if present, the country: Locale("pt", "BR")
         * gives "pt-BR", and a locale with no country such as "en" gives "en".
         */
        private String parseLocaleToCode(Locale locale) {
            String language = locale.getLanguage();
            String region = locale.getCountry();
            StringBuilder builder = new StringBuilder();
            builder.append(language);
            if (!TextUtils.isEmpty(region)) {
                builder.append("-").append(region);
            }
            return builder.toString();
        }
    }

    /**
     * Reads callbackHandler once into a local so a concurrent release cannot null it between the
     * check and the post.
     */
    void notifyCallback(Consumer<Callback> notifyCallback) {
        Handler handler = callbackHandler;
        if (handler != null) {
            handler.post(() -> {
                // Checks callbacks when the posted task runs, so notifications queued before
                // release reach nobody. Iterating a copy lets callbacks register or unregister
                // during dispatch without a ConcurrentModificationException.
                if (callbacks != null) new LinkedList<>(callbacks).forEach(notifyCallback);
            });
        } else {
            Clog.r("BaseRetriever", "notifyCallback failed. this retriever already released");
        }
    }
}
