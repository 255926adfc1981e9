/*
 * Keeps a SQLite record of devices seen on Wi-Fi networks, opened through WifiDeviceDbHelper. A
 * shared devices_info table keyed by MAC holds names, vendor, category, known flag and remark. A
 * per-network table, named by WifiDevicesTable.getTable(spy), holds online status, IP and scan
 * times. wifi_new_devices acts as a queue of unseen devices per SSID, and spy_protect_record logs
 * new devices by day. Scan writers such as saveWifiScanResult and saveScanNewDevices fill the
 * per-network rows, and readers left-join them with devices_info. Each public method opens its own
 * connection, closes it in finally, and on any exception prints the stack trace and returns its
 * default value.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.fentedex.netmaster.beans.ConnectedDeviceBean;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.manager.WifiDeviceScanner2;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceDatabase {
    /**
     * Helper that creates and opens the database file; every method reaches SQLite only through
     * openDatabase, which asks this helper for a connection.
     */
    private WifiDeviceDbHelper dbHelper;
    private static DeviceDatabase instance;

    private DeviceDatabase(Context context) {
        dbHelper = new WifiDeviceDbHelper(context);
    }

    /**
     * Returns the cached instance when one is set; otherwise it builds a new DeviceDatabase, with
     * its own WifiDeviceDbHelper, for the given context.
     */
    public synchronized static DeviceDatabase getInstance(Context context) {
        return instance == null ? new DeviceDatabase(context) : instance;
    }

    /**
     * Builds a parameterised IN clause with one placeholder per MAC, e.g. count 3 gives "mac in
     * (?,?,?)" and count 0 gives "mac in ()". Callers pass the set's values as the selection args,
     * in the same order as the set's toArray.
     */
    private static String macInCondition(int count) {
        StringBuilder sb = new StringBuilder("mac in (");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.append(")").toString();
    }

    /**
     * Synchronized on this object, so two threads never ask the helper for a connection at the
     * same time. Each caller closes the returned database in its own finally block.
     */
    private synchronized SQLiteDatabase openDatabase(boolean write) {
        SQLiteDatabase db = null;
        if (write) {
            db = dbHelper.getWritableDatabase();
        } else {
            db = dbHelper.getReadableDatabase();
        }
        return db;
    }

    /**
     * Stores the mDNS name of each scanned device in devices_info, one query per device. An
     * existing row is updated; a missing row is inserted with is_known set. A null or empty list
     * does nothing.
     */
    public synchronized void saveMDnsName(List<EventScanWifiDeviceUpdate.DeviceInfo> list, String myMac) {
        if (list != null && list.size() > 0) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = openDatabase(true);
                String[] columns = { "mac" };
                EventScanWifiDeviceUpdate.DeviceInfo info;
                // The loop's update step closes each iteration's cursor before the next query
                // replaces it. The finally block closes the last cursor again.
                for (Iterator iterator = list.iterator(); iterator.hasNext(); cursor.close()) {
                    info = (EventScanWifiDeviceUpdate.DeviceInfo) iterator.next();
                    String[] args = { info.mac };
                    cursor = db.query("devices_info", columns, "mac=?", args, null, null, null);
                    ContentValues values = new ContentValues();
                    values.put("mdns_name", info.mdnsName);
                    if (cursor.moveToFirst()) {
                        db.update("devices_info", values, "mac=?", args);
                    } else {
                        // is_known is written only when the row is created: it is 1 when the
                        // device's MAC equals myMac, otherwise 0. Later calls never touch it.
                        values.put("is_known", (myMac != null && myMac.equals(info.mac)) ? 1: 0);
                        values.put("mac", info.mac);
                        db.insert("devices_info", null, values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Upserts the name, vendor and category fields for one MAC, stamping update_time with the
     * current time. It tries an update first and inserts only when no row matched. An empty MAC
     * does nothing.
     */
    public synchronized void saveDeviceInfo(String mac, String netbiosName, String hostname, String vendor, int category, String myMac,
            boolean isKnown) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            ContentValues values = new ContentValues();
            values.put("net_bios_name", netbiosName);
            values.put("host_name", hostname);
            values.put("vendor", vendor);
            values.put("category", category);
            values.put("update_time", System.currentTimeMillis());
            // isKnown can only raise is_known to 1. A false value leaves an existing row's flag as
            // it was, because the column is then left out of the update.
            if (isKnown) {
                values.put("is_known", 1);
            }
            // update returns the number of rows changed, so 0 means the MAC has no devices_info
            // row yet and the insert branch creates one.
            int result = db.update("devices_info", values, "mac=?", new String[] { mac });
            if (result < 1) {
                values.put("mac", mac);
                if (!isKnown) {
                    // Only for a newly inserted, not-known device: the row is marked known when it
                    // is the caller's own MAC.
                    values.put("is_known", (myMac != null && myMac.equals(mac)) ? 1: 0);
                }
                db.insert("devices_info", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns those MACs in the set whose devices_info row was updated in the last 24 hours. A
     * null set yields an empty list, and so does any query failure.
     */
    public List<String> getRecentlyQueriedDeviceMac(Set<String> macs) {
        List<String> result = new ArrayList<String>();
        if (macs != null) {
            String condition = macInCondition(macs.size());
            String[] args = macs.toArray(new String[macs.size()]);

            // 24*60*60*1000 is 86,400,000 ms. If the current time is 100,000,000, only rows with
            // update_time above 13,600,000 match. Rows inserted with update_time 0 never count as
            // recent.
            condition += " and update_time>" + (System.currentTimeMillis() - 24 * 60 * 60 * 1000);

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = openDatabase(false);
                cursor = db.query("devices_info", new String[] { "mac" }, condition, args, null, null, null);
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the MACs from the set whose devices_info row has is_known=1. A null set or a query
     * error gives an empty list. saveWifiScanResult uses this to decide which inserted devices
     * count as new.
     */
    public List<String> selectKnownDevice(Set<String> macs) {
        List<String> result = new ArrayList<String>();
        if (macs != null) {
            String condition = macInCondition(macs.size());
            String[] args = macs.toArray(new String[macs.size()]);
            condition += " and is_known=1";

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = openDatabase(false);
                cursor = db.query("devices_info", new String[] { "mac" }, condition, args, null, null, null);
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Makes sure the caller's own MAC has a devices_info row. If none exists, it inserts one that
     * is known, named "My Device", with category 1 and the current time. An existing row is left
     * untouched.
     */
    public void checkMyDeviceInit(String myMac) {
        if (TextUtils.isEmpty(myMac)) {
            return;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(true);
            cursor = db.query("devices_info", null, "mac=?", new String[] { myMac }, null, null, null);
            if (cursor.getCount() < 1) {
                ContentValues values = new ContentValues();
                values.put("mac", myMac);
                values.put("is_known", 1);
                values.put("net_bios_name", "My Device");
                values.put("category", 1);
                values.put("update_time", System.currentTimeMillis());
                db.insert("devices_info", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Fills info from the devices_info row for mac, creating a DeviceInfo only when a row exists.
     * With no row, or an empty MAC, the argument is returned unchanged, which may be null.
     */
    public EventScanWifiDeviceUpdate.DeviceInfo queryDeviceInfo(String mac, EventScanWifiDeviceUpdate.DeviceInfo info) {
        if (TextUtils.isEmpty(mac)) {
            return info;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = openDatabase(true);
            // The getString and getInt indexes below follow this column list, so reordering it
            // means changing each index. is_known feeds knownType.
            cursor = db.query("devices_info", new String[] { "host_name", "net_bios_name", "net_bios_domain",
                    "vendor", "category", "is_known", "remark", "mdns_name" }, "mac=?", new String[] { mac }, null, null,
                    null);

            if (cursor.moveToFirst()) {
                if (info == null) {
                    info = new EventScanWifiDeviceUpdate.DeviceInfo();
                }
                info.mac = mac;
                info.hostName = cursor.getString(0);
                info.netBiosName = cursor.getString(1);
                info.netBiosDomain = cursor.getString(2);
                info.vendor = cursor.getString(3);
                info.category = cursor.getInt(4);
                info.knownType = cursor.getInt(5);
                info.remark = cursor.getString(6);
                info.mdnsName = cursor.getString(7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return info;
    }

    /**
     * Returns true when the per-network table has no row for this MAC scanned within the last five
     * minutes. Empty arguments, or a failure, return false.
     */
    public boolean needAutoScan(String spy, String mac) {
        boolean need = false;
        if (TextUtils.isEmpty(spy) || TextUtils.isEmpty(mac)) {
            return need;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(false);
            WifiDeviceDbHelper.WifiDevicesTable.checkWifidevicesTableCreate(db, spy);
            // 5*60*1000 is 300,000 ms. At time 1,000,000, a row last scanned at 800,000 is recent
            // and gives false, while one scanned at 600,000 does not and gives true.
            String condition = "mac=? and last_scan_tiem>" + (System.currentTimeMillis() - 5 * 60 * 1000);
            cursor = db.query(WifiDeviceDbHelper.WifiDevicesTable.getTable(spy), new String[] { "mac" }, condition,
                    new String[] { mac }, null, null, null);
            need = cursor.getCount() < 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return need;
    }

    /**
     * Returns the MAC's last_scan_tiem in the per-network table, or 0 when the table has no row
     * for it. Long.MAX_VALUE comes back for empty arguments, or when a failure happens before a
     * value is read.
     */
    public synchronized long getLastUpdateTime(String spy, String mac) {
        long result = Long.MAX_VALUE;
        if (TextUtils.isEmpty(spy) || TextUtils.isEmpty(mac)) {
            return result;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(false);
            WifiDeviceDbHelper.WifiDevicesTable.checkWifidevicesTableCreate(db, spy);
            String condition = "mac=?";
            cursor = db.query(WifiDeviceDbHelper.WifiDevicesTable.getTable(spy), new String[] { "last_scan_tiem" },
                    condition, new String[] { mac }, null, null, null);
            if (cursor.moveToFirst()) {
                // The column is looked up by name rather than by position, although it is the only
                // column selected.
                result = cursor.getLong(cursor.getColumnIndex("last_scan_tiem"));
            } else {
                result = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns which of the given MACs already have a row in the per-network table for spy. A null
     * or empty set, or an empty spy, returns null rather than an empty list.
     */
    public synchronized List<String> getStoreDevice(Set<String> macs, String spy) {
        List<String> result = null;
        if (macs == null || macs.size() < 1 || TextUtils.isEmpty(spy)) {
            return result;
        }
        result = new ArrayList<String>();
        String condition = macInCondition(macs.size());
        String[] args = macs.toArray(new String[macs.size()]);

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = openDatabase(false);
            cursor = db.query(WifiDeviceDbHelper.WifiDevicesTable.getTable(spy), new String[] { "mac" }, condition,
                    args, null, null, null);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Lists devices of one network, online or offline, each merged with its devices_info data
     * through a left outer join. A device with no devices_info row gets null names and 0 for
     * category and knownType. Returns null for an empty spy.
     */
    public List<EventScanWifiDeviceUpdate.DeviceInfo> queryDeviceInfoList(String spy, boolean isOnline) {
        if (TextUtils.isEmpty(spy)) {
            return null;
        }
        List<EventScanWifiDeviceUpdate.DeviceInfo> infoList = new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = openDatabase(true);
            WifiDeviceDbHelper.WifiDevicesTable.checkWifidevicesTableCreate(db, spy);
            String table = WifiDeviceDbHelper.WifiDevicesTable.getTable(spy);
            // The query keeps rows with device_type below 2. Sorting device_type DESC puts the own
            // device (type 1) before others. Online rows are then oldest scan first, and offline
            // rows newest first.
            cursor = db.rawQuery("select * from " + table + " left outer join " + "devices_info" + " on " + table
                    + "." + "mac" + "=" + "devices_info" + "." + "mac" + " where " + table + "." + "status" + "="
                    + (isOnline ? "1" : "0") + " and " + table + "." + "device_type" + "<2 order by " + table + "."
                    + "device_type" + " DESC, " + table + "." + "last_scan_tiem" + " " + (isOnline ? "ASC" : "DESC"),
                    null);

            // These indexes depend on select * returning the per-network columns first and the
            // devices_info columns after them. Adding, removing or reordering a column in either
            // table shifts every index below.
            while (cursor.moveToNext()) {
                EventScanWifiDeviceUpdate.DeviceInfo info = new EventScanWifiDeviceUpdate.DeviceInfo();
                info.mac = cursor.getString(1);
                info.ip = cursor.getString(2);
                info.hostName = cursor.getString(15);
                info.netBiosName = cursor.getString(16);
                info.netBiosDomain = cursor.getString(17);
                info.vendor = cursor.getString(18);
                info.category = cursor.getInt(19);
                info.mdnsName = cursor.getString(20);
                info.lastScanTime = cursor.getLong(5);
                info.knownType = cursor.getInt(13);
                info.remark = cursor.getString(12);
                infoList.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return infoList;
    }

    /**
     * Applies one scan to the per-network table inside a transaction. Every row is first marked
     * offline, then each scanned MAC is set online: existing rows are updated and missing rows are
     * inserted. An inserted device counts as new when it is not known, action is true and it is
     * not the caller's own device. When device protection is on, a protect record is written for
     * it.
     */
    public void saveWifiScanResult(HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> deviceInfoMap, String spy, String myMac,
            Context context, boolean action) {
        if (deviceInfoMap == null || TextUtils.isEmpty(spy) || deviceInfoMap == null) {
            return;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;

        Set<String> macs = deviceInfoMap.keySet();
        // Known MACs are looked up once, before the write connection and transaction are opened,
        // and reused for every inserted row.
        List<String> knownDevice = selectKnownDevice(macs);

        try {
            db = openDatabase(true);
            db.beginTransaction();
            String table = WifiDeviceDbHelper.WifiDevicesTable.getTable(spy);
            // mark every stored device offline; the scanned ones are set back online below
            ContentValues values = new ContentValues();
            values.put("status", 0);
            db.update(table, values, null, null);
            boolean isProtect = SmartLockUtils.isDeviceProtectEnabled(context);
            for (String mac : macs) {
                EventScanWifiDeviceUpdate.DeviceInfo info = deviceInfoMap.get(mac);
                if (!TextUtils.isEmpty(mac)) {
                    values = new ContentValues();
                    values.put("status", 1);
                    values.put("is_scaned", 1);
                    values.put("last_scan_tiem", info.lastScanTime);
                    values.put("ip", info.ip);
                    // ipToLong stores a sortable number next to the dotted string; an unparsable
                    // IP becomes Long.MAX_VALUE.
                    values.put("ip_int", ipToLong(info.ip));
                    boolean isMyDevice = mac.equals(myMac);
                    values.put("device_type", isMyDevice ? 1 : 0);

                    cursor = db.query(table, new String[] { "first_scan_tiem" }, "mac=?", new String[] { mac }, null,
                            null, null);

                    // For a MAC already in the table, only status, scan time, IP and device_type
                    // change. first_scan_tiem and is_new keep their old values, and no protect
                    // record is written.
                    if (cursor.moveToFirst()) {
                        db.update(table, values, "mac=?", new String[] { mac });
                        cursor.close();
                        continue;
                    } else {
                        values.put("mac", mac);
                        values.put("first_scan_tiem", info.lastScanTime);
                    }
                    boolean isNew = false;
                    // Example: an unknown MAC during a scan with action true gives is_new 1. The
                    // same MAC with action false, or one found in knownDevice, gives 0. The
                    // caller's own MAC always gives 0.
                    if (!knownDevice.contains(mac) && action) {
                        isNew = !isMyDevice;
                    }
                    isNew = !isMyDevice && isNew;
                    values.put("is_new", isNew ? 1 : 0);

                    db.insert(table, null, values);

                    if (isNew && isProtect) {
                        saveProtectRecord2(info, spy, 1, db);
                    }
                    cursor.close();
                }
            }
            // The offline reset and all inserts and updates are committed together. An exception
            // before this line skips the commit, so none of them is kept.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Inserts, inside one transaction, only those MACs missing from the per-network table. Each
     * inserted device is also given a devices_info row with its vendor and category. MACs already
     * present are left untouched.
     */
    public void saveScanNewDevices(Context context, Map<String, EventScanWifiDeviceUpdate.DeviceInfo> newDevices,
            String spy, boolean isProtect) {
        if (TextUtils.isEmpty(spy) || newDevices == null) {
            return;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = openDatabase(true);
            db.beginTransaction();
            Set<String> macs = newDevices.keySet();
            // The value returned by checkWifidevicesTableCreate is used directly as the table name
            // here.
            String table = WifiDeviceDbHelper.WifiDevicesTable.checkWifidevicesTableCreate(db, spy);
            for (String mac : macs) {
                cursor = db.query(table, new String[] { "first_scan_tiem" }, "mac=?", new String[] { mac }, null, null,
                        null);
                if (cursor.getCount() < 1) {
                    EventScanWifiDeviceUpdate.DeviceInfo info = newDevices.get(mac);
                    ContentValues values = new ContentValues();
                    values.put("mac", mac);
                    values.put("ip", info.ip);
                    values.put("ip_int", ipToLong(info.ip));
                    values.put("status", 1);
                    values.put("is_scaned", 1);
                    values.put("device_type", 0);
                    values.put("last_scan_tiem", info.lastScanTime);
                    values.put("first_scan_tiem", info.lastScanTime);
                    // Unlike saveWifiScanResult, is_new here follows the isProtect argument alone,
                    // not the known-device list.
                    values.put("is_new", isProtect ? 1 : 0);
                    db.insert(table, null, values);

                    // The vendor is looked up by MAC and the category is derived from the
                    // filled-in info. Both are written back into the caller's DeviceInfo object.
                    info.vendor = VendorDatabase.getInstance(context).queryName(mac);
                    info.category = WifiDeviceScanner2.deviceClassify(info);
                    // insertDevice runs on the same connection, so its devices_info row is part of
                    // this transaction.
                    insertDevice(mac, db, info.vendor, info.category, false);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Inserts a devices_info row for mac with the given known flag. Vendor and category are stored
     * only when vendor is non-empty, so a device with no vendor gets no category. Insert failures
     * are caught here, so the caller's loop and transaction keep going.
     */
    private void insertDevice(String mac, SQLiteDatabase db, String vendor, int category, boolean isKnown) {
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        values.put("is_known", isKnown ? 1 : 0);
        if (!TextUtils.isEmpty(vendor)) {
            values.put("vendor", vendor);
            values.put("category", category);
        }
        try {
            db.insert("devices_info", null, values);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sets is_new to false (stored as 0) for one MAC in the per-network table. Empty arguments do
     * nothing.
     */
    public void clearWifiDeviceNew(String mac, String spy) {
        if (TextUtils.isEmpty(spy) || TextUtils.isEmpty(mac)) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            ContentValues values = new ContentValues();
            values.put("is_new", false);
            db.update(WifiDeviceDbHelper.WifiDevicesTable.getTable(spy), values, "mac=?", new String[] { mac });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Sets is_known for a MAC, creating the devices_info row when the update matched nothing. It
     * returns true when a row was updated or inserted, and false for an empty MAC or on failure.
     */
    public synchronized boolean setDeviceKnow(String mac, int change) {
        boolean result = false;
        if (TextUtils.isEmpty(mac)) {
            return result;
        }

        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            ContentValues values = new ContentValues();
            values.put("is_known", change);
            long ret = db.update("devices_info", values, "mac=?", new String[] { mac });
            if (ret < 1) {
                values.put("mac", mac);
                // update_time 0 keeps a row created here outside the 24-hour window of
                // getRecentlyQueriedDeviceMac.
                values.put("update_time", 0);
                ret = db.insert("devices_info", null, values);
            }
            // ret is the update's row count, or the insert's row id, which is -1 on failure.
            // Either way, a positive value means success.
            result = ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Same update-then-insert pattern as setDeviceKnow, but for the remark text. A null remark
     * clears the column.
     */
    public synchronized boolean setDeviceRemark(String mac, String remark) {
        boolean result = false;
        if (TextUtils.isEmpty(mac)) {
            return result;
        }

        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            ContentValues values = new ContentValues();
            values.put("remark", remark);
            long ret = db.update("devices_info", values, "mac=?", new String[] { mac });
            if (ret < 1) {
                values.put("mac", mac);
                values.put("update_time", 0);
                ret = db.insert("devices_info", null, values);
            }
            result = ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Counts rows in the per-network table with status 0, i.e. devices not seen in the latest
     * scan. It returns 0 for an empty spy or on failure.
     */
    public long queryOfflineDeviceCount(String spy) {
        long count = 0L;
        if (TextUtils.isEmpty(spy)) {
            return count;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(false);
            WifiDeviceDbHelper.WifiDevicesTable.checkWifidevicesTableCreate(db, spy);
            cursor = db.rawQuery("select count(*) from " + WifiDeviceDbHelper.WifiDevicesTable.getTable(spy)
                    + " where status=0", null);

            if (cursor.moveToFirst()) {
                count = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * Returns a DeviceBean built from the first joined row, per-network table plus devices_info,
     * for one MAC. It returns null when the MAC has no per-network row or an argument is empty.
     */
    public DeviceBean queryDeviceBean(String mac, String spy) {
        DeviceBean deviceBean = null;
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(spy)) {
            return deviceBean;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(false);
            WifiDeviceDbHelper.WifiDevicesTable.checkWifidevicesTableCreate(db, spy);
            String table = WifiDeviceDbHelper.WifiDevicesTable.getTable(spy);
            cursor = db.rawQuery("select * from " + table + " left outer join devices_info on " + table
                    + ".mac=devices_info.mac where " + table + ".mac=?", new String[] { mac });
            if (cursor.moveToFirst()) {
                deviceBean = new DeviceBean(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return deviceBean;
    }

    /**
     * Queues unseen devices for an SSID in wifi_new_devices and returns how many rows were newly
     * inserted. Known queue entries only get their IP refreshed. popNewDevices later drains the
     * queue.
     */
    public int saveNewDevices(Map<String, EventScanWifiDeviceUpdate.DeviceInfo> newDevices, String ssid, Context context) {
        int count = 0;
        if (TextUtils.isEmpty(ssid) || newDevices == null) {
            return count;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(true);
            db.beginTransaction();
            Set<String> macs = newDevices.keySet();
            String[] columns = { "ip", "mac" };
            boolean isProtect = SmartLockUtils.isDeviceProtectEnabled(context);
            for (String mac : macs) {
                // The row id is the SSID and the MAC joined directly, e.g. ssid "Home" and mac
                // "aa:bb" give "Homeaa:bb", so one MAC can be queued once per network.
                String id = ssid + mac;
                String[] idArgs = { id };
                EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = newDevices.get(mac);
                ContentValues values = new ContentValues();
                values.put("mac", mac);
                values.put("ip", deviceInfo.ip);
                cursor = db.query("wifi_new_devices", columns, "id=?", idArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    // An existing entry is rewritten only when the new IP is non-null and differs
                    // from the stored one. Otherwise the row stays as it is.
                    if (deviceInfo.ip != null && !deviceInfo.ip.equals(cursor.getString(0))) {
                        db.update("wifi_new_devices", values, "id=?", idArgs);
                    }
                } else {
                    values.put("id", id);
                    values.put("ssid", ssid);
                    values.put("scan_time", deviceInfo.lastScanTime);
                    db.insert("wifi_new_devices", null, values);
                    count++;
                    if (isProtect) {
                        saveProtectRecord2(deviceInfo, ssid, 1, db);
                    }
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            // When the transaction fails nothing is committed, so the count is reset to match.
            count = 0;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

    /**
     * Reads every queued device for the SSID into a map keyed by MAC, then deletes those rows. It
     * returns an empty map when none are queued, and null for an empty SSID.
     */
    public Map<String, EventScanWifiDeviceUpdate.DeviceInfo> popNewDevices(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }

        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> newDevices = new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(true);
            db.beginTransaction();
            String condition = "ssid=?";
            String[] args = { ssid };
            cursor = db.query("wifi_new_devices", new String[] { "mac", "ip", "scan_time" }, condition, args, null,
                    null, null);

            while (cursor.moveToNext()) {
                EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = new EventScanWifiDeviceUpdate.DeviceInfo();
                deviceInfo.mac = cursor.getString(0);
                deviceInfo.ip = cursor.getString(1);
                deviceInfo.lastScanTime = cursor.getLong(2);
                newDevices.put(deviceInfo.mac, deviceInfo);
            }
            // The read and the delete share one transaction, so a failure before the commit leaves
            // the queue intact.
            db.delete("wifi_new_devices", condition, args);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return newDevices;
    }

    public static long ipToLong(String ipAddress) {
        long result = Long.MAX_VALUE;
        try {
            long[] ip = new long[4];
            int position1 = ipAddress.indexOf(".");

            int position2 = ipAddress.indexOf(".", position1 + 1);
            int position3 = ipAddress.indexOf(".", position2 + 1);
            // substring(0, -1) throws when indexOf finds no dot, so addresses with fewer than
            // three dots end in the catch block.
            ip[0] = Long.parseLong(ipAddress.substring(0, position1));
            ip[1] = Long.parseLong(ipAddress.substring(position1 + 1, position2));
            ip[2] = Long.parseLong(ipAddress.substring(position2 + 1, position3));
            ip[3] = Long.parseLong(ipAddress.substring(position3 + 1));
            result = (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
        } catch (Exception e) {
            // malformed or missing address: Long.MAX_VALUE is returned
        }
        return result;
    }

    /**
     * Keeps one spy_protect_record row per record day, SSID, type and MAC. A first sighting
     * inserts a row with connect_rate 1 and marks it unread.
     */
    private void saveProtectRecord2(EventScanWifiDeviceUpdate.DeviceInfo info, String ssid, int type, SQLiteDatabase db) {
        Log.e("DeviceActivity", "saveProtectRecord(" + ssid + "):" + info.mac);
        Cursor cursor = null;
        try {
            db = openDatabase(true);
            // The day key comes from the device's scan time formatted with
            // ConnectedDeviceBean.compactDateFormat, so scans on the same day share one key.
            String recordDay = ConnectedDeviceBean.compactDateFormat.format(new Date(info.lastScanTime));
            String where = "record_day=? and ssid=? and type=? and mac=?";
            String[] whereArgs = { recordDay, ssid, String.valueOf(type), info.mac };
            cursor = db.query("spy_protect_record", new String[] { "connect_rate" }, where, whereArgs, null, null, null);
            // A repeat sighting on the same day counts only for type 2, which raises connect_rate
            // by one and marks the row unread again. Type 1 rows are left unchanged, so a new
            // device is logged at most once a day.
            if (cursor.moveToFirst()) {
                if (type == 2) {
                    int rate = cursor.getInt(0) + 1;
                    ContentValues values = new ContentValues();
                    values.put("connect_rate", rate);
                    values.put("last_connect_time", info.lastScanTime);
                    values.put("is_read", 0);
                    db.update("spy_protect_record", values, where, whereArgs);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("record_day", recordDay);
                values.put("ssid", ssid);
                values.put("ip", info.ip);
                values.put("mac", info.mac);
                values.put("type", type);
                values.put("connect_rate", 1);
                values.put("is_read", 0);
                values.put("last_connect_time", info.lastScanTime);
                db.insert("spy_protect_record", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pages type-1 protect records for an SSID, day by day, going back from currentDay. loadTime
     * is how many distinct earlier days to include. It returns null for bad arguments or when no
     * earlier day exists.
     */
    public List<ConnectedDeviceBean> queryProtectRecordList(String currentDay, int loadTime, String ssid) {
        if (TextUtils.isEmpty(currentDay) || TextUtils.isEmpty(ssid) || loadTime < 1) {
            return null;
        }

        List<ConnectedDeviceBean> deviceBeans = new ArrayList<ConnectedDeviceBean>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = openDatabase(false);
            String minDay = null;
            String[] args = { ssid };

            // The LIMIT offset skips loadTime-1 days. With earlier days D1 > D2 > D3 and loadTime
            // 2, minDay is D2.
            cursor = db.rawQuery("select DISTINCT record_day FROM spy_protect_record WHERE ssid=?"
                    + " and record_day<" + currentDay + " and type=1" + " ORDER BY record_day DESC LIMIT "
                    + (loadTime - 1) + ", 1", args);
            if (cursor.moveToFirst()) {
                minDay = cursor.getString(0);
                cursor.close();
            } else {
                cursor.close();
                // When fewer than loadTime earlier days exist, minDay falls back to the oldest day
                // found, so the last page still loads everything left.
                cursor = db.rawQuery("select DISTINCT record_day FROM spy_protect_record WHERE ssid=?"
                        + " and record_day<" + currentDay + " and type=1  ORDER BY record_day DESC", args);
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToPosition(count - 1);
                    minDay = cursor.getString(0);
                }
                cursor.close();
            }

            if (!TextUtils.isEmpty(minDay)) {
                // Selects every type-1 record from minDay up to, but not including, currentDay.
                // Results are newest day first, then latest connection first within a day.
                String sql = "select * from spy_protect_record left outer join devices_info "
                        + "on spy_protect_record.mac=devices_info.mac where spy_protect_record.ssid=?"
                        + " and spy_protect_record.record_day<" + currentDay
                        + " and spy_protect_record.record_day>=" + minDay
                        + " and spy_protect_record.type=1 order by " + "spy_protect_record.record_day DESC, "
                        + "spy_protect_record.type DESC, " + "spy_protect_record.last_connect_time DESC";

                cursor = db.rawQuery(sql, args);

                while (cursor.moveToNext()) {
                    ConnectedDeviceBean bean = new ConnectedDeviceBean();
                    // These indexes rely on select * giving the spy_protect_record columns first
                    // and the devices_info columns after them. A schema change in either table
                    // shifts them.
                    bean.setRecordDay(cursor.getString(1));
                    bean.setMac(cursor.getString(3));
                    bean.setRecordType(cursor.getInt(4));
                    bean.setConnectRate(cursor.getInt(5));
                    bean.setLastConnectTime(cursor.getLong(6));
                    bean.setIp(cursor.getString(7));
                    bean.setRead(cursor.getInt(8) == 1);
                    bean.setRemark(cursor.getString(11));
                    bean.setNetbiosName(cursor.getString(15));
                    bean.setVendor(cursor.getString(17));
                    bean.setCategory(cursor.getInt(18));
                    bean.setMdnsName(cursor.getString(19));
                    deviceBeans.add(bean);
                }
            } else {
                // no earlier record day left to load
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return deviceBeans;
    }

    /**
     * Marks every protect record of the SSID as read, whatever its type or day. An empty SSID does
     * nothing.
     */
    public void clearProtectRecordUnread(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            String condition = "ssid=?";
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            db.update("spy_protect_record", values, condition, new String[] { ssid });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Counts unread protect records for an SSID. It returns 0 for an empty SSID or on failure.
     */
    public int getProtectRecordUnreadCount(String ssid, Integer type) {
        int count = 0;

        if (TextUtils.isEmpty(ssid)) {
            return count;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openDatabase(false);
            String sql = "select count(*) from spy_protect_record where ssid=? and is_read=0";

            // A null type counts unread records of every type; otherwise only the given type is
            // counted.
            if (type != null) {
                sql = sql + " and type=" + type;
            }

            cursor = db.rawQuery(sql, new String[] { ssid });

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return count;
    }

}
