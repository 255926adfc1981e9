/*
 * Holds one pname's traffic history as a previous time and value, a dot count with a dots string,
 * and strings of hourly and daily values, along with static helpers over such records. listAsMap
 * and listAsTrafficMap key a list by pname, and the second copies each record into a TrafficInfo.
 * The three sum helpers turn the hours and days strings into lists through TrafficDataBase, add
 * every hourly value, then add entries taken from the end of the daily list. The week and month
 * sums read today's date from the system clock.
 */
package com.fentedex.netmaster.domain;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppTrafficRecord extends TrafficDataBase {

	public AppTrafficRecord() {

	}

	public AppTrafficRecord(String pname, long preTime, long preValue,
			int dotNum, String dots, String hours, String days) {

		this.pname = pname;
		this.preTime = preTime;
		this.preValue = preValue;
		this.dotNum = dotNum;
		this.dots = dots;
		this.hours = hours;
		this.days = days;

	}

	/**
	 * Has no setter, so only the argument constructor sets it. The empty constructor leaves it
	 * null, which then becomes a null key in both map helpers.
	 */
	private String pname;
	private long preTime;
	private long preValue;
	private int dotNum;
	private String dots;
	private String hours;
	private String days;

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

	// ---------------------------Static-------------------------------------
	// ---------------------------Static-------------------------------------

	public static Map<String, AppTrafficRecord> listAsMap(
			List<AppTrafficRecord> lst) {

		// A null list gives an empty map. A repeated pname keeps the last record, and an exception
		// part way through is caught so the entries added so far are returned.
		Map<String, AppTrafficRecord> map = new HashMap<String, AppTrafficRecord>();

		if (lst != null) {
			try {
				for (int i = 0; i < lst.size(); i++) {
					AppTrafficRecord app = lst.get(i);
					map.put(app.getPname(), app);
				}
			} catch (Exception ex) {

			}
		}
		return map;
	}

	public static Map<String, TrafficInfo> listAsTrafficMap(
			List<AppTrafficRecord> lst) {

		Map<String, TrafficInfo> map = new HashMap<String, TrafficInfo>();

		if (lst != null) {
			try {
				for (int i = 0; i < lst.size(); i++) {
					AppTrafficRecord app = lst.get(i);
					// Copies the seven values into a new TrafficInfo, so the map refers to no
					// record; keys and duplicates behave as in listAsMap.
					TrafficInfo info = new TrafficInfo(app.getPname(),
							app.getPreTime(), app.getPreValue(),
							app.getDotNum(), app.getDots(), app.getHours(),
							app.getDays());
					map.put(info.getPname(), info);
				}
			} catch (Exception ex) {

			}
		}
		return map;
	}

	// -------------Compute method---------------//
	// -------------Compute method---------------//

	public static long getValueOfDay(AppTrafficRecord app, int day) {

		// day counts today as 1: all hourly values are added, then the last day-1 daily entries.
		// For day 3 with 31 daily entries, it adds the hours total plus entries 30 and 29. A day
		// of 0 or less returns 0.
		long value = 0;

		if (day > 0) {
			String hours = app.getHours();
			List<Long> hoursList = TrafficDataBase.dataAsList(hours, 24);
			for (Long l : hoursList) {
				value += l;
			}

			int day1 = day - 1;
			if (day1 > 0) {
				List<Long> daysList = TrafficDataBase.dataAsList(
						app.getDays(), 31);
				int size = daysList.size();
				// Caps the count so a day beyond the daily list length adds the whole list rather
				// than indexing below 0.
				if (day1 > size) {
					day1 = size;
				}
				for (int i = 1; i <= day1; i++) {
					value = value + daysList.get(size - i);
				}
			}
		}

		return value;
	}

	public static long getValueOfWeek(AppTrafficRecord app) {

		Calendar pCalendar = new GregorianCalendar();
		pCalendar.setTime(new Date());
		pCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
		int today = pCalendar.getFirstDayOfWeek();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is passed to dataForWeek to
		// choose the daily entries.
		today = pCalendar.get(Calendar.DAY_OF_WEEK);

		List<Long> hours = TrafficDataBase.dataAsList(app.getHours(), 24);

		List<Long> days = TrafficDataBase.dataForWeek(app.getDays(), today);

		long value = 0;
		for (long m : hours) {
			value += m;
		}
		// dataForWeek may return null, in which case only the hourly total is returned.
		if (days != null) {
			for (long m : days) {
				value += m;
			}
		}

		return value;
	}

	public static long getValueOfMonth(AppTrafficRecord app) {

		List<Long> hours = TrafficDataBase.dataAsList(app.getHours(), 24);
		List<Long> days = TrafficDataBase.dataAsList(app.getDays(), 31);

		long value = 0;
		for (long m : hours) {
			value += m;
		}
		int size = days.size();

		Calendar pCalendar = new GregorianCalendar();
		pCalendar.setTime(new Date());
		int today = pCalendar.get(Calendar.DAY_OF_MONTH);
		// Adds the last today-1 daily entries. On the 15th with 31 entries, that is indices 30
		// down to 17.
		for (int i = 1; i <= today - 1; i++) {
			value += days.get(size - i);
		}

		return value;
	}

}
