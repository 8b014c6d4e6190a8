/*
 * Exposes only the cast list of a TMDB credits reply; other members of the reply are not kept.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.response;

import java.util.List;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.CastEntity;

/**
 * Body of /{category}/{id}/credits.
 */
public class GetCreditsResponse {
    private List<CastEntity> cast;

    public List<CastEntity> getCast() {
        return cast;
    }
}
