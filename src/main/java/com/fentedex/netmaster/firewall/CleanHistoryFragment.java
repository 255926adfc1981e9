/*
 * Lists installed apps that have a cleaned-app record in the local database. Each row adds this
 * month's traffic, the record's speed and clean count, whitelist state, and a storage size fetched
 * asynchronously through a reflected PackageManager method. onResume rebuilds the list. Tapping a
 * row opens a PackageDetailDialog that is created once and then refilled, and its ignore callback
 * only redraws the list. An empty view replaces the list when there are no records or none match
 * an installed package.
 */
package com.fentedex.netmaster.firewall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.BaseActivity;
import com.fentedex.netmaster.adapter.CleanHistoryAdapter;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.beans.AppStatBean;
import com.fentedex.netmaster.dao.CleanedAppInfoDao;
import com.fentedex.netmaster.dao.DaoSessionFactory;
import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.dialog.PackageDetailDialog;
import com.fentedex.netmaster.domain.CleanAppInfoBase;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CleanHistoryFragment extends Fragment implements PackageDetailDialog.IgnoreListener {
    private ListView listView;
    private List<AppStatBean> historyList;
    private CleanHistoryAdapter adapter;
    private PackageDetailDialog detailDialog;
    private View rootView;
    private View emptyView;
    private NativeAdLoader2 adManager;
    private LinearLayout adContainer;
    private View sizeChangeLayout;
    /**
     * Whitelisted package names from SmartLockUtils, reloaded on each refresh; a row whose package
     * is a key here is marked ignored.
     */
    private Map<String, String> whiteList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view, adapter, click handler and ad loader are set up once per fragment instance,
        // and an ad is requested right away on this first creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clean_history, null);
            initViews();
            initAdapter();
            initItemClickListener();
            initAd();
            adManager.refreshAd();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<TrafficRankInfo> list = TrafficManager.getInstance(getActivity()).getMonthReport();
        refreshList(list);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.clean_history_listview);
        emptyView = findViewById(R.id.no_history);
        adContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);
        sizeChangeLayout = findViewById(R.id.sizeChangeLinearLayout);
    }

    private View findViewById(int id) {
        return rootView.findViewById(id);
    }

    private void initAdapter() {
        historyList = new ArrayList<>();
        adapter = new CleanHistoryAdapter(getActivity(), historyList);
        listView.setAdapter(adapter);
    }

    /**
     * item click listener
     */
    private void initItemClickListener() {
        // The first tap builds the dialog with the whitelist map current at that moment and
        // registers this fragment for ignore clicks. Later taps reuse that dialog and only pass it
        // the newly tapped row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (detailDialog == null) {
                    detailDialog = new PackageDetailDialog(getActivity(), historyList.get(position), whiteList);
                    detailDialog.setListener(CleanHistoryFragment.this);
                    detailDialog.show();
                } else {
                    detailDialog.initData(historyList.get(position));
                    detailDialog.show();
                }
            }
        });
    }

    /**
     * Only redraws the current rows; the list is not rebuilt from the database here.
     */
    @Override
    public void onClickIgnoreButton() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshList(List<TrafficRankInfo> list) {
        whiteList = SmartLockUtils.getWhiteListAppIgnorePg();

        Map<String, TrafficRankInfo> trafficMap = new HashMap<>();
        if (null != list) {
            for (TrafficRankInfo info : list) {
                trafficMap.put(info.getPname(), info);
            }
        }

        // A null session returns before the list or the empty view is touched, so the previous
        // rows stay on screen.
        NetMasterDaoSession daoSession = DaoSessionFactory.createDaoSession(getActivity(), true);
        if (daoSession == null) {
            return;
        }
        CleanedAppInfoDao dao = daoSession.getCleanedAppInfoDao();
        List<PackageInfo> packageList = getActivity().getPackageManager().getInstalledPackages(0);
        List<CleanAppInfoBase> cleaninfoList = dao.getAllByPaging(50);

        if (cleaninfoList.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            historyList.clear();
            // The reflected size method is looked up only once and then cached; from API 17 its
            // signature gains an int user id. If the lookup throws, the field stays null and no
            // row ever gets a size.
            if (packageSizeMethod == null) {

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        packageSizeMethod = getActivity().getPackageManager().getClass().getDeclaredMethod("getPackageSizeInfo", new Class[]
                                {String.class, int.class, IPackageStatsObserver.class});
                    } else {

                        packageSizeMethod = getActivity().getPackageManager().getClass().getDeclaredMethod("getPackageSizeInfo", new Class[]
                                {String.class, IPackageStatsObserver.class});
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Keyed by package name, so a later record with the same name replaces an earlier one.
            Map<String, CleanAppInfoBase> cleanInfoMap = new HashMap<>();
            for (CleanAppInfoBase info : cleaninfoList) {
                cleanInfoMap.put(info.getPname(), info);
            }

            List<AppStatBean> tmpHistoryList = new ArrayList<>();
            // Rows are built only for installed packages that have a record; records for apps that
            // are no longer installed are skipped.
            for (PackageInfo packageInfo : packageList) {
                CleanAppInfoBase cleanAppInfo = cleanInfoMap.get(packageInfo.packageName);
                if (null != cleanAppInfo) {
                    AppStatBean appStatBean = new AppStatBean();
                    if (whiteList.containsKey(packageInfo.packageName)) {
                        appStatBean.setIgnore(true);
                    } else {
                        appStatBean.setIgnore(false);
                    }
                    TrafficRankInfo trafficRankInfo = trafficMap.get(packageInfo.packageName);
                    if (null != trafficRankInfo) {
                        appStatBean.setUseData(trafficRankInfo.getTotalTraffic());
                    }
                    appStatBean.setMaxDownloadSpeed(cleanAppInfo.getMaxDownloadSpeed());
                    appStatBean.setCleanTimes(cleanAppInfo.getCleanTimes());
                    appStatBean.setName("" + packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()));
                    appStatBean.setVresion(packageInfo.versionName);
                    appStatBean.setDate(packageInfo.firstInstallTime);
                    // A nonzero FLAG_SYSTEM bit in the application flags marks a system app.
                    appStatBean.setSystemApp((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    appStatBean.setpName(packageInfo.packageName);
                    appStatBean.setUid(packageInfo.applicationInfo.uid);
                    // The size arrives later through PackageSizeObserver, which only sets the
                    // bean's size field, so a row shows its size when the list is next drawn after
                    // the callback.
                    setPacakgeSize(appStatBean.getpName(), appStatBean, getActivity().getPackageManager());
                    appStatBean.setLastRefreshTime(System.currentTimeMillis());
                    tmpHistoryList.add(appStatBean);
                }
            }

            // Records can exist while none match an installed package, so emptiness is checked
            // again on the joined list.
            if (tmpHistoryList.size() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                historyList.clear();
                historyList.addAll(tmpHistoryList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cached reflected getPackageSizeInfo; it is null until refreshList first runs with records,
     * and stays null if the lookup failed.
     */
    private Method packageSizeMethod;

    /**
     * Does nothing when the package name or the cached method is null; any reflection failure is
     * printed and swallowed, leaving the bean's size unset.
     */
    public void setPacakgeSize(final String packageName, final AppStatBean appStatBean, final PackageManager packageManager) {
        try {

            if (packageName != null && packageSizeMethod != null) {
                // the user id parameter only exists from API 17 on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // The user id passed is the process uid divided by 100000; for example, uid
                    // 1010123 gives 10.
                    packageSizeMethod.invoke(packageManager, new Object[]
                            {packageName, android.os.Process.myUid() / 100000, new PackageSizeObserver(appStatBean)});
                } else {
                    packageSizeMethod.invoke(packageManager, new Object[]
                            {packageName, new PackageSizeObserver(appStatBean)});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A static nested class, so it holds only its bean and no reference to the fragment; one
     * observer is created per requested package.
     */
    static class PackageSizeObserver extends IPackageStatsObserver.Stub {
        AppStatBean appInfo = null;

        public PackageSizeObserver(AppStatBean appInfo) {
            this.appInfo = appInfo;
        }

        @SuppressLint("NewApi")
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                throws RemoteException {
            long cacheSize = pStats.cacheSize;
            long dataSize = pStats.dataSize;
            long codeSize = pStats.codeSize;
            long totalsize = getTotalSize(pStats, cacheSize, dataSize, codeSize);
            LogUtils.e("TAG_totalsize", totalsize + "");
            appInfo.setSize(totalsize);

        }

        private long getTotalSize(PackageStats pStats, long cacheSize,
                                  long dataSize, long codeSize) {
            long totalsize;
            // From ICE_CREAM_SANDWICH on, the five external size fields are added to the cache,
            // data and code sizes. For example, 1, 2 and 3 bytes internal plus 4 bytes across the
            // external fields give 10.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                totalsize = cacheSize + dataSize + codeSize + pStats.externalCodeSize + pStats.externalCacheSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;
            } else {
                totalsize = cacheSize + dataSize + codeSize;
            }
            return totalsize;
        }
    }

    /**
     * load ad
     */
    public void loadAd() {
        // Requests a fresh ad only after onCreateView has built the loader; before that it does
        // nothing.
        if (adManager != null) {
            adManager.refreshAd();
        }
    }

    /**
     * init ad
     */
    private void initAd() {
        // Builds the loader with list-style ad layouts, sets its id through AdIdConfig with the
        // REAL_SPEED key, and renders into sizeChangeLayout.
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
                // The container becomes visible only on onFbLoaded; the other load callbacks do
                // nothing.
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
}
