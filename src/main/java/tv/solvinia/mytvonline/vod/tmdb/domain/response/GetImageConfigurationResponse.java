package tv.solvinia.mytvonline.vod.tmdb.domain.response;

/**
 * Body of /configuration; no field of it is read.
 */
public class GetImageConfigurationResponse {
}
