/*
 * Runs one of three on-screen network checks, or all three in turn, and then hands off to a result
 * page: a five-step security check, a four-step Wi-Fi acceleration run and a DNS-then-HTTP speed
 * test. The "checkTag" extra picks the first view. Each setup method installs its own main-thread
 * Handler in the shared handler field. Background threads and speed-test callbacks post numbered
 * messages to whichever handler is current at that moment. In the combined run (tag 0), security
 * step 5 switches to the acceleration view, acceleration message 5 switches to the speed test, and
 * the speed test's message 2 opens the final page.
 */
package com.fentedex.netmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.ads.NativeAdLoader;
import com.fentedex.netmaster.adapter.SecurityCheckAdapter;
import com.fentedex.netmaster.beans.TestItem;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.manager.AdResultLauncher;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.utils.SpeedDnsChecker;
import com.fentedex.netmaster.utils.SpeedTester;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.CheckIconBackView;
import com.fentedex.netmaster.view.DashboardView;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.ShieldView;
import com.fentedex.netmaster.view.WifiWaveView;

import java.util.ArrayList;
import java.util.List;

/**
 * 综合检测（网络加速，网络测速，安全检测）页面
 */
public class CheckAllActivity extends BaseActivity implements SpeedTester.SpeedTestListener {
    // 为true时按随机间隔控制各检测步骤的耗时（综合检测时为false）
    private boolean useStepDelays = true;
    // 加速检测第一项的开始时间
    private long stepStartTime = 0;
    // 安全检测各步骤的耗时，一共五项
    private List<Long> stepDelays = new ArrayList<Long>();
    // 是否从引导页进入
    private boolean enterGuidePage;
    // 是否使用新的结果页面
    private boolean showNewResultPage;

    /**
     * Native ad loader, created only by initInterstitialAd when showNewResultPage is set. The
     * speed test's last step uses it only in a combined run, and only once the ad has loaded.
     */
    private NativeAdLoader interstitialAd;

    // xml布局文件
    private DashboardView dashboardView;
    private WifiWaveView wifiWaveView;
    private ShieldView shieldView;
    private TextView shieldIconView, infoIconView, speedIconView;
    private TextView safeTextView, improveTextView, speedTextView;
    private CheckIconBackView leftCheckIcon, middleCheckIcon, rightCheckIcon;
    private LinearLayout iconLayout;
    private View iconFillView;
    private View operatorsSsidLayout;
    private TextView operatorsSsidView;
    private FontIconView netIconView;
    private TextView logView;
    private ActionBar actionBar;

    // 检测项的所有步骤
    private List<TestItem> checkItems;
    // 用来装载所有检测项的适配器
    private SecurityCheckAdapter checkItemAdapter;
    /**
     * List that shows checkItems. The security or acceleration setup creates it, whichever runs
     * first. After a security run on the same page, the acceleration setup reuses the list, so
     * both phases share one list and adapter.
     */
    private ListView listView;
    // 用来管理各个检测项目的类
    private WifiAdmin securityChecker;
    // 进入开始检测时，其中间环节需要信息的传递，处理，所使用的类
    private Handler handler;
    /**
     * Application object that supplies, for each network mode, the speed test's HTTP URL and
     * country, and also the DNS domain list.
     */
    private ApplicationEx app2;

    /**
     * Fallback DNS lookup domains. Only the first three are used, and only when the application's
     * domain list has fewer than three entries.
     */
    private String[] testDomains = {"www.amazon.com", "www.yahoo.com", "www.wikipedia.org", "www.google.com",
            "www.facebook.com"};

    private com.androidquery.AQuery pageHelper = null;

    // 重试次数标志
    private int retryCount = 0;

    /**
     * DNS速度数值
     */
    private long dnsSpeed = 0;
    /**
     * 下载速度数值
     */
    private long downloadSpeed = 0;

    /**
     * Thread returned when the HTTP test starts. It is kept so that restartSpeedTest can interrupt
     * a test that is still running before a new DNS and HTTP pass begins.
     */
    private Thread speedThread;
    private Thread secondaryThread;

    /**
     * Binds every view and sets the three check icons to states -1, 0 and 1. It then decides
     * whether the new result page is used: always from the guide page, and otherwise only when the
     * stored setting "show_new_result_page" equals 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().putExtra("checkAll", false);

        app2 = (ApplicationEx) getApplication();

        setContentView(R.layout.activity_check_all);
        StatusBarUtils.translucentStatusBar(this);

        logView = (TextView) findViewById(R.id.logview);
        iconLayout = (LinearLayout) findViewById(R.id.icon_linearLayout);
        pageHelper = new com.androidquery.AQuery(CheckAllActivity.this);

        dashboardView = (DashboardView) findViewById(R.id.dashboardView);
        dashboardView.setMaxSize(200 * 1024 * 1024);

        wifiWaveView = (WifiWaveView) findViewById(R.id.wifiWaveView);

        shieldView = (ShieldView) findViewById(R.id.shieldView);
        shieldIconView = (TextView) findViewById(R.id.shield_icon_view);
        infoIconView = (TextView) findViewById(R.id.infoiconview);
        speedIconView = (TextView) findViewById(R.id.speedIconView);

        safeTextView = (TextView) findViewById(R.id.safe_textview);
        improveTextView = (TextView) findViewById(R.id.improve_textview);
        speedTextView = (TextView) findViewById(R.id.speed_textview);

        leftCheckIcon = (CheckIconBackView) findViewById(R.id.check_background_left);
        middleCheckIcon = (CheckIconBackView) findViewById(R.id.check_background_middle);
        rightCheckIcon = (CheckIconBackView) findViewById(R.id.check_background_right);

        leftCheckIcon.setState(-1);
        middleCheckIcon.setState(0);
        rightCheckIcon.setState(1);

        iconFillView = findViewById(R.id.icon_fill_view);

        operatorsSsidLayout = findViewById(R.id.ll_operators_ssid);
        operatorsSsidView = (TextView) findViewById(R.id.tv_operators_ssid);
        netIconView = (FontIconView) findViewById(R.id.net_icon);

        // Several handler branches read this flag. When it is set, they lead on to another check
        // or to the speed boost page instead of a result page, and onUserLeaveHint finishes the
        // page.
        enterGuidePage = getIntent().getBooleanExtra("enter_guide_page", false);

        if (!enterGuidePage) {
            showNewResultPage = SettingManager.getSettingInstance(CheckAllActivity.this).getInt
                    ("show_new_result_page", 0) == 1;
        } else {
            showNewResultPage = true;
        }

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must run after the views are bound, because every setup method it can call writes to
        // them.
        handleCheckIntent(getIntent());
        // Paired with unregisterEvent in onDestroy.
        registerEvent(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the old one, so later reads of its extras see the new values, and
        // reruns setup on the same views with its own "checkTag".
        setIntent(intent);
        handleCheckIntent(intent);
    }

    /**
     * Turns the visibility flag of the three animated views back on when the page returns. onPause
     * clears the flags before calling the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (dashboardView != null) {
            dashboardView.setVisible(true);
        }
        if (wifiWaveView != null) {
            wifiWaveView.setVisible(true);
        }
        if (shieldView != null) {
            shieldView.setVisible(true);
        }

        // Logs an analytics event each time the page resumes, not only on the first start.
        FlurryAgent.logEvent("\u7efc\u5408\u68c0\u67e5\u9875\u9762");
    }

    @Override
    protected void onPause() {
        if (dashboardView != null) {
            dashboardView.setVisible(false);
        }
        if (wifiWaveView != null) {
            wifiWaveView.setVisible(false);
        }
        if (shieldView != null) {
            shieldView.setVisible(false);
        }
        super.onPause();

    }

    /**
     * Background threads may still post after this point. Every handler installed here returns
     * early once isFinishing() is true.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEvent();
    }

    /**
     * Gives the ad request a name for each of the four known tags. Any other tag, including the -1
     * default for a missing extra, gives "unknown".
     */
    private String getCheckName(int checkTag) {
        String checkName = "unknown";
        switch (checkTag) {
            case 0:
                checkName = "check_all";
                break;
            case 1:
                checkName = "speed_test";
                break;
            case 2:
                checkName = "safty_check";
                break;
            case 3:
                checkName = "signal_enhaunce";
                break;
            default:
                break;
        }
        return checkName;
    }

    /**
     * Sets up the view named by the intent's "checkTag". It also resets useStepDelays first, so a
     * new intent never inherits the previous run's choice. Tag 0 runs the security check without
     * step delays and shows the three progress icons. Tag 2 runs the security check alone, tag 3
     * the Wi-Fi acceleration and tag 1 the speed test. A missing or unknown tag sets up no check.
     */
    private void handleCheckIntent(Intent intent) {
        int tag = intent.getIntExtra("checkTag", -1);

        // Ads are requested for every tag except a speed test (tag 1) that starts while not on
        // Wi-Fi.
        if (tag != 1 || NetworkUtils.isWifi(this)) {
            requestInterstitialAds(getCheckName(tag));
        }

        useStepDelays = true;

        switch (tag) {
            case 0:
                useStepDelays = false;
                iconLayout.setVisibility(View.VISIBLE);
                iconFillView.setVisibility(View.GONE);
                initLanguage();
                break;
            case 2:
                // Records in AppFunctionGuide's shared set that function 2 has been shown.
                AppFunctionGuide.shownFunctions.add(2);
                initLanguage();
                break;
            case 3:
                setupWifiAccelerationView();
                break;
            case 1:
                setupSpeedTestView();
                break;
            default:
                break;
        }
    }

    /**
     * Turns the page into the security check: the shield label is highlighted, only the shield
     * view stays visible, a fresh five-item list is built and the handler that advances it is
     * installed. Each handler case marks the finished item from msg.arg1, marks the next item as
     * testing (finish state 9) and starts that item's CheckStepThread. Items therefore always run
     * in order 0 to 4, one thread at a time.
     */
    private void initLanguage() {
        actionBar.setTitle(R.string.security_test);
        safeTextView.setTextColor(Color.WHITE);
        shieldIconView.setTextColor(Color.WHITE);
        wifiWaveView.setAlpha(0.0f);
        dashboardView.setAlpha(0.0f);
        shieldView.setAlpha(1.0f);
        operatorsSsidLayout.setAlpha(0.0f);
        shieldView.duang();

        listView = (ListView) findViewById(R.id.lstInfo);
        checkItems = new ArrayList<TestItem>();
        checkItemAdapter = new SecurityCheckAdapter(CheckAllActivity.this, checkItems);
        listView.setEnabled(false);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(checkItemAdapter);
        populateCheckItems();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages can still arrive from worker threads after finish() has been called;
                // they are dropped here.
                if (isFinishing()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            // 安全检测第一步:wifi检测。
                            EventConnectionTypeChanged event = de.greenrobot.event.EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
                            // The last sticky connection event decides whether the Wi-Fi steps
                            // apply. Type 268435458 leads to message 7 and a mobile type to
                            // message 6. With no sticky event, or any other type, step 0 counts as
                            // passed and step 1 starts.
                            if (event != null) {
                                if (event.type == 268435458) {
                                    handler.sendEmptyMessage(7);
                                    break;
                                } else if (event.isMobile()) {
                                    handler.sendEmptyMessage(6);
                                    break;
                                }
                            }
                            checkItems.get(0).setIsFinish(1);
                            checkItems.get(0).setIsTesting(false);
                            checkItems.get(1).setIsFinish(9);
                            checkItems.get(1).setIsTesting(true);
                            checkItemAdapter.notifyDataSetChanged();
                            runCheckStep(1);
                            break;
                        case 1:
                            // 安全检测第二步:检测到风险后的跳转方式。
                            checkItems.get(1).setIsFinish(msg.arg1 > 0 ? 1 : 0);
                            // Item 1 shows finished state 1 for results 1 and 2 and state 0 for
                            // result 0, so the list entry only tells zero from non-zero.
                            checkItems.get(1).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            // Results 0 (no encryption) and 1 (WEP) leave early with result page
                            // type 1, which shows the matching warning. Result 2 goes on to the
                            // DNS step. From the guide page every result goes on, so the whole
                            // sequence runs.
                            if (msg.arg1 < 2 && !enterGuidePage) {
                                // updateSafe receives msg.what, which is 1 here, as the stored
                                // security state. The later early exits store 2, 3 and 4, and a
                                // full pass stores 5.
                                WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                openResultPage(false, 1, msg.arg1);
                                break;
                            }
                            checkItems.get(2).setIsFinish(9);
                            checkItems.get(2).setIsTesting(true);
                            checkItemAdapter.notifyDataSetChanged();
                            runCheckStep(2);
                            break;
                        case 2:
                            // 安全检测第三步1:检测到风险时跳转简单，无风险继续检测
                            checkItems.get(2).setIsFinish(msg.arg1);
                            checkItems.get(2).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            // A DNS result of 0 ends the check with result page type 2, unless the
                            // run started from the guide page.
                            if (msg.arg1 == 0 && !enterGuidePage) {
                                WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                openResultPage(false, 2, null);
                                break;
                            }
                            checkItems.get(3).setIsFinish(9);
                            checkItems.get(3).setIsTesting(true);
                            checkItemAdapter.notifyDataSetChanged();
                            runCheckStep(3);
                            break;
                        case 3:
                            // 安全检测第三步2:检测到风险时跳转简单，无风险继续检测
                            checkItems.get(3).setIsFinish(msg.arg1);
                            checkItems.get(3).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            // An ARP result of 0 ends the check with result page type 3, under the
                            // same guide-page exception.
                            if (msg.arg1 == 0 && !enterGuidePage) {
                                WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                openResultPage(false, 3, null);
                                break;
                            }
                            checkItems.get(4).setIsFinish(9);
                            checkItems.get(4).setIsTesting(true);
                            checkItemAdapter.notifyDataSetChanged();
                            runCheckStep(4);
                            break;
                        case 4:
                            // 安全检测第四步:SSL检测
                            checkItems.get(4).setIsFinish(msg.arg1);
                            checkItems.get(4).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 1 && !enterGuidePage) {
                                WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                openResultPage(false, 4, null);
                                break;
                            }
                            // Step 5 sends no message back. Its thread itself either switches to
                            // the acceleration view (combined run) or opens the final security
                            // page.
                            runCheckStep(5);
                            // 更新安全检测状态
                            WifiConfigManager.getInstance(getApplicationContext()).updateSafe(5);
                            break;
                        // Message 6 comes from step 0 when the sticky event reports a mobile
                        // connection. From the guide page the security check gives way to the
                        // speed test; otherwise result page type 6 is shown.
                        case 6:
                            if (enterGuidePage) {
                                setupSpeedTestView();
                            } else {
                                openResultPage(false, 6, null);
                            }
                            break;
                        // Message 7 leads to the speed boost page from the guide page, and
                        // otherwise to result page type 7.
                        case 7:
                            if (enterGuidePage) {
                                openSpeedBoostPage();
                            } else {
                                openResultPage(false, 7, null);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
        };

        // The steps start only when the intent carries a non-zero "start" extra. Otherwise the
        // five items are listed but none runs.
        int from = getIntent().getIntExtra("start", 0);
        if (from != 0) {
            startCheckAllSequence();
        }
    }

    /**
     * Opens the speed boost page flagged as part of the guide flow. It does not finish this page;
     * callers that need that call finish() themselves.
     */
    private void openSpeedBoostPage() {
        Intent intent = ActivityLauncher.getSpeedBoostIntent(CheckAllActivity.this, null, null, -1,
                true);
        intent.putExtra("enter_guide_page", true);
        startActivity(intent);
    }

    /**
     * Marks item 0 as testing and starts step 0. Step 0's thread creates the WifiAdmin that every
     * later step needs.
     */
    private void startCheckAllSequence() {
        checkItems.get(0).setIsFinish(9);
        checkItems.get(0).setIsTesting(true);
        checkItemAdapter.notifyDataSetChanged();
        runCheckStep(0);
    }

    /**
     * The five items are added in step order because handler cases and CheckStepThread steps refer
     * to them by index 0 to 4.
     */
    private void populateCheckItems() {
        TestItem item = new TestItem();
        item.setName(getString(R.string.get_wifi_info));
        checkItems.add(item);

        item = new TestItem();
        item.setName(getString(R.string.check_encryption));
        checkItems.add(item);

        item = new TestItem();
        item.setName(getString(R.string.check_dns));
        checkItems.add(item);

        item = new TestItem();
        item.setName(getString(R.string.check_arp));
        checkItems.add(item);

        item = new TestItem();
        item.setName(getString(R.string.check_ssl));
        checkItems.add(item);

        checkItemAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the security result page with the check type and the optional step result. It
     * forwards the tools-bar and popup-window entry flags, then finishes this page. Step 5 calls
     * it from a worker thread.
     */
    private void openResultPage(boolean isCheckAll, int type, Integer result) {
        Intent intent = ActivityLauncher.getSaveResultCheckSecurityIntent(this, isCheckAll, type,
                getIntent().getBooleanExtra("enter_tools_bar", false), result);
        intent.putExtra("enter_popup_window", isEnterPopupWindow());
        intent.putExtra("enter_popup_window_wifi_connection", isEnterPopupWindowWifiConnection());
        startActivity(intent);
        finish();
    }

    /**
     * Runs one security step off the main thread. It performs the step's check, sleeps for the
     * step's delay and then posts a message with what = step and arg1 = result to the current
     * handler. A result of -1 sends nothing, which ends the chain of steps.
     */
    class CheckStepThread extends Thread {
        private int step = 0;

        public void setnStep(int nStep) {
            step = nStep;
        }

        @Override
        public void run() {
            super.run();
            int r = 1;

            // Steps 1 to 4 need the WifiAdmin made by step 0. If it was never made, the thread
            // ends quietly and the chain stops.
            if (securityChecker == null && step != 0) {
                return;
            }

            switch (step) {
                case 0: {
                    securityChecker = new WifiAdmin(CheckAllActivity.this);
                    // getStepDelay gives -1 when no delay list was drawn, as in the combined run.
                    // Each step then uses its fixed default: 300, 300, 400, 400 and 500 ms for
                    // steps 0 to 4.
                    long delay = getStepDelay(0);
                    delay = delay == -1 ? 300 : delay;
                    SystemClock.sleep(delay);
                    break;
                }
                case 1: {
                    // Encryption type -1 or 0 gives result 0, type 1 gives 1, and type 2 or 3
                    // gives 2. Any other value gives -1, so no message is sent and item 1 stays
                    // marked as testing.
                    switch (securityChecker.getEncryptionType()) {
                        case -1:
                        case 0:
                            r = 0;
                            break;
                        case 1:
                            r = 1;
                            break;
                        case 2:
                        case 3:
                            r = 2;
                            break;
                        default:
                            r = -1;
                            break;
                    }
                    long delay = getStepDelay(1);
                    delay = delay == -1 ? 300 : delay;
                    SystemClock.sleep(delay);
                    break;
                }
                case 2: {
                    boolean isSafeDns = securityChecker.checkDns();
                    r = isSafeDns ? 1 : 0;
                    long delay = getStepDelay(2);
                    delay = delay == -1 ? 400 : delay;
                    SystemClock.sleep(delay);
                    break;
                }
                case 3: {
                    // A true from checkArp means a risk, so it maps to 0. This is the reverse of
                    // the DNS step, where true maps to 1.
                    boolean arpRisk = securityChecker.checkArp();
                    r = arpRisk ? 0 : 1;
                    long delay = getStepDelay(3);
                    delay = delay == -1 ? 400 : delay;
                    SystemClock.sleep(delay);
                    break;
                }
                case 4: {
                    // 延迟
                    long delay = getStepDelay(4);
                    delay = delay == -1 ? 500 : delay;
                    SystemClock.sleep(delay);
                    break;
                }
                case 5: {
                    // Waits 500 ms before acting. A combined run switches to the acceleration view
                    // on the main thread through handler.post. Any other run records the run and
                    // opens the final security page directly from this thread.
                    SystemClock.sleep(500);
                    if (getIntent().getIntExtra("checkTag", -1) == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupWifiAccelerationView();
                            }
                        });
                    } else {
                        recordCleanStats();
                        openResultPage(true, 4, null);
                    }
                    r = -1;
                    break;
                }
                default:
                    r = -1;
                    break;
            }

            if (r > -1) {
                Message msg = Message.obtain();
                msg.what = step;
                msg.arg1 = r;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 在后台线程中执行指定的安全检测步骤
     *
     * @param nStep 检测步骤
     */
    private void runCheckStep(int nStep) {
        // Each call draws a fresh delay list, so every step reads its own index from a different
        // random draw of five.
        if (useStepDelays) {
            generateStepDelays();
        }
        CheckStepThread checkThread = new CheckStepThread();
        checkThread.setnStep(nStep);
        checkThread.start();
    }

    /**
     * Turns the page into the speed test: the check list is hidden, the log line and dashboard are
     * shown, and a handler for three messages is installed. Message 0 means the connection failed,
     * 1 means DNS is done and HTTP should start, and 2 means the HTTP test finished. The DNS
     * figure, download figure and retry count live in fields because several callbacks fill them
     * in.
     */
    private void setupSpeedTestView() {
        actionBar.setTitle(R.string.speed_test);
        speedTextView.setTextColor(Color.WHITE);
        speedIconView.setTextColor(Color.WHITE);
        iconFillView.setVisibility(View.GONE);
        logView.setVisibility(View.VISIBLE);

        if (listView != null) {
            listView.setVisibility(View.GONE);
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            // 连接异常：重试一次，仍失败则进入错误结果页
                            setLogResource(R.string.http_test_retry);
                            if (enterGuidePage) {
                                openSpeedBoostPage();
                            } else {
                                // retryCount rises after this check. The first failure retries
                                // with network mode 1, and the second opens the error page with
                                // the DNS figure and the failed target. From the guide page, any
                                // failure goes to the speed boost page instead.
                                if (retryCount < 1) {
                                    startHttpSpeedTest(1);
                                } else {
                                    ActivityLauncher.toSaveResultCheckSpeedError(CheckAllActivity.this, dnsSpeed,
                                            getIntent().getBooleanExtra("enter_tools_bar", false), (SpeedTester.SpeedTestTarget) msg.obj);
                                    finish();
                                }
                            }
                            retryCount++;
                            break;
                        case 1:
                            setLogResource(R.string.http_test_begin);
                            startHttpSpeedTest(0);
                            break;
                        case 2:
                            int cleanResult;
                            // Combined runs (tag 0) count as a finished clean and report result 5.
                            // A lone speed test reports result 2.
                            if (getIntent().getIntExtra("checkTag", -1) == 0) {
                                recordCleanStats();
                                cleanResult = 5;
                            } else {
                                cleanResult = 2;
                            }

                            // Off Wi-Fi, the last download and DNS figures are written to shared
                            // preferences. On Wi-Fi, only the download figure is passed to
                            // WifiConfigManager.
                            if (!NetworkUtils.isWifi(CheckAllActivity.this)) {
                                getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
                                        .putLong("4gdata_download_speed", downloadSpeed).commit();
                                getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
                                        .putLong("4gdata_dns_speed", dnsSpeed).commit();
                            } else {
                                // 更新wifi测速结果
                                WifiConfigManager.getInstance(getApplicationContext()).updateSpeed(downloadSpeed);
                            }

                            // The ad-based result page is used only for a combined run with the
                            // new result page enabled and an ad already loaded. Otherwise the
                            // normal result page receives both figures and the tested target.
                            if (enterGuidePage) {
                                openSpeedBoostPage();
                            } else if (showNewResultPage && interstitialAd != null
                                    && interstitialAd.isAdLoaded() && cleanResult == 5) {
                                AdResultLauncher.checkAllToResult(CheckAllActivity.this, downloadSpeed, interstitialAd,
                                        getIntent().getBooleanExtra("enter_tools_bar", false));
                            } else {
                                ActivityLauncher.toSaveResultCheckAllNormal(CheckAllActivity.this, cleanResult,
                                        dnsSpeed, downloadSpeed,
                                        getIntent().getBooleanExtra("enter_tools_bar", false), (SpeedTester.SpeedTestTarget) msg.obj);
                            }

                            finish();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
        };

        wifiWaveView.setAlpha(0.0f);
        dashboardView.setAlpha(1.0f);
        dashboardView.duang();
        wifiWaveView.stop();
        shieldView.setAlpha(0.0f);
        operatorsSsidLayout.setAlpha(1.0f);

        // DNS and then HTTP start only when the intent has a non-zero "start" extra.
        int from = getIntent().getIntExtra("start", 0);
        if (from != 0) {
            restartSpeedTest();
        }
    }

    /**
     * Counts one more completed run in the rating preferences: total clean times and today's boost
     * times each rise by 1, and the last boost time is set to now. It is called where a combined
     * run or a lone security or acceleration run reaches its final page.
     */
    private void recordCleanStats() {
        int cleanTimes = RatePreferences.getCleanTimes(getApplicationContext());
        RatePreferences.setCleanTimes(getApplicationContext(), cleanTimes + 1);

        int todayBoostTimes = RatePreferences.getTodayBoostTimes(getApplicationContext());
        RatePreferences.setTodayBoostTimes(getApplicationContext(), todayBoostTimes + 1);
        RatePreferences.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());
    }

    /**
     * Posts the text to the UI thread, so callbacks from worker threads can use it. setLogResource
     * below writes directly and must be called on the main thread.
     */
    private void setLogText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.setText(text);
            }
        });
    }

    private void setLogResource(int resc) {
        logView.setText(getResources().getString(resc));
    }

    // DNS,HTTP一系列的speed检测
    private void restartSpeedTest() {
        // Interrupts the HTTP thread from any earlier run before the DNS lookup starts. A
        // successful DNS lookup leads on to the HTTP test through message 1.
        if (null != speedThread) {
            speedThread.interrupt();
        }

        if (null != secondaryThread) {
            secondaryThread.interrupt();
        }
        setLogResource(R.string.dns_test_begin);
        startDnsLookup();
    }

    /**
     * Starts the HTTP download test for network mode 0 (first try) or 1 (retry), with this
     * activity as listener for progress, result and failure. The timeout is 6000 when there is no
     * sticky connection event or it is not mobile, and 3000 on mobile data.
     */
    private void startHttpSpeedTest(int networkMode) {
        try {

            EventConnectionTypeChanged eventConnectionTypeChanged = de.greenrobot.event.EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
            if (eventConnectionTypeChanged == null || (!eventConnectionTypeChanged.isMobile())) {
                // WIFI网络
                speedThread = SpeedTester.httpGetSpeedTest(app2.getTestHttpUrl(networkMode), this, 6000,
                        app2.getCountry(networkMode));

            } else {
                // 数据流量，用来判断wifi和数据流量超时检测时间
                speedThread = SpeedTester.httpGetSpeedTest(app2.getTestHttpUrl(networkMode), this, 3000,
                        app2.getCountry(networkMode));
            }


        } catch (Exception e) {
        }
    }

    /**
     * Times lookups of three domains. On success it shows the DNS figure and sends message 1 a
     * second later to start the HTTP test.
     */
    private void startDnsLookup() {
        LogUtils.d("speedtest", "dnsLookUp");
        logView.setText("");
        SpeedDnsChecker dnsChecker = new SpeedDnsChecker(new SpeedDnsChecker.DnsCheckCallback() {
            @Override
            public void onSpeedDnsCheckSuccess(long timeCost, long queryByteCount) {
                // 如果没有查询到
                if (queryByteCount == 0) {
                    dnsSpeed = 0;
                } else {
                    // Costs below 10 are raised to 10, so a 4 ms lookup is stored as 10. A lookup
                    // that returned no bytes stores 0, and the line below shows that 0 as 1000.
                    timeCost = (timeCost < 10) ? 10 : timeCost;
                    dnsSpeed = timeCost;
                }
                setLogText(getString(R.string.namespace_resolve_speed, NumberFormatUtils.formatNumber(CheckAllActivity.this,
                        (dnsSpeed == 0 ? 1000.0f : dnsSpeed))));

                // The delay leaves the DNS figure on screen for a second. The message goes to
                // whatever handler is current, which is the speed-test handler installed by
                // setupSpeedTestView.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                    }
                }, 1000);

            }
        });
        int size = 3;
        List<String> listDomain = app2.getListDomain();
        // Takes the application's first three domains when the list has at least three entries,
        // and the built-in first three otherwise.
        if (listDomain == null || listDomain.size() < size) {
            dnsChecker.startCheck(testDomains[0], testDomains[1], testDomains[2]);
        } else {
            dnsChecker.startCheck(listDomain.get(0), listDomain.get(1), listDomain.get(2));
        }

    }

    /**
     * Progress callback: it writes the running speed to the log and moves the dashboard pointer to
     * it.
     */
    @Override
    public void currentSpeed(long speed) {
        setLogText(String.format(getResources().getString(R.string.http_test_result), NumberFormatUtils.formatSpeed(speed)));
        dashboardView.setProgrsee(speed);
    }

    /**
     * Moves only the pointer and leaves the log text as it is.
     */
    @Override
    public void pointerAnimation(long speed) {
        dashboardView.setProgrsee(speed);
    }

    /**
     * Final result callback. A time of 0 is taken as 1 so the division never divides by zero, and
     * downloadSpeed is length / time: for example, 6,000,000 over 3,000 gives 2,000. The
     * one-second sleep keeps the figure on screen before message 2 closes the page, and it blocks
     * whichever thread SpeedTester calls this on.
     */
    @Override
    public void testResult(long time, long length, SpeedTester.SpeedTestTarget target) {
        String resultString = getResources().getString(R.string.http_test_result);
        time = (time == 0) ? 1 : time;
        downloadSpeed = length / time;
        setLogText(String.format(resultString, NumberFormatUtils.formatSpeed(downloadSpeed)));

        SystemClock.sleep(1000);
        Message message = Message.obtain();
        message.what = 2;
        message.obj = target;
        handler.sendMessage(message);
    }

    /**
     * Hands the failure to the main-thread handler as message 0. The target travels with it and is
     * passed to the error page on the second failure.
     */
    @Override
    public void handleConnectException(SpeedTester.SpeedTestTarget target) {
        Message result = Message.obtain();
        result.what = 0;
        result.obj = target;
        handler.sendMessage(result);
    }

    /**
     * Pages opened from the tools bar, smart lock or popup window go to the main screen first. In
     * every case the page then finishes.
     */
    @Override
    public void onBackPressed() {
        if (isEnterToolsbar() || isEnterSmartLock() || isEnterPopupWindow()) {
            ActivityLauncher.toMain(this, -1);
        }

        finish();
        super.onBackPressed();
    }

    /**
     * Creates the result-page ad, starts loading it and stores the loader in the application's map
     * under "result_page".
     */
    private void initInterstitialAd() {
        interstitialAd = new NativeAdLoader();
        interstitialAd.initAd(this, "RESULT");
        interstitialAd.loadAd(this, new NativeAdLoader.AdCallbacks());
        ((ApplicationEx) getApplication()).adLoaderMap.put("result_page", interstitialAd);
    }

    /**
     * Turns the page into the Wi-Fi acceleration run. It installs a handler that ticks through
     * four items as CheckProgressThread reports, then leads to the speed test (combined run) or
     * the Wi-Fi result page. When showNewResultPage is set, the ad starts loading here, ahead of
     * the speed test that may use it.
     */
    private void setupWifiAccelerationView() {
        if (showNewResultPage) {
            initInterstitialAd();
        }
        actionBar.setTitle(R.string.wifi_acceleration);
        improveTextView.setTextColor(Color.WHITE);
        infoIconView.setTextColor(Color.WHITE);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        // Messages 0 to 3 each finish the item with that index and mark the next
                        // as testing. CheckProgressThread always sends arg1 = 1, so each step
                        // moves the list on.
                        case 0:
                            checkItems.get(0).setIsFinish(1);
                            checkItems.get(0).setIsTesting(false);
                            checkItems.get(1).setIsFinish(9);
                            checkItems.get(1).setIsTesting(true);
                            checkItemAdapter.notifyDataSetChanged();
                            break;
                        case 1:
                            checkItems.get(1).setIsFinish(msg.arg1 > 0 ? 1 : 0);
                            checkItems.get(1).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                checkItems.get(2).setIsFinish(9);
                                checkItems.get(2).setIsTesting(true);
                                checkItemAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 2:
                            checkItems.get(2).setIsFinish(msg.arg1);
                            checkItems.get(2).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                checkItems.get(3).setIsFinish(9);
                                checkItems.get(3).setIsTesting(true);
                                checkItemAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 3:
                            checkItems.get(3).setIsFinish(msg.arg1);
                            checkItems.get(3).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                checkItems.get(4).setIsFinish(9);
                                checkItems.get(4).setIsTesting(true);
                                checkItemAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 4:
                            checkItems.get(4).setIsFinish(msg.arg1);
                            checkItems.get(4).setIsTesting(false);
                            checkItemAdapter.notifyDataSetChanged();
                            break;
                        // Message 5 arrives after all four steps. A combined run goes on to the
                        // speed test; any other run records the run and opens Wi-Fi result type 5.
                        case 5:
                            if (getIntent().getIntExtra("checkTag", -1) == 0) {
                                setupSpeedTestView();
                            } else {
                                recordCleanStats();
                                openWifiResult(5);
                                finish();
                            }
                            break;
                        // On mobile data the acceleration is skipped. The guide flow goes on to
                        // the security check, and other runs open Wi-Fi result type 6.
                        case 6:
                            // 当前网络是mobile data
                            if (enterGuidePage) {
                                initLanguage();
                            } else {
                                openWifiResult(6);
                                finish();
                            }
                            break;
                        case 7:
                            // 当前没有可用网络
                            if (enterGuidePage) {
                                openSpeedBoostPage();
                            } else {
                                openWifiResult(7);
                            }
                            finish();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };
        // After a security run on the same page, the list and adapter already exist, so they are
        // emptied and reused rather than rebuilt.
        if (listView == null) {
            listView = (ListView) findViewById(R.id.lstInfo);
            checkItems = new ArrayList<TestItem>();
            checkItemAdapter = new SecurityCheckAdapter(CheckAllActivity.this, checkItems);
            listView.setEnabled(false);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(checkItemAdapter);
        } else {
            checkItems.clear();
            checkItemAdapter.notifyDataSetChanged();
        }
        populateBoostItems();
        listView.setSelection(0);
        // The progress thread must start after the handler and items above exist, because its
        // first message indexes checkItems.
        new CheckProgressThread().start();

        wifiWaveView.setAlpha(1.0f);
        dashboardView.setAlpha(0.0f);
        shieldView.setAlpha(0.0f);
        shieldView.stop();
        operatorsSsidLayout.setAlpha(0.0f);

        // The wave animation starts half a second after the view switch.
        improveTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiWaveView.duang();
            }
        }, 500);

    }

    /**
     * Drives the acceleration list from a worker thread. No active network sends 7 and a mobile
     * network sends 6. Otherwise four timed steps send messages 0 to 3 with arg1 = 1, followed by
     * message 5 after another 300 ms.
     */
    class CheckProgressThread extends Thread {
        @Override
        public void run() {
            try {
                // 看当前的情况,如果连接的是mobile就不扫描
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo == null) {
                    handler.sendEmptyMessage(7);
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    handler.sendEmptyMessage(6);
                } else {
                    for (int i = 0; i < 4; i++) {
                        // Each step waits a random 500 to 1699 ms. With step delays on, step 0
                        // also records the start time and step 3 adds whatever is left of 4500 ms.
                        // For example, waits of 1000, 800 and 900 ms leave about 4500 − 2700 =
                        // 1800 ms added to step 3's own wait.
                        long sleep = (long) (Math.random() * 1200) + 500;
                        if (useStepDelays) {
                            sleep += computeStepDelay(i == 0, i == 3);
                        }

                        Thread.sleep(sleep);
                        Message msg = Message.obtain();
                        msg.arg1 = 1;
                        msg.what = i;
                        handler.sendMessage(msg);
                    }

                    Thread.sleep(300);
                    handler.sendEmptyMessage(5);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first of the four items starts as testing; each later one is switched on by the
     * message that finishes the one before it.
     */
    private void populateBoostItems() {
        TestItem item = new TestItem();
        item.setIsTesting(true);
        item.setName(getString(R.string.wireless_module_calibration));
        checkItems.add(item);

        item = new TestItem();
        item.setName(getString(R.string.optimized_wireless_module));
        checkItems.add(item);

        item = new TestItem();
        item.setName(getString(R.string.optimal_allocation));
        checkItems.add(item);

        item = new TestItem();
        item.setName(getString(R.string.optimize_network_connection));
        checkItems.add(item);

        checkItemAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the Wi-Fi result page of the given type with the tools-bar and smart-lock entry flags,
     * then finishes this page.
     */
    private void openWifiResult(int type) {
        Intent intent = ActivityLauncher.getSaveResultCheckWifiIntent(this, type,
                getIntent().getBooleanExtra("enter_tools_bar", false));
        intent.putExtra("enter_screen_lock", isEnterSmartLock());
        startActivity(intent);
        finish();
    }

    // 动态显示当前连接网络
    public void onEventMainThread(EventConnectionTypeChanged event) {
        // EventBus calls this on the main thread for each connection change. Nothing changes while
        // the event has no type name. Type 4096 shows the Wi-Fi icon and SSID, or clears the label
        // when there is no SSID. Types 8193, 8194 and 8196 show the signal icon with the name plus
        // 2G, 3G or 4G, and other types leave the label as it was.
        String operatorName = event.typeName;
        if (operatorName != null) {
            switch (event.type) {
                case 4096:
                    String ssid = NetworkUtils.getWifiSsid(getApplicationContext());
                    if (ssid != null) {
                        netIconView.setText(R.string.icon_wifi_conn);
                        operatorsSsidView.setText(ssid);
                    } else {
                        operatorsSsidView.setText("");
                    }
                    break;
                case 8193:
                    if (operatorName != null) {
                        netIconView.setText(R.string.icon_sign);
                        operatorsSsidView.setText(operatorName + " 2G");
                    }
                    break;
                case 8194:
                    if (operatorName != null) {
                        netIconView.setText(R.string.icon_sign);
                        operatorsSsidView.setText(operatorName + " 3G");
                    }
                    break;
                case 8196:
                    if (operatorName != null) {
                        netIconView.setText(R.string.icon_sign);
                        operatorsSsidView.setText(operatorName + " 4G");
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Passes the home-click state on to the guide's firewall-dialog flag.
     */
    public void onEventMainThread(EventOnHomeClick event) {
        AppFunctionGuide.setIsShowNewbieGuideFirewallDialog(event.state);
    }

    /**
     * When the user leaves while the guide flow is open, the page finishes instead of staying
     * behind.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (enterGuidePage) {
            finish();
        }
    }

    /**
     * 第一步时记录开始时间；最后一步返回距4.5秒总时长的剩余时间
     */
    private long computeStepDelay(boolean isStart, boolean isEnd) {
        // Returns 0 for every step except the last. The last gets 4500 minus the time since the
        // start step, floored at 0: 3200 ms elapsed gives 1300, and 5000 gives 0. A call with
        // isStart must come first so that stepStartTime is set.
        long delay = 0, totalTime = 4500;

        if (isStart) {
            stepStartTime = System.currentTimeMillis();
        } else if (isEnd) {
            delay = totalTime - (System.currentTimeMillis() - stepStartTime);
            delay = delay > 0 ? delay : 0;
        }
        return delay;
    }

    /**
     * 生成安全检测五个步骤的随机耗时（350-1150ms），最后一项补足剩余时间，使总时长约为4.5秒
     */
    private void generateStepDelays() {
        // Each draw is 350 plus a whole number from 0 to 799 ms. If the five draws sum to less
        // than 4500, the last one takes the rest: 400, 500, 600, 700 and 800 sum to 3000, so the
        // last becomes 2300. Sums of 4500 or more are kept as drawn, up to 5745 ms.
        stepDelays.clear();
        int singleTime = 0;
        int sumTime = 0, totalTime = 4500;
        int count = 5;
        for (int i = 0; i < count; i++) {
            singleTime = (int) (Math.random() * 800) + 350;
            sumTime += singleTime;
            if (i == count - 1) {
                long leftTime = totalTime - sumTime;
                if (leftTime > 0) {
                    singleTime += leftTime;
                }
            }
            stepDelays.add((long) singleTime);
        }
    }

    /**
     * Returns the drawn delay for a step, or -1 when the list has no entry for it. Each step turns
     * -1 into its fixed default.
     */
    private long getStepDelay(int step) {
        if (stepDelays != null && stepDelays.size() > step) {
            return stepDelays.get(step);
        }
        return -1;
    }
}
