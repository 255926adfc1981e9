/*
 * Shows CPU and memory gauges above a list of running apps, in one of two modes that initData
 * picks from the launching intent. In monitoring mode a background thread polls about every 5 s.
 * Each pass animates both gauges and rebuilds the list from ActivityManager processes and
 * services, installed packages and SystemStatsManager CPU data; it hands results to the UI thread
 * with listView.post. In boost mode, entered from the toolbar or a notification with a CPU map
 * extra, a checkable list of non-system apps is built once and memory is filled in on a worker
 * thread. The two buttons then kill the checked apps through BoostManager (normal) or run an
 * accessibility-driven PowerBoostWindow (strong). Both modes animate the gauges from
 * lastCpuPercent and lastMemPercent.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.ProcessBoostAdapter;
import com.fentedex.netmaster.adapter.ProcessInfoAdapter;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.beans.CpuInfoBean;
import com.fentedex.netmaster.beans.ProcessInfo;
import com.fentedex.netmaster.beans.ProcessInfoBean;
import com.fentedex.netmaster.dialog.ProcessInfoDialog;
import com.fentedex.netmaster.dialog.SettingGuildDialog;
import com.fentedex.netmaster.manager.PowerBoostWindow;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.FileUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatsReporter;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.SystemStatsManager;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.BottomToast;
import com.fentedex.netmaster.view.ColorChangeTextView;
import com.fentedex.netmaster.view.ProcessInfoCircleProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;

/**
 * One activity serves both modes; fromNotification, set in initData, decides which views,
 * listeners and data paths are set up, and most later methods assume the matching half was
 * initialized.
 */
public class ProcessInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Adapter over processList in monitoring mode; in boost mode the list view is switched to a
     * ProcessBoostAdapter instead.
     */
    private ProcessInfoAdapter processAdapter;
    private ListView listView;
    /**
     * Rows shown in monitoring mode. It is only cleared and refilled inside runnables posted to
     * the list view, so the adapter always sees it changed on the UI thread.
     */
    private List<ProcessInfoBean> processList;
    private SystemStatsManager systemInfoManager;
    /**
     * Written on the UI thread in onResume and onPause and read by the monitor loop as its
     * keep-running condition.
     */
    private boolean monitoring = false;
    /**
     * Kept so onResume can tell whether a loop from an earlier resume is still alive before
     * starting another.
     */
    private Thread monitorThread;
    private View headerView;
    private TextView loadingText;
    private ColorChangeTextView cpuText;
    private ColorChangeTextView memText;
    private ProcessInfoCircleProgressBar cpuProgressBar;
    private ProcessInfoCircleProgressBar memProgressBar;
    /**
     * Package name (with any ':' suffix cut off) mapped to its bean. Entries and their pid lists
     * carry over between polls and are cleared only in onResume.
     */
    private Map<String, ProcessInfoBean> processMap;
    /**
     * Start values for the next gauge animation. They are updated only when an animation ends, so
     * each animation runs from the last displayed figure to the new one.
     */
    private int lastCpuPercent = 0;
    private int lastMemPercent = 0;
    /**
     * Only created in initAd, which runs only in monitoring mode; onResume uses it under the same
     * condition.
     */
    NativeAdLoader2 adManager;
    private View adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLanguage must run before initData, which uses the list view, header and progress
        // bars it binds. initData must run before the branch below because it sets
        // fromNotification.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_info);
        StatusBarUtils.translucentStatusBar(this);
        initLanguage();
        initData();
        // Boost mode skips item clicks, ads and the monitor thread; monitoring mode skips the
        // battery-saver footer and buttons.
        if (fromNotification) {
            initBatterySaver();
            // The smart-lock switch is offered only while smart lock is off. smartLockBox stays
            // null otherwise, and saveSmartLockState then does nothing.
            if (!SmartLockUtils.isSmartlockOpen(this)) {
                findViewById(R.id.fast_charge_layout).setVisibility(View.VISIBLE);
                smartLockBox = (CheckBox) headerView.findViewById(R.id.fast_charge_box);
                FlurryAgent.logEvent("CPU\u4f18\u5316-\u5c55\u793aSmartLock\u5f00\u5173");
            }
        } else {
            initItemClick();
            initAd();
        }
        ActivityLauncher.showSplash(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Boost mode has no live monitoring, so there is nothing to resume there.
        if (!fromNotification) {
            // Set before the thread check. A loop still sleeping from before onPause then sees the
            // flag true again and carries on, and no second thread is started.
            monitoring = true;
            // Dropping the cached beans makes the next poll rebuild pid lists from scratch.
            processMap.clear();
            // onPause only clears the flag. The old thread can still be alive during its up-to-5 s
            // sleep, and in that case it is reused instead of starting a second poller.
            if (monitorThread == null || !monitorThread.isAlive())
                startMonitor();
            adManager.refreshAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsReporter.statisticsStayTime("ProcessInfoActivity", resumeTime);
        // The monitor loop checks this flag only between passes, so it exits after finishing its
        // current cycle, not at once.
        monitoring = false;
    }

    @Override
    public void onBackPressed() {
        // When the screen was entered from the toolbar or smart lock, the main screen is opened
        // first so the back press doesn't leave the app.
        if (isEnterToolsbar() || isEnterSmartLock())
            ActivityLauncher.toMain(this, 0);
        finish();
        super.onBackPressed();
    }

    /**
     * Despite its name, this binds the views. The header is inflated with no parent and is
     * attached to the list later in initData.
     */
    private void initLanguage() {
        listView = (ListView) this.findViewById(R.id.list_view);
        headerView = LayoutInflater.from(this).inflate(
                R.layout.header_process_info2, null);
        cpuText = (ColorChangeTextView) headerView.findViewById(R.id.cpu_text);
        memText = (ColorChangeTextView) headerView.findViewById(R.id.mem_text);

        cpuProgressBar = (ProcessInfoCircleProgressBar) headerView.findViewById(R.id.cpu_progress_bar);
        memProgressBar = (ProcessInfoCircleProgressBar) headerView.findViewById(R.id.mem_progress_bar);
        adContainer = headerView.findViewById(R.id.nativeAdContainer);
        loadingText = (TextView) this.findViewById(R.id.getting_process);
        ActionBar actionbar = (ActionBar) this.findViewById(R.id.actionbar);
        actionbar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initData() {
        // True only when the flag extra is one of the two click values and the CPU map extra is
        // present. initBatterySaver casts and reads that map without a null check, so it relies on
        // this condition.
        fromNotification = ("click_toolbar_cpu".equals(getIntent().getStringExtra("NOTIFICATION_FLAG")) || "click_notification_cpu".equals(getIntent().getStringExtra("NOTIFICATION_FLAG"))) && getIntent().getSerializableExtra("cpu_map_flag") != null;
        // Passing false makes the header unselectable. It is added before setAdapter, so every
        // adapter position is offset by the header count.
        listView.addHeaderView(headerView, null, false);
        systemInfoManager = SystemStatsManager.getInstance();
        processList = new ArrayList<ProcessInfoBean>();
        processAdapter = new ProcessInfoAdapter(processList, this);
        listView.setAdapter(processAdapter);
        processMap = new HashMap<String, ProcessInfoBean>();
        memProgressBar.setTypeColor(getResources().getColor(
                R.color.process_info_mem_green));
        memText.setTypeColor(getResources().getColor(
                R.color.process_info_mem_green));
    }

    private void initItemClick() {
        // Click handling is wired up only in monitoring mode.
        registerEvent(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // Positions count the header views, so the range is checked and the header count
                // subtracted. Example: with one header, position 3 maps to processList index 2.
                if (position >= listView.getHeaderViewsCount()
                        && position < processList.size()
                        + listView.getHeaderViewsCount()) {
                    ProcessInfoBean processBean = processList
                            .get(position - listView.getHeaderViewsCount());
                    // Type 0 is set for packages without FLAG_SYSTEM. System apps and type 3 rows
                    // for unattributed pids get no details dialog.
                    if (processBean.getType() == 0) {
                        ProcessInfoDialog dialog = new ProcessInfoDialog(
                                ProcessInfoActivity.this, systemInfoManager,
                                processBean);
                        dialog.show();
                    }
                }
            }
        });
    }

    private void startMonitor() {
        // An empty list means the first pass, so gauges start from 0 before the first animation.
        if (processList.size() == 0) {
            cpuText.setNumberText(0);
            memText.setNumberText(0);

            cpuProgressBar.setProgess(0);
            memProgressBar.setProgess(0);
        }

        monitorThread = new Thread() {

            @Override
            public void run() {
                while (ProcessInfoActivity.this != null
                        && !ProcessInfoActivity.this.isFinishing() && monitoring) {
                    try {
                        long now = System.currentTimeMillis();

                        // First CPU sample. It may read 0, so it is retried or replaced below.
                        int tempcpu = systemInfoManager.getCpuInfo(false).getTotalCpuPercent();
                        // Once rows exist, the sample is retried up to 20 times 50 ms apart (at
                        // most about 1 s) until it is nonzero. If it stays 0, continue skips this
                        // pass, including the 5 s sleep at the end, so the next pass starts at
                        // once.
                        if (processList.size() != 0) {
                            for (int i = 0; i < 20; i++) {
                                Thread.sleep(50);
                                tempcpu = systemInfoManager.getCpuInfo(false).getTotalCpuPercent();
                                if (tempcpu != 0)
                                    break;
                            }
                            if (tempcpu == 0)
                                continue;
                        } else {
                            // On the first pass a zero sample falls back to readCpuAverageRatio,
                            // so the gauge has a figure to show immediately.
                            if (tempcpu == 0)
                                tempcpu = SystemStatsManager.readCpuAverageRatio(true);
                        }
                        final int cpuPercent = tempcpu;


                        // Fed to the memory gauge and text, which treat it as a percentage just
                        // like the CPU value.
                        final int totalMem = systemInfoManager.readTotalMemInfo(ProcessInfoActivity.this);
                        // The views may only be touched on the UI thread, so the animation is
                        // built and started there.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // A single dummy object value with a custom evaluator. The
                                // evaluator is used only for its side effects on the views each
                                // frame, and its null return is ignored.
                                ValueAnimator anim = new ValueAnimator();
                                anim.setDuration(3000);
                                anim.setObjectValues("");
                                anim.setEvaluator(new TypeEvaluator() {

                                    @Override
                                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                                        // Linear interpolation from the last shown value. Example:
                                        // last 20, new 60, fraction 0.5 gives 40 for both text and
                                        // ring.
                                        float valueFloatNtCpu = lastCpuPercent + (cpuPercent - lastCpuPercent) * fraction;
                                        float valueFloatNtMem = lastMemPercent + (totalMem - lastMemPercent) * fraction;

                                        cpuText.setNumberText((int) (valueFloatNtCpu));
                                        memText.setNumberText((int) (valueFloatNtMem));

                                        cpuProgressBar.setProgess(valueFloatNtCpu);
                                        memProgressBar.setProgess(valueFloatNtMem);

                                        return null;
                                    }
                                });

                                anim.addListener(new ValueAnimator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // Stored only on completion. With a 3 s animation inside a
                                        // roughly 5 s cycle, this normally finishes before the
                                        // next pass reads these fields.
                                        lastCpuPercent = cpuPercent;
                                        lastMemPercent = totalMem;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }
                                });
                                anim.start();
                            }
                        });

                        // The heavy collection runs on this background thread. Only the finished
                        // list is handed to the UI thread.
                        final List<ProcessInfoBean> latest = collectProcessInfos();
                        listView.post(new Runnable() {

                            @Override
                            public void run() {
                                // The list is replaced wholesale and sorted by ProcessInfoBean's
                                // natural order before the adapter is notified.
                                processList.clear();
                                processList.addAll(latest);
                                Collections.sort(processList);
                                processAdapter.notifyDataSetChanged();
                                loadingText.setVisibility(View.GONE);
                            }
                        });

                        // Pads each pass to about 5 s. Example: work took 1200 ms, so the thread
                        // sleeps 3800 ms; a pass of 5 s or more doesn't sleep.
                        if ((System.currentTimeMillis() - now) < 5000)
                            Thread.sleep(5000 - (System.currentTimeMillis() - now));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        monitorThread.start();
    }

    // -------------------------------------------------------------------------------------------
    // ProcessInfoActivity BatterySaver
    // -----------------------------------

    private BoostManager appKiller;
    /**
     * Boost-mode rows, including the trailing "system" row. Both optimize paths read each item's
     * check state, CPU and memory from here.
     */
    private List<ProcessInfo> appItems;
    /**
     * Selects boost mode. It is computed once in initData from the intent.
     */
    private boolean fromNotification = false;
    /**
     * Assigned only when the smart-lock switch is shown. A null value tells saveSmartLockState
     * there is nothing to save.
     */
    private CheckBox smartLockBox;

    @SuppressWarnings("unchecked")
    private void initBatterySaver() {

        View foot = LayoutInflater.from(this).inflate(R.layout.battery_saver_footer, null);
        foot.setBackgroundColor(Color.WHITE);
        // Added while the original adapter is still set, before the list view is switched to the
        // boost adapter below.
        listView.addFooterView(foot);

        findViewById(R.id.LinearLayout_battery).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_Normal).setOnClickListener(this);
        findViewById(R.id.bt_Strong).setOnClickListener(this);

        appKiller = BoostManager.getInstance();

        long memTotal = 0;
        long memusage = 0;
        int memPer = 0;

        try {
            // /proc/meminfo reports sizes in kB. The loop stops at the first MemTotal line.
            byte[] buffer = FileUtils.readFile("/proc/meminfo");
            Scanner scanner = new Scanner(new String(buffer));

            while (memTotal == 0 && scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.startsWith("MemTotal:")) {
                    // Splitting on runs of spaces, at most three parts: "MemTotal:    3882000 kB"
                    // gives "3882000" at index 1.
                    memTotal = Long.parseLong(line.split("[ ]+", 3)[1]);
                }
            }

            // The available figure is divided by 1024 to match MemTotal's kB unit; memusage is
            // later reduced by app PSS to size the system row.
            memusage = memTotal - systemInfoManager.getAvailMemory(this) / 1024;
            // Used percentage. Example: MemTotal 4000000 and 1000000000 available give (4000000 -
            // 976562.5) * 100 / 4000000, about 75. If reading or parsing throws, memPer stays 0.
            memPer = (int) ((memTotal - (systemInfoManager.getAvailMemory(this) / 1024.0f)) * 100 / memTotal);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Total CPU percent supplied by the caller; 0 when the extra is missing.
        final int cpuTotal = (int) getIntent().getLongExtra("cpu_TOTAL_PERCENT", 0);
        final int memPercent = memPer;

        // Same evaluator-driven animation as the monitor loop, but run once over 1 s, from the
        // last values (0 on first open) to these figures.
        listView.post(new Runnable() {
            @Override
            public void run() {
                ValueAnimator anim = new ValueAnimator();
                anim.setDuration(1000);
                anim.setObjectValues("");
                anim.setEvaluator(new TypeEvaluator() {

                    @Override
                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                        float valueFloatNtCpu = lastCpuPercent + (cpuTotal - lastCpuPercent) * fraction;
                        float valueFloatNtMem = lastMemPercent + (memPercent - lastMemPercent) * fraction;

                        cpuText.setNumberText((int) (valueFloatNtCpu));
                        memText.setNumberText((int) (valueFloatNtMem));

                        cpuProgressBar.setProgess(valueFloatNtCpu);
                        memProgressBar.setProgess(valueFloatNtMem);

                        return null;
                    }
                });

                anim.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lastCpuPercent = cpuTotal;
                        lastMemPercent = memPercent;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                anim.start();
            }
        });

        // Present whenever this method runs, because fromNotification requires it. Entries are
        // removed below as they are attributed, so a pid is not counted twice by the first pass.
        Map<Integer, CpuInfoBean> cpuMap = (Map<Integer, CpuInfoBean>) getIntent().getSerializableExtra("cpu_map_flag");

        appItems = new ArrayList<ProcessInfo>();
        // Package name to item holding every pid seen for it, from both app processes and
        // services. Ignored packages are skipped.
        Map<String, ProcessInfo> s_Map = new HashMap<String, ProcessInfo>();
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        final List<RunningServiceInfo> runningServices = activityManager.getRunningServices(500);

        for (int i = 0; i < runningAppProcesses.size(); i++) {
            RunningAppProcessInfo info = runningAppProcesses.get(i);
            // Only the first listed package names the process. A ':' suffix is cut off so
            // subprocesses merge with their package.
            if (info.pkgList.length > 0) {
                String pName = info.pkgList[0];
                if (pName.contains(":")) {
                    pName = pName.split("\\:")[0];
                }
                if (FirewallUtils.IGNORE_PACKAGES.contains(pName))
                    continue;

                if (!s_Map.containsKey(pName)) {
                    s_Map.put(pName, new ProcessInfo());
                    s_Map.get(pName).setpName(pName);
                }
                s_Map.get(pName).getPid().add(info.pid);
            }
        }

        for (int i = 0; i < runningServices.size(); i++) {
            RunningServiceInfo info = runningServices.get(i);
            // Services are grouped by the package of their component, so a service pid joins the
            // same item as that package's processes.
            String pName = info.service.getPackageName();
            if (pName.contains(":")) {
                pName = pName.split(":")[0];
            }
            if (FirewallUtils.IGNORE_PACKAGES.contains(pName))
                continue;
            if (!s_Map.containsKey(pName)) {
                s_Map.put(pName, new ProcessInfo());
                s_Map.get(pName).setpName(pName);
            }
            s_Map.get(pName).getPid().add(info.pid);
        }

        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        // Whitelisted packages are listed unchecked, so optimizing skips them unless the user
        // ticks them.
        HashMap<String, String> whiteListAppIgnorePg = appKiller.getWhiteListAppIgnorePg();

        // Sum of CPU percent attributed to apps. The rest of cpuTotal is assigned to the system
        // row.
        int lastCpuAllUsed = 0;
        for (PackageInfo info : installedPackages) {
            // Only packages without FLAG_SYSTEM become rows; system apps fall into the system
            // row's share.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

                ProcessInfo tmp = null;
                // A running package found by pid: CPU and memory are summed over every pid present
                // in the map, and each matched entry is removed.
                if (s_Map.containsKey(info.packageName)) {
                    tmp = s_Map.get(info.packageName);
                    tmp.setAppName(info.applicationInfo.loadLabel(getPackageManager()).toString());
                    if (whiteListAppIgnorePg.containsKey(tmp.getpName())) {
                        tmp.setCheck(false);
                    } else {
                        tmp.setCheck(true);
                    }
                    int ppid;
                    // 如果app有多进程，累加数据
                    for (Iterator<Integer> iterator = tmp.getPid().iterator(); iterator.hasNext(); ) {
                        ppid = iterator.next();
                        if (cpuMap.containsKey(ppid)) {
                            tmp.setPecentCPU(tmp.getPecentCPU() + cpuMap.get(ppid).getCpuPercent());
                            tmp.setMemorySize(tmp.getMemorySize() + cpuMap.get(ppid).getMemSize());
                            lastCpuAllUsed += cpuMap.get(ppid).getCpuPercent();
                            cpuMap.remove(ppid);
                        }
                    }
                }


                // Remaining map entries with nonzero CPU whose description contains this package
                // name are also folded in. This creates the item if the package had no matched
                // process or service pid.
                for (int pid : cpuMap.keySet()) {

                    CpuInfoBean temp = cpuMap.get(pid);

                    if (temp.getCpuPercent() > 0) {

                        // The part before any ':' is checked against the ignore list, so ignored
                        // packages' subprocesses are skipped too.
                        String p = temp.getDescribe().contains(":") ? temp.getDescribe().split(":")[0] : temp.getDescribe();

                        if (FirewallUtils.IGNORE_PACKAGES.contains(p))
                            continue;
                        if (temp.getDescribe().contains(info.packageName)) {
                            if (tmp == null) {
                                tmp = new ProcessInfo();
                                tmp.setpName(info.packageName);
                                tmp.setAppName(info.applicationInfo.loadLabel(getPackageManager()).toString());
                                if (whiteListAppIgnorePg.containsKey(tmp.getpName())) {
                                    tmp.setCheck(false);
                                } else {
                                    tmp.setCheck(true);
                                }
                                tmp.setPecentCPU(temp.getCpuPercent());
                                tmp.setMemorySize(temp.getMemSize());
                                lastCpuAllUsed += temp.getCpuPercent();
                            } else {
                                tmp.setPecentCPU(tmp.getPecentCPU() + temp.getCpuPercent());
                                tmp.setMemorySize(tmp.getMemorySize() + temp.getMemSize());
                                lastCpuAllUsed += temp.getCpuPercent();
                            }
                            tmp.getPid().add(pid);
                        }
                    }
                }

                // A running package is listed even if it got no CPU from the map; an installed app
                // with neither a pid nor a matching entry is not.
                if (tmp != null)
                    appItems.add(tmp);
            }
        }

        final ProcessInfo p = new ProcessInfo();
        // Remainder not attributed to apps. Example: cpuTotal 45 and 30 attributed gives the
        // system row 15.
        p.setPecentCPU(cpuTotal - lastCpuAllUsed);
        p.setType(1);
        p.setAppName(getResources().getString(R.string.system));
        // Unchecked type 1 row. Both optimize paths act only on checked items, so this row is
        // never killed or boosted.
        p.setCheck(false);
        appItems.add(p);

        final ProcessBoostAdapter boostAdapter = new ProcessBoostAdapter(this, appItems);

        final long ps = memusage;
        // Per-pid memory queries run off the UI thread. When done, the system row's memory is set
        // to overall usage minus the apps' summed PSS.
        new Thread() {
            @Override
            public void run() {
                // The process plus service count is passed as the minimum pid array size; setMem
                // enlarges it if the items hold more pids.
                long used = setMem(activityManager, runningAppProcesses.size() + runningServices.size(), appItems, boostAdapter);
                p.setMemorySize(ps - used);

            }


        }.start();

        // Sorted and shown now with the CPU-map memory figures; setMem later replaces these with
        // PSS totals, re-sorts and refreshes.
        Collections.sort(appItems);

        listView.setAdapter(boostAdapter);
        loadingText.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    public long setMem(ActivityManager activityManager, int memSize, final List<ProcessInfo> appItems, final ProcessBoostAdapter boostAdapter) {
        long tt = 0;
        int lenth = 0;
        // Pids are packed in the order of appItems and then of each item's pid list. The loop
        // below walks the result with one shared cursor in that same order, so appItems must not
        // be reordered between the two loops. The array is sized by the caller's count of running
        // processes plus services, or by the items' total pid count when that is larger. Unused
        // trailing slots stay 0.
        int pidCount = 0;
        for (ProcessInfo item : appItems)
            pidCount += item.getPid().size();
        int[] pid = new int[Math.max(memSize, pidCount)];
        for (int i = 0; i < appItems.size(); i++) {
            ProcessInfo pinfo = appItems.get(i);
            for (int temp : pinfo.getPid()) {
                pid[lenth++] = temp;

            }
        }

        // One MemoryInfo comes back per array slot, including the unused trailing zeros. The
        // cursor below reads only the packed slots.
        android.os.Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(pid);
        int infoIndex = 0;
        for (int i = 0; i < appItems.size(); i++) {
            long total = 0;
            ProcessInfo pinfo = appItems.get(i);
            for (int j = 0; j < pinfo.getPid().size(); j++) {
                // Total PSS is in kB. Example: an item with pids holding 20000 and 5000 gets
                // 25000.
                total += infos[infoIndex].getTotalPss();
                tt += infos[infoIndex].getTotalPss();
                infoIndex++;
            }
            // A zero sum leaves the memory size taken earlier from the CPU map in place.
            if (total != 0)
                pinfo.setMemorySize(total);

        }

        // The list may be showing on screen, so sorting and notifying happen on the UI thread.
        listView.post(new Runnable() {

            @Override
            public void run() {
                Collections.sort(appItems);

                boostAdapter.notifyDataSetChanged();
            }
        });
        return tt;
    }


    // -------------------------------------------------------------------------------------------
    // ProcessInfoActivity NormalProcessInfo
    // ----------------------------------
    private int refreshCounter = 0;

    /**
     * Runs on the monitor thread. It merges running processes and services into processMap by
     * package and fills installed ones with label, version, install time, type and CPU. It folds
     * matching entries from the manager's CPU map into them. Entries left in that map become type
     * 3 rows named by their description.
     */
    private List<ProcessInfoBean> collectProcessInfos() {
        List<ProcessInfoBean> list = new ArrayList<ProcessInfoBean>();
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        final List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        final List<RunningServiceInfo> runningServices = activityManager.getRunningServices(500);

        for (int i = 0; i < runningAppProcesses.size(); i++) {
            RunningAppProcessInfo info = runningAppProcesses.get(i);
            if (info.pkgList.length > 0) {
                String pName = info.pkgList[0];
                if (pName.contains(":")) {
                    pName = pName.split(":")[0];
                }

                // removeCpuPercent is called for every app process, ignored or not; for services
                // it is called only on the ignored path.
                if (FirewallUtils.IGNORE_PACKAGES.contains(pName)) {
                    systemInfoManager.removeCpuPercent(info.pid);
                    continue;
                }

                systemInfoManager.removeCpuPercent(info.pid);
                ProcessInfoBean append;
                // Reuses the cached bean, so pids from earlier polls stay in its list until
                // onResume clears the map.
                if (processMap.containsKey(pName)) {
                    append = processMap.get(pName);
                } else {
                    append = new ProcessInfoBean();
                    append.setpName(pName);
                    processMap.put(append.getpName(), append);
                }

                append.getPid().add(info.pid);
            }
        }

        for (int i = 0; i < runningServices.size(); i++) {
            RunningServiceInfo info = runningServices.get(i);
            String pName = info.service.getPackageName();
            if (pName.contains(":")) {
                pName = pName.split(":")[0];
            }
            if (FirewallUtils.IGNORE_PACKAGES.contains(pName)) {
                systemInfoManager.removeCpuPercent(info.pid);
                continue;
            }
            ProcessInfoBean append;
            if (processMap.containsKey(pName)) {
                append = processMap.get(pName);
            } else {
                append = new ProcessInfoBean();
                append.setpName(pName);
                processMap.put(append.getpName(), append);
            }

            append.getPid().add(info.pid);

        }
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        Map<Integer, CpuInfoBean> map;
        for (PackageInfo info : installedPackages) {
            // Only packages present in processMap are listed. Grouped names that aren't installed
            // packages produce no row here.
            if (processMap.containsKey(info.packageName)) {
                ProcessInfoBean append = processMap.get(info.packageName);
                append.setAppName(info.applicationInfo.loadLabel(getPackageManager()).toString());
                // CPU is first read for the bean's pid list; entries folded in below are then
                // added on top.
                append.setPecentCPU(systemInfoManager.readCpu(append.getPid()));
                append.setVersion(info.versionName);
                append.setInstallTime(info.firstInstallTime);
                append.setType(info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM);
                map = systemInfoManager.getCpuInfoMap();
                // Any entry whose description contains the package name is absorbed, and
                // iterator.remove deletes it from the map. That keeps it out of the type 3 rows
                // built at the end.
                for (Iterator<Entry<Integer, CpuInfoBean>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                    CpuInfoBean temp = map.get(iterator.next().getKey());
                    if (temp.getDescribe().contains(append.getpName())) {
                        append.getPid().add(temp.getPid());
                        append.setPecentCPU(append.getPecentCPU() + temp.getCpuPercent());
                        iterator.remove();
                    }
                }
                // System apps are listed only while they use CPU; every other installed running
                // app is always listed.
                if (append.isSystemProcess()) {
                    if (append.getPecentCPU() > 0) {
                        list.add(append);
                    }

                } else {
                    list.add(append);
                }
            }
        }
        refreshCounter++;
        refreshCounter %= 5;
        // The list is passed for memory figures. The flag is true on every fifth call, counting
        // the first call as 1.
        systemInfoManager.setMem(activityManager, list, refreshCounter == 0);
        // Fetched again after the absorbing loop so only unclaimed pids remain.
        map = systemInfoManager.getCpuInfoMap();
        for (Integer pid : map.keySet()) {
            CpuInfoBean info = map.get(pid);
            ProcessInfoBean append = new ProcessInfoBean();
            append.setAppName(info.getDescribe());
            append.setMemorySize(info.getMemSize());
            append.setPecentCPU(info.getCpuPercent());
            // Type 3 marks rows with no package behind them; the click handler opens no dialog for
            // them.
            append.setType(3);
            list.add(append);

        }
        return list;
    }

    private void initAd() {
        // Built only in monitoring mode. The loader renders into the list header, and the
        // container is made visible only from the onFbLoaded callback.
        adManager = new NativeAdLoader2();
        adManager.activity = this;
        adManager.showBigImage = false;
        AdIdConfig.setAdId(adManager, "WIFI_CONNECT");

        adManager.fbAdLayoutId = R.layout.facebook_listview_ad_margin_16dp;
        adManager.contentAdLayoutId = R.layout.admob_listview_ad_content_margin_16dp;
        adManager.installAdLayoutId = R.layout.admob_listview_ad_install_margin_16dp;
        adManager.rootView = headerView;

        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int error) {
            }

            @Override
            public void onFbLoaded() {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFbClicked() {
                fbAdLog();
            }
        });
        adManager.initAd();
    }

    @Override
    public void onClick(View v) {
        // Both buttons get this listener only in initBatterySaver, so clicks arrive only in boost
        // mode.
        switch (v.getId()) {
            case R.id.bt_Normal:
                optimizeNormal();
                break;
            case R.id.bt_Strong:
                optimizeStrong();
                break;
        }
    }

    private void optimizeNormal() {
        // Nothing is killed and no animation runs unless at least one item is checked.
        int n = 0;
        for (int i = 0; i < appItems.size(); i++) {
            if (appItems.get(i).isCheck())
                n++;
        }
        if (n == 0) {
            Toast.makeText(this, getString(R.string.activity_savebattery_no_item), Toast.LENGTH_LONG).show();
        } else {
            // The switch state is saved before the list is hidden.
            saveSmartLockState();

            FlurryAgent.logEvent("CPU\u4f18\u5316-\u666e\u901a\u4f18\u5316");
            listView.setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_battery).setVisibility(View.GONE);


            final View img = findViewById(R.id.rl_img_source);
            img.setVisibility(View.VISIBLE);


            final ImageView[] icons = new ImageView[3];
            icons[0] = (ImageView) findViewById(R.id.iv_bit_one);
            icons[1] = (ImageView) findViewById(R.id.iv_bit_two);
            icons[2] = (ImageView) findViewById(R.id.iv_bit_three);


            int i = 0;
            long mem = 0;
            int cpu = 0;
            for (ProcessInfo ss : appItems) {
                if (ss.isCheck()) {
                    // Icons are set for the first three checked apps only; every checked app is
                    // still killed and counted.
                    if (i < 3) {
                        AppIconLoader.setImage(ss.getpName(), getPackageManager(), icons[i]);
                    }

                    appKiller.killapp(this, ss.getpName());
                    // Memory and CPU of the killed apps are summed and passed to the result
                    // screen.
                    mem += ss.getMemorySize();
                    cpu += ss.getPecentCPU();
                    i++;
                }
            }

            // Number of apps killed. With exactly one, the spread motion below is skipped.
            final int n2 = i;
            ValueAnimator anim = new ValueAnimator();
            anim.setDuration(1000);
            anim.setObjectValues("");
            anim.setInterpolator(new LinearInterpolator());

            anim.setEvaluator(new TypeEvaluator() {
                @Override
                public Object evaluate(float fraction, Object startValue, Object endValue) {


                    // A 1 s linear animation in three phases. Up to 0.4, icons 0 and 1 turn and
                    // spread out from icon 2's position. Example: at 0.4 they are turned by 48
                    // degrees and offset by 0.8 of its width and 0.4 of its height.
                    if (fraction < 0.4) {
                        //不断的选装和平移
                        if (n2 != 1) {
                            icons[0].setRotation(120 * fraction);
                            icons[1].setRotation(120 * -fraction);
                            icons[0].setX(icons[2].getX() + icons[2].getWidth() * fraction * 2);
                            icons[1].setX(icons[2].getX() - icons[2].getWidth() * fraction * 2);
                            icons[0].setY(icons[2].getY() + icons[2].getHeight() * fraction);
                            icons[1].setY(icons[2].getY() + icons[2].getHeight() * fraction);
                        }

                    } else if (fraction < 0.6) {
                        //变灰
                        ColorMatrix matrix = new ColorMatrix();
                        // From 0.4 to 0.6, saturation falls from 1 to 0 and scale from 1 to 0.4,
                        // since 1 - 3 * 0.2 = 0.4.
                        matrix.setSaturation(1 - (5 * (fraction - 0.4f)));
                        ColorMatrixColorFilter cm = new ColorMatrixColorFilter(matrix);
                        icons[0].setColorFilter(cm);

                        icons[1].setColorFilter(cm);
                        icons[2].setColorFilter(cm);
                        //缩小
                        float per = (1 - (3 * (fraction - 0.4f)));
                        icons[0].setScaleX(per);
                        icons[0].setScaleY(per);


                        icons[1].setScaleX(per);
                        icons[1].setScaleY(per);


                        icons[2].setScaleX(per);
                        icons[2].setScaleY(per);

                    } else {
                        // After 0.6, alpha falls linearly to 0 at fraction 1, since 1 - 2.5 * 0.4
                        // = 0. The view also moves up 6 px on every frame, so the distance depends
                        // on the frame count.
                        img.setAlpha((1 - 2.5f * (fraction - 0.6f)));
                        img.setY(img.getY() - 6f);
                    }

                    return null;
                }
            });
            final int cpu_s = cpu;
            final long mem1_s = mem;
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {


                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The result screen gets the count, CPU and memory sums; this activity then
                    // finishes.
                    ActivityLauncher.toSaveResult(ProcessInfoActivity.this, 10, n2, cpu_s, mem1_s);
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            anim.start();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The boost starts only if the accessibility service is enabled by the time this
            // request code returns; otherwise nothing happens.
            case 1586:
                if (PowerAccessibilityService.isEnabled(getApplicationContext())) {
                    startBoost();
                }
                break;
            default:
                break;
        }
    }

    private void optimizeStrong() {
        int n = 0;
        for (int i = 0; i < appItems.size(); i++) {
            if (appItems.get(i).isCheck())
                n++;
        }
        if (n == 0) {
            Toast.makeText(this, getString(R.string.activity_savebattery_no_item), Toast.LENGTH_LONG).show();
        } else {
            // The strong path needs the accessibility service. Without it a guide dialog is shown,
            // and its listener opens the system settings.
            if (!PowerAccessibilityService.isEnabled(this)) {
                SettingGuildDialog dialog = new SettingGuildDialog(this);
                dialog.setListener(new SettingGuildDialog.GuildListener() {

                    @Override
                    public void opensystemsting() {
                        openAccessibilitySettings();
                    }
                });
                dialog.show();
                // The width is set after show() so the dialog's window already exists; it makes
                // the dialog as wide as the display.
                Display defaultDisplay = getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                attributes.width = defaultDisplay.getWidth();
                dialog.getWindow().setAttributes(attributes);
            } else {
                startBoost();
            }
        }
    }

    private void openAccessibilitySettings() {
        // The bottom hint is shown only when the settings screen was opened; any failure showing
        // it is swallowed.
        if (PowerAccessibilityService.showAccessibilitySettings(this)) {
            try {
                BottomToast.newInstance(getApplication()).show();
            } catch (Exception e) {
            }
        }
    }

    private void startBoost() {
        saveSmartLockState();

        requestInterstitialAds("CpuBoost");


        FlurryAgent.logEvent("CPU\u4f18\u5316-\u5f3a\u529b\u4f18\u5316");
        // One bean per checked app. traffic carries the memory size and percent carries the CPU
        // percent for the boost window.
        List<AppTrafficBean> list = new ArrayList<AppTrafficBean>();
        PackageManager packageManager = getPackageManager();
        try {
            for (int i = 0; i < appItems.size(); i++) {
                ProcessInfo processInfo = appItems.get(i);
                if (processInfo.isCheck()) {
                    AppTrafficBean appTrafficBean = new AppTrafficBean();
                    appTrafficBean.packageName = processInfo.getpName();
                    appTrafficBean.traffic = processInfo.getMemorySize();
                    appTrafficBean.appName = processInfo.getAppName();
                    appTrafficBean.percent = processInfo.getPecentCPU();
                    // Loading the icon throws for a package that can't be found. That lands in the
                    // general catch and ends the method with no boost.
                    appTrafficBean.icon = packageManager.getApplicationInfo(
                            processInfo.getpName(), PackageManager.GET_ACTIVITIES)
                            .loadIcon(packageManager);
                    list.add(appTrafficBean);
                }
            }

            PowerBoostWindow boostWindow = new PowerBoostWindow(this, list, 0, 0, 0.0, true, 0, null, false);
            boostWindow.setType(1);
            boostWindow.init();
            boostWindow.doBoost();
        } catch (SecurityException e) {
            optimizeNormal();
            FlurryAgent.logEvent("用户拒绝弹窗权限");
        } catch (Exception e) {
            // do nothing
        }

    }

    private void saveSmartLockState() {
        // Does nothing when the switch was never shown. A checked switch enables smart lock; an
        // unchecked one only logs the event and doesn't turn it off.
        if (smartLockBox != null) {
            if (smartLockBox.isChecked()) {
                SmartLockUtils.setSmartlockOpen(this, true);
                FlurryAgent.logEvent("CPU\u4f18\u5316-\u5f00\u542fSmartLock\u6210\u529f");
            } else {
                FlurryAgent.logEvent("CPU\u4f18\u5316-\u5f00\u542fSmartLock\u5931\u8d25-\u7528\u6237\u624b\u52a8\u70b9\u51fb\u5173\u95ed");
            }
        }
    }

}
