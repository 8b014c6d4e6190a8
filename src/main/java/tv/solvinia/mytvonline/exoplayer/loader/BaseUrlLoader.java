/*
 * Base for loaders that resolve a playable URL for a request item of type M and report through
 * OnUrlLoadListener. Subclasses start the work in load, keep the item in requestEpisode and later
 * call notifyLoadFinished or notifyLoadFailed, which post the listener call through a Handler.
 */
package tv.solvinia.mytvonline.exoplayer.loader;

import android.os.Handler;

import tv.solvinia.mytvonline.exoplayer.model.PlaybackMaterial;

public abstract class BaseUrlLoader<M> {
    PlaybackMaterial playbackMaterial;
    M requestEpisode;
    BaseUrlLoader.OnUrlLoadListener onUrlLoadListener;
    Handler callback;

    public BaseUrlLoader(
            PlaybackMaterial playbackMaterial, BaseUrlLoader.OnUrlLoadListener onUrlLoadListener) {
        this.playbackMaterial = playbackMaterial;
        this.onUrlLoadListener = onUrlLoadListener;
        // A Handler built with no Looper binds to the constructing thread's Looper, so loaders
        // must be created on a thread that has one, and listener calls run on that thread.
        callback = new Handler();
    }

    /**
     * In the shown subclasses, false means the request was rejected and no callback follows.
     */
    public abstract boolean load(M requestEpisode);

    public void notifyLoadFinished(M requestEpisode, String url) {
        callback.post(
                new Runnable() {
                    public void run() {
                        onUrlLoadListener.onLoaded(playbackMaterial, requestEpisode, url);
                    }
                });
    }

    public void notifyLoadFailed() {
        callback.post(
                new Runnable() {
                    public void run() {
                        onUrlLoadListener.onLoadFailed();
                    }
                });
    }

    public interface OnUrlLoadListener {
        void onLoaded(PlaybackMaterial material, Object requestItem, String vodUrl);

        void onLoadFailed();
    }
}
