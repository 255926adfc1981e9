/*
 * Builds one greenDAO session over a SQLiteDatabase, holding a DAO for each of nine tables. The
 * constructor takes the shared per-DAO configs from daoConfigMap and clones each one, so
 * identity-scope state belongs to this session alone. It then sets up that scope with the given
 * type and wraps each clone in its DAO, with this session as owner. Every DAO is registered under
 * its entity class, so the base session's generic entity calls reach the right DAO. The getters
 * expose seven of the nine DAOs directly.
 */
package com.fentedex.netmaster.dao;

import android.database.sqlite.SQLiteDatabase;

import com.fentedex.netmaster.domain.AppRecord;
import com.fentedex.netmaster.domain.AppTrafficRecord;
import com.fentedex.netmaster.domain.CleanAppInfoBase;
import com.fentedex.netmaster.domain.CleanGrayAppInfo;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.domain.ScreenLockTrafficInfo;
import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.domain.WifiRecord;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class NetMasterDaoSession extends AbstractDaoSession {

    /**
     * Per-session clones of the shared configs. Each carries its own identity scope once
     * initIdentityScope has run, and each is handed to exactly one DAO below.
     */
    private final DaoConfig trafficInfoDaoCopy;
    private final DaoConfig trafficRankInfoDaoCopy;
    private final DaoConfig wifiConfigurationBeanDaoCopy;
    private final DaoConfig cleanGrayAppInfoDaoCopy;
    private final DaoConfig rankPreInfoDaoCopy;
    private final DaoConfig netControlInfoDaoCopy;
    private final DaoConfig screenLockTrafficInfoDaoCopy;
    private final DaoConfig cleanedAppInfoDaoCopy;
    private final DaoConfig newTrafficInfoDaoCopy;

    /**
     * Final and built once in the constructor, so the getters return the same instances for the
     * whole life of this session.
     */
    private final TrafficInfoDao trafficInfoDao;
    private final TrafficRankInfoDao trafficRankInfoDao;
    private final WifiConfigurationBeanDao wifiConfigurationBeanDao;
    private final CleanGrayAppInfoDao cleanGrayAppInfoDao;
    private final RankPreInfoDao rankPreInfoDao;
    private final CleanedAppInfoDao cleanedAppInfoDao;
    private final NetControlInfoDao netControlInfoDao;
    private final ScreenLockTrafficInfoDao screenLockTrafficInfoDao;
    private final NewTrafficInfoDao newTrafficInfoDao;

    /**
     * daoConfigMap must hold an entry for each of the nine DAO classes read below; a missing entry
     * makes get return null and the clone call throw. The same identityScopeType applies to all
     * nine clones.
     */
    public NetMasterDaoSession(SQLiteDatabase db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The clone comes first, so initIdentityScope sets the scope on this session's copy and
        // not on the config shared through the map.
        trafficInfoDaoCopy = daoConfigMap.get(TrafficInfoDao.class).clone();
        trafficInfoDaoCopy.initIdentityScope(identityScopeType);

        trafficRankInfoDaoCopy = daoConfigMap.get(TrafficRankInfoDao.class).clone();
        trafficRankInfoDaoCopy.initIdentityScope(identityScopeType);

        wifiConfigurationBeanDaoCopy = daoConfigMap.get(WifiConfigurationBeanDao.class).clone();
        wifiConfigurationBeanDaoCopy.initIdentityScope(identityScopeType);

        cleanGrayAppInfoDaoCopy = daoConfigMap.get(CleanGrayAppInfoDao.class).clone();
        cleanGrayAppInfoDaoCopy.initIdentityScope(identityScopeType);
        // This DAO is built right after its config, while the others are built below once all
        // configs exist. The order has no effect, because each DAO needs only its own config and
        // this session.
        cleanGrayAppInfoDao = new CleanGrayAppInfoDao(cleanGrayAppInfoDaoCopy, this);

        rankPreInfoDaoCopy = daoConfigMap.get(RankPreInfoDao.class).clone();
        rankPreInfoDaoCopy.initIdentityScope(identityScopeType);

        netControlInfoDaoCopy = daoConfigMap.get(NetControlInfoDao.class).clone();
        netControlInfoDaoCopy.initIdentityScope(identityScopeType);

        screenLockTrafficInfoDaoCopy = daoConfigMap.get(ScreenLockTrafficInfoDao.class).clone();
        screenLockTrafficInfoDaoCopy.initIdentityScope(identityScopeType);

        cleanedAppInfoDaoCopy = daoConfigMap.get(CleanedAppInfoDao.class).clone();
        cleanedAppInfoDaoCopy.initIdentityScope(identityScopeType);

        newTrafficInfoDaoCopy = daoConfigMap.get(NewTrafficInfoDao.class).clone();
        newTrafficInfoDaoCopy.initIdentityScope(identityScopeType);

        trafficInfoDao = new TrafficInfoDao(trafficInfoDaoCopy, this);
        trafficRankInfoDao = new TrafficRankInfoDao(trafficRankInfoDaoCopy, this);
        wifiConfigurationBeanDao = new WifiConfigurationBeanDao(wifiConfigurationBeanDaoCopy, this);
        rankPreInfoDao = new RankPreInfoDao(rankPreInfoDaoCopy, this);
        cleanedAppInfoDao = new CleanedAppInfoDao(cleanedAppInfoDaoCopy, this);
        netControlInfoDao = new NetControlInfoDao(netControlInfoDaoCopy, this);
        screenLockTrafficInfoDao = new ScreenLockTrafficInfoDao(screenLockTrafficInfoDaoCopy, this);
        newTrafficInfoDao = new NewTrafficInfoDao(newTrafficInfoDaoCopy, this);

        // Entity class names differ from DAO names: WifiRecord maps to wifiConfigurationBeanDao,
        // AppRecord to rankPreInfoDao, CleanAppInfoBase to cleanedAppInfoDao and AppTrafficRecord
        // to newTrafficInfoDao. Generic session calls on those entities use these DAOs.
        registerDao(TrafficInfo.class, trafficInfoDao);
        registerDao(TrafficRankInfo.class, trafficRankInfoDao);
        registerDao(WifiRecord.class, wifiConfigurationBeanDao);
        registerDao(AppRecord.class, rankPreInfoDao);
        registerDao(CleanAppInfoBase.class, cleanedAppInfoDao);
        registerDao(CleanGrayAppInfo.class, cleanGrayAppInfoDao);
        registerDao(NetControlInfo.class, netControlInfoDao);
        registerDao(ScreenLockTrafficInfo.class, screenLockTrafficInfoDao);
        registerDao(AppTrafficRecord.class, newTrafficInfoDao);
    }

    /**
     * Returns the constructor-built instance. wifiConfigurationBeanDao and rankPreInfoDao have no
     * getter here and are reached through their entity-class registration.
     */
    public TrafficInfoDao getTrafficInfoDao() {
        return trafficInfoDao;
    }

    public TrafficRankInfoDao getTrafficRankInfoDao() {
        return trafficRankInfoDao;
    }

    public CleanedAppInfoDao getCleanedAppInfoDao() {
        return cleanedAppInfoDao;
    }

    public CleanGrayAppInfoDao getCleanGrayAppInfoDao() {
        return cleanGrayAppInfoDao;
    }

    public NetControlInfoDao getNetControlInfoDao() {
        return netControlInfoDao;
    }

    public ScreenLockTrafficInfoDao getScreenLockTrafficInfoDao() {
        return screenLockTrafficInfoDao;
    }

    public NewTrafficInfoDao getNewTrafficInfoDao() {
        return newTrafficInfoDao;
    }
}
