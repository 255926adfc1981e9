/*
 * Eager singleton that turns a numeric item type into a DAO usable as a TableCreator. Types 1, 3
 * and 5 give battery usage, operation record and app lock DAOs; any other type returns null.
 */
package com.fentedex.netmaster.database;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据访问接口对象工厂（单例模式）
 */

public class DaoFactory {

    private static DaoFactory INSTANCE = new DaoFactory();
    private Map<Integer, BaseDao> daoCache = new HashMap<>();

    private DaoFactory() {

    }

    public static DaoFactory getInstance() {
        return INSTANCE;
    }

    public TableCreator createItemDao(int itemType) {
        // The cache is checked first, and the switch builds a DAO only on a miss.
        TableCreator dao = daoCache.get(itemType);
        if (dao == null) {
            switch (itemType) {
                case 1:
                    dao = createBatteryUsageDao();
                    break;
                case 3:
                    dao = createOperationRecordDao();
                    break;
                case 5:
                    dao = createAppLockDao();
                    break;
            }
        }
        return dao;
    }

    /**
     * Building any of these DAOs runs BaseDao's constructor, which reads
     * BatteryStatDbManager.instance(), so the manager must be initialised before this factory is
     * used.
     */
    private OperationRecordDao createOperationRecordDao() {
        return new OperationRecordDao(){};
    }

    private BatteryUsageDao createBatteryUsageDao() {
        return new BatteryUsageDao(){};
    }

    private AppLockDao createAppLockDao() {
        return new AppLockDao(){};
    }
}
