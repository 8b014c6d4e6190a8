package tv.solvinia.mytvonline.vod.tmdb.domain.response.entity;

/**
 * One cast member of /{category}/{id}/credits. profile_path becomes a full image URL once loaded.
 */
public class CastEntity {
    private int id;
    private String name;
    private String character;
    private String profile_path;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCharacter() {
        return character;
    }

    public String getProfile_path() {
        return profile_path;
    }

    public void setProfile_path(String profile_path) {
        this.profile_path = profile_path;
    }
}
