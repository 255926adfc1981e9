/*
 * Shows the device-protection records for one Wi-Fi network, identified by the SSID in the intent
 * or by the current connection, and finishes when neither yields one. On creation it saves newly
 * scanned devices for that SSID, loads the first page of records, clears their unread state, posts
 * a zero-count update and shows an enable prompt if protection is off. Records are paged ten at a
 * time using lastRecordDay as a cursor, with onLoadMore throttled by loadingMore. A native ad
 * banner is configured once and refreshed on every resume.
 */
package com.fentedex.netmaster.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.adapter.SpyProtectAdapter;
import com.fentedex.netmaster.beans.ConnectedDeviceBean;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.SpyProtectListView;
import com.fentedex.netmaster.view.SpyProtectListView.OnLoadListener;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SpyProtectActivity extends BaseActivity implements OnLoadListener {

    private TextView ssidText;

    private SpyProtectListView recordList;
    private SpyProtectAdapter recordAdapter;
    /**
     * Cursor for paging: the record day of the last row shown, passed to the next query; null
     * until a non-empty page has loaded.
     */
    private String lastRecordDay = null;
    /**
     * Set once a query returns nothing; from then on loadNextPage does no more queries until
     * loadFirstPage resets it.
     */
    boolean noMoreRecords = false;
    private Handler handler = new Handler();
    /**
     * Throttle flag for onLoadMore, cleared 300 ms after each load.
     */
    private boolean loadingMore = false;
    private View protectOpenView;
    private NativeAdLoader2 adBanner;
    private String ssid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spy_protect_record);

        StatusBarUtils.translucentStatusBar(SpyProtectActivity.this);

        ssid = getIntent().getStringExtra("ssid");

        if (TextUtils.isEmpty(ssid)) {
            WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

            ssid = DevicesNeoActivity.getDevicesSSID(wifiInfo);

            // Without an SSID there is nothing to show, so the activity returns before any view or
            // data setup.
            if (TextUtils.isEmpty(ssid)) {
                finish();
                return;
            }
        }

        LogUtils.d("DeviceProtect", "onCreate ssid : " + ssid);

        // Binds the views, list and adapter; it must run before initProtectState, which writes
        // into ssidText and recordAdapter.
        initLanguage();
        // prepare data
        saveNewDevices(ssid);

        initProtectState();

        initAds();

        NotificationManager notif = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notif.cancel(8);

        registerEvent(false);
        ActivityLauncher.showSplash(getIntent(), this);
    }

    @Override
    public void onBackPressed() {
        // When opened with from == 1, back opens the devices screen (passing from along) before
        // finishing.
        if (getIntent().getIntExtra("from", -1) == 1) {
            Intent intent = ActivityLauncher.getDevicesIntent(this, 3);
            intent.putExtra("from", 1);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        resumeTime = System.currentTimeMillis();
    }


    @Override
    protected void onResume() {

        super.onResume();

        adBanner.refreshAd();
    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEvent();
    }

    private void initLanguage() {

        protectOpenView = (View) findViewById(R.id.ll_protect_open);
        ssidText = (TextView) findViewById(R.id.tv_ssid);
        recordList = (SpyProtectListView) findViewById(R.id.lv_record);
        recordAdapter = new SpyProtectAdapter(this);
        recordList.setAdapter(recordAdapter);
        recordList.setLoadListener(this);

        View emptyView = (View) findViewById(R.id.ll_empty_view);
        recordList.setEmptyView(emptyView);

        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.setOnBackClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_action).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turning protection on hides the enable prompt straight away, without reloading
                // the list.
                SmartLockUtils.setDeviceProtectStatus(SpyProtectActivity.this, true);
                protectOpenView.setVisibility(View.GONE);
            }
        });
    }

    private void initProtectState() {
        loadFirstPage();
        DeviceDatabase deviceDatabase = DeviceDatabase.getInstance(this);
        // Clears unread records for this SSID and posts a zero-count update, so other screens can
        // drop their unread markers.
        deviceDatabase.clearProtectRecordUnread(ssid);
        StickyEventMessage.postRemoteAndLoal(new EventScanWifiDeviceUpdateNew(0, 0, 0, ssid), true);

        boolean enabled = SmartLockUtils.isDeviceProtectEnabled(this);

        protectOpenView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void saveNewDevices(String ssid) {
        DeviceDatabase deviceDatabase = DeviceDatabase.getInstance(this);
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> newDevices = deviceDatabase.popNewDevices(ssid);

        boolean isWifiScanInited = DevicesNeoActivity.isWifiScanInited(this, ssid);
        deviceDatabase.saveScanNewDevices(this, newDevices, ssid, isWifiScanInited);

    }

    public String getSSID() {
        return ssid;
    }

    private void loadFirstPage() {
        // The SSID is shown with every double quote removed.
        ssidText.setText(ssid.replaceAll("\"", ""));
        // The first cursor is tomorrow's date (now plus 86,400,000 ms) in compactDateFormat, one
        // day past today.
        String currentDate = ConnectedDeviceBean.compactDateFormat.format(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24));
        DeviceDatabase deviceDatabase = DeviceDatabase.getInstance(this);
        List<ConnectedDeviceBean> list = deviceDatabase.queryProtectRecordList(currentDate, 10, ssid);
        recordAdapter.setData(list);
        recordAdapter.notifyDataSetChanged();
        // A null or empty result leaves lastRecordDay as it was.
        if (list != null && list.size() > 0) {
            lastRecordDay = list.get(list.size() - 1).getRecordDay();
        }
        noMoreRecords = false;
    }

    private void loadNextPage() {
        if (!noMoreRecords) {
            DeviceDatabase deviceDatabase = DeviceDatabase.getInstance(this);
            // Continues from the cursor left by the previous page; an empty result ends paging.
            List<ConnectedDeviceBean> list = deviceDatabase.queryProtectRecordList(lastRecordDay, 10, ssid);
            if (list != null && list.size() > 0) {
                recordAdapter.addData(list);
                recordAdapter.notifyDataSetChanged();
                lastRecordDay = list.get(list.size() - 1).getRecordDay();
                noMoreRecords = false;
            } else {
                noMoreRecords = true;
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Calls within 300 ms of a load are dropped; the query itself runs synchronously on the UI
        // thread.
        if (!loadingMore) {
            loadingMore = true;
            loadNextPage();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadingMore = false;
                }
            }, 300);
        }
    }

    /**
     * All loader fields are set before initAd is called; the ad id is taken from the SPOOF_NET
     * entry, and of the callbacks only the Facebook click does anything.
     */
    private void initAds() {

        adBanner = new NativeAdLoader2();
        adBanner.activity = this;
        adBanner.showBigImage = false;

        AdIdConfig.setAdId(adBanner, "SPOOF_NET");

        adBanner.fbAdLayoutId = R.layout.facebook_listview_2lines_ad;

        adBanner.contentAdLayoutId = R.layout.admob_listview_ad_content;
        adBanner.installAdLayoutId = R.layout.admob_listview_ad_install;

        adBanner.rootView = findViewById(android.R.id.content);

        adBanner.setCallback(new NativeAdLoader2.AdEventCallback() {

            @Override
            public void onFbLoaded() {

            }

            @Override
            public void onFbFailed(int errorCode) {

            }

            @Override
            public void onFbClicked() {
                fbAdLog();
            }

            @Override
            public void onAdmobLoaded() {

            }

            @Override
            public void onAdmobFailed(int errorCode) {

            }
        });

        adBanner.initAd();
    }

}
