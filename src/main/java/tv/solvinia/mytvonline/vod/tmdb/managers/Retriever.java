package tv.solvinia.mytvonline.vod.tmdb.managers;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetSeasonDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.ImageEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieDetailEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;
import tv.solvinia.mytvonline.vod.tmdb.model.Trailer;

/**
 * Contract for fetching movie or series metadata, with results delivered through registered
 * callbacks.
 */
public interface Retriever {
    /**
     * Locale used when a request is not tied to one.
     */
    Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * API configuration
     */
    void configuration(String apiKey, String apiUrl);

    interface Callback {
        /**
         * Called once the configuration is finished.
         *
         * @param retriever the configured retriever, or null if it failed.
         */
        void onConfigurationFinished(Retriever retriever);

        /**
         * After retrieved details.
         */
        void onDetailUpdated(MovieDetailEntity detailEntity);

        /**
         * After retrieved images.
         */
        void onImagesUpdated(List<ImageEntity> backdrops, List<ImageEntity> posters);

        /**
         * After retrieved trailer keys.
         */
        void onTrailerUpdated(Locale locale, Trailer trailer);

        /**
         * After discover Movies with Cast
         */
        void onMovieWithCastUpdated(List<MovieEntity> movieEntities);

        /**
         * After detailed information of tv series season
         */
        void onSeasonDetailUpdated(int seasonNumber, GetSeasonDetailResponse response);

        /**
         * After retrieved credits.
         */
        void onCreditsUpdated(List<CastEntity> entity);
    }

    /**
     * Empty defaults, so an observer overrides only the callbacks it needs.
     */
    abstract class AbstractCallback implements Callback {
        @Override
        public void onConfigurationFinished(Retriever retriever) {
        }

        @Override
        public void onDetailUpdated(MovieDetailEntity detailEntity) {
        }

        @Override
        public void onImagesUpdated(List<ImageEntity> backdrops, List<ImageEntity> posters) {
        }

        @Override
        public void onTrailerUpdated(Locale locale, Trailer trailer) {
        }

        @Override
        public void onMovieWithCastUpdated(List<MovieEntity> movieEntities) {
        }

        @Override
        public void onSeasonDetailUpdated(int seasonNumber, GetSeasonDetailResponse response) {
        }

        @Override
        public void onCreditsUpdated(List<CastEntity> entity) {
        }
    }

    /**
     * Register a callback
     *
     * @param retrieveCallback provide who is going to observe the retrieving status.
     */
    void registerCallback(Callback retrieveCallback);

    /**
     * Unregister callback
     * @param callback removed callback
     */
    void unregisterCallback(Callback callback);

    /**
     * Release the retriever.
     */
    void release();

    /**
     * Retrieve detail information which includes Overview of the media.
     */
    void requestDetails(Locale locale);

    void requestImages();

    void requestImages(Locale locale);

    void requestVideos();

	void requestVideos(Locale locale);

    /**
     * Discover VODs with total_count and cast info.
     * @param locale setup target locale
     * @param page current page
     */
    void requestMoviesWithCast(Locale locale, int page);

	/**
     * Tv series detailed information by season.
     * @param season season number
     * @param locale setup target locale
     */
    void requestSeasonDetails(int season, Locale locale);

    /**
     * Request credits.
     */
    void requestCredits();

    /**
     * Picks the implementation by provider name.
     */
    final class Builder {
        /**
         * @param provider name of the provider, tmdb or imdb; null is returned for any other
         */
        public Retriever build(Context context, String provider) {
            BaseRetriever retriever = null;
            // Matching ignores case, and calling equalsIgnoreCase on the literal makes a null
            // provider fall through to the null result instead of throwing.
            if ("tmdb".equalsIgnoreCase(provider)) {
                retriever = new TmdbRetriever();
            } else if ("imdb".equalsIgnoreCase(provider)) {
                retriever = new ExternalRetriever();
            }

            // Only a created retriever is initialized, so callers get an initialized instance or
            // null, never an uninitialized one.
            if (retriever != null) {
                retriever.initialize(context);
            }
            return retriever;
        }
    }
}
