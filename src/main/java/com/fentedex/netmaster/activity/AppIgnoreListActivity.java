/*
 * Screen for editing the boost ignore list. onCreate binds two adapters to the two lists, then
 * loadApps reads the stored entries and the installed packages on a worker thread and swaps the
 * results in on the UI thread. A tap goes through the adapter, which calls setAPP with the row's
 * app and then add or delete. Those update AppLockDao and move the bean between the lists, and
 * refreshLists then clears the selection and marks the result OK.
 */
package com.fentedex.netmaster.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.adapter.AppListAdapter;
import com.fentedex.netmaster.beans.NetAppBean;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ignore list: apps left out of boosting, kept in AppLockDao. The upper list shows the ignored
 * apps (a system app there cannot be removed), the lower one the user apps that can be added.
 * Callers reload their own lists in onActivityResult.
 */
public class AppIgnoreListActivity extends BaseActivity implements AppListAdapter.OnItemActionListener {

    /**
     * Owned by this activity and shared by reference with the adapters, so they are changed in
     * place and never replaced.
     */
    private final List<NetAppBean> ignoredApps = new ArrayList<NetAppBean>();
    private final List<NetAppBean> otherApps = new ArrayList<NetAppBean>();
    private AppListAdapter ignoredAdapter;
    private AppListAdapter otherAdapter;
    private AppLockDao appLockDao;
    /**
     * The app whose row was tapped, handed over by AppListAdapter just before add() or delete().
     */
    private NetAppBean selectedApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ignore_list);
        StatusBarUtils.translucentStatusBar(this);
        appLockDao = new AppLockDao();

        ((ActionBar) findViewById(R.id.actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ignoredAdapter = new AppListAdapter(this, ignoredApps, 0);
        ignoredAdapter.setListener(this);
        ((ListView) findViewById(R.id.lv_ignored_apps)).setAdapter(ignoredAdapter);
        otherAdapter = new AppListAdapter(this, otherApps, 1);
        otherAdapter.setListener(this);
        ((ListView) findViewById(R.id.lv_other_apps)).setAdapter(otherAdapter);

        loadApps();
    }

    /**
     * Package names and labels are read on a worker thread; the lists are filled on the UI thread.
     */
    private void loadApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> ignoredPackages = new HashSet<String>();
                // Only package names are taken from the stored entries; the set drops duplicates
                // and makes each lookup in the scan constant time.
                for (OperationLog log : appLockDao.findAllItems()) {
                    ignoredPackages.add(log.getPackageinfo().getPackagsname());
                }
                final List<NetAppBean> ignored = new ArrayList<NetAppBean>();
                final List<NetAppBean> others = new ArrayList<NetAppBean>();
                // The app's own package is skipped, so it can never be ignored or offered.
                for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
                    if (getPackageName().equals(info.packageName)) {
                        continue;
                    }
                    // Ignored apps are listed whether they are user apps or not, with type 2 for
                    // user apps and 1 otherwise; non-ignored system apps are left out, so only
                    // user apps can be added.
                    boolean userApp = SmartLockUtils.isUserApp(info.packageName, AppIgnoreListActivity.this);
                    if (ignoredPackages.contains(info.packageName)) {
                        ignored.add(createBean(info.packageName, userApp ? 2 : 1));
                    } else if (userApp) {
                        others.add(createBean(info.packageName, 2));
                    }
                }
                // Sorted by NetAppBean's own compareTo, still on the worker thread.
                Collections.sort(ignored);
                Collections.sort(others);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while loading; then the results are dropped
                        // and no adapter is touched.
                        if (isFinishing()) {
                            return;
                        }
                        // clear and addAll keep the same list objects the adapters hold.
                        ignoredApps.clear();
                        ignoredApps.addAll(ignored);
                        otherApps.clear();
                        otherApps.addAll(others);
                        ignoredAdapter.notifyDataSetChanged();
                        otherAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private NetAppBean createBean(String packageName, int type) {
        NetAppBean bean = new NetAppBean();
        bean.setPackagsname(packageName);
        bean.setType(type);
        bean.setName(NumberFormatUtils.getNameByPackage(this, packageName));
        return bean;
    }

    public void setAPP(NetAppBean app) {
        selectedApp = app;
    }

    /**
     * Adds the selected app to the ignore list, stored like the entries NetworkAppDialog writes.
     */
    @Override
    public void add() {
        // Without a prior setAPP, the tap is ignored.
        if (selectedApp == null) {
            return;
        }
        // The description is empty and the timestamp is now; loading and deleting later match the
        // entry only by package name.
        OperationLog log = new OperationLog();
        log.setDescription("");
        log.setTimestamp(System.currentTimeMillis());
        log.setType(204);
        PackageInfo2 info = new PackageInfo2();
        info.setPackagsname(selectedApp.getPackagsname());
        log.setPackageinfo(info);
        appLockDao.saveItem(log);

        // The bean is moved rather than rebuilt, so it keeps its type and label.
        otherApps.remove(selectedApp);
        ignoredApps.add(selectedApp);
        refreshLists();
    }

    @Override
    public void delete() {
        if (selectedApp == null) {
            return;
        }
        PackageInfo2 info = new PackageInfo2();
        info.setPackagsname(selectedApp.getPackagsname());
        appLockDao.deleteItem(info);

        ignoredApps.remove(selectedApp);
        otherApps.add(selectedApp);
        refreshLists();
    }

    private void refreshLists() {
        // Clearing the selection stops a second add or delete from acting on the same app without
        // a new tap.
        selectedApp = null;
        Collections.sort(ignoredApps);
        Collections.sort(otherApps);
        ignoredAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
        // RESULT_OK is set after any change so the caller reloads; with no change the result stays
        // RESULT_CANCELED.
        setResult(RESULT_OK);
    }
}
