/*
 * Maps NetControlInfo objects to the NET_CONTROL_INFO table through greenDAO, keyed by an
 * autoincrement _id, with PKGNAME declared UNIQUE so no two rows share a non-null package name.
 * The bind and read methods share the thirteen-column order laid down in createTable.
 * getBlockedPkgs and updateBlockedState read and change the CONTROLTYPE column with direct SQL on
 * the session's database, without building entities. getAllByPaging loads all rows in pages and
 * keeps what it read if a query fails.
 */
package com.fentedex.netmaster.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetControlInfoDao extends de.greenrobot.dao.AbstractDao<NetControlInfo, Long> {

    public static final String TABLENAME = "NET_CONTROL_INFO";

    /**
     * Ordinals follow the column order of createTable and equal the cursor offsets used by
     * readEntity; the last argument is the SQL column name.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property pkgname = new Property(1, String.class, "pkgname", false, "PKGNAME");
        public final static Property controltype = new Property(2, int.class, "controltype", false, "CONTROLTYPE");
        public final static Property blockcount = new Property(3, int.class, "blockcount", false, "BLOCKCOUNT");
        public final static Property pre_blockcount = new Property(4, Integer.class, "pre_blockcount", false, "PRE_BLOCKCOUNT");
        public final static Property status = new Property(5, String.class, "status", false, "STATUS");
        public final static Property use_time = new Property(6, Long.class, "use_time", false, "USE_TIME");
        public final static Property block_time = new Property(7, Long.class, "block_time", false, "BLOCK_TIME");
        public final static Property pre_block_start = new Property(8, Long.class, "pre_block_start", false, "PRE_BLOCK_START");
        public final static Property bg_mobile_data_total = new Property(9, Long.class, "bg_mobile_data_total", false, "BG_MOBILE_DATA_TOTAL");
        public final static Property bg_mobile_data_start = new Property(10, Long.class, "bg_mobile_data_start", false, "BG_MOBILE_DATA_START");
        public final static Property bg_mobile_data_end = new Property(11, Long.class, "bg_mobile_data_end", false, "BG_MOBILE_DATA_END");
        public final static Property desc = new Property(12, String.class, "desc", false, "DESC");
    }


    public NetControlInfoDao(de.greenrobot.dao.internal.DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so it is the SQLite row id; inserting a second row with an
        // existing non-null PKGNAME fails on the UNIQUE constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"NET_CONTROL_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PKGNAME\" TEXT UNIQUE ," + // 1: pkgname
                "\"CONTROLTYPE\" INTEGER NOT NULL ," + // 2: controltype
                "\"BLOCKCOUNT\" INTEGER NOT NULL ," + // 3: blockcount
                "\"PRE_BLOCKCOUNT\" INTEGER," + // 4: pre_blockcount
                "\"STATUS\" TEXT," + // 5: status
                "\"USE_TIME\" INTEGER," + // 6: use_time
                "\"BLOCK_TIME\" INTEGER," + // 7: block_time
                "\"PRE_BLOCK_START\" INTEGER," + // 8: pre_block_start
                "\"BG_MOBILE_DATA_TOTAL\" INTEGER," + // 9: bg_mobile_data_total
                "\"BG_MOBILE_DATA_START\" INTEGER," + // 10: bg_mobile_data_start
                "\"BG_MOBILE_DATA_END\" INTEGER," + // 11: bg_mobile_data_end
                "\"DESC\" TEXT);"); // 12: desc
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NET_CONTROL_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NetControlInfo entity) {
        // The statement is reused, so clearing first makes each null field below write NULL
        // instead of a value left from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns the next row id on insert;
        // updateKeyAfterInsert then copies it back onto the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pkgname = entity.getPkgname();
        if (pkgname != null) {
            stmt.bindString(2, pkgname);
        }
        // controltype and blockcount are primitives stored in NOT NULL columns, so they are bound
        // on every call.
        stmt.bindLong(3, entity.getControltype());
        stmt.bindLong(4, entity.getBlockcount());
 
        Integer pre_blockcount = entity.getPre_blockcount();
        if (pre_blockcount != null) {
            stmt.bindLong(5, pre_blockcount);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(6, status);
        }
 
        Long use_time = entity.getUse_time();
        if (use_time != null) {
            stmt.bindLong(7, use_time);
        }
 
        Long block_time = entity.getBlock_time();
        if (block_time != null) {
            stmt.bindLong(8, block_time);
        }
 
        Long pre_block_start = entity.getPre_block_start();
        if (pre_block_start != null) {
            stmt.bindLong(9, pre_block_start);
        }
 
        Long bg_mobile_data_total = entity.getBg_mobile_data_total();
        if (bg_mobile_data_total != null) {
            stmt.bindLong(10, bg_mobile_data_total);
        }
 
        Long bg_mobile_data_start = entity.getBg_mobile_data_start();
        if (bg_mobile_data_start != null) {
            stmt.bindLong(11, bg_mobile_data_start);
        }
 
        Long bg_mobile_data_end = entity.getBg_mobile_data_end();
        if (bg_mobile_data_end != null) {
            stmt.bindLong(12, bg_mobile_data_end);
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(13, desc);
        }
    }

    /**
     * Collects the package names of rows whose CONTROLTYPE is 1; they pass through a HashSet, so
     * repeats are dropped and the list order follows the set's iteration.
     */
    public List<String> getBlockedPkgs(){
        List<String> list = new ArrayList<String>();
        final SQLiteDatabase db = getSession().getDatabase();

        Set<String> pkgs = new HashSet<String>();
        Cursor cursor = null;
        try {
            // select * keeps the table's column order, so index 1 is PKGNAME; a row with NULL
            // PKGNAME adds null to the set.
            cursor = db.rawQuery("select * from NET_CONTROL_INFO where CONTROLTYPE = 1 ", null);
            while(cursor.moveToNext()){
                pkgs.add(cursor.getString(1));
            }
        } catch (Exception e) {
            // A query failure is logged, and the method still returns whatever it collected before
            // the failure, possibly nothing.
            LogUtils.e("nmlogs", "getBlockedPkgs exception: " + e.getMessage());
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }

        list.addAll(pkgs);
        return list;
    }

    /**
     * Sets CONTROLTYPE to state on the row with this pkgname and leaves every other column alone.
     * SQLiteDatabase.update returns the number of rows changed, so the result is also true when no
     * row matched and the count is 0.
     */
    public boolean updateBlockedState(String pkgname, int state) {
        final SQLiteDatabase db = getSession().getDatabase();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("CONTROLTYPE", state);
        return db.update("NET_CONTROL_INFO", values, "PKGNAME=?",
                new String[]{pkgname}) != -1;
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id sits at offset 0; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NetControlInfo readEntity(Cursor cursor, int offset) {
        // Nullable columns map NULL to null here; controltype and blockcount are NOT NULL and are
        // read with getInt directly.
        NetControlInfo entity = new NetControlInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pkgname
            cursor.getInt(offset + 2), // controltype
            cursor.getInt(offset + 3), // blockcount
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // pre_blockcount
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // use_time
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // block_time
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // pre_block_start
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // bg_mobile_data_total
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // bg_mobile_data_start
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // bg_mobile_data_end
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // desc
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NetControlInfo entity, int offset) {
        // The key is left as it is: the row was found by the entity's own id. A NULL counter reads
        // as 0, the entity's default.
        entity.setPkgname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setControltype(cursor.getInt(offset + 2));
        entity.setBlockcount(cursor.getInt(offset + 3));
        entity.setPre_blockcount(cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUse_time(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setBlock_time(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setPre_block_start(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setBg_mobile_data_total(cursor.isNull(offset + 9) ? 0 : cursor.getLong(offset + 9));
        entity.setBg_mobile_data_start(cursor.isNull(offset + 10) ? 0 : cursor.getLong(offset + 10));
        entity.setBg_mobile_data_end(cursor.isNull(offset + 11) ? 0 : cursor.getLong(offset + 11));
        entity.setDesc(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NetControlInfo entity, long rowId) {
        // Because _id is the row id, the rowId returned by the insert is the key; storing it on
        // the entity lets later updates and deletes find the row by getKey.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NetControlInfo entity) {
        // Null for a null entity, or for one whose id has not been set.
        return entity != null ? entity.getId() : null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    public List<NetControlInfo> getAllByPaging(int pageSize) {
        List<NetControlInfo> result = new ArrayList<NetControlInfo>();
        try{
            // Page count rounds up: 25 rows with pageSize 10 give 25/10 = 2, then 20 < 25 adds
            // one, so pages are read at offsets 0, 10 and 20.
            long count = queryBuilder().count();
            int pages= (int) (count/pageSize);
            if(pages*pageSize<count)pages++;
            for(int i=0;i<pages;i++){
                List<NetControlInfo> temp=queryBuilder().offset(i*pageSize).limit(pageSize).build().list();
                result.addAll(temp);
            }
        }
        catch (Exception e){

        }
        // Exceptions, including division by zero for pageSize 0, are swallowed; rows from pages
        // read before the failure are kept.
        return result;
    }
}
