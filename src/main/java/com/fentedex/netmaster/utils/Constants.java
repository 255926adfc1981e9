/*
 * Holds app-wide tuning values and lookup tables as public mutable statics: device scan vendor
 * maps, company keywords, speed test download URLs, apps left out of boosting, signal level steps,
 * firewall push limits and the ARP table path. Every collection is filled once by double-brace
 * initialization when the class loads. Because the fields are neither final nor copied, callers
 * share one instance of each, and a change made anywhere is seen everywhere.
 */
package com.fentedex.netmaster.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {
	/**
	 * Mutable shared index; nothing here bounds it, so readers using it against a list such as
	 * speedTestUrls must keep it in range themselves.
	 */
	public static int currentIndex = 0;
	/**
	 * Declared before minSignalLevel on purpose: static fields initialize in source order, so
	 * minSignalLevel reads 9 here and would read 0 if this line came after it.
	 */
	static int defaultLevel = 9;
	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws even though the reference is
	 * final.
	 */
	public static final List<String> speedTestUrls = Arrays.asList("http://speedtest.newark.linode.com/100MB-newark.bin", "http://speedtest.atlanta.linode.com/100MB-atlanta.bin", "http://speedtest.fremont.linode.com/100MB-fremont.bin", "http://speedtest.dallas.linode.com/100MB-dallas.bin");

	/**
	 * Keys are the lowercase names to match and values are the names to report. They match except
	 * for one entry, where "yulong" reports as "coolpad".
	 */
	public static Map<String, String> phoneBrands = new HashMap<String, String>() {
		{
			put("samsung", "samsung");
			put("xiaomi", "xiaomi");
			put("lenovo", "lenovo");
			put("meizu", "meizu");
			put("htc", "htc");
			put("huawei", "huawei");
			put("zte", "zte");
			put("vivo", "vivo");
			put("oppo", "oppo");
			put("lg", "lg");
			put("sony", "sony");
			put("oneplus", "oneplus");
			put("smartisan", "smartisan");
			put("yulong", "coolpad");
			put("letv", "letv");
		}
	};

	/**
	 * Keys and values differ only in case for the last two entries, so a lookup by lowercase key
	 * returns a capitalized display name.
	 */
	public static Map<String, String> routerVendors = new HashMap<String, String>() {
		{
			put("cisco", "cisco");
			put("netgear", "netgear");
			put("alcatel-lucent", "alcatel-lucent");
			put("apple", "apple");
			put("avaya", "avaya");
			put("juniper", "juniper");
			put("3com", "3com");
			put("buffalo", "buffalo");
			put("d-link", "d-link");
			put("asus", "asus");
			put("ZyXEL", "ZyXEL");
			put("draytek", "draytek");
			put(" netis", "netis");
			put("eci", "eci");
			put("wav-link", "wav-link");
			put("sercomm", "sercomm");
			put("star-net", "star-net");
			put("tp-link", "tp-link");
			put("tenda", "tenda");
			put("netcore", "netcore");
			put("mercury", "mercury");
			put("h3c", "h3c");
			put("ericsson", "ericsson");
			put("nokia siemens networks", "Nokia Siemens Networks");
			put("nomadix", "Nomadix");
		}
	};
	/**
	 * A smaller subset of phoneBrands keys with the same values.
	 */
	public static Map<String, String> mobileVendors = new HashMap<String, String>() {
		{
			put("zte", "zte");
			put("huawei", "huawei");
			put("xiaomi", "xiaomi");
		}
	};

	/**
	 * Matching against these words is case-sensitive wherever a plain contains or equals is used,
	 * which is why some appear in two casings.
	 */
	public static List<String> companyKeywords = new ArrayList<String>(){
		{
			add("Communications");
			add("Electronics");
			add("Technology");
			add("Hangzhou");
			add("telecommnuication");
			add("Telecommnuication");
			add("Technologies");
			add("Manufacturing");
			add("Mobile telecommunications");
			add("Android");
		}
	};

	/**
	 * The list order is not calendar order, so a caller indexing by position gets a specific day
	 * mapping and not Calendar's numbering.
	 */
	public static List<Integer> weekdays = new ArrayList<Integer>(){
		{
			add(Calendar.SATURDAY);
			add(Calendar.SUNDAY);
			add(Calendar.THURSDAY);
			add(Calendar.TUESDAY);
			add(Calendar.MONDAY);
			add(Calendar.WEDNESDAY);
			add(Calendar.FRIDAY);
		}
	};

	/**
	 * Two different keys map to "asustek", so a lookup normalizes both spellings to one vendor.
	 */
	public static Map<String, String> pcVendors = new HashMap<String, String>() {
		{
			put("dell", "dell");
			put("giga", "giga");
			put("giga-byte", "giga-byte");
			put("asus", "asus");
			put("asustek", "asustek");
			put("asustekcomputer", "asustek");
			put("microsoft", "microsoft");
		}
	};

	/**
	 * Entries are full package names, so a match has to be exact and a different build variant of
	 * the same app is not covered.
	 */
	public static List<String> boostExcludedApps = new ArrayList<String>() {
		{
			add("com.google.android.apps.maps");
			add("com.here.app.maps");
			add("com.ea.game.simcitymobile_row");
			add("org.videolan.vlc.betav7neon");
			add("com.disney.frozensaga_goo");

			add("com.callapp.contacts");

			add("com.com2us.acefishing.normal.freefull.google.global.android.common");
			add("com.fitstar.pt");
			add("com.linecorp.LGTOYS");
			add("jp.naver.linecamera.android");
			add("jp.colopl.wcatkr");
			add("air.com.ea.game.monopolyslots_na");
			add("air.com.ea.game.monopolyslots_row");
			add("com.ea.game.dungeonkeeper_row");
			add("com.ea.game.dungeonkeeper_na");
			add("jp.colopl.slingshot");
		}
	};

	/**
	 * A preference key string; changing it makes the stored boost time unreadable under the old
	 * name.
	 */
	public static String boostTimeKey = "boostTimeToToolBar";

	/**
	 * The level range starts at 9 and ends at 15; the step fields below are plain increments that
	 * other code applies within this range.
	 */
	public static int minSignalLevel = defaultLevel;
	public static int maxSignalLevel = 15;
	public static int levelStepA = 1;
	public static int levelStepB = 3;
	public static int levelStepC = 2;

	public static int levelStepD = 3;
	public static int levelStepE = 3;

	/**
	 * Limits of the "turn on firewall" push: shown at most firewallNotifyMaxTimes times, more than
	 * firewallNotifyIntervalDays days apart, more than firewallNotifyInstallHours hours after
	 * install, and only between the two hours (both exclusive).
	 */
	public static int firewallNotifyIntervalDays = 2;
	public static int firewallNotifyMaxTimes = 3;
	/**
	 * Hours after install before the first firewall push is allowed, compared against the install
	 * time.
	 */
	public static int firewallNotifyInstallHours = 24;
	/**
	 * Hour bounds are 24-hour clock values. With both exclusive, the push fits from 10:00 up to
	 * 20:59.
	 */
	public static int firewallNotifyStartHour = 9;
	public static int firewallNotifyEndHour = 21;

	/**
	 * The kernel's ARP table, read by the device scan and the hotspot client count.
	 */
	public static String arpTablePath = "/proc/net/arp";
}
