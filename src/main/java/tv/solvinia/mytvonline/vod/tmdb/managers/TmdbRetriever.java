/*
 * Checks the id received for a TMDB lookup and tells every registered callback whether the
 * retriever ended up usable.
 */
package tv.solvinia.mytvonline.vod.tmdb.managers;

import android.text.TextUtils;
import android.util.Log;

import tv.solvinia.mytvonline.common.util.Clog;

class TmdbRetriever extends BaseRetriever {
    @Override
    void performGenerateId(String id) {
        Log.d("TmdbRetriever", "** performGenerateId provider: " + getProvider()
                + " category: " + category + " id: " + id);

        // Only a non-empty, all-digit id is stored: "123" is accepted, while "tt123" is rejected
        // and tmdbId keeps its previous value.
        if (TextUtils.isEmpty(id)) {
            Clog.r("TmdbRetriever", " retrieve failed id is null");
        } else if (!TextUtils.isDigitsOnly(id)) {
            Clog.r("TmdbRetriever", "retrieve failed id is not digit");
        } else {
            tmdbId = id;
        }

        // Callbacks receive this retriever when tmdbId is non-empty, otherwise null.
        notifyCallback((callback) -> {
            callback.onConfigurationFinished(TextUtils.isEmpty(tmdbId) ? null : this);
        });
    }

    String getProvider() {
        return "tmdb";
    }
}
