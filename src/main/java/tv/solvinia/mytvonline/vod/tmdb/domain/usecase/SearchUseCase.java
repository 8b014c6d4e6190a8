/*
 * Runs a TMDB text search in one category and returns the matching entries. onRun sends a single
 * search request with the key, query and category fixed at construction, and passes the results
 * list of the reply to the caller's callback. Failures store a reason string in errorReason and
 * then call onCancel rather than the result method.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.SearchMovieResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;

public class SearchUseCase extends BaseUseCase {
    public interface SearchMovieUseCaseCallback extends BaseUseCaseCallback {
        void onMoviesSearched(List<MovieEntity> movies);
    }

    private String apiKey;
    private String query;
    private String category;

    /**
     * The constructor takes category before query, while API.search takes query before category.
     * Both are Strings, so swapping them here would still compile.
     */
    public SearchUseCase(String apiKey, String category, String query, SearchMovieUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        this.query = query;
        this.category = category;
    }

    @Override
    public void onRun() throws Throwable {
        // A category of "movie" with query "alien" requests /search/movie?query=alien plus the
        // api_key.
        API.http().search(apiKey, query, category, new Callback<SearchMovieResponse>() {
            @Override
            public void success(SearchMovieResponse searchMovieResponse, Response response) {
                ((SearchMovieUseCaseCallback) callback).onMoviesSearched(searchMovieResponse.getResults());
            }

            @Override
            public void failure(RetrofitError error) {
                // Fixed message for transport failures; otherwise the HTTP reason phrase if a
                // response exists, else UNKNOWN.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorReason = "Internet connection failure.";
                } else {
                    errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
                }
                // onCancel is reached only after errorReason has been filled in.
                onCancel();
            }
        });
    }
}
