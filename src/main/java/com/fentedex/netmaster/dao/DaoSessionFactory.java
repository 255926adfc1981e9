/*
 * A static, synchronized access point. One helper per process is created lazily, and a
 * TrafficDatabase is rebuilt only when the helper hands back a different SQLiteDatabase object.
 */
package com.fentedex.netmaster.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app database once per process and hands out sessions on it.
 */
public class DaoSessionFactory {

    public static final String DATABASE_NAME = "traffic.db";

    private static TrafficDatabase.TrafficDbHelper dbHelper;
    private static TrafficDatabase database;

    /**
     * Returns the app database, creating its tables on the first open. writable is false for
     * read-only use; SQLite still returns the writable database when it can open it.
     */
    public static synchronized SQLiteDatabase openDatabase(Context context, boolean writable) {
        if (dbHelper == null) {
            // Using the application context keeps the process-wide helper from holding on to the
            // first caller's activity.
            dbHelper = new TrafficDatabase.TrafficDbHelper(context.getApplicationContext(), DATABASE_NAME, null);
        }
        return writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
    }

    /**
     * A new session with its own identity scope. The DAO configs are built once for the open
     * database and shared by all sessions.
     */
    public static synchronized NetMasterDaoSession createDaoSession(Context context, boolean writable) {
        SQLiteDatabase db = openDatabase(context, writable);
        // A readable database opened earlier may be a different object from the writable one asked
        // for now, so the configs are rebuilt for it.
        if (database == null || database.getDatabase() != db) {
            database = new TrafficDatabase(db);
        }
        return database.newSession();
    }
}
