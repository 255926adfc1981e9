/*
 * Lists the devices that DeviceDatabase holds for the Wi-Fi SSID given in the "ssid" extra
 * (queried with the flag false), with a native ad below them. onCreate reads the SSID before
 * initViews because the adapter is constructed with it, fills the adapter from the database, then
 * sets up the ad. onResume refreshes the ad and relies on initAd having run in onCreate. onStart,
 * onStop and onDestroy only call through to super.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.adapter.OfflineDeviceAdapter;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.List;

public class DeviceOfflineActivity extends BaseActivity{

    private ListView offlineListView;
    private OfflineDeviceAdapter offlineAdapter;
    /**
     * Taken as-is from the intent and may be null; the same value goes to the adapter and to the
     * database query.
     */
    private String ssid;
    private NativeAdLoader2 adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_offline);
        StatusBarUtils.translucentStatusBar(this);
        // Must come before initViews, which passes ssid into the adapter constructor.
        ssid = getIntent().getStringExtra("ssid");
        initViews();
        loadOfflineDevices();
        initAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Safe to dereference only because onCreate always ends with initAd.
        adManager.refreshAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews(){

        offlineListView = (ListView) findViewById(R.id.lv_offline);
        offlineAdapter = new OfflineDeviceAdapter(this,ssid);
        offlineListView.setAdapter(offlineAdapter);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Runs the query synchronously on the calling thread, then hands the result to the adapter and
     * redraws it.
     */
    private void loadOfflineDevices() {
        // The false argument selects which stored devices for this SSID are returned.
        List<EventScanWifiDeviceUpdate.DeviceInfo> offlineDeviceList = DeviceDatabase.getInstance(this).queryDeviceInfoList(ssid,false);
        offlineAdapter.setData(offlineDeviceList);
        offlineAdapter.notifyDataSetChanged();
    }

    /**
     * Same loader setup as the other list screens but with the "SPOOF_NET" ad id; only a Facebook
     * ad click does anything, calling the inherited fbAdLog.
     */
    private  void initAd() {
        adManager = new NativeAdLoader2();
        adManager.activity = this;
        adManager.showBigImage = false;
        AdIdConfig.setAdId(adManager, "SPOOF_NET");
        adManager.fbAdLayoutId = R.layout.facebook_listview_2lines_ad;
        adManager.contentAdLayoutId = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutId = R.layout.admob_listview_ad_install;
        adManager.rootView = findViewById(android.R.id.content);
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {

            @Override
            public void onFbClicked() {
                fbAdLog();
            }

            @Override
            public void onFbLoaded() {

            }

            @Override
            public void onFbFailed(int reason) {

            }

            @Override
            public void onAdmobLoaded() {

            }

            @Override
            public void onAdmobFailed(int reason) {

            }
        });
        adManager.initAd();
    }

}
