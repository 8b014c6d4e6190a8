/*
 * Loads the detail record of one title in a chosen language. onRun makes one details request from
 * the key, ISO 639-1 language code, category and ID stored by the constructor, and passes the
 * parsed MovieDetailEntity straight to the caller's callback. When the request fails, a reason
 * string is put in errorReason and onCancel is called in place of the result method.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieDetailEntity;

public class GetDetailUseCase extends BaseUseCase {
    public interface GetMovieDetailUseCaseCallback extends BaseUseCaseCallback {
        void onMovieDetailLoaded(MovieDetailEntity movieDetail);
    }

    private String apiKey;
    private int movieID;
    private String category;
    private String language;

    public GetDetailUseCase(String apiKey, String iso639_1, String category, int movieID, GetMovieDetailUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        // The ISO 639-1 code, e.g. "en", is sent as the language query parameter.
        this.language = iso639_1;
        this.category = category;
        this.movieID = movieID;
    }

    @Override
    public void onRun() throws Throwable {
        // The reply is parsed as MovieDetailEntity for every category, so a non-movie category
        // still arrives in that shape.
        API.http().requestDetails(apiKey, language, category, movieID, new Callback<MovieDetailEntity>() {
            @Override
            public void success(MovieDetailEntity movieDetailEntity, Response response) {
                ((GetMovieDetailUseCaseCallback) callback).onMovieDetailLoaded(movieDetailEntity);
            }

            @Override
            public void failure(RetrofitError error) {
                // A NETWORK failure means no HTTP reply came back, hence the fixed message; for
                // other kinds the response reason phrase is used when present, else UNKNOWN.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorReason = "Internet connection failure.";
                } else {
                    errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
                }
                // errorReason is filled first so that onCancel can see it.
                onCancel();
            }
        });
    }
}
