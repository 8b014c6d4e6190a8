package tv.solvinia.mytvonline.vod.tmdb.domain.response.entity;

/**
 * Body of /movie/{id} and /tv/{id}; Gson fills the fields named as the JSON keys.
 */
public class MovieDetailEntity {
    private String overview;
    private float vote_average;
    private int runtime;

    public String getOverview() {
        return overview;
    }

    public float getVote_average() {
        return vote_average;
    }

    public int getRuntime() {
        return runtime;
    }
}
