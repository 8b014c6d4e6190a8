/*
 * Holds the backdrop and poster lists of an images response; with no setters, deserialization is
 * what fills them.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain.response;

import java.util.List;
import tv.solvinia.mytvonline.vod.tmdb.domain.response.entity.ImageEntity;

/**
 * Body of /{category}/{id}/images.
 */
public class GetImagesResponse {
    /**
     * Backdrop images, each carrying its file path and language code.
     */
    private List<ImageEntity> backdrops;
    private List<ImageEntity> posters;

    public List<ImageEntity> getBackdrops() {
        return backdrops;
    }

    public List<ImageEntity> getPosters() {
        return posters;
    }
}
