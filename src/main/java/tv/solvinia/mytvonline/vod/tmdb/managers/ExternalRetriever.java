/*
 * Resolves an external identifier, passed as the configured id, into the numeric tmdbId by queuing
 * a find job keyed on "imdb_id". The first match's id becomes tmdbId, and listeners receive this
 * retriever once tmdbId is non-empty, or null otherwise. If the search finds nothing, tmdbId keeps
 * whatever value it held before.
 */
package tv.solvinia.mytvonline.vod.tmdb.managers;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;
import tv.solvinia.mytvonline.vod.tmdb.domain.usecase.FindUseCase;

class ExternalRetriever extends BaseRetriever {
    @Override
    void performGenerateId(String response) {
        manager.addJob(
                new FindUseCase("YOUR_TMDB_API_KEY", "imdb_id", response, new FindUseCase.FindMovieUseCaseCallback() {
                @Override
                public void onMoviesFound(List<MovieEntity> movies) {
                    if (movies != null && !movies.isEmpty()) {
                        // Only the first match is used; the int id is stored as a string, which
                        // the request handlers later parse back.
                        ExternalRetriever.this.tmdbId = Integer.toString(movies.get(0).getId());
                    }
                    Log.d("ExternalRetriever", "** performGenerateId"
                            + " provider: " + getProvider()
                            + " category: " + ExternalRetriever.this.category
                            + " id: " + ExternalRetriever.this.tmdbId);

                    // TextUtils.isEmpty covers both the initial null and the empty string that
                    // release leaves behind.
                    notifyCallback(callback -> callback.onConfigurationFinished(
                        TextUtils.isEmpty(tmdbId) ? null : ExternalRetriever.this));
                }                
                
                @Override
                public void onError(String error) {
                    notifyCallback(callback -> callback.onConfigurationFinished(null));
                }
            }));
    }

    String getProvider() {
        return "imdb";
    }
}
