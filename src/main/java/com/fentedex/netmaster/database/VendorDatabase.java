/*
 * Maps MAC address prefixes to vendor names through a singleton SQLite database filled from two
 * asset property files. onCreate makes the VENDOR table and loads both files, and onUpgrade
 * patches older versions step by step. queryName turns the first three MAC bytes into the same
 * integer key used at load time and looks up the name. initDatabsee opens the database early so
 * creation or upgrade happens before the first lookup.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class VendorDatabase extends SQLiteOpenHelper {
    private static VendorDatabase sInstance;
    private Context context;

    private VendorDatabase(Context context1) {
        super(context1, "vendor.db", null, 3);
        this.context = context1;
    }

    public static synchronized VendorDatabase getInstance(Context context1) {
        if (sInstance == null) {
            // The application context is kept so the long-lived singleton can open assets without
            // holding an activity context.
            sInstance = new VendorDatabase(context1.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Opening the database once runs onCreate or onUpgrade now, so the asset import happens here
     * rather than during the first queryName.
     */
    public void initDatabsee() {
        try {
            getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String queryName(String mac) {
        String name = null;
        // the first three MAC bytes, in reverse order, as stored in the VENDOR table
        String[] items = mac.split(":");
        // For "12:34:56:..." this gives "563412", parsed as hex to 5649426; a MAC with fewer than
        // three parts or non-hex digits throws here, outside the try.
        int item10 = Integer.parseInt(items[2] + items[1] + items[0], 16);
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("SELECT NAME FROM VENDOR WHERE MAC = " + item10, new String[0]);

            if (cursor.moveToNext())
                name = cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        return name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE  IF NOT EXISTS \"VENDOR\" ( \"MAC\" INTEGER PRIMARY KEY NOT NULL , \"NAME\" TEXT NOT NULL );");
        loadVendorFile("deviceVendor.dat", db);
        loadVendorFile("deviceVendor2.dat", db);
    }

    /**
     * Each property key is a six-digit hex prefix and each value a vendor name; byte pairs are
     * reversed as in queryName, so "123456" also becomes 5649426. Any failure, including a MAC
     * already in the table, is rethrown so onCreate or onUpgrade does not finish normally.
     */
    private void loadVendorFile(String fileName, SQLiteDatabase db) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);

            Properties properties = new Properties();
            properties.load(in);

            for (Object keyObj : properties.keySet()) {
                String key = keyObj.toString();
                db.execSQL("INSERT INTO VENDOR(MAC,NAME) VALUES(?,?);", new Object[]{
                        Integer.parseInt(
                                key.substring(4, 6) + key.substring(2, 4) + key.substring(0, 2), 16),
                        properties.get(keyObj)
                });
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both blocks run for a version 1 file, so it gets these fixes and also the second file's
        // rows.
        if (oldVersion < 2) {

            HashMap<String, String> maps = new HashMap<>();
            maps.put("AC220B", "Android ASUSTek");
            maps.put("D850E6", "Android ASUSTek");

            for (String key : maps.keySet()) {
                String keyObj = key.toString();
                // Same byte-pair reversal as loadVendorFile, so the UPDATE hits the key stored at
                // load time.
                int macValue = Integer.parseInt(keyObj.substring(4, 6) + keyObj.substring(2, 4) + keyObj.substring(0, 2),
                        16);
                try {
                    db.execSQL("UPDATE VENDOR SET NAME=? WHERE MAC=?;", new Object[]{maps.get(key), macValue});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ContentValues map = new ContentValues();
            map.put("MAC", "9801A7");
            map.put("NAME", "Apple");
            try {
                // insert reports a rejected row by returning -1, and the try covers other errors,
                // so the upgrade continues either way.
                db.insert("VENDOR", null, map);
            } catch (Exception e) {
            }

        }
        if (oldVersion < 3) {
            loadVendorFile("deviceVendor2.dat", db);
        }
    }
}
