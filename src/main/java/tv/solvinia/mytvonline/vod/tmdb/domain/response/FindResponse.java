/*
 * Holds the movie_results list of a find reply; the field name mirrors the JSON key, which
 * Retrofit's default Gson converter matches by name.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.response;

import java.util.List;

import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;

public class FindResponse {
    private List<MovieEntity> movie_results;

    public List<MovieEntity> getMovie_results() {
        return movie_results;
    }
    public void setMovie_results(List<MovieEntity> movie_results) {
        this.movie_results = movie_results;
    }
}
