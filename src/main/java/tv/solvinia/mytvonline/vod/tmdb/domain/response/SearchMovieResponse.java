/*
 * Holds the movies a search returns, as one list read through a single getter.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.response;

import java.util.List;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;

/**
 * Body of /search/{category}.
 */
public class SearchMovieResponse {
    private List<MovieEntity> results;

    public List<MovieEntity> getResults() {
        return results;
    }
}
