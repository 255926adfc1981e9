/*
 * Builds a per-day list of traffic per app, replaces runs from a Saturday offset to a Sunday
 * offset with one week summary, and loads an older span once through a footer button. onCreate
 * reads the SIM state, install time, data-limit setting and blocked package list. When the SIM is
 * usable, it picks the first day offsets and calls getReportList. That method reads one map per
 * offset on a worker thread; handleReportData turns each map into a dated DailyTrafficBean, and
 * the main-thread handler appends the beans to reportItems, the adapter's list. The size of
 * reportItems is where the next load's offsets begin.
 */
package com.fentedex.netmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import de.greenrobot.event.EventBus;
import com.fentedex.netmaster.adapter.TrafficReportAdapter;
import com.fentedex.netmaster.beans.DailyTrafficBean;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.eventbus.message.TotalDataFlowSetEvent;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.RefreshTimeHelper;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUsageReportActivity extends BaseActivity implements
        OnClickListener {
    private ListView reportListView;
    private LocaleUtils flowStats;
    private SettingManager settingManager;
    /**
     * Running sum for the day that handleReportData is building; it is reset at the start of each
     * day.
     */
    private long dayTotal = 0;
    /**
     * Day count since installTime; day offsets above it are never requested.
     */
    private int installDays = 0;
    /**
     * Data-limit setting, -1 when none is stored; it is passed to the adapter and re-read after
     * request 1 returns.
     */
    private long totalDataFlow = 0;
    private long installTime;
    private ActionBar actionBar;
    private TrafficReportAdapter reportAdapter;
    private RelativeLayout noSimLayout;
    private View loadingLayout;
    /**
     * Day offsets for the next getReportList call, rebuilt by prepareDays and prepareMoreDays.
     */
    private List<Integer> pendingDays = new ArrayList<Integer>();
    /**
     * Backing list of reportAdapter, grown only by the handler; its size is also the first offset
     * of the next load.
     */
    private List<DailyTrafficBean> reportItems = new ArrayList<DailyTrafficBean>();
    /**
     * The same list object is handed to the adapter, so onActivityResult updates it in place.
     */
    private List<String> blockedPkgs;
    private boolean simNormal, enableNMVPN, supportNMVPN;
    public View footerView;
    private View animView, moreButton;
    /**
     * Beans of the batch that handleReportData is building; it is cleared at the start of each
     * batch and sent to the handler as the message object.
     */
    List<DailyTrafficBean> reportDays = new ArrayList<DailyTrafficBean>();
    /**
     * True until the first non-null report arrives; it selects first-load handling in
     * getReportList and the handler.
     */
    private boolean firstLoad = true;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage_report);
        StatusBarUtils.translucentStatusBar(this);
        prefs=getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        settingManager = SettingManager.getSettingInstance(this);
        RefreshTimeHelper.initRefreshTime(prefs);
        initLanguage();
        initAdapter();
        initListeners();
        // Without a usable SIM nothing is loaded, and the no-SIM layout replaces the loading view.
        if (simNormal) {
            reportAdapter.initAd();
            // prepareDays must fill pendingDays before getReportList reads it.
            prepareDays();
            getReportList(pendingDays);
        } else {
            loadingLayout.setVisibility(View.GONE);
            noSimLayout.setVisibility(View.VISIBLE);
        }
        ActivityLauncher.showSplash(getIntent(), this);
    }

    private void initLanguage() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        loadingLayout = findViewById(R.id.loading_layout);
        reportListView = (ListView) findViewById(R.id.listview_report);
        noSimLayout = (RelativeLayout) findViewById(R.id.tl_no_sim);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.item_data_usage_report_footer,
                null);
        // The footer holds the more button. prepareDays removes it when there are no earlier days,
        // and the handler removes it after the extra load.
        reportListView.addFooterView(footerView);
        moreButton = footerView.findViewById(R.id.btn_report_more);
        animView = findViewById(R.id.view_anim);
    }

    private void initAdapter() {
        simNormal = NetworkUtils.isSimNormal(this);
        enableNMVPN = FirewallPolicyManager.getInstance(this).isEnableNMVPN();
        supportNMVPN = FirewallPolicyManager.getInstance(this).isSuppertNMVPN();
        totalDataFlow = -1;
        if (settingManager != null) {
            totalDataFlow = settingManager.getLong("total_data_flow", -1);
        }
        // Defaults to now when no install time is stored. When SmartLockUtils.isUseNetworkStats()
        // holds, it is replaced by DateUtils.getTimesMonthFirstDay of that value before
        // installDays is computed.
        installTime = SettingManager.getSettingInstance(DataUsageReportActivity.this).getLong("inStall_time", System.currentTimeMillis());
        if(SmartLockUtils.isUseNetworkStats()){
            installTime = DateUtils.getTimesMonthFirstDay(installTime);
        }
        installDays = DateUtils.getDistanceInstallTime(installTime);
        LocaleUtils.init(this);
        flowStats = LocaleUtils.get();
        blockedPkgs = FirewallPolicyManager.getInstance(this)
                .getBlockedPkgList();
        reportAdapter = new TrafficReportAdapter(this, reportItems,
                blockedPkgs, totalDataFlow);
        reportListView.setAdapter(reportAdapter);
    }

    private void initListeners() {
        registerEvent(false);
        moreButton.setOnClickListener(this);
        actionBar.setOnBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public boolean isSimNormal() {
        return simNormal;
    }

    public boolean isEnableNMVPN() {
        return enableNMVPN;
    }

    public boolean isSupportNMVPN() {
        return supportNMVPN;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 当前卡状态
        simNormal = NetworkUtils.isSimNormal(this);
        // The adapter's ad is refreshed on every resume.
        reportAdapter.refreshAD();
    }

    @Override
    public void onBackPressed() {
        if (isEnterToolsbar()) {
            ActivityLauncher.toMain(this, 0);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the NMVPN is enabled, a firewall data update event is posted before the event
        // registration is dropped.
        if (isEnableNMVPN()) {
            StickyEventMessage.postRemote(new EventFirewallUpdataData(
                    2,null,-1,true),false);
        }
        unregisterEvent();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_report_more:
                // The spinner replaces the button at once; getReportList runs only when
                // prepareMoreDays produced offsets.
                showFooterLoading();
                prepareMoreDays();
                if (pendingDays.size() > 0) {
                    getReportList(pendingDays);
                    FlurryAgent.logEvent("流量报表-点击More");
                }
                break;
        }
    }

    private void showFooterLoading() {
        animView.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);
        Animation operatingAnim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.rotate_refresh);
        animView.startAnimation(operatingAnim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        // Request 1 re-reads the data limit, announces a newly set limit on EventBus and pushes
        // the value to the adapter.
        if (requestCode == 1) {
                totalDataFlow = -1;
            if (settingManager != null) {
                    totalDataFlow = settingManager.getLong("total_data_flow", -1);
                    if (totalDataFlow != -1) {
                        EventBus.getDefault().post(new TotalDataFlowSetEvent());
                    }
                }
                reportAdapter.setToatalDataFlow(totalDataFlow);
                reportAdapter.notifyDataSetChanged();
            } else if (requestCode == 0) {
                try {
                List<String> pkgs = (List<String>) data.getExtras().getSerializable("blockList");
                    if (pkgs != null && pkgs.size() != blockedPkgs.size()) {
                        blockedPkgs.clear();
                        blockedPkgs.addAll(pkgs);
                    reportAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    /**
     * The worker reads one map per requested offset. On the first result it also logs the total of
     * reportItems' second entry when that entry is a single day, at most once per day of year as
     * stored in prefs.
     */
    public void getReportList(final List<Integer> days) {
        // 获取流量报表，耗时操作，in thread
        new Thread(new Runnable() {

            public void run() {
                List<Map<String, Long>> dataFlows = TrafficManager.getInstance(
                        DataUsageReportActivity.this).getReportHis(days);
                if (null != dataFlows) {

                    if (firstLoad) {
                        firstLoad = false;
                        // handleReportData runs on this worker thread; only its final message
                        // touches views.
                        handleReportData(dataFlows, true);
                        if (reportItems.size() > 1) {
                            if (!reportItems.get(1).isWeekdata()) {
                                int today =  Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                int prefDay = prefs.getInt("push_todayusage_day", 1);
                                if (today != prefDay) {
                                    long value =  reportItems.get(1).getTotalMoblie();
                                    logTodayFlow(value);
                                    prefs.edit().putInt("push_todayusage_day", today).commit();
                }
            }
            }
                    } else {
                        handleReportData(dataFlows, false);
                    }
                }

            }
        }).start();
    }

    /**
     * Offsets for the first load. On a Saturday these are every offset from 0 to 6 not above
     * installDays (for example 0 to 3 when installDays is 3); otherwise just 0. With no install
     * days there is nothing older to load, so the footer is removed.
     */
    private void prepareDays() {

        if (installDays > 0) {
            if (DateUtils.isSaturday()) {
                for (int i = 0; i < 7; i++) {
                    if (i <= installDays) {
                        pendingDays.add(i);
                    }
                }
            } else {
                pendingDays.add(0);
            }
        } else {
            pendingDays.add(0);
            reportListView.removeFooterView(footerView);
        }

    }

    /**
     * The next offsets run from reportItems.size() up to 32 - size - 1, capped by installDays;
     * with 1 item and 40 install days that is 1 to 30. With no items, pendingDays is left as it
     * was.
     */
    private void prepareMoreDays() {
        int frontDays = 32;
        int newDate = frontDays - reportItems.size();
        if (reportItems.size() > 0) {
            pendingDays.clear();
            for (int i = reportItems.size(); i < newDate; i++) {
                if (i <= installDays) {
                    pendingDays.add(i);
                }
            }
        }

    }

    /**
     * Sums every map value into the week total and turns each entry into a ranked app row.
     * weekDate numbers the daily totals from startDays up (7 totals from 0 give 0 to 6), and the
     * label spans offsets startDays+size-1 down to startDays.
     */
    private DailyTrafficBean buildWeekReport(Map<String, Long> trafficMap,
                                             List<Long> allTotal, int startDays) {
        DailyTrafficBean data = new DailyTrafficBean();
        List<TrafficRankInfo> appInfos = new ArrayList<TrafficRankInfo>();

        List<Long> weekData = new ArrayList<Long>();
        List<Integer> weekDate = new ArrayList<Integer>();
        long totalValue = 0;

        for (Map.Entry<String, Long> entry : trafficMap.entrySet()) {
            TrafficRankInfo bean = new TrafficRankInfo(entry.getKey());
            totalValue = totalValue + entry.getValue();
            bean.count = entry.getValue();
            appInfos.add(bean);
        }

        int dateIndex = startDays;
        for (int i = 0; i < allTotal.size(); i++) {
            weekData.add(allTotal.get(i));
            weekDate.add(dateIndex);
            dateIndex++;
        }


        data.setDate(DateUtils.getTimeBucket(DateUtils.getCalculateTimeInMillis(allTotal.size()+startDays-1),
                DateUtils.getCalculateTimeInMillis(startDays), flowStats.getCurrentLocale()));
        data.setTotalMoblie(totalValue);
        List<TrafficRankInfo> removedList = TrafficRankInfo
                .createOsAAndRemoveList(DataUsageReportActivity.this);
        TrafficRankInfo.fillAppInfo2(appInfos, removedList, DataUsageReportActivity.this);
        Collections.sort(appInfos, TrafficRankInfo.countComparator);
        data.setList(appInfos);
        data.setWeekdata(true);
        data.setWeekDataList(weekData);
        data.setWeekDate(weekDate);
        return data;
    }

    /**
     * Walks the maps in order, giving each the offset lastSize, counted on from the items already
     * shown. A Saturday offset starts collecting a week into weekReport and usageFlows, and
     * weekNum records its first offset.
     */
    private void handleReportData(List<Map<String, Long>> dataFlows,
                                  boolean isFirst) {
        int lastSize = reportItems.size();
        boolean dataFlag = false;
        Map<String, Long> weekReport = new HashMap<String, Long>();
        reportDays.clear();
        List<Long> usageFlows = new ArrayList<Long>();
        int weekNum = 0;
        for (Map<String, Long> map : dataFlows) {
            if (!dataFlag && DateUtils.isSaturday(DateUtils.getCalculateTimeInMillis(lastSize))) {
                dataFlag = true;
                weekReport.clear();
                usageFlows.clear();
                weekNum = lastSize;
            }
            dayTotal = 0;
            DailyTrafficBean dailyBean = new DailyTrafficBean();
            List<TrafficRankInfo> appRanks = new ArrayList<TrafficRankInfo>();
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                // Only positive values count, both toward the week sums and toward the day's rows.
                if (entry.getValue() > 0) {
                    if (weekReport != null) {
                        if (weekReport.containsKey(entry.getKey())) {
                            weekReport.put(entry.getKey(), weekReport.get(entry.getKey()) + entry.getValue());
                        } else {
                            weekReport.put(entry.getKey(), entry.getValue());
                        }
                    }


                    TrafficRankInfo appRank = new TrafficRankInfo(entry.getKey());
                    appRank.count = entry.getValue();
                    dayTotal += entry.getValue();
                    appRanks.add(appRank);
                }
            }
            usageFlows.add(dayTotal);
            List<TrafficRankInfo> removedList = TrafficRankInfo
                    .createOsAAndRemoveList(DataUsageReportActivity.this);
            TrafficRankInfo.fillAppInfo2(appRanks, removedList, this);
            Collections.sort(appRanks,
                    TrafficRankInfo.countComparator);
            // lastSize moves on here, so lastSize - 1 below is this map's offset.
            String showDate = DateUtils.getCalculateTime(lastSize++, "yyyy/MM/dd E", flowStats.getCurrentLocale());
            dailyBean.setDate(showDate);
            dailyBean.setTotalMoblie(dayTotal);
            dailyBean.setList(appRanks);
            reportDays.add(dailyBean);
            int disDays =DateUtils.diffDays( DateUtils.getCalculateTimeInMillis((lastSize -1)), installTime);
            // A week closes on a Sunday or on the install day (diffDays 0), once it holds at least
            // two days. Its first day's bean, at reportDays.size() - usageFlows.size(), is
            // replaced by the week bean. For example, when offset 0 is a Saturday and offset 6 a
            // Sunday, a first load of 0 to 6 closes at 6 and puts the week bean at index 0,
            // leaving the six single days after it.
            if (dataFlag &&(disDays ==0|| DateUtils.isSunday(DateUtils.getCalculateTimeInMillis((lastSize -1))))&&usageFlows.size()>1) {
                dataFlag = false;
                DailyTrafficBean weekBean = buildWeekReport(weekReport,
                        usageFlows, weekNum);
                int index = reportDays.size() - usageFlows.size();
                reportDays.remove(index);
                reportDays.add(index, weekBean);
            }

        }

        // The batch goes to the main thread with is_first, which decides how the handler adds it.
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putBoolean("is_first", isFirst);
        msg.setData(data);
        msg.obj = reportDays;
        msg.what = 0;
        handler.sendMessage(msg);
    }


    private void logTodayFlow(long todayFlow) {

        Map<String, String > flowMap = new HashMap<String, String>();
        String flowString = "<5M";
        // Buckets today's total for the analytics event using 1024-based megabytes. For example,
        // 30*1024*1024 is not under 20M but is under 50M, so it logs 20M-50M. The gigabyte cuts
        // are 1024*1024*1000 and 2048*1024*1000.
        if (todayFlow < 5 * 1024 * 1024l) {
            flowString = "<5M";
        }else if (todayFlow < 20*1024*1024l){
            flowString = "5M-20M";
        }else if (todayFlow < 50*1024*1024l){
            flowString = "20M-50M";
        }else if (todayFlow < 100*1024*1024l){
            flowString = "50M-100M";
        }else if (todayFlow < 300*1024*1024l){
            flowString = "100-300M";
        }else if (todayFlow < 600*1024*1024l){
            flowString = "300-600M";
        }else if (todayFlow < 1024*1024*1000l){
            flowString = "600M-1G";
        }else if (todayFlow < 2048*1024*1000l){
            flowString = "1G-2G";
        }else {
            flowString = ">2G";
        }
        flowMap.put("today flow value", flowString);
        FlurryAgent.logEvent("今日流量", flowMap);

    }

    /**
     * Runs on the main thread. A first batch adds only its first bean, which is the week bean in
     * the Saturday case above. Later batches also remove the footer, so the more button works
     * once, and they add every bean. Each message resets the refresh time.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    List<DailyTrafficBean> reportBeans = (List<DailyTrafficBean>) msg.obj;
                    if (reportBeans != null && reportBeans.size() > 0) {
                        boolean isFirst = msg.getData().getBoolean("is_first");
                        if (!isFirst) {
                            if (reportListView.getFooterViewsCount() > 0 && footerView != null) {
                                reportListView.removeFooterView(footerView);
                            }
                            reportItems.addAll(reportBeans);
                        } else {
                            reportItems.add(reportBeans.get(0));
                        }
                    }
                    reportAdapter.notifyDataSetChanged();
                    loadingLayout.setVisibility(View.GONE);
                    break;
            }
            RefreshTimeHelper.initRefreshTime(prefs);
        }
    };

}
