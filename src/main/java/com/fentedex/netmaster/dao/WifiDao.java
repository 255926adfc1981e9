/*
 * Queries the Wi-Fi table through the content provider with a WhereBuilder's selection and
 * arguments, and turns each returned row into a WifiRecord with the greenDAO reader.
 */
package com.fentedex.netmaster.dao;

import android.content.Context;
import android.database.Cursor;

import com.fentedex.netmaster.domain.CoreContentProvider;
import com.fentedex.netmaster.domain.WifiRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stored Wi-Fi networks through CoreContentProvider, so every process sees the same
 * rows.
 */
public class WifiDao {

    /**
     * Returns the rows matching the builder's conditions, all rows when it has none, and an empty
     * list when the provider gives no cursor.
     */
    public static List<WifiRecord> queryWifiConfigurationBean(Context context, WhereBuilder where) {
        List<WifiRecord> records = new ArrayList<WifiRecord>();
        // A null projection returns every column in table order, which readRecord relies on when
        // it reads from offset 0.
        Cursor cursor = context.getContentResolver().query(
                CoreContentProvider.getContentUri(WifiConfigurationBeanDao.TABLENAME), null,
                where.getSelection(), where.getSelectionArgs(), null);
        if (cursor == null) {
            return records;
        }
        try {
            while (cursor.moveToNext()) {
                records.add(WifiConfigurationBeanDao.readRecord(cursor, 0));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return records;
    }
}
