/*
 * Maps ScreenLockTrafficInfo objects to the SCREEN_LOCK_TRAFFIC_INFO table through greenDAO, keyed
 * by an auto-increment id and kept unique per package name and data type. Schema setup, statement
 * binding and cursor reading all rely on the column order given by Properties. getAllByPaging
 * reads the whole table in fixed-size pages and merges them into one list.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

import com.fentedex.netmaster.domain.ScreenLockTrafficInfo;

import java.util.ArrayList;
import java.util.List;

public class ScreenLockTrafficInfoDao extends de.greenrobot.dao.AbstractDao<ScreenLockTrafficInfo, Long> {

    public static final String TABLENAME = "SCREEN_LOCK_TRAFFIC_INFO";

    /**
     * Properties of entity ScreenLockTrafficInfo.<br>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n is read at cursor offset + n and bound at statement index n + 1. Unlike the
         * other non-key columns, PNAME may be NULL.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pname = new Property(1, String.class, "pname", false, "PNAME");
        public final static Property dataType = new Property(2, int.class, "dataType", false, "DATA_TYPE");
        public final static Property PreTime = new Property(3, long.class, "preTime", false, "PRE_TIME");
        public final static Property PreValue = new Property(4, long.class, "preValue", false, "PRE_VALUE");
        public final static Property DotNum = new Property(5, int.class, "dotNum", false, "DOT_NUM");
        public final static Property Dots = new Property(6, String.class, "dots", false, "DOTS");
        public final static Property Hours = new Property(7, String.class, "hours", false, "HOURS");
        public final static Property Days = new Property(8, String.class, "days", false, "DAYS");
    }


    public ScreenLockTrafficInfoDao(de.greenrobot.dao.internal.DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SCREEN_LOCK_TRAFFIC_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PNAME\" TEXT," + // 1: pname
                "\"DATA_TYPE\" INTEGER NOT NULL ," + // 2: dataType
                "\"PRE_TIME\" INTEGER NOT NULL ," + // 3: preTime
                "\"PRE_VALUE\" INTEGER NOT NULL ," + // 4: preValue
                "\"DOT_NUM\" INTEGER NOT NULL ," + // 5: dotNum
                "\"DOTS\" TEXT NOT NULL ," + // 6: dots
                "\"HOURS\" TEXT NOT NULL ," + // 7: hours
                "\"DAYS\" TEXT NOT NULL );"); // 8: days
        // One row is allowed per (PNAME, DATA_TYPE); since SQLite treats NULLs as distinct in
        // unique indexes, rows whose PNAME is NULL do not collide with each other.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_SCREEN_LOCK_TRAFFIC_INFO_PNAME_DATA_TYPE ON SCREEN_LOCK_TRAFFIC_INFO" +
                " (\"PNAME\",\"DATA_TYPE\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCREEN_LOCK_TRAFFIC_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ScreenLockTrafficInfo entity) {
        // Clearing the reused statement makes a skipped id or pname bind as NULL instead of
        // carrying over the previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pname = entity.getPname();
        // A null pname is left unbound and stored as NULL, which the nullable PNAME column
        // accepts.
        if (pname != null) {
            stmt.bindString(2, pname);
        }
        stmt.bindLong(3, entity.getDataType());
        stmt.bindLong(4, entity.getPreTime());
        stmt.bindLong(5, entity.getPreValue());
        stmt.bindLong(6, entity.getDotNum());
        // dots, hours and days are bound without null checks because their columns are NOT NULL;
        // Android's bindString throws IllegalArgumentException on null.
        stmt.bindString(7, entity.getDots());
        stmt.bindString(8, entity.getHours());
        stmt.bindString(9, entity.getDays());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ScreenLockTrafficInfo readEntity(Cursor cursor, int offset) {
        // Columns are read in schema order from offset; only id and pname are nullable, the rest
        // are read directly as primitives or strings.
        ScreenLockTrafficInfo entity = new ScreenLockTrafficInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pname
            cursor.getInt(offset + 2), // dataType
            cursor.getLong(offset + 3), // preTime
            cursor.getLong(offset + 4), // preValue
            cursor.getInt(offset + 5), // dotNum
            cursor.getString(offset + 6), // dots
            cursor.getString(offset + 7), // hours
            cursor.getString(offset + 8) // days
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ScreenLockTrafficInfo entity, int offset) {
        // The key is left as it is: the row was found by the entity's own id.
        entity.setPname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDataType(cursor.getInt(offset + 2));
        entity.setPreTime(cursor.getLong(offset + 3));
        entity.setPreValue(cursor.getLong(offset + 4));
        entity.setDotNum(cursor.getInt(offset + 5));
        entity.setDots(cursor.getString(offset + 6));
        entity.setHours(cursor.getString(offset + 7));
        entity.setDays(cursor.getString(offset + 8));
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ScreenLockTrafficInfo entity, long rowId) {
        // The insert's row id is the value SQLite gave the INTEGER PRIMARY KEY _id, so writing it
        // back lets later updates and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ScreenLockTrafficInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Reads every row in pages of itemCountPerPage and appends them into one list, so the caller
     * gets all rows rather than a single page.
     */
    public List<ScreenLockTrafficInfo> getAllByPaging(int itemCountPerPage) {
		List<ScreenLockTrafficInfo> list = new ArrayList<ScreenLockTrafficInfo>();
		// Any exception ends the loop and the rows gathered so far are returned.
		try {
			long count = queryBuilder().count();
			// The page count is count divided by page size, rounded up: 120 rows at 50 per page
			// give num 2, and 2 * 50 = 100 < 120 raises it to 3, for offsets 0, 50 and 100. A page
			// size of zero throws ArithmeticException here, which the catch turns into an empty
			// list.
			int num = (int)(count/itemCountPerPage);
			if( (num*itemCountPerPage) < count ){
				num++;
			}
			for(int i=0;i<num;i++){
				// Each page is a separate query with its own offset and limit, so rows added or
				// removed between pages can shift what later pages return.
				List<ScreenLockTrafficInfo> onePageList= queryBuilder().offset(i*itemCountPerPage).limit(itemCountPerPage).build().list();
				list.addAll(onePageList);
			}
		}catch(Exception e){
		}
		return list;
	}	
}
