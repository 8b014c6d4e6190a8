/*
 * Live-channel search source. search runs the lookup on MainThreadExecutor and blocks the caller
 * until it finishes. The lookup scans the TV channel list for names that contain the query,
 * ignoring case and spaces, skips unique ids already added, and stops at the requested count. Each
 * hit becomes a SearchResult with a numbered title, the now-playing programme's time range as its
 * description, an icon URI, and a TvContract channel URI with extra query parameters.
 */
package tv.solvinia.mytvonline.search;

import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import tv.solvinia.formulerlib.config.TVConstants;
import tv.solvinia.formulerlib.model.ServiceInfo;
import tv.solvinia.mytvonline.common.manager.ConnectionsManager;
import tv.solvinia.mytvonline.common.util.Clog;
import tv.solvinia.mytvonline.epg.EpgManager;
import tv.solvinia.mytvonline.epg.model.Epg;
import tv.solvinia.mytvonline.live.manager.LiveManager;

public class LiveSearchInterfaceImpl implements SearchInterface {
    /**
     * Formats programme start and end times for descriptions; the pattern is fixed at construction
     * from the 24-hour setting.
     */
    private final SimpleDateFormat mSimpleDateFormat;

    LiveSearchInterfaceImpl(Context context) {
        // The 24-hour setting gives "14:05"; otherwise the result is "2:05 PM" in the default
        // locale.
        final String pattern =
                DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm aa";
        mSimpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    }

    @Override
    public List<LocalSearchProvider.SearchResult> search(String query, int count, int type) {
        Callable<List<LocalSearchProvider.SearchResult>> searchCallable = () ->
                searchFromDataManagers(query, count, type);
        Future<List<LocalSearchProvider.SearchResult>> future =
                MainThreadExecutor.getInstance().submit(searchCallable);
        // An interrupt restores the thread's flag and returns no results. A failure inside the
        // lookup is logged and also returns an empty list.
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        } catch (ExecutionException e) {
            Log.w("LiveSearchInterfaceImpl", "Error searching for " + query, e);
            return Collections.emptyList();
        }
    }

    private List<LocalSearchProvider.SearchResult> searchFromDataManagers(String query, int count,
                                                                          int type) {
        List<LocalSearchProvider.SearchResult> searchResults = new ArrayList<>();

        // With no server connection the result is an empty list, not an error.
        if (!ConnectionsManager.getInstance().isServerConnected()) {
            return searchResults;
        }

        // Unique ids already returned, so a channel that appears twice in the list gives one
        // result.
        Set<String> channelsFound = new HashSet<>();

        List<ServiceInfo> serviceList
                = LiveManager.getInstance().getAllChannelList(TVConstants.ServiceType.TV);

        // Lowercased once here; contains also strips spaces from both sides.
        final String lowerCaseQuery = query.toLowerCase();
        for (ServiceInfo serviceInfo : serviceList) {
            if (channelsFound.contains(serviceInfo.getUniqueId())) {
                continue;
            }

            if (contains(serviceInfo.getName(), lowerCaseQuery)) {
                addResult(searchResults, channelsFound, serviceInfo);
            }
            // Checked after each channel, so a positive count is never exceeded. With count 0 or
            // less the loop ends after the first channel.
            if (searchResults.size() >= count) {
                break;
            }
        }
        return searchResults;
    }

    /**
     * Example: the name "BBC One" becomes "bbcone", which matches the queries "bbc one" and
     * "cone". A null name never matches.
     */
    private boolean contains(String value, String query) {
        return value != null && value.toLowerCase()
                .replace(" ", "").contains(query.replace(" ", ""));
    }

    private void addResult(List<LocalSearchProvider.SearchResult> searchResults,
                           Set<String> channelsFound, ServiceInfo serviceInfo) {
        LocalSearchProvider.SearchResult searchResult = new LocalSearchProvider.SearchResult();

        searchResult.channelId = serviceInfo.getSvcId();
        searchResult.channelNumber = Integer.toString(serviceInfo.getNumber());
        searchResult.title = buildTitle(serviceInfo);
        searchResult.description = buildDescription(
                EpgManager.getInstance().getNowPlayingEpg(serviceInfo));
        searchResult.imageUri = buildImageUri(serviceInfo);
        searchResult.intentAction = Intent.ACTION_VIEW;
        searchResult.intentData = buildIntentData(serviceInfo);
        searchResult.contentType = "vnd.android.cursor.item/program";
        searchResult.isLive = true;
        // -1 gives this live item no progress value.
        searchResult.progressPercentage = -1;
        searchResults.add(searchResult);
        channelsFound.add(serviceInfo.getUniqueId());
    }

    private String buildTitle(ServiceInfo serviceInfo) {
        // Channel 5 named "News" gives "5. News".
        return serviceInfo.getNumber() + ". " + serviceInfo.getName();
    }

    private String buildIntentData(ServiceInfo serviceInfo) {
        StringBuilder sb = new StringBuilder(
                TvContract.buildChannelUri(serviceInfo.getSvcId()).buildUpon()
                        .appendQueryParameter("source", "TvSearch")
                        .appendQueryParameter("serverId",
                                Integer.toString(ConnectionsManager.getInstance().getDbId()))
                        .appendQueryParameter("uniqueId", serviceInfo.getUniqueId())
                        .appendQueryParameter("groupId",
                                Integer.toString(LiveManager.getInstance().getAllGroupId()))
                        .build().toString());

        return sb.toString();
    }

    private String buildDescription(Epg epg) {
        String description = null;
        // Channels without a now-playing EPG get an empty description.
        if (epg == null) {
            Clog.r("LiveSearchInterfaceImpl", "EPG must not be null");
            description = "";
        } else {
            long startTime = epg.getStartTimeMs();
            long endTime = epg.getEndTimeMs();

            // Example in 24-hour format: "20:00 - 21:00 Evening News".
            description = mSimpleDateFormat.format(startTime)
                    + " - " + mSimpleDateFormat.format(endTime) + " " + epg.getName();
        }
        return description;
    }

    private String buildImageUri(ServiceInfo serviceInfo) {
        String iconUri = LiveManager.getInstance().getIconUrl(serviceInfo);

        String defaultIconUri =
                Uri.parse("android.resource://tv.solvinia.mytvonline.real/drawable/live_icon_tv")
                        .toString();

        // An empty or null icon URL falls back to the bundled TV icon resource.
        return TextUtils.isEmpty(iconUri) ? defaultIconUri : iconUri;
    }
}
