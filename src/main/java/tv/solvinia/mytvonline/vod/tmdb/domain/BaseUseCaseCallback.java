/*
 * Error hook that every result callback interface in the use cases extends.
 */
package tv.solvinia.mytvonline.vod.tmdb.domain;

public interface BaseUseCaseCallback {
    void onError(String errorCode);
}
