/*
 * Holds a videos response: the id of the movie or show asked about and its videos, each a site and
 * a key there.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.response;

import java.util.List;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.MovieVideoEntity;

/**
 * Body of /{category}/{id}/videos.
 */
public class GetVideosResponse {
    private int id;
    private List<MovieVideoEntity> results;

    public int getId() {
        return id;
    }

    public List<MovieVideoEntity> getResults() {
        return results;
    }
}
