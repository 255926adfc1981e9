/*
 * Holds one package's firewall control row and moves it between components. Rows come from the
 * table through the 13-argument constructor. The firewall screens then fill the public list fields
 * and sort either with comparator by score or with SORT_COMPARATOR by flow. writeToParcel and the
 * Parcel constructor copy the stored fields in one fixed order, while Java serialization carries
 * every non-static field, score and the list fields included. listAsMap indexes a loaded list by
 * package name for lookups.
 */
package com.fentedex.netmaster.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firewall control row of one package (table NET_CONTROL_INFO). The public fields below the
 * stored ones are not stored: the firewall screens fill them while building their lists. A
 * Parcel carries the stored fields only.
 */
public class NetControlInfo implements Serializable, Parcelable {

    /** Higher score first. */
    public static final Comparator<NetControlInfo> comparator = new Comparator<NetControlInfo>() {
        @Override
        public int compare(NetControlInfo lhs, NetControlInfo rhs) {
            // Sorts by descending score: lhs 5 and rhs 3 give 3 - 5 = -2, so the row with score 5
            // sorts first.
            return rhs.score - lhs.score;
        }
    };

    /** More flow first. */
    public static final Comparator<NetControlInfo> SORT_COMPARATOR = new Comparator<NetControlInfo>() {
        @Override
        public int compare(NetControlInfo lhs, NetControlInfo rhs) {
            // Returns 1 when lhs has less flow, so lhs 10 and rhs 20 put the 20-byte row first.
            // Equal flow gives 0, which keeps list order under a stable sort such as
            // Collections.sort.
            return lhs.flow < rhs.flow ? 1 : (lhs.flow == rhs.flow ? 0 : -1);
        }
    };

    private Long id;
    private String pkgname;
    private int controltype;
    private int blockcount;
    /**
     * The counters start at 0 and the constructor keeps 0 for a null argument, so their getters
     * never return null.
     */
    private Integer pre_blockcount = 0;
    private String status;
    private Long use_time;
    private Long block_time;
    private Long pre_block_start;
    private Long bg_mobile_data_total = 0L;
    private Long bg_mobile_data_start = 0L;
    private Long bg_mobile_data_end = 0L;
    private String desc;

    /**
     * This is the ranking key of comparator. It is not in the 13-argument constructor or the
     * Parcel, so it stays 0 until setScore and is 0 again on a copy read from a Parcel.
     */
    private int score;

    public String appName;
    /**
     * This is the ordering key of SORT_COMPARATOR.
     */
    public long flow;
    public long todayBgBytes;
    public long mobileTraffic;
    public long hoursTotal;
    public boolean recommended;
    public boolean isGroup;
    public int groupType;
    public int childCount;

    public NetControlInfo() {
    }

    /**
     * Arguments map one to one onto the stored fields in declaration order.
     */
    public NetControlInfo(Long id, String pkgname, int controltype, int blockcount, Integer pre_blockcount,
                          String status, Long use_time, Long block_time, Long pre_block_start,
                          Long bg_mobile_data_total, Long bg_mobile_data_start, Long bg_mobile_data_end, String desc) {
        this.id = id;
        this.pkgname = pkgname;
        this.controltype = controltype;
        this.blockcount = blockcount;
        if (pre_blockcount != null)
            this.pre_blockcount = pre_blockcount;
        this.status = status;
        this.use_time = use_time;
        this.block_time = block_time;
        this.pre_block_start = pre_block_start;
        if (bg_mobile_data_total != null)
            this.bg_mobile_data_total = bg_mobile_data_total;
        if (bg_mobile_data_start != null)
            this.bg_mobile_data_start = bg_mobile_data_start;
        if (bg_mobile_data_end != null)
            this.bg_mobile_data_end = bg_mobile_data_end;
        this.desc = desc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public int getControltype() {
        return controltype;
    }

    public void setControltype(int controltype) {
        this.controltype = controltype;
    }

    public int getBlockcount() {
        return blockcount;
    }

    public void setBlockcount(int blockcount) {
        this.blockcount = blockcount;
    }

    public Integer getPre_blockcount() {
        return pre_blockcount;
    }

    /**
     * The parameter is a primitive int, so this setter can never put null into the field.
     */
    public void setPre_blockcount(int pre_blockcount) {
        this.pre_blockcount = pre_blockcount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getUse_time() {
        return use_time;
    }

    public void setUse_time(Long use_time) {
        this.use_time = use_time;
    }

    public Long getBlock_time() {
        return block_time;
    }

    public void setBlock_time(Long block_time) {
        this.block_time = block_time;
    }

    public Long getPre_block_start() {
        return pre_block_start;
    }

    public void setPre_block_start(Long pre_block_start) {
        this.pre_block_start = pre_block_start;
    }

    public Long getBg_mobile_data_total() {
        return bg_mobile_data_total;
    }

    /**
     * The parameter is a primitive long, so this setter and the two below can never store null.
     */
    public void setBg_mobile_data_total(long bg_mobile_data_total) {
        this.bg_mobile_data_total = bg_mobile_data_total;
    }

    public Long getBg_mobile_data_start() {
        return bg_mobile_data_start;
    }

    public void setBg_mobile_data_start(long bg_mobile_data_start) {
        this.bg_mobile_data_start = bg_mobile_data_start;
    }

    public Long getBg_mobile_data_end() {
        return bg_mobile_data_end;
    }

    public void setBg_mobile_data_end(long bg_mobile_data_end) {
        this.bg_mobile_data_end = bg_mobile_data_end;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * The read order must mirror writeToParcel.
     */
    protected NetControlInfo(Parcel in) {
        // Boxed fields go through readValue, so a null written by writeValue comes back as null.
        // Each cast relies on writeToParcel having written that same type at that position.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.pkgname = in.readString();
        this.controltype = in.readInt();
        this.blockcount = in.readInt();
        this.pre_blockcount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.status = in.readString();
        this.use_time = (Long) in.readValue(Long.class.getClassLoader());
        this.block_time = (Long) in.readValue(Long.class.getClassLoader());
        this.pre_block_start = (Long) in.readValue(Long.class.getClassLoader());
        this.bg_mobile_data_total = (Long) in.readValue(Long.class.getClassLoader());
        this.bg_mobile_data_start = (Long) in.readValue(Long.class.getClassLoader());
        this.bg_mobile_data_end = (Long) in.readValue(Long.class.getClassLoader());
        this.desc = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Boxed fields use writeValue, which tags each value with its type and allows null; ints
        // and Strings use the direct writers. A new field must be added at the same position in
        // the Parcel constructor.
        dest.writeValue(this.id);
        dest.writeString(this.pkgname);
        dest.writeInt(this.controltype);
        dest.writeInt(this.blockcount);
        dest.writeValue(this.pre_blockcount);
        dest.writeString(this.status);
        dest.writeValue(this.use_time);
        dest.writeValue(this.block_time);
        dest.writeValue(this.pre_block_start);
        dest.writeValue(this.bg_mobile_data_total);
        dest.writeValue(this.bg_mobile_data_start);
        dest.writeValue(this.bg_mobile_data_end);
        dest.writeString(this.desc);
    }

    public static final Creator<NetControlInfo> CREATOR = new Creator<NetControlInfo>() {
        @Override
        public NetControlInfo createFromParcel(Parcel source) {
            // Android finds this field by the name CREATOR when it reads the object back; it hands
            // the Parcel to the protected constructor.
            return new NetControlInfo(source);
        }

        @Override
        public NetControlInfo[] newArray(int size) {
            return new NetControlInfo[size];
        }
    };

    /**
     * Keyed by package name; for a duplicate name the later row wins. A null list gives an empty
     * map.
     */
    public static Map<String, NetControlInfo> listAsMap(List<NetControlInfo> list) {
        Map<String, NetControlInfo> map = new HashMap<String, NetControlInfo>();
        if (list != null) {
            // Every element must be non-null, since getPkgname is called on each one.
            for (NetControlInfo info : list) {
                map.put(info.getPkgname(), info);
            }
        }
        return map;
    }
}
