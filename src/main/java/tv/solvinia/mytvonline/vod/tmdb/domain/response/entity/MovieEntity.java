package tv.solvinia.mytvonline.vod.tmdb.domain.response.entity;

/**
 * One movie of a discover, search or find result.
 */
public class MovieEntity {
    private int id;
    private String title;
    private String original_title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginal_title() {
        return original_title;
    }
}
