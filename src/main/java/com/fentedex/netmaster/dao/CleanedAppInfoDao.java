/*
 * Maps CleanAppInfoBase objects to the four-column CLEANED_APP_INFO table through greenDAO, keyed
 * by the text column PNAME. createTable and dropTable manage the table. bindValues fills insert
 * and update statements through 1-based slots, and the readEntity methods read the same columns
 * back at 0-based cursor offsets, so the column order in createTable governs them all.
 * getAllByPaging loads every row in fixed-size pages and keeps what it read if a query fails.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

import com.fentedex.netmaster.domain.CleanAppInfoBase;

import java.util.ArrayList;
import java.util.List;

public class CleanedAppInfoDao extends de.greenrobot.dao.AbstractDao<CleanAppInfoBase, String> {

    public static final String TABLENAME = "CLEANED_APP_INFO";

    /**
     * Ordinals match the column order in createTable and the cursor offsets in readEntity; the
     * last argument is the column name used in generated queries.
     */
    public static class Properties {
        public final static Property pname = new Property(0, String.class, "pname", true, "PNAME");
        public final static Property cleanTimes = new Property(1, long.class, "cleanTimes", false, "clean_times");
        public final static Property maxDownloadSpeed = new Property(2, Long.class, "maxDownloadSpeed", false, "MAX_DOWNLOAD_SPEED");
        public final static Property lastBoostTime = new Property(3, Long.class, "lastBoostTime", false, "LAST_BOOST_TIME");
    }


    public CleanedAppInfoDao(de.greenrobot.dao.internal.DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CLEANED_APP_INFO\" (" +
                "\"PNAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: pname
                "\"clean_times\" INTEGER NOT NULL ," + // 1: cleanTimes
                "\"MAX_DOWNLOAD_SPEED\" INTEGER," + // 2: maxDownloadSpeed
                "\"LAST_BOOST_TIME\" INTEGER);"); // 3: lastBoostTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is not an error; with false, DROP TABLE throws when
        // the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLEANED_APP_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CleanAppInfoBase entity) {
        // Clearing matters because the statement is reused: a null field below leaves its slot
        // unbound, so it writes NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        String pname = entity.getPname();
        // An unset pname leaves the NOT NULL key column NULL, so the insert is rejected.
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
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
 
    /** @inheritdoc */
    @Override
    public CleanAppInfoBase readEntity(Cursor cursor, int offset) {
        // clean_times is NOT NULL and read directly; the other nullable columns map NULL to null.
        CleanAppInfoBase entity = new CleanAppInfoBase(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // pname
            cursor.getLong(offset + 1), // cleanTimes
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // maxDownloadSpeed
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // lastBoostTime
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CleanAppInfoBase entity, int offset) {
        // The key is left as it is: the row was found by the entity's own pname.
        entity.setCleanTimes(cursor.getLong(offset + 1));
        entity.setMaxDownloadSpeed(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setLastBoostTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }
     
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(CleanAppInfoBase entity, long rowId) {
        // The row id is not the key here; the entity keeps the pname it was inserted with.
        return entity.getPname();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(CleanAppInfoBase entity) {
        return entity != null ? entity.getPname() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    public List<CleanAppInfoBase> getAllByPaging(int pageSize) {
        List<CleanAppInfoBase> result = new ArrayList<CleanAppInfoBase>();
        try{
            // count 10 with pageSize 4: 10/4 = 2, and 2*4 = 8 < 10, so 3 pages are read at offsets
            // 0, 4 and 8, the last holding 2 rows.
            long count = queryBuilder().count();
            int pages= (int) (count/pageSize);
            if(pages*pageSize<count)pages++;
            for(int i=0;i<pages;i++){
                List<CleanAppInfoBase> temp=queryBuilder().offset(i*pageSize).limit(pageSize).build().list();
                result.addAll(temp);
            }
        }
        catch (Exception e){

        }
        // A pageSize of 0 throws on the division and the catch leaves the list empty; a failure on
        // a later page keeps the rows already added.
        return result;
    }
}
