/*
 * Per-package traffic record whose hours and days fields hold "|"-joined number strings, read
 * through TrafficDataBase as 24 hourly slots and 31 daily slots with the newest day last. The
 * static helpers add all hourly slots to a number of the newest daily slots to total a window of
 * days, the current week or the current month. Two of them also add each day's amount into a list
 * the caller passes in, index 0 being today. Parcel writes and reads the seven fields in one fixed
 * order.
 */
package com.fentedex.netmaster.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficInfo extends TrafficDataBase implements Parcelable{

    private String pname;
    private long   preTime;
    private long   preValue;
    private int    dotNum;
    private String dots;
    private String hours;
    private String days;


    public TrafficInfo() {
    }

    public TrafficInfo(String pname) {

        this.pname = pname;
    }

    public TrafficInfo(String pname, long preTime, long preValue, int dotNum, String dots, String hours, String days) {
        this.pname = pname;
        this.preTime = preTime;
        this.preValue = preValue;
        this.dotNum = dotNum;
        this.dots = dots;
        this.hours = hours;
        this.days = days;

    }

    public String getPname() {
        return pname;
    }

    public long getPreTime() {
        return preTime;
    }

    public void setPreTime(long preTime) {
        this.preTime = preTime;
    }

    public long getPreValue() {
        return preValue;
    }

    public void setPreValue(long preValue) {
        this.preValue = preValue;
    }

    public int getDotNum() {
        return dotNum;
    }

    public void setDotNum(int dotNum) {
        this.dotNum = dotNum;
    }

    public String getDots() {
        return dots;
    }

    public void setDots(String dots) {
        this.dots = dots;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    /**
     * Sum of the 24 hourly slots only; null hours gives 0 because dataAsList then returns an empty
     * list.
     */
    public static long dataForDeleteApp(TrafficInfo trafficInfo) {
        long deletedTotalTraffic = 0;


        String strHours = trafficInfo.getHours();

        List<Long> hours = dataAsList(strHours, 24);

        for (long l : hours) {

            deletedTotalTraffic += l;
        }

        return deletedTotalTraffic;

    }


    /**
     * Keyed by package name, so a later entry with the same name replaces an earlier one; a null
     * element throws inside the try, which stops filling and returns the entries added so far.
     */
    public static Map<String, TrafficInfo> listAsMap(List<TrafficInfo> result){
        Map<String, TrafficInfo> map = new HashMap<String, TrafficInfo>();
        try {
            if(result!=null) {
                for (int i = 0; i < result.size(); i++) {
                    TrafficInfo ti = result.get(i);
                    map.put(ti.getPname(), ti);
                }
            }
        } catch (Exception e) {
        }

        return map;
    }

    /**
     * Total over a window of days days counting today: all hourly slots plus the newest days-1
     * daily slots, capped at the 31 slots. With days 3 and days data ending "…|20|30" the result
     * is the hourly sum + 30 + 20; days of 0 or below gives 0, and null days data adds nothing
     * because its list is empty.
     */
    public static long getValueOfDay(TrafficInfo trafficInfo, int days) {
        if (days > 0) {
            long deletedTotalTraffic = 0;
            String daysStr = trafficInfo.getHours();
            List<Long> hours = dataAsList(daysStr, 24);
            for (long l : hours) {
                deletedTotalTraffic+=l;
            }
            int daysMinusOne = days-1;
            if (daysMinusOne>0){
                List<Long> daysStrList = dataAsList(trafficInfo.getDays(), 31);
                int size = daysStrList.size();
                if(daysMinusOne>size){
                    daysMinusOne = size;
                }
                for (int i = 1; i <= daysMinusOne; i++) {
                    deletedTotalTraffic+= daysStrList.get(size-i);
                }
            }
            return deletedTotalTraffic;
        }else{
            return 0l;
        }

    }
    /**
     * Like the method above, but the window length is the list size and the list is changed in
     * place: index 0 gains the hourly sum and index i gains the i-th newest daily slot, so a
     * 7-entry list receives today plus 6 earlier days. Returns the combined amount added.
     */
    public static long getValueOfDay(TrafficInfo trafficInfo,List<Long> last7DaysData) {
        if (last7DaysData == null || last7DaysData.size() <= 0){
            return 0l;
        }
        int size = last7DaysData.size();
        long deletedTotalTraffic = 0;
        String daysStr = trafficInfo.getHours();
        List<Long> hours = dataAsList(daysStr, 24);
        for (long l : hours) {
            deletedTotalTraffic += l;
        }
        last7DaysData.set(0, last7DaysData.get(0)+deletedTotalTraffic);
        int daysMinusOne = size - 1;
        if (daysMinusOne > 0) {
            List<Long> daysStrList = dataAsList(trafficInfo.getDays(), 31);
            int size1 = daysStrList.size();
            if (daysMinusOne > size1) {
                daysMinusOne = size1;
            }
            for (int i = 1; i <= daysMinusOne; i++) {
                Long aLong = daysStrList.get(size1 - i);
                deletedTotalTraffic += aLong;
                long l = last7DaysData.get(i);
                last7DaysData.set(i,  aLong+l);

            }
        }
        return deletedTotalTraffic;

    }
    public static long getValueOfDayForDeleteApp(TrafficInfo trafficInfo,int deleteIndex,List<Long> last31DaysData) {
        // Only index 0 and indexes deleteIndex+1 to the list end are written. With 31 entries and
        // deleteIndex 5, j is 26: index 0 gains the hourly sum and indexes 6 to 30 gain the 25
        // newest daily slots; j of 0 or less returns 0 and changes nothing.
        int j = last31DaysData.size()-deleteIndex;
        if (j > 0) {
            long deletedTotalTraffic = 0;
            String daysStr = trafficInfo.getHours();
            List<Long> hours = dataAsList(daysStr, 24);
            for (long l : hours) {
                deletedTotalTraffic += l;
            }
            last31DaysData.set(0, last31DaysData.get(0)+deletedTotalTraffic);
            int daysMinusOne = j - 1;
            if (daysMinusOne > 0) {
                List<Long> daysStrList = dataAsList(trafficInfo.getDays(), 31);
                int size1 = daysStrList.size();
                if (daysMinusOne > size1) {
                    daysMinusOne = size1;
                }
                for (int i = 1; i <= daysMinusOne; i++) {
                    deletedTotalTraffic += daysStrList.get(size1 - i);
                    last31DaysData.set(i+deleteIndex,  last31DaysData.get(i+deleteIndex)+daysStrList.get(size1 - i));

                }
            }
            return deletedTotalTraffic;
        }else{
            return 0l;
        }

    }
    public  static long getValueOfWeek(TrafficInfo trafficInfo){
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        int d = cal.getFirstDayOfWeek();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dataForWeek returns
        // day_of_week-1 daily entries: on Sunday only today's hours count, on Wednesday (4) the 3
        // newest daily entries are added.
        int day_of_week = cal.get(Calendar.DAY_OF_WEEK);


        List<Long> hours = dataAsList(trafficInfo.getHours(), 24);
        // getDays() must be non-null here because dataForWeek splits it without a null check.
        List<Long> daysForWeek = dataForWeek(trafficInfo.getDays(), day_of_week);

        long weekValue = 0l;
        for (long i :hours){
            weekValue+=i;

        }
        if(daysForWeek!=null) {
            for (long i : daysForWeek) {
                weekValue += i;

            }
        }


        return weekValue;

    }
    public  static long getValueOfMonth(TrafficInfo trafficInfo){

        List<Long> hours = dataAsList(trafficInfo.getHours(), 24);
        List<Long> days = dataAsList(trafficInfo.getDays(), 31);

        long monthValue = 0l;
        for (long i :hours){
            monthValue+=i;

        }
        int size = days.size();
        Calendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // Adds the newest date-1 daily slots, so on the 15th the 14 entries before today join the
        // hourly sum; with null days data the list is empty, and any date after the 1st indexes
        // below 0 and throws.
        int date = cal.get(Calendar.DATE);

        for (int i = 1; i < date; i++) {
            monthValue+= days.get(size-i);

        }
        return monthValue;

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor below, which reads the same seven values in
     * the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pname);
        dest.writeLong(this.preTime);
        dest.writeLong(this.preValue);
        dest.writeInt(this.dotNum);
        dest.writeString(this.dots);
        dest.writeString(this.hours);
        dest.writeString(this.days);
    }

    protected TrafficInfo(Parcel in) {
        this.pname = in.readString();
        this.preTime = in.readLong();
        this.preValue = in.readLong();
        this.dotNum = in.readInt();
        this.dots = in.readString();
        this.hours = in.readString();
        this.days = in.readString();
    }

    public static final Parcelable.Creator<TrafficInfo> CREATOR = new Parcelable.Creator<TrafficInfo>() {
        public TrafficInfo createFromParcel(Parcel source) {
            return new TrafficInfo(source);
        }

        public TrafficInfo[] newArray(int size) {
            return new TrafficInfo[size];
        }
    };
}
