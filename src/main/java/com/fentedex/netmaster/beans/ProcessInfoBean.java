/*
 * Aggregated record for one package's processes: names, CPU percentage, memory size, CPU time, the
 * set of pids, a user/system type, install time and version. Identity is the package name alone,
 * so sets and maps keep one bean per package, while the natural order ranks by CPU and then by
 * memory.
 */
package com.fentedex.netmaster.beans;

import java.util.HashSet;
import java.util.Set;

public class ProcessInfoBean extends ProcessBaseBean implements Comparable<ProcessInfoBean>{
    private String pName;
    private String appName;
    private int percentCpu; //percent cpu
    private long memorySize;
    private long cpuTime;
    /**
     * getPid returns this set itself, so pids added through the getter land in this bean; a
     * HashSet ignores duplicate pids.
     */
    private Set<Integer> pids = new HashSet<>();
    private int type;  //0user 1:system
    private long installTime;
    private String version;

    public boolean isSystemProcess(){
        // Any type other than 0 counts as system, not just 1.
        return type != 0;
    }

    @Override
    public String toString() {
        return "ProcessInfoBean{" +
                "pName='" + pName + '\'' +
                ", appName='" + appName + '\'' +
                ", pecentCPU=" + percentCpu +
                ", memorySize=" + memorySize +
                ", cpuTime=" + cpuTime +
                ", pid=" + pids +
                ", type=" + type +
                '}';
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getPecentCPU() {
        return percentCpu;
    }

    public void setPecentCPU(int percentCpu) {
        this.percentCpu = percentCpu;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public Set<Integer> getPid() {
        return pids;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only package names; pids, CPU and memory play no part. hashCode hashes the same
        // name, with 0 for null, so the two stay consistent.
        if (o instanceof ProcessInfoBean) {
            ProcessInfoBean p = (ProcessInfoBean) o;
            return p.getpName().equals(getpName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return pName == null ? 0 : pName.hashCode();
    }

    @Override
    public int compareTo(ProcessInfoBean another) {
        if(percentCpu > another.getPecentCPU()){
            return -1;
        }else if(percentCpu < another.getPecentCPU()){
            return 1;
        }else{
            if(memorySize > another.getMemorySize()){
                return -1;
            }else if(memorySize < another.getMemorySize()){
                return 1;
            }else{
                return 0;
            }
        }
    }
}
