/*
 * Maps AppRecord objects to rows of the RANK_PRE_INFO SQLite table for greenDAO, with an
 * auto-increment id key and a unique index on package name, data type and pre type. createTable
 * and dropTable manage the schema, bindValues writes an entity into a reused statement, readEntity
 * builds or refreshes an entity from a cursor, and updateKeyAfterInsert copies the new row id
 * back. Properties, the CREATE statement, the bind indexes and the cursor offsets all share one
 * column order, so they must change together.
 */
package com.fentedex.netmaster.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;

import com.fentedex.netmaster.domain.AppRecord;

public class RankPreInfoDao extends de.greenrobot.dao.AbstractDao<AppRecord, Long> {

    public static final String TABLENAME = "RANK_PRE_INFO";

    /**
     * Properties of entity AppRecord.<br>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 7 are the column positions: ordinal n is read at cursor offset + n and
         * bound at statement index n + 1. Only Id is flagged as the primary key, stored in the _id
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pname = new Property(1, String.class, "pname", false, "PNAME");
        public final static Property Data_value = new Property(2, Long.class, "data_value", false, "DATA_VALUE");
        public final static Property Data_type = new Property(3, int.class, "data_type", false, "DATA_TYPE");
        public final static Property Pre_type = new Property(4, int.class, "pre_type", false, "PRE_TYPE");
        public final static Property Desc = new Property(5, String.class, "desc", false, "DESC");
        public final static Property Is_uninstalled = new Property(6, Integer.class, "is_uninstalled", false, "IS_UNINSTALLED");
        public final static Property Is_userapp = new Property(7, Integer.class, "is_userapp", false, "IS_USERAPP");
    };


    public RankPreInfoDao(de.greenrobot.dao.internal.DaoConfig config, NetMasterDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards both the table and its index, so with ifNotExists a repeated call
        // on an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RANK_PRE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PNAME\" TEXT NOT NULL ," + // 1: pname
                "\"DATA_VALUE\" INTEGER," + // 2: data_value
                "\"DATA_TYPE\" INTEGER NOT NULL ," + // 3: data_type
                "\"PRE_TYPE\" INTEGER NOT NULL ," + // 4: pre_type
                "\"DESC\" TEXT," + // 5: desc
                "\"IS_UNINSTALLED\" INTEGER DEFAULT 0 ," + // 6: is_uninstalled
                "\"IS_USERAPP\" INTEGER DEFAULT 0 );"); // 7: is_userapp
        // The unique index allows one row per (PNAME, DATA_TYPE, PRE_TYPE) triple, so inserting a
        // second row with the same package, data type 1 and pre type 2 fails with a constraint
        // error.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_RANK_PRE_INFO_PNAME_DATA_TYPE_PRE_TYPE ON RANK_PRE_INFO" +
                " (\"PNAME\",\"DATA_TYPE\",\"PRE_TYPE\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RANK_PRE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AppRecord entity) {
        // The statement is reused across entities, so clearing it first makes every column skipped
        // below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, that is NULL, so SQLite assigns the next
        // AUTOINCREMENT value, which updateKeyAfterInsert then stores in the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // pname has no null check, matching its NOT NULL column; Android's bindString throws
        // IllegalArgumentException on null.
        stmt.bindString(2, entity.getPname());
 
        Long data_value = entity.getData_value();
        if (data_value != null) {
            stmt.bindLong(3, data_value);
        }
        stmt.bindLong(4, entity.getData_type());
        stmt.bindLong(5, entity.getPre_type());
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(6, desc);
        }
 
        Integer is_uninstalled = entity.getIs_uninstalled();
        if (is_uninstalled != null) {
            stmt.bindLong(7, is_uninstalled);
        }
 
        Integer is_userapp = entity.getIs_userapp();
        if (is_userapp != null) {
            stmt.bindLong(8, is_userapp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppRecord readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order; nullable columns become null wrappers, while
        // DATA_TYPE and PRE_TYPE are NOT NULL and read straight as int.
        AppRecord entity = new AppRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // pname
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // data_value
            cursor.getInt(offset + 3), // data_type
            cursor.getInt(offset + 4), // pre_type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // desc
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // is_uninstalled
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // is_userapp
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppRecord entity, int offset) {
        // The key is left as it is: the row was found by the entity's own id.
        entity.setPname(cursor.getString(offset + 1));
        entity.setData_value(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setData_type(cursor.getInt(offset + 3));
        entity.setPre_type(cursor.getInt(offset + 4));
        entity.setDesc(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIs_uninstalled(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setIs_userapp(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AppRecord entity, long rowId) {
        // rowId is the SQLite row id of the insert, which equals the INTEGER PRIMARY KEY _id, so
        // the entity now holds its stored key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AppRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update and refresh existing entities.
        return true;
    }
    
}
