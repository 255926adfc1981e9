/*
 * Holds one process-wide SQLiteOpenHelper for battery_stat.db at version 2. init must run before
 * instance(), which returns null until then.
 */
package com.fentedex.netmaster.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 管理数据库连接
 */
public class BatteryStatDbManager {

    private String dbName = "battery_stat.db";
    /**
     * Raising this above the version stored in the file makes BatteryStatDbHelper.onUpgrade run on
     * the next open.
     */
    private int dbVersion = 2;
    private SQLiteOpenHelper dbHelper;
    private static BatteryStatDbManager instance;

    private BatteryStatDbManager(Context context) {
        dbHelper = new BatteryStatDbHelper(context, dbName, null, dbVersion);
    }

    /**
     * Only the first call builds the manager; later calls and their contexts are ignored.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new BatteryStatDbManager(context);
    }

    public static BatteryStatDbManager instance() {
        return instance;
    }

    public SQLiteOpenHelper getDBHelper() {
        return dbHelper;
    }
}
