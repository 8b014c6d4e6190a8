/*
 * Declares the contract for the online subtitle service: a Builder hands the Listener to
 * OnlineSubtitleImpl, and the request methods start background search, download, sign-in, sign-out
 * and registration work whose results come back through that Listener. In OnlineSubtitleImpl,
 * initialize() must succeed before any other call does anything.
 */
package tv.solvinia.mytvonline.onlineSubtitle;

import com.drabelia.asyncsubtitles.AsyncSubtitles;
import com.drabelia.asyncsubtitles.OSStatus;
import com.drabelia.asyncsubtitles.OSubtitle;

import java.util.List;

public interface OnlineSubtitle {

    /**
     * Receives the results of the background requests, one method per request kind;
     * onErrorOccurred carries the error type code reported by AsyncSubtitles.
     */
    interface Listener {
        void onSearchFinished(List<OSubtitle> items);
        void onDownloadFinished(AsyncSubtitles.DownloadResult downloadResult);
        void onSignInFinished(int pendingCommand, OSStatus status, String id, String token);
        void onRegisterFinished(OSStatus result, String username, String id, String password);
        void onErrorOccurred(int error);
    }

    class Builder {
        Listener listener;
        /**
         * The constructor is package-private, so only code in this package can create a Builder.
         */
        Builder() { }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public OnlineSubtitle build() {
            return new OnlineSubtitleImpl(listener);
        }
    }

    boolean initialize();
    boolean release();

    void singUp(String username, String email, String password);
    boolean search(int season, int episode, String title, String language);
    void download(OSubtitle item, String downloadPath);
    boolean isDownloading();

    void signIn(int command, String id, String token);
    void signOut();
}
