/*
 * Scans for apps that hold network connections or traffic, lists them with checkboxes, and then
 * "boosts" the checked ones; on Android versions below 6.0 it also offers to free the system-wide
 * app cache. onCreate builds the views and starts a worker thread that fills selectedApps. The
 * worker then sends message 1 to uiHandler, which either starts an automatic boost or shows the
 * list. On older devices a second thread adds up cache sizes from package-manager callbacks and
 * reports them through messages 3 and 4. boost() splits into a kill-with-animation path and an
 * accessibility-service path (PowerBoostWindow). Both end in finishBoost/goToResult, which opens
 * the result screen and finishes this activity.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.BatterySaverAdapter;
import com.fentedex.netmaster.adapter.SectionAdapter;
import com.fentedex.netmaster.ads.NativeAdLoader;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.dao.TrafficDatabase;
import com.fentedex.netmaster.dialog.RealTimeProtectDialog;
import com.fentedex.netmaster.dialog.SettingGuildDialog;
import com.fentedex.netmaster.dialog.SettingGuildPopupDialog;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.DaoFactory;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.OperationRecord;
import com.fentedex.netmaster.database.OperationRecordDao;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.domain.StringPair;
import com.fentedex.netmaster.eventbus.message.EventBoostApps;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.AdResultLauncher;
import com.fentedex.netmaster.manager.AppFunctionGuide;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.PowerBoostWindow;
import com.fentedex.netmaster.manager.RedPointManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.AnimationUtil;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.BoostManager;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.RatePreferences;
import com.fentedex.netmaster.utils.RomUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.BatteryProgressBar;
import com.fentedex.netmaster.view.BigCircleView;
import com.fentedex.netmaster.view.BottomToast;
import com.fentedex.netmaster.view.PinnedHeaderListView;
import com.fentedex.netmaster.view.PullToScaleLayout;
import com.fentedex.netmaster.view.SpeedBoostCleanRote;
import com.fentedex.netmaster.view.SpeedBoostView;
import com.fentedex.netmaster.view.WifiWaveView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Also acts as the click listener for the boost buttons and header rows, and as the popup listener
 * for the MIUI permission dialog shown before an accessibility boost.
 */
public class SpeedBoostActivity extends BaseActivity implements View.OnClickListener, SettingGuildPopupDialog.PopupListener {

    private PullToScaleLayout pullScaleLayout;
    int degreesStart;
    private SpeedBoostCleanRote cleanRoteView;
    private SpeedBoostView speedBoostView;
    private RelativeLayout headerLayout;
    private LinearLayout batteryLayout;
    /**
     * Passed unchanged to PowerBoostWindow; nothing in this class writes it after the initial 0.
     */
    private int             boostAppCount  = 0;
    private BoostManager    boostManager;
    private SettingManager  settingManager;
    private ListView        appList;
    private View            loadingLayout;
    private View            emptyView;
    private Button          saverButton, normalButton, strongButton, oneKeyBoostButton;
    private ApplicationEx   appContext;
    private ActionBar       actionBar;
    private WifiWaveView    wifiWaveView;
    /**
     * Sum of NumberFormatUtils.getBoostPercent over the checked apps; initLanguage adds the
     * system-cache share when it displays the value, and the gauge and result screen use it as is.
     */
    private int             boostPercent;
    float           listOriginY;
    int             listHeight;
    /**
     * Set at the start of startScan and cleared when showResultList runs.
     */
    private boolean scanning = true;
    private TextView        infoText, boostIntText1, boostIntText2, networkPromotionText;
    private LinearLayout    listSourceLayout;
    private View            titleAddView;
    List<AppTrafficBean> resultAppList;
    private ViewGroup.LayoutParams listLayoutParams;
    private NativeAdLoader boostAd;
    private TrafficDatabase.TrafficDbHelper trafficDao;
    private View headerView, footerView;
    private boolean headerScaledUp = false;
    private boolean headerDownState = false;
    private boolean headerUpState = true;
    private ListView cleanList;
    private BigCircleView bigCircleView;
    private RelativeLayout imgLayout;
    private ImageView iconImageView;
    boolean isBusy = false;

    private BatterySaverAdapter cleanAdapter = null;
    /**
     * Apps found by the scan; the adapter, boost() and onActivityResult all read this list, and
     * each bean's pinned flag marks it as checked for boosting.
     */
    private List<AppTrafficBean> selectedApps = new ArrayList<AppTrafficBean>();
    private int extraCount = 0;
    private double extraPercent = 0;

    private PackageManager packageManager;
    /**
     * Set by the cache scan thread when the one-minute wait runs out; PackageStatsObserver then
     * stops posting size updates.
     */
    boolean cacheScanTimedOut = false;
    // true while no cache size scan is running
    boolean cacheScanDone = true;
    /**
     * True while a SystemCacheCleaner thread is inside run(); boost() checks it so a second
     * cleaner is not started.
     */
    boolean systemCacheCleaning = false;
    /**
     * Bytes of app cache summed by PackageStatsObserver callbacks; reset to 0 by scanCacheSizes
     * before each scan.
     */
    long systemCacheSize = 0L;
    private CheckBox systemCacheCheckBox;
    private CheckBox smartLockCheckBox;
    private CheckBox realTimeProtectCheckBox;
    private AQuery viewQuery;
    private AppLockDao packageDao;
    int cacheScanIndex = 0;
    long scanStartTime = 0L;
    List<ApplicationInfo> installedApps;
    /**
     * Labels of the extra optimisation steps shown one by one by showCleanItems after the apps are
     * handled; boost() clears it and may add the system cache entry.
     */
    private List<StringPair> wirelessOptimizeItems = new ArrayList<StringPair>();
    /**
     * Chooses the boost mode together with boostRequested: true leads boost() into the in-activity
     * kill animation, false into the accessibility-service PowerBoostWindow path.
     */
    private boolean accessibilityPending = false;
    /**
     * boost() does nothing beyond building the result list until this is true; each boost trigger
     * sets it first.
     */
    private boolean boostRequested = false;
    /**
     * 是否从工具栏进入
     */
    private boolean fromToolsBar = false;
    private boolean fromGuidePage = false;
    private boolean enterSmartLock;

    /**
     * When true, a native ad for the result page is preloaded during the boost; set when entering
     * from the guide or when the "show_new_result_page" setting is 1.
     */
    private boolean showResultPage;
    /**
     * Set once the kill animation starts; onBackPressed then ignores the back key.
     */
    private boolean resultShown = false;

    /**
     * Adapter for the single-section app list; a section exists only when selectedApps is
     * non-empty, so with no apps the list shows just its header and footer.
     */
    private SectionAdapter appListAdapter = new SectionAdapter() {

        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each row's checkbox carries its bean as a tag (set in getItemView), so a single
                // listener serves every row.
                AppTrafficBean bean = (AppTrafficBean) buttonView.getTag();
                if (bean != null) {
                    bean.pinned = isChecked;
                    // Checking an app deletes its entry from the AppLockDao store, and unchecking
                    // saves one; onActivityResult reads the same store back to decide which apps
                    // start checked.
                    if (isChecked) {
                        PackageInfo2 item = new PackageInfo2();
                        item.setPackagsname(bean.packageName);
                        packageDao.deleteItem(item);
                    } else {
                        OperationLog item = new OperationLog();
                        PackageInfo2 info = new PackageInfo2();
                        info.setPackagsname(bean.packageName);
                        item.setPackageinfo(info);
                        packageDao.saveItem(item);
                    }
                    // Recomputes the total over all checked apps rather than adjusting by one app.
                    // For example, with two checked apps worth 4 and 6, unchecking the second
                    // leaves 4, which initLanguage then shows.
                    if (selectedApps != null) {
                        boostPercent = 0;
                        for (AppTrafficBean b : selectedApps) {
                            if (b.pinned) {
                                boostPercent += NumberFormatUtils.getBoostPercent(b.traffic);
                            }
                        }
                        initLanguage();
                    }
                }
            }
        };

        @Override
        public Object getItem(int section, int position) {
            // Section is ignored because getSectionCount never reports more than one section.
            if (selectedApps == null) {
                return null;
            } else {
                return selectedApps.get(position);
            }
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            // Returning 0 when the list is empty keeps getCountForSection from being asked about
            // an empty section.
            boolean sectionVisible = (selectedApps != null && selectedApps.size() > 0);
            return sectionVisible ? 1 : 0;
        }

        @Override
        public int getCountForSection(int section) {
            return selectedApps.size();
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            // Row views are recycled: the holder is built once per inflated row and its views are
            // rebound below for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.item_flowlist_speed, parent, false);
                AppViewHolder holder = new AppViewHolder();
                holder.sizeText = ((TextView) convertView.findViewById(R.id.flow_size));
                holder.icon = ((ImageView) convertView.findViewById(R.id.process_icon));
                holder.checkBox = ((CheckBox) convertView.findViewById(R.id.checkbox));
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_processname);
                holder.progressBar = (BatteryProgressBar) convertView.findViewById(R.id.ranking_battery_progress);

                // Stores the checkbox on the icon view; nothing in this class reads that tag back.
                holder.icon.setTag(holder.checkBox);

                holder.checkBox.setOnCheckedChangeListener(checkedListener);
                holder.connectCountText = (TextView) convertView.findViewById(R.id.connect_count);
                convertView.setTag(holder);
            }
            final AppViewHolder holder = (AppViewHolder) convertView.getTag();
            AppTrafficBean bean = selectedApps.get(position);
            holder.sizeText.setText(FileSizeUtils.formatFileSize(SpeedBoostActivity.this, bean.traffic));
            holder.icon.setImageDrawable(bean.icon);
            holder.nameText.setText(bean.appName);
            // The tag must be set before setChecked, because setChecked fires checkedListener,
            // which reads the tag to find the bean to update.
            holder.checkBox.setTag(bean);
            holder.checkBox.setChecked(bean.pinned);
            holder.progressBar.setProgress(bean.getRate());
            holder.connectCountText
                    .setText(NumberFormatUtils.formatNumber(SpeedBoostActivity.this, bean.getTcpEstablishedCount() + bean.getTcpListenCount()));
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(R.layout.battery_saver_section, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.tv_runningProcessTxt);

            // The heading depends on the static AppTrafficBean.instanceCount, which loadIntentApps
            // sets to 4 and other callers may set elsewhere; any value outside 1 to 4 keeps the
            // layout's own text.
            switch (AppTrafficBean.instanceCount) {
                case 1:
                    title.setText(R.string.recent_current_day);
                    break;
                case 2:
                    title.setText(R.string.recent_restart_phone);
                    break;
                case 3:
                    title.setText(R.string.running_apps);
                    break;
                case 4:
                    title.setText(R.string.back_connect_network_app);
                    break;
                default:
                    break;
            }

            // A push-toolbar launch overrides that heading: type 5 picks one string and any other
            // type the other. Toolbar launches with type 10 (fromToolsBar) keep the heading chosen
            // above.
            if (pushToolsType != -1 && !fromToolsBar) {
                title.setText(pushToolsType == 5 ? R.string.recent_halfhour : R.string.recent_overproof);
            }

            TextView powerNumberText = ((TextView) convertView.findViewById(R.id.power_consuming_number));
            powerNumberText.setVisibility(View.VISIBLE);

            TextView powerNumberText2 = ((TextView) convertView.findViewById(R.id.power_consuming_number2));
            powerNumberText.setText(NumberFormatUtils.formatNumber(SpeedBoostActivity.this, selectedApps.size()));
            // Plural form is picked by count; for example, 1 app gives "1 App" and 2 apps give "2
            // Apps".
            if (selectedApps.size() > 1) {
                powerNumberText2.setText("Apps");
            } else {
                powerNumberText2.setText("App");
            }
            return convertView;
        }

        @Override
        public int getClickSubViewResId() {
            return 0;
        }

        @Override
        public PinnedHeaderListView.SubViewClickListener getOnSubViewClickListener() {
            return null;
        }

    };

    /**
     * Shows the expected speed gain as a percentage. It starts from boostPercent and adds the
     * cache share when the system cache checkbox exists and is checked, e.g. 12 from apps plus 3
     * from cache shows "15%".
     */
    private void initLanguage() {
        int allBoostPercent = boostPercent;
        if (systemCacheCheckBox != null && systemCacheCheckBox.isChecked()) {
            allBoostPercent += NumberFormatUtils.getBoostPercent(systemCacheSize);
        }

        // allBoostPercent is already an int, so the cast leaves the value unchanged.
        int allBoostPercentInt = (int) allBoostPercent;

        networkPromotionText.setText(String.format("%d%%", allBoostPercentInt));
    }

    /**
     * Offers the real-time protection dialog at most once per app version. It requires that the
     * stored "last_version" differs from the running version, that protection is off, and that the
     * dialog's last-shown time is not today. Any failure, such as a missing package, is swallowed
     * and no dialog appears.
     */
    private void checkVersionUpdate() {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String lastVersion = SettingManager.getSettingInstance(this).getString("last_version", "");
            LogUtils.print(lastVersion);
            // All three conditions must hold. If the stored version already matches, nothing is
            // shown even when protection is still off.
            if (!lastVersion.equals(versionName)
                    && !SettingManager.getSettingInstance(this).getRealTimeProtect(false)
                    && !NumberFormatUtils.thisTimeIsToday(SettingManager.getSettingInstance(this)
                    .getLong("show_real_time_protect_time", 0L))) {
                new RealTimeProtectDialog(this, new RealTimeProtectDialog.RealTimeProtectListener() {
                    @Override
                    public void onOpen() {
                        if (headerView != null) {
                            View protectLayout = headerView.findViewById(R.id.real_time_protect_layout);
                            if (protectLayout != null) {
                                protectLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (fromGuidePage) {
                            autoBoostFromGuide();
                        }
                    }
                }).show();
                // Recording the version right after show() stops the dialog from reappearing on
                // the next scan of this version, whichever button the user picks.
                SettingManager.getSettingInstance(this).setString("last_version", versionName);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the kill-animation boost with runXboost set, so it proceeds even when no app is checked
     * and no cache is to be cleaned.
     */
    private void autoBoostFromGuide() {
        if (fromGuidePage) {
            boostRequested = true;
            accessibilityPending = true;
            FlurryAgent.logEvent("网速优化-自动优化");
            boost(true);
        }
    }

    /**
     * Logs how many items the page offers, counting the system cache as one extra item when its
     * size is above zero; e.g. 5 apps plus cache logs "6".
     */
    private void logBoostAppCount() {
        if (selectedApps != null) {
            Map<String, String> params = new HashMap<String, String>();
            int size = selectedApps.size();
            params.put("SpeedBoost", "" + (systemCacheSize > 0L ? size + 1 : size));
            FlurryAgent.logEvent("网络加速页面--应用数量", params);
        }
    }

    /**
     * Package names of every app put through boost(); finishWithResult posts them in an
     * EventBoostApps sticky event.
     */
    private List<String> boostedPackages = new ArrayList<String>();

    /**
     * Runs on the thread that created the activity. Message 1 means the app scan finished, 2
     * starts the header shrink animation, 3 refreshes the system cache size row, and 4 marks the
     * cache scan as finished.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) {
                return false;
            }
            switch (msg.what) {
                // Runs after the worker's posted runnable that refills selectedApps, because both
                // were queued on this handler in that order.
                case 1:
                    appList.setAdapter(appListAdapter);
                    cleanRoteView.stop();
                    cleanRoteView.setVisibility(View.GONE);
                    boolean notEmpty = (selectedApps != null && selectedApps.size() > 0);

                    // The app count is logged at most once per calendar day. The current
                    // day-of-year is compared with the stored one and then saved, so a second scan
                    // on day 150 logs nothing.
                    int json_day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                    int day = getSharedPreferences("com.powerwifi_pref",
                            MODE_PRIVATE).getInt("push_boostapps_day", 1);
                    if (json_day != day) {
                        logBoostAppCount();
                        getSharedPreferences("com.powerwifi_pref",
                                MODE_PRIVATE).edit().putInt("push_boostapps_day", json_day).commit();
                    }

                    // On Android 6.0 and later no cache row exists, so with no apps there is
                    // nothing to offer and the activity goes straight to the result screen with
                    // result code 1.
                    if (!notEmpty && Build.VERSION.SDK_INT >= 23) {
                        saverButton.setVisibility(View.GONE);
                        goToResult(1);
                        return false;
                    }
                    // Smart-lock launches skip the protection dialog, since animateOneKeyText
                    // starts an automatic boost right after the scan.
                    if (!enterSmartLock)
                        checkVersionUpdate();
                    saverButton.setText(R.string.save_battery);
                    try {
                        // In auto-clean mode the list is hidden and the boost starts at once. The
                        // mode is chosen by whether the accessibility service is already on:
                        // strong mode if it is, normal kill-animation mode if not.
                        if (isSpeedBoostAutoClean()) {
                            listSourceLayout.setVisibility(View.INVISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            if (PowerAccessibilityService.isEnabled(SpeedBoostActivity.this)) {
                                boostRequested = true;
                                accessibilityPending = false;
                            } else {
                                boostRequested = true;
                                accessibilityPending = true;
                            }
                            startBoost();
                        } else {
                            showResultList();

                            // The header shrink has to wait until loadingLayout is gone and laid
                            // out, because listHeadScaleAnimationUp reads the current view
                            // positions. The listener therefore waits for a layout pass with the
                            // loading view GONE, schedules message 2 one second later, and removes
                            // itself so this happens once.
                            loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    if (loadingLayout.getVisibility() == View.GONE) {
                                        uiHandler.sendEmptyMessageDelayed(2, 1000);
                                        if (Build.VERSION.SDK_INT > 16) {
                                            loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        } else {
                                            loadingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Also sets headerScaledUp, which the drag listener needs before a drag up may
                // collapse the header again.
                case 2:
                    listHeadScaleAnimationUp();
                    headerScaledUp = true;
                    break;
                // Sent after each package-size callback. It shows the cache row with the running
                // total, or hides it while the total is still zero.
                case 3:
                    if (systemCacheSize > 0) {
                        viewQuery.id(R.id.llJunkClean).visible();
                        viewQuery.id(R.id.txtSystemCacheSize).text(FileSizeUtils.formatFileSize(SpeedBoostActivity.this, systemCacheSize));
                        initLanguage();
                    } else {
                        viewQuery.id(R.id.llJunkClean).gone();
                    }
                    break;
                // Re-arms startScan so a later call may start the cache scan thread.
                case 4:
                    cacheScanDone = true;
                    break;
            }
            return false;
        }

    });

    /**
     * Builds the list from the "speed_boost_data" extra, a map of package name to connection
     * count, for toolbar launches. Each app starts checked, uses the map value as its
     * established-connection count, and gets its received bytes through FileSizeUtils. Any
     * failure, such as an uninstalled package, ends the loop and returns the apps built so far.
     */
    private List<AppTrafficBean> loadIntentApps() {
        AppTrafficBean.instanceCount = 4;
        List<AppTrafficBean> result = new ArrayList<AppTrafficBean>();

        PackageManager pm = getPackageManager();

        @SuppressWarnings("unchecked")
        HashMap<String, Long> apps = (HashMap<String, Long>) getIntent().getSerializableExtra(
                "speed_boost_data");
        // The "support" setting is passed on to the traffic lookup and defaults to true when
        // unset.
        boolean isRooted = settingManager.getBoolean("support", true);
        if (apps != null) {
            try {
                for (String key : apps.keySet()) {
                    AppTrafficBean bean = new AppTrafficBean();
                    bean.pinned = true;
                    bean.setTcpListenCount(0);
                    bean.setTcpEstablishedCount(apps.get(key).intValue());
                    bean.appName = "" + pm.getApplicationInfo(key, 8192)
                            .loadLabel(pm);
                    bean.icon = pm.getApplicationIcon(key);
                    bean.packageName = key;
                    // The static totalTraffic is overwritten on each pass, so after the loop it
                    // holds the last app's traffic, not a sum.
                    AppTrafficBean.totalTraffic = bean.traffic = FileSizeUtils.getRxBytesManual(pm.getApplicationInfo(bean.packageName, PackageManager.GET_META_DATA).uid, isRooted);
                    result.add(bean);
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    private int animIndex = 0;
    private int pushToolsType;

    /**
     * The setup order matters. initData reads intent flags and inflates the header whose checkbox
     * initListeners looks up. startScan needs every view found by initViews. showLoading must run
     * before the scan so the list stays hidden until results arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RedPointManager.getInstance(this).tryDismissRedpointModBoost();
        pushToolsType = getIntent().getIntExtra("PushToolsBar_type", -1);
        appContext = (ApplicationEx) getApplication();
        trafficDao = new TrafficDatabase.TrafficDbHelper(getApplicationContext(), "traffic.db", null);
        packageManager = getPackageManager();
        setContentView(R.layout.activity_speed_boost);
        StatusBarUtils.translucentStatusBar(this);
        initViews();
        initData();
        initListeners();
        showLoading();
        startScan();
    }

    /**
     * Looks up the fixed layout views. The pull-to-scale layout is given the header and list it
     * moves, and the wave view gets a 64 dp radius.
     */
    private void initViews() {
        boostIntText1 = (TextView) findViewById(R.id.boost_int1);
        boostIntText2 = (TextView) findViewById(R.id.boost_int2);
        bigCircleView = (BigCircleView) findViewById(R.id.big_circle_view);
        iconImageView = (ImageView) findViewById(R.id.icon_image_view);
        imgLayout = (RelativeLayout) findViewById(R.id.img_layout);

        loadingLayout = findViewById(R.id.loading_layout);
        listSourceLayout = (LinearLayout) findViewById(R.id.ll_list_source);
        infoText = (TextView) findViewById(R.id.ll_text_info);

        appList = (ListView) findViewById(R.id.power_consumption_list);
        headerLayout = (RelativeLayout) findViewById(R.id.ll_speed_header);
        pullScaleLayout = (PullToScaleLayout) findViewById(R.id.pcl_scale_layout);
        pullScaleLayout.setmHeader(headerLayout);
        pullScaleLayout.setmListView(appList);

        speedBoostView = (SpeedBoostView) findViewById(R.id.speed_boost);

        networkPromotionText = (TextView) findViewById(R.id.tv_network_promotion);
        saverButton = (Button) findViewById(R.id.bt_saver);
        normalButton = (Button) findViewById(R.id.bt_Normal);
        strongButton = (Button) findViewById(R.id.bt_Strong);
        oneKeyBoostButton = (Button) findViewById(R.id.one_key_boost);

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        titleAddView = findViewById(R.id.battery_saver_titleimg_add);

        wifiWaveView = (WifiWaveView) findViewById(R.id.wifiWaveView);
        wifiWaveView.setCircleRadius(DisplayUtils.dp2Px(64));

        cleanRoteView = (SpeedBoostCleanRote) findViewById(R.id.power_boost_clean_rote);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reads the launch mode from the intent and settings, then picks the list decorations. Guide
     * and smart-lock launches get the header and a single one-key button, toolbar launches get a
     * different footer and no header, and all other launches get both header and footer.
     */
    private void initData() {

        int AppFunctionId_speed = 0;
        AppFunctionGuide.shownFunctions.add(Integer.valueOf(AppFunctionId_speed));
        settingManager = SettingManager.getSettingInstance(this);
        boostManager = BoostManager.getInstance();
        // Toolbar mode means a "PushToolsBar_type" of 10; onCreate reads the same extra with
        // default -1 into pushToolsType for the section heading.
        fromToolsBar = getIntent().getIntExtra("PushToolsBar_type", 0) == 10;

        enterSmartLock = isEnterSmartLock();
        packageDao = new AppLockDao();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        emptyView = findViewById(R.id.empty_view);
        batteryLayout = (LinearLayout) findViewById(R.id.LinearLayout_battery);

        viewQuery = new AQuery(this);

        fromGuidePage = getIntent().getBooleanExtra("enter_guide_page", false);

        if (fromGuidePage) {
            showResultPage = true;
        } else {
            showResultPage = SettingManager.getSettingInstance(this).getInt(
                    "show_new_result_page", 0) == 1;
        }

        // In guide or smart-lock mode the normal and strong buttons are replaced by the one-key
        // button. animateOneKeyText later runs that boost by itself in smart-lock mode.
        if (fromGuidePage || enterSmartLock) {
            if (fromGuidePage)
                FlurryAgent.logEvent("网速优化-从引导检测页面进入时展示");
            normalButton.setVisibility(View.GONE);
            strongButton.setVisibility(View.GONE);
            oneKeyBoostButton.setVisibility(View.VISIBLE);
            initHeaderViews(inflater);

        } else if (fromToolsBar) {
            footerView = inflater.inflate(R.layout.footer_speed_boost, null);
            appList.addFooterView(footerView);
        } else {
            footerView = inflater.inflate(R.layout.battery_saver_footer, null);
            appList.addFooterView(footerView);
            initHeaderViews(inflater);
        }

    }

    /**
     * Animates the one-key button text with one to three trailing dots, 500 ms per frame, over two
     * rounds: six frames, about 3 seconds. After a further 100 ms it starts the automatic
     * kill-animation boost. Text changes are posted to the button so they run on the UI thread,
     * not the pool thread.
     */
    private void animateOneKeyText() {
        final int count = 2;
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < count; i++) {
                        String text = getString(R.string.one_key_boost);
                        for (int j = 0; j < 3; j++) {
                            text += ".";
                            Thread.sleep(500);
                            final String frame = text;
                            oneKeyBoostButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    oneKeyBoostButton.setText(frame);
                                }
                            });
                        }
                    }
                    // The final post runs boost(true) on the UI thread, so the boost can run even
                    // with no app checked.
                    Thread.sleep(100);
                    oneKeyBoostButton.post(new Runnable() {
                        @Override
                        public void run() {
                            boostRequested = true;
                            accessibilityPending = true;
                            FlurryAgent.logEvent("网速优化-自动优化");
                            boost(true);
                        }
                    });
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Inflates and attaches the list header holding the junk-clean, system cache, smart-lock and
     * real-time protection rows, hiding the rows that do not apply. Checkbox fields stay null for
     * hidden rows, and the save methods test for null before reading them.
     */
    private void initHeaderViews(LayoutInflater inflater) {
        headerView = inflater.inflate(R.layout.battery_saver_header, null);
        appList.addHeaderView(headerView);
        headerView.findViewById(R.id.llJunkClean).setOnClickListener(this);

        // The system cache row is hidden on Android 6.0 and later; the cache scan and cleaner are
        // also skipped there.
        if (Build.VERSION.SDK_INT >= 23) {
            headerView.findViewById(R.id.cache_layout).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.system_boost_title).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.system_boost_gray_line).setVisibility(View.VISIBLE);
        }

        // The smart-lock option is offered only while smart lock is off.
        if (SmartLockUtils.isSmartlockOpen(this)) {
            headerView.findViewById(R.id.fast_charge_layout).setVisibility(View.GONE);
        } else {
            headerView.findViewById(R.id.fast_charge_layout).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.system_boost_title).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.system_boost_gray_line).setVisibility(View.VISIBLE);
            FlurryAgent.logEvent("SmartLock-网速优化-展示");
            smartLockCheckBox = (CheckBox) findViewById(R.id.fast_charge_box);
        }

        // The protection row is hidden once protection is enabled, leaving realTimeProtectCheckBox
        // null so saveRealTimeProtectState does nothing.
        if (SettingManager.getSettingInstance(this).getRealTimeProtect(false)) {
            headerView.findViewById(R.id.real_time_protect_layout).setVisibility(View.GONE);
        } else {
            FlurryAgent.logEvent("网速优化-实时保护选项-展示");
            realTimeProtectCheckBox = (CheckBox) headerView.findViewById(R.id.real_time_protect_box);
        }
    }

    /**
     * Wires event-bus delivery, header drag handling, button clicks and the cache checkbox. It
     * needs headerView from initData, so it must run after that.
     */
    private void initListeners() {
        registerEvent(false);
        // headerUpState true means the header is expanded and headerDownState true means it is
        // collapsed or collapsing. Drag up collapses only an expanded header that has already done
        // its first automatic shrink (headerScaledUp); drag down expands only a collapsed one.
        pullScaleLayout.setOnDragListener(new PullToScaleLayout.DragListener() {
            @Override
            public void DragUp() {
                if (!headerDownState) {
                    if (headerUpState) {
                        if (headerScaledUp) {
                            listHeadScaleAnimationUp();
                        }
                    }
                }
            }

            @Override
            public void DragDown() {
                if (!headerUpState) {
                    if (headerDownState) {
                        listHeadScaleAnimationDown();
                    }
                }
            }
        });

        saverButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        strongButton.setOnClickListener(this);
        oneKeyBoostButton.setOnClickListener(this);
        titleAddView.setOnClickListener(this);
        // Back is ignored while isBusy is set.
        actionBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isBusy)
                    onBackPressed();
            }
        });

        // The cache checkbox exists only below Android 6.0 and only when a header was inflated;
        // toggling it recomputes the displayed percentage.
        if (headerView != null && Build.VERSION.SDK_INT < 23) {
            systemCacheCheckBox = (CheckBox) headerView.findViewById(R.id.cbSystemCache);
            systemCacheCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    initLanguage();
                }
            });
        }
    }

    /**
     * Starts the app scan on a new thread and, on devices below Android 6.0 outside toolbar mode,
     * the cache size scan too. Results reach the UI only through uiHandler.
     */
    public void startScan() {
        scanning = true;
        if (!isSupportAccessibility()) {
            saverButton.setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.GONE);

        }
        saverButton.setText(R.string.scanning);

        // Toolbar launches use the apps passed in the intent; other launches ask BoostManager,
        // passing the same intent map and the "get_all" flag.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<AppTrafficBean> boostList;
                if (fromToolsBar) {
                    boostList = loadIntentApps();
                } else {
                    boostList = boostManager.getBoostAppList(SpeedBoostActivity.this,
                            (ApplicationEx) getApplication(),
                            (HashMap<String, Long>) getIntent().getSerializableExtra("speed_boost_data"),
                            getIntent().getBooleanExtra("get_all", false));
                }
                // selectedApps is replaced on the UI thread because the adapter and list read it
                // there.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (boostList != null) {
                            selectedApps.clear();
                            selectedApps.addAll(boostList);
                        }
                    }
                });
                // boostPercent is summed here on the worker thread from boostList, which holds the
                // same beans that are being copied into selectedApps.
                if (selectedApps != null) {
                    boostPercent = 0;
                    for (AppTrafficBean b : boostList) {
                        if (b.pinned) {
                            boostPercent += NumberFormatUtils.getBoostPercent(b.traffic);
                        }
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initLanguage();
                        }
                    });
                }
                // Message 1 is queued after the runnables above, so by the time it is handled
                // selectedApps is filled and the percentage is shown.
                uiHandler.sendEmptyMessage(1);
                if (enterSmartLock) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            animateOneKeyText();
                        }
                    });
                }
            }
        }).start();
        // cacheScanDone is true while no cache scan is running, so a new scan starts only if the
        // previous one has finished.
        if (cacheScanDone && Build.VERSION.SDK_INT < 23 && !fromToolsBar) {
            cacheScanThread.start();
        }
    }

    int boostedAppTotal = 0;
    int boostedTcpTotal = 0;

    /**
     * Hides the list and empty view until the scan ends; smart-lock launches also skip the loading
     * view because they boost straight away.
     */
    private void showLoading() {
        findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        if (!enterSmartLock)
            loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the scan result and sets the gauge. In every branch it checks the system cache box by
     * default.
     */
    private void showResultList() {
        scanning = false;
        boolean notEmpty = (selectedApps != null && selectedApps.size() > 0);

        appList.setVisibility(View.VISIBLE);

        if (!notEmpty) {
            viewQuery.id(R.id.splitter_apps).gone();
            viewQuery.id(R.id.cbSystemCache).checked(true);
        } else {
            viewQuery.id(R.id.splitter_apps).visible();
            viewQuery.id(R.id.cbSystemCache).checked(true);
        }
        batteryLayout.setVisibility(View.VISIBLE);
        // The gauge's two angles always add up to 200. For example, a boostPercent of 10 gives (10
        // + 3) * 2 = 26 for the boost arc and 174 for the rest, and the +3 keeps a zero result
        // visible as a 6-degree arc.
        if (appListAdapter != null && notEmpty) {
            if (!fromToolsBar) {
                initLanguage();
                speedBoostView.setDegrees(200 - (boostPercent + 3) * 2,
                        (boostPercent + 3) * 2);
                speedBoostView.initAnimation();
            } else {
                // In toolbar mode the gauge and number show the first app's established
                // connections instead, e.g. 30 connections gives angles 170 and 30.
                if (selectedApps != null && selectedApps.size() > 0) {
                    int count = selectedApps.get(0).getTcpEstablishedCount();

                    infoText.setText(R.string.speed_boost_title2);
                    networkPromotionText.setText(String.format("%d", count));

                    speedBoostView.setDegrees(200 - count, count);
                    speedBoostView.initAnimation();
                } else {
                    speedBoostView.setDegrees(200 - (boostPercent + 3) * 2,
                            (boostPercent + 3) * 2);
                    speedBoostView.initAnimation();
                }
            }
            saverButton.setText(R.string.save_battery);
            saverButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            listSourceLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.view_white).setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.VISIBLE);

            // Below Android 4.1 the accessibility service cannot be used, so the strong option is
            // removed from both the button bar and the footer.
            if (!isSupportAccessibility()) {
                strongButton.setVisibility(View.GONE);
                footerView.findViewById(R.id.Strong_layout).setVisibility(View.GONE);
            }

        } else {
            // Empty result: the list keeps only its header and footer, the loading view goes away,
            // and the gauge shows the base 6-degree arc.
            saverButton.setText(R.string.rescan);
            saverButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.view_white).setVisibility(View.VISIBLE);

            findViewById(R.id.empty_view).setVisibility(View.GONE);
            TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
            emptyText.setText(R.string.app_not_found);

            speedBoostView.setDegrees(200 - (boostPercent + 3) * 2,
                    (boostPercent + 3) * 2);

            speedBoostView
                    .initAnimation();
        }
    }

    /**
     * Entry point used by the buttons, auto-clean and activity results; it boosts without
     * runXboost, so it stops with a toast when nothing is selected.
     */
    private void startBoost() {
        boost(false);
    }

    /**
     * Builds resultAppList from the checked apps, then takes one of three paths. It warns and
     * stops when nothing is to be done. In accessibility mode it hands the apps to
     * PowerBoostWindow. In normal mode it records the operation and kills each app during a
     * per-app animation. runXboost lets the normal path run with an empty list, going straight to
     * the optimise items or the result.
     */
    private void boost(boolean runXboost) {
        if (selectedApps != null) {
            // The list is a copy, so removing unchecked apps leaves selectedApps and the adapter
            // untouched. boostedTcpTotal adds both connection counts, e.g. apps with (3
            // established, 1 listening) and (2, 0) give 6.
            resultAppList = new ArrayList<AppTrafficBean>();
            resultAppList.addAll(selectedApps);
            boostedTcpTotal = 0;
            for (Iterator<AppTrafficBean> iterator = resultAppList.iterator(); iterator
                    .hasNext(); ) {
                AppTrafficBean b = iterator.next();
                if (!b.pinned) {
                    iterator.remove();
                } else {
                    boostedTcpTotal += b.getTcpEstablishedCount();
                    boostedTcpTotal += b.getTcpListenCount();
                }
            }

            boostedAppTotal = resultAppList.size();
            for (AppTrafficBean b : resultAppList) {
                boostedPackages.add(b.packageName);
            }
            wirelessOptimizeItems.clear();
            // The cache is cleaned only when a size was found and its checkbox is checked.
            boolean cleanSystemCache = systemCacheSize > 0 && viewQuery.id(R.id.cbSystemCache).isChecked();

            // Nothing to boost. If the smart-lock box is checked, the settings are still saved and
            // the result screen opens with code 1; otherwise the user gets a toast and stays on
            // the page.
            if ((resultAppList == null || resultAppList.size() == 0) && !cleanSystemCache && !runXboost) {

                if (smartLockCheckBox != null && smartLockCheckBox.isChecked()) {
                    saveSmartLockState();
                    saveRealTimeProtectState();
                    ActivityLauncher.toSaveResultSpeedBoost(this, false, 1, boostPercent, getIntent().getBooleanExtra("enter_tools_bar", false), boostedAppTotal, boostedTcpTotal);
                    finish();
                    return;
                }

                Toast.makeText(this, getString(R.string.activity_savebattery_no_item), Toast.LENGTH_LONG).show();
                return;
            }

            // The cleaner runs beside the app boost at minimum priority, and its label goes first
            // in the optimise items that showCleanItems plays after the apps.
            if (cleanSystemCache && !systemCacheCleaning) {
                SystemCacheCleaner cleaner = new SystemCacheCleaner();
                cleaner.setPriority(Thread.MIN_PRIORITY);
                cleaner.start();
                wirelessOptimizeItems.add(0, new StringPair("system_cache", getString(R.string.clean_system_cache)));
            }

            // accessibilityPending false means the strong (accessibility) path; true means the
            // in-activity kill animation below.
            if (boostRequested) {
                if (!accessibilityPending) {
                    if (PowerAccessibilityService.isEnabled(SpeedBoostActivity.this)) {
                        requestInterstitialAds("SpeedBoost");


                        saveSmartLockState();
                        saveRealTimeProtectState();

                        // The global last-boost time is updated only when every found app was
                        // boosted and the launch was not from the toolbar.
                        if (selectedApps.size() == resultAppList.size() && !fromToolsBar) {
                            BoostManager.lastBoostTime = System.currentTimeMillis();
                        }

                        // On MIUI without popup permission, the boost is replaced by a dialog
                        // whose button leads to openPopupWindow; the user has to trigger the boost
                        // again afterwards.
                        if (RomUtils.isMiui() && !RomUtils.isMiuiPopupAllowed
                                (this)) {
                            SettingGuildPopupDialog pop = new SettingGuildPopupDialog(this);
                            pop.setListener(this);
                            pop.show();
                            Display windowManager = getWindowManager().getDefaultDisplay();
                            WindowManager.LayoutParams lp = pop.getWindow().getAttributes();

                            lp.width = windowManager.getWidth();
                            pop.getWindow().setAttributes(lp);

                        } else {

                            if (showResultPage) {
                                boostAd = new NativeAdLoader();
                                boostAd.initAd(this, "RESULT");
                                boostAd.loadAd(this, new NativeAdLoader.AdCallbacks() {

                                    @Override
                                    public void onFbLoaded() {
                                        LogUtils.print("onFbLoaded");
                                    }

                                    @Override
                                    public void onFbFailed(int errorCode) {
                                        LogUtils.print("onFbFailed :" + errorCode);
                                    }

                                });
                            }

                            // The list is reversed before PowerBoostWindow receives it. A
                            // SecurityException from the window drops back to the normal path by
                            // setting accessibilityPending and re-entering boost; other errors are
                            // swallowed.
                            try {
                                Collections.reverse(resultAppList);
                                PowerBoostWindow window = new PowerBoostWindow(SpeedBoostActivity.this, resultAppList, boostAppCount, extraCount, extraPercent, fromToolsBar, NumberFormatUtils.computeSpeedimprove(systemCacheSize), boostAd, showResultPage);
                                window.init();
                                window.setWirelessOptimizeList(wirelessOptimizeItems);
                                if (getIntent() != null)
                                    window.setbFromToolbar(isEnterToolsbar());
                                window.doBoost();
                                updateCleanStats();
                            } catch (SecurityException se) {
                                accessibilityPending = true;
                                startBoost();
                            } catch (Exception e) {
                            }
                        }

                    } else {

                        // Service not enabled: the dialog sends the user to system settings, and
                        // onActivityResult code 1586 restarts the strong boost if the service was
                        // turned on.
                        SettingGuildDialog dialog = new SettingGuildDialog(SpeedBoostActivity.this);
                        dialog.setListener(new SettingGuildDialog.GuildListener() {

                            @Override
                            public void opensystemsting() {
                                openAccessibilitySettings();
                            }
                        });

                        dialog.show();
                        Display windowManager = getWindowManager().getDefaultDisplay();
                        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

                        lp.width = windowManager.getWidth();
                        dialog.getWindow().setAttributes(lp);
                    }

                } else {
                    if (selectedApps.size() == resultAppList.size() && !fromToolsBar) {
                        BoostManager.lastBoostTime = System.currentTimeMillis();
                    }

                    saveSmartLockState();
                    saveRealTimeProtectState();

                    settingManager.setLong("SPEED_BOOST_FLAG", System.currentTimeMillis());

                    // Normal path: switches the screen from the list to the boost animation area
                    // before any app is killed.
                    cleanList = (ListView) findViewById(R.id.clean_list);
                    cleanAdapter = new BatterySaverAdapter(SpeedBoostActivity.this, resultAppList);

                    headerLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);

                    View power_consumption_list = findViewById(R.id.power_consumption_list);
                    if (power_consumption_list != null)
                        power_consumption_list.setVisibility(View.GONE);

                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                    findViewById(R.id.view_white).setVisibility(View.GONE);
                    saverButton.setVisibility(View.GONE);
                    batteryLayout.setVisibility(View.GONE);
                    findViewById(R.id.rl_img_source).setVisibility(View.VISIBLE);
                    listSourceLayout.setVisibility(View.GONE);
                    final List<AppTrafficBean> temp = resultAppList;
                    if (resultAppList != null && resultAppList.size() > 0) {
                        // The boost is stored as one operation record listing every boosted
                        // package, and the clean counters are bumped once per boost, not per app.
                        OperationRecordDao operationRecordDao
                                = (OperationRecordDao) DaoFactory.getInstance()
                                .createItemDao(3);
                        final OperationRecord item = new OperationRecord();
                        final List<PackageInfo2> packageInfos = new ArrayList<PackageInfo2>();

                        item.setType(41);
                        item.setDescription(getString(R.string.activity_historyrecord_savebattery_description));
                        item.setTimestamp(System.currentTimeMillis());

                        for (int i = 0; i < temp.size(); i++) {
                            AppTrafficBean app = temp.get(i);

                            PackageInfo2 info = new PackageInfo2();
                            info.setPackagsname(app.packageName);
                            packageInfos.add(info);
                        }
                        item.setPackageinfo(packageInfos);
                        operationRecordDao.saveItem(item);
                        updateCleanStats();
                        if (packageInfos.size() > 0) {
                            resultShown = true;
                            titleAddView.setVisibility(View.GONE);
                            // On Android 6.0 and later the interstitial needs at least two boosted
                            // apps, below that one is enough.
                            if (Build.VERSION.SDK_INT >= 23 && packageInfos.size() > 1 ||
                                    Build.VERSION.SDK_INT < 23 && packageInfos.size() > 0)
                                requestInterstitialAds("SpeedBoost_normal");
                            // Each cycle lasts 2000 ms and handles one app. The first 30% brings
                            // the icon in and the last 30% fills the circle and fades the icon
                            // out. For example, at fraction 0.15, f = 0.5 gives alpha 0.5 with the
                            // icon halfway from the layout bottom to centre; at 0.85, f = 0.5
                            // gives alpha 0.5 at scale 1.5.
                            android.animation.ValueAnimator animator = AnimationUtil.newValueAnimator(2000, new TypeEvaluator<Object>() {
                                @Override
                                public Object evaluate(float fraction, Object startValue, Object endValue) {
                                    if (fraction < 0.3) {
                                        float f = fraction / 0.3f;
                                        iconImageView.setAlpha(f);
                                        iconImageView.setScaleX(f);
                                        iconImageView.setScaleY(f);
                                        // At f = 1 the icon top ends at (H - h) / 2, centring an
                                        // icon of height h in the layout of height H; at f = 0 it
                                        // sits just below the layout.
                                        iconImageView.setY(imgLayout.getHeight() - f * (imgLayout.getHeight() + iconImageView.getHeight()) / 2);
                                    } else if (fraction > 0.7) {
                                        float f = (fraction - 0.7f) / 0.3f;
                                        bigCircleView.setProgress(f);
                                        iconImageView.setAlpha(1 - f);
                                        iconImageView.setScaleX(1 + f);
                                        iconImageView.setScaleY(1 + f);
                                    }
                                    return null;
                                }
                            });
                            // With N apps the animation repeats N - 1 times, so it runs N cycles.
                            // onAnimationStart kills app 0 and each repeat kills the next, e.g. N
                            // = 3 kills indexes 0, 1 and 2.
                            animator.setRepeatCount(packageInfos.size() - 1);
                            animator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    bigCircleView.setProgress(1);
                                    animIndex = 0;
                                    boostManager.killapp(SpeedBoostActivity.this, packageInfos.get(animIndex).getPackagsname());
                                    bigCircleView.setVisibility(View.VISIBLE);
                                    AppIconLoader.setImage(packageInfos.get(animIndex).getPackagsname(), getPackageManager(), iconImageView);
                                    boostIntText1.setText("" + (animIndex + 1));
                                    boostIntText2.setText("/" + packageInfos.size());
                                    // The result-page ad is preloaded while the apps are killed,
                                    // unless the launch came from the guide.
                                    if (showResultPage && !fromGuidePage) {
                                        boostAd = new NativeAdLoader();
                                        boostAd.initAd(SpeedBoostActivity.this, "RESULT");
                                        boostAd.loadAd(SpeedBoostActivity.this, new NativeAdLoader.AdCallbacks() {

                                            @Override
                                            public void onFbLoaded() {
                                                LogUtils.print("onFbLoaded");
                                            }

                                            @Override
                                            public void onFbFailed(int errorCode) {
                                                LogUtils.print("onFbFailed :" + errorCode);
                                            }

                                        });
                                    }
                                }

                                // Runs after the last cycle and moves on to the optimise items or
                                // the result screen.
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    finishBoost();
                                    bigCircleView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                    bigCircleView.setProgress(1);
                                    animIndex++;
                                    // The bound check guards against a repeat beyond the last
                                    // package; a failed kill or icon load is skipped and the
                                    // counter still advances.
                                    if (animIndex < packageInfos.size()) {
                                        try {
                                            boostManager.killapp(SpeedBoostActivity.this, packageInfos.get(animIndex).getPackagsname());

                                            AppIconLoader.setImage(packageInfos.get(animIndex).getPackagsname(), getPackageManager(), iconImageView);
                                            boostIntText1.setText("" + (animIndex + 1));
                                            boostIntText2.setText("/" + packageInfos.size());
                                        } catch (Exception e) {

                                        }
                                    }
                                }

                            });
                            animator.start();
                        } else {
                            finishBoost();
                        }
                    } else {
                        finishBoost();
                    }
                }
            }
        }
    }

    /**
     * Plays the queued optimise item labels when there are any, otherwise opens the result screen
     * with code 3.
     */
    private void finishBoost() {
        if (wirelessOptimizeItems.size() != 0)
            showCleanItems();
        else {
            goToResult(3);
        }
    }

    /**
     * Copies the smart-lock checkbox state into the stored setting, turning smart lock off again
     * if the box is unchecked.
     */
    private void saveSmartLockState() {
        if (smartLockCheckBox != null) {
            SmartLockUtils.setSmartlockOpen(this, smartLockCheckBox.isChecked());
            if (smartLockCheckBox.isChecked()) {
                FlurryAgent.logEvent("SmartLock-网速优化-开启");
            }
        }
    }

    /**
     * Only turns protection on; an unchecked box leaves the stored setting as it is.
     */
    private void saveRealTimeProtectState() {
        if (realTimeProtectCheckBox != null && realTimeProtectCheckBox.isChecked()) {
            SettingManager.getSettingInstance(this).setRealTimeProtect(true);
            FlurryAgent.logEvent("网速优化-实时保护选项-开启");
        }
    }

    /**
     * Shows each optimise label in turn with the fade animation, removing each one from the list
     * as it is shown; when the list is empty at the end of a cycle, the result screen opens with
     * code 3.
     */
    private void showCleanItems() {
        viewQuery.id(R.id.rl_img_source).gone();
        cleanRoteView.setVisibility(View.GONE);
        viewQuery.id(R.id.llOptimizeItem).visible();

        viewQuery.id(R.id.wifiWaveView).visible();
        wifiWaveView.setAlpha(1f);
        wifiWaveView.duang();

        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_out);
        final TextView tv = (TextView) findViewById(R.id.txtOptimizeItem);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The same Animation object is restarted for every remaining label, so the chain goes
            // on until the list runs dry.
            @Override
            public void onAnimationEnd(Animation _anim) {
                if (wirelessOptimizeItems.size() == 0) {
                    tv.clearAnimation();
                    viewQuery.id(R.id.llOptimizeItem).gone();
                    goToResult(3);
                } else {
                    tv.setText(wirelessOptimizeItems.get(0).second);
                    tv.startAnimation(_anim);
                    wirelessOptimizeItems.remove(0);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The first label is shown and removed before the animation starts, so onAnimationEnd
        // begins with the second one.
        if (tv != null && wirelessOptimizeItems != null && wirelessOptimizeItems.size() > 0 && wirelessOptimizeItems.get(0) != null && wirelessOptimizeItems.get(0).second != null) {
            try {
                tv.setText(wirelessOptimizeItems.get(0).second);
                tv.startAnimation(anim);
                wirelessOptimizeItems.remove(0);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Guide launches with a loaded "result_page" ad open the ad result screen instead of the
     * normal one; every other case goes through finishWithResult with the given code.
     */
    private void goToResult(int boostResult) {
        NativeAdLoader mSuspendNativeAd = appContext.adLoaderMap.get("result_page");
        if (mSuspendNativeAd != null && mSuspendNativeAd.isAdLoaded() && fromGuidePage) {

            // A zero percentage is shown as 3 on the ad result screen, matching the gauge's base
            // value.
            if (boostPercent == 0) boostPercent = 3;

            AdResultLauncher.boostToResult(this, mSuspendNativeAd, boostPercent, boostedAppTotal, boostedTcpTotal, isEnterToolsbar());
        } else {
            finishWithResult(boostResult);
        }
    }

    /**
     * Publishes the boosted packages, updates the smart-lock boost frequency and time, opens the
     * result activity and finishes this one.
     */
    private void finishWithResult(int boostResult) {
        StickyEventMessage.postRemote(new EventBoostApps(boostedPackages), false);
        SmartLockUtils.countBoostFrequency(this);
        SmartLockUtils.saveBoostTime(this);
        ActivityLauncher
                .toSaveResultSpeedBoost(this, false, boostResult, boostPercent, getIntent().getBooleanExtra("enter_tools_bar", false), boostedAppTotal,
                        boostedTcpTotal, isEnterSmartLock());
        finish();
    }

    /**
     * Normal sets accessibilityPending true (kill animation) and Strong sets it false
     * (accessibility service) before starting the boost.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_Normal:
                boostRequested = true;
                accessibilityPending = true;
                startBoost();
                break;
            case R.id.bt_Strong:
                boostRequested = true;
                accessibilityPending = false;
                startBoost();
                break;
            case R.id.battery_saver_titleimg_add:
                if (!isBusy && !fromGuidePage) {
                    ActivityLauncher.toAppIgnoreList(this, 0);
                }
                break;
            case R.id.llJunkClean:
                ActivityLauncher.toJunkClean(this, false);
                break;
            default:
                break;
        }
    }

    /**
     * The accessibility boost is treated as available from Android 4.1 (API 16).
     */
    public boolean isSupportAccessibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Back does nothing while busy, in guide mode, or once the boost result is showing. Toolbar
     * and smart-lock launches go back to the main screen before finishing.
     */
    @Override
    public void onBackPressed() {
        if (!isBusy && !fromGuidePage && !resultShown) {
            if (isEnterToolsbar() || enterSmartLock) {
                ActivityLauncher.toMain(this, 0);
            }
            finish();
        }
    }

    /**
     * A guide launch is closed when the user leaves with Home or a similar key.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (fromGuidePage) {
            finish();
        }
    }

    /**
     * Refreshing the adapter picks up checkbox changes made while another screen was on top.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent("网络加速页面");
        if (isEnterToolsbar()) {
            FlurryAgent.logEvent("网络加速页面--工具栏");
        }
        if (appListAdapter != null) appListAdapter.notifyDataSetChanged();
    }

    /**
     * The update broadcast goes out before teardown. Clearing selectedApps and recycling the clean
     * adapter release the beans and their icons, and the traffic database opened in onCreate is
     * closed.
     */
    @Override
    protected void onDestroy() {
        sendBroadcast(new Intent("com.fentedex.powerwifi.update"));
        super.onDestroy();
        unregisterEvent();
        if (selectedApps != null) {
            selectedApps.clear();
        }
        if (cleanAdapter != null) {
            cleanAdapter.recycle();
        }
        trafficDao.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the ignore list: apps in the AppLockDao store are unchecked, and the rest
            // are checked if they are user apps.
            case 0:
                HashMap<String, String> boosted = loadBoostedPackages();
                for (AppTrafficBean b : selectedApps) {
                    b.pinned = !boosted.containsKey(b.packageName) && SmartLockUtils.isUserApp(b.packageName, this);
                }
                appListAdapter.notifyDataSetChanged();
                break;
            // Back from accessibility settings: if the service is now on, the strong boost starts
            // at once and the settings are saved inside a short analytics session.
            case 1586:
                if (PowerAccessibilityService.isEnabled(getApplicationContext())) {
                    FlurryAgent.onStartSession(this.getBaseContext());

                    boostRequested = true;
                    accessibilityPending = false;
                    startBoost();
                    saveSmartLockState();
                    saveRealTimeProtectState();
                    settingManager.setLong("SPEED_BOOST_FLAG", System.currentTimeMillis());
                    FlurryAgent.onEndSession(this.getBaseContext());

                }
                break;
            default:
                break;
        }
    }

    /**
     * Event-bus callback delivered on the main thread once registerEvent has run.
     */
    public void onEventMainThread(EventOnHomeClick e) {
        AppFunctionGuide.setIsShowNewbieGuideFirewallDialog(e.state);
    }

    /**
     * Collapses the header over 500 ms. The gauge shrinks to 35% at the top left, the texts move
     * beside it, and the list rises 160 dp. The starting positions are saved in fields so
     * listHeadScaleAnimationDown can return to them.
     */
    public void listHeadScaleAnimationUp() {
        pullScaleLayout.setIsUpAniRuning(true);
        final int iConDefaultY = DisplayUtils.dp2Px(15);
        final int degreesV = DisplayUtils.dp2Px(48);
        final int w = speedBoostView.getWidth();

        headerDownState = true;
        final int padingLeft = DisplayUtils.dp2Px(72);
        final int padingWord = DisplayUtils.dp2Px(16);
        final int padingHead = DisplayUtils.dp2Px(160);

        final int word2Offset = DisplayUtils.dp2Px(6);

        android.animation.ValueAnimator downAnimation = new android.animation.ValueAnimator();

        downAnimation.setDuration(500);
        downAnimation.setObjectValues(new Object());

        // The list is made 160 dp taller before it slides up by 160 dp, so its bottom edge stays
        // on screen.
        listLayoutParams = listSourceLayout.getLayoutParams();
        listHeight = listSourceLayout.getHeight();
        listLayoutParams.height = listHeight
                + padingHead;
        degreesStart = (int) speedBoostView.getX();
        boostIconY = (int) speedBoostView.getY();
        infoTextX = (int) infoText.getX();
        infoTextY = (int) infoText.getY();

        promotionTextX = (int) networkPromotionText.getX();
        promotionTextY = (int) networkPromotionText.getY();

        listSourceLayout.setLayoutParams(listLayoutParams);

        // The list's resting Y is taken once, so later collapses all start from the original
        // position.
        if (listOriginY == 0) listOriginY = listSourceLayout.getY();

        downAnimation.setEvaluator(new TypeEvaluator<Object>() {

            @Override
            public Object evaluate(float fraction, Object startValue,
                                   Object endValue) {
                float f = 0.65f;
                float scalePercent = 1 - f * fraction;
                speedBoostView.setScaleX(scalePercent);
                speedBoostView.setScaleY(scalePercent);

                // Scaling keeps the centre fixed, so offsetX is the gap between the scaled and
                // unscaled left edges. For example, w = 200 at the end gives scale 0.35 and
                // offsetX = 65, and setting X to padingLeft - 65 puts the visible left edge at 72
                // dp.
                float offsetX = (w - scalePercent * w) / 2;

                speedBoostView.setX(degreesStart - (degreesStart - padingLeft) * fraction - offsetX * fraction);
                speedBoostView
                        .setY(boostIconY - (boostIconY - iConDefaultY) * fraction - degreesV * fraction);
                infoText.setX(infoTextX
                        + (padingLeft + offsetX + padingWord - infoTextX)
                        * fraction);
                infoText.setY(infoTextY - (infoTextY - iConDefaultY - word2Offset) * fraction);

                networkPromotionText.setX(promotionTextX + (offsetX + padingLeft + padingWord - promotionTextX) * fraction);
                networkPromotionText.setY(promotionTextY - (promotionTextY - iConDefaultY - infoText.getHeight() - word2Offset) * fraction);

                // The list moves linearly from its resting Y to 160 dp higher.
                listSourceLayout.setY(listOriginY - padingHead * fraction);

                return null;
            }
        });
        // When the animation ends, headerUpState is cleared so the next drag down can expand the
        // header.
        downAnimation.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(android.animation.Animator z) {
                pullScaleLayout.setIsDraggedUp(false);
                pullScaleLayout.setIsUpAniRuning(false);

                headerUpState = false;
            }
        });

        downAnimation.start();
    }

    /**
     * Positions of the gauge and texts taken at the start of the collapse; the expand animation
     * returns the views to them.
     */
    int boostIconY;
    int infoTextX;
    int infoTextY;
    int promotionTextX;
    int promotionTextY;

    /**
     * Expands the header over 500 ms by moving each view from where it is now back to the saved
     * positions, scaling the gauge from 35% to full size. When it ends, the list's original height
     * is restored.
     */
    public void listHeadScaleAnimationDown() {
        pullScaleLayout.setIsDownAniRuning(true);
        headerUpState = true;
        final int padingHead = DisplayUtils.dp2Px(160);
        android.animation.ValueAnimator upAnimation = new android.animation.ValueAnimator();
        upAnimation.setDuration(500);
        upAnimation.setObjectValues(new Object());

        final int startX = (int) speedBoostView.getX();
        final int startY = (int) speedBoostView.getY();

        final int infoStartX = (int) infoText.getX();
        final int infoStartY = (int) infoText.getY();

        final int promotionStartX = (int) networkPromotionText.getX();
        final int promotionStartY = (int) networkPromotionText.getY();

        final float listSourceStart = listSourceLayout.getY();

        upAnimation.setEvaluator(new TypeEvaluator<Object>() {

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Scale runs from 0.35 to 1, the reverse of the collapse, which ends at 1 - 0.65.
                float scalePercent = 0.35f + 0.65f * fraction;

                speedBoostView.setScaleX(scalePercent);
                speedBoostView.setScaleY(scalePercent);

                speedBoostView.setX(startX + (degreesStart - startX) * fraction);
                speedBoostView.setY(startY + (boostIconY - startY) * fraction);

                infoText.setX(infoStartX + (infoTextX - infoStartX) * fraction);
                infoText.setY(infoStartY + (infoTextY - infoStartY) * fraction);

                networkPromotionText.setX(promotionStartX + (promotionTextX - promotionStartX) * fraction);
                networkPromotionText.setY(promotionStartY + (promotionTextY - promotionStartY) * fraction);

                listSourceLayout.setY(listSourceStart + padingHead * fraction);

                return null;
            }
        });
        // The list height is put back only after the list has slid back down, so its bottom edge
        // stays on screen during the move.
        upAnimation.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(android.animation.Animator z) {
                pullScaleLayout.setIsDraggedUp(true);

                pullScaleLayout.setIsDownAniRuning(false);
                headerDownState = false;
                listLayoutParams.height = listHeight;
                listSourceLayout.setLayoutParams(listLayoutParams);

            }
        });

        upAnimation.start();

    }

    /**
     * Reads every package stored through AppLockDao (the apps the user unchecked) into a map used
     * as a set.
     */
    private HashMap<String, String> loadBoostedPackages() {
        List<OperationLog> logs = new AppLockDao().findAllItems();
        HashMap<String, String> map = new HashMap<String, String>();
        for (OperationLog log : logs) {
            String packageName = log.getPackageinfo().getPackagsname();
            map.put(packageName, packageName);
        }
        return map;
    }

    private static class AppViewHolder {
        ImageView icon;
        CheckBox checkBox;
        TextView sizeText;
        TextView nameText;
        TextView connectCountText;
        BatteryProgressBar progressBar;
    }

    /**
     * Adds one to the total and today's boost counters and records the time of this boost in the
     * rating preferences.
     */
    private void updateCleanStats() {
        int times = RatePreferences.getCleanTimes(getApplicationContext());
        RatePreferences.setCleanTimes(getApplicationContext(), times + 1);
        int boostTimes = RatePreferences.getTodayBoostTimes(getApplicationContext());
        RatePreferences.setTodayBoostTimes(getApplicationContext(), boostTimes + 1);
        RatePreferences.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());

    }

    /**
     * Opens the accessibility settings; the bottom toast appears only when that call reports
     * success.
     */
    private void openAccessibilitySettings() {
        if (PowerAccessibilityService.showAccessibilitySettings(this)) {
            try {
                BottomToast.newInstance(getApplication()).show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Receives one package-size result per request, possibly on a thread other than the UI thread.
     * Each result is added to systemCacheSize, and cacheScanIndex counts finished callbacks so the
     * scan thread knows when all have arrived.
     */
    class PackageStatsObserver extends IPackageStatsObserver.Stub {
        @SuppressLint("NewApi")
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            try {
                // From API 14 the external cache size is added as well.
                if (Build.VERSION.SDK_INT >= 14) {
                    systemCacheSize += pStats.cacheSize + pStats.externalCacheSize;
                } else {
                    systemCacheSize += pStats.cacheSize;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The counter is increased in finally, so failed callbacks also count toward
                // completion; UI updates stop once the scan has timed out.
                if (!cacheScanTimedOut) {
                    uiHandler.sendEmptyMessage(3);
                }
                cacheScanIndex++;
            }

        }
    }

    /**
     * Lists the installed apps, asks for each one's size, then polls every 50 ms until every
     * callback has arrived or 60 seconds have passed since the requests began. Message 4 is sent
     * in finally, so cacheScanDone is set back to true even on error or early return.
     */
    private Thread cacheScanThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                cacheScanDone = false;

                installedApps = packageManager.getInstalledApplications(0);

                if (installedApps == null) {
                    return;
                }
                scanCacheSizes();
                // wait for the asynchronous size callbacks, giving up after one minute
                while (cacheScanIndex < installedApps.size()) {
                    if (System.currentTimeMillis() - scanStartTime > 60000) {
                        cacheScanTimedOut = true;
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                uiHandler.sendEmptyMessage(4);
            }
        }
    });

    /**
     * Resets the totals and start time, then sends one asynchronous size request per installed
     * app; the results come in through PackageStatsObserver.
     */
    private void scanCacheSizes() {
        try {
            cacheScanTimedOut = false;
            systemCacheSize = 0;
            cacheScanIndex = 0;
            scanStartTime = System.currentTimeMillis();

            if (null != installedApps) {
                for (ApplicationInfo packageInfo : installedApps) {
                    if (cacheScanTimedOut) {
                        break;
                    }
                    String packageName = packageInfo.packageName;
                    getPackageCacheSize(packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the hidden PackageManager.getPackageSizeInfo through reflection. From API 17 that
     * method also takes a user id, computed as the caller's uid divided by the 100000-wide
     * per-user uid range: uid 10123 gives user 0, and uid 1010123 gives user 10. Errors are
     * printed and the app is skipped, so its callback never arrives.
     */
    protected void getPackageCacheSize(String packageName) {
        if (null == packageName) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getPackageSizeInfo
                Method localMethod = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class,
                        IPackageStatsObserver.class);
                localMethod.invoke(packageManager, packageName, android.os.Process.myUid() / 100000, new PackageStatsObserver());
            } else {
                // getPackageSizeInfo
                Method localMethod = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                localMethod.invoke(packageManager, packageName, new PackageStatsObserver());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees cache storage through the hidden freeStorageAndNotify method. The external cache
     * folders of the apps in Constants.boostExcludedApps are renamed away first and renamed back
     * in the completion callback.
     */
    private class SystemCacheCleaner extends Thread {
        @Override
        public void run() {
            systemCacheCleaning = true;

            moveCacheDirsAside();

            Class<?>[] args = new Class[]{long.class, IPackageDataObserver.class};
            Object[] methodArgs = new Object[2];
            // Long.MAX_VALUE asks for as much space as possible to be freed.
            Long mCacheSize = Long.MAX_VALUE;
            methodArgs[0] = mCacheSize;

            try {
                Method m = packageManager.getClass().getMethod("freeStorageAndNotify", args);
                if (m != null) {
                    m.invoke(packageManager, mCacheSize, new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                            restoreCacheDirs();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The flag clears as soon as the reflective call returns or throws, which may be
                // before the observer has renamed the folders back.
                systemCacheCleaning = false;
            }
        }
    }

    /**
     * Renames Android/data/<pkg>/cache to cache1 on mounted external storage for each listed
     * package, so those folders are not named cache while storage is freed; errors are swallowed.
     */
    private void moveCacheDirsAside() {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return;

            File externalDir = Environment.getExternalStorageDirectory();
            for (String pkgName : Constants.boostExcludedApps) {
                String path = externalDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + pkgName + "/cache";
                File cacheFile = new File(path);
                if (cacheFile != null && cacheFile.exists() && cacheFile.isDirectory()) {
                    File cacheFile2 = new File(externalDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + pkgName + "/cache1");
                    cacheFile.renameTo(cacheFile2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reverses moveCacheDirsAside by renaming each cache1 back to cache when it exists; nothing
     * happens if storage is not mounted.
     */
    private void restoreCacheDirs() {
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return;

            File externalDir = Environment.getExternalStorageDirectory();
            for (String pkgName : Constants.boostExcludedApps) {
                String path = externalDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + pkgName + "/cache1";
                File cacheFile = new File(path);
                if (cacheFile != null && cacheFile.exists() && cacheFile.isDirectory()) {
                    File cacheFile2 = new File(externalDir.getAbsolutePath() + File.separator + "Android/data" + File.separator + pkgName + "/cache");
                    cacheFile.renameTo(cacheFile2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from the MIUI popup dialog; it opens the ROM's permission screen for this app.
     */
    @Override
    public void openPopupWindow() {
        RomUtils.openAppPremissionActivity(this);
    }
}
