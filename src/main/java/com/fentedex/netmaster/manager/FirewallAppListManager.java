/*
 * Builds two lists from the installed user apps: one entry per app with a mobile-traffic figure
 * and a score, and a shorter list of apps picked for network control. Each public getter locks the
 * shared singleton. It then clears and refills the same two instance lists in a fixed order:
 * loadSources gathers traffic reports and stored control records, fillLists turns installed
 * packages into scored entries, and sortAndMarkRecommended orders them and marks the picks.
 * Callers get the instance lists themselves, so a later call rewrites what an earlier caller still
 * holds.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fentedex.netmaster.database.OperatorDbHelper;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FirewallAppListManager {

    private static FirewallAppListManager instance = null;

    private List<NetControlInfo> allList = null;
    private List<NetControlInfo> recommendList = null;
    private final FirewallPolicyManager netControlManager;
    private Context context;
    /**
     * Static and overwritten by every loadSources call; fillLists reads it to choose the traffic
     * source for each entry.
     */
    private static boolean useNetworkStats;
    /**
     * Set by loadSources, so getters that pass it on to fillLists must call loadSources first or
     * they would pass the previous call's value.
     */
    private boolean enableVpn;

    public FirewallAppListManager(Context context) {
        this.context = context;
        allList = new ArrayList<NetControlInfo>();
        recommendList = new ArrayList<NetControlInfo>();
        netControlManager = FirewallPolicyManager.getInstance(context);
    }

    public static FirewallAppListManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new FirewallAppListManager(context);
            return instance;
        }
    }

    public List<NetControlInfo> getFirallRecommendAppList() {
        synchronized (instance) {
            if (recommendList == null) {
                recommendList = new ArrayList<NetControlInfo>();
            }
            List<TrafficRankInfo> flow_list = new ArrayList<TrafficRankInfo>();
            List<NetControlInfo> netcontrolList = new ArrayList<NetControlInfo>();
            loadSources(flow_list, netcontrolList);
            fillLists(netcontrolList, flow_list, enableVpn);
            return recommendList;
        }
    }

    /**
     * Same as the no-argument variant, but the caller decides whether stored control records are
     * reused instead of the VPN state read in loadSources.
     */
    public List<NetControlInfo> getFirallRecommendAppList(boolean hasDefaultfirewall) {
        synchronized (instance) {
            if (recommendList == null) {
                recommendList = new ArrayList<NetControlInfo>();
            }
            List<TrafficRankInfo> flow_list = new ArrayList<TrafficRankInfo>();
            List<NetControlInfo> netcontrolList = new ArrayList<NetControlInfo>();
            loadSources(flow_list, netcontrolList);
            fillLists(netcontrolList, flow_list, hasDefaultfirewall);
            return recommendList;
        }
    }

    /**
     * Returns a two-element array: index 0 is every scored user app, index 1 is the recommended
     * subset.
     */
    public List[] getFirewallAllListAndRecommendList() {
        synchronized (instance) {
            if (allList == null) {
                allList = new ArrayList<NetControlInfo>();
                recommendList = new ArrayList<NetControlInfo>();
            }

            List<TrafficRankInfo> flow_list = new ArrayList<TrafficRankInfo>();
            List<NetControlInfo> netcontrolList = new ArrayList<NetControlInfo>();
            loadSources(flow_list, netcontrolList);
            fillLists(netcontrolList, flow_list, enableVpn);
            List[] lists = new List[] {
                    allList, recommendList
            };
            return lists;
        }
    }
    
    /**
     * Stored control records are loaded when network stats are off, or when they are on and the
     * VPN is enabled. With stats on and the VPN off, the record list stays empty, so fillLists
     * finds no stored entry for any package.
     */
    private void loadSources(List<TrafficRankInfo> flow_list, List<NetControlInfo> netcontrolList) {
        useNetworkStats = SmartLockUtils.isUseNetworkStats();
        enableVpn = netControlManager.isEnableNMVPN();
        if (useNetworkStats) {
            flow_list.addAll(TrafficManager.getInstance(context).getMonthReport());
            if (enableVpn) {
                netcontrolList.addAll(netControlManager.getAllList());
            }
        } else {
            netcontrolList.addAll(netControlManager.getAllList());
        }
    }

    /**
     * One NetControlInfo is built or reused per installed user app that is not excluded. With
     * stats on, flow is the app's foreground mobile receive figure from the month report, or 0 if
     * the app has none. Otherwise flow is the policy manager's background mobile figure.
     */
    private void fillLists(List<NetControlInfo> netcontrolList, List<TrafficRankInfo> flow_list, boolean hasDefaultfirewall) {
        allList.clear();
        recommendList.clear();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        Map<String, NetControlInfo> netcontrolMap = NetControlInfo.listAsMap(netcontrolList);
        Map<String, TrafficRankInfo> flow_map = TrafficRankInfo.listAsMap(flow_list);
        for (int i = 0; i < packages.size(); i++) {
            // The try is per package, so an exception from one package skips only that app and the
            // loop goes on.
            try {
                PackageInfo pack = packages.get(i);
                String pkgName = pack.packageName;
                if (SmartLockUtils.isUserApp(pkgName, context, true) && !FirewallUtils.excludedPackages.contains(pkgName)) {
                    // Without a default firewall, stored control records are ignored and every app
                    // gets a fresh entry.
                    if (!hasDefaultfirewall) {
                        NetControlInfo item = new NetControlInfo();
                        item.setPkgname(pkgName);
                        if (useNetworkStats) {
                            TrafficRankInfo trafficRankInfo = flow_map.get(pkgName);
                            item.flow = trafficRankInfo == null ? 0 : trafficRankInfo.getMobiForegroundRx();
                        } else {
                            item.flow = netControlManager.getBgMobileData(item.getPkgname());
                        }
                        updateScore(item);
                        allList.add(item);
                    } else {
                        // Reusing the stored record keeps its control type, which the sort step
                        // uses to pick recommended apps. Only its flow is overwritten here.
                        if (netcontrolMap.containsKey(pkgName)) {
                            long tmpflow = 0;
                            if (useNetworkStats) {
                                TrafficRankInfo trafficRankInfo = flow_map.get(pkgName);
                                tmpflow = trafficRankInfo == null ? 0 : trafficRankInfo.getMobiForegroundRx();
                                netcontrolMap.get(pkgName).flow = tmpflow;
                            } else {
                                netcontrolMap.get(pkgName).flow = netControlManager.getBgMobileData(pkgName);
                            }
                            updateScore(netcontrolMap.get(pkgName));
                            allList.add(netcontrolMap.get(pkgName));
                        } else {
                            NetControlInfo item = new NetControlInfo();
                            item.setPkgname(pkgName);
                            if (useNetworkStats) {
                                TrafficRankInfo trafficRankInfo = flow_map.get(pkgName);
                                item.flow = trafficRankInfo == null ? 0 : trafficRankInfo.getMobiForegroundRx();
                            } else {
                                item.flow = netControlManager.getBgMobileData(item.getPkgname());
                            }
                            updateScore(item);
                            allList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sortAndMarkRecommended(hasDefaultfirewall);
    }

    /**
     * Buckets traffic in bytes: under 10240 scores 0, under 100 KiB scores 1, under 500 KiB scores
     * 2, under 1 MiB scores 3, and above that 3 plus whole MiB. Example: 204800 bytes scores 2,
     * and 3145728 bytes (3 MiB) scores 3 + 3 = 6.
     */
    private void updateScore(NetControlInfo item) {
        long net = item.flow;
        int score = 0;
        if (net < 10240) {
            score = 0;
        } else if (net < 100 * 1024) {
            score = 1;
        } else if (net < 500 * 1024) {
            score = 2;
        } else if (net < 1 * 1024 * 1024) {
            score = 3;
        } else {
            score = 3 + (int) (net / (1024 * 1024));
        }
        item.setScore(score);
    }

    /**
     * Sorts with NetControlInfo.comparator, then fills recommendList from allList. The same
     * objects are shared by both lists, so flags set here show in both.
     */
    private void sortAndMarkRecommended(boolean hasDefaultfirewall) {
        Collections.sort(allList, NetControlInfo.comparator);
        if (allList.size() > 0) {
            // Without a default firewall, any app scoring at least 5 (over 2 MiB of traffic) that
            // is not already in the firewall is set to control type 1 and recommended.
            if (!hasDefaultfirewall) {
                int recommendcount = 0;
                for (int i = 0; i < allList.size(); i++) {
                    if (allList.get(i).getScore() >= 5 && FirewallUtils.isPackageInFirewall(allList.get(i).getPkgname()) != true) {
                        NetControlInfo item = allList.get(i);
                        item.setControltype(1);
                        item.recommended = true;
                        recommendList.add(item);
                        recommendcount++;
                        // Walks back to the head of the list, swapping each adjacent pair whose
                        // earlier element is not type 1, so marked entries drift toward the front.
                        for (int j = i; j > 0; j--) {
                            if (allList.get(j - 1).getControltype() != 1) {
                                Collections.swap(allList, j, j - 1);
                            }
                        }
                    }
                }
                // Tops the picks up to five. It walks the list in order and takes apps that are
                // not in the firewall, not on the operator gray list and not already type 1. It
                // returns as soon as five are reached.
                if (recommendcount < 5) {
                    for (int i = 0; i < allList.size(); i++) {
                        if (FirewallUtils.isPackageInFirewall(allList.get(i).getPkgname()) != true
                                && OperatorDbHelper.getInstance(context).grayListHaveThisPkg(allList.get(i).getPkgname()) != true
                                && allList.get(i).getControltype() != 1) {
                            NetControlInfo item = allList.get(i);
                            item.setControltype(1);
                            item.recommended = true;
                            recommendList.add(item);
                            for (int j = i; j > 0; j--) {
                                if (allList.get(j - 1).getControltype() != 1) {
                                    Collections.swap(allList, j, j - 1);
                                }
                            }
                            recommendcount++;
                        }
                        if (recommendcount >= 5) {
                            return;
                        }
                    }
                }
            } else {
                // With a default firewall, no new picks are made; entries whose stored control
                // type is 1 become the recommended list.
                for (int i = 0; i < allList.size(); i++) {
                    if (allList.get(i).getControltype() == 1) {
                        recommendList.add(allList.get(i));
                        allList.get(i).recommended = true;
                        // 所有控制过的都放在最前面
                        for (int j = i; j > 0; j--) {
                            if (allList.get(j - 1).getControltype() == 0
                                    || allList.get(j - 1).getControltype() == 2) {
                                Collections.swap(allList, j, j - 1);
                            }
                        }
                    }
                }
            }
        }
    }

}
