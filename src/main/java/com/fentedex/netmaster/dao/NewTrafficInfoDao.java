/*
 * Maps AppTrafficRecord objects to the NEW_TRAFFIC_INFO table through greenDAO, keyed by the text
 * column PNAME, with every column NOT NULL. The bind and read methods share the seven-column order
 * of createTable. getAllPkg and getAllMobileTraffic query the table with raw SQL, keep only rows
 * whose key ends in "/mobile", and cut that suffix off to get a package name. getAllMobileTraffic
 * also copies the stored time, value and the dots, hours and days strings into TrafficInfo
 * objects. Both methods log any failure and return what they gathered before it.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import de.greenrobot.dao.Property;

import com.fentedex.netmaster.domain.AppTrafficRecord;
import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewTrafficInfoDao extends de.greenrobot.dao.AbstractDao<AppTrafficRecord, String> {

    public static final String TABLENAME = "NEW_TRAFFIC_INFO";

    /**
     * Ordinals follow the column order of createTable and are the cursor indices used both here
     * and in the raw queries below.
     */
    public static class Properties {
        public final static Property pname = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property preTime = new Property(1, long.class, "preTime", false, "PRE_TIME");
        public final static Property preValue = new Property(2, long.class, "preValue", false, "PRE_VALUE");
        public final static Property dotNum = new Property(3, int.class, "dotNum", false, "DOT_NUM");
        public final static Property dots = new Property(4, String.class, "dots", false, "DOTS");
        public final static Property hours = new Property(5, String.class, "hours", false, "HOURS");
        public final static Property days = new Property(6, String.class, "days", false, "DAYS");
    }


    public NewTrafficInfoDao(de.greenrobot.dao.internal.DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column is NOT NULL, so each field must be set before an insert.
        db.execSQL("CREATE TABLE " + constraint + "\"NEW_TRAFFIC_INFO\" (" +
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"PRE_TIME\" INTEGER NOT NULL ," + // 1: preTime
                "\"PRE_VALUE\" INTEGER NOT NULL ," + // 2: preValue
                "\"DOT_NUM\" INTEGER NOT NULL ," + // 3: dotNum
                "\"DOTS\" TEXT NOT NULL ," + // 4: dots
                "\"HOURS\" TEXT NOT NULL ," + // 5: hours
                "\"DAYS\" TEXT NOT NULL );"); // 6: days
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEW_TRAFFIC_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppTrafficRecord entity) {
        // Clears slots left by the previous entity on this reused statement.
        stmt.clearBindings();
 
        String pname = entity.getPname();
        if (pname != null) {
            stmt.bindString(1, pname);
        }
        stmt.bindLong(2, entity.getPreTime());
        stmt.bindLong(3, entity.getPreValue());
        stmt.bindLong(4, entity.getDotNum());
        // dots, hours and days must be non-null: bindString throws IllegalArgumentException on
        // null, and the columns are NOT NULL.
        stmt.bindString(5, entity.getDots());
        stmt.bindString(6, entity.getHours());
        stmt.bindString(7, entity.getDays());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppTrafficRecord readEntity(Cursor cursor, int offset) {
        // Only pname is null-checked; the other columns are NOT NULL, so they are read directly.
        AppTrafficRecord entity = new AppTrafficRecord(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
            cursor.getLong(offset + 1), // preTime
            cursor.getLong(offset + 2), // preValue
            cursor.getInt(offset + 3), // dotNum
            cursor.getString(offset + 4), // dots
            cursor.getString(offset + 5), // hours
            cursor.getString(offset + 6) // days
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppTrafficRecord entity, int offset) {
        // The key is left as it is: the row was found by the entity's own pname.
        entity.setPreTime(cursor.getLong(offset + 1));
        entity.setPreValue(cursor.getLong(offset + 2));
        entity.setDotNum(cursor.getInt(offset + 3));
        entity.setDots(cursor.getString(offset + 4));
        entity.setHours(cursor.getString(offset + 5));
        entity.setDays(cursor.getString(offset + 6));
    }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(AppTrafficRecord entity, long rowId) {
        // The key is the text PNAME, so the row id from SQLite is not used.
        return entity.getPname();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(AppTrafficRecord entity) {
        return entity != null ? entity.getPname() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Returns the package part of each key ending in "/mobile", without duplicates; all other keys
     * are skipped.
     */
    public Set<String> getAllPkg(){
        Set<String> pkgs = new HashSet<String>();
        final SQLiteDatabase db = getSession().getDatabase();

        Cursor cursor = null;
        try{
            cursor = db.rawQuery("select * from NEW_TRAFFIC_INFO", null);
            while (cursor.moveToNext()){
                String userid = cursor.getString(0);
                // The suffix test uses the trimmed key, but the cut uses the first "/mobile" in
                // the raw key: "com.app/mobile" gives "com.app", and "com.app/mobile " with a
                // trailing space also gives "com.app".
                if(!TextUtils.isEmpty(userid) && userid.trim().endsWith("/mobile")){
                    int idx = userid.indexOf("/mobile");
                    pkgs.add(userid.substring(0,idx));
                }
            }
        }catch(Exception e) {
            // On failure the packages read so far are still returned.
            LogUtils.e("nmlogs", "getAllPkg exception: " + e.getMessage());
        }finally {
            if(cursor != null)
                cursor.close();
        }

        return pkgs;
    }

    public List<TrafficInfo> getAllMobileTraffic(){
        List<TrafficInfo> infos = new ArrayList<TrafficInfo>();
        final SQLiteDatabase db = getSession().getDatabase();

        // Rows are read 50 at a time and the page count rounds up: 120 rows give 120/50 = 2, then
        // 100 < 120 adds one, so pages are read at offsets 0, 50 and 100.
        int limit = 50;
        Cursor cursor = null;
        try{
            long count = queryBuilder().count();
            int totalPage = (int) (count/limit);
            if(totalPage * limit < count)
                totalPage += 1;
            for(int i=0; i<totalPage; i++) {
                // release the previous page's cursor before querying the next one
                if(cursor != null)
                    cursor.close();
                // Limit and offset are passed as strings because rawQuery takes only String
                // arguments.
                cursor = db.rawQuery("select * from NEW_TRAFFIC_INFO limit ? offset ?", new String[]{String.valueOf(limit), String.valueOf(i * limit)});
                while (cursor.moveToNext()){
                    String userid = cursor.getString(0);
                    if(!TextUtils.isEmpty(userid) && userid.trim().endsWith("/mobile")){
                        int idx = userid.indexOf("/mobile");
                        // Same suffix rule as getAllPkg: the key up to the first "/mobile" becomes
                        // the TrafficInfo package name.
                        TrafficInfo info = new TrafficInfo(userid.substring(0, idx));
                        // Indices follow createTable: 1 PRE_TIME, 2 PRE_VALUE, 4 DOTS, 5 HOURS, 6
                        // DAYS; DOT_NUM at 3 is not copied.
                        info.setDots(cursor.getString(4));
                        info.setHours(cursor.getString(5));
                        info.setDays(cursor.getString(6));
                        info.setPreTime(cursor.getLong(1));
                        info.setPreValue(cursor.getLong(2));
                        infos.add(info);
                    }
                }
            }
        }catch(Exception e) {
            // A failure on any page is logged, and entries built from earlier rows are kept.
            LogUtils.e("nmlogs", "getAllMobileTraffic exception: " + e.getMessage());
        }finally {
            // Only the last page's cursor can still be open here; earlier ones were closed inside
            // the loop.
            if(cursor != null)
                cursor.close();
        }

        return infos;
    }
}
