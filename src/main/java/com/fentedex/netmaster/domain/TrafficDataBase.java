/*
 * Static helpers that convert between "|"-joined strings of numbers and lists of longs, and read
 * entries counting back from the end of such a string.
 */
package com.fentedex.netmaster.domain;

import java.util.ArrayList;
import java.util.List;

public class TrafficDataBase {
    // Values are stored as a "|"-separated list of numbers.
    public static List<Long> dataAsList(String data, int maxSize) {
        // With non-null data the list has exactly maxSize entries: missing or unparsable positions
        // become 0 and extra positions are ignored, so "5|x" with maxSize 3 gives [5, 0, 0]; null
        // data gives an empty list.
        List<Long> result = new ArrayList<Long>(maxSize);
        if (data != null) {
            String[] numsStr = data.split("\\|");
            for (int i = 0; i < maxSize; i++) {
                if (numsStr.length > i) {
                    try {
                        long num = Long.valueOf(numsStr[i]);
                        result.add(num);
                    } catch (Exception e) {
                        result.add(0l);
                    }
                } else {
                    result.add(0l);
                }
            }
        }
        return result;
    }

    public static long dataForDay(String data, int day) {
        long flow = 0;
        if (day >= 0 && day <= 31) {
            // day counts back from the end, so for "1|2|3" day 1 gives 3 and day 3 gives 1; day 0
            // indexes past the end, which the catch turns into 0. Days outside 0 to 31 give 0, and
            // data must be non-null when day is in range because split runs before any check.
            String[] daysStr = data.split("\\|");
            if (daysStr != null && daysStr.length >= day) {
                try {
                    flow = Long.valueOf(daysStr[daysStr.length - day]);
                } catch (Exception e) {
                    return 0;
                }

            }

        }
        return flow;
    }

    public static List<Long> dataForWeek(String data, int day) {
        List<Long> result = new ArrayList<Long>();
        String[] daysStr = data.split("\\|");
        // Collects the newest day-1 entries, newest first: "1|2|3|4" with day 3 gives [4, 3]. When
        // day exceeds length+1 the index goes negative and each such step adds 0 through the
        // catch.
        for (int i = daysStr.length-1; i > daysStr.length-day; i--) {
            if (daysStr.length >= i) {
                try {
                    long num = Long.valueOf(daysStr[i]);
                    result.add(num);
                } catch (Exception e) {
                    result.add(0l);
                }
            } else {
                result.add(0l);
            }
        }
        return result;
    }

    public static String listAsData(List<Long> values) {
        // Inverse of dataAsList: the separator goes only between values, so [5, 0] gives "5|0"
        // with no trailing "|".
        StringBuilder sb = new StringBuilder(values.size() * 8);
        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i));
            if (i < values.size() - 1) {
                sb.append("|");
            }
        }

        return sb.toString();
    }

    public static long DataAsLong(String data, int maxSize) {
		// Sum of the first maxSize entries with missing or unparsable ones counted as 0; null data
		// sums to 0.
		List<Long> hours = dataAsList(data, maxSize);
		long flow = 0;
		for (long l : hours) {
			flow += l;
		}
		return flow;
	}
}
