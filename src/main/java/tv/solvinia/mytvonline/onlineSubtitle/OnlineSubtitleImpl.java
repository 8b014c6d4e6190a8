/*
 * Adapts AsyncSubtitles to the OnlineSubtitle interface: each request method forwards to a
 * background call on the AsyncSubtitles instance, and the callback object passes that library's
 * results on to the Listener. initialize() creates the instance and release() drops it. Before
 * initialize succeeds, and again after release, every request is ignored, either returning false
 * or doing nothing. release() also clears the listener, so any result that arrives later is
 * discarded by the null checks in the callback.
 */
package tv.solvinia.mytvonline.onlineSubtitle;

import android.text.TextUtils;

import com.drabelia.asyncsubtitles.AsyncSubtitles;
import com.drabelia.asyncsubtitles.ORequest;
import com.drabelia.asyncsubtitles.OSStatus;
import com.drabelia.asyncsubtitles.OSubtitle;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

class OnlineSubtitleImpl implements OnlineSubtitle {
    private Listener listener;
    /**
     * Null until initialize() succeeds and again after release(); every request method checks it
     * first.
     */
    AsyncSubtitles asyncSubtitles;

    OnlineSubtitleImpl(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean initialize() {
        // The constructor can throw MalformedURLException. It is caught here, and the method
        // reports failure through the null field rather than throwing.
        try {
            this.asyncSubtitles = new AsyncSubtitles(callback);
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        return asyncSubtitles != null;
    }

    @Override
    public boolean release() {
        if (asyncSubtitles == null) {
            return false;
        }
        // The listener is cleared first, so any callback that arrives from this point on is
        // dropped by the null checks in the callback object.
        listener = null;
        asyncSubtitles.logoutBackground();
        asyncSubtitles = null;
        return true;
    }

    @Override
    public void singUp(String username, String email, String password) {
        if (asyncSubtitles == null) {
            return;
        }
        asyncSubtitles.registerBackground(username, email, password);
    }

    @Override
    public boolean search(int season, int episode, String title, String language) {
        if (asyncSubtitles == null) {
            return false;
        }
        // An empty or null language falls back to "eng", and the request carries exactly one
        // language, which is also set as the search language array. Example: search(2, 5, "Show",
        // null) searches for season 2, episode 5 in "eng", and the returned boolean is whatever
        // getPossibleSubtitle reports.
        ORequest request = new ORequest("",
                title, null, new String[]{TextUtils.isEmpty(language) ? "eng" : language});
        request.setSeason(season);
        request.setEpisode(episode);
        asyncSubtitles.setNeededParamsToSearch(request);
        asyncSubtitles.setLanguagesArray(request.getLanguages());
        return asyncSubtitles.getPossibleSubtitle();
    }

    @Override
    public void download(OSubtitle item, String downloadPath) {
        if (asyncSubtitles == null) {
            return;
        }
        // Only the item's subtitle file id is passed; the result arrives later through
        // onSubtitleDownload.
        asyncSubtitles.downloadSubByIdToPath(item.getIDSubtitleFile(),
                downloadPath);
    }

    @Override
    public boolean isDownloading() {
        if (asyncSubtitles == null) {
            return false;
        }
        return asyncSubtitles.isDownloading();
    }

    @Override
    public void signIn(int command, String id, String token) {
        if (asyncSubtitles == null) {
            return;
        }
        asyncSubtitles.loginBackground(command, id, token);

    }

    @Override
    public void signOut() {
        if (asyncSubtitles == null) {
            return;
        }
        asyncSubtitles.logoutBackground();
    }

    /**
     * Registered with AsyncSubtitles in initialize(), after this field initializer has run. Each
     * method forwards to the listener only while it is still set.
     */
    AsyncSubtitles.SubtitlesInterface callback = new AsyncSubtitles.SubtitlesInterface() {
        @Override
        public void onSubtitlesListFound(List<OSubtitle> subtitles) {
            if (listener != null) {
                // The results are copied into a new ArrayList, so the listener holds its own list
                // rather than the library's.
                listener.onSearchFinished(new ArrayList<OSubtitle>(subtitles));
            }
        }

        @Override
        public void onSubtitleDownload(AsyncSubtitles.DownloadResult result) {
            if (listener != null) {
                listener.onDownloadFinished(result);
            }
        }

        @Override
        public void onError(int type) {
            if (listener != null) {
                listener.onErrorOccurred(type);
            }
        }

        @Override
        public void onLoginFinished(int pendingCommand, OSStatus status, String id, String token) {
            if (listener != null) {
                listener.onSignInFinished(pendingCommand, status, id, token);
            }
        }

        @Override
        public void onRegisterFinished(OSStatus status, String email, String username, String password) {
            if (listener != null) {
                listener.onRegisterFinished(status, email, username, password);
            }
        }
    };
}
