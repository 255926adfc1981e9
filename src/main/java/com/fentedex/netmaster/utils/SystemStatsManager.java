/*
 * Gathers system load figures from several sources. Per-process CPU percent and resident memory
 * come from a single run of top, load average and total memory come from /proc, per-process CPU
 * ticks come from /proc/<pid>/stat, and PSS memory for process beans comes from ActivityManager.
 * getCpuInfo clears and refills the shared cpuProcessMap, which readCpu and removeCpuPercent then
 * consume entry by entry, so they only see what the latest getCpuInfo call stored. The instance is
 * a lazily created singleton.
 */
package com.fentedex.netmaster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.fentedex.netmaster.beans.CpuInfoBean;
import com.fentedex.netmaster.beans.CpuInfoMapBean;
import com.fentedex.netmaster.beans.ProcessInfoBean;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class SystemStatsManager {

    private static SystemStatsManager instance = null;

    /**
     * Keyed by pid; refilled by each getCpuInfo call and shrunk by readCpu and removeCpuPercent.
     */
    private HashMap<Integer, CpuInfoBean> cpuProcessMap = new HashMap();

    private SystemStatsManager() {

    }

    /**
     * Created on the first call and shared afterwards.
     */
    public static SystemStatsManager getInstance() {
        if (instance == null) {
            instance = new SystemStatsManager();
        }
        return instance;
    }

    /**
     * Runs top once with a one-second delay, limited to 15 processes sorted by CPU, waits for it
     * to exit, then parses its output. Failures in either step are swallowed, so the result can
     * hold a partial map and a total of 0.
     */
    public CpuInfoMapBean getCpuInfo(boolean isValid) {
        Process process = null;
        int cpu_total = 0;
        BufferedReader bufferedReader = null;
        DataOutputStream outs = null;
        try {

            process = Runtime.getRuntime().exec(
                    "top -d 1 -n 1 -s cpu -m 15");
            outs = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            outs.flush();
            process.waitFor();
        } catch (Exception e) {
        } finally {
            // Parse the output of top: the cpu summary line, the column header and the process rows
            try {
                if (outs != null) {
                    outs.close();
                }
                String strLine = "";
                int pidIndex = -1;
                int cpuIndex = -1;
                int memIndex = -1;
                boolean isFormat = false;
                cpuProcessMap.clear();
                while ((strLine = bufferedReader.readLine()) != null) {
                    strLine = strLine.toLowerCase();
                    // Summary line: the value after each token containing "user" is added, so
                    // "user 3%, system 2%" gives 3. When isValid is set, a zero total stops
                    // reading further lines.
                    if (strLine.contains("user") && strLine.contains("system") && strLine.contains("%")) {
                        String[] sTmp = strLine.replaceAll("\\s+", " ").trim().split(" ");
                        for (int i = 0; i < sTmp.length; i++) {
                            if (sTmp[i].contains("user") && sTmp[i + 1].contains("%")) {
                                cpu_total += Integer.parseInt(sTmp[i + 1].replace("%", "").replace("," , ""));
                            }
                        }
                        if (isValid && cpu_total == 0) {
                            break;
                        } else {
                            continue;
                        }
                    }
                    // Header line: the column positions of pid, cpu and rss are recorded for the
                    // rows that follow. String.toLowerCase in a Turkish locale turns "PID" into
                    // "pıd", so that spelling is accepted and normalised.
                    if ((strLine.contains("pid") || strLine.contains("pıd")) && strLine.contains("name")) {
                        isFormat = true;
                        strLine = strLine.replaceAll("\\s+", " ");
                        strLine = strLine.replaceAll("ı", "i");
                        String[] sTmp = strLine.trim().split(" ");
                        for (int i = 0; i < sTmp.length; i++) {
                            if (sTmp[i].startsWith("pid")) {
                                pidIndex = i;
                            } else if (sTmp[i].startsWith("cpu")) {
                                cpuIndex = i;
                            } else if (sTmp[i].startsWith("rss")) {
                                memIndex = i;
                            }
                        }
                        continue;
                    }
                    // Process rows: "5%" in the cpu column gives 5 and "20480k" in the rss column
                    // gives 20480; the last column is stored as the description.
                    if (isFormat) {
                        strLine = strLine.replaceAll("\\s+", " ");
                        String[] sTmp = strLine.trim().split(" ");
                        int cpupercent = 0;
                        if (sTmp[cpuIndex].contains("%")) {
                            cpupercent = Integer.valueOf(sTmp[cpuIndex].substring(0, sTmp[cpuIndex].length()).replace("%", ""));
                        }

                        int memsize = 0;
                        if (sTmp[memIndex].contains("k")) {
                            memsize = Integer.valueOf(sTmp[memIndex].replace("k", ""));
                        }

                        // Rows with no resident memory figure are skipped.
                        if (memsize > 0) {
                            if (cpuProcessMap.containsKey(sTmp[pidIndex])) {
                                int per = cpuProcessMap.get(sTmp[pidIndex]).getCpuPercent() + cpupercent;
                                cpuProcessMap.get(sTmp[pidIndex]).setCpuPercent(per);
                            } else {
                                CpuInfoBean cpuInfoBean = new CpuInfoBean();
                                cpuInfoBean.setPid(new Integer(sTmp[pidIndex]));
                                cpuInfoBean.setCpuPercent(cpupercent);
                                cpuInfoBean.setDescribe(sTmp[sTmp.length - 1]);
                                cpuInfoBean.setMemSize(memsize);
                                cpuProcessMap.put(new Integer(sTmp[pidIndex]), cpuInfoBean);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return new CpuInfoMapBean(cpu_total, cpuProcessMap);
    }

    /**
     * Returns the live map, so callers see later changes to it.
     */
    public Map<Integer, CpuInfoBean> getCpuInfoMap() {
        return this.cpuProcessMap;
    }

    /**
     * Takes the first field of /proc/loadavg, the one-minute load average, and truncates it to an
     * int, so "2.53 1.80 ..." gives 2. With advance, the value is multiplied by a random factor
     * from 0.8 to 1.2 and truncated again. It is then capped at 100, and errors give 0.
     */
    public static int readCpuAverageRatio(boolean advance) {
        try {
            int curCpuRatio = 0;
                byte[] buf = FileUtils.readFile("/proc/loadavg");
                Scanner s = new Scanner(new String(buf));
                if (s.hasNextLine()) {
                    curCpuRatio = (int)Float.parseFloat(s.nextLine().split("[ ]+")[0]);
                    if(advance) {
                        // Scale by a random factor between 0.8 and 1.2
                        curCpuRatio *= (Math.random() * 0.4 + 0.8);
                    }
                    if (curCpuRatio > 100) {
                        curCpuRatio = 100;
                    }
                }
            return curCpuRatio;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Percent of memory in use. MemTotal is in kB, and the available bytes are divided by 1024 to
     * match. For example, 4000000 kB total with 1024000000 bytes free gives 100 * (4000000 -
     * 1000000) / 4000000 = 75. Only the first MemTotal line counts, and errors give 0.
     */
    public int readTotalMemInfo(Context context) {
        try {
            long memTotal = 0;
                byte[] buf = FileUtils.readFile("/proc/meminfo");
                Scanner s = new Scanner(new String(buf));
                while (s.hasNextLine()) {
                    String tmpLine = s.nextLine();
                    if (memTotal == 0 && tmpLine.startsWith("MemTotal:")) {
                        memTotal = Long.parseLong(tmpLine.split("[ ]+", 3)[1]);
                    }
                }
            return (int)(100*(memTotal - getAvailMemory(context) / 1024f)/memTotal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getAvailMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Sums utime, stime, cutime and cstime (fields 14 to 17 of /proc/<pid>/stat, in clock ticks)
     * over the pids. A failure on any pid stops the loop and returns the sum so far.
     */
    public long readCpuTime(Set<Integer> pids) {
        long r = 0;
        try {
            for(int pid : pids){
                byte[] buf = FileUtils.readFile(String.format("/proc/%d/stat",pid));
                Scanner s = new Scanner(new String(buf));
                if (s.hasNextLine()) {
                    String[] cpuArr = s.nextLine().split("[ ]+");
                    r += Long.parseLong(cpuArr[13]) + Long.parseLong(cpuArr[14]) + Long.parseLong(cpuArr[15]) + Long.parseLong(cpuArr[16]);
                }
            }
        } catch (Exception e) {}
        return r;
    }

    /**
     * Fills memory sizes for beans whose size is 0, or for every bean when flag is set, using one
     * batched getProcessMemoryInfo call.
     */
    public void setMem(ActivityManager am, List<ProcessInfoBean> list, boolean flag) {
        ArrayList<Integer> pids = new ArrayList<Integer>();
        int size = 0;
        for (int i = 0; i < list.size(); i++) {
            ProcessInfoBean info = list.get(i);
            if (info.getMemorySize() == 0 || flag) {
                for (Integer pid : info.getPid()) {
                    pids.add(pid);
                    size++;
                }
            }
        }
        int[] pidsArray = new int[pids.size()];
        for (int i = 0; i < pids.size(); i++) {
            pidsArray[i] = pids.get(i);
        }
        int index = 0;
        // Results come back in the order of pidsArray, so the second pass must use the same
        // condition and pid order to match each result to its bean through index.
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(pidsArray);
        for (int i = 0; i < list.size(); i++) {
            ProcessInfoBean info = list.get(i);
            if (info.getMemorySize() == 0 || flag) {
                info.setMemorySize(0);
                for (int j = 0; j < info.getPid().size(); j++) {
                    // A bean's size is the sum of total PSS over all its pids.
                    info.setMemorySize(info.getMemorySize() + infos[index].getTotalPss());
                    index++;
                }
            }

            // Beans still at 0 are removed, and i is stepped back so the element that moved into
            // slot i is not skipped.
            if (info.getMemorySize() == 0) {
                list.remove(info);
                i--;
            }

        }

    }

    /**
     * Adds the CPU percent from the latest getCpuInfo for each given pid and removes those
     * entries, so a pid is counted only once even if later calls pass it again.
     */
    public int readCpu(Set<Integer> pids) {
        int cpu_total = 0;
        Iterator<Integer> iterator = pids.iterator();
        while (iterator.hasNext()) {
            Integer tpid = iterator.next();
            if (cpuProcessMap.containsKey(tpid)) {
                cpu_total = cpu_total + cpuProcessMap.get(tpid).getCpuPercent();
                cpuProcessMap.remove(tpid);
            }
        }
        return cpu_total;
    }

    public void removeCpuPercent(int pid){
        if ( cpuProcessMap != null && cpuProcessMap.containsKey(pid) ) {
            cpuProcessMap.remove(pid);
        }
    }
}
