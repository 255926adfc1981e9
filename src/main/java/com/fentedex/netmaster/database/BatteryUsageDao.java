/*
 * Reads battery_usage rows into BatteryUsage objects, either by package name or by uid, and
 * supplies the table's create statement to BatteryStatDbHelper. Both finders open a readable
 * database through the dbHelper inherited from BaseDao and map the first matching row by column
 * name. They close the cursor in both outcomes and return null when no row matches.
 */
package com.fentedex.netmaster.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 电池详情dao
 */
public class BatteryUsageDao extends BaseDao<BatteryUsage> {

    private static final String TAG = BatteryUsageDao.class.getSimpleName();

    /**
     * packageName is bound as a query argument. The break makes the loop run at most once, so when
     * several rows share a package name only the first row SQLite returns is mapped.
     */
    public BatteryUsage findByPkgName(String packageName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "package_name=?";
        String[] selectionArgs = new String[]{packageName};
        Cursor cursor = db.query("battery_usage", null, selection, selectionArgs, null, null, null, null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and item stays null.
        cursor.moveToFirst();
        BatteryUsage item = null;
        while (!cursor.isAfterLast()) {
            item = new BatteryUsage();
            item.id = cursor.getLong(cursor.getColumnIndex("id"));
            item.uid = cursor.getInt(cursor.getColumnIndex("uid"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
            item.currentEnergy = cursor.getLong(cursor.getColumnIndex("current_energy"));
            item.totalEnergy = cursor.getLong(cursor.getColumnIndex("total_energy"));
            break;
        }
        cursor.close();
        return item;
    }

    public BatteryUsage findItemByUid(int uid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // uid is an int, so concatenating it yields plain SQL such as uid=10057 with no binding
        // needed.
        String selection = "uid=" + uid;
        Cursor cursor = db.query("battery_usage", null, selection, null, null, null, null, null);
        cursor.moveToFirst();
        BatteryUsage item = null;
        while (!cursor.isAfterLast()) {
            item = new BatteryUsage();
            item.id = cursor.getLong(cursor.getColumnIndex("id"));
            item.uid = cursor.getInt(cursor.getColumnIndex("uid"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
            item.currentEnergy = cursor.getLong(cursor.getColumnIndex("current_energy"));
            item.totalEnergy = cursor.getLong(cursor.getColumnIndex("total_energy"));
            break;
        }
        cursor.close();
        return item;
    }

    /**
     * id is the integer primary key, and uid and name are declared not null, so inserting a row
     * without them fails; package_name and both energy columns may be null.
     */
    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("create table battery_usage(" +
                "id integer primary key not null, " +
                "uid integer not null," +
                "name text not null, " +
                "package_name text, " +
                "current_energy integer, " +
                "total_energy integer" +
                ")");
    }
}
