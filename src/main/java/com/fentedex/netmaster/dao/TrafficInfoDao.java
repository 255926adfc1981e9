/*
 * Maps TrafficInfo objects to the TRAFFIC_INFO table through greenDAO, keyed by the PNAME text
 * column rather than a row id. Besides the standard binding and reading, it accepts keys and HOURS
 * values stored as blobs by decoding their bytes as UTF-8. Three raw-SQL queries scan the table by
 * key suffix: getAllMobileTraffic and getAllPkg keep keys ending in "/mobile" and strip that
 * suffix, while getMonthReport keeps every key not ending in "/total/background". getAllByPaging
 * loads all entities in fixed-size pages.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import de.greenrobot.dao.Property;

import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrafficInfoDao extends de.greenrobot.dao.AbstractDao<TrafficInfo, String> {

    public static final String TABLENAME = "TRAFFIC_INFO";

    /**
     * Properties of entity TrafficInfo.<br>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * PNAME is ordinal 0 and the primary key, and the cursor column indexes 0 to 6 used by the
         * raw queries below match these ordinals.
         */
        public final static Property Pname = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property PreTime = new Property(1, long.class, "preTime", false, "PRE_TIME");
        public final static Property PreValue = new Property(2, long.class, "preValue", false, "PRE_VALUE");
        public final static Property DotNum = new Property(3, int.class, "dotNum", false, "DOT_NUM");
        public final static Property Dots = new Property(4, String.class, "dots", false, "DOTS");
        public final static Property Hours = new Property(5, String.class, "hours", false, "HOURS");
        public final static Property Days = new Property(6, String.class, "days", false, "DAYS");
    }


    public TrafficInfoDao(de.greenrobot.dao.internal.DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PNAME is a TEXT PRIMARY KEY, so each key string appears at most once in the table.
        db.execSQL("CREATE TABLE " + constraint + "\"TRAFFIC_INFO\" (" +
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"PRE_TIME\" INTEGER NOT NULL ," + // 1: preTime
                "\"PRE_VALUE\" INTEGER NOT NULL ," + // 2: preValue
                "\"DOT_NUM\" INTEGER NOT NULL ," + // 3: dotNum
                "\"DOTS\" TEXT NOT NULL ," + // 4: dots
                "\"HOURS\" TEXT NOT NULL ," + // 5: hours
                "\"DAYS\" TEXT NOT NULL );"); // 6: days
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TrafficInfo entity) {
        // Clearing the reused statement makes a null pname bind as NULL rather than the previous
        // entity's key.
        stmt.clearBindings();
 
        String pname = entity.getPname();
        if (pname != null) {
            stmt.bindString(1, pname);
        }
        stmt.bindLong(2, entity.getPreTime());
        stmt.bindLong(3, entity.getPreValue());
        stmt.bindLong(4, entity.getDotNum());
        // dots, hours and days go through bindString unchecked, matching their NOT NULL columns.
        stmt.bindString(5, entity.getDots());
        stmt.bindString(6, entity.getHours());
        stmt.bindString(7, entity.getDays());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
    	
    	String pname = "";
		try {
			// A NULL key column yields null; reading a blob-typed key as a string throws
			// SQLiteException, which the fallback below handles.
			pname = cursor.isNull(offset + 0) ? null :cursor.getString(offset + 0);
		} catch (SQLiteException e) {
			// the key may be stored as a blob; decode it as UTF-8
			try{
				// The fallback decodes the raw bytes as UTF-8; any failure there, including a NULL
				// column, makes the key an empty string.
				byte[] bb = cursor.isNull(offset + 0) ? null :cursor.getBlob(offset + 0);
			    pname = new String(bb,"UTF-8");	
			}catch(Exception ee){		
			    pname = "";				
			}
		}
    	return pname;
    }    

    /** @inheritdoc */
    @Override
    public TrafficInfo readEntity(Cursor cursor, int offset) {
    	TrafficInfo trafficInfo = null;
    	try {
    	// HOURS is read as bytes and decoded as UTF-8, which works whether it was stored as text
    	// or blob; any read or decode failure is printed and the method returns null instead of an
    	// entity.
    	trafficInfo = new TrafficInfo(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
            cursor.getLong(offset + 1), // preTime
            cursor.getLong(offset + 2), // preValue
            cursor.getInt(offset + 3), // dotNum
            cursor.getString(offset + 4), // dots
            new String(
            		(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5)),
            		"UTF-8"), // hours
            cursor.getString(offset + 6) // days
        );
    	}catch(Exception e){
    		e.printStackTrace();
    		trafficInfo = null;
    	}
        return trafficInfo;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TrafficInfo entity, int offset) {
        // The key is left as it is: the row was found by the entity's own pname. hours is decoded
        // from its bytes as in readEntity above; a failure is printed and leaves days unread.
        try {
            entity.setPreTime(cursor.getLong(offset + 1));
            entity.setPreValue(cursor.getLong(offset + 2));
            entity.setDotNum(cursor.getInt(offset + 3));
            entity.setDots(cursor.getString(offset + 4));
            entity.setHours(new String(
                    (cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5)),
                    "UTF-8"));
            entity.setDays(cursor.getString(offset + 6));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(TrafficInfo entity, long rowId) {
        // The key is the entity's own pname, so the SQLite row id is not used and the entity is
        // left unchanged.
        return entity.getPname();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(TrafficInfo entity) {
        if(entity != null) {
            return entity.getPname();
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
     * Collects one TrafficInfo per key ending in "/mobile", named by the part before that suffix,
     * reading the table 50 rows per raw query.
     */
    public List<TrafficInfo> getAllMobileTraffic(){
		Cursor c = null;
		List<TrafficInfo> list = new ArrayList<TrafficInfo>();
		SQLiteDatabase db = this.getSession().getDatabase();
		try {		 
		    int countPerpage = 50;
			long count = queryBuilder().count();
			// Pages are counted rounding up: 120 rows give 120 / 50 = 2, and 100 < 120 raises it
			// to 3 queries, at offsets 0, 50 and 100.
			int num = (int)(count/countPerpage);
			if( (num*countPerpage) < count ){
				num++;
			}
			for(int i=0;i<num; i++){
				// The previous page's cursor is closed before the next is opened, and the finally
				// block closes the last one.
				if (c != null) {
					c.close();
				}
        		c = db.rawQuery("select * from TRAFFIC_INFO limit ? offset ?", new String[] { countPerpage + "", (i*countPerpage) + "" });		
        		while (c.moveToNext()) {
     				// Column indexes follow createTable: 0 PNAME, 1 PRE_TIME, 2 PRE_VALUE, 4 DOTS,
     				// 5 HOURS, 6 DAYS; DOT_NUM at index 3 is not copied.
     				String key = c.getString(0);
    				if (!TextUtils.isEmpty(key) && key.trim().endsWith("/mobile")){
    					// The suffix test trims the key, but the cut is made at the first
    					// "/mobile": key "pkg/mobile" gives pname "pkg".
    					String pname = key.substring(0, key.indexOf("/mobile"));
    					TrafficInfo ti = new TrafficInfo(pname);
    					ti.setDots(c.getString(4));
    					ti.setHours(c.getString(5));
    					ti.setDays(c.getString(6));
    					ti.setPreTime(c.getLong(1));
    					ti.setPreValue(c.getLong(2));	
    					list.add(ti);
    				}
        		}
			}
		} catch (Exception e) {
			// Errors are logged and the list built so far is returned.
			LogUtils.error("nmlogs","getAllMobileTraffic exception: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	} 

    
    /**
     * Returns the package part of each "/mobile" key; the Set drops duplicates, and the whole
     * table is read in one query.
     */
    public Set<String> getAllPkg(){
		Cursor c = null;
		Set<String> set = new HashSet<String>();
		SQLiteDatabase db = this.getSession().getDatabase();
		try {
			c = db.rawQuery("select * from TRAFFIC_INFO", null);
			while (c.moveToNext()) {
				String key = c.getString(0);
				if (!TextUtils.isEmpty(key) && key.trim().endsWith("/mobile")){
					String pname = key.substring(0, key.indexOf("/mobile"));
					set.add(pname);
				}
			}
		} catch (Exception e) {
			LogUtils.error("nmlogs","getAllPkg exception: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return set;
	} 
   
    public List<TrafficInfo> getMonthReport(){
		Cursor c = null;
		List<TrafficInfo> list = new ArrayList<TrafficInfo>();
		SQLiteDatabase db = this.getSession().getDatabase();
		try {
			c = db.rawQuery("select * from TRAFFIC_INFO", null);
			while (c.moveToNext()) {
				String key = c.getString(0);
				// Every non-empty key except those ending in "/total/background" is kept whole,
				// suffix included, with the same columns copied as in getAllMobileTraffic.
				if (!TextUtils.isEmpty(key) && !key.trim().endsWith("/total/background")){
					TrafficInfo ti = new TrafficInfo(key);
					ti.setDots(c.getString(4));
					ti.setHours(c.getString(5));
					ti.setDays(c.getString(6));
					ti.setPreTime(c.getLong(1));
					ti.setPreValue(c.getLong(2));					
					list.add(ti);
				}				
			}
		} catch (Exception e) {
			LogUtils.error("nmlogs","getAllPkg exception: " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	} 
    
    

	/**
	 * Loads all entities through the query builder in pages of itemCountPerPage, with the page
	 * count rounded up as in getAllMobileTraffic; a page size of zero throws in the division and
	 * yields an empty list, and any other exception returns the rows read so far.
	 */
	public List<TrafficInfo> getAllByPaging(int itemCountPerPage) {
		List<TrafficInfo> list = new ArrayList<TrafficInfo>();
		try {
			long count = queryBuilder().count();
			int num = (int)(count/itemCountPerPage);
			if( (num*itemCountPerPage) < count ){
				num++;
			}
			for(int i=0;i<num;i++){
				List<TrafficInfo> onePageList= queryBuilder().offset(i*itemCountPerPage).limit(itemCountPerPage).build().list();
				list.addAll(onePageList);
			}
		}catch(Exception e){
		}
		return list;
	}

  
}
