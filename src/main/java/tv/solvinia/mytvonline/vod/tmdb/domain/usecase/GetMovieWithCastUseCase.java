/*
 * Collects every movie featuring one cast member by walking the paged discover results. onRun asks
 * for page 1, and the shared responseCallback appends each page to results and then either
 * requests the next page or, after the last one, hands the whole list to the caller. A failure on
 * any page stores a reason in errorReason and calls onCancel, so pages gathered before it are not
 * delivered.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetDiscoverMovieResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;

public class GetMovieWithCastUseCase extends BaseUseCase {
    private static final String TAG = "GetCreditsUseCase";

    public interface GetMovieWithCastUseCaseCallback extends BaseUseCaseCallback {
        void onMovieWithCastFounded(List<MovieEntity> movies);
    }

    private final String apiKey;
    private final String iso639_1;
    private final int castId;
    /**
     * Created once in the constructor; each page received appends to it, and the same list object
     * is passed to the caller at the end.
     */
    private final List<MovieEntity> results;
    /**
     * A single callback instance is reused for every page request. It is built before the
     * constructor body assigns apiKey, iso639_1 and castId, but only reads them once a page
     * arrives, by which point they are set.
     */
    private final Callback<GetDiscoverMovieResponse> responseCallback = new Callback<GetDiscoverMovieResponse>() {
        @Override
        public void success(GetDiscoverMovieResponse discoverMovieResponse, Response response) {
            int currentPage = discoverMovieResponse.getPage();
            int totalPage = discoverMovieResponse.getTotal_pages();
            results.addAll(discoverMovieResponse.getResults());
            int currentResultTotal = discoverMovieResponse.getResults().size();
            // Keep requesting the next page until the last one has been collected
            if (currentPage < totalPage) {
                API.http().requestMovieWithCast(apiKey, iso639_1, castId, currentPage + 1, responseCallback);
            } else if (currentPage == totalPage || totalPage == 0) {
                ((GetMovieWithCastUseCaseCallback) callback).onMovieWithCastFounded(results);
            } else {
                Clog.e(TAG, "unexpected discover movie");
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                errorReason = "Internet connection failure.";
            } else {
                errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
            }
            onCancel();
        }
    };

    public GetMovieWithCastUseCase(String apiKey,
                                   String iso639_1,
                                   int castId,
                                   GetMovieWithCastUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        this.iso639_1 = iso639_1;
        this.castId = castId;
        this.results = new ArrayList<>();
    }

    @Override
    public void onRun() throws Throwable {
        // Paging starts at 1; later pages are requested from responseCallback.
        API.http().requestMovieWithCast(apiKey, iso639_1, castId, 1, responseCallback);
    }
}
