/*
 * Runs traffic bookkeeping on its own HandlerThread: EventBus events arrive on the posting thread
 * and are turned into numbered messages, and handleMessage dispatches each one to a
 * TrafficController with a freshly created DAO session. onCreate must run before any event, since
 * it builds the handler, picks the controller by mode and queues the init message. onDestroy drops
 * pending messages, stops the thread and unregisters from EventBus.
 */
package com.fentedex.netmaster.manager;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import de.greenrobot.event.EventBus;

import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.eventbus.message.EventBoostApps;
import com.fentedex.netmaster.eventbus.message.EventPackageAdd;
import com.fentedex.netmaster.eventbus.message.EventPackageRemove;
import com.fentedex.netmaster.eventbus.message.EventQueryTrafficRank;
import com.fentedex.netmaster.eventbus.message.EventRepeatingTask;
import com.fentedex.netmaster.eventbus.message.EventTrafficHisReports;
import com.fentedex.netmaster.eventbus.message.EventTrafficReports;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.traffic.ReadFileTrafficController;
import com.fentedex.netmaster.utils.traffic.TrafficController;
import com.fentedex.netmaster.utils.traffic.TrafficStatsUpdater;

import java.util.List;

public class TrafficMonitor implements Handler.Callback {
    private Handler handler;
    private TrafficController controller;

    public void onCreate(final WifiRemoteService service, final SharedPreferences preference) {
        HandlerThread handlerThread = new HandlerThread("TrafficMonitor");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        String FLAG = "TAG_TRAFFICMONITOR";
        LogUtils.d(FLAG, "状态：" + SmartLockUtils.isUseNetworkStats());
        if (SmartLockUtils.isUseNetworkStats()) {
            controller = new TrafficStatsUpdater();
            TrafficController.networkStatsMode = true;
            LogUtils.d(FLAG, "NetworkStatsTrafficControllerController===" + TrafficController.networkStatsMode);
        } else {
            controller = new ReadFileTrafficController();
            // networkStatsMode still holds the previous mode here, so forceRefresh is set only
            // when switching from stats mode to file reading.
            if (TrafficController.networkStatsMode) {
                controller.forceRefresh = true;
                LogUtils.d(FLAG, "强制刷新");
            }
            TrafficController.networkStatsMode = false;
            LogUtils.d(FLAG, "ReadFileTrafficControllerController===" + TrafficController.networkStatsMode);
        }
        controller.onCreate(service, preference);
        // The preference-based onCreate above runs on the calling thread; this queues the
        // session-based onCreate to run afterwards on the worker thread.
        handler.sendEmptyMessage(2);
        // Guarded so that a repeated onCreate does not register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        NetMasterDaoSession daoSession = DaoSessionFactory.createDaoSession(TrafficController.service, true);
        if (daoSession != null) {
            switch (msg.what) {
                case 7: // package removed
                    controller.onPackageRemoved(daoSession, (String) msg.obj);
                    break;
                case 4: // package added
                    controller.onPackageAdd(daoSession, (String) msg.obj);
                    break;
                case 2: // init
                    controller.onCreate(daoSession);
                    break;
                case 1: // send traffic rank
                    controller.queryTrafficRankInfoList(daoSession);
                    controller.handleDataPlanPush();
                    break;
                case 0: // update traffic
                    // When the traffic API choice has changed, onCreate rebuilds the controller
                    // and handler first, so the update below runs on the new controller.
                    if (TrafficController.isSwitchTrafficApi()) {
                        LogUtils.d("TAG_TRAFFICMONITOR", "isSwitchTrafficApi");
                        onCreate(TrafficController.service, TrafficController.preferences);
                    }
                    // arg1 is 1 when sent by the repeating task and 0 when sent after a boost
                    // event.
                    controller.update(daoSession, msg.arg1 == 1);
                    break;
                case 6: // traffic reports
                    controller.getTrafficReports(daoSession, msg.arg1 == 1);
                    break;
            }
        }
        return true;
    }

    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    public void onEvent(EventRepeatingTask event) {
        handler.obtainMessage(0, 1, 0).sendToTarget();
    }

    public void onEvent(EventQueryTrafficRank event) {
        handler.obtainMessage(1, 1, 0).sendToTarget();
    }

    public void onEvent(EventPackageAdd event) {
        handler.obtainMessage(4, event.packageName).sendToTarget();
    }

    public void onEvent(EventPackageRemove event) {
        handler.obtainMessage(7, event.packageName).sendToTarget();
    }

    public void onEvent(EventTrafficReports event) {
        if (event != null)
            handler.obtainMessage(6, event.enabled ? 1 : 0, -1).sendToTarget();
    }

    public void onEvent(EventTrafficHisReports event) {
        if (event != null)
            handler.obtainMessage(8, event.ids).sendToTarget();
    }

    public void onEvent(EventBoostApps event) {
        // boostedApps is shared with the controller, so it is written under its own lock; each
        // package gets the current time, then an update with arg1 0 is queued.
        synchronized (controller.boostedApps) {
            List<String> appList = event.apps;
            long current = System.currentTimeMillis();
            for (String pkg : appList) {
                controller.boostedApps.put(pkg, System.currentTimeMillis());
            }
        }
        handler.obtainMessage(0, 0, 0).sendToTarget();
    }
}
