/*
 * Maps TrafficRankInfo rows to and from the TRAFFIC_RANK_INFO table for greenDAO. createTable
 * defines the fifteen columns, and bindValues writes an entity into a prepared insert or update
 * statement. readKey and the two readEntity methods read a cursor row back. The eight foreground
 * and background counters are non-null longs and are always written; the six total and last-total
 * counters are nullable Long and map to NULL when unset. Rows are keyed by the PNAME text rather
 * than SQLite's rowid, so updateKeyAfterInsert and getKey both return the package string.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import com.fentedex.netmaster.domain.TrafficRankInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-package Rx/Tx counters keyed by the text PNAME. The traffic monitor keeps two rows per
 * package: the accumulated rank under the package name and the last snapshot under its history
 * key.
 */
public class TrafficRankInfoDao extends AbstractDao<TrafficRankInfo, String> {

    public static final String TABLENAME = "TRAFFIC_RANK_INFO";

    /**
     * The first number is the column position. bindValues binds n + 1 and readEntity reads
     * offset + n, so this order must match createTable.
     */
    public static class Properties {
        /**
         * The true flag marks this as the primary key, and its Java type is String to match the
         * TEXT column.
         */
        public final static Property Pname = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property WifiForegroundRx = new Property(1, long.class, "wifiForegroundRx", false, "WIFI_FOREGROUND_RX");
        public final static Property WifiForegroundTx = new Property(2, long.class, "wifiForegroundTx", false, "WIFI_FOREGROUND_TX");
        public final static Property WifiBackgroundRx = new Property(3, long.class, "wifiBackgroundRx", false, "WIFI_BACKGROUND_RX");
        public final static Property WifiBackgroundTx = new Property(4, long.class, "wifiBackgroundTx", false, "WIFI_BACKGROUND_TX");
        public final static Property MobiForegroundRx = new Property(5, long.class, "mobiForegroundRx", false, "MOBI_FOREGROUND_RX");
        public final static Property MobiForegroundTx = new Property(6, long.class, "mobiForegroundTx", false, "MOBI_FOREGROUND_TX");
        public final static Property MobiBackgroundRx = new Property(7, long.class, "mobiBackgroundRx", false, "MOBI_BACKGROUND_RX");
        public final static Property MobiBackgroundTx = new Property(8, long.class, "mobiBackgroundTx", false, "MOBI_BACKGROUND_TX");
        /**
         * From here on the Java type is the boxed Long, so these six may be null, matching the
         * nullable INTEGER columns.
         */
        public final static Property WifiTotalRx = new Property(9, Long.class, "wifiTotalRx", false, "WIFI_TOTAL_RX");
        public final static Property WifiTotalTx = new Property(10, Long.class, "wifiTotalTx", false, "WIFI_TOTAL_TX");
        public final static Property MobiTotalRx = new Property(11, Long.class, "mobiTotalRx", false, "MOBI_TOTAL_RX");
        public final static Property MobiTotalTx = new Property(12, Long.class, "mobiTotalTx", false, "MOBI_TOTAL_TX");
        public final static Property LastTotalRx = new Property(13, Long.class, "lastTotalRx", false, "LAST_TOTAL_RX");
        public final static Property LastTotalTx = new Property(14, Long.class, "lastTotalTx", false, "LAST_TOTAL_TX");
    }

    public TrafficRankInfoDao(DaoConfig config, NetMasterDaoSession daoSession) {
        // Built by NetMasterDaoSession from the config TrafficDatabase registered for this class.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists lets onUpgrade call this on a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL on the first nine columns means an insert with a null pname fails, while the
        // last six accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TRAFFIC_RANK_INFO\" (" +
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"WIFI_FOREGROUND_RX\" INTEGER NOT NULL ," + // 1: wifiForegroundRx
                "\"WIFI_FOREGROUND_TX\" INTEGER NOT NULL ," + // 2: wifiForegroundTx
                "\"WIFI_BACKGROUND_RX\" INTEGER NOT NULL ," + // 3: wifiBackgroundRx
                "\"WIFI_BACKGROUND_TX\" INTEGER NOT NULL ," + // 4: wifiBackgroundTx
                "\"MOBI_FOREGROUND_RX\" INTEGER NOT NULL ," + // 5: mobiForegroundRx
                "\"MOBI_FOREGROUND_TX\" INTEGER NOT NULL ," + // 6: mobiForegroundTx
                "\"MOBI_BACKGROUND_RX\" INTEGER NOT NULL ," + // 7: mobiBackgroundRx
                "\"MOBI_BACKGROUND_TX\" INTEGER NOT NULL ," + // 8: mobiBackgroundTx
                "\"WIFI_TOTAL_RX\" INTEGER," + // 9: wifiTotalRx
                "\"WIFI_TOTAL_TX\" INTEGER," + // 10: wifiTotalTx
                "\"MOBI_TOTAL_RX\" INTEGER," + // 11: mobiTotalRx
                "\"MOBI_TOTAL_TX\" INTEGER," + // 12: mobiTotalTx
                "\"LAST_TOTAL_RX\" INTEGER," + // 13: lastTotalRx
                "\"LAST_TOTAL_TX\" INTEGER);"); // 14: lastTotalTx
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists avoids an error when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRAFFIC_RANK_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TrafficRankInfo entity) {
        // The statement is reused between entities, so old bindings are cleared first. A field
        // skipped below because it is null is then bound as NULL rather than keeping the previous
        // entity's value.
        stmt.clearBindings();

        String pname = entity.getPname();
        if (pname != null) {
            // SQLite parameters count from 1, so property n binds at index n + 1: pname, property
            // 0, goes to parameter 1.
            stmt.bindString(1, pname);
        }
        stmt.bindLong(2, entity.getWifiForegroundRx());
        stmt.bindLong(3, entity.getWifiForegroundTx());
        stmt.bindLong(4, entity.getWifiBackgroundRx());
        stmt.bindLong(5, entity.getWifiBackgroundTx());
        stmt.bindLong(6, entity.getMobiForegroundRx());
        stmt.bindLong(7, entity.getMobiForegroundTx());
        stmt.bindLong(8, entity.getMobiBackgroundRx());
        stmt.bindLong(9, entity.getMobiBackgroundTx());

        // The nullable columns follow the same rule: wifiTotalRx, property 9, binds at 10, and
        // lastTotalTx, property 14, binds at 15.
        Long wifiTotalRx = entity.getWifiTotalRx();
        if (wifiTotalRx != null) {
            stmt.bindLong(10, wifiTotalRx);
        }

        Long wifiTotalTx = entity.getWifiTotalTx();
        if (wifiTotalTx != null) {
            stmt.bindLong(11, wifiTotalTx);
        }

        Long mobiTotalRx = entity.getMobiTotalRx();
        if (mobiTotalRx != null) {
            stmt.bindLong(12, mobiTotalRx);
        }

        Long mobiTotalTx = entity.getMobiTotalTx();
        if (mobiTotalTx != null) {
            stmt.bindLong(13, mobiTotalTx);
        }

        Long lastTotalRx = entity.getLastTotalRx();
        if (lastTotalRx != null) {
            stmt.bindLong(14, lastTotalRx);
        }

        Long lastTotalTx = entity.getLastTotalTx();
        if (lastTotalTx != null) {
            stmt.bindLong(15, lastTotalTx);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Column offset + 0 holds PNAME; the offset lets the key be read from a cursor whose row
        // starts further along, as in a join.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public TrafficRankInfo readEntity(Cursor cursor, int offset) {
        // The arguments go in column order to the TrafficRankInfo constructor, whose parameter
        // order must match. isNull is checked before getLong because getLong cannot report NULL,
        // so the boxed fields would otherwise get a number instead of null.
        TrafficRankInfo entity = new TrafficRankInfo(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
            cursor.getLong(offset + 1), // wifiForegroundRx
            cursor.getLong(offset + 2), // wifiForegroundTx
            cursor.getLong(offset + 3), // wifiBackgroundRx
            cursor.getLong(offset + 4), // wifiBackgroundTx
            cursor.getLong(offset + 5), // mobiForegroundRx
            cursor.getLong(offset + 6), // mobiForegroundTx
            cursor.getLong(offset + 7), // mobiBackgroundRx
            cursor.getLong(offset + 8), // mobiBackgroundTx
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // wifiTotalRx
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // wifiTotalTx
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // mobiTotalRx
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // mobiTotalTx
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // lastTotalRx
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // lastTotalTx
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TrafficRankInfo entity, int offset) {
        // The key is left as it is: the row was found by the entity's own pname.
        entity.setWifiForegroundRx(cursor.getLong(offset + 1));
        entity.setWifiForegroundTx(cursor.getLong(offset + 2));
        entity.setWifiBackgroundRx(cursor.getLong(offset + 3));
        entity.setWifiBackgroundTx(cursor.getLong(offset + 4));
        entity.setMobiForegroundRx(cursor.getLong(offset + 5));
        entity.setMobiForegroundTx(cursor.getLong(offset + 6));
        entity.setMobiBackgroundRx(cursor.getLong(offset + 7));
        entity.setMobiBackgroundTx(cursor.getLong(offset + 8));
        entity.setWifiTotalRx(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setWifiTotalTx(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setMobiTotalRx(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setMobiTotalTx(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setLastTotalRx(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setLastTotalTx(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(TrafficRankInfo entity, long rowId) {
        // The key is PNAME, not the rowid.
        return entity.getPname();
    }

    /** @inheritdoc */
    @Override
    public String getKey(TrafficRankInfo entity) {
        return entity != null ? entity.getPname() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Loads all rows pageSize at a time, rounding the page count up. A failure returns the pages
     * already read; a zero pageSize gives an empty list.
     */
    public List<TrafficRankInfo> getAllByPaging(int pageSize) {
        List<TrafficRankInfo> result = new ArrayList<TrafficRankInfo>();
        try {
            long count = queryBuilder().count();
            // For 25 rows with pageSize 10: 25 / 10 = 2 pages, and 2 * 10 = 20 is below 25, so a
            // third page is added and the loop reads offsets 0, 10 and 20. A pageSize of 0 throws
            // in this division, which is where the empty result comes from.
            int pages = (int) (count / pageSize);
            if (pages * pageSize < count) pages++;
            for (int i = 0; i < pages; i++) {
                // Each page is a separate query, so rows added or removed between queries can
                // shift what a later page returns.
                List<TrafficRankInfo> temp = queryBuilder().offset(i * pageSize).limit(pageSize).build().list();
                result.addAll(temp);
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Background mobile bytes (received plus sent) accumulated for the package, or 0 when it has
     * no row.
     */
    public long getBgMobileData(String pkg) {
        // load checks the session's identity scope first, so an entity already loaded in this
        // session may be returned from the cache.
        TrafficRankInfo info = load(pkg);
        if (info == null) {
            return 0;
        }
        // For example, mobiBackgroundRx 500 and mobiBackgroundTx 200 give 700; the foreground and
        // Wi-Fi counters are not included.
        return info.getMobiBackgroundRx() + info.getMobiBackgroundTx();
    }
}
