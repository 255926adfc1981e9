/*
 * Builds a list of installed apps that have a gray-list record in the local database. Each row is
 * joined with this month's traffic and with the packages found in the app-lock operation log, and
 * the rows are shown sorted, alongside a native ad. onResume rebuilds the list every time and
 * reports its size and unread count to the OnListSizeChangeListener. setAllRead only raises a
 * flag, and onDestroy writes the read state back to the database on a background thread.
 */
package com.fentedex.netmaster.firewall;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.BaseActivity;
import com.fentedex.netmaster.adapter.GrayListAdapter;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.beans.AppCleanBean;
import com.fentedex.netmaster.dao.CleanGrayAppInfoDao;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.domain.CleanGrayAppInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.manager.TrafficManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class CleanGrayFragment extends Fragment {
    /**
     * Set by setAllRead and read only in onDestroy, where true marks every loaded gray record as
     * read.
     */
    private boolean allRead = false;
    private ListView listView;
    private View rootView;
    private List<AppCleanBean> appList;
    private GrayListAdapter adapter;
    private NativeAdLoader2 adManager;
    private LinearLayout adContainer;
    private View sizeChangeLayout;
    /**
     * Package names from the app-lock log, rebuilt on every refresh; a bean whose package is in
     * this set gets stop flag 1.
     */
    private Set<String> stoppedPackages;
    private OnListSizeChangeListener sizeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the views, adapter and ad loader
        // are created once per fragment instance and later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clean_gray_package, null);
            initViews();
            initAdapter();
            initAd();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<TrafficRankInfo> list = TrafficManager.getInstance(getActivity()).getMonthReport();
        refreshGrayList(list);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.clean_gray_package_listview);
        adContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);
        sizeChangeLayout = findViewById(R.id.sizeChangeLinearLayout);
    }

    private void initAdapter() {
        appList = new ArrayList<>();
        adapter = new GrayListAdapter(getActivity(), appList);
        listView.setAdapter(adapter);
    }

    private void refreshGrayList(List<TrafficRankInfo> list) {
        // Stops when the host activity is gone or finishing, because the steps below go through
        // getActivity().
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Map<String, TrafficRankInfo> trafficMap = new HashMap<>();
        stoppedPackages = loadStoppedPackages();
        // A null report leaves the traffic map empty, so no bean gets a use-data value; if a
        // package name appears twice, the last entry wins.
        if (null != list) {
            for (TrafficRankInfo info : list) {
                trafficMap.put(info.getPname(), info);
            }
        }

        Map<String, CleanGrayAppInfo> infoMap = new HashMap<>();
        // Any exception while reading the database is swallowed and leaves infoMap empty, which
        // produces an empty list below. A null session instead returns without touching the list
        // or the listener.
        try {
            NetMasterDaoSession daoSession = DaoSessionFactory.createDaoSession(getActivity(), true);
            if (daoSession == null) {
                return;
            }
            CleanGrayAppInfoDao dao = daoSession.getCleanGrayAppInfoDao();
            List<CleanGrayAppInfo> grayInfos = dao.getAllByPaging(50);
            for (CleanGrayAppInfo info : grayInfos) {
                infoMap.put(info.getPname(), info);
            }
        } catch (Exception error) {
        }

        List<PackageInfo> packageList = getActivity().getPackageManager().getInstalledPackages(0);
        List<AppCleanBean> cleanGrayList = new ArrayList<>();
        int unreadCount = 0;
        // Only packages that are both installed and present in the gray records become rows, so
        // records for uninstalled apps drop out. Example: with records for A, B and C, only A and
        // C installed, and C unread, the list has 2 rows and unreadCount is 1.
        for (PackageInfo packageInfo : packageList) {
            CleanGrayAppInfo cleanGrayAppInfo = infoMap.get(packageInfo.packageName);
            if (null != cleanGrayAppInfo) {
                AppCleanBean appCleanBean = new AppCleanBean();
                TrafficRankInfo trafficRankInfo = trafficMap.get(packageInfo.packageName);
                if (null != trafficRankInfo) {
                    appCleanBean.setUseData(trafficRankInfo.getTotalTraffic());
                }
                if (!cleanGrayAppInfo.getAlreadyRead()) {
                    unreadCount++;
                }
                appCleanBean.setAlredyRead(cleanGrayAppInfo.getAlreadyRead());
                appCleanBean.setToStop(stoppedPackages.contains(packageInfo.packageName) ? 1 : 0);
                appCleanBean.setMaxDownloadSpeed(cleanGrayAppInfo.getMaxDownloadSpeed());

                appCleanBean.setCleanTimes(cleanGrayAppInfo.getCleanTimes());

                appCleanBean.setName("" + packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()));
                appCleanBean.setVresion(packageInfo.versionName);
                appCleanBean.setDate(packageInfo.firstInstallTime);
                appCleanBean.setpName(packageInfo.packageName);
                appCleanBean.setUid(packageInfo.applicationInfo.uid);
                cleanGrayList.add(appCleanBean);
            }
        }
        // The listener hears the new size and unread count before the adapter's list is replaced.
        if (null != sizeListener) {
            sizeListener.onChange(cleanGrayList.size(), unreadCount);
        }

        // appList is the same list object the adapter holds, so it is refilled in place and then
        // the adapter is notified; Collections.sort uses AppCleanBean's own ordering.
        appList.clear();
        appList.addAll(cleanGrayList);
        Collections.sort(appList);
        adapter.notifyDataSetChanged();
    }

    private Set<String> loadStoppedPackages() {
        Set<String> packages = new HashSet<>();
        AppLockDao logDao = new AppLockDao();
        List<OperationLog> appLocked = logDao.findAllItems();
        // A null result from the lock log yields an empty set, so every bean gets stop flag 0.
        if (appLocked != null) {
            for (OperationLog item : appLocked) {
                packages.add(item.getPackageinfo().getPackagsname());
            }
        }
        return packages;
    }

    public void setAllRead() {
        allRead = true;
    }

    public void loadAd() {
        if (adManager != null) {
            adManager.refreshAd();
        }
    }

    private View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Configures the ad loader with list-style layouts, sets its id through AdIdConfig with the
     * REAL_SPEED key, and renders into sizeChangeLayout; in this class refreshAd is called only
     * from loadAd.
     */
    private void initAd() {
        adManager = new NativeAdLoader2();
        adManager.activity = getActivity();
        adManager.showBigImage = false;
        AdIdConfig.setAdId(adManager, "REAL_SPEED");

        adManager.fbAdLayoutId = R.layout.facebook_listview_ad;
        adManager.contentAdLayoutId = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutId = R.layout.admob_listview_ad_install;
        adManager.rootView = sizeChangeLayout;
        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int i) {
            }

            @Override
            public void onFbLoaded() {
                // The ad container is made visible only when onFbLoaded fires; the other load
                // callbacks leave it as it is.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFbClicked() {
                Activity activity = getActivity();
                if (activity != null && activity instanceof BaseActivity) {
                    ((BaseActivity) activity).fbAdLog();
                }
            }
        });

        adManager.initAd();
    }

    public void setOnListSizeChangeListener(OnListSizeChangeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity is captured before the task is queued, because the task runs after the
        // fragment has been destroyed.
        final Activity activity = getActivity();
        Executors.newCachedThreadPool().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        NetMasterDaoSession daoSession = DaoSessionFactory.createDaoSession(activity, true);
                        if (daoSession != null) {
                            CleanGrayAppInfoDao dao = daoSession.getCleanGrayAppInfoDao();
                            List<CleanGrayAppInfo> grayInfos = dao.getAllByPaging(50);
                            for (CleanGrayAppInfo info : grayInfos) {
                                // Each record keeps its own read state unless setAllRead was
                                // called, and every loaded record is written back either way. For
                                // example, with allRead false an unread record is saved still
                                // unread.
                                info.setAlreadyRead(allRead ? allRead : info.getAlreadyRead());
                                daoSession.update(info);
                            }
                        }
                    }
                });
    }

    /**
     * Receives the number of listed apps and how many of them are unread.
     */
    public interface OnListSizeChangeListener {
        void onChange(int size, int uncleanNum);
    }
}
