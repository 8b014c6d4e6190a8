// Part of the androidx.tvprovider stand-in: copies a cursor row into ContentValues by column type.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;

final class CursorValues {
    private CursorValues() {
    }

    static void read(Cursor cursor, ContentValues values) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(name, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(name, cursor.getBlob(i));
                    break;
                default:
                    values.putNull(name);
                    break;
            }
        }
    }
}
