/*
 * Opens the app database on each call and forwards query, insert, delete and update to it, taking
 * the table name from the uri's last path segment. Selection, arguments and sort order pass
 * through unchanged, so callers such as WifiDao write plain column conditions.
 */
package com.fentedex.netmaster.domain;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fentedex.netmaster.dao.DaoSessionFactory;

/**
 * Gives access to the tables of the app database (see DaoSessionFactory) from any process. The
 * last path segment of the uri names the table, e.g. getContentUri("WIFI_CONFIGURATION_BEAN").
 */
public class CoreContentProvider extends ContentProvider {

    /**
     * Must match the authority this provider is registered under, or resolver calls built with
     * getContentUri find no provider.
     */
    public static final String AUTHORITY = "com.aza2.netmaster.core";

    public static Uri getContentUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here, because each operation fetches the database through getDatabase.
        return true;
    }

    private SQLiteDatabase getDatabase() {
        return DaoSessionFactory.openDatabase(getContext(), true);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // groupBy and having are always null.
        return getDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns the uri of the new row by its rowid, or null when the insert failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = getDatabase().insert(uri.getLastPathSegment(), null, values);
        // SQLiteDatabase.insert returns -1 on failure. The rowid appended here is not a table's
        // own key, such as RSSID for Wi-Fi rows.
        return rowId == -1 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed.
        return getDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed.
        return getDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
