/*
 * Read-only page of discover results. page and total_pages tell a caller whether more pages
 * follow: page 2 with total_pages 5 leaves three more.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.response;

import java.util.List;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieEntity;

/**
 * One page of /discover/movie; pages count from 1.
 */
public class GetDiscoverMovieResponse {
    private int page;
    private int total_pages;
    private List<MovieEntity> results;

    public int getPage() {
        return page;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public List<MovieEntity> getResults() {
        return results;
    }
}
