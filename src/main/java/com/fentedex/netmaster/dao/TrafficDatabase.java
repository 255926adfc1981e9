/*
 * Two layers over one schema version. TrafficDbHelper runs createAllTables when the file is new or
 * its version is raised. A TrafficDatabase instance registers every DAO class against an open
 * database, so its sessions can build those DAOs. The lists in createAllTables and the constructor
 * must name the same nine classes, or a DAO would have no table or no config.
 */
package com.fentedex.netmaster.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * The greenDAO schema of the app database: it creates the table of every DAO and hands out
 * NetMasterDaoSession objects that share its DAO configs.
 */
public class TrafficDatabase extends AbstractDaoMaster {

    /**
     * Raising this is what makes TrafficDbHelper.onUpgrade run on installed databases.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates the tables of all DAOs; with ifNotExists only the missing ones. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TrafficInfoDao.createTable(db, ifNotExists);
        TrafficRankInfoDao.createTable(db, ifNotExists);
        WifiConfigurationBeanDao.createTable(db, ifNotExists);
        CleanGrayAppInfoDao.createTable(db, ifNotExists);
        RankPreInfoDao.createTable(db, ifNotExists);
        NetControlInfoDao.createTable(db, ifNotExists);
        ScreenLockTrafficInfoDao.createTable(db, ifNotExists);
        CleanedAppInfoDao.createTable(db, ifNotExists);
        NewTrafficInfoDao.createTable(db, ifNotExists);
    }

    public TrafficDatabase(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TrafficInfoDao.class);
        registerDaoClass(TrafficRankInfoDao.class);
        registerDaoClass(WifiConfigurationBeanDao.class);
        registerDaoClass(CleanGrayAppInfoDao.class);
        registerDaoClass(RankPreInfoDao.class);
        registerDaoClass(NetControlInfoDao.class);
        registerDaoClass(ScreenLockTrafficInfoDao.class);
        registerDaoClass(CleanedAppInfoDao.class);
        registerDaoClass(NewTrafficInfoDao.class);
    }

    @Override
    public NetMasterDaoSession newSession() {
        // In the Session scope, loading the same key twice within one session returns the same
        // cached entity object.
        return new NetMasterDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public NetMasterDaoSession newSession(IdentityScopeType type) {
        return new NetMasterDaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database file and creates all tables the first time it is opened.
     */
    public static class TrafficDbHelper extends SQLiteOpenHelper {

        public TrafficDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new file has no tables yet, so a plain CREATE is used.
            createAllTables(db, false);
        }

        /**
         * Adds the tables a newer schema has; existing tables and their rows are kept.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // IF NOT EXISTS skips tables that already exist, so columns added to an existing table
            // would not reach old databases this way.
            createAllTables(db, true);
        }
    }
}
