/*
 * Answers a search-suggestion query by building an in-memory MatrixCursor. It first adds the rows
 * LiveSearchInterfaceImpl returns for the query text, then the rows read back from the
 * SearchableDao table after SearchableManager has run on the query's words. Both kinds of row
 * share one running _ID counter and the column order of COLUMNS. The limit caps the program rows
 * against the total row count. The table step runs under a process-wide lock because it clears
 * shared state, runs the search and reads the table back.
 */
package tv.solvinia.mytvonline.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * The app's answer to the TV's global search: live channels whose name matches the query, then the
 * home-screen programs (VOD and series favourites and history) that SearchableManager matches, in
 * SearchManager's suggestion columns.
 */
public class LocalSearchProvider extends ContentProvider {
    /**
     * Used when the URI carries no limit parameter.
     */
    private static final int DEFAULT_LIMIT = 10;
    private static final Object PROGRAMS_LOCK = new Object();
    /**
     * Each row array built in query lists its values in exactly this order.
     */
    private static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
            SearchManager.SUGGEST_COLUMN_IS_LIVE,
            "progress_percentage"
    };

    /** One live-channel match. */
    public static class SearchResult {
        public long channelId;
        public String channelNumber;
        public String title;
        public String description;
        public String imageUri;
        public String intentAction;
        public String intentData;
        public String contentType;
        public boolean isLive;
        public int progressPercentage;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The query text comes from the first selection argument when one is given, otherwise from
        // the last path segment of the URI.
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // A URI that ends in the bare suggestion path carries no typed text, so an empty cursor
        // that still has every column is returned.
        if (TextUtils.isEmpty(query) || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
            return cursor;
        }
        int limit = DEFAULT_LIMIT;
        String limitParameter = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
        if (!TextUtils.isEmpty(limitParameter)) {
            // A limit that is not a number makes parseInt throw NumberFormatException out of
            // query.
            limit = Integer.parseInt(limitParameter);
        }

        // One counter across both loops keeps _ID values distinct; with 3 channel rows they take 0
        // to 2, and the first program row gets 3.
        int id = 0;
        for (SearchResult result : new LiveSearchInterfaceImpl(getContext()).search(query, limit, 0)) {
            cursor.addRow(new Object[] {id++, result.title, result.description, result.imageUri,
                    result.intentAction, result.intentData, null, result.contentType,
                    result.isLive ? 1 : 0, result.progressPercentage});
        }

        SearchableDao dao = SearchableDatabase.Companion.getInstance(getContext()).getDao();
        // The static lock keeps deleteAll, the search and the read in one block, so another query
        // call in this process cannot wipe or read the table midway.
        synchronized (PROGRAMS_LOCK) {
            dao.deleteAll();
            // Trimming before splitting on whitespace turns " news  hd" into [news, hd] with no
            // leading empty word. A query of only spaces arrives here as one empty word.
            new SearchableManager(getContext()).query(Arrays.asList(query.trim().split("\\s+")));
            try (Cursor programs = dao.contentProviderQueryAll()) {
                // getCount includes the channel rows, so with limit 10 and 7 channel rows at most
                // 3 program rows are added.
                while (programs.moveToNext() && cursor.getCount() < limit) {
                    // Values are taken by position in the cursor from contentProviderQueryAll: 2
                    // and 3 give the two text lines, 4 the card image, and 1 the intent extra
                    // data. Each program row also gets is_live 0 and progress -1.
                    cursor.addRow(new Object[] {id++, programs.getString(2), programs.getString(3),
                            programs.getString(4), null, null, programs.getString(1), null, 0, -1});
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only answers queries; insert, delete and update each throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
