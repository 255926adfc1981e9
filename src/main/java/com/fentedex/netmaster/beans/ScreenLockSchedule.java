/*
 * Builds a list of hour ranges from a JSON array, or from a fallback int table when the JSON is
 * empty or fails to parse, then answers whether a given hour falls inside any range. Ranges are
 * inclusive at both ends and are checked in list order; the first match wins and is logged.
 */
package com.fentedex.netmaster.beans;

import android.text.TextUtils;

import com.fentedex.netmaster.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenLockSchedule {
    final List<TimeRange> timeRanges = new ArrayList<TimeRange>();
    public ScreenLockSchedule(String jsonResult, int[][] defaultTimeRanges){
        // Becomes true only after every array element has been read; while it stays false the
        // default table is used.
        boolean loadResult = false;
        if(!TextUtils.isEmpty(jsonResult)){
            try {
                JSONArray jsonArray = new JSONArray(jsonResult);
                if(jsonArray != null){
                    int len = jsonArray.length();
                    for(int i = 0;i<len;i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        timeRanges.add(new TimeRange(jsonObject));
                    }
                    loadResult = true;
                }
            } catch (JSONException e) {
                // Drops any ranges added before the failing element, so a partial JSON list never
                // mixes with the defaults.
                timeRanges.clear();
                e.printStackTrace();
            }
        }
        if(!loadResult){
            if(defaultTimeRanges != null && defaultTimeRanges.length > 0){
                for(int[] range : defaultTimeRanges){
                    if(range != null){
                        // Each row must hold at least two ints, start then end. Extra values are
                        // ignored and null rows are skipped.
                        timeRanges.add(new TimeRange(range[0],range[1]));
                    }
                }
            }
        }
    }

    public boolean isBetween(int hour){
        for(TimeRange range : timeRanges){
            if(range.isBetween(hour)){
                LogUtils.debug("ScreenLock",hour + " is between " + range.toString());
                return true;
            }
        }
        LogUtils.debug("ScreenLock",hour + " is out of ShowTimeDurings");
        return false;
    }

    public  static class TimeRange{
        int start = 0;
        int end = 0;
        public TimeRange(int start,int end){
            this.start = start;
            this.end = end;
        }
        public TimeRange(JSONObject jsonObject){
            if(jsonObject!=null){
                try {
                    // If a key is missing or is not an int, the exception is printed here and not
                    // passed to the caller. The failing field, and any field not yet read, stays
                    // 0.
                    start = jsonObject.getInt("start_time");
                    end = jsonObject.getInt("end_time");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        public boolean isBetween(int hour){
            // Inclusive and non-wrapping: 9~17 matches both 9 and 17, while a start of 22 with an
            // end of 6 matches no hour.
            return hour >= start && hour <= end;
        }

        @Override
        public String toString() {
            return "" + start + "~" + end;
        }
    }
}
