/*
 * Maps WifiRecord objects to the WIFI_CONFIGURATION_BEAN table through greenDAO, with the BSSID
 * string as the primary key. Properties, createTable, bindValues and readRecord share one column
 * order, 0 to 16, so a new column must go in all four at the same position. bindValues writes an
 * entity into a statement. readEntity and readRecord rebuild an entity from a cursor. The static
 * readRecord also serves cursors that come from the content provider rather than from greenDAO.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.fentedex.netmaster.domain.WifiRecord;

/**
 * Stored Wi-Fi networks keyed by BSSID in the RSSID column. The rows are written and read through
 * CoreContentProvider with these column names (see WifiDao).
 */
public class WifiConfigurationBeanDao extends AbstractDao<WifiRecord, String> {

    /**
     * Also used as the last path segment of the provider uri, so it must equal the table name
     * created below.
     */
    public static final String TABLENAME = "WIFI_CONFIGURATION_BEAN";

    /**
     * The first number is the column position. bindValues binds n + 1 and readRecord reads
     * offset + n, so this order must match createTable.
     */
    public static class Properties {
        /**
         * The only primary-key property, and its column is declared NOT NULL in createTable.
         */
        public final static Property rssid = new Property(0, String.class, "rssid", true, "RSSID");
        public final static Property ssid = new Property(1, String.class, "ssid", false, "SSID");
        public final static Property password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property connectTimes = new Property(3, Integer.class, "connectTimes", false, "CONNECT_TIMES");
        /**
         * Long properties map to INTEGER columns, which SQLite stores as 64-bit values, so long
         * values round-trip unchanged.
         */
        public final static Property historySpeed = new Property(4, Long.class, "historySpeed", false, "HISTORY_SPEED");
        public final static Property historySpeedTime = new Property(5, Long.class, "historySpeedTime", false, "HISTORY_SPEED_TIME");
        public final static Property safeTestResult = new Property(6, Integer.class, "safeTestResult", false, "SAFE_TEST_RESULT");
        public final static Property safeTestTime = new Property(7, Long.class, "safeTestTime", false, "SAFE_TEST_TIME");
        /**
         * Frequency is a String property in a TEXT column, so it is bound with bindString and read
         * with getString, unlike the numeric fields around it.
         */
        public final static Property frequency = new Property(8, String.class, "frequency", false, "FREQUENCY");
        public final static Property lastConnectTime = new Property(9, Long.class, "lastConnectTime", false, "LAST_CONNECT_TIME");
        public final static Property lastDayConnectTime = new Property(10, Long.class, "lastDayConnectTime", false, "LAST_DAY_CONNECT_TIME");
        /**
         * Stored as INTEGER 1 or 0, as bindValues writes it and readRecord reads it.
         */
        public final static Property isCommonWifi = new Property(11, Boolean.class, "isCommonWifi", false, "IS_COMMON_WIFI");
        public final static Property latitude = new Property(12, Double.class, "latitude", false, "LATITUDE");
        public final static Property longitude = new Property(13, Double.class, "longitude", false, "LONGITUDE");
        public final static Property uploadflag = new Property(14, Integer.class, "uploadflag", false, "UPLOADFLAG");
        public final static Property lastEncryptionMode = new Property(15, Integer.class, "lastEncryptionMode", false, "LAST_ENCRYPTION_MODE");
        /**
         * Last column, position 16, so the readers go up to offset + 16.
         */
        public final static Property lastConnectState = new Property(16, Integer.class, "lastConnectState", false, "LAST_CONNECT_STATE");
    }

    public WifiConfigurationBeanDao(DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS and has no effect on
        // an existing table. Without it, a second call fails with an SQL error.
        db.execSQL("CREATE TABLE " + constraint + "\"WIFI_CONFIGURATION_BEAN\" (" +
                "\"RSSID\" TEXT PRIMARY KEY NOT NULL ," + // 0: rssid
                "\"SSID\" TEXT," + // 1: ssid
                "\"PASSWORD\" TEXT," + // 2: password
                "\"CONNECT_TIMES\" INTEGER," + // 3: connectTimes
                "\"HISTORY_SPEED\" INTEGER," + // 4: historySpeed
                "\"HISTORY_SPEED_TIME\" INTEGER," + // 5: historySpeedTime
                "\"SAFE_TEST_RESULT\" INTEGER," + // 6: safeTestResult
                "\"SAFE_TEST_TIME\" INTEGER," + // 7: safeTestTime
                "\"FREQUENCY\" TEXT," + // 8: frequency
                "\"LAST_CONNECT_TIME\" INTEGER," + // 9: lastConnectTime
                "\"LAST_DAY_CONNECT_TIME\" INTEGER," + // 10: lastDayConnectTime
                "\"IS_COMMON_WIFI\" INTEGER," + // 11: isCommonWifi
                "\"LATITUDE\" REAL," + // 12: latitude
                "\"LONGITUDE\" REAL," + // 13: longitude
                "\"UPLOADFLAG\" INTEGER," + // 14: uploadflag
                "\"LAST_ENCRYPTION_MODE\" INTEGER," + // 15: lastEncryptionMode
                "\"LAST_CONNECT_STATE\" INTEGER);"); // 16: lastConnectState
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WIFI_CONFIGURATION_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WifiRecord entity) {
        // Null fields skip their bind and are stored as NULL.
        stmt.clearBindings();
        // SQLite bind indexes start at 1, so the column at position n in Properties goes to index
        // n + 1. For example, RSSID at position 0 is bound at index 1.
        bindString(stmt, 1, entity.getRSSID());
        bindString(stmt, 2, entity.getSsid());
        bindString(stmt, 3, entity.getPassWord());
        bindLong(stmt, 4, entity.getConnectTimes());
        bindLong(stmt, 5, entity.getHistorySpeed());
        bindLong(stmt, 6, entity.getHistorySpeedTime());
        bindLong(stmt, 7, entity.getSafeTestResult());
        bindLong(stmt, 8, entity.getSafeTestTime());
        bindString(stmt, 9, entity.getFrequency());
        bindLong(stmt, 10, entity.getLastConnectTime());
        bindLong(stmt, 11, entity.getLastDayConnectTime());
        // SQLite has no boolean type, so true is bound as 1 and false as 0, matching the getShort
        // != 0 read.
        Boolean isCommonWifi = entity.getIsCommonWifi();
        if (isCommonWifi != null) {
            stmt.bindLong(12, isCommonWifi ? 1L : 0L);
        }
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            // Latitude and longitude are REAL columns, bound as double so no precision is lost to
            // a long conversion.
            stmt.bindDouble(13, latitude);
        }
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(14, longitude);
        }
        // Indexes 15 to 17 go back to the plain helper for the last three columns, positions 14 to
        // 16.
        bindLong(stmt, 15, entity.getUploadflag());
        bindLong(stmt, 16, entity.getLastEncryptionMode());
        bindLong(stmt, 17, entity.getLastConnectState());
    }

    /**
     * A null value skips the bind instead of binding NULL. This works only because bindValues
     * clears all bindings first, which leaves a skipped index as NULL.
     */
    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    /**
     * Takes any Number so that Integer and Long getters share one helper, and both widen to long
     * through longValue.
     */
    private static void bindLong(SQLiteStatement stmt, int index, Number value) {
        if (value != null) {
            stmt.bindLong(index, value.longValue());
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the entity's columns, shifted by offset when those columns start
        // later in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public WifiRecord readEntity(Cursor cursor, int offset) {
        // Delegates to readRecord, so greenDAO and the provider path in WifiDao build records the
        // same way.
        return readRecord(cursor, offset);
    }

    /**
     * Builds a record from the columns in createTable order starting at offset. WifiDao reads the
     * provider's rows with it too.
     */
    static WifiRecord readRecord(Cursor cursor, int offset) {
        // A column holding SQL NULL is passed to the constructor as null. The count, result, flag
        // and state columns are read with getInt and the time and speed columns with getLong,
        // matching the Integer and Long types in Properties.
        return new WifiRecord(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // rssid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ssid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // connectTimes
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // historySpeed
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // historySpeedTime
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // safeTestResult
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // safeTestTime
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // frequency
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // lastConnectTime
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // lastDayConnectTime
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isCommonWifi
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // latitude
            cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13), // longitude
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // uploadflag
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // lastEncryptionMode
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16) // lastConnectState
        );
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WifiRecord entity, int offset) {
        // The key is left as it is: the row was found by the entity's own rssid. The last two
        // columns read as 0 when NULL, as the constructor does.
        entity.setSsid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassWord(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Unlike readRecord, this updates an existing object in place. Every non-key field is
        // overwritten, and the first fourteen become null where the column is NULL.
        entity.setConnectTimes(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setHistorySpeed(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setHistorySpeedTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSafeTestResult(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setSafeTestTime(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setFrequency(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLastConnectTime(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setLastDayConnectTime(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        // Any nonzero stored value reads as true, not just 1.
        entity.setIsCommonWifi(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setLatitude(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setLongitude(cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13));
        entity.setUploadflag(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setLastEncryptionMode(cursor.isNull(offset + 15) ? 0 : cursor.getInt(offset + 15));
        entity.setLastConnectState(cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(WifiRecord entity, long rowId) {
        // The key is the BSSID, not the rowid.
        return entity.getRSSID();
    }

    /** @inheritdoc */
    @Override
    public String getKey(WifiRecord entity) {
        // A null entity yields a null key rather than an exception.
        return entity != null ? entity.getRSSID() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
