/*
 * Shows this month's traffic rankings per app in one or two pages of a pager: two pages
 * (mobile-data ranking, then total ranking) when FileSizeUtils.isSupport() and the SIM check pass,
 * otherwise a single total page. onCreate picks dataMode, which sizes every per-page array built
 * in initLanguage. initData then starts a loader thread that fills rankInfos and monthData from
 * TrafficManager and posts messages to the main-thread handler. The handler sorts rankInfos into
 * each page's list, draws each header's month curve, or swaps the pages for a no-data text.
 * rankInfos is the lock shared by that thread, the handler and the pruning of uninstalled apps in
 * onResume.
 */
package com.fentedex.netmaster.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.adapter.TrafficRankAdapter;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.manager.RefreshTimeHelper;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.CurveChartView;
import com.fentedex.netmaster.view.CustomTextView;
import com.fentedex.netmaster.view.NotScrollViewPager;
import com.fentedex.netmaster.view.VriangleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataUsageActivity extends BaseActivity implements OnClickListener{

    private NotScrollViewPager viewPager;
    private TrafficRankAdapter[] adapters;
    private LinearLayout[] layouts;
    /**
     * Per-page lists bound to the adapters when they are built; the handler refills them with
     * clear and addAll instead of replacing them, so each adapter keeps reading the same list
     * object.
     */
    private List<TrafficRankInfo>[] rankLists;
    private ListView[] listViews;
    private ActionBar actionBar;
    private View loadingLayout;
    private TextView totalTextView;
    private TextView gprsTextView;
    private VriangleView triangleView;
    /**
     * Month report rows as loaded, before they are sorted into pages; also the monitor that the
     * loader thread, the handler and removeUninstalledApps synchronize on.
     */
    private List<TrafficRankInfo> rankInfos = new ArrayList<TrafficRankInfo>();
    /**
     * Collects the rows whose package check fails in removeUninstalledApps; its contents are then
     * removed from rankInfos.
     */
    private List<TrafficRankInfo> blockedInfos = new ArrayList<TrafficRankInfo>();
    private List<View> headerViews = new ArrayList<View>();
    /**
     * Filled as an out-parameter by TrafficManager.getMonthReport on the loader thread, and read
     * by handler message 1.
     */
    private List<List<Long>> monthData = new ArrayList<List<Long>>();
    private SharedPreferences prefs;
    /**
     * Page count: 2 for the mobile and total rankings, 1 for total only; it sizes every per-page
     * array.
     */
    private int dataMode;
    private LinearLayout titleLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage);
        StatusBarUtils.translucentStatusBar(this);
        prefs=getSharedPreferences("com.powerwifi_pref", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING);
        RefreshTimeHelper.initRefreshTime(prefs);
        // Both checks must pass for the mobile-data page. dataMode has to be set here, before
        // initLanguage, because it becomes the length of the page arrays.
        if(FileSizeUtils.isSupport()&&NetworkUtils.isSimNormal(this))
            dataMode = 2;
        else
            dataMode = 1;
        // initLanguage creates the views and adapters that initData and listener use, so these
        // three calls must stay in this order.
        initLanguage();
        initData();
        listener();
    }

    private void initLanguage() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        viewPager = (NotScrollViewPager) findViewById(R.id.viewpager);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        // Each array takes its length from the previous one, so all four always hold dataMode
        // entries and share the page index.
        layouts =new LinearLayout[dataMode];
        listViews = new ListView[layouts.length];
        adapters = new TrafficRankAdapter[listViews.length];
        triangleView = (VriangleView)findViewById(R.id.vriangle_view);
        rankLists = new List[adapters.length];
        for(int i = 0;i<listViews.length;i++){
            final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layouts[i] = new LinearLayout(this);
            layouts[i].setLayoutParams(params);
            layouts[i].setOrientation(LinearLayout.VERTICAL);
            listViews[i] = new ListView(this);
            listViews[i].setLayoutParams(params);
            listViews[i].setDividerHeight(0);
            layouts[i].addView(listViews[i]);
            View headerView = LayoutInflater.from(
                    getApplicationContext()).inflate(
                    R.layout.item_traffic_top_prompt, null);
            // Index i in headerViews lines up with page i only while every inflation returns a
            // view.
            if (null != headerView) {
                headerViews.add(headerView);
                listViews[i].addHeaderView(headerViews.get(i));
            }
            rankLists[i] = new ArrayList<TrafficRankInfo>();
            adapters[i] = new TrafficRankAdapter(this, rankLists[i],true);
            listViews[i].setAdapter(adapters[i]);

        }
        loadingLayout = findViewById(R.id.loading_layout);
        totalTextView = (TextView) findViewById(R.id.total_textView);
        gprsTextView = (TextView) findViewById(R.id.gprs_textView);
        totalTextView.setOnClickListener(this);
        gprsTextView.setOnClickListener(this);

    }

    public void initData(){

        // The loader thread starts before the pager adapter is set. Its results arrive through the
        // main-thread handler, which cannot run until onCreate returns, so the adapters already
        // exist when they are used.
        loadMonthReport();
        loadingLayout.setVisibility(View.VISIBLE);
        if(dataMode!=2)
            titleLayout.setVisibility(View.GONE);
        // Only the first page's adapter is set up for ads, which is why updateAD touches only
        // adapters[0].
        adapters[0].initAd(isEnterSmartLock());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are built once in initLanguage, so this only attaches the cached layout;
                // destroyItem detaches it so that it can be attached again later.
                container.addView(layouts[position]);
                return layouts[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return listViews.length;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        });
    }

    public void listener(){
        actionBar.setOnBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // percent runs from 0 on page 0 to 1 on page 1, for example 0.5 halfway, and
                // drives the indicator.
                float percent = arg0 + arg1;
                triangleView.setState(percent);
                // Label alphas cross-fade with the scroll. On page 0 the gprs label gets 127*2=254
                // and the total label 127; on page 1 it is the reverse; halfway both get
                // (int)(127*1.5)=190.
                gprsTextView.setTextColor(Color.argb((int)(127 * (2 -arg0 - arg1)), 255, 255, 255));
                totalTextView.setTextColor(Color.argb((int)(127 * (1 + arg0 + arg1)), 255, 255, 255));

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }
    /**
     * Created on the main thread, so the loader thread's messages are handled there: 0 sorts
     * rankInfos into the pages, 1 fills the header charts, and 2 shows the empty state.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    synchronized (rankInfos) {
                        if(dataMode==2){
                            // rankInfos is sorted in place twice, so its mobile order must be
                            // copied into rankLists[0] before the total sort below.
                            Collections.sort(rankInfos, TrafficRankInfo.mobileTrafficComparator);
                            //运营商滚动的列表
                            rankLists[0].clear();
                            rankLists[0].addAll(rankInfos);
                            adapters[0].setSortTotal(false);
                            Collections.sort(rankInfos,TrafficRankInfo.totalTrafficComparator);
                            adapters[1].setSortTotal(true);
                            rankLists[1].clear();
                            rankLists[1].addAll(rankInfos);
                        }else{
                            Collections.sort(rankInfos, TrafficRankInfo.totalTrafficComparator);
                            rankLists[0].clear();
                            rankLists[0].addAll(rankInfos);
                            adapters[0].setSortTotal(true);
                        }
                    }
                    // The notify calls sit outside the lock because the adapters read rankLists,
                    // not rankInfos.
                    for (int i = 0;i<listViews.length;i++) {
                        adapters[i].notifyDataSetChanged();
                    }
                    loadingLayout.setVisibility(View.GONE);
                    break;

                case 1:
                    int currentDayOfMonth = DateUtils.getCurrentDayOfMonth();
                    if (monthData != null) {
                        for (int i = 0; i < headerViews.size(); i++) {

                            List<Long> flowDate;
                            // With one header (the total page only) the chart takes monthData
                            // index 1, the same series the second page uses in two-page mode;
                            // otherwise header i takes index i.
                            if(headerViews.size()==1){
                                flowDate = monthData.get(1);
                            }else {
                                flowDate = monthData.get(i);
                            }
                            Collections.reverse(flowDate);
                            // After the reverse, zeros are inserted at the front until there is
                            // one value per day of the month so far. For example, on day 10 with 7
                            // values, 3 zeros make 10.
                            if (flowDate.size() < currentDayOfMonth) {
                                int i2 = currentDayOfMonth - flowDate.size();
                                for (int j = 0; j < i2; j++) {
                                    flowDate.add(0, 0l);
                                }
                            }
                            CurveChartView mCurveChartView = (CurveChartView) headerViews.get(i)
                                    .findViewById(R.id.curve_char);
                            mCurveChartView.setData(flowDate);
                        }

                    }

                    break;

                case 2:
                    // Each page's list is removed and replaced by a centered no-data text that
                    // fills the page.
                    for(int i = 0;i<layouts.length;i++){
                        LayoutParams mLayoutParams = new LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        CustomTextView mTextView = new CustomTextView(DataUsageActivity.this);
                        mTextView.setText(getText(R.string.data_usage_no_data));
                        mTextView.setTextSize(18);
                        mTextView.setTextColor(getResources().getColor(R.color.gray));
                        mTextView.setLayoutParams(mLayoutParams);
                        mTextView.setGravity(Gravity.CENTER);
                        layouts[i].removeAllViews();
                        layouts[i].addView(mTextView);
                    }
                    loadingLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;

            }
        }
    };


    /**
     * Runs on the loader thread. Under the lock it lets fillAppInfo work on rankInfos with the
     * list from createOsAAndRemoveList, then posts 0 and 1 when rows remain, or 2 when none do.
     * Messages sent from one thread are handled in order, so the rankings refresh before the
     * charts.
     */
    private void loadRankData() {
        synchronized (rankInfos) {
            List<TrafficRankInfo> removedList = TrafficRankInfo
                    .createOsAAndRemoveList(this);
            TrafficRankInfo.fillAppInfo(rankInfos, removedList, this);

            if (rankInfos.size() > 0) {
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(2);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAD();
        boolean flag;
        synchronized (rankInfos) {
            flag = rankInfos == null || rankInfos.size() == 0;

        }
        // Pruning runs only once rankings exist; if the loader thread has not filled rankInfos
        // yet, nothing is checked.
        if (!flag) {
            removeUninstalledApps();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When entered from the toolbar or smart lock, the main screen is opened before this one
        // finishes.
        if (isEnterToolsbar() || isEnterSmartLock()) {
            ActivityLauncher.toMain(this, 0);
        }
        finish();
        super.onBackPressed();
    }

    public void updateAD() {

        if(adapters!=null&&adapters[0]!=null){
            adapters[0].refreshAD();
        }
    }


    /**
     * Drops rows with osType 0 whose package SmartLockUtils.checkPackage rejects. removeAll
     * returns true only when something was removed, and only then is message 0 sent to re-sort and
     * refresh the pages. Any exception is printed and swallowed.
     */
    private void removeUninstalledApps() {
        try {
            synchronized (rankInfos) {
                if (rankInfos != null ) {
                    for (TrafficRankInfo rankInfo : rankInfos) {
                        if (rankInfo.osType == 0) {
                            if (!SmartLockUtils.checkPackage(rankInfo.getPname(), this)) {
                                blockedInfos.add(rankInfo);
                            }
                        }
                    }
                    if (rankInfos.removeAll(blockedInfos)) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.total_textView:
                // The total label opens page 1 and the mobile label page 0, matching the page
                // order the handler fills.
                viewPager.setCurrentItem(1);
                break;
            case R.id.gprs_textView:
                viewPager.setCurrentItem(0);
                break;
            default:
                break;
        }

    }


    private void loadMonthReport(){
        // The thread starts only when prefs is set. A null report keeps the previous rankInfos,
        // but loadRankData still runs and posts its messages.
        if(prefs!=null){
            new Thread(new Runnable() {

                @Override
                public void run() {
                    List<TrafficRankInfo> monthReport = TrafficManager.getInstance(DataUsageActivity.this).getMonthReport(monthData);
                    synchronized (rankInfos) {
                        if (monthReport != null) {
                            rankInfos.clear();
                            rankInfos.addAll(monthReport);
                        }
                    }
                    DataUsageActivity.this.loadRankData();
                }
            }).start();

        }
    }

}
