/*
 * Builds one shared Retrofit client for the TMDB REST API and declares its routes. http() creates
 * the adapter on first use, taking the endpoint from a system property or the public default, and
 * caches the generated ROUTES proxy for every later caller. Each route is asynchronous: it returns
 * nothing and delivers either the parsed body or a RetrofitError to the Callback passed last,
 * which is how the use cases in this package consume it.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain;

import android.os.SystemProperties;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import tv.solvinia.mytvonline.vod.tmdb.domain.response.FindResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetCreditsResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetDiscoverMovieResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetEpisodeDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetImageConfigurationResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetImagesResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetSeasonDetailResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetVideosResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.SearchMovieResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieDetailEntity;

public class API {
    public static final String BASE_URL = "https://api.themoviedb.org/3";

    /**
     * System property that points the app at another TMDB server (same routes, no trailing
     * slash), read when the adapter is built.
     */
    public static final String BASE_URL_PROPERTY = "persist.sys.mol.tmdb_url";

    /**
     * Cached proxy, null until the first http() call; nothing here replaces it afterwards.
     */
    private static ROUTES sRoutes;

    /**
     * Because the adapter is built once, the endpoint property is read only on the first call, and
     * later changes to it do not reach the cached routes. SystemProperties.get falls back to
     * BASE_URL when the property is unset.
     */
    public static ROUTES http() {
        if (sRoutes == null) {
            sRoutes = new RestAdapter.Builder()
                    .setEndpoint(SystemProperties.get(BASE_URL_PROPERTY, BASE_URL))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build().create(ROUTES.class);
        }
        return sRoutes;
    }

    public interface ROUTES {
        @GET("/configuration")
        void configurations(
                @Query("api_key") String apiKey,
                Callback<GetImageConfigurationResponse> callback);

        /**
         * Returns one page of movies featuring the cast member; callers walk the pages by passing
         * 1, 2, 3 and so on.
         */
        @GET("/discover/movie")
        void requestMovieWithCast(
                @Query("api_key") String apiKey,
                @Query("language") String iso639_1,
                @Query("with_cast") int castId,
                @Query("page") int page,
                Callback<GetDiscoverMovieResponse> callback);

        /**
         * The category segment selects what is searched, e.g. "movie" gives
         * /search/movie?query=...
         */
        @GET("/search/{category}")
        void search(
                @Query("api_key") String apiKey,
                @Query("query") String query,
                @Path("category") String category,
                Callback<SearchMovieResponse> callback);

        /**
         * external_source names the catalogue the ID belongs to, e.g. imdb_id for an IMDb ID.
         */
        @GET("/find/{external_id}")
        void find(
                @Query("api_key") String apiKey,
                @Query("external_source") String externalSourceID,
                @Path("external_id") String externalId,
                Callback<FindResponse> callback);

        @GET("/{category}/{id}/images")
        void requestImages(
                @Query("api_key") String apiKey,
                @Path("category") String category,
                @Path("id") int id,
                Callback<GetImagesResponse> callback);

        @GET("/{category}/{id}/credits")
        void requestCredits(
                @Query("api_key") String apiKey,
                @Path("category") String category,
                @Path("id") int id,
                Callback<GetCreditsResponse> callback);

        @GET("/{category}/{id}/videos")
        void requestVideos(
                @Query("api_key") String apiKey,
                @Query("language") String iso639_1,
                @Path("category") String category,
                @Path("id") int id,
                Callback<GetVideosResponse> callback);

        /**
         * The body is parsed as MovieDetailEntity whatever category is passed.
         */
        @GET("/{category}/{id}")
        void requestDetails(
                @Query("api_key") String apiKey,
                @Query("language") String iso639_1,
                @Path("category") String category,
                @Path("id") int id,
                Callback<MovieDetailEntity> callback);

        /**
         * Here id is a TV series id, e.g. id 100 with season 2 requests /tv/100/season/2.
         */
        @GET("/tv/{id}/season/{season_number}")
        void requestSeasonDetails(
                @Query("api_key") String apiKey,
                @Query("language") String iso639_1,
                @Path("id") int id,
                @Path("season_number") int seasonNumber,
                Callback<GetSeasonDetailResponse> callback);

        @GET("/tv/{id}/season/{season_number}/episode/{episode_number}")
        void requestEpisodeDetails(
                @Query("api_key") String apiKey,
                @Query("language") String iso639_1,
                @Path("id") int id,
                @Path("season_number") int seasonNumber,
                @Path("episode_number") int episodeNumber,
                Callback<GetEpisodeDetailResponse> callback);
    }
}
