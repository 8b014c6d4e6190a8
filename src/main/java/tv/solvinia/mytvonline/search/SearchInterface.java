/*
 * Contract for a search source: given a query, a result limit and a search type, it returns
 * SearchResult items.
 */
package tv.solvinia.mytvonline.search;

import java.util.List;

public interface SearchInterface {
    List<LocalSearchProvider.SearchResult> search(String query, int limit, int searchType);
}
