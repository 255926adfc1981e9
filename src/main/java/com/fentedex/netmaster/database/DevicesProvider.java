/*
 * Content provider that answers a single URI with scanned Wi-Fi devices joined to stored device
 * details. query treats the selection argument as a key naming which device table to read, not as
 * a WHERE clause. WifiDeviceDbHelper makes sure that table exists and returns its name, which is
 * quoted and left-joined on mac to devices_info. insert writes nothing and only notifies observers
 * of the URI, which the cursors returned by query watch.
 */
package com.fentedex.netmaster.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DevicesProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.fentedex.netmaster/wifi_devices_info");
    private WifiDeviceDbHelper dbHelper;

    public DevicesProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        getContext().getContentResolver().notifyChange(uri, null);
        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new WifiDeviceDbHelper(getContext());
        return dbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Any other URI, or an exception while querying, makes query return null.
        if (uri.equals(CONTENT_URI)) {
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                WifiDeviceDbHelper.WifiDevicesTable.checkWifidevicesTableCreate(sqLiteDatabase, selection);
                String table = quoteIdentifier(WifiDeviceDbHelper.WifiDevicesTable.getTable(selection));

                // The left outer join keeps devices that have no devices_info row; their
                // devices_info columns come back null.
                String sql = "select * from " + table + " left outer join devices_info on " + table + ".mac=devices_info.mac order by " + table + ".device_type DESC, " + table + ".status DESC, " + table + ".first_scan_tiem DESC, " + table +".ip_int ASC";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                // Registering the URI lets a later insert on it, which calls notifyChange, prompt
                // holders of this cursor to reload.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a name like a"b becomes
     * "a""b" and is read as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
