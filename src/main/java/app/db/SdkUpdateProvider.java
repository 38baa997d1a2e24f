/*
 * Exposes one SQLite table through the ContentProvider interface. Each call opens the database
 * from UpdateDbHelper and passes the caller's projection, selection, values and sort order through
 * unchanged, so other processes read and change rows as if they held the database themselves.
 * onCreate must run before any other call, because it creates the helper.
 */
package app.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's own sdkupdate table, served under AppConstants.sdkUpdateUriPlus: a game's SDK inserts
 * its row, and SdkUpdateDao reads and updates it.
 */
public class SdkUpdateProvider extends ContentProvider {

    private static final String TABLE = "sdkupdate";
    private UpdateDbHelper helper;

    @Override
    public boolean onCreate() {
        helper = new UpdateDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is never read, so every uri given to this provider reaches the same table; no
        // grouping or having clause is applied.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when it fails, which becomes a null Uri; otherwise the
        // row id is appended, so id 7 gives the caller's uri followed by "/7".
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
