/*
 * Exposes two SQLite tables, lab_master and lab_note_master, through a ContentProvider under the
 * com.dr102.provider.lab authority, mapping each URI to a table with a UriMatcher. onCreate makes
 * the DatabaseHelper used by every later call. Insert, update and delete notify the content
 * resolver, and query cursors watch their URI so they learn of those changes. A URI that matches
 * neither path makes getType throw, and makes the other calls return null or 0.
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

public class LabProvider extends ContentProvider {
    public SQLiteOpenHelper dbHelper;

    public static final Uri labUri = Uri.parse("content://com.dr102.provider.lab/lab_master");

    public static final Uri labNoteUri = Uri.parse("content://com.dr102.provider.lab/lab_note_master");

    /**
     * Match codes local to this matcher, so reusing the values 1 and 2 from the medicine provider
     * causes no clash.
     */
    private static final int LAB = 1;
    private static final int LAB_NOTE = 2;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Only these exact paths match; a row URI such as .../lab_master/3 returns NO_MATCH.
        uriMatcher.addURI("com.dr102.provider.lab", "lab_master", LAB);
        uriMatcher.addURI("com.dr102.provider.lab", "lab_note_master", LAB_NOTE);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereargs) {
        // Get the SQLite database from the open helper
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // For an unmatched URI nothing is deleted and 0 is returned, but observers of that URI are
        // still notified.
        int count = 0;
        switch (uriMatcher.match(uri)) {

            case LAB:
                count = db.delete("lab_master", where, whereargs);
                break;
            case LAB_NOTE:
                count = db.delete("lab_note_master", where, whereargs);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType;
        switch (uriMatcher.match(uri)) {
            case LAB:
                // Both tables give the same directory type; there is no item type, matching the
                // absence of registered single-row URIs.
                mimeType = "vnd.android.cursor.dir/vnd.dr102";
                break;
            case LAB_NOTE:
                mimeType = "vnd.android.cursor.dir/vnd.dr102";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        return mimeType;

    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        Uri result = null;
        long rowID = 0;
        if (initialValues != null) {
            // A null initialValues becomes an empty set, which the "date" null-column hack lets
            // SQLite insert as a row whose date is NULL.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case LAB:
                rowID = db.insert("lab_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.LabProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(labUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case LAB_NOTE:
                rowID = db.insert("lab_note_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.LabProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(labNoteUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
        }
        // Null for a URI that matched neither table, since no case assigns result.
        return result;
    }

    @Override
    public boolean onCreate() {
        // The database is not kept here; each operation asks this helper for it when it runs.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor result = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case LAB:
                qb.setTables("lab_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    // The default order puts the highest _id first; any order the caller supplies
                    // wins.
                    sortOrder = "_id DESC";
                }
                result = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.LabProvider", "MedicineProvider.query: failed");
                } else {
                    // Ties the cursor to this URI, so later notifyChange calls on it mark the
                    // cursor's data as changed.
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case LAB_NOTE:
                qb.setTables("lab_note_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id DESC";
                }
                result = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.LabProvider", "MedicineProvider.query: failed");
                } else {
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] whereArgs) {

        // Get the SQLite database from the open helper
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Selection and whereArgs go to SQLite as given; a null selection updates every row of the
        // matched table.
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case LAB:

                count = db.update("lab_master", values, selection,
                        whereArgs);
                break;
            case LAB_NOTE:
                count = db.update("lab_note_master", values, selection,
                        whereArgs);
                break;

        }
        // Notification uses the call's URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

}
