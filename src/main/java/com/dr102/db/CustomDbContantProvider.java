/*
 * Serves four SQLite tables (medicine_master, diagnose_master, complain_master,
 * madicine_note_master) through one ContentProvider, routing each content URI to its table with a
 * static UriMatcher. onCreate builds the DatabaseHelper that every query, insert, update and
 * delete then asks for a readable or writable database. Writes notify the content resolver, and
 * query cursors register for notifications on their URI, so observers of a table see changes made
 * through this provider. A URI that matches none of the four paths makes getType throw and makes
 * query and insert return null. For such a URI, update and delete return 0 after still notifying.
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

public class CustomDbContantProvider extends ContentProvider {

    /**
     * One helper serves all four tables.
     */
    public SQLiteOpenHelper dbHelper;

    public static final Uri medicineUri = Uri.parse("content://com.dr102.provider.medicine/medicine_master");
    public static final Uri diagnoseUri = Uri.parse("content://com.dr102.provider.medicine/diagnose_master");
    public static final Uri complainUri = Uri.parse("content://com.dr102.provider.medicine/complain_master");
    public static final Uri medicineNoteUri = Uri.parse("content://com.dr102.provider.medicine/madicine_note_master");

    /**
     * Match codes returned by uriMatcher.match; an unmatched URI gives UriMatcher.NO_MATCH, which
     * no case handles.
     */
    private static final int MEDICINE = 1;
    private static final int DIAGNOSE = 2;
    private static final int COMPLAIN = 3;
    private static final int MEDICINE_NOTE = 4;

    private static final UriMatcher uriMatcher;

    static {
        // Paths are exact: a URI with a trailing row id such as .../medicine_master/5 is not
        // registered, so it maps to NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.dr102.provider.medicine", "medicine_master", MEDICINE);
        uriMatcher.addURI("com.dr102.provider.medicine", "diagnose_master", DIAGNOSE);
        uriMatcher.addURI("com.dr102.provider.medicine", "complain_master", COMPLAIN);
        uriMatcher.addURI("com.dr102.provider.medicine", "madicine_note_master", MEDICINE_NOTE);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereargs) {
        // Get the SQLite database from the open helper
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Stays 0 for an unmatched URI, yet the notifyChange below still runs.
        int count = 0;
        switch (uriMatcher.match(uri)) {

            case MEDICINE:
                count = db.delete("medicine_master", where, whereargs);
                break;
            case DIAGNOSE:
                count = db.delete("diagnose_master", where, whereargs);
                break;
            case COMPLAIN:
                count = db.delete("complain_master", where, whereargs);
                break;
            case MEDICINE_NOTE:
                count = db.delete("madicine_note_master", where, whereargs);
                break;
        }
        // Passing null as the observer excludes no observer from the notification.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case MEDICINE:
            case DIAGNOSE:
            case COMPLAIN:
            case MEDICINE_NOTE:
                // All four tables report the same directory MIME type, so callers cannot tell them
                // apart by type.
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
        if (initialValues != null) {
            // Copied so the caller's ContentValues is not changed by the insert; a null argument
            // becomes an empty set.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case MEDICINE:
                // "date" is the null-column hack: with empty values SQLite gets an explicit NULL
                // for date, so a row can still be inserted instead of a statement with no columns.
                rowID = db.insert("medicine_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.MedicineProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(medicineUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case DIAGNOSE:
                rowID = db.insert("diagnose_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.MedicineProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(diagnoseUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case COMPLAIN:
                rowID = db.insert("complain_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.MedicineProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(complainUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case MEDICINE_NOTE:
                rowID = db.insert("madicine_note_master", "date", values);
                if (rowID >= 0) {
                    AppLog.log("dr102.MedicineProvider", "InsertedSuccessfully");
                    result = ContentUris.withAppendedId(medicineNoteUri, rowID);
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; the database itself is fetched from the
        // helper on each later call rather than held here.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
                        String sortOrder) {
        Cursor result = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case MEDICINE:
                qb.setTables("medicine_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    // Highest _id first; a caller's non-empty sortOrder is passed through
                    // unchanged.
                    sortOrder = "_id DESC";
                }
                // Group by and having are null, and where and whereArgs go straight to SQLite, so
                // the caller alone decides the filtering.
                result = qb.query(dbHelper.getReadableDatabase(), projection, where, whereArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.MedicineProvider", "MedicineProvider.query: failed");
                } else {
                    // Registers the cursor on the requested URI, so notifyChange calls from
                    // insert, update and delete can tell it the data changed.
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case DIAGNOSE:
                qb.setTables("diagnose_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id DESC";
                }
                result = qb.query(dbHelper.getReadableDatabase(), projection, where, whereArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.MedicineProvider", "MedicineProvider.query: failed");
                } else {
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case COMPLAIN:
                qb.setTables("complain_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id DESC";
                }
                result = qb.query(dbHelper.getReadableDatabase(), projection, where, whereArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.MedicineProvider", "MedicineProvider.query: failed");
                } else {
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case MEDICINE_NOTE:
                qb.setTables("madicine_note_master");
                // If no sort order is given, use default sort order
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "_id DESC";
                }
                result = qb.query(dbHelper.getReadableDatabase(), projection, where, whereArgs, null, null, sortOrder);
                if (result == null) {
                    AppLog.log("dr102.MedicineProvider", "MedicineProvider.query: failed");
                } else {
                    result.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
        }
        // Null both when the query failed and when the URI matched no table.
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        // Get the SQLite database from the open helper
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // As in delete, the count stays 0 for an unmatched URI.
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case MEDICINE:

                count = db.update("medicine_master", values, where,
                        whereArgs);
                break;
            case DIAGNOSE:
                count = db.update("diagnose_master", values, where,
                        whereArgs);
                break;
            case COMPLAIN:
                count = db.update("complain_master", values, where,
                        whereArgs);
                break;
            case MEDICINE_NOTE:
                count = db.update("madicine_note_master", values, where,
                        whereArgs);
                break;

        }
        // Notifies with the table URI used for the call, not with per-row URIs as insert does.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }
}
