/*
 * Fetches the video entries of one title in a given language. onRun sends one videos request from
 * the stored key, language, category and ID, and on success passes the id echoed in the reply
 * together with its results list to the caller's callback. On failure a reason string is stored in
 * errorReason and onCancel is called, so the result method does not run.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetVideosResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieVideoEntity;

public class GetVideosUseCase extends BaseUseCase {
    public interface GetMovieVideosUseCaseCallback extends BaseUseCaseCallback {
        /**
         * tmdbID is the id taken from the reply, letting a caller with several requests in flight
         * tell which title the videos belong to.
         */
        void onVideosUrlsLoaded(int tmdbID, List<MovieVideoEntity> videos);
    }

    private String apiKey;
    private int movieID;
    private String category;
    private String language;

    public GetVideosUseCase(String apiKey, String iso639_1, String category, int movieID, GetMovieVideosUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        this.language = iso639_1;
        this.category = category;
        this.movieID = movieID;
    }

    @Override
    public void onRun() throws Throwable {
        // category and movieID fill /{category}/{id}/videos, e.g. "tv" and 100 give
        // /tv/100/videos.
        API.http().requestVideos(apiKey, language, category, movieID, new Callback<GetVideosResponse>() {
            @Override
            public void success(GetVideosResponse getVideosResponse, Response response) {
                ((GetMovieVideosUseCaseCallback) callback).onVideosUrlsLoaded(getVideosResponse.getId(), getVideosResponse.getResults());
            }

            @Override
            public void failure(RetrofitError error) {
                // A NETWORK failure gets the fixed connection message; for other failures the
                // reason phrase of the HTTP response is used, or UNKNOWN if there is none.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorReason = "Internet connection failure.";
                } else {
                    errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
                }
                // errorReason is assigned first, so it holds the reason by the time onCancel is
                // called.
                onCancel();
            }
        });
    }
}
