/*
 * Shows the firewall block log as a grouped list: first an optional group of apps blocked while
 * the screen was locked, read from the launching intent, then a group of apps blocked by firewall
 * policy. A background thread fills logList and reports through a main-looper Handler with this
 * fragment as callback. A non-empty list goes to the adapter and clears the unread flag, while an
 * empty one reveals the no-data stub. The adapter can also open an app's details screen, and on
 * return the fragment tells the adapter when that app's running state has changed.
 */
package com.fentedex.netmaster.firewall;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.FirewallLogAdapter;
import com.fentedex.netmaster.beans.SerializableMap;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.ViewStubLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirewallLogFragment extends Fragment implements Handler.Callback, FirewallLogAdapter.OnStopAppListener {

    /**
     * Codes the loader thread sends; they widen to int for sendEmptyMessage and the switch.
     */
    private final byte MSG_OK = 0;
    private final byte MSG_FAILED = 1;

    private ListView listView;
    private PackageManager packageManager;
    private Handler handler;
    /**
     * Filled by the loader thread; given to the adapter at setup and passed again through addData
     * after MSG_OK.
     */
    private List<NetControlInfo> logList = new ArrayList<NetControlInfo>();
    private FirewallLogAdapter logAdapter;

    private FirewallPolicyManager appManager;
    private ViewStubLoader emptyViewController;
    private SettingManager settingManager;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and reused when the view is recreated, so loading and the analytics event
        // happen once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_firewall_protect_log, null);

            settingManager = SettingManager.getSettingInstance(getActivity());
            FlurryAgent.logEvent("防火墙页面--进入日志页面");

            appManager = FirewallPolicyManager.getInstance(getActivity());
            initListView();
            initAdapter();
            bindListener();
        }
        return rootView;
    }

    private void initListView() {

        listView = (ListView) findView(R.id.firewall_listview);
    }

    private View findView(int id) {
        return rootView.findViewById(id);

    }

    private void initAdapter() {
        emptyViewController = new ViewStubLoader(getActivity(), (ViewStub) findView(R.id.vstub_firewall_log_no_data));
        // The main looper makes loader results reach the views on the UI thread.
        handler = new Handler(getActivity().getMainLooper(), this);
        logAdapter = new FirewallLogAdapter(getActivity());
        logAdapter.setData(logList);
        listView.setAdapter(logAdapter);
        loadLogInBackground();
    }

    private void bindListener() {
        logAdapter.setOnStopAppListener(this);
    }

    /**
     * Set by stopApp and cleared by cleanData; wasRunning holds the app's running state when its
     * details screen was opened.
     */
    private NetControlInfo selectedApp;
    private boolean wasRunning;

    @Override
    public void onResume() {
        super.onResume();
        logAdapter.refreshAD();
        // On return from the details screen, the adapter is told only if the app started or
        // stopped in the meantime.
        if (selectedApp != null) {
            boolean current = NumberFormatUtils.isAppRunning(getActivity(), selectedApp.getPkgname());
            if (wasRunning != current) {
                logAdapter.changeAppState();
            }
        }
    }

    private void loadLogInBackground() {
        // Assigned before the thread starts because both add methods use it.
        packageManager = getActivity().getPackageManager();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The screen-lock group goes first, then the policy group, which fixes the list
                // order.
                addScreenLockLogs();
                addBlockedLogs();
                if (logList.size() > 0) {
                    handler.sendEmptyMessage(MSG_OK);
                } else {
                    handler.sendEmptyMessage(MSG_FAILED);
                }
            }
        }).start();

    }

    private void addScreenLockLogs() {
        // Screen-lock entries are read only when the activity was opened with enter_tools_bar set
        // to true.
        boolean fromScreenLock = getActivity().getIntent().getBooleanExtra("enter_tools_bar", false);
        if (!fromScreenLock) {
            return;
        }
        SerializableMap screenLockMap = (SerializableMap) getActivity().getIntent().getExtras().get("firewall_screen_lock_log");
        if (screenLockMap == null) {

            return;
        }
        Map<String, Integer> screenLockData = screenLockMap.getMap();
        if (screenLockData == null || screenLockData.size() <= 0) {
            return;
        }
        List<NetControlInfo> tmpList = new ArrayList<NetControlInfo>();
        int tmpTotal = 0;
        // Packages that no longer resolve are skipped and left out of both the total and the child
        // count. For {a=3, b=5}, both installed, the header gets blockcount 8 and childCount 2,
        // and the list becomes [header, a, b].
        for (String pkg : screenLockData.keySet()) {
            try {
                NetControlInfo info = new NetControlInfo();
                info.setPkgname(pkg);
                info.appName = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA).loadLabel(packageManager).toString();
                info.setBlockcount(screenLockData.get(pkg));
                tmpTotal += screenLockData.get(pkg);
                tmpList.add(info);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        NetControlInfo screenInfo = new NetControlInfo();
        screenInfo.isGroup = true;
        screenInfo.groupType = 0;// 该组是锁屏时防火墙拦截的数据
        screenInfo.setBlockcount(tmpTotal);
        screenInfo.childCount = tmpList.size();
        // The group header sits at index 0, ahead of its children.
        tmpList.add(0, screenInfo);

        logList.addAll(tmpList);
    }

    private void addBlockedLogs() {
        if (appManager == null) {
            return;
        }
        List<NetControlInfo> firewallList = appManager.getListBlocked();
        List<NetControlInfo> netControlListTmp = new ArrayList<NetControlInfo>();
        // The header is added whenever the blocked list is non-empty, even if no entry resolves,
        // in which case childCount is 0.
        if (firewallList.size() > 0) {
            int blocked = 0;
            if (packageManager != null) {
                for (NetControlInfo blockedInfo : firewallList) {
                    try {
                        blockedInfo.appName = packageManager.getApplicationInfo(blockedInfo.getPkgname(), PackageManager.GET_META_DATA).loadLabel(packageManager).toString();
                        netControlListTmp.add(blockedInfo);
                        blocked += blockedInfo.getBlockcount();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            NetControlInfo info = new NetControlInfo();
            info.isGroup = true;
            info.groupType = 1;// 该组拦截数据为防火墙设置的应用
            info.setBlockcount(blocked);
            info.childCount = netControlListTmp.size();
            netControlListTmp.add(0, info);

            logList.addAll(netControlListTmp);
        }
    }

    private void refreshList() {

        if (logAdapter != null) {
            logAdapter.addData(logList);
            logAdapter.notifyDataSetChanged();
        } else {
            handler.sendEmptyMessage(MSG_FAILED);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_OK:
            // Order: ads are set up first, then the list is refreshed, then the log is marked as
            // read.
            logAdapter.initAd();
            refreshList();
            settingManager.setBoolean("firewall_log_read_point_show", false);
            break;
        case MSG_FAILED:
            emptyViewController.enable();
            break;

        default:
            break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public void stopApp(NetControlInfo info) {
        // The running state is captured before the details screen opens, so onResume can detect a
        // change.
        wasRunning = NumberFormatUtils.isAppRunning(getActivity(), info.getPkgname());
        ApplicationEx.showInstalledAppDetails(getActivity(), info.getPkgname(), 1);
        selectedApp = info;
    }

    @Override
    public void cleanData() {
        // Clearing the selection turns off the check in onResume.
        selectedApp = null;
    }
}
