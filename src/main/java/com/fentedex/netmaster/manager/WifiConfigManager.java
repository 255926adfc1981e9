/*
 * Keeps a content-provider table of per-access-point Wi-Fi rows in step with what the device sees.
 * Each public update method posts work to one background HandlerThread, which finds the network in
 * the current scan list, looks up stored rows by SSID, and then either inserts a new row built by
 * fillDefaultValues or updates every matching row by its stored rssid. insertWifiConfig and
 * updateWifiConfig are the only code here that writes to the provider, and both use the same URI.
 * Separately, the instance listens on the default EventBus: when a connection reaches CONNECTED,
 * it stamps the matching row and posts a TrafficReportEvent carrying that row's saved speed and
 * safety result. getInstance must run before any update call, and onDestroy stops the thread and
 * clears the singleton.
 */
package com.fentedex.netmaster.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.fentedex.netmaster.dao.WifiConfigurationBeanDao;
import com.fentedex.netmaster.dao.WhereBuilder;
import com.fentedex.netmaster.dao.WifiDao;
import com.fentedex.netmaster.domain.CoreContentProvider;
import com.fentedex.netmaster.domain.WifiRecord;
import com.fentedex.netmaster.eventbus.message.EventConnectivityChanged;
import com.fentedex.netmaster.eventbus.message.TrafficReportEvent;
import com.fentedex.netmaster.utils.CryptoUtils;

import java.util.List;

import de.greenrobot.event.EventBus;

public class WifiConfigManager {
    /**
     * Single shared instance, set by getInstance and cleared by onDestroy, so the next getInstance
     * call builds and initializes a new one.
     */
    private static WifiConfigManager instance;
    /**
     * Bound to the looper of the thread started in init; every update runnable runs there one at a
     * time in post order, which keeps scan and database work off the caller's thread.
     */
    private Handler  handler;
    /**
     * Context from the first getInstance call; contexts passed to later calls are ignored while
     * this instance lives.
     */
    private Context  context;
    /**
     * Coordinates copied into each new row by fillDefaultValues; they start at 0.0 and are written
     * as they stand.
     */
    private double   latitude   = 0.0D;
    private double   longitude  = 0.0D;


    private WifiConfigManager() {
    }

    /**
     * Creates the instance lazily and runs init once, so EventBus registration and thread start
     * happen only on first use.
     */
    public static WifiConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiConfigManager();
            instance.init(context);
        }

        return instance;
    }

    private void init(Context context) {
        this.context = context;
        // The isRegistered guard stops the same object from being registered twice, which EventBus
        // treats as an error.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The thread is started before the Handler is built because a Handler needs a prepared
        // Looper; HandlerThread.getLooper waits until that Looper exists.
        HandlerThread ht = new HandlerThread("WifiConfigManager");
        ht.start();
        handler = new Handler(ht.getLooper());
        resetState();
    }

    private void resetState() {
    }


    public void onDestroy() {
        // Pending update runnables are discarded first, so anything posted but not yet run is
        // lost; quitting the Looper then ends the thread. Callers must go through getInstance
        // again rather than keep the old reference.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        EventBus.getDefault().unregister(this);
        instance = null;
    }


    private String getBandName(ScanResult scanResult) {
        if (scanResult != null) {
            // Integer division buckets the frequency in MHz: 2412/2000 = 1 gives "2.4GHZ", and
            // 5180/2000 = 2 gives "5.0GHZ". Any value of 4000 MHz or more counts as 5 GHz, and a
            // null scan result yields "0HZ".
            int bandnum = scanResult.frequency / 2000;
            if (bandnum > 1) {
                return "5.0GHZ";
            } else {
                return "2.4GHZ";
            }
        }
        return "0HZ";
    }

    /**
     * Any exception from the provider is caught and dropped, so callers get no signal when an
     * insert does not happen.
     */
    private void insertWifiConfig(ContentResolver contentResolver, ContentValues contentValues) {
        try {
            contentResolver.insert(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), contentValues);
        } catch (Exception e) {
        }
    }

    /**
     * Saves an encrypted password for the access point with this BSSID; nothing is written if that
     * BSSID is absent from the current scan list.
     */
    public void updatePassword(final String bssid, final String password) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WifiAdmin mWifiAdmin = new WifiAdmin(context);
                List<ScanResult> mScanResultsTemp = mWifiAdmin.getWifiList();
                ScanResult scanResult = null;
                // Exact, case-sensitive BSSID match against the latest scan results; the first hit
                // wins.
                for (ScanResult s : mScanResultsTemp) {
                    if (s.BSSID.equals(bssid)) {
                        scanResult = s;
                        break;
                    }
                }
                if (scanResult != null) {
                    WhereBuilder queryBuilder = new WhereBuilder();
                    // Rows are looked up by SSID rather than BSSID, so every stored access point
                    // sharing the network name gets the same password.
                    queryBuilder.add(WifiConfigurationBeanDao.Properties.ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiDao.queryWifiConfigurationBean(context, queryBuilder);
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    if (records.size() == 0) {
                        fillDefaultValues(contentValues, scanResult);
                        // Must come after fillDefaultValues, which stores an empty password;
                        // putting the value afterwards replaces that default.
                        contentValues.put(WifiConfigurationBeanDao.Properties.password.columnName, CryptoUtils.encrypt(password));
                        insertWifiConfig(contentResolver, contentValues);
                    } else {
                        for (WifiRecord record : records) {
                            // lastConnectTime is kept in seconds (millis / 1000), unlike the
                            // millisecond timestamps used for speed, the safety test and
                            // lastDayConnectTime.
                            contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectTime.columnName, System.currentTimeMillis() / 1000);
                            // The same uploadflag value that fillDefaultValues gives new rows is
                            // set on every change.
                            contentValues.put(WifiConfigurationBeanDao.Properties.uploadflag.columnName, 1);
                            contentValues.put(WifiConfigurationBeanDao.Properties.password.columnName, CryptoUtils.encrypt(password));
                            String rssid = record.getRSSID();
                            // Each matching row is updated by its own rssid; one ContentValues is
                            // reused because its contents are the same for every row in this loop.
                            updateWifiConfig(rssid, contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a complete row for an access point that has no stored record. It sets identity from
     * the scan result, connectTimes 1, the band from getBandName, zeroed test and speed fields, an
     * empty password, the current time in two units and the stored coordinates. Callers put their
     * own field after this call to override the matching default.
     */
    private void fillDefaultValues(ContentValues contentValues, ScanResult scanResult) {
        resetState();
        contentValues.put(WifiConfigurationBeanDao.Properties.rssid.columnName, scanResult.BSSID);
        contentValues.put(WifiConfigurationBeanDao.Properties.ssid.columnName, scanResult.SSID);
        contentValues.put(WifiConfigurationBeanDao.Properties.connectTimes.columnName, 1);
        contentValues.put(WifiConfigurationBeanDao.Properties.frequency.columnName, getBandName(scanResult));
        contentValues.put(WifiConfigurationBeanDao.Properties.safeTestTime.columnName, 0L);
        contentValues.put(WifiConfigurationBeanDao.Properties.safeTestResult.columnName, 0);
        contentValues.put(WifiConfigurationBeanDao.Properties.historySpeed.columnName, 0L);
        contentValues.put(WifiConfigurationBeanDao.Properties.historySpeedTime.columnName, 0L);
        contentValues.put(WifiConfigurationBeanDao.Properties.isCommonWifi.columnName, false);
        contentValues.put(WifiConfigurationBeanDao.Properties.lastDayConnectTime.columnName, System.currentTimeMillis());
        contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectTime.columnName, System.currentTimeMillis()/1000);
        contentValues.put(WifiConfigurationBeanDao.Properties.password.columnName, "");
        contentValues.put(WifiConfigurationBeanDao.Properties.uploadflag.columnName, 1);
        contentValues.put(WifiConfigurationBeanDao.Properties.latitude.columnName, latitude);
        contentValues.put(WifiConfigurationBeanDao.Properties.longitude.columnName, longitude);
        // The capability string decides the mode: "[WPA2-PSK-CCMP][ESS]" contains "WPA" and stores
        // 2, while "[ESS]" has neither WEP nor WPA and stores 1.
        if (!(scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA"))) {
            contentValues.put(WifiConfigurationBeanDao.Properties.lastEncryptionMode.columnName, 1);
        } else contentValues.put(WifiConfigurationBeanDao.Properties.lastEncryptionMode.columnName, 2);
        contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectState.columnName, 0);

    }

    /**
     * Updates all rows whose rssid equals the given value; build() is called so that getSelection
     * and getSelectionArgs reflect the added condition. Exceptions are dropped here as in
     * insertWifiConfig.
     */
    private void updateWifiConfig(String rssid, ContentResolver contentResolver, ContentValues contentValues) {
        try {
            WhereBuilder queryBuilder = new WhereBuilder();
            queryBuilder.add(WifiConfigurationBeanDao.Properties.rssid.eq(rssid));
            queryBuilder.build();
            contentResolver.update(CoreContentProvider.getContentUri("WIFI_CONFIGURATION_BEAN"), contentValues, queryBuilder.getSelection(), queryBuilder.getSelectionArgs());
        } catch (Exception e) {
        }
    }

    /**
     * Records a measured speed for the network the device is connected to, found by matching the
     * connection's BSSID in the scan list; if the connected access point is missing from the scan
     * results, nothing is stored.
     */
    public void updateSpeed(final Long speed) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WifiAdmin mWifiAdmin = new WifiAdmin(context);
                // 当前已经连接的WIFI
                WifiInfo connectWifiInfo = mWifiAdmin.getConnectionInfo();
                List<ScanResult> mScanResultsTemp = mWifiAdmin.getWifiList();
                ScanResult scanResult = null;
                for (ScanResult s : mScanResultsTemp) {
                    if (s.BSSID.equals(connectWifiInfo.getBSSID())) {
                        scanResult = s;
                        break;
                    }
                }
                if (scanResult != null) {
                    WhereBuilder queryBuilder = new WhereBuilder();
                    queryBuilder.add(WifiConfigurationBeanDao.Properties.ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiDao.queryWifiConfigurationBean(context, queryBuilder.build());
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    if (records.size() == 0) {
                        fillDefaultValues(contentValues, scanResult);
                        // Overrides the zero historySpeed set by fillDefaultValues, and stamps the
                        // measurement time in milliseconds.
                        contentValues.put(WifiConfigurationBeanDao.Properties.historySpeed.columnName, speed);
                        contentValues.put(WifiConfigurationBeanDao.Properties.historySpeedTime.columnName, System.currentTimeMillis());
                        insertWifiConfig(contentResolver, contentValues);
                    } else {
                        for (WifiRecord record : records) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectTime.columnName, System.currentTimeMillis() / 1000);
                            contentValues.put(WifiConfigurationBeanDao.Properties.uploadflag.columnName, 1);
                            contentValues.put(WifiConfigurationBeanDao.Properties.historySpeed.columnName, speed);
                            contentValues.put(WifiConfigurationBeanDao.Properties.historySpeedTime.columnName, System.currentTimeMillis());
                            String rssid = record.getRSSID();
                            updateWifiConfig(rssid, contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }


    /**
     * Follows the same flow as updateSpeed, but stores a safety test result and its millisecond
     * timestamp for the connected access point.
     */
    public void updateSafe(final int safeTestResult) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WifiAdmin mWifiAdmin = new WifiAdmin(context);
                // 当前已经连接的WIFI
                WifiInfo connectWifiInfo = mWifiAdmin.getConnectionInfo();
                List<ScanResult> mScanResultsTemp = mWifiAdmin.getWifiList();
                ScanResult scanResult = null;
                for (ScanResult s : mScanResultsTemp) {
                    if (s.BSSID.equals(connectWifiInfo.getBSSID())) {
                        scanResult = s;
                        break;
                    }
                }
                if (scanResult != null) {
                    WhereBuilder queryBuilder = new WhereBuilder();
                    queryBuilder.add(WifiConfigurationBeanDao.Properties.ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiDao.queryWifiConfigurationBean(context, queryBuilder.build());
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    if (records.size() == 0) {
                        fillDefaultValues(contentValues, scanResult);
                        // Replaces the zero result and zero test time that fillDefaultValues put
                        // in.
                        contentValues.put(WifiConfigurationBeanDao.Properties.safeTestResult.columnName, safeTestResult);
                        contentValues.put(WifiConfigurationBeanDao.Properties.safeTestTime.columnName, System.currentTimeMillis());
                        insertWifiConfig(contentResolver, contentValues);
                    } else {
                        for (WifiRecord record : records) {
                            contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectTime.columnName, System.currentTimeMillis() / 1000);
                            contentValues.put(WifiConfigurationBeanDao.Properties.uploadflag.columnName, 1);
                            contentValues.put(WifiConfigurationBeanDao.Properties.safeTestResult.columnName, safeTestResult);
                            contentValues.put(WifiConfigurationBeanDao.Properties.safeTestTime.columnName, System.currentTimeMillis());
                            String rssid = record.getRSSID();
                            updateWifiConfig(rssid, contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores a connection state for the network with the given SSID; both the scanned SSID and the
     * argument go through WifiAdmin.removeQuotedString so they are compared in the same form.
     */
    public void updateState(final String ssid, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WifiAdmin mWifiAdmin = new WifiAdmin(context);
                List<ScanResult> mScanResultsTemp = mWifiAdmin.getWifiList();
                ScanResult scanResult = null;
                for (ScanResult s : mScanResultsTemp) {
                    if (WifiAdmin.removeQuotedString(s.SSID).equals(WifiAdmin.removeQuotedString(ssid))) {
                        scanResult = s;
                        break;
                    }
                }
                if (scanResult != null) {
                    WhereBuilder queryBuilder = new WhereBuilder();
                    queryBuilder.add(WifiConfigurationBeanDao.Properties.ssid.eq(scanResult.SSID));
                    List<WifiRecord> records = WifiDao.queryWifiConfigurationBean(context, queryBuilder.build());
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    if (records.size() == 0) {
                        fillDefaultValues(contentValues, scanResult);
                        contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectState.columnName, state);
                        insertWifiConfig(contentResolver, contentValues);
                    } else {
                        // The state is put once before the loop; inside it, a row whose stored
                        // lastConnectState is already 2 is written with 2, so that value is kept
                        // rather than replaced.
                        contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectState.columnName, state);
                        for (WifiRecord record : records) {
                            // The encryption mode is refreshed from the current scan capabilities
                            // on every update, using the same WEP/WPA rule as fillDefaultValues.
                            if (!(scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA"))) {
                                contentValues.put(WifiConfigurationBeanDao.Properties.lastEncryptionMode.columnName, 1);
                            } else contentValues.put(WifiConfigurationBeanDao.Properties.lastEncryptionMode.columnName, 2);
                            if (record.getLastConnectState() == 2)
                                contentValues.put(WifiConfigurationBeanDao.Properties.lastConnectState.columnName, 2);
                            String rssid = record.getRSSID();
                            updateWifiConfig(rssid, contentResolver, contentValues);
                        }
                    }
                }
            }
        });
    }



    /**
     * EventBus delivers EventConnectivityChanged here on the posting thread, not on the background
     * handler; only the CONNECTED state does any work.
     */
    public void onEvent(EventConnectivityChanged eventNetworkStateChanged) {
        // Reads the NetworkInfo extra from the broadcast intent carried by the event.
        NetworkInfo info = (NetworkInfo) eventNetworkStateChanged.intent.getParcelableExtra("networkInfo");
        NetworkInfo.DetailedState detailedState = info.getDetailedState();
        switch (detailedState) {
            case CONNECTED:
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                WhereBuilder queryBuilder = new WhereBuilder();
                // The query adds no conditions, and the match is then made in memory by SSID.
                List<WifiRecord> records = WifiDao.queryWifiConfigurationBean(context, queryBuilder);
                if (wifiInfo != null && wifiInfo.getBSSID() != null) {
                    // Continues only when the connection has a BSSID and
                    // WifiAdmin.convertValidString returns a non-empty SSID; otherwise no row is
                    // touched and no event is posted.
                    String ssid = WifiAdmin.convertValidString(wifiInfo.getSSID());
                    if (!ssid.isEmpty()) {
                        WifiRecord currentRecord = null;
                        for (WifiRecord r : records) {
                            // All double quotes are removed from each stored SSID before
                            // comparing, and the first matching record is used.
                            if (r.getSsid().replace("\"", "").equals(ssid)) {
                                currentRecord = r;
                                break;
                            }
                        }
                        if (currentRecord != null) {
                            currentRecord.setLastDayConnectTime(System.currentTimeMillis());
                            ContentResolver contentResolver = context.getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            // lastDayConnectTime is written in milliseconds to every row with this
                            // record's rssid.
                            contentValues.put(WifiConfigurationBeanDao.Properties.lastDayConnectTime.columnName, System.currentTimeMillis());
                            updateWifiConfig(currentRecord.getRSSID(), contentResolver, contentValues);

                        }
                        // A type 3 event reports the connection. A network with no stored row is
                        // reported with speed 0 and safety result 0, the same values
                        // fillDefaultValues gives new rows.
                        TrafficReportEvent connectedEvent = new TrafficReportEvent();
                        connectedEvent.setType(3);
                        connectedEvent.ssid = ssid;

                        if (currentRecord != null) {
                            connectedEvent.historySpeed = currentRecord.getHistorySpeed();
                            connectedEvent.safeTestResult = currentRecord.getSafeTestResult();
                        } else {
                            connectedEvent.historySpeed = 0L;
                            connectedEvent.safeTestResult = 0;
                        }
                        EventBus.getDefault().post(connectedEvent);
                    }
                }
                break;
            default:
        }
    }
}
