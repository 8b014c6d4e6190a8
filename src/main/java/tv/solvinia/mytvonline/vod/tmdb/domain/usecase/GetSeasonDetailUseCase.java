/*
 * Loads the detail of one season of a TV series. onRun sends one season request built from the
 * key, language, series ID and season number given to the constructor, and passes the parsed
 * GetSeasonDetailResponse unchanged to the caller's callback. If the request fails, a reason
 * string is stored in errorReason and onCancel is called instead of the result method.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.usecase;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.solvinia.mytvonline.vod.tmdb.domain.API;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCase;
import tv.solvinia.mytvonline.vod.tmdb.domain.BaseUseCaseCallback;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.GetSeasonDetailResponse;

public class GetSeasonDetailUseCase extends BaseUseCase {
    private static final String TAG = "GetSeasonDetailUseCase";

    public interface GetSeasonDetailUseCaseCallback extends BaseUseCaseCallback {
        void onSeasonDetailLoaded(GetSeasonDetailResponse seasonDetail);
    }

    private String apiKey;
    /**
     * Despite its name, this is sent as the TV series id in /tv/{id}/season/{season_number}.
     */
    private int movieID;
    private int seasonNumber;
    private String language;

    public GetSeasonDetailUseCase(String apiKey, String iso639_1, int movieID, int seasonNumber, GetSeasonDetailUseCaseCallback callback) {
        super(callback);
        this.apiKey = apiKey;
        this.language = iso639_1;
        this.movieID = movieID;
        this.seasonNumber = seasonNumber;
    }

    @Override
    public void onRun() throws Throwable {
        // E.g. movieID 100 and seasonNumber 2 with language "en" request
        // /tv/100/season/2?language=en plus the api_key.
        API.http().requestSeasonDetails(apiKey, language, movieID, seasonNumber, new Callback<GetSeasonDetailResponse>() {
            @Override
            public void success(GetSeasonDetailResponse seasonDetail, Response response) {
                ((GetSeasonDetailUseCaseCallback) callback).onSeasonDetailLoaded(seasonDetail);
            }

            @Override
            public void failure(RetrofitError error) {
                // The fixed connection message is used only for NETWORK failures; any other kind
                // takes the HTTP reason phrase, or UNKNOWN when there is no response.
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorReason = "Internet connection failure.";
                } else {
                    errorReason = error.getResponse() != null ? error.getResponse().getReason() : "UNKNOWN";
                }
                // Setting errorReason before onCancel means the reason is in place when onCancel
                // runs.
                onCancel();
            }
        });
    }
}
