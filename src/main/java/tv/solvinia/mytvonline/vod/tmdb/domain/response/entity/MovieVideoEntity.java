package tv.solvinia.mytvonline.vod.tmdb.domain.response.entity;

/**
 * One video of /{category}/{id}/videos: the site (such as "YouTube") and its key there.
 */
public class MovieVideoEntity {
    private String key;
    private String site;

    public String getKey() {
        return key;
    }

    public String getSite() {
        return site;
    }
}
