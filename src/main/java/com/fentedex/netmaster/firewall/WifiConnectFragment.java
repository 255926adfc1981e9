/*
 * Shows nearby Wi-Fi networks in three groups (saved, open and password-protected) under a header
 * with the current connection, live speed, a safe-check progress display and a boost button.
 * Broadcasts go through wifiReceiver into WifiAdmin, which calls back into the WifiStateListener
 * methods here. Those callbacks reach depthRefreshListView, which reloads history records, scan
 * results and saved configurations on a private HandlerThread. updateWifiList then sorts the
 * networks into groups and posts the rebuilt row list to the main thread. The flags connecting,
 * connected and checking are shared by the callbacks, the safe-check thread and the header, and
 * together they decide item status and whether the button is enabled.
 */
package com.fentedex.netmaster.firewall;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.adapter.WifiClosedAdapter;
import com.fentedex.netmaster.adapter.WifiConnectAdapter;
import com.fentedex.netmaster.beans.WifiInfo2;
import com.fentedex.netmaster.dao.WhereBuilder;
import com.fentedex.netmaster.dao.WifiDao;
import com.fentedex.netmaster.dialog.PasswordDialog;
import com.fentedex.netmaster.dialog.WifiDetailDialog;
import com.fentedex.netmaster.dialog.WifiOperationDialog;
import com.fentedex.netmaster.domain.WifiRecord;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventOpenWifi;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.eventbus.message.EventWifiInfoChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiScanMode;
import com.fentedex.netmaster.eventbus.message.FlagEvent;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.manager.WifiApManager;
import com.fentedex.netmaster.manager.WifiConfigManager;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.DisableSwipeRefreshLayout;
import com.fentedex.netmaster.view.RedTipTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the menu listener for the operation dialog and as WifiAdmin's state listener. The list
 * view switches between listAdapter while Wi-Fi is on and baseAdapter while it is off.
 */
public class WifiConnectFragment extends Fragment implements
        WifiOperationDialog.OnOperateClickListener, WifiAdmin.WifiStateListener {

    /**
     * Set from the display metrics in initDisplayMetrics and only read through getDensity.
     */
    private float density;
    private long usedDataSize;
    private long totalMonthFlow;
    /**
     * Backs listAdapter. It holds label rows followed by the network rows of each group. It is
     * rebuilt only inside the runnable that updateWifiList posts to the main thread, so the item
     * click handler reads a list that only the UI thread changes.
     */
    private List<WifiInfo2> wifiItems;
    /**
     * Created in initViews during onCreateView, so its posts run on the main thread. onDestroy
     * drops all pending posts.
     */
    private Handler mHandler;
    /**
     * Created in onCreate. openWifi closes the hotspot through it before it turns Wi-Fi on.
     */
    private WifiApManager hotspotMgr;
    /**
     * 当前连接的Item
     */
    private WifiInfo2 connectingItem;
    /**
     * 搜索到的wifi扫描结果
     */
    private List<ScanResult> scanResults;

    /**
     * system configuration
     */
    private List<WifiConfiguration> configurations;
    /**
     * Keyed by SSID with surrounding quotes removed, so it matches removeQuotedString of a scan
     * SSID. It is rebuilt on the work thread and read and changed by main-thread click handlers,
     * hence the concurrent map.
     */
    private ConcurrentHashMap<String, WifiConfiguration> savedConfigs;
    /**
     * Keyed by the raw ScanResult SSID, not the unquoted form. depthRefreshListView refills it
     * from WifiDao before each rebuild.
     */
    private HashMap<String, WifiRecord> savedRecords;
    private WifiOperationDialog operationDialog;
    /**
     * connecting is set when a connect starts, by the user or by onConnecting. onConnected,
     * onDisconnected, onPasswordError and the Wi-Fi-off callbacks clear it. While it is set,
     * updateHeader keeps the check button disabled.
     */
    private boolean connecting = false;
    private boolean connected = false;
    /**
     * True while the safe-check thread runs. Disconnect and Wi-Fi-off callbacks clear it to make
     * that thread stop at its next test.
     */
    private boolean checking = false;
    /**
     * 刷新WiFi列表的工作线程
     */
    private Handler workHandler;
    /**
     * Screen width in pixels, used as the width of the password dialog.
     */
    private int screenWidth;

    /**
     * Holds the last safe-check thread so startSafeCheck can refuse to start a second one while it
     * is alive.
     */
    private Thread safeCheckThread;
    private WifiConnectAdapter listAdapter;
    /**
     * The adapter shown while Wi-Fi is off. onDisabling and onDisabled swap it in, and
     * depthRefreshListView swaps listAdapter back once Wi-Fi is enabling or enabled.
     */
    private BaseAdapter baseAdapter;
    private WifiAdmin wifiHelper;
    private LinearLayout stateLayout;
    private LinearLayout speedLayout;
    private View rootView;

    private ListView listView;

    private View noneNearbyView;
    private View footerView;
    /**
     * Fallback text passed to FileSizeUtils for zero sizes. initFooter replaces the initial "0"
     * with the formatted zero plus the short byte unit.
     */
    private String zeroSizeText = "0";

    private SharedPreferences sp;
    /**
     * Comes from WifiAdmin.getType or from EventConnectionTypeChanged. The value 268435458 keeps
     * the check button disabled.
     */
    private int networkType;
    /**
     * Carrier-supplied type name from EventConnectionTypeChanged. setNetworkState puts it in front
     * of the mobile generation label when it is not empty.
     */
    private String networkName = "";
    /**
     * Set when the user submits a password. While it is true, onDisconnected does not overwrite
     * the "connecting" header with the mobile or other network state. A successful connect or a
     * wrong password clears it.
     */
    private boolean pendingConnect = false;
    private WifiDetailDialog connectDialog;

    private View titleView;
    private RedTipTextView startCheckText;

    /**
     * Tracks onResume and onPause. A safe check after connecting only starts while the fragment is
     * resumed.
     */
    private boolean resumed = false;
    /**
     * Makes the Wi-Fi-off teardown run once. onDisabling clears it, so a later onDisabled skips
     * the adapter swap. onEnabling and onEnabled set it again.
     */
    private boolean wifiEnabledFlag = true;

    private LinearLayout startCheckLayout;
    private View refreshView;
    private View openGpsView;

    private LinearLayout nativeAdContainer;

    private TextView downloadSpeedText, uploadSpeedText;
    private DisableSwipeRefreshLayout refreshLayout;

    private View imgDownload, imgDownloadCopy;
    private ProgressBar titleProgressBar;
    private TextView connectNameText, connectStateText;

    /**
     * The hotspot manager is made once per fragment instance, separate from the view setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hotspotMgr = new WifiApManager(getActivity());
    }

    /**
     * Builds the view only on the first call and returns the kept rootView afterwards, so threads,
     * receivers and listeners are not set up twice. The order matters: the work thread must exist
     * before any refresh posts to it. initViews creates wifiHelper and the views that initFooter,
     * setListeners and the receiver use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (null == rootView) {
            // Inflated without a parent. The root is kept in a field and reused on later calls.
            rootView = inflater.inflate(R.layout.fragment_wifi_connect, null);
            // Adds 26dp of top padding on API 21 and above.
            if (Build.VERSION.SDK_INT >= 21) {
                rootView.setPadding(0, DisplayUtils.dp2Px(26), 0, 0);
            }
            savedRecords = new HashMap<>();
            startWorkThread();
            initViews();
            initFooter();
            setListeners();
            initDisplayMetrics();

            registerWifiReceiver();
            // registerSticky also hands any sticky events already posted to the matching
            // onEventMainThread methods. The check stops a second registration.
            if(!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }
            // Seeds networkType from the active network before any connectivity event arrives, and
            // draws the header from it.
            networkType = WifiAdmin.getType(((ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo());
            setNetworkState(networkType);
            // Seeds connected from the supplicant state, so computeItemStatus can mark the current
            // network before any callback arrives.
            SupplicantState ss = wifiHelper.getConnectionInfo()
                    .getSupplicantState();
            connected = ss == SupplicantState.COMPLETED;
        }

        return rootView;
    }

    /**
     * The looper thread for list work. DAO queries, scan-list reads and grouping run here instead
     * of on the UI thread.
     */
    private void startWorkThread() {
        HandlerThread workThread = new HandlerThread("WifiConnectDevice");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * Finds the header views inside titleView, creates wifiHelper and the shared collections, and
     * attaches listAdapter. The footer is built here but only attached in initFooter.
     */
    private void initViews() {
        mHandler = new Handler();
        titleView = findViewByIdWrapper(R.id.wifi_connect_ad_title);
        titleProgressBar = (ProgressBar) titleView.findViewById(R.id.title_progressBar);
        startCheckLayout = (LinearLayout) titleView.findViewById(R.id.start_check2);
        startCheckText = (RedTipTextView) titleView.findViewById(R.id.start_check_text);
        startCheckText.setShowRedTip(false);

        connectNameText = (TextView) titleView.findViewById(R.id.connect_name);
        connectStateText = (TextView) titleView.findViewById(R.id.connect_state);

        // The preferences are read only when the activity is still alive at this point.
        if (getActivity() != null && !getActivity().isFinishing()) {
            sp = getActivity().getSharedPreferences(
                    "wifiAcceleration", Context.MODE_PRIVATE);
        }

        stateLayout = (LinearLayout) titleView
                .findViewById(R.id.state_layout);

        speedLayout = (LinearLayout) titleView.findViewById(R.id.speed_layout);

        downloadSpeedText = (TextView) titleView.findViewById(R.id.network_speed_num);
        uploadSpeedText = (TextView) titleView.findViewById(R.id.network_upload_speed_num);
        imgDownload = titleView.findViewById(R.id.img_download);
        imgDownloadCopy = titleView.findViewById(R.id.img_download);
        sp = getActivity().getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);

        refreshLayout = (DisableSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        wifiHelper = new WifiAdmin(getActivity());
        nativeAdContainer = (LinearLayout) titleView.findViewById(R.id.nativeAdContainer);
        listView = (ListView) findViewByIdWrapper(R.id.wifi_connect_listview);
        scanResults = new ArrayList<>();
        savedConfigs = new ConcurrentHashMap<>();
        wifiItems = new ArrayList<>();
        // The adapter keeps the same wifiItems list, so clearing and refilling that list and then
        // calling notifyDataSetChanged is enough to redraw it.
        listAdapter = new WifiConnectAdapter(wifiItems, getActivity(), this);
        listView.setAdapter(listAdapter);
        refreshLayout.setRefreshAble(true);
        // Created now but not attached. The Wi-Fi-off paths and depthRefreshListView switch
        // between it and listAdapter.
        baseAdapter = new WifiClosedAdapter(getActivity(), this);

        // The footer holds the "none nearby" panel with the refresh and settings buttons.
        // depthRefreshListView shows that panel only when there are no scan results.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_wifi_connect, null);
        noneNearbyView = footerView.findViewById(R.id.wifi_none_nearby);
        refreshView = noneNearbyView.findViewById(R.id.wifi_refresh);
        openGpsView = noneNearbyView.findViewById(R.id.wifi_open_gps);
    }

    /**
     * Attaches the footer and mirrors the speed margins for right-to-left layouts. It also builds
     * the zero text, for example the formatted number 0 inserted with the byteShort string into
     * the fileSizeSuffix pattern.
     */
    private void initFooter() {
        listView.addFooterView(footerView);
        adjustLayoutForRtl();

        zeroSizeText = getActivity().getResources().getString(R.string.fileSizeSuffix,
                NumberFormatUtils.formatNumber(getActivity(), 0.0F), getString(R.string.byteShort));
    }

    /**
     * Wires every click and refresh handler, then registers this fragment as wifiHelper's state
     * listener. It depends on the views and helper created in initViews.
     */
    private void setListeners() {
        startCheckText.setText(R.string.network_boost_title);
        // The header button opens the speed boost screen and clears its red tip. setButtonEnabled
        // turns off its clickability during connects and checks.
        startCheckLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityLauncher.toSpeedBoost(getActivity(), false);
                            startCheckText.setShowRedTip(false);
                        }
                    }
                });
        // Opens the system application-details settings page for this package.
        openGpsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                getActivity().startActivity(intent);
            }
        });
        // Starts a scan and shows the spinner, and turns the spinner off after 5000 ms even if no
        // results came. When results do arrive, updateWifiList also stops it.
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiHelper.startScan();
                refreshLayout.setRefreshing(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 5000);
            }
        });

        // Pull-to-refresh only starts a scan. The SCAN_RESULTS_AVAILABLE broadcast leads through
        // onScanResultAvailable to a reload, which stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                wifiHelper.startScan();
            }

        });
        refreshLayout.setColorSchemeColors(0xffa7cc32, 0xfffab533, 0xffb4b4b4);

        // One operation dialog is reused. Each click loads the tapped item into it with setData
        // before show.
        operationDialog = new WifiOperationDialog(getActivity(), null, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                if (getActivity() != null) {
                    // ListView positions count header rows, so they are subtracted to index
                    // wifiItems. Footer positions fall at or beyond the list size and are ignored.
                    int p = position - listView.getHeaderViewsCount();
                    if (p >= 0 && p < wifiItems.size()) {
                        WifiInfo2 item = wifiItems.get(p);
                        // Status 4 is what computeItemStatus gives the network currently
                        // connected, and items with status 3 or 4 open the operation menu instead
                        // of connecting.
                        if (item.getStatus() == 3 || item.getStatus() == 4) {
                            operationDialog.setData(getActivity(), item);
                            operationDialog.show();
                        } else {
                            WifiConfiguration configuration;
                            switch (item.getType()) {
                                case 1:
                                    // Type 1 rows are saved networks. The saved configuration is
                                    // looked up by unquoted SSID and connected to directly with
                                    // state 2, keeping the existing configuration. Nothing happens
                                    // if no configuration is found.
                                    configuration = savedConfigs.get(WifiAdmin.removeQuotedString(item.getSsid()));
                                    if (configuration != null) {
                                        setButtonEnabled(false);
                                        String header = wifiHelper
                                                .getConnectionInfo().getSSID();
                                        String connecting = getString(R.string.tools_bar_wifi_connecting);
                                        // Fully qualified because the local String named
                                        // connecting shadows the field.
                                        WifiConnectFragment.this.connecting = true;
                                        WifiConnectFragment.this.connected = false;
                                        updateHeader(header, connecting);
                                        connectWifi(configuration, 2, false);
                                    }
                                    break;
                                case 2:// 公共wifi
                                case 3:// 密码wifi
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        // Only one password dialog is open at a time: the previous
                                        // one is dismissed before a new one is built for the
                                        // tapped item.
                                        if (connectDialog != null && connectDialog.isShowing()) {
                                            connectDialog.dismiss();
                                        }
                                        connectDialog = new WifiDetailDialog(
                                                getActivity(), item) {

                                            @Override
                                            public void onclick(WifiInfo2 info,
                                                    String clickText,
                                                    int networkLevel) {
                                                // The typed password is used only while the fragment
                                                // is still visible.
                                                if (WifiConnectFragment.this.isVisible()) {
                                                    WifiConfiguration wifiConfig = wifiHelper
                                                            .createWifiInfo(info.getSsid(),
                                                                    clickText,
                                                                    info.getEncryptionMode());

                                                    // Flags are set before connecting so the disconnect
                                                    // broadcast for the old network does not reset the
                                                    // header.
                                                    WifiConnectFragment.this.pendingConnect = true;
                                                    WifiConnectFragment.this.connecting = true;
                                                    WifiConnectFragment.this.connected = false;
                                                    String header = wifiHelper
                                                            .getConnectionInfo()
                                                            .getSSID();
                                                    String connecting = getString(R.string.tools_bar_wifi_connecting);
                                                    updateHeader(header, connecting);

                                                    // deleteOld is true unless the item's history has
                                                    // lastConnectState 1 or lastEncryptionMode 1. For
                                                    // example, an item with both values null deletes the
                                                    // old configuration, while one with lastConnectState
                                                    // 1 reuses connectNetwork.
                                                    connectWifi(wifiConfig, 1, (info == null || info.getLastConnectState() == null || info.getLastConnectState() != 1) && (info == null || info.getLastEncryptionMode() == null || info.getLastEncryptionMode() != 1));
                                                    connectingItem = info;
                                                    setButtonEnabled(false);
                                                    wifiHelper.startScan();
                                                    // The password is stored on the item and the new
                                                    // configuration is cached under its unquoted SSID.
                                                    // WifiConfigManager records the password against the
                                                    // item's BSSID.
                                                    info.setPassWord(clickText);
                                                    savedConfigs.put(
                                                            WifiAdmin.removeQuotedString(wifiConfig.SSID),
                                                            wifiConfig);
                                                    if (getActivity() != null) {
                                                        WifiConfigManager
                                                                .getInstance(getActivity().getApplicationContext()).updatePassword(info.getBssid(), info.getPassWord());
                                                    }
                                                    refreshListView();
                                                }
                                            }
                                        };
                                        connectDialog.show();
                                        // The width is applied after show, using the screen width
                                        // measured in initDisplayMetrics.
                                        WindowManager.LayoutParams lp = connectDialog
                                                .getWindow().getAttributes();
                                        lp.width = (int) (screenWidth);

                                        connectDialog.getWindow()
                                                .setAttributes(lp);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        });
        wifiHelper.setWifiStateListener(this);
    }

    /**
     * state is written to WifiConfigManager against the configuration's SSID: 1 for a new password
     * connect, 2 for a saved network or menu connect. deleteOld picks which WifiAdmin connect call
     * runs.
     */
    private void connectWifi(WifiConfiguration wifiConfig, int state,
            boolean deleteOld) {
        if (deleteOld) {
            wifiHelper.connectNetworkAndDeleteOldConfi(wifiConfig);
        } else {
            wifiHelper.connectNetwork(wifiConfig);
        }
        if (getActivity() != null) {
            WifiConfigManager.getInstance(getActivity().getApplicationContext()).updateState(wifiConfig.SSID, state);
        }
    }

    public WifiOperationDialog getOperationListDialog() {
        return operationDialog;
    }

    /**
     * Updates nothing when the header text is empty after convertValidString, or when a connect is
     * in progress and the current connection reports an invalid SSID. This keeps a transient blank
     * SSID from replacing the name. A null status leaves the state text alone, while "" clears it.
     */
    private void updateHeader(String header, String connecting) {
        if (!TextUtils.isEmpty(wifiHelper
                .convertValidString(header))
                && !(WifiConnectFragment.this.connecting && wifiHelper
                        .isInvalidSSID(wifiHelper.getConnectionInfo()))) {
            if (!TextUtils.isEmpty(header)) {
                connectNameText.setText(wifiHelper.removeQuotedString(header));
            }
            if (connecting != null) {
                connectStateText.setText(connecting);
            }
            // 268435458: 飞行模式
            setButtonEnabled(!checking && !this.connecting
                    && networkType != 268435458);
        }
    }

    /**
     * Enabled shows the speed row with white button text. Disabled shows the state row, draws the
     * text at 0x40 alpha (about a quarter opacity) and hides the red tip. Clickability follows the
     * flag in both cases.
     */
    private void setButtonEnabled(boolean enabled) {
        if (enabled) {
            speedLayout.setVisibility(View.VISIBLE);
            stateLayout.setVisibility(View.GONE);
            startCheckText.setTextColor(0xFFFFFFFF);
            startCheckLayout.setBackgroundResource(R.drawable.shape_check_button);
        } else {
            speedLayout.setVisibility(View.GONE);
            stateLayout.setVisibility(View.VISIBLE);

            startCheckText.setTextColor(0x40ffffff);
            startCheckText.setShowRedTip(false);
            startCheckLayout.setBackgroundResource(R.drawable.shape_check_button_gray);
        }
        startCheckLayout.setClickable(enabled);
    }

    /**
     * Enables the button first, then builds the header name from the type. Type 4096 uses the
     * Wi-Fi SSID and returns early. With networkName set, type 8196 gives networkName, a space and
     * the network_4g string; without it, the network_4g string, a space and the mobile-network
     * string. Airplane mode disables the button. Types not listed leave the name empty.
     */
    public void setNetworkState(int type) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            setButtonEnabled(true);
            String name = "";
            switch (type) {
                case 4096:
                    name = wifiHelper.getConnectionInfo()
                            .getSSID();
                    updateHeader(name, "");
                    return;
                case 8193:
                    if (!TextUtils.isEmpty(networkName)) {
                        name = networkName + " "
                                + getString(R.string.network_2g);
                    } else {
                        name = getString(R.string.network_2g)
                                + " "
                                + getString(R.string.tools_bar_mobile_network);
                    }
                    break;
                case 8194:
                    if (!TextUtils.isEmpty(networkName)) {
                        name = networkName + " "
                                + getString(R.string.network_3g2);
                    } else {
                        name = getString(R.string.network_3g2)
                                + " "
                                + getString(R.string.tools_bar_mobile_network);
                    }
                    break;
                case 8196:
                    if (!TextUtils.isEmpty(networkName)) {
                        name = networkName + " "
                                + getString(R.string.network_4g);
                    } else {
                        name = getString(R.string.network_4g)
                                + " "
                                + getString(R.string.tools_bar_mobile_network);
                    }
                    break;
                case 268435458:
                    name = getString(R.string.flighting_mode);
                    setButtonEnabled(false);
                    break;

            }
            updateHeader(name, "");
        }
    }

    /**
     * Drops pending main-thread posts and unregisters from EventBus and from broadcasts, so no
     * callback touches views after destruction.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        unregisterWifiReceiver();
        super.onDestroy();
    }

    /**
     * The receiver is nulled after unregistering, so a second call does nothing.
     */
    private void unregisterWifiReceiver() {
        Activity activity = getActivity();
        if (null != activity && null != wifiReceiver) {
            activity.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

    }

    /**
     * Redraws the closed adapter and reloads the list. depthRefreshListView only reaches the work
     * thread when Wi-Fi is enabled. Posts a sticky remote EventWifiScanMode(true), which onPause
     * replaces with false.
     */
    @Override
    public void onResume() {

        super.onResume();

        resumed = true;
        baseAdapter.notifyDataSetChanged();
        depthRefreshListView(false);

        StickyEventMessage.postRemote(new EventWifiScanMode(true),true);
    }

    /**
     * Both dialogs are dismissed before pausing. resumed is cleared so onConnected skips the safe
     * check while the fragment is in the background.
     */
    @Override
    public void onPause() {
        if (operationDialog != null && operationDialog.isShowing()) {
            operationDialog.dismiss();
        }
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }
        resumed = false;
        StickyEventMessage.postRemote(new EventWifiScanMode(false),true);
        super.onPause();
    }

    /**
     * Runs at most one check at a time. The thread waits 500 ms and can refresh the list. It then
     * shows progress, waits a random 200 to 699 ms, runs runSafeCheck, stores a level from 0 to 5,
     * waits 500 ms and posts the final UI state. Every step first re-tests checking and hides the
     * progress if a callback has cleared it.
     */
    private void startSafeCheck(final boolean refresh) {
        if (!checking
                && (safeCheckThread == null || !safeCheckThread.isAlive())) {
            safeCheckThread = new Thread() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (refresh) {
                        refreshListView();
                    }
                    if (!checking) {
                        hideSafeCheckProgress();
                    } else {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (getActivity() != null
                                        && !getActivity().isFinishing()) {
                                    connectStateText
                                            .setText(R.string.safe_checking);
                                    titleProgressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        if (!checking) {
                            hideSafeCheckProgress();
                        } else {
                            try {
                                // Math.random() is in [0, 1), so the pause is from 200 ms up to
                                // just under 700 ms.
                                Thread.sleep((long) (200 + Math.random() * 500));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!checking) {
                                hideSafeCheckProgress();
                            } else {
                                final int safeLevel = runSafeCheck();
                                // Only levels 0 to 5 are stored. runSafeCheck returns only values
                                // in that range.
                                if (safeLevel >= 0 && safeLevel <= 5 && getActivity() != null) {
                                    WifiConfigManager.getInstance(getActivity().getApplicationContext()).updateSafe(safeLevel);
                                }
                                if (!checking) {
                                    hideSafeCheckProgress();
                                } else {
                                    try {

                                        Thread.sleep(500);

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Cleared on the check thread before the post, so the posted
                                    // setButtonEnabled already sees checking false and can
                                    // re-enable the button.
                                    checking = false;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                titleProgressBar.setVisibility(View.GONE);

                                                // Only a fully passed check (level 5) posts
                                                // EventWifiInfoChanged.
                                                if (safeLevel == 5) {
                                                    EventBus.getDefault().post(new EventWifiInfoChanged());
                                                }
                                                setButtonEnabled(!checking && !connecting && networkType != 268435458);
                                                depthRefreshListView(false);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            };
            // Set before start(), so the first test inside the thread sees a running check and a
            // second call is refused at once.
            checking = true;
            safeCheckThread.start();
        }
    }

    /**
     * Posts to the main thread because runSafeCheck calls it from the check thread.
     */
    private void setCheckMessage(final int message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    connectStateText.setText(message);
                }
            }
        });
    }

    /**
     * Posted, like setCheckMessage, so the check thread can call it. It hides the spinner and
     * clears the state text.
     */
    private void hideSafeCheckProgress() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    titleProgressBar.setVisibility(View.GONE);
                    connectStateText.setText("");
                }
            }
        });
    }

    /**
     * Runs the tests in order and stops at the first failure. Weak encryption (type 1 or -1) gives
     * 1, a failed DNS check 2, an ARP alert 3 and an HTTPS hook 4; passing all gives 5. If DNS
     * passes but checkArp returns true, the result is 3. When checking is cleared, it stops with
     * the level reached so far, usually 0.
     */
    private int runSafeCheck() {
        int safeLevel = 0;

        setCheckMessage(R.string.get_wifi_info);
        if (!checking) {
            hideSafeCheckProgress();
        } else {
            try {
                // Math.round(500.0f) is 500, so this waits 1000 ms.
                Thread.sleep(Math.round(500.0f) + 500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!checking) {
                hideSafeCheckProgress();
            } else {
                setCheckMessage(R.string.check_encryption);
                if (wifiHelper.getEncryptionType() == 1 || wifiHelper.getEncryptionType() == -1) {
                    safeLevel = 1;
                    setCheckMessage(R.string.wifi_weak_encryption);
                } else if (!checking) {
                    hideSafeCheckProgress();
                } else {
                    setCheckMessage(R.string.check_dns);
                    if (!wifiHelper.checkDns()) {
                        if (!checking) {
                            hideSafeCheckProgress();
                        } else {
                            safeLevel = 2;
                            setCheckMessage(R.string.dns_hijacking);
                        }
                    } else if (!checking) {
                        hideSafeCheckProgress();
                    } else {
                        setCheckMessage(R.string.check_arp);
                        if (wifiHelper.checkArp()) {
                            if (!checking) {
                                hideSafeCheckProgress();
                            } else {
                                safeLevel = 3;
                                setCheckMessage(R.string.arp_attack);
                            }
                        } else if (!checking) {
                            hideSafeCheckProgress();
                        } else {
                            setCheckMessage(R.string.check_ssl);
                            if (wifiHelper.checkHttpsHook()) {
                                if (!checking) {
                                    hideSafeCheckProgress();
                                } else {
                                    safeLevel = 4;
                                    setCheckMessage(R.string.ssl_hijacking);
                                }
                            } else if (!checking) {
                                hideSafeCheckProgress();
                            } else {
                                safeLevel = 5;
                                setCheckMessage(R.string.wifi_safe);
                            }
                        }
                    }
                }
            }
        }
        return safeLevel;
    }

    private View findViewByIdWrapper(int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * Rebuilds the grouped list from the cached scan results, configurations and records without
     * fetching new ones. Posting to workHandler keeps all rebuilds on one thread.
     */
    public void refreshListView() {
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                updateWifiList();
            }
        });
    }

    /**
     * Copies the scan data into the item and overlays the history record when one exists. It sets
     * the status last, because computeItemStatus reads the type the caller has already set.
     */
    void fillWifiItem(WifiInfo2 item, ScanResult scanResult,
            boolean hasPassword) {
        // Looked up by raw SSID, the same key depthRefreshListView uses when it fills
        // savedRecords.
        WifiRecord historyWifiInfo = savedRecords.get(scanResult.SSID);
        item.setSsid(scanResult.SSID);
        item.setBssid(scanResult.BSSID);
        item.setSavePassword(hasPassword);
        item.setIsLabel(false);

        item.setLevel(scanResult.level);
        // 填充加密模式
        if (scanResult.capabilities.contains("WPA")) {
            item.setEncryptionMode(3);
        } else if (scanResult.capabilities.contains("WEP")) {
            item.setEncryptionMode(2);
        } else {
            item.setEncryptionMode(1);
        }
        // 填充频段

        if (scanResult.frequency / 2000 == 1) {
            item.setFrequency("2.4GHZ");
        } else {
            item.setFrequency("5.0GHZ");
        }

        if (historyWifiInfo != null) {
            item.setHistorySpeed(historyWifiInfo.getHistorySpeed());
            item.setHistorySpeedTime(historyWifiInfo.getHistorySpeedTime());
            item.setSafeTestTime(historyWifiInfo.getSafeTestTime());
            item.setSafeTestResult(historyWifiInfo.getSafeTestResult());
            item.setPassWord(historyWifiInfo.getPassWord());
            item.setLongitude(historyWifiInfo.getLongitude());
            item.setLatitude(historyWifiInfo.getLatitude());
            item.setLastConnectTime(historyWifiInfo.getLastConnectTime());
            item.setConnectTimes(historyWifiInfo.getConnectTimes());
            // A null history state or mode leaves whatever the item already had.
            if (historyWifiInfo.getLastConnectState() != null) {
                item.setLastConnectState(historyWifiInfo.getLastConnectState());
            }
            if (historyWifiInfo.getLastEncryptionMode() != null) {
                item.setLastEncryptionMode(historyWifiInfo
                        .getLastEncryptionMode());
            }
        }
        item.setStatus(computeItemStatus(item));
    }

    /**
     * Runs on the work thread. With no configurations and no scan results it falls back to a full
     * reload. Otherwise it sorts each network into one of three groups. Secured networks with a
     * saved configuration go to type 1, unless their history has lastConnectState or
     * lastEncryptionMode 1. Networks with neither WEP nor WPA go to type 2. Every other secured
     * network goes to type 3.
     */
    private void updateWifiList() {
        if (savedConfigs.isEmpty() && scanResults.isEmpty()) {
            depthRefreshListView(false);
        } else {
            EventBus.getDefault().post(new EventWifiInfoChanged());
            final List<WifiInfo2> result1 = new ArrayList<>();
            final List<WifiInfo2> result2 = new ArrayList<>();
            final List<WifiInfo2> result3 = new ArrayList<>();
            WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
            for (ScanResult scanResult : scanResults) {
                WifiRecord historyWifiInfo = savedRecords
                        .get(scanResult.SSID);
                WifiConfiguration wifiConfiguration = savedConfigs
                        .get(WifiAdmin.removeQuotedString(scanResult.SSID));

                // Saved, secured and without any history record: always treated as a saved
                // network.
                if (wifiConfiguration != null && historyWifiInfo == null
                        && (scanResult.capabilities.contains("WEP")
                        || scanResult.capabilities.contains("WPA"))) {

                    WifiInfo2 item = new WifiInfo2();
                    item.setType(1);
                    fillWifiItem(item, scanResult, true);

                    // The row matching the current connection becomes connectingItem and is marked
                    // as the title row. Type 3 rows never take this role here.
                    if (connectionInfo != null
                            && connectionInfo!= null
                            && WifiAdmin.isSameSSID(item.getSsid(),
                            connectionInfo.getSSID())) {
                        connectingItem = item;

                        connectingItem.setTitle(true);
                    }
                    result1.add(item);
                } else if (wifiConfiguration != null
                        && historyWifiInfo != null
                        && (scanResult.capabilities.contains("WEP") || scanResult.capabilities
                        .contains("WPA"))
                        && !(historyWifiInfo.getLastConnectState() != null &&
                        historyWifiInfo.getLastConnectState() == 1) &&
                        (!(historyWifiInfo.getLastEncryptionMode() != null && historyWifiInfo.getLastEncryptionMode() == 1))) {

                    WifiInfo2 item = new WifiInfo2();
                    item.setType(1);
                    fillWifiItem(item, scanResult, true);

                    if (connectionInfo != null
                            && connectionInfo!= null
                            && WifiAdmin.isSameSSID(item.getSsid(),
                            connectionInfo.getSSID())) {
                        connectingItem = item;

                        connectingItem.setTitle(true);
                    }
                    result1.add(item);
                } else if (!scanResult.capabilities.contains("WEP")
                        && !scanResult.capabilities.contains("WPA")) {
                    WifiInfo2 item = new WifiInfo2();
                    item.setType(2);
                    fillWifiItem(item, scanResult, false);
                    if (connectionInfo!= null
                            && WifiAdmin.isSameSSID(item.getSsid(),
                            connectionInfo.getSSID())) {
                        connectingItem = item;

                        connectingItem.setTitle(true);
                    }
                    result2.add(item);
                } else if (scanResult.capabilities.contains("WEP")
                        || scanResult.capabilities.contains("WPA")) {
                    WifiInfo2 item = new WifiInfo2();
                    item.setType(3);
                    fillWifiItem(item, scanResult, false);
                    result3.add(item);
                }

            }
            // Each group is sorted by WifiInfo2's own ordering, one group at a time, before the
            // groups are joined.
            Collections.sort(result1);
            Collections.sort(result2);
            Collections.sort(result3);

            // The rows are swapped on the main thread, with a label row placed before each group
            // that is not empty, in the order saved, open, password. For example, 2 saved, 0 open
            // and 3 locked networks make 7 rows: label, 2, label, 3.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 控件刷新
                        wifiItems.clear();
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (result1.size() > 0) {
                                WifiInfo2 label = new WifiInfo2();
                                label.setIsLabel(true);
                                label.setLabelText(getString(R.string.free_wifi));
                                wifiItems.add(label);
                                wifiItems.addAll(result1);
                            }
                            if (result2.size() > 0) {
                                WifiInfo2 label = new WifiInfo2();
                                label.setIsLabel(true);
                                label.setLabelText(getString(R.string.public_wifi));
                                wifiItems.add(label);
                                wifiItems.addAll(result2);
                            }

                            if (result3.size() > 0) {
                                WifiInfo2 label = new WifiInfo2();
                                label.setIsLabel(true);
                                label.setLabelText(getString(R.string.password_needed));
                                wifiItems.add(label);
                                wifiItems.addAll(result3);
                            }

                            refreshLayout.setRefreshing(false);
                            listAdapter.notifyDataSetChanged();
                        }

                }
            });
        }
    }

    /**
     * While Wi-Fi is not enabled and refreshData is false, only the closed adapter is redrawn.
     * Otherwise the work thread reloads every history record, takes the new scan list and puts
     * listAdapter back when Wi-Fi is enabling or enabled. It then toggles the "none nearby" panel,
     * keeps the strongest result per SSID, rebuilds savedConfigs and groups the rows.
     */
    public void depthRefreshListView(final boolean refreshData) {
        if (wifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED
                && !refreshData) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    baseAdapter.notifyDataSetChanged();
                }
            });

            return;
        }

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // 刷新历史记录MAP

                        savedRecords.clear();
                        // An empty WhereBuilder, used to fetch the stored records. Each record is
                        // keyed by its SSID, so a later record with the same SSID replaces an
                        // earlier one.
                        List<WifiRecord> historySpeed = WifiDao
                                .queryWifiConfigurationBean(getActivity(),
                                        new WhereBuilder());
                        for (WifiRecord bean : historySpeed) {
                            savedRecords.put(bean.getSsid(), bean);
                        }
                        // 刷新扫描结果
                        List<ScanResult> newResult = wifiHelper
                                .getWifiList();

                        // A null or empty scan list keeps the previous results, so a scan that has
                        // not finished does not blank the list.
                        if (newResult != null && newResult.size() != 0) {
                            scanResults.clear();
                            scanResults.addAll(newResult);
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The footer makes ListView wrap its adapter in a
                                // HeaderViewListAdapter, so the wrapped adapter is checked to see
                                // whether listAdapter is already shown.
                                if (!(listView.getAdapter() instanceof HeaderViewListAdapter
                                        && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof WifiConnectAdapter)
                                        && getActivity() != null
                                        && !getActivity().isFinishing()
                                        && (wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLING || wifiHelper
                                        .getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {

                                    listView.setAdapter(listAdapter);
                                }
                            }
                        });

                        // The panel and pull-to-refresh follow this value: the panel is shown only
                        // with no results, and pulling works only with results.
                        final boolean noneNearby = scanResults == null || scanResults.isEmpty();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                noneNearbyView.setVisibility(noneNearby ? View.VISIBLE : View.GONE);
                                refreshLayout.setRefreshAble(!noneNearby);
                            }
                        });
                        if (!noneNearby) {

                            // 扫描结果去重,去除Level值较小的结果
                            HashMap<String, ScanResult> scanResultMap = new HashMap<>();
                            for (ScanResult scanResult : scanResults) {
                                ScanResult temp = scanResultMap
                                        .get(scanResult.SSID);
                                if (temp == null) {
                                    scanResultMap.put(scanResult.SSID,
                                            scanResult);
                                } else {
                                    // Level is in dBm, so higher is stronger. With readings of -70
                                    // and -50 for one SSID, the -50 result is kept.
                                    if (scanResult.level > temp.level) {
                                        scanResultMap.put(scanResult.SSID,
                                                scanResult);
                                    }
                                }
                            }
                            scanResults.clear();
                            for (String SSID : scanResultMap.keySet()) {
                                // Results with an empty SSID are dropped here, so they never reach
                                // the grouping.
                                if (!TextUtils.isEmpty(SSID)) {
                                    scanResults.add(scanResultMap.get(SSID));
                                }
                            }
                            // 刷新ConfigrationMap
                            configurations = wifiHelper.getConfiguration();
                            savedConfigs.clear();

                            // Keys are stored unquoted so updateWifiList can match them against
                            // removeQuotedString of scan SSIDs.
                            for (WifiConfiguration configuration : configurations) {
                                savedConfigs.put(
                                        WifiAdmin.removeQuotedString(configuration.SSID),
                                        configuration);
                            }
                            // Called directly because this code already runs on the work thread.
                            updateWifiList();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted so callers off the main thread can redraw the header.
     */
    private void refreshNetworkState() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    setNetworkState(networkType);
                }
            }
        });
    }

    // --- Wifi广播接收器 --- //
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 交由WifiHelper处理
            wifiHelper.handleEvent(intent);
        }
    };

    /**
     * Covers network, Wi-Fi, supplicant and network-id state changes plus new scan results. A
     * registration error is ignored.
     */
    private void registerWifiReceiver() {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        try {
            getActivity().registerReceiver(wifiReceiver, wifiFilter);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing without a pending item. If the toast throws, it returns before any cleanup. It
     * removes the current network under both the plain and the quoted SSID, so whichever form was
     * stored is deleted. It marks the item with status 1, shows the failure header for 1 s, then
     * restores the network header and reloads.
     */
    private void onPasswordWrong() {
        if (connectingItem != null) {
            try {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(
                            getActivity(),
                            connectingItem.getSsid()
                                    + " "
                                    + getResources().getString(
                                            R.string.worng_password),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                return;
            }

            WifiInfo currentWifi = wifiHelper.getConnectionInfo();
            if (currentWifi != null) {
                // 删除当前密码错误的wifi
                wifiHelper.deleteNetWork(currentWifi.getSSID());
                wifiHelper.deleteNetWork(WifiAdmin.convertToQuotedString(currentWifi
                        .getSSID()));
            }
            connectingItem.setStatus(1);
            pendingConnect = false;
            updateHeader(getString(R.string.connection_failure), "");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNetworkState(networkType);

                }
            }, 1000);
            depthRefreshListView(false);
        }
    }



    /**
     * Opens Wi-Fi only from the fully disabled state, not while it is enabling or disabling.
     */
    public void onEventMainThread(EventOpenWifi eventOpenWifi) {
        if (wifiHelper.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            wifiHelper.openWifi();
        }
    }

    /**
     * A true flag shows the opening text. A false flag shows the closing text and hides the
     * progress bar.
     */
    public void onEventMainThread(FlagEvent flagEvent) {
        if (flagEvent.flag) {
            updateHeader(getString(R.string.opening_wifi), "");
        } else {
            updateHeader(getString(R.string.closeing_wifi), "");
            titleProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Always records the new type and name. The header is only redrawn when no connect is in
     * progress or Wi-Fi is going down, so "connecting" text survives connectivity changes during a
     * connect.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        this.networkType = event.type;
        this.networkName = event.typeName;
        int wifiState = wifiHelper.getWifiState();
        if (!connecting
                || wifiState == WifiManager.WIFI_STATE_DISABLED
                || wifiState == WifiManager.WIFI_STATE_DISABLING) {
            setNetworkState(networkType);
        }
    }

    /**
     * Both byte counts go through FileSizeUtils with zeroSizeText as the zero fallback, then "/s"
     * is appended.
     */
    public void onEventMainThread(EventRefreshToolsBarData event) {
        String currentText = FileSizeUtils.formatFileSize(getActivity(), event.currentBytes, zeroSizeText);
        String tempCurrentText = FileSizeUtils.formatFileSize(getActivity(), event.previousBytes, zeroSizeText);

        uploadSpeedText.setText(currentText + "/s");
        downloadSpeedText.setText(tempCurrentText + "/s");
    }

    /**
     * Redraws the closed adapter after the totals change. That adapter was built with this
     * fragment, which exposes the totals through its getters.
     */
    public void onEventMainThread(EventTodayWeekMonthFolw eTWMF) {
        usedDataSize = eTWMF.totalMonthFlow;
        totalMonthFlow = eTWMF.totalMonthFlow;

        baseAdapter.notifyDataSetChanged();

    }

    /**
     * Reads the real display metrics once. The width sizes the password dialog.
     */
    private void initDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        density = dm.density;

    }

    public long getUsedDataSize() {
        return usedDataSize;
    }

    public long geTotalMonthFlow() {
        return totalMonthFlow;
    }

    /**
     * Passes true to depthRefreshListView so the reload runs even though Wi-Fi is not yet enabled.
     * The hotspot is closed before Wi-Fi is turned on.
     */
    public void openWifi() {
        updateHeader(getString(R.string.opening_wifi), "");
        if (wifiHelper != null) {
            depthRefreshListView(true);

            // 关闭热点
            hotspotMgr.closeWifiAp();
            wifiHelper.openWifi();
        }
    }

    public float getDensity() {
        return density;
    }

    /**
     * Returns -1 when there is no connection info. On the current SSID, connecting gives 5 and
     * wins over connected, which gives 4. A saved (type 1) network gives 2 and anything else 1.
     * For example, a saved network that is not current gives 2.
     */
    private int computeItemStatus(WifiInfo2 item) {
        int status = 1;
        WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
        if (wifiInfo != null) {
            boolean sameSSID = WifiAdmin.isSameSSID(wifiInfo.getSSID(),
                    item.getSsid());

            if (sameSSID && connecting) {
                status = 5;
            } else if (sameSSID && connected) {
                status = 4;
            } else if (item.getType() == 1) {
                status = 2;
            }
        } else {
            status = -1;
        }
        return status;
    }

    @Override
    public void onScanning() {
    }

    /**
     * New scan results trigger the full reload.
     */
    @Override
    public void onScanResultAvailable() {
        depthRefreshListView(false);
    }

    /**
     * Shows the obtaining-IP text under the current SSID.
     */
    @Override
    public void onObtainAddress() {
        WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
        updateHeader(wifiInfo.getSSID(),
                getString(R.string.geting_ip));
    }

    /**
     * Acts only on a Wi-Fi network whose supplicant has reached COMPLETED for the same SSID as
     * connectingItem. Both SSIDs are quoted first, so a plain and a quoted form of one name
     * compare equal. It then clears the connect flags, records state 2 and shows the connected
     * header.
     */
    @Override
    public void onConnected(NetworkInfo networkInfo) {
        if (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && getActivity() != null) {
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(
                    Context.WIFI_SERVICE);

            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (wifiInfo != null && connectingItem != null) {
                    SupplicantState supplicantState = wifiInfo
                            .getSupplicantState();

                    if (WifiAdmin.convertToQuotedString(wifiInfo.getSSID()).equals(
                            WifiAdmin.convertToQuotedString(connectingItem.getSsid()))
                            && (supplicantState == SupplicantState.COMPLETED)
                    ) {
                        connecting = false;
                        pendingConnect = false;
                        connected = true;
                        String header = wifiHelper.getConnectionInfo()
                                .getSSID();
                        String connectedText = getString(R.string.connected);
                        if (getActivity() != null) {
                            WifiConfigManager.getInstance(getActivity()
                                    .getApplicationContext()).updateState(header, 2);
                        }
                        updateHeader(header, connectedText);

                        // Skips the safe check when today's test is already recorded, the Wi-Fi
                        // tab is not shown or the fragment is paused. In that case it shows the
                        // boost description after 1000 ms instead.
                        if (NumberFormatUtils.thisTimeIsToday(connectingItem
                                        .getSafeTestTime())
                                || !isOnWifiTab() || !resumed) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String header = wifiHelper
                                            .getConnectionInfo().getSSID();
                                    String sbDescribe = getString(R.string.speed_boost_describe);
                                    updateHeader(header, sbDescribe);
                                }
                            }, 1000);
                        } else {
                            startSafeCheck(true);
                        }
                        refreshListView();
                    }
                }
            }
        }
    }

    /**
     * Clearing checking also makes a running safe-check thread stop at its next test. The header
     * is rebuilt from the active network unless a password connect is pending.
     */
    @Override
    public void onDisconnected() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            connecting = false;
            checking = false;
            connected = false;
            if (!pendingConnect) {
                setNetworkState(WifiAdmin.getType(((ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo()));
            }
            refreshListView();
        }
    }

    /**
     * Marks the connect in progress, shows the connecting text under the current SSID and
     * refreshes the row statuses.
     */
    @Override
    public void onConnecting() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            connecting = true;
            connected = false;
            WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
            String header = wifiInfo.getSSID();
            String connecting = getString(R.string.tools_bar_wifi_connecting);
            updateHeader(header, connecting);
            refreshListView();
        }
    }

    /**
     * The flags are cleared before onPasswordWrong, so its updateHeader is not blocked by the
     * connecting guard and can re-enable the button.
     */
    @Override
    public void onPasswordError() {
        connecting = false;
        connected = false;
        onPasswordWrong();
    }

    /**
     * Sets the flag again so the next onDisabled tears down the list if onDisabling is missed.
     */
    @Override
    public void onEnabling() {
        updateHeader(getString(R.string.opening_wifi), "");
        wifiEnabledFlag = true;
    }

    /**
     * Redraws the header for the active network, starts a scan and reloads. The reload can now
     * pass the enabled check in depthRefreshListView.
     */
    @Override
    public void onEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        int type = WifiAdmin.getType(cm.getActiveNetworkInfo());
        setNetworkState(type);
        wifiHelper.startScan();
        depthRefreshListView(false);
        wifiEnabledFlag = true;
    }

    /**
     * Switches to the closed adapter, hides the empty panel and turns off pull-to-refresh. It
     * drops connectingItem and clears the flag so onDisabled does not repeat the teardown.
     */
    @Override
    public void onDisabling() {
        if (getActivity() != null) {
            checking = false;
            connecting = false;
            listView.setAdapter(baseAdapter);
            noneNearbyView.setVisibility(View.GONE);

            String globe = getString(R.string.closeing_wifi);
            updateHeader(globe, "");
            refreshLayout.setRefreshAble(false);
            refreshLayout.setRefreshing(false);
            connectingItem = null;
            wifiEnabledFlag = false;
        }
    }

    /**
     * Always redraws the header and clears the flags. It tears down the list only when onDisabling
     * did not already run.
     */
    @Override
    public void onDisabled() {
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity()
                    .getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            int type = WifiAdmin.getType(cm.getActiveNetworkInfo());
            setNetworkState(type);
            checking = false;
            connecting = false;
            if (wifiEnabledFlag) {
                listView.setAdapter(baseAdapter);
                noneNearbyView.setVisibility(View.GONE);
                refreshLayout.setRefreshAble(false);
                refreshLayout.setRefreshing(false);
                refreshNetworkState();
                connectingItem = null;
                wifiEnabledFlag = false;
            }
        }
    }


    @Override
    public void onUnknown() {
    }

    /**
     * Position 2 of the activity's pager is taken as the Wi-Fi tab. The activity is assumed to be
     * MainActivity.
     */
    private boolean isOnWifiTab() {
        return getActivity() != null && !getActivity().isFinishing() ? ((MainActivity) getActivity()).currentPosition == 2 : false;
    }

    /**
     * Acts only when a saved configuration exists for the item. Each menu entry connects, opens a
     * check screen, disconnects, deletes or edits the password, and logs an analytics event. Every
     * handled click ends with a new scan so the list updates.
     */
    @Override
    public void onOperateClick(View view, WifiInfo2 item) {
        if (item != null) {
            WifiConfiguration wifiConfiguration = savedConfigs.get(WifiAdmin.removeQuotedString(item.getSsid()));
            if (wifiConfiguration != null) {
                switch (view.getId()) {
                    case R.id.wifi_todo_connect:
                        connectWifi(wifiConfiguration, 2, false);
                        FlurryAgent.logEvent("WiFi连接菜单--连接");
                        break;
                    case R.id.wifi_todo_speed_test:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityLauncher.toCheckAll(getActivity(),1,1);
                            FlurryAgent.logEvent("WiFi连接菜单--速度测试");
                        }
                        break;
                    case R.id.wifi_todo_safe_check:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityLauncher.toCheckAll(getActivity(),1,2);
                            FlurryAgent.logEvent("WiFi连接菜单--安全检查");
                        }
                        break;
                    case R.id.wifi_todo_single_improve:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityLauncher.toCheckAll(getActivity(),1,3);
                            FlurryAgent.logEvent("WiFi连接菜单--信号优化");
                        }
                        break;
                    case R.id.wifi_todo_rubnet_check:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityLauncher.toDevices(getActivity());
                            FlurryAgent.logEvent("WiFi连接菜单--蹭网检测");
                        }
                        break;
                    case R.id.wifi_todo_disconnect:
                        wifiHelper.disConnectionWifi(wifiConfiguration);
                        FlurryAgent.logEvent("WiFi连接菜单--断开");
                        break;

                    case R.id.wifi_todo_remove_password2:
                    case R.id.wifi_todo_remove_password:
                        if(getActivity()!=null&&!getActivity().isFinishing()){
                            // On API 23 and above, a failed delete only shows a toast and keeps
                            // the cached configuration. Otherwise the cache entry is removed and
                            // the list is rebuilt.
                            boolean deleteNetWork = wifiHelper.deleteNetWork(wifiConfiguration);
                            if(!deleteNetWork&&Build.VERSION.SDK_INT>=23){
                                Toast.makeText(getActivity(), getString(R.string.operation_failed_delete_password), Toast.LENGTH_LONG).show();
                            }else{
                                savedConfigs.remove(WifiAdmin.removeQuotedString(wifiConfiguration.SSID));
                                refreshListView();
                            }
                        }

                        FlurryAgent.logEvent("WiFi连接菜单--删除");
                        break;
                    case R.id.wifi_todo_modify_password:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // On API 23 and above, editing the password only shows a failure
                            // toast. Below that, a PasswordDialog is opened.
                            if (Build.VERSION.SDK_INT >= 23) {
                                Toast.makeText(getActivity(), getString(R.string.operation_failed_reset_password), Toast.LENGTH_LONG).show();
                            } else {
                                PasswordDialog dialog = new PasswordDialog(
                                        getActivity(), item, wifiHelper,
                                        this);
                                dialog.show();
                            }
                        }
                        FlurryAgent.logEvent("WiFi连接菜单--修改");
                        break;

                }
                wifiHelper.startScan();
            }
        }
    }


    /**
     * For right-to-left layouts it moves the 72dp margin from the download text to the download
     * icon and to the upload text's left side. The speed row then reads the same way in mirrored
     * layouts.
     */
    private void adjustLayoutForRtl() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (LocaleUtils.isLayoutReverse(getActivity())) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgDownload.getLayoutParams();
                lp.rightMargin = DisplayUtils.dp2Px(72);
                imgDownload.setLayoutParams(lp);

                lp = (LinearLayout.LayoutParams) downloadSpeedText.getLayoutParams();
                lp.leftMargin = 0;
                downloadSpeedText.setLayoutParams(lp);

                lp = (LinearLayout.LayoutParams) uploadSpeedText.getLayoutParams();
                lp.leftMargin = DisplayUtils.dp2Px(72);
                lp.rightMargin = 0;
                uploadSpeedText.setLayoutParams(lp);
            }
        }
    }

}
