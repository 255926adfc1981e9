/*
 * Maps CleanGrayAppInfo objects to rows of the CLEAN_GRAY_APP_INFO table through greenDAO, keyed
 * by the text column PNAME. createTable fixes the order of six columns. That order sets the
 * 1-based statement slots in bindValues and the 0-based cursor offsets in both readEntity methods,
 * so all three must change together. Writes go through bindValues, and reads come back through
 * readKey and readEntity. loadAll and getAllByPaging catch any exception: loadAll then returns an
 * empty list, and getAllByPaging returns whatever rows it had already read.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

import com.fentedex.netmaster.domain.CleanGrayAppInfo;

import java.util.ArrayList;
import java.util.List;

public class CleanGrayAppInfoDao extends de.greenrobot.dao.AbstractDao<CleanGrayAppInfo, String> {

    public static final String TABLENAME = "CLEAN_GRAY_APP_INFO";

    /**
     * Property ordinals follow the column order of createTable and equal the cursor offsets read
     * in readEntity; the last argument is the SQL column name greenDAO writes into queries, such
     * as "clean_times" for cleanTimes.
     */
    public static class Properties {
        public final static Property pname = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property cleanTimes = new Property(1, long.class, "cleanTimes", false, "clean_times");
        public final static Property maxDownloadSpeed = new Property(2, Long.class, "maxDownloadSpeed", false, "MAX_DOWNLOAD_SPEED");
        public final static Property lastBoostTime = new Property(3, Long.class, "lastBoostTime", false, "LAST_BOOST_TIME");
        public final static Property toStop = new Property(4, Integer.class, "toStop", false, "TO_STOP");
        public final static Property alreadyRead = new Property(5, Boolean.class, "alreadyRead", false, "ALREADY_READ");
    }

    public CleanGrayAppInfoDao(de.greenrobot.dao.internal.DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CLEAN_GRAY_APP_INFO\" (" +
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"clean_times\" INTEGER NOT NULL ," + // 1: cleanTimes
                "\"MAX_DOWNLOAD_SPEED\" INTEGER," + // 2: maxDownloadSpeed
                "\"LAST_BOOST_TIME\" INTEGER," + // 3: lastBoostTime
                "\"TO_STOP\" INTEGER," + // 4: toStop
                "\"ALREADY_READ\" INTEGER);"); // 5: alreadyRead
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CleanGrayAppInfo entity) {
        // The statement is reused from one entity to the next, so old values are cleared first;
        // any field that is null below then stays unbound and is written as NULL.
        stmt.clearBindings();
 
        String pname = entity.getPname();
        // pname must be set: an unbound slot is NULL, and PNAME is NOT NULL, so the row would be
        // rejected.
        if (pname != null) {
            stmt.bindString(1, pname);
        }
        stmt.bindLong(2, entity.getCleanTimes());
 
        Long maxDownloadSpeed = entity.getMaxDownloadSpeed();
        if (maxDownloadSpeed != null) {
            stmt.bindLong(3, maxDownloadSpeed);
        }
 
        Long lastBoostTime = entity.getLastBoostTime();
        if (lastBoostTime != null) {
            stmt.bindLong(4, lastBoostTime);
        }
 
        Integer toStop = entity.getToStop();
        if (toStop != null) {
            stmt.bindLong(5, toStop);
        }
 
        Boolean alreadyRead = entity.getAlreadyRead();
        if (alreadyRead != null) {
            // Booleans are stored as 1 or 0; both readEntity methods turn them back with getShort
            // != 0.
            stmt.bindLong(6, alreadyRead ? 1L: 0L);
        }
    }

    @Override
    public List<CleanGrayAppInfo> loadAll(){
        List<CleanGrayAppInfo> infos;
        // Any failure of the inherited load yields an empty list rather than an exception, so a
        // caller cannot tell it apart from an empty table.
        try {
           infos=super.loadAll();
        }catch (Exception e){
            infos=new ArrayList<CleanGrayAppInfo>();
        }
        return infos;
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CleanGrayAppInfo readEntity(Cursor cursor, int offset) {
        // Offsets are relative to this entity's first column in the cursor; nullable columns map
        // NULL to null, while clean_times is NOT NULL and is read directly.
        CleanGrayAppInfo entity = new CleanGrayAppInfo(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
            cursor.getLong(offset + 1), // cleanTimes
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // maxDownloadSpeed
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // lastBoostTime
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // toStop
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // alreadyRead
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CleanGrayAppInfo entity, int offset) {
        // The key is left as it is: the row was found by the entity's own pname.
        entity.setCleanTimes(cursor.getLong(offset + 1));
        entity.setMaxDownloadSpeed(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setLastBoostTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setToStop(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setAlreadyRead(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
    }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(CleanGrayAppInfo entity, long rowId) {
        // PNAME is a text key, so the SQLite row id is ignored and the key the entity already
        // holds is returned.
        return entity.getPname();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(CleanGrayAppInfo entity) {
        return entity != null ? entity.getPname() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    public List<CleanGrayAppInfo> getAllByPaging(int pageSize) {
        List<CleanGrayAppInfo> result = new ArrayList<CleanGrayAppInfo>();
        try{
            // Pages are the ceiling of count / pageSize: count 7 and pageSize 3 give 7/3 = 2, then
            // 2*3 = 6 < 7 adds one, so three queries run at offsets 0, 3 and 6.
            long count = queryBuilder().count();
            int pages= (int) (count/pageSize);
            if(pages*pageSize<count)pages++;
            for(int i=0;i<pages;i++){
                List<CleanGrayAppInfo> temp=queryBuilder().offset(i*pageSize).limit(pageSize).build().list();
                result.addAll(temp);
            }
        }
        catch (Exception e){

        }
        // Any exception, including division by zero when pageSize is 0, ends the loop; rows added
        // from earlier pages stay in the result.
        return result;
    }
}
