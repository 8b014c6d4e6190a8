package tv.solvinia.mytvonline.vod.tmdb.domain.response.entity;

/**
 * One backdrop or poster of /{category}/{id}/images. file_path becomes a full image URL once loaded.
 */
public class ImageEntity {
    private String file_path;
    private String iso_639_1;

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getIso_639_1() {
        return iso_639_1;
    }
}
