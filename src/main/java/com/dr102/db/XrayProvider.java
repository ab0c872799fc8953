/*
 * Gives content-URI access to the xray_master and xray_note_master SQLite tables. A UriMatcher
 * turns the URI into one of two codes, and each operation runs the matching table's query, insert,
 * update or delete through the DatabaseHelper built in onCreate. Writes call notifyChange and
 * query cursors register on their URI, so observers of either table refresh after changes made
 * here. An unknown URI makes getType throw, while the other operations do nothing and return null
 * or 0.
 */
package com.dr102.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dr102.common.AppLog;

public class XrayProvider extends ContentProvider {
    public SQLiteOpenHelper dbHelper;

    /**
     * Callers use these constants to reach the provider, and insert builds its row URIs by
     * appending ids to them.
     */
    public static final Uri xrayUri = Uri.parse("content://com.dr102.provider.xray/xray_master");

    public static final Uri xrayNoteUri = Uri.parse("content://com.dr102.provider.xray/xray_note_master");

    private static final int XRAY = 1;
    private static final int XRAY_NOTE = 2;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Exact paths only; no "#" wildcard is registered, so .../xray_master/7 is unmatched.
        uriMatcher.addURI("com.dr102.provider.xray", "xray_master", XRAY);
        uriMatcher.addURI("com.dr102.provider.xray", "xray_note_master", XRAY_NOTE);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereargs) {
        // Get the SQLite database from the open helper
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Number of rows removed, which is 0 when the URI is unknown. A null where removes every
        // row of the matched table.
        int count = 0;
        switch (uriMatcher.match(uri)) {

            case XRAY:
                count = db.delete("xray_master", where, whereargs);
                break;
            case XRAY_NOTE:
                count = db.delete("xray_note_master", where, whereargs);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case XRAY:
            case XRAY_NOTE:
                return "vnd.android.cursor.dir/vnd.dr102";
            default:
                throw new IllegalArgumentException("Unknown URL");
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        Uri result = null;
        long rowID = 0;
        // The copy keeps the caller's ContentValues unchanged; the copy is what SQLite receives.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case XRAY:
                // With empty values, the "date" column is written as NULL so SQLite still has a
                // column to insert.
                rowID = db.insert("xray_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.XrayProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(xrayUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case XRAY_NOTE:
                rowID = db.insert("xray_note_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.XrayProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(xrayNoteUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
        }
        // Stays null when the URI matched neither table.
        return result;
    }

    @Override
    public boolean onCreate() {
        // Returning true tells the system the provider started; the database is fetched from the
        // helper on each later call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor result = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case XRAY:
                qb.setTables("xray_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    // Without a caller order, rows come back with the highest _id first.
                    sortOrder = "_id DESC";
                }
                // A null projection returns all columns; filtering is left entirely to the
                // caller's where clause.
                result = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.XrayProvider", "MedicineProvider.query: failed");
                } else {
                    // The notification URI lets a resolver's notifyChange on this path invalidate
                    // the cursor.
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case XRAY_NOTE:
                qb.setTables("xray_note_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id DESC";
                }
                result = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.XrayProvider", "MedicineProvider.query: failed");
                } else {
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
        }
        // Null for an unknown URI, which callers must check before reading.
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] whereArgs) {

        // Get the SQLite database from the open helper
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case XRAY:

                // With a null selection, every row of xray_master takes the new values.
                count = db.update("xray_master", values, selection,
                        whereArgs);
                break;
            case XRAY_NOTE:
                count = db.update("xray_note_master", values, selection,
                        whereArgs);
                break;

        }
        // Observers of the passed URI are told even when nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

}
