/*
 * Base for the battery database DAOs. Each construction stores the helper of the
 * BatteryStatDbManager singleton in a static field that every subclass query reads, so
 * BatteryStatDbManager.init must run before any DAO is built.
 */
package com.fentedex.netmaster.database;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * 基类的公共dao
 */
public abstract class BaseDao<E> implements TableCreator<E> {

    private static Set<BaseDao> daoSet = new HashSet<>();
    private static int instanceCount = 0;
    protected static SQLiteOpenHelper dbHelper;

    public BaseDao() {
        dbHelper = BatteryStatDbManager.instance().getDBHelper();
    }

}
