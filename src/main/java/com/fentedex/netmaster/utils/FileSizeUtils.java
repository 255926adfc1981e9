/*
 * Turns byte counts into display text with the unit strings from resources, reads per-uid traffic
 * counters, finds mobile interfaces, and works out data plan figures from stored settings.
 * formatValueAndUnit is the one scaler behind getFileSizeUnit, formatFileSizeValueSuffix and the
 * formatFileSize overloads; formatFileSizeInteger serves the plan screens. getUidBytes tries three
 * sources in turn: TrafficStats, the per-uid files, then readQtaguidStats. The only state written
 * is the "Traffic_Support" setting in isSupportTrafficStats.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.manager.SettingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Byte counts as display text, per-uid traffic counters read from TrafficStats and /proc, and the
 * data plan figures.
 */
public class FileSizeUtils {

    /** Per-uid, per-interface counters kept by the kernel, one row per tag and counter set. */
    public static final String QTAGUID_STATS = "/proc/net/xt_qtaguid/stats";

    /**
     * Each uid has its own directory here, read as tcp_rcv for received bytes and tcp_snd for sent
     * bytes.
     */
    private static final String UID_STAT_DIR = "/proc/uid_stat/";

    /**
     * Formats like 512B, 1.50KB or 120MB: a unit is taken once the value passes 900 of the smaller
     * one, and the digits shrink as the value grows.
     */
    public static String formatFileSize(Context context, long number) {
        return formatFileSize(context, number, true);
    }

    /**
     * Without the unit only the number is returned; getFileSizeUnit gives the matching unit.
     */
    public static String formatFileSize(Context context, long number, boolean withUnit) {
        // Always the long form (shorter false), so the digits match what getFileSizeUnit scales.
        String[] parts = formatValueAndUnit(context, number, false);
        if (!withUnit) {
            return parts[0];
        }
        // The fileSizeSuffix resource takes the number and the unit as its two format arguments.
        return context.getResources().getString(R.string.fileSizeSuffix, parts[0], parts[1]);
    }

    /**
     * zeroText stands for a count of 0 or less, e.g. "0B".
     */
    public static String formatFileSize(Context context, long number, String zeroText) {
        return formatFileSize(context, number, true, zeroText);
    }

    public static String formatFileSize(Context context, long number, boolean withUnit, String zeroText) {
        // Without this check the two-argument path would format a negative count with a leading
        // '-'.
        if (number <= 0) {
            return zeroText;
        }
        return formatFileSize(context, number, withUnit);
    }

    public static String getFileSizeUnit(Context context, long number) {
        return formatValueAndUnit(context, number, false)[1];
    }

    /**
     * Returns {value, unit}, or null for a negative count. With shorter set, fewer digits are
     * kept, e.g. 1.5 rather than 1.50.
     */
    public static String[] formatFileSizeValueSuffix(Context context, long number, boolean shorter) {
        if (number < 0) {
            return null;
        }
        return formatValueAndUnit(context, number, shorter);
    }

    /**
     * Returns {value, unit} in MB below 1 GB and in GB from there, with at most two decimals and
     * none when the value is whole, e.g. {"500", "MB"} or {"1.5", "GB"}.
     */
    public static String[] formatFileSizeInteger(Activity activity, long number) {
        // The threshold is 1 GiB, 1,073,741,824 bytes. Example: 1,610,612,736 bytes gives 1.5 GB,
        // and 524,288,000 bytes gives 500 MB.
        boolean inGb = number >= 1024L * 1024 * 1024;
        float value = number / (inGb ? 1024f * 1024 * 1024 : 1024f * 1024);
        // "0.##" drops trailing zeros, so 2.0 prints as "2". The locale's symbols may make the
        // decimal sign ','.
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(getLocale(activity)));
        return new String[]{format.format(value),
                activity.getString(inGb ? R.string.gigabyteShort : R.string.megabyteShort)};
    }

    /**
     * The plan size as one text, e.g. "2GB".
     */
    public static String formatFileSizeDataPlan(Activity activity, long number) {
        String[] parts = formatFileSizeInteger(activity, number);
        return activity.getResources().getString(R.string.fileSizeSuffix, parts[0], parts[1]);
    }

    /**
     * The unit changes at 900, not 1024, so a value from 901 to 1023 appears below 1 in the next
     * unit, e.g. 950 bytes gives 0.93 KB.
     */
    private static String[] formatValueAndUnit(Context context, long number, boolean shorter) {
        // Scaling works on the magnitude; the sign is added back after formatting. Float keeps the
        // fractions through the divisions.
        float result = Math.abs(number);
        int suffix = R.string.byteShort;
        if (result > 900) {
            suffix = R.string.kilobyteShort;
            result = result / 1024;
        }
        if (result > 900) {
            suffix = R.string.megabyteShort;
            result = result / 1024;
        }
        // GB is the largest unit, so anything past 900 GB stays in GB and is printed with no
        // decimals.
        if (result > 900) {
            suffix = R.string.gigabyteShort;
            result = result / 1024;
        }
        String pattern;
        // Examples: 0.93 gives "0.93"; 5.678 gives "5.68", or "5.7" with shorter; 45.6 gives
        // "45.60", or "46" with shorter; 120.4 always gives "120".
        if (result < 1) {
            pattern = "%.2f";
        } else if (result < 10) {
            pattern = shorter ? "%.1f" : "%.2f";
        } else if (result < 100) {
            pattern = shorter ? "%.0f" : "%.2f";
        } else {
            pattern = "%.0f";
        }
        // The locale comes from the context's resources, so the digits and decimal sign follow the
        // app language.
        String value = String.format(getLocale(context), pattern, result);
        if (number < 0) {
            value = "-" + value;
        }
        return new String[]{value, context.getString(suffix)};
    }

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Returns {plan size, used} in bytes, both -1 when no plan is set. The used amount is the
     * stored use_data_flow plus the growth of the month's mobile flow since last_total_data_flow
     * was stored. From the renewal day on, once per month, a new plan period starts and only the
     * day's flow counts as used; data_mobile_set_month holds the month whose period has been
     * started.
     */
    public static Long[] getDataPlanFlow(SettingManager settingManager, long dayFlow, long monthFlow) {
        // A zero or unset plan size means no plan, and both results are -1.
        long total = settingManager.getLong("total_data_flow", -1L);
        if (total <= 0) {
            return new Long[]{-1L, -1L};
        }
        // A renewal day past the end of a short month falls on its last day.
        int renewDay = Math.max(1, Math.min(settingManager.getInt("data_plan_renews_day", 1), DateUtils.getDayOfMonth()));
        long used;
        // This method only reads data_mobile_set_month and never writes it. The day-flow branch
        // keeps being taken until some caller stores the current month.
        if (DateUtils.getCurrentDayOfMonth() >= renewDay
                && settingManager.getInt("data_mobile_set_month", -1) != DateUtils.getCurrentMonth()) {
            used = dayFlow;
        } else {
            // Negative stored values count as 0, and so does a month flow below the stored
            // baseline. Example: 200 MB stored, baseline 1000 MB, month flow 1300 MB gives 500 MB
            // used.
            used = Math.max(0L, settingManager.getLong("use_data_flow", 0L))
                    + Math.max(0L, monthFlow - settingManager.getLong("last_total_data_flow", 0L));
        }
        return new Long[]{total, used};
    }

    /**
     * Received bytes of a uid: from TrafficStats when enabled and available, otherwise from
     * /proc/uid_stat, otherwise from the xt_qtaguid rows; 0 when none can be read.
     */
    public static long getRxBytesManual(int uid, boolean trafficStatsEnabled) {
        return getUidBytes(uid, trafficStatsEnabled, true);
    }

    public static long getTxBytesManual(int uid, boolean trafficStatsEnabled) {
        return getUidBytes(uid, trafficStatsEnabled, false);
    }

    private static long getUidBytes(int uid, boolean trafficStatsEnabled, boolean received) {
        if (trafficStatsEnabled) {
            // TrafficStats gives UNSUPPORTED (-1) when it has no counter for the uid; then the
            // next source is tried.
            long bytes = received ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getUidTxBytes(uid);
            if (bytes != TrafficStats.UNSUPPORTED) {
                return bytes;
            }
        }
        try {
            // Any failure here moves on to the qtaguid rows: a missing file, an empty file
            // (readLine gives null and trim throws) or a non-numeric line.
            BufferedReader reader = new BufferedReader(new FileReader(UID_STAT_DIR + uid + (received ? "/tcp_rcv" : "/tcp_snd")));
            try {
                return Long.parseLong(reader.readLine().trim());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
        }
        // Adds the uid's rows over every interface and both counter sets, so mobile and Wi-Fi
        // bytes are summed together.
        long bytes = 0;
        try {
            // An IOException from reading the stats file leaves the count at 0.
            List<TrafficStatsInfo> rows = readQtaguidStats().get(uid);
            if (rows != null) {
                for (TrafficStatsInfo row : rows) {
                    bytes += received ? row.rxBytes : row.txBytes;
                }
            }
        } catch (IOException e) {
        }
        return bytes;
    }

    /**
     * Reads the untagged rows of QTAGUID_STATS, grouped by uid. The columns are idx, iface,
     * acct_tag_hex, uid_tag_int, cnt_set, rx_bytes, rx_packets, tx_bytes and more; counter set 1
     * is foreground traffic and 0 background.
     */
    public static Map<Integer, List<TrafficStatsInfo>> readQtaguidStats() throws IOException {
        Map<Integer, List<TrafficStatsInfo>> rowsByUid = new HashMap<>();
        BufferedReader reader = new BufferedReader(new FileReader(QTAGUID_STATS));
        try {
            // the first line is the header
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps a leading blank from producing an empty first column.
                String[] columns = line.trim().split("\\s+");
                // Tagged rows repeat part of the untagged 0x0 row of the same uid.
                if (columns.length < 8 || !"0x0".equals(columns[2])) {
                    continue;
                }
                TrafficStatsInfo row = new TrafficStatsInfo();
                row.interfaceName = columns[1];
                // Column 4 is cnt_set; any value other than "1" counts as background.
                row.foreground = "1".equals(columns[4]);
                row.rxBytes = Long.parseLong(columns[5]);
                row.txBytes = Long.parseLong(columns[7]);
                // Column 3 is uid_tag_int, the owning uid of an untagged row.
                int uid = Integer.parseInt(columns[3]);
                List<TrafficStatsInfo> rows = rowsByUid.get(uid);
                if (rows == null) {
                    rows = new ArrayList<>();
                    rowsByUid.put(uid, rows);
                }
                rows.add(row);
            }
        } finally {
            reader.close();
        }
        return rowsByUid;
    }

    /**
     * Names of the interfaces of the mobile networks connected now.
     */
    public static Set<String> getMobileIfacesNoCache() {
        Set<String> ifaces = new HashSet<>();
        ConnectivityManager cm = (ConnectivityManager) ApplicationEx.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only TYPE_MOBILE networks count. A network can have no info or link properties while it
        // is going away, hence the null checks.
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                LinkProperties properties = cm.getLinkProperties(network);
                if (properties != null && properties.getInterfaceName() != null) {
                    ifaces.add(properties.getInterfaceName());
                }
            }
        }
        return ifaces;
    }

    /**
     * Checks the mobile interfaces the service stored when it last saw a mobile connection, or
     * the ones connected now when none are stored yet.
     */
    public static boolean isMobileInterface(Context context, String interfaceName) {
        // The stored set is written outside this code. An empty stored set is not null, so it is
        // used as is and matches no interface.
        Set<String> ifaces = context.getSharedPreferences("remote_service_config", Context.MODE_PRIVATE)
                .getStringSet("traffic_utils_mobile_ifaces", null);
        if (ifaces == null) {
            ifaces = getMobileIfacesNoCache();
        }
        return ifaces.contains(interfaceName);
    }

    /**
     * Whether the device counts mobile traffic at all.
     */
    public static boolean isSupport() {
        // Checks device-wide mobile received bytes only; UNSUPPORTED there means no mobile
        // counting at all.
        return TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED;
    }

    /**
     * Whether per-uid counters can be read per interface, so mobile and Wi-Fi bytes can be told
     * apart. The answer is stored as "Traffic_Support" (1 or 0) for later reads.
     */
    public static boolean isSupportTrafficStats(Context context) {
        // canRead tests access for this process. The setting is rewritten on every call.
        boolean supported = new File(QTAGUID_STATS).canRead();
        SettingManager.getSettingInstance(context).setInt("Traffic_Support", supported ? 1 : 0);
        return supported;
    }

    /**
     * One untagged row of QTAGUID_STATS.
     */
    public static class TrafficStatsInfo {
        public String interfaceName;
        public boolean foreground;
        public long rxBytes;
        public long txBytes;
    }

    /**
     * Counters of one uid split into mobile and Wi-Fi, foreground and background.
     */
    public static class UidTrafficInfo {
        public long mobiBackgroundRx;
        public long mobiBackgroundTx;
        public long mobiForegroundRx;
        public long mobiForegroundTx;
        public long wifiBackgroundRx;
        public long wifiBackgroundTx;
        public long wifiForegroundRx;
        public long wifiForegroundTx;

        /**
         * Sums the four mobile counters; getTotalWifi does the same for Wi-Fi.
         */
        public long getTotalMobile() {
            return mobiBackgroundRx + mobiBackgroundTx + mobiForegroundRx + mobiForegroundTx;
        }

        public long getTotalWifi() {
            return wifiBackgroundRx + wifiBackgroundTx + wifiForegroundRx + wifiForegroundTx;
        }
    }
}
