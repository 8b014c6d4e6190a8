/*
 * Fetches the artwork lists of one title. onRun requests /{category}/{id}/images once with the
 * values stored at construction, and on success splits the reply into its backdrop and poster
 * lists, which are passed together to the caller's single result method. On failure the inherited
 * errorReason gets a reason string and onCancel is called, so the result method is skipped.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetImagesResponse;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.ImageEntity;

public class GetImagesUseCase extends BaseUseCase {
    public interface GetMovieImagesUseCaseCallback extends BaseUseCaseCallback {
        void onImagesUrlsLoaded(List<ImageEntity> backdrops, List<ImageEntity> posters);
    }

    private String apiKey;
    private String category;
    private int movieID;

    public GetImagesUseCase(String apiKey, String category, int movieID, GetMovieImagesUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        this.category = category;
        this.movieID = movieID;
    }

    @Override
    public void onRun() throws Throwable {
        // No language parameter is sent, unlike the details and videos requests.
        API.http().requestImages(
                apiKey, category, movieID,
                new Callback<GetImagesResponse>() {
            @Override
            public void success(GetImagesResponse getImagesResponse, Response response) {
                ((GetMovieImagesUseCaseCallback) callback).onImagesUrlsLoaded(
                        getImagesResponse.getBackdrops(), getImagesResponse.getPosters());
            }

            @Override
            public void failure(RetrofitError error) {
                // Transport failures get the fixed connection message; HTTP and other errors use
                // the response reason phrase if a response exists, otherwise UNKNOWN.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorReason = "Internet connection failure.";
                } else {
                    errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
                }
                // onCancel follows the errorReason assignment, so the reason is already set when
                // it runs.
                onCancel();
            }
        });
    }
}
