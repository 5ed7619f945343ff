/*
 * Stand-in for a device's own content providers, the media store and the contacts provider, which
 * the host (Robolectric) lacks or cannot use here. It holds rows in memory, one list per table (a
 * URI's path without a row id). Tests register it for the authorities "media" and
 * "com.android.contacts".
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryProvider extends ContentProvider {

    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private List<ContentValues> table(Uri uri) {
        String path = uri.getPath();
        return tables.computeIfAbsent(isRow(uri) ? path.substring(0, path.lastIndexOf('/')) : path,
                name -> new ArrayList<>());
    }

    /** The rows of the URI's table that are its row, if it names one, and match `column=?`, if given. */
    private List<ContentValues> rows(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : table(uri)) {
            // Unlike the real providers, which apply the selection as SQL, this reads only the
            // column before '=' and compares its text with the first argument. query ignores
            // sortOrder.
            if ((!isRow(uri) || uri.getLastPathSegment().equals(row.getAsString("_id")))
                    && (selection == null || String.valueOf(row.get(selection.split("=")[0].trim())).equals(selectionArgs[0])))
                found.add(row);
        }
        return found;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId++);
        table(uri).add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = rows(uri, selection, selectionArgs);
        if (projection == null) {
            projection = found.isEmpty() ? new String[]{"_id"} : found.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri, selection, selectionArgs);
        for (ContentValues row : found) row.putAll(values);
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri, selection, selectionArgs);
        table(uri).removeAll(found);
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        List<ContentValues> found = rows(uri, null, null);
        return isRow(uri) && !found.isEmpty() ? found.get(0).getAsString("mime_type") : null;
    }
}
