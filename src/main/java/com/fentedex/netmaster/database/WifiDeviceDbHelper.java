/*
 * Defines the devices_neo.db schema: a shared devices_info table, tables for new-device scans, spy
 * protect records and black records, and one wifi_devices_ table per network SSID made on demand.
 * onCreate builds the fixed tables, and onUpgrade adds tables and columns step by step so older
 * files reach version 4. newCreateTableSql is the shared builder that every table class here, and
 * HubiiDatabase, use to turn column definitions into CREATE TABLE IF NOT EXISTS statements.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class WifiDeviceDbHelper extends SQLiteOpenHelper {

    public WifiDeviceDbHelper(Context context) {
        // Version 4 matches the last step handled in onUpgrade.
        super(context, "devices_neo.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Per-SSID wifi_devices_ tables are not made here; checkWifidevicesTableCreate creates
        // each on first use.
        DevicesInfoTable.creaeteTable(db);
        WifiNewDevicesTable.createTable(db);
        SpyProtectRecordTable.creaeteTable(db);
        BlackRecordTable.creaeteTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: a version 1 file runs all three blocks in order, a version 3 file
        // only the last.
        if (oldVersion < 2) {
            WifiNewDevicesTable.createTable(db);
            // Per-SSID tables are found by name prefix in sqlite_master because their names depend
            // on the SSIDs seen.
            Cursor cursor = db.rawQuery("select name from sqlite_master where type='table'", null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if ((name != null) && (name.startsWith("wifi_devices_"))) {
                    db.execSQL("alter table " + name + " add column is_new interger;");

                    ContentValues values = new ContentValues();
                    values.put("is_new", 0);
                    // Rows stored before the upgrade are set to 0 instead of being left null.
                    db.update(name, values, null, null);
                }
            }

            cursor.close();
        }
        if (oldVersion < 3) {
            SpyProtectRecordTable.creaeteTable(db);
            // Fresh databases already get mdns_name from DevicesInfoTable, so only upgraded ones
            // need this ALTER.
            db.execSQL("alter table devices_info add column mdns_name text;");
        }
        if (oldVersion < 4) {
            BlackRecordTable.creaeteTable(db);
        }
    }

    /**
     * For fields ["_id integer", "mac text"] and table "t" it returns "CREATE TABLE IF NOT EXISTS
     * t (_id integer,mac text)"; an empty list produces no column list at all, which SQLite
     * rejects.
     */
    public static String newCreateTableSql(final List<String> feilds, final String table) {
        StringBuffer createTableSql = new StringBuffer(
                "CREATE TABLE IF NOT EXISTS ").append(table).append(" ");
        for (int i = 0; i < feilds.size(); i++) {
            if (i == 0) {
                createTableSql.append("(");
            }
            createTableSql.append(feilds.get(i));
            if (i == feilds.size() - 1) {
                createTableSql.append(")");
            } else {
                createTableSql.append(",");
            }
        }
        return createTableSql.toString();
    }

    public static class DevicesInfoTable {

        public static void creaeteTable(SQLiteDatabase db) {
            List<String> columes = new ArrayList<>();
            columes.add("_id integer primary key autoincrement");
            // UNIQUE mac gives each device one devices_info row across all networks.
            columes.add("mac text UNIQUE");
            columes.add("remark text");
            columes.add("is_known integer");
            columes.add("update_time integer");
            columes.add("host_name text");
            columes.add("net_bios_name text");
            columes.add("net_bios_domain text");
            columes.add("vendor text");
            columes.add("category integer");
            columes.add("mdns_name text");
            db.execSQL(newCreateTableSql(columes, "devices_info"));
            columes.clear();
        }
    }

    public static class SpyProtectRecordTable {

        public static void creaeteTable(SQLiteDatabase db) {
            List<String> columes = new ArrayList<>();
            columes.add("_id integer primary key autoincrement");
            columes.add("record_day text NOT NULL");
            columes.add("ssid text NOT NULL");
            columes.add("mac text NOT NULL");
            columes.add("type integer NOT NULL");
            columes.add("connect_rate integer NOT NULL");
            columes.add("last_connect_time integer NOT NULL");
            columes.add("ip text NOT NULL");
            columes.add("is_read integer NOT NULL");

            db.execSQL(newCreateTableSql(columes, "spy_protect_record"));
            columes.clear();
        }
    }

    public static class BlackRecordTable {

        public static void creaeteTable(SQLiteDatabase db) {
            List<String> columes = new ArrayList<>();
            columes.add("_id integer primary key autoincrement");
            columes.add("ssid text NOT NULL");
            columes.add("mac text NOT NULL");
            columes.add("update_time integer NOT NULL");
            columes.add("is_online integer NOT NULL");

            db.execSQL(newCreateTableSql(columes, "black_record"));
            columes.clear();
        }
    }

    public static class WifiDevicesTable {

        /**
         * Builds a per-network table name from the SSID; a null or empty SSID maps to the bare
         * prefix.
         */
        public static String getTable(String SSID) {
            if (TextUtils.isEmpty(SSID)) {
                return "wifi_devices_";
            } else {
                SSID.replaceAll("\"", "");
                StringBuilder tableName = new StringBuilder("wifi_devices_");
                // table name is the Base64 of the SSID with special characters replaced
                byte[] bytes = Base64.encode(SSID.getBytes(), android.util.Base64.DEFAULT);
                String table = new String(bytes);
                // For SSID "ab" the Base64 is "YWI=" plus a newline, and "=" is in the replaced
                // set, giving "YWI_" and the table "wifi_devices_YWI_".
                table = table.replaceAll("[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]", "_");
                // Base64.DEFAULT ends output with a newline, which the character set above does
                // not cover, so it is stripped separately.
                table = table.replaceAll("\n", "");
                tableName.append(table);

                return tableName.toString();
            }
        }


        public static void creaeteTableByName(String tableName, SQLiteDatabase db) {
            List<String> columes = new ArrayList<>();
            columes.add("_id integer primary key autoincrement");
            // UNIQUE mac holds within each network's own table.
            columes.add("mac text UNIQUE");
            columes.add("ip text");
            columes.add("ip_int integer");
            columes.add("first_scan_tiem integer");
            columes.add("last_scan_tiem integer");
            columes.add("status integer");
            columes.add("is_scaned integer");
            columes.add("device_type integer");
            columes.add("is_new integer");

            db.execSQL(newCreateTableSql(columes, tableName));
            columes.clear();
        }


        /**
         * Returns the SSID's table name after making sure the table exists, so callers can query
         * it right away.
         */
        public static String checkWifidevicesTableCreate(SQLiteDatabase db, String ssid) {
            String table = getTable(ssid);
            // check the table is created
            boolean isTableExist = WifiDeviceDbHelper.isTableExist(table, db);
            if (!isTableExist) {
                WifiDevicesTable.creaeteTableByName(table, db);
            }
            return table;
        }
    }


    public static class WifiNewDevicesTable {

        public static void createTable(SQLiteDatabase db) {
            List<String> columes = new ArrayList<>();
            columes.add("id text primary key");
            columes.add("mac text");
            columes.add("ip text");
            columes.add("ssid text");
            columes.add("scan_time integer");

            db.execSQL(newCreateTableSql(columes, "wifi_new_devices"));
            columes.clear();
        }
    }

    /**
     * Returns false for a null name or database; otherwise looks the name up in sqlite_master as a
     * bound parameter and closes the cursor on both paths.
     */
    public static boolean isTableExist(String tableName, SQLiteDatabase db) {
        if (tableName == null || db == null) {
            return false;
        }
        String sql = "select name from sqlite_master where type='table' and name=?";
        Cursor cursor = db.rawQuery(sql, new String[]{tableName});
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
}
