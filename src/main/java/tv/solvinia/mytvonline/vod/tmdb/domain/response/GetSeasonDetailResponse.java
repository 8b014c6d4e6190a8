package tv.solvinia.mytvonline.vod.tmdb.domain.response;

import java.util.List;

/**
 * Body of /tv/{id}/season/{n}. poster_path becomes a full image URL once loaded.
 */
public class GetSeasonDetailResponse {
    private String poster_path;
    private List<GetEpisodeDetailResponse> episodes;

    public String getPoster_path() {
        return poster_path;
    }

    public void setPoster_path(String poster_path) {
        this.poster_path = poster_path;
    }

    public List<GetEpisodeDetailResponse> getEpisodes() {
        return episodes;
    }
}
