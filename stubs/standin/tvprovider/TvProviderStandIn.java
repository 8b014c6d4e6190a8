// Stand-in for the TV provider (the system's android.media.tv and the box's solvinia.media.tv): preview channels and programs in an in-memory SQLite database.
package standin.tvprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TvProviderStandIn extends ContentProvider {
    /** Both authorities, as a ProviderInfo names them. */
    public static final String AUTHORITIES = "android.media.tv;solvinia.media.tv";
    private static final String CHANNEL = "channel";
    private static final String PROGRAM = "preview_program";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The database is in memory, so its rows are lost when the process ends, unlike the real
        // TV provider, which keeps them on disk.
        mDb = SQLiteDatabase.create(null);
        List<String> channelColumns = new ArrayList<>(Arrays.asList(PreviewChannel.Columns.PROJECTION));
        channelColumns.add("browsable");
        mDb.execSQL(createTable(CHANNEL, channelColumns.toArray(new String[0]), "browsable"));
        mDb.execSQL(createTable(PROGRAM, PreviewProgram.PROJECTION, "channel_id", "weight", "availability", "type",
                "poster_art_aspect_ratio", "review_rating_style", "start_time_utc_millis", "end_time_utc_millis",
                "duration_millis"));
        return true;
    }

    /** Columns of the given names hold integers, the others text, as in the TV provider. */
    private static String createTable(String table, String[] columns, String... integers) {
        List<String> all = new ArrayList<>(Arrays.asList(columns));
        all.remove("_id");
        List<String> typed = new ArrayList<>();
        for (String column : all) {
            typed.add(column + (Arrays.asList(integers).contains(column) ? " INTEGER" : " TEXT"));
        }
        return "CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(", ", typed) + ")";
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        // Only two tables exist here. URIs for program or watch_next_program, which the real
        // provider serves, throw.
        if (!CHANNEL.equals(table) && !PROGRAM.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    /** A URI ending in an id selects that row too. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) return selection;
        return TextUtils.isEmpty(selection) ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        args.add(uri.getLastPathSegment());
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (row.getAsString("package_name") == null) {
            String caller = getCallingPackage();
            row.put("package_name", caller != null ? caller : getContext().getPackageName());
        }
        long id = mDb.insertOrThrow(table(uri), null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // The real provider answers MIME types such as vnd.android.cursor.dir/channel; this stub
        // always gives null.
        return null;
    }
}
