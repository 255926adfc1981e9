/*
 * Shows a per-app traffic ranking for one day, supplied through the launching intent's extras,
 * together with a native ad, and hands the block list back to the caller on back. onCreate binds
 * the views, reads the extras into the list and adapter, then wires the listeners. After the first
 * resume, onResume removes entries whose package SmartLockUtils.checkPackage no longer finds.
 * Tapping an entry with osType 0 opens a TrafficReportDialog and records its index, so the next
 * resume checks only that entry instead of the whole list. The boost button starts speed boost
 * with request code 100, and its visibility is re-evaluated when that request returns.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.TrafficRankAdapter2;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.dialog.TrafficReportDialog;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataUsageReportDetailActivity extends BaseActivity implements View.OnClickListener {
    private NativeAdLoader2 adManager;
    private Button powerBoostButton;
    private TrafficRankAdapter2 adapter;
    private ActionBar actionBar;
    /**
     * Set when a dialog is opened for an entry; tells the next onResume to check only
     * selectedIndex rather than scanning every entry.
     */
    private boolean awaitingAppReturn = false;
    private ListView detailListView;
    private View loadingLayout;
    /**
     * Keeps pruning from running on the resume that directly follows onCreate; it ends up false
     * after any resume.
     */
    private boolean firstResume = true;
    /**
     * Collects the entries found by removeUninstalledApps before they are removed in one removeAll
     * call; it is kept across passes.
     */
    private List<TrafficRankInfo> removedItems = new ArrayList<>();
    private int selectedIndex;
    /**
     * Replaced in initData by the "trafficInfo" extra, so it is null if that extra is absent; the
     * adapter is built on this same list object.
     */
    private List<TrafficRankInfo> trafficInfoList = new ArrayList<>();
    /**
     * The same list object is given to the adapter and returned to the caller under the same
     * "blockList" key in onBackPressed.
     */
    private List<String> blockList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage_report_detail);
        StatusBarUtils.translucentStatusBar(this);
        initViews();
        initData();
        initListeners();

    }

    private void initViews() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        detailListView = (ListView) findViewById(R.id.listView_detail);
        loadingLayout = findViewById(R.id.loading_layout);
        powerBoostButton = (Button) findViewById(R.id.btn_power_boost);
        // Runs here because the button reference has only just been looked up.
        updateBoostButton();
    }

    private void updateBoostButton() {
        boolean shouldShow = SmartLockUtils.isRecommendBoost(this);
        powerBoostButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Ad setup and extra reading share one try, so any exception, such as a ClassCastException
     * from the unchecked casts, is printed and the rest of the block is skipped.
     */
    private void initData() {
        try {
            initAd();
            trafficInfoList = (List<TrafficRankInfo>)getIntent().getSerializableExtra("trafficInfo");
            blockList = (List<String>)getIntent().getSerializableExtra("blockList");
            String dateStr = getIntent().getStringExtra("date");
            if (dateStr != null) {
                actionBar.setTitle(dateStr);
            }
            // The adapter is created only when both extras are present; otherwise the list view
            // has no adapter and the adapter field stays null.
            if (trafficInfoList != null && blockList != null) {
                adapter = new TrafficRankAdapter2(this, 0, DateUtils.isSaturday(), trafficInfoList, blockList);
                detailListView.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the loading view is hidden even when loading failed.
        loadingLayout.setVisibility(View.GONE);
    }

    private void initListeners() {
        powerBoostButton.setOnClickListener(this);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only osType 0 entries react to a tap; the position is used directly as an index
                // into trafficInfoList, which the adapter also displays.
                if (trafficInfoList.get(position).osType == 0) {
                    new TrafficReportDialog(DataUsageReportDetailActivity.this, !DateUtils.isSaturday(), trafficInfoList.get(position)).show();
                    // With these two values set, the next onResume runs
                    // removeSelectedIfUninstalled for just this position.
                    selectedIndex = position;
                    awaitingAppReturn = true;
                }

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, including the first, so initAd must already have run in
        // onCreate.
        adManager.refreshAd();

        // on returning to the screen, drop entries whose apps are no longer installed
        if (!firstResume) {
            if (!awaitingAppReturn) {
                removeUninstalledApps();
            } else {
                removeSelectedIfUninstalled();
            }
        }

        firstResume = true;
        // From now on every resume takes the pruning branch above.
        firstResume = false;
    }


    @Override
    public void onBackPressed() {
        // The result is set only when the list was loaded; otherwise the caller gets the default
        // result with no data.
        if (trafficInfoList != null) {
            Intent intent = new Intent();
            intent.putExtra("blockList", (Serializable) blockList);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_power_boost:
                // Request code 100 is the one onActivityResult watches to refresh the boost
                // button.
                ActivityLauncher.toSpeedBoost(this, 100);
                FlurryAgent.logEvent("流量报表--日报详情页进入powerboost");
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 100, whatever its result code, re-checks whether boost is still
        // recommended.
        if (requestCode == 100) {
            updateBoostButton();
        }
    }


    /**
     * Configures the loader with the "DATA_USAGE" ad id, list-style ad layouts and the activity's
     * content root, then starts loading; all four callbacks do nothing.
     */
    private void initAd() {
        adManager = new NativeAdLoader2();
        adManager.activity = this;
        adManager.showBigImage = false;
        AdIdConfig.setAdId(adManager, "DATA_USAGE");
        adManager.fbAdLayoutId = R.layout.facebook_listview_2lines_ad;
        adManager.contentAdLayoutId = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutId = R.layout.admob_listview_ad_install;
        adManager.rootView = findViewById(android.R.id.content);
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {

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


    /**
     * The bounds check covers a list that changed since the tap. Example: with 5 entries and
     * selectedIndex 3, if that package is gone the entry is removed and the former entry 4 moves
     * to index 3. The flag is cleared on every path, so later resumes scan the whole list again.
     */
    private void removeSelectedIfUninstalled() {
        if (trafficInfoList != null && trafficInfoList.size() != 0
                && selectedIndex >= 0 && selectedIndex < trafficInfoList.size()) {

            TrafficRankInfo trafficInfo = trafficInfoList.get(selectedIndex);

            if (trafficInfo != null && trafficInfo.osType == 0) {
                if (!SmartLockUtils.checkPackage(trafficInfo.getPname(), this)) {
                    if (adapter != null) {
                        trafficInfoList.remove(selectedIndex);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        awaitingAppReturn = false;
    }

    /**
     * Removal happens after the loop through removeAll, because removing inside the for-each would
     * throw ConcurrentModificationException; any exception here is swallowed silently.
     */
    private void removeUninstalledApps() {
        try {
            if (trafficInfoList != null) {
                for (TrafficRankInfo trafficInfo : trafficInfoList) {
                    if (trafficInfo.osType == 0) {
                        if (!SmartLockUtils.checkPackage(trafficInfo.getPname(), this)) {
                            removedItems.add(trafficInfo);
                        }
                    }
                }
                if (trafficInfoList.removeAll(removedItems)) {
                    // The adapter is refreshed only when removeAll actually changed the list.
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }


}
