package tv.solvinia.mytvonline.vod.tmdb.domain.response;

/**
 * One episode of a season, also the body of /tv/{id}/season/{n}/episode/{m}. still_path
 * becomes a full image URL once loaded.
 */
public class GetEpisodeDetailResponse {
    private int episode_number;
    private String name;
    private String overview;
    private String still_path;

    public int getEpisode_number() {
        return episode_number;
    }

    public String getName() {
        return name;
    }

    public String getOverview() {
        return overview;
    }

    public String getStill_path() {
        return still_path;
    }

    public void setStill_path(String still_path) {
        this.still_path = still_path;
    }
}
