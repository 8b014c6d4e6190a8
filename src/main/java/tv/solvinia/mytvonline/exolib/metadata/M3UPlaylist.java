/*
 * Parsed playlist: the entries and a map of header tags to values. setName and setParams take a
 * value but store nothing.
 */
package tv.solvinia.mytvonline.exolib.metadata;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class M3UPlaylist {

    public List<M3UItem> items;
    /**
     * A TreeMap, so headers iterate in key order, and that order is the order writers emit them
     * in.
     */
    public Map<String, String> headers = new TreeMap<>();

    public M3UPlaylist() {
    }

    public void setItems(List<M3UItem> items) {
        this.items = items;
    }

    public void setName(String name) {

    }

    public void setParams(String params) {

    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public List<M3UItem> getPlaylistItems() {
        return items;
    }
}
