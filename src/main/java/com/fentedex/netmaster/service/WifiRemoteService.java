/*
 * Runs as a long-lived Android service that turns wifi, connectivity, hotspot, screen, dream and
 * airplane-mode broadcasts into EventBus events, and forwards sticky events to a bound client
 * through ParcelableTransfer. Alarm PendingIntents call back into this same service through
 * onStartCommand, which runs periodic checks, wifi scans and news or server-config refreshes;
 * screen on and off switch the alarm periods and the persisted check multiplier. Slower work is
 * posted as numbered messages to a Handler on a private HandlerThread, and handleMessage runs VPN
 * firewall updates, popups, CPU checks and the two-second tools-bar refresh that a Timer drives. A
 * separate thread counts hotspot clients while the access point is on and sleeps on the service's
 * monitor otherwise. onCreate must run before any receiver, alarm or event handling, since those
 * paths use the managers and fields it sets.
 */
package com.fentedex.netmaster.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.beans.CpuInfoMapBean;
import com.fentedex.netmaster.database.OperatorDbHelper;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.eventbus.message.EventClearRealTimeProtectHistTory;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventConnectivityChanged;
import com.fentedex.netmaster.eventbus.message.EventFirewallStartNotification;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.EventFlightmodeChanged;
import com.fentedex.netmaster.eventbus.message.EventForeground;
import com.fentedex.netmaster.eventbus.message.EventGetRealTimeProtectHistory;
import com.fentedex.netmaster.eventbus.message.EventMobilSignalStrengthsChanged;
import com.fentedex.netmaster.eventbus.message.EventNormalBoost;
import com.fentedex.netmaster.eventbus.message.EventNormalBoostResult;
import com.fentedex.netmaster.eventbus.message.EventNotificationCpuInfo;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.eventbus.message.EventPackageAdd;
import com.fentedex.netmaster.eventbus.message.EventPackageRemove;
import com.fentedex.netmaster.eventbus.message.EventPeriodicCheck;
import com.fentedex.netmaster.eventbus.message.EventQueryTrafficRank;
import com.fentedex.netmaster.eventbus.message.EventReaTimeProtectData;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.eventbus.message.EventRefreshWifiList;
import com.fentedex.netmaster.eventbus.message.EventRepeatingTask;
import com.fentedex.netmaster.eventbus.message.EventSpeedBoost;
import com.fentedex.netmaster.eventbus.message.EventVpnFirewall;
import com.fentedex.netmaster.eventbus.message.EventVpnShowLock;
import com.fentedex.netmaster.eventbus.message.EventWifiApClientsChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiApStateChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiScanMode;
import com.fentedex.netmaster.eventbus.message.EventWifiStateChanged;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.eventbus.message.StringEvent;
import com.fentedex.netmaster.manager.LionAppStatusManager;
import com.fentedex.netmaster.manager.FirewallAppListManager;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.manager.ServerConfigManager;
import com.fentedex.netmaster.manager.HubiiNewsManager;
import com.fentedex.netmaster.manager.PopupWindowManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.manager.WifiApManager;
import com.fentedex.netmaster.manager.PushToolsBar;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.NetworkMonitor;
import com.fentedex.netmaster.manager.TrafficMonitor;
import com.fentedex.netmaster.manager.WifiDeviceScanner;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.RealTimeProtectTracker;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SystemStatsManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback so that handleMessage below serves the Handler built in onCreate on
 * its own HandlerThread, keeping message work off the main thread.
 */
public class WifiRemoteService extends Service implements Handler.Callback {

    /**
     * Set in onCreate and returned by getInstance, so other code in the same process can reach the
     * running service without binding.
     */
    private static WifiRemoteService sInstance;
    /**
     * Holds the last connection event that was posted. The CONNECTIVITY_ACTION branch compares
     * each new event against it with equals and posts only when it differs, so repeated broadcasts
     * for the same network produce no duplicate sticky events.
     */
    private static EventConnectionTypeChanged sLastConnectionChange;
    /**
     * Holds the repeating-alarm period in minutes: 1 while the screen is on, 5 or 100 while it is
     * off. It is written to prefs under "check_multipler" because onStartCommand reads the
     * multiplier from prefs, not from this field.
     */
    private static long checkMultiplier = 1;
    /**
     * Reloaded from prefs on each REPEATING alarm, so the throttle in onStartCommand survives a
     * service restart.
     */
    private static long lastRepeatingCheckTime = 0;
    private Thread monitorThread;
    private List<ScanResult> scanResults;
    private SettingManager settings;
    private int connectionType;
    private Handler handler;
    private RealTimeProtectTracker realTimeProtectTracker;
    private long screenOffTime;
    private TelephonyManager telephonyManager;
    private OperatorDbHelper networkDatabase;
    /**
     * Volatile because the receiver writes it on the main thread and monitorThread reads it in its
     * loop without holding a lock.
     */
    private volatile boolean wifiApEnabled;
    /**
     * These three hold the previous TrafficStats sample. updateTrafficData compares against them
     * to derive per-second rates. A zero time marks that no sample has been taken yet.
     */
    private long lastTrafficTime;
    private long lastRxBytes;
    private long lastTxBytes;
    public long createTime;
    private TrafficMonitor connectionMonitor;
    /**
     * The client proxy handed over in onConnect and cleared in onUnbind. While it is null,
     * onEvent(StickyEventMessage) and pingLocalServie do nothing with the client.
     */
    private ParcelableTransfer remoteService;
    private WifiDeviceScanner processMonitor;
    private AlarmManager repeatingAlarmManager;
    private AlarmManager checkWifiAlarmManager;
    private PendingIntent repeatingIntent;
    private PendingIntent checkWifiIntent;
    private ConnectivityManager connectivityManager;
    private SharedPreferences prefs;
    private NetworkMonitor networkMonitor;
    private PushToolsBar showConditionManager;
    private WifiConfigManager trafficStatsManager;
    private WifiManager wifiManager;
    private Timer refreshTimer;
    private AlarmManager newsAlarmManager;
    private PendingIntent newsIntent;
    private HubiiNewsManager newsManager;
    private FirewallPolicyManager vpnFirewallManager;
    private ScreenLockManager lockScreenManager;
    private WifiApManager wifiApMonitor;
    /**
     * Tracks which repeating-alarm schedule is active: 0 for screen on (one minute), 1 for screen
     * off (five minutes), 2 for screen off on the long schedule (one hundred minutes). The screen
     * branches re-arm the alarm only when the mode actually changes.
     */
    private int repeatingMode = 0;
    private boolean screenOff = false;
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        // Null until the first SERVICE_STATE broadcast, so the first reading is always posted as a
        // flight-mode event.
        private Boolean airplaneModeState;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                // Built from the active network for every action, not only for connectivity
                // changes. connectionType is updated before the switch, so updateTrafficData sees
                // the latest type even after unrelated broadcasts.
                final EventConnectionTypeChanged event = new EventConnectionTypeChanged(connectivityManager.getActiveNetworkInfo());
                connectionType = event.type;
                switch (action) {
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        LogUtils.debug("nmlogs", "WIFI_STATE_CHANGED_ACTION");
                        StickyEventMessage.postRemoteAndLoal(new EventWifiStateChanged(intent.getIntExtra(WifiManager
                                .EXTRA_WIFI_STATE, 0)), true);

                        // Starts a scan as soon as wifi is enabled, so a list arrives through
                        // SCAN_RESULTS_AVAILABLE_ACTION without waiting for the CHECKINGWIFI
                        // alarm. Exceptions from startScan are ignored.
                        if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager
                                .WIFI_STATE_ENABLED) {
                            if (wifiManager != null) {
                                LogUtils.debug("GETWIFILIST", "Scan At WIFI_STATE_CHANGED_ACTION");
                                try {
                                    wifiManager.startScan();
                                } catch (Exception e) {
                                }
                            }
                        }
                        break;
                    case "android.net.wifi.WIFI_AP_STATE_CHANGED":
                        int apState = intent.getIntExtra("wifi_state", -1);
                        // Wakes monitorThread, which waits on this service's monitor while the
                        // hotspot is off. notifyAll must be called while holding that same lock,
                        // or it throws IllegalMonitorStateException.
                        wifiApEnabled = apState >= 12; //check 12 or above
                        if (wifiApEnabled) {
                            synchronized (WifiRemoteService.this) {
                                WifiRemoteService.this.notifyAll();
                            }
                        }
                        StickyEventMessage.postRemoteAndLoal(new EventWifiApStateChanged(apState), true);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        LogUtils.debug("nmlogs", "ConnectivityManager.CONNECTIVITY_ACTION");
                        EventBus.getDefault().post(new EventRepeatingTask());
                        EventBus.getDefault().post(new EventConnectivityChanged(intent));
                        // Posts the connection event only when it differs from the last one. When
                        // the operator database reports itself initialised, the operator name
                        // replaces typeName before the event is sent.
                        if (!event.equals(sLastConnectionChange)) {
                            sLastConnectionChange = event;
                            networkDatabase = OperatorDbHelper.getInstance(WifiRemoteService.this);
                            if (networkDatabase.isMbInited()) {
                                event.typeName = networkDatabase.getOperator();
                            }
                            StickyEventMessage.postRemoteAndLoal(event, true);
                        }

                        // On mobile data, the current mobile interface names are saved for later
                        // lookup. A null or empty result leaves the previously stored set in place
                        // rather than erasing it.
                        if (event.isMobile()) {
                            Set<String> ifaces = FileSizeUtils.getMobileIfacesNoCache();
                            if (ifaces != null && ifaces.size() != 0) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putStringSet("traffic_utils_mobile_ifaces", ifaces);
                                editor.apply();
                            }
                        }

                        // Message 6 carries whether mobile data is active. handleMessage uses it
                        // to decide whether the VPN firewall should be restarted or only
                        // refreshed.
                        if (handler != null) {

                            Message msg = handler.obtainMessage();
                            msg.obj = event.isMobile();

                            msg.what = 6;
                            handler.sendMessage(msg);

                        }
                        break;
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                        if (wifiManager == null) {
                            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        }
                        if (wifiManager != null) {
                            try {
                                // Failures while reading the results are swallowed, and
                                // scanResults keeps its previous list. Only a non-null list is
                                // sent to the remote client.
                                scanResults = wifiManager.getScanResults();
                                if (scanResults != null) {
                                    StickyEventMessage.postRemote(new EventRefreshWifiList(scanResults), true);
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case Intent.ACTION_DREAMING_STARTED: //if in dream or ambient display
                        setRefreshToolsBar(false);
                        LogUtils.debug("nmlogs", "daydream started.");
                        break;
                    case Intent.ACTION_DREAMING_STOPPED:
                        LogUtils.debug("nmlogs", "daydream stoped.");
                        setRefreshToolsBar(true);
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        screenOff = false;
                        LogUtils.debug("nmlogs", "remote service screen on.");
                        // A popup check is queued as message 3 when either mandatory-speed flag is
                        // set, or when the screen stayed off longer than the server interval
                        // (60000 ms by default). Example: screen off at 10:00:00 and on at
                        // 10:00:30 gives 30000 ms, which is not over 60000, so no check runs
                        // unless a flag is set. removeMessages(3) first collapses rapid screen-ons
                        // into a single delayed check.
                        if ((PopupWindowManager.getInstance(WifiRemoteService.this).isMandatoryShowNetworkSpeed() || PopupWindowManager
                                .getInstance(WifiRemoteService.this).isMandatoryShowNetworkSpeedProtect() || System
                                .currentTimeMillis() - screenOffTime > settings.getLong(
                                "server_popup_window_lock_min_interval", 60000))) {
                            Message msg = handler.obtainMessage();
                            msg.arg1 = 1;
                            msg.what = 3;
                            handler.removeMessages(3);
                            handler.sendMessageDelayed(msg, SettingManager.getSettingInstance(WifiRemoteService.this).getLong
                                    ("server_popup_window_screen_on_function_show_max_delay_time", 500));
                        }
                        // Message 5 lets handleMessage refresh the VPN firewall counters once the
                        // screen is on.
                        if (handler != null) {

                            Message msg = handler.obtainMessage();
                            msg.obj = event.isMobile();

                            msg.what = 5;
                            handler.sendMessage(msg);

                        }
                        setRefreshToolsBar(true);

                        // Restores the one-minute repeating alarm and multiplier 1 only when a
                        // screen-off schedule is active. It then reapplies the wifi-scan period
                        // from highFrequencyScan, because screen-off replaced the check-wifi alarm
                        // with its own period.
                        try {
                            if (repeatingMode != 0) {
                                repeatingMode = 0;
                                repeatingAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60 * 1000, repeatingIntent);

                                ApplicationEx.getInstance().repeatingInterval = 60 * 1000;
                                checkMultiplier = 1;
                                if (prefs != null) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("check_multipler", checkMultiplier);
                                    editor.apply();
                                }
                            }
                            setHighFrequencyScan(ApplicationEx.getInstance().highFrequencyScan);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case Intent.ACTION_SCREEN_OFF:

                        screenOff = true;

                        // Recorded so the SCREEN_ON branch can tell how long the screen stayed
                        // off.
                        screenOffTime = System.currentTimeMillis();
                        if (handler != null) {

                            Message msg = handler.obtainMessage();
                            msg.obj = event.isMobile();

                            msg.what = 4;

                            handler.sendMessage(msg);

                        }
                        setRefreshToolsBar(false);
                        try {
                            // When StatusBarUtils.isStopHighStat(1, 6) is true, the repeating
                            // alarm moves to 6,000,000 ms (multiplier 100) and wifi checks to
                            // 30,000,000 ms. Otherwise both run every 300,000 ms, with multiplier
                            // 5.
                            if (StatusBarUtils.isStopHighStat(1, 6)) {

                                if (repeatingMode != 2) {
                                    repeatingMode = 2;
                                    repeatingAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 100 * 60 * 1000, repeatingIntent);

                                    ApplicationEx.getInstance().repeatingInterval = 100 * 60 * 1000;
                                    checkMultiplier = 100;

                                    if (prefs != null) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong("check_multipler", checkMultiplier);
                                        editor.apply();
                                    }
                                }

                                // The check-wifi alarm is re-armed on every screen-off, even when
                                // repeatingMode did not change.
                                checkWifiAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 500 * 60 * 1000, checkWifiIntent);
                            } else {
                                if (repeatingMode != 1) {
                                    repeatingMode = 1;
                                    repeatingAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 5 * 60 * 1000, repeatingIntent);

                                    ApplicationEx.getInstance().repeatingInterval = 5 * 60 * 1000;
                                    checkMultiplier = 5;

                                    if (prefs != null) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong("check_multipler", checkMultiplier);
                                        editor.apply();
                                    }
                                }

                                checkWifiAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 5 * 60 * 1000, checkWifiIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        StickyEventMessage.postRemote(new EventOnHomeClick(false), false);
                        break;
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        break;
                    case "android.intent.action.SERVICE_STATE":
                        // Reads the airplane-mode flag as 0 or non-zero. A flight-mode event is
                        // posted only when the value differs from the last one seen.
                        boolean curr_airplane_modes = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                        if (airplaneModeState == null || airplaneModeState != curr_airplane_modes) {
                            airplaneModeState = curr_airplane_modes;
                            EventBus.getDefault().post(new EventFlightmodeChanged(curr_airplane_modes));
                        }
                        break;

                }
            }
        }
    };
    /**
     * Counts measured traffic samples. Every fifth one triggers
     * TcpConnectionManager.doNetworkBlock, which is about every ten seconds with the two-second
     * refresh timer.
     */
    private int networkBlockCounter = 0;
    /**
     * Counts tools-bar ticks while real-time protect is on. The tracker's refreshSpeed runs when
     * the count passes 15, so once every 16 ticks.
     */
    private int cpuSampleCounter = 0;
    /**
     * When true, the next refreshToolsBarData call publishes nothing and only clears the flag. It
     * starts true, so the first tick after creation is skipped. updateCpuData sets it again after
     * a non-zero full CPU reading.
     */
    private boolean firstRefreshPending = true;
    /**
     * Position in a five-tick CPU sampling cycle. Position 0 takes a full per-process reading; the
     * other positions take only the average ratio.
     */
    private int cpuSampleIndex = 0;
    private String networkBlockLogTag = "NETWORKBLOCK";
    /**
     * Returned from onBind. When the client calls onConnect, its proxy is stored and all sticky
     * events are replayed to it, so a late binder still receives the current state.
     */
    private final ParcelableTransfer.ParcelableTransferStub remoteBinder = new ParcelableTransfer.ParcelableTransferStub() {
        @Override
        public void onConnect(ParcelableTransfer transfer) {
            remoteService = transfer;
            StickyEventMessage.sendStickyEvents(transfer);
        }
    };
    private boolean foreground = false;
    /**
     * Time of the last real boost. EventNormalBoost requests within 30 minutes of it get an
     * all-zero result and kill nothing.
     */
    private long lastBoostTime = 0;
    /**
     * These two collections buffer firewall changes that arrive while the firewall is disabled.
     * They are flushed to FirewallPolicyManager when an enabled event for the same kind (uid 1 or
     * 2) arrives.
     */
    private List<NetControlInfo> pendingBlockApps = new ArrayList<>();
    private HashMap<String, Integer> pendingBlockAppCounts = new HashMap<>();

    /**
     * With true, cancels any running timer and starts a new one that posts message 7 after 10 ms
     * and then every 2000 ms. removeMessages(7) before each send keeps at most one refresh queued
     * when the handler falls behind. With false, stops the timer. It is driven by screen and dream
     * changes, onCreate and onDestroy.
     */
    public void setRefreshToolsBar(boolean isStart) {
        if (isStart) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (handler == null)
                        return;
                    handler.removeMessages(7);
                    handler.sendEmptyMessage(7);
                }
            }, 10, 2000);
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    /**
     * Runs on each message 7 only while the real-time-protect setting is on, and creates the
     * tracker lazily on first use. At 2000 ms per tick, refreshSpeed runs roughly every 32
     * seconds. The counter is reset in finally, so a failing refresh does not make it run on every
     * tick.
     */
    private void refreshRealTimeProtect() {

        if (SettingManager.getSettingInstance(this).getRealTimeProtect(false)) {
            if (realTimeProtectTracker == null) {
                realTimeProtectTracker = new RealTimeProtectTracker(this, (ActivityManager) getSystemService(ACTIVITY_SERVICE)
                        , SettingManager.getSettingInstance(this).getBoolean("support", true));
            }
            cpuSampleCounter++;
            if (cpuSampleCounter > 15) {
                try {
                    realTimeProtectTracker.refreshSpeed();
                } catch (Exception e) {
                } finally {
                    cpuSampleCounter = 0;
                }
            }
        }


    }

    /**
     * Builds one tools-bar event with traffic and CPU figures and sends it locally and to the
     * client. A tick that finds firstRefreshPending set sends nothing.
     */
    private void refreshToolsBarData() {

        if (!firstRefreshPending) {
            final EventRefreshToolsBarData event = new EventRefreshToolsBarData();
            updateTrafficData(event);
            updateCpuData(event);
            StickyEventMessage.postRemoteAndLoal(event, false);
        } else {
            firstRefreshPending = false;
        }
    }

    private void updateTrafficData(EventRefreshToolsBarData event) {
        // the speed is only measured for connection types other than these two
        if (connectionType != 268435458 && connectionType != 268435457) {
            // Rates are the byte delta times 1000 divided by elapsed milliseconds, giving bytes
            // per second. Example: received bytes grow by 300000 over 2000 ms, so previousBytes is
            // 150000; the transmit rate goes into currentBytes. The first sample, when
            // lastTrafficTime is still 0, reports zeros and only sets the baselines. A zero
            // duration skips the update and avoids a division by zero.
            long curTxBytes = TrafficStats.getTotalTxBytes();
            long curRxBytes = TrafficStats.getTotalRxBytes();
            long duration = System.currentTimeMillis() - lastTrafficTime;
            if (duration != 0) {
                if (lastTrafficTime > 0) {
                    event.previousBytes = (curRxBytes - lastRxBytes) * 1000 / duration;
                    event.currentBytes = (curTxBytes - lastTxBytes) * 1000 / duration;
                } else {
                    event.currentBytes = 0;
                    event.previousBytes = 0;
                }
                lastTrafficTime = System.currentTimeMillis();
                lastRxBytes = curRxBytes;
                lastTxBytes = curTxBytes;
                // The counter advances only on measured samples, not on the zero branch for the
                // two excluded connection types. It is reset in finally, so a failing
                // doNetworkBlock still waits another five samples.
                networkBlockCounter++;
                if (networkBlockCounter >= 5) {
                    try {
                        TcpConnectionManager.getInstance(getApplicationContext()).doNetworkBlock();
                    } catch (Exception e) {
                        LogUtils.debug(networkBlockLogTag, "NetworkBlock Exception " + e.getMessage());
                    } finally {
                        networkBlockCounter = 0;
                    }
                }
            }
        } else {
            event.currentBytes = 0;
            event.previousBytes = 0;
        }
    }

    /**
     * A full reading runs at index 0. If it reports 0% total, the average ratio fills it in and
     * the index is set to 4, so after the increment and the next modulo it is 0 again and the full
     * reading is retried. Example: index 0 gives 0%, the index becomes 4, then 5, and the next
     * call takes 5 % 5 = 0. A non-zero full reading sets firstRefreshPending, so the following
     * tick publishes nothing.
     */
    private void updateCpuData(EventRefreshToolsBarData event) {
        cpuSampleIndex %= 5;
        if (cpuSampleIndex == 0) {
            CpuInfoMapBean mapBean = SystemStatsManager.getInstance().getCpuInfo(true);
            if (mapBean.getTotalCpuPercent() == 0) {
                mapBean.setTotalCpuPercent(SystemStatsManager.readCpuAverageRatio(true));
                cpuSampleIndex = 4;
            } else {
                firstRefreshPending = true;
            }

            event.cpuInfo = mapBean;
        } else {
            event.cpuInfo = new CpuInfoMapBean(SystemStatsManager.readCpuAverageRatio(true), null);
        }
        cpuSampleIndex++;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler uses a dedicated looper thread, so handleMessage work never blocks the main
        // thread. onDestroy quits this looper.
        HandlerThread thread = new HandlerThread("WifiRemoteService");
        thread.start();
        handler = new Handler(thread.getLooper(), this);

        StatusBarUtils.switchResourcesScale(getResources());

        settings = SettingManager.getSettingInstance(this);

        connectionMonitor = new TrafficMonitor();

        processMonitor = new WifiDeviceScanner();
        networkMonitor = new NetworkMonitor();
        showConditionManager = new PushToolsBar();
        newsManager = new HubiiNewsManager();
        vpnFirewallManager = FirewallPolicyManager.getInstance(this);
        sInstance = this;
        createTime = System.currentTimeMillis();

        // counts hotspot clients from the ARP table while the wifi ap is enabled
        monitorThread = new Thread() {
            @Override
            public void run() {
                // Each pass reads the ARP table, counts lines whose third column equals "0x2", and
                // sends a zero-filled 32-byte datagram to port 137 on each such host. It then
                // posts the count and sleeps five seconds. One socket is created lazily and reused
                // across passes.
                byte[] buf = new byte[32];
                DatagramSocket socket = null;
                while (true) {
                    // While the hotspot is off, the thread waits on the service monitor until the
                    // receiver's notifyAll. An interrupt during the wait or the sleep leaves the
                    // loop, and the socket is then closed.
                    if (!wifiApEnabled) {
                        try {
                            synchronized (WifiRemoteService.this) {
                                WifiRemoteService.this.wait();
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    try {
                        if (socket == null) socket = new DatagramSocket();

                        // An IOException from reading the table or sending ends that pass without
                        // posting a count. The loop then goes on to the sleep as usual.
                        byte[] data = FileUtils.readFile(Constants.arpTablePath);
                        Scanner scanner = new Scanner(new String(data));
                        int count = 0;
                        while (scanner.hasNextLine()) {
                            String line = scanner.nextLine();
                            String[] split = line.split("\\s+");
                            if (split.length > 2 && "0x2".equals(split[2])) {
                                count++;
                                InetAddress host = InetAddress.getByName(split[0]);
                                DatagramPacket packet = new DatagramPacket(buf, buf.length, host, 137);
                                socket.send(packet);
                            }
                        }
                        StickyEventMessage.postRemoteAndLoal(new EventWifiApClientsChanged(count), true);
                    } catch (IOException e) {
                    }

                    try {
                        Thread.sleep(5 * 1000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // onDestroy interrupts the thread, which ends the loop.
                if (socket != null) socket.close();
            }
        };
        monitorThread.start();

        trafficStatsManager = WifiConfigManager.getInstance(getApplicationContext());


        // The same preference file is opened again by checkCpuUsage and holds the check multiplier
        // and repeating-check time used by onStartCommand.
        prefs = getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);


        // connectionMonitor takes prefs, so prefs has to be assigned before this call.
        connectionMonitor.onCreate(this, prefs);

        processMonitor.onCreate(this);

        //AlarmManager
        Intent repeatingIntent1 = new Intent("com.example.powerwifi.action.REPEATING");
        // Each of the three alarms targets this service with its own action, so they arrive in
        // onStartCommand. They share request code 0 but stay separate PendingIntents because their
        // actions differ. Each fires at once and then every period on the elapsed clock, which
        // does not wake the device.
        repeatingIntent1.setClass(getApplicationContext(), WifiRemoteService.class);
        repeatingIntent1.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        repeatingIntent = PendingIntent.getService(this, 0, repeatingIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        repeatingAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        repeatingAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60 * 1000, repeatingIntent);


        Intent checkWifiIntent1 = new Intent("com.example.powerwifi.action.CHECKINGWIFI");
        checkWifiIntent1.setClass(getApplicationContext(), WifiRemoteService.class);
        checkWifiIntent1.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        checkWifiIntent = PendingIntent.getService(this, 0, checkWifiIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        checkWifiAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        checkWifiAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 5 * 60 * 1000, checkWifiIntent);

        Intent newsIntent1 = new Intent("com.example.powerwifi.action.REFRESHNEWS");
        newsIntent1.setClass(getApplicationContext(), WifiRemoteService.class);
        newsIntent1.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        newsIntent = PendingIntent.getService(this, 0, newsIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        newsAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Schedules news refresh every 7,200,000 ms (two hours). Unlike the other two alarms, it
        // is not cancelled in onDestroy.
        newsAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 2 * 60 * 60 * 1000, newsIntent);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);


        // When the screen is already on at creation, the tools-bar timer starts here. Otherwise
        // the SCREEN_ON broadcast starts it.
        if (!ScreenLockManager.isScreenOff(getApplicationContext())) {
            new EventConnectionTypeChanged(connectivityManager.getActiveNetworkInfo());
            setRefreshToolsBar(true);
        }


        LogUtils.error("ACTION_REPEATING", "mAlarmManager");

        // Posts the GSM signal strength only when it changes. lastSignalStrength starts at 0, so a
        // first reading of 0 is not posted.
        telephonyManager.listen(new PhoneStateListener() {

            private int lastSignalStrength = 0;

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                int strength = signalStrength.getGsmSignalStrength();
                if (lastSignalStrength != strength) {
                    lastSignalStrength = strength;
                    StickyEventMessage.postRemoteAndLoal(new EventMobilSignalStrengthsChanged(strength), true);
                }
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Refresh operator info
        new Thread() {
            @Override
            public void run() {
                try {
                    // Initialises the operator database off the main thread. It then fills in the
                    // operator name on the sticky connection event when that event's typeName is
                    // empty and posts it again, because an event posted before initialisation had
                    // no name.
                    networkDatabase = OperatorDbHelper.getInstance(WifiRemoteService.this);
                    networkDatabase.initDatabase();
                } catch (Exception e) {
                }

                EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
                if (event != null && event.typeName.equals("")) {
                    event.typeName = networkDatabase.getOperator();
                    StickyEventMessage.postRemoteAndLoal(event, true);
                }
            }
        }.start();

        // The registration guard avoids an EventBus exception on double registration. EventBus
        // delivers to the onEvent, onEventMainThread and onEventBackgroundThread methods below by
        // their names.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        networkMonitor.onCreate(getApplicationContext());
        showConditionManager.onCreate(this);
        newsManager.onCreate(this);

        // The receiver covers connectivity, wifi, hotspot, screen, dream and system-dialog
        // changes. Package additions and removals are handled in onStartCommand.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction("android.intent.action.SERVICE_STATE");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(stateReceiver, intentFilter);

        LionAppStatusManager.getInstance().registerAction(this);
        sendBroadcast(new Intent("com.example.test"));

        lockScreenManager = ScreenLockManager.initInstance(this);

        wifiApMonitor = new WifiApManager(this);
    }


    @Override
    public void onDestroy() {
        // Interrupting monitorThread breaks its wait or sleep so it closes its socket and ends.
        monitorThread.interrupt();
        connectionMonitor.onDestroy();
        processMonitor.onDestroy();
        trafficStatsManager.onDestroy();
        newsManager.onDestroy();

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // The refresh timer is stopped before the looper quits, and pending messages are removed
        // first. Queued refresh or VPN messages are therefore dropped, not run after teardown.
        repeatingAlarmManager.cancel(repeatingIntent);
        checkWifiAlarmManager.cancel(checkWifiIntent);
        setRefreshToolsBar(false);
        networkMonitor.onDestroy();
        showConditionManager.onDestroy();
        unregisterReceiver(stateReceiver);
        LionAppStatusManager.getInstance().unregisterAction(this);

        if (lockScreenManager != null) lockScreenManager.unregister();

        if (vpnFirewallManager != null)
            vpnFirewallManager.cleanUp();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding receives the same stub. The client proxy arrives later through onConnect.
        return remoteBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing the proxy stops onEvent(StickyEventMessage) from forwarding to a client that
        // has gone.
        remoteService = null;
        return super.onUnbind(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        // Promotes the service to the foreground with notification id 12001 each time it is
        // started this way.
        super.onStart(intent, startId);
        Notification notification = new Notification(R.drawable.wifi_icon, "Foreground Service Started.",
                System.currentTimeMillis());
        startForeground(12001, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means no action is handled, and the default start result is returned.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        Log.d(WifiRemoteService.class.getSimpleName(), String.format("onStartCommand action = %s, flags = %s, startId = %s", intent.getAction(), flags, startId));
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.example.powerwifi.action.REPEATING":

                    // The alarm may fire every minute, but the heavy checks run only when more
                    // than 5 × multiplier minutes have passed since the persisted last check, or
                    // at 00:00 after more than one multiplier-minute. Example with multiplier 1:
                    // last check at 10:00, alarm at 10:04 gives 240000 ms, not over 300000, so
                    // they are skipped; at 10:06 it is 360000 ms, so they run.
                    synchronized (repeatingIntent) {
                        long timeStramp = System.currentTimeMillis();
                        long multiplier = 1;
                        if (prefs != null) {
                            lastRepeatingCheckTime = prefs.getLong("repeating_check_last_time", 0);
                            multiplier = prefs.getLong("check_multipler", 1);
                        }
                        long time = timeStramp - lastRepeatingCheckTime;

                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(timeStramp);
                        boolean isFirstCheckTime = (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0) && time > 60 * 1000 * multiplier;

                        if (time > 60 * 5 * 1000 * multiplier || isFirstCheckTime) {
                            lastRepeatingCheckTime = timeStramp;
                            if (prefs != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("repeating_check_last_time", lastRepeatingCheckTime);
                                editor.apply();
                            }
                            // Posts the periodic-check and traffic-rank events, then queues
                            // handler messages 1 (connection check) and 2 (CPU check).
                            EventBus.getDefault().post(new EventPeriodicCheck());
                            EventBus.getDefault().post(new EventQueryTrafficRank());
                            if (handler != null) {
                                handler.sendEmptyMessage(1);

                                handler.sendEmptyMessage(2);
                            }

                        }
                        LogUtils.error("ACTION_REPEATING", "EventRepeatingTask");
                        // These two steps run on every REPEATING alarm, whether or not the
                        // throttled checks ran above.
                        EventBus.getDefault().post(new EventRepeatingTask());
                        checkVpnShowLock(false);
                    }

                    break;
                case "android.intent.action.PACKAGE_ADDED": {
                    // The package name is the data URI string with its "package:" prefix removed.
                    // It is posted locally, and again wrapped in StickyEventMessage so onEvent
                    // forwards it to the client.
                    String pkg = intent.getData().toString().substring("package:".length());
                    EventBus.getDefault().post(new EventPackageAdd(pkg));
                    EventBus.getDefault().post(new StickyEventMessage(new EventPackageAdd(pkg)));
                    LogUtils.debug("nmlogs", "ACTION_PACKAGE_ADDED receive: " + pkg);
                }
                break;
                case "android.intent.action.PACKAGE_REMOVED": {
                    // Check if the package is fully removed
                    LogUtils.debug("nmlogs", "Intent.EXTRA_REPLACING: " + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                    // A removal flagged as replacing belongs to an update, so it is not reported
                    // as a removal.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        String pkg = intent.getData().toString().substring("package:".length());
                        EventBus.getDefault().post(new EventPackageRemove(pkg));
                        EventBus.getDefault().post(new StickyEventMessage(new EventPackageRemove(pkg)));
                        LogUtils.debug("nmlogs", "ACTION_PACKAGE_REMOVED receive: " + pkg);
                    }
                }
                break;
                case "com.example.powerwifi.action.CHECKINGWIFI":
                    synchronized (checkWifiIntent) {
                        if (wifiManager != null) {
                            LogUtils.debug("GETWIFILIST", "Scan At ACTION_CHECKING_WIFI_LIST");
                            try {
                                wifiManager.startScan();
                            } catch (Exception e) {
                            }
                        }

                    }
                    break;
                case "com.example.powerwifi.action.REFRESHNEWS": {

                    // News settings are requested whenever the stored news_enable_day differs from
                    // today's local day of the year.
                    if (settings.getInt("news_enable_day", 0) != NumberFormatUtils.getTodayDayInYearLocal())
                        HubiiNewsManager.getNewsSettingFromServer(this);

                    // Server configuration is requested when 28,800,000 ms (eight hours) have
                    // passed since the stored request time. Math.abs makes a clock set backwards
                    // also trigger it.
                    long cur = System.currentTimeMillis();
                    // 获取服务器动态配置
                    if (Math.abs(cur - settings.getLong("app_server_configuration_request_time", 0)) >= 28800000L)
                        ServerConfigManager.getServerConfiguration(this);

                    // The firewall-start notification is considered only when the VPN is supported
                    // but not enabled. All three counters must pass their Constants limits, and
                    // the hour must lie strictly between the start and end hours.
                    if (FirewallPolicyManager.getInstance(this).isSuppertNMVPN() && !FirewallPolicyManager.getInstance(this).isEnableNMVPN()) {
                        long firewall_start_noti_time = settings.getLong("firewall_start_notification_time", 0); //上次展示firewall start 推送时间
                        int firewall_start_noti_num = settings.getInt("firewall_start_notification_showtimes", 0); //已展示firewall start 推送次数
                        long inStall_time = settings.getLong("inStall_time", 0); //install时间
                        int protect_space_days = DateUtils.diffDays(firewall_start_noti_time, cur);//上次展示firewall start 到此时时间间隔
                        int install_space_hours = DateUtils.diffHours(inStall_time, cur);//安装到此时时间间隔
                        if (protect_space_days > Constants.firewallNotifyIntervalDays && firewall_start_noti_num < Constants.firewallNotifyMaxTimes && install_space_hours > Constants.firewallNotifyInstallHours) {
                            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            if (hour > Constants.firewallNotifyStartHour && hour < Constants.firewallNotifyEndHour) {
                                EventBus.getDefault().post(new EventFirewallStartNotification());
                            }
                        }
                    }


                    synchronized (newsAlarmManager) {
                        if (newsManager != null && HubiiNewsManager.isStatusOpen(this)) {
                            LogUtils.debug("ACTION_REPEAING_NEWS", "Scan At ACTION_REPEAING_NEWS");
                            // Request news article list from hubii
                            // obtain and sync locale config before use
                            LocaleUtils.init(this);
                            // Locale settings are initialised first so the country code and
                            // language sent with the article request match the current locale.
                            Locale myLocale = LocaleUtils.get().getCurrentLocale();
                            String locale = LocaleUtils.getCountry2Ways(WifiRemoteService.this, myLocale);
                            String language = myLocale.getLanguage();
                            LogUtils.debug("ApplicationEx", "hubii auto request locale:" + myLocale.toString());
                            newsManager.autoRequestArticleList(locale, language);
                        }
                    }


                    // The speed-boost check runs on this news alarm only when PushToolsBar reports
                    // that today is not yet a speed-boost push day.
                    if (!PushToolsBar.isShowPushDay(WifiRemoteService.this, "push_speedboost_day")) {
                        checkSpeedBoost();
                    }
                }
                break;
                default:
                    break;
            }

        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * When SPEED_BOOST_FLAG is unset, it defaults to now, so the gap is 0 and nothing is posted.
     * An event is posted once more than 86,400,000 ms (one day) have passed since the stored time.
     */
    private void checkSpeedBoost() {
        long curtime = System.currentTimeMillis();

        long gap = curtime - settings.getLong("SPEED_BOOST_FLAG", curtime);
        long nextDayTime = 24 * 60 * 60 * 1000;
        if (gap > nextDayTime) {
            StickyEventMessage.postRemoteAndLoal(new EventSpeedBoost(), false);
        }
    }

    private void checkCpuUsage() {
        SharedPreferences sharedPreferences = getSharedPreferences("remote_service_config", Context.MODE_PRIVATE);
        long lastCpuTime = sharedPreferences.getLong("last_cpu_time", 0);
        // The CPU threshold drops as time since last_cpu_time grows: under 12 hours 90%, under 24
        // hours 80%, under 48 hours 70%, otherwise 60%. Example: 30 hours since the last time
        // gives 70, so a 75% reading posts a notification. This method reads last_cpu_time but
        // does not write it.
        int currentCpuUsage = 0;
        // the longer since the last notification, the lower the threshold
        if (System.currentTimeMillis() - lastCpuTime < 43200000) {
            currentCpuUsage = 90;
        } else if (System.currentTimeMillis() - lastCpuTime < 86400000) {
            currentCpuUsage = 80;
        } else if (System.currentTimeMillis() - lastCpuTime < 172800000) {
            currentCpuUsage = 70;
        } else {
            currentCpuUsage = 60;
        }
        // A reading above the threshold is capped at 100 before it is sent, so the notification
        // never shows more than 100%.
        CpuInfoMapBean cpuInfoMapBean = SystemStatsManager.getInstance().getCpuInfo(true);
        if (cpuInfoMapBean.getTotalCpuPercent() > currentCpuUsage) {
            if (cpuInfoMapBean.getTotalCpuPercent() > 100) {
                cpuInfoMapBean.setTotalCpuPercent(100);
            }
            StickyEventMessage.postRemoteAndLoal(new EventNotificationCpuInfo(cpuInfoMapBean), false);
        }
    }

    /**
     * Runs on the posting thread and forwards the wrapped event and its sticky flag to the client.
     * A RemoteException is logged and the event is dropped.
     */
    public void onEvent(StickyEventMessage message) {
        if (remoteService != null) {
            try {
                this.remoteService.transact(message.sticky, message.event);
            } catch (RemoteException e) {
                Log.w(WifiRemoteService.class.getSimpleName(), "EventSendMessage", e);
            }
        }
    }

    /**
     * Replies to the client with the shared static boost map serialised to JSON. The clear handler
     * below empties the same map.
     */
    public void onEvent(EventGetRealTimeProtectHistory event) {

        EventReaTimeProtectData response = new EventReaTimeProtectData();
        response.protectContent = NumberFormatUtils.mapToJson(RealTimeProtectTracker.boostAppMap);
        StickyEventMessage.postRemote(response, false);
    }

    public void onEvent(EventClearRealTimeProtectHistTory event) {

        RealTimeProtectTracker.boostAppMap.clear();
    }

    public long getCreateTime() {
        return createTime;
    }

    public static WifiRemoteService getInstance() {
        return sInstance;
    }

    /**
     * Reports false when no client is connected. Otherwise it pings the client's binder to check
     * that its process is alive.
     */
    public boolean pingLocalServie() {
        return remoteService == null ? false : remoteService.asBinder().pingBinder();
    }

    public boolean getIsForeground() {
        return foreground;
    }

    /**
     * Records the foreground flag reported by events, which getIsForeground returns.
     */
    public void onEvent(EventForeground event) {
        foreground = event.foreground;
    }

    public void onEvent(EventWifiScanMode message) {
        setHighFrequencyScan(message.isHighFrequencyScanWifi());
    }

    /**
     * Delivered on the main thread because it ends in showing a notification for the package named
     * in the event.
     */
    public void onEventMainThread(StringEvent message) {
        String packageName = message.value;
        TcpConnectionManager.getInstance(getApplicationContext()).showProtectNotification(packageName);
    }

    /**
     * Runs on an EventBus background thread because it kills apps and gathers per-app data.
     */
    public void onEventBackgroundThread(EventNormalBoost event) {


        if (System.currentTimeMillis() - lastBoostTime < 30 * 60 * 1000) {
            StickyEventMessage.postRemote(new EventNormalBoostResult(0, 0, 0), true);
        } else {

            BoostManager service = BoostManager.getInstance();
            final Map<String, Long> appMap = new HashMap<>();
            List<AppTrafficBean> list = service.getRunningAppData(this, (ApplicationEx) getApplication(), null);
            int tcpCount = 0;
            long appMemorySize = 0;
            // Kills each running app and adds its established and listening TCP counts and its
            // traffic value to the totals. lastBoostTime is set only after the loop, so a boost
            // that throws starts no 30-minute throttle.
            for (AppTrafficBean bean : list) {
                service.killapp(this, bean.packageName);
                tcpCount += bean.getTcpEstablishedCount() + bean.getTcpListenCount();
                appMemorySize += bean.traffic;
            }
            lastBoostTime = System.currentTimeMillis();
            // The reported app count is capped at 15. Example: 20 apps killed reports 15, while 8
            // reports 8.
            StickyEventMessage.postRemote(new EventNormalBoostResult(NumberFormatUtils.computeSpeedimprove(appMemorySize), list.size() > 15 ? 15 : list.size(), tcpCount), true);
        }

    }

    /**
     * The uid field selects the action. 0 replaces the block list with the recommended list for
     * the blocked flag. 1 queues single app entries while the firewall is disabled and flushes
     * them on enable. 2 queues package-to-mode entries the same way.
     */
    public void onEventBackgroundThread(EventFirewallUpdataData firewalldata) {
        switch (firewalldata.uid) {
            case 0: {
                List<NetControlInfo> controlInfoList = FirewallAppListManager.getInstance(getApplicationContext()).getFirallRecommendAppList(firewalldata.blocked);
                if (vpnFirewallManager != null) {
                    vpnFirewallManager.updateBlockApps(controlInfoList);
                }
            }
            break;
            case 1:
                if (firewalldata.enabled) {
                    if (pendingBlockApps != null && pendingBlockApps.size() > 0) {
                        FirewallPolicyManager.getInstance(this).updateBlockApps(pendingBlockApps);
                        pendingBlockApps.clear();
                    }
                } else {
                    NetControlInfo info = firewalldata.controlInfo;
                    if (info != null) {
                        if (pendingBlockApps != null) {
                            pendingBlockApps.add(info);
                        }
                    }
                }
                break;
            case 2:
                if (firewalldata.enabled) {
                    if (pendingBlockAppCounts != null && pendingBlockAppCounts.size() > 0) {
                        FirewallPolicyManager.getInstance(this).updateBlockApp(pendingBlockAppCounts);
                        pendingBlockAppCounts.clear();
                    }
                } else {
                    String pkg = firewalldata.packageName;
                    if (!TextUtils.isEmpty(pkg)) {
                        if (pendingBlockAppCounts != null) {
                            // A later event for the same package overwrites its queued mode, so
                            // only the newest mode is flushed.
                            pendingBlockAppCounts.put(pkg, firewalldata.mode);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Mode 5 clears the firewall counters and data and resets Constants.currentIndex to 0.
     * checkVpnShowLock(false) can then fire again.
     */
    public void onEventBackgroundThread(EventVpnFirewall firewall) {
        if (firewall != null && firewall.mode == 5) {
            FirewallPolicyManager.getInstance(getApplicationContext()).clearLastCountAndData();
            Constants.currentIndex = 0;
        }
    }

    /**
     * 根据设定条件检测显示本地锁屏 界面
     *
     * @param forceCheck 为 true 时不判断 currentIndex > 0 的条件
     */
    private void checkVpnShowLock(boolean forceCheck) {
        // Returns early unless the VPN is supported, enabled and smart lock is on. A non-forced
        // call also returns once currentIndex shows that the lock event was already posted.
        if (!forceCheck && Constants.currentIndex > 0) {
            return;
        }
        if (!vpnFirewallManager.isSuppertNMVPN()) {
            return;
        }
        boolean isVpnStarted = vpnFirewallManager.isEnableNMVPN();
        if (!isVpnStarted) {
            return;
        }
        if (!SmartLockUtils.isSmartlockOpen(this)) {
            return;
        }
        boolean show = false;

        // Sums per-app data bytes until the total reaches ss[0]. If that does not trigger, it sums
        // block counts until they reach ss[1]. Example: ss[0] = 1000 with values 600 then 500
        // reaches 1100 on the second value, and the lock is shown.
        long[] ss = ScreenLockManager.getLockSetting(this);
        FirewallPolicyManager fwpm = FirewallPolicyManager.getInstance(this);
        Map<String, Long> appDataMap = fwpm.getAppData();
        if (appDataMap != null) {
            long fullByte = 0;
            for (Long i : appDataMap.values()) {
                if (i != null) {
                    fullByte += i;
                    if (isVpnStarted) {
                        if (fullByte >= ss[0]) {
                            show = true;
                            break;
                        }
                    } else {
                        if (fullByte >= ss[2]) {
                            show = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!show && isVpnStarted) {
            Map<String, Integer> appCountMap = fwpm.getBlockAppAndCount();
            if (appCountMap != null) {
                int fullCount = 0;
                for (Integer i : appCountMap.values()) {
                    if (i != null) {
                        fullCount += i;
                        if (fullCount >= ss[1]) {
                            show = true;
                            break;
                        }
                    }
                }
            }
        }
        // A forced call from screen-off posts STATE_SHOW. The alarm path posts STATE_HIDE and sets
        // currentIndex to 1, so later alarms skip the check until an EventVpnFirewall with mode 5
        // resets it.
        if (show) {
            if (forceCheck) {
                EventBus.getDefault().post(new EventVpnShowLock(EventVpnShowLock.STATE_SHOW));
            } else {
                EventBus.getDefault().post(new EventVpnShowLock(EventVpnShowLock.STATE_HIDE));
                Constants.currentIndex = 1;
            }
        }
    }

    /**
     * Stores the flag in ApplicationEx and sets the check-wifi alarm to 30,000 ms or 300,000 ms.
     * It runs on screen-on and on EventWifiScanMode; screen-off applies its own periods instead.
     */
    private void setHighFrequencyScan(boolean isHighFf) {

        ApplicationEx.getInstance().highFrequencyScan = isHighFf;
        if (ApplicationEx.getInstance().highFrequencyScan) {
            checkWifiAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 30 * 1000, checkWifiIntent);
        } else {
            checkWifiAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 5 * 60 * 1000, checkWifiIntent);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the HandlerThread. Returning false lets Handler fall through to its own
        // handleMessage.
        switch (msg.what) {
            // Messages 1 and 2 come from the throttled REPEATING alarm.
            // PushToolsBar.checkShowCondition gates each before the connection or CPU check runs.
            case 1:
                // push connections change condition
                if (PushToolsBar.checkShowCondition("back_connections", "back_connections_times", 1, WifiRemoteService.this)) {
                    TcpConnectionManager.getInstance(getApplicationContext()).checkConnect();
                }
                break;
            case 2:
                if (PushToolsBar.checkShowCondition("last_cpu_time", "cpu_usage", 3, WifiRemoteService.this)) {
                    checkCpuUsage();
                }
                break;
            case 3: {
                PopupWindowManager.getInstance(WifiRemoteService.this).checkPopupWindow(msg.arg1);
            }
            break;
            // On screen-off, the VPN service is started only while the hotspot is off. Background
            // data is set to 1 when the VPN is supported but disabled and mobile data is on. The
            // forced lock check then runs. msg.obj is the Boolean the receiver attached.
            case 4: //screen off
                try {

                    boolean mobile_on = (boolean) msg.obj;
                    if (wifiApMonitor != null && !wifiApMonitor.isWifiApEnabled() && vpnFirewallManager != null) {
                        vpnFirewallManager.startVpnService(this, mobile_on);

                        if (vpnFirewallManager.isSuppertNMVPN() && !vpnFirewallManager.isEnableNMVPN() && mobile_on) {
                            vpnFirewallManager.updateBgdata(1);
                        }
                    }
                    checkVpnShowLock(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // On screen-on with the VPN enabled, a mode-2 firewall event is posted. On mobile data
            // the block count is also refreshed and background data set to 2.
            case 5: //screen on
                try {
                    boolean mobile_on = (boolean) msg.obj;

                    if (vpnFirewallManager != null) {
                        if (vpnFirewallManager.isEnableNMVPN()) {
                            EventVpnFirewall e = new EventVpnFirewall();
                            e.mode = 2;
                            StickyEventMessage.postRemoteAndLoal(e, true);

                            if (mobile_on) {
                                vpnFirewallManager.updateBlockcount();
                                vpnFirewallManager.updateBgdata(2);
                            }
                        }

                        if (vpnFirewallManager.isSuppertNMVPN() && !vpnFirewallManager.isEnableNMVPN() && mobile_on) {
                            vpnFirewallManager.updateBgdata(2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6: //mobile change
            {
                // first check if wifi ap enabled , if so do not rebuild vpn
                boolean mobile_on = (boolean) msg.obj;

                if (vpnFirewallManager != null && vpnFirewallManager.isEnableNMVPN() && wifiApMonitor != null && lockScreenManager != null) {
                    if (ScreenLockManager.isScreenOff(this)) {

                        // The VPN is restarted only when the screen is off, the hotspot is off,
                        // mobile data is on and no call is active. In every other case a mode-2
                        // event is posted instead.
                        if (!wifiApMonitor.isWifiApEnabled() && mobile_on && !lockScreenManager.inCall && !lockScreenManager.isCalling()) {
                            vpnFirewallManager.startVpnService(this, mobile_on);
                        } else {
                            EventVpnFirewall e = new EventVpnFirewall();
                            e.mode = 2;
                            StickyEventMessage.postRemoteAndLoal(e, true);
                        }
                    } else {
                        EventVpnFirewall e = new EventVpnFirewall();
                        e.mode = 2;
                        StickyEventMessage.postRemoteAndLoal(e, true);
                    }
                }
            }
            break;
            // Posted by the tools-bar timer every two seconds while the screen is on.
            case 7: //refreshdata();
                refreshToolsBarData();
                refreshRealTimeProtect();
                break;
        }
        return false;
    }
}
