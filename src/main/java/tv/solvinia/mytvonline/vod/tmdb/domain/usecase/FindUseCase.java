/*
 * Looks up TMDB movies by an ID from another catalogue. onRun issues one asynchronous find request
 * with the key, source and ID fixed at construction, and the success branch hands the
 * movie_results list to the caller's callback. On failure it stores a reason string in the
 * inherited errorReason and calls onCancel instead of the result method.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.FindResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;

public class FindUseCase extends BaseUseCase {
    private static final String TAG = "FindUseCase";

    public interface FindMovieUseCaseCallback extends BaseUseCaseCallback {
        void onMoviesFound(List<MovieEntity> movies);
    }

    private String apiKey;
    private String externalId;
    private String externalSource;

    public FindUseCase(String apiKey, String externalSource, String externalId, FindMovieUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        this.externalSource = externalSource;
        this.externalId = externalId;
    }

    @Override
    public void onRun() throws Throwable {
        API.http().find(apiKey, externalSource, externalId, new Callback<FindResponse>() {
            // The constructor only accepts a FindMovieUseCaseCallback and passes it to super,
            // which is why the inherited callback can be cast back to it here.
            @Override
            public void success(FindResponse findResponse, Response response) {
                ((FindMovieUseCaseCallback) callback).onMoviesFound(findResponse.getMovie_results());
            }

            @Override
            public void failure(RetrofitError error) {
                // NETWORK covers I/O failures with no usable reply, so a fixed message is used;
                // otherwise the HTTP reason phrase is taken when a response exists, e.g. a 401
                // yields "Unauthorized", and UNKNOWN when it does not.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorReason = "Internet connection failure.";
                } else {
                    errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
                }
                // errorReason is assigned before onCancel is called, so it already holds the
                // reason when onCancel runs.
                onCancel();
            }
        });
    }
}
