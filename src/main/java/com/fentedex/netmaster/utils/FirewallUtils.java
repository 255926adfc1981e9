/*
 * Package sets and lookups shared by the traffic, firewall, boost and connection code. Every alias
 * field refers to the same HashSet object, so a change made through one name is seen through all
 * the others. protectedPackages is a separate copy, built from excludedPackages when the class
 * loads, with three Google packages added. isPackageInFirewall asks FirewallPolicyManager on each
 * call instead of keeping its own list.
 */
package com.fentedex.netmaster.utils;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.manager.FirewallPolicyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package lists shared by the traffic, firewall, boost and connection features.
 */
public class FirewallUtils {

    /**
     * This app itself, and the platform packages that run under the shared system and phone uids
     * (per-uid counts for them would repeat the shared uid's total). They stay out of the traffic,
     * process, firewall and protection lists.
     */
    public static final Set<String> excludedPackages = new HashSet<String>(Arrays.asList(
            "com.aza2.netmaster",
            "android",
            "system",
            "com.android.systemui",
            "com.android.phone",
            "com.android.settings",
            "com.android.providers.settings",
            "com.android.shell",
            "com.android.keychain",
            "com.android.location.fused",
            "com.android.server.telecom"));

    // Names the callers use for the same list.
    public static final Set<String> EXCLUDED_PACKAGES = excludedPackages;
    public static final Set<String> ignoredPackages = excludedPackages;
    public static final Set<String> IGNORE_PACKAGES = excludedPackages;
    public static final Set<String> ignoreList = excludedPackages;
    public static final Set<String> firewallWhitelist = excludedPackages;

    /**
     * Apps a boost leaves running (maps and games that lose their state).
     */
    public static final List<String> whiteList = Constants.boostExcludedApps;

    /**
     * Packages whose connections are never cut: the excluded ones plus Google's core services,
     * which hold many connections by design.
     */
    public static final Set<String> protectedPackages = new HashSet<String>(excludedPackages);

    static {
        // The copy is made before this block runs, so these three packages are never added to
        // excludedPackages, and later changes to excludedPackages do not reach protectedPackages.
        protectedPackages.add("com.google.android.gms");
        protectedPackages.add("com.google.android.gsf");
        protectedPackages.add("com.android.vending");
    }

    public static boolean isGooglePackage(String packageName) {
        // The prefix includes the dot, so "com.googlex" does not match. The store package is
        // matched by exact name. A null name throws.
        return packageName.startsWith("com.google.") || packageName.equals("com.android.vending");
    }

    /**
     * True for a package the boost must skip.
     */
    public static boolean isPackageBoostable(String packageName) {
        // whiteList is the same list object as Constants.boostExcludedApps, so this answers from
        // that list directly.
        return whiteList.contains(packageName);
    }

    /**
     * True when the firewall already blocks the package's mobile data.
     */
    public static boolean isPackageInFirewall(String packageName) {
        // Fetches the blocked list again on every call instead of caching it.
        return FirewallPolicyManager.getInstance(ApplicationEx.getInstance()).getBlockedPkgList().contains(packageName);
    }

    /**
     * True for a package whose connections must not be cut.
     */
    public static boolean isPackageProtectable(String packageName) {
        return protectedPackages.contains(packageName);
    }
}
