/*
 * Fetches the cast list of one title from TMDB. onRun sends a single credits request for the
 * category and numeric ID given to the constructor; on success only the cast part of the reply
 * goes to the caller's GetCreditsUseCaseCallback. Any failure becomes a reason string in
 * errorReason, after which onCancel is called and the result method is not.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetCreditsResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;

public class GetCreditsUseCase extends BaseUseCase {
    private static final String TAG = "GetCreditsUseCase";

    public interface GetCreditsUseCaseCallback extends BaseUseCaseCallback {
        void onCastFound(List<CastEntity> cast);
    }

    private String apiKey;
    private int movieId;
    private String category;

    public GetCreditsUseCase(String apiKey, String category, int movieId, GetCreditsUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        this.movieId = movieId;
        this.category = category;
    }

    @Override
    public void onRun() throws Throwable {
        // category and movieId fill /{category}/{id}/credits, e.g. "movie" and 550 give
        // /movie/550/credits.
        API.http().requestCredits(apiKey, category, movieId, new Callback<GetCreditsResponse>() {
            @Override
            public void success(GetCreditsResponse creditsResponse, Response response) {
                ((GetCreditsUseCaseCallback) callback).onCastFound(creditsResponse.getCast());
            }

            @Override
            public void failure(RetrofitError error) {
                // Only transport-level failures get the fixed connection message; HTTP errors use
                // the response's reason phrase, or UNKNOWN when Retrofit supplies no response.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorReason = "Internet connection failure.";
                } else {
                    errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
                }
                // Cancellation comes after errorReason is set, so the reason is available once
                // onCancel runs.
                onCancel();
            }
        });
    }
}
