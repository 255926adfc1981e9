/*
 * Keeps per-app traffic records in the DAO, each holding a 60-slot per-minute series (dots), a
 * 24-slot hourly series and a 31-slot daily series, with one record per package and per
 * TrafficField key. update runs under the TrafficMonitor class lock: it asks TrafficStatsHelper
 * for past days and today, rolls every installed app's records forward, then posts report and
 * sticky events. When no records exist yet, it builds history records into pendingRecords and
 * inserts them in one transaction, which arms notifyPending so the following pass posts a
 * data-changed event. rebuildRankList reads the stored records back into cachedRankList and the
 * day, week and month totals that getTrafficReports and update's sticky event use.
 */
package com.fentedex.netmaster.utils.traffic;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.fentedex.netmaster.dao.NetMasterDaoSession;
import com.fentedex.netmaster.dao.NewTrafficInfoDao;
import com.fentedex.netmaster.domain.AppTrafficRecord;
import com.fentedex.netmaster.domain.TrafficInfo;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventOneHourMobileTrafficUpdate;
import com.fentedex.netmaster.eventbus.message.EventSpeedStateUpdate;
import com.fentedex.netmaster.eventbus.message.EventUpdateTrafficData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.eventbus.message.TrafficReportEvent;
import com.fentedex.netmaster.manager.TrafficMonitor;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FirewallUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class TrafficStatsUpdater extends TrafficController {
	
	/**
	 * Filled by createHistoryRecord during a first-run pass of update and written in a single
	 * insertOrReplaceInTx at the end of that pass.
	 */
	private List<AppTrafficRecord> pendingRecords = new ArrayList<AppTrafficRecord>();
	/**
	 * Set after the first-run insert; the next update pass posts EventUpdateTrafficData once and
	 * clears it.
	 */
	private boolean notifyPending = false;

	/**
	 * True while update has just queried past days, either because the stored data is older than
	 * today or because this is a first run. While it is set, updateAppTraffic leaves the dots
	 * untouched and books the new amount into the previous hour. update clears it before the batch
	 * write.
	 */
	private boolean historyChanged = false;

	@Override
	public void onCreate(NetMasterDaoSession daoSession) {
		LogUtils.debug("TAG_HISTORY", "onCreate_update");
		update(daoSession, true);
	}

	@Override
	public void queryTrafficRankInfoList(NetMasterDaoSession daoSession) {
		rebuildRankList(daoSession);
	}

	@Override
	public void onPackageAdd(NetMasterDaoSession daoSession, String packageName) {
		// Resolves the package under the same lock that update uses; if it cannot be resolved,
		// nothing is written. Each field key either gets a fresh zero record or has its preValue
		// reset to 0, so the next pass counts the whole reported value for today as new traffic.
		try {
			ApplicationInfo applicationInfo = null;
			synchronized (TrafficMonitor.class) {
				try {
					applicationInfo = packageManager
							.getApplicationInfo(packageName, 0);
				} catch (Exception e){}
			}
			if (applicationInfo != null) {
				NewTrafficInfoDao newTrafficInfoDao = daoSession
						.getNewTrafficInfoDao();

				for (TrafficField field : fields) {
					String key = field.getKey(packageName);
					AppTrafficRecord record = newTrafficInfoDao.load(key);
					if (record == null) {
						createRecord(newTrafficInfoDao, key, 0, System.currentTimeMillis());
					} else {
						record.setPreValue(0);
						newTrafficInfoDao.update(record);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPackageRemoved(NetMasterDaoSession daoSession, String packageName) {
		
	}

	@Override
	public void update(NetMasterDaoSession daoSession, boolean updateDB) {

		// The whole pass holds the TrafficMonitor class lock so it cannot interleave with
		// onPackageAdd. It returns with no effect when there is no context or when
		// NetworkUtils.isSimNormal reports false.
		synchronized (TrafficMonitor.class) {
			if(context == null || !NetworkUtils.isSimNormal(context) ){
				return;
			}
			List<ApplicationInfo> installedApplications = null;
			try {
				installedApplications = packageManager
						.getInstalledApplications(0);
			} catch (Exception e) {}

			if (installedApplications != null) {
				boolean isfirstCreat = false;
				
				// Stamped once per pass so that every record touched in this pass gets the same
				// preTime.
				lastUpdateTime = System.currentTimeMillis();
				NewTrafficInfoDao newTrafficInfoDao = daoSession
						.getNewTrafficInfoDao();
				List<AppTrafficRecord> loadAll = newTrafficInfoDao.loadAll();
				Map<String, AppTrafficRecord> appTrafficRecords = AppTrafficRecord.listAsMap(loadAll);
				TrafficStatsHelper helper = TrafficStatsHelper.getInstance();
				if(loadAll.size() > 0){
					
					// The first loaded record's preTime stands in for the time of the last pass.
					// If that time is not today, the days from that morning up to this morning are
					// queried so the daily slots can be filled.
					long lastTime = loadAll.get(0).getPreTime();
					if(!DateUtils.isSameToady(lastTime)){
						long start = DateUtils.getTimesMorning(lastTime);
						long end = DateUtils.getCurrentTimesMorning();
						LogUtils.debug("TAG_HISTORY", "queryHistory");
						helper.queryHistory(start, end);
						historyChanged = true;
					}
					LogUtils.debug("TAG_HISTORY", "queryToday_Normal");
					helper.queryToday(0);
				}else{
					// No stored records means a first run. History is queried from the first day
					// of the install month to this morning, but only when at least one whole day
					// lies between them.
					isfirstCreat = true;
					long start = DateUtils.getTimesMonthFirstDay(installTime);
					long end = DateUtils.getCurrentTimesMorning();
					LogUtils.debug("TAG_HISTORY", DateUtils.formatDate(start, "yy-MM-dd HH:mm:ss", Locale.ENGLISH) + "===" + DateUtils.formatDate(end, "yy-MM-dd HH:mm:ss", Locale.ENGLISH));
					
					if(DateUtils.diffDays(start, end) > 0){
						helper.queryHistory(start, end);
					}
					helper.resetToadyData();
					LogUtils.debug("TAG_HISTORY", "querySwitchHistory");
				}
				// Both maps take a package name to its newest-day value for apps over the hourly
				// threshold; total and foreground accumulate across all apps in the loop.
				HashMap<String, Long> tmpForegroundInstalledApps = new HashMap<String, Long>();
				HashMap<String, Long> tmpForeInfo = new HashMap<String, Long>();
				AtomicLong total = new AtomicLong();
				AtomicLong foreground = new AtomicLong();
				Set<String> localSet = getRunningApps();
				for (int i = 0; i < installedApplications.size(); i++) {
					ApplicationInfo applicationInfo = installedApplications
							.get(i);
					if (FirewallUtils.EXCLUDED_PACKAGES
							.contains(applicationInfo.packageName)) {
						continue;
					}
					TrafficStatsHelper.TrafficInfo2 tmp = helper
							.getTodayGroupedTrafficInfo(applicationInfo.uid);
					// Each field picks its own value from today's grouped info and folds it into
					// the cached record. An exception is printed and the loop moves on to the next
					// app.
					if (updateDB) {
						try {
							for (TrafficField field : fields) {
								updateAppTraffic(
										newTrafficInfoDao,
										appTrafficRecords,
										field.getKey(applicationInfo.packageName),
										applicationInfo.uid,
										field.getUpdateType(),
										field.getValue(tmp), isfirstCreat);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Only apps returned by getRunningApps add to foreground. With 3600000 ms,
					// checkHourlyUsage sums the newest 60 per-minute slots.
					String key = mobileTotalType.getKey(applicationInfo.packageName);
					AppTrafficRecord appTrafficRecord = appTrafficRecords.get(key);
					if (localSet.contains(applicationInfo.packageName)) {
						// foreground accumulates over all apps, so the difference is just this app's
						// last-hour sum. 5242880 equals 5 × 1024 × 1024.
						long mobile = foreground.get();
						checkHourlyUsage(appTrafficRecord,foreground,3600000L,0);
						if(foreground.get() - mobile >= 5242880L){
							tmpForeInfo.put(applicationInfo.packageName, AppTrafficRecord.getValueOfDay(appTrafficRecord, 1));
						}
					}
					// This record is checked for every app, whether it is running or not. An app
					// whose last-hour sum reaches 5242880 is listed in tmpForegroundInstalledApps.
					key = mobileForegroundType.getKey(applicationInfo.packageName);
					AppTrafficRecord totalTrafficRecord = appTrafficRecords.get(key);
					AtomicLong lastHourTotal = new AtomicLong();
					checkHourlyUsage(totalTrafficRecord,lastHourTotal,3600000L,0);
					
					if(lastHourTotal.get() >= 5242880L){
						tmpForegroundInstalledApps.put(applicationInfo.packageName, AppTrafficRecord.getValueOfDay(totalTrafficRecord, 1));
					}
					
					// Outside a first run, a missing record is created from today's total mobile
					// value. Otherwise its 60 dots, skipping nulls, are added to total.
					if(!isfirstCreat){
						
						if(totalTrafficRecord == null){
							createRecord(newTrafficInfoDao, key, tmp.getTotalMobile(), lastUpdateTime) ;
						}else{
							List<Long> long1 = TrafficInfo.dataAsList(totalTrafficRecord.getDots(),60);
							for (int j = 0; j < long1.size(); j++) {
								Long long2 = long1.get(j);
								if(long2 != null)
									total.addAndGet(long2);
							}
							
						}
					
					}
					
				}
				// 52428800 is 50 × 1024 × 1024 and 31457280 is 30 × 1024 × 1024. At most one
				// report is posted: type 2 with tmpForeInfo when foreground exceeds the first
				// threshold, otherwise type 1 when total exceeds the second.
				if(foreground.get() > 52428800L){
					//前台应用
					de.greenrobot.event.EventBus.getDefault().post(new TrafficReportEvent().setType(2).setAppInfo(tmpForeInfo));
				}else if(total.get() > 31457280L){
						
					de.greenrobot.event.EventBus.getDefault().post(new TrafficReportEvent().setType(1).setAppInfo(tmpForegroundInstalledApps));
				}
				// dayTotal is the value last set by rebuildRankList from stored records, not a
				// value computed in this pass.
				StickyEventMessage.postRemoteAndLoal(new EventOneHourMobileTrafficUpdate(dayTotal), true);
				StickyEventMessage.postRemoteAndLoal(new EventSpeedStateUpdate(tmpForeInfo.size(), foreground.get()), true);
				
				if (updateDB) {
					try {
						
						// Cleared before the write so the next pass shifts dots again, even if
						// updateInTx throws.
						historyChanged = false;
						newTrafficInfoDao.updateInTx(loadAll);
					} catch (Exception e) {
						e.printStackTrace();
					}
				
				}
				// This check runs before the first-run block below sets the flag, so the event
				// goes out on the pass after the history insert, not the same one.
				if(notifyPending){
					notifyPending = false;
					LogUtils.debug("TAG_UPDATE_DATA", "发送消息=="+notifyPending);
					StickyEventMessage.postRemoteAndLoal(new EventUpdateTrafficData(), false);
				}
				if (isfirstCreat) {
					try {
						
						LogUtils.debug("TAG_UPDATE_DATA", "更新历史数据=="+pendingRecords.size());
						newTrafficInfoDao.insertOrReplaceInTx(pendingRecords);
						notifyPending = true;
						historyChanged = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
	
	@Override
	public void getTrafficReports(NetMasterDaoSession daoSession,boolean force) {
		// The rank cache is rebuilt when forced or when it is empty, before the superclass builds
		// the reports.
		if(force || cachedRankList.size() == 0){
			
			queryTrafficRankInfoList(daoSession);
		}
		super.getTrafficReports(daoSession,force);
	}

	/**
	 * Folds the cumulative value for today, current (clamped to zero or more), into a key's cached
	 * record. A missing record becomes a pending history record on a first run, or an immediate
	 * insert otherwise. An existing record's series are advanced only when helper.uidUseTimes(0,
	 * uid, fields.length) holds; the bookkeeping fields are updated either way.
	 */
	@TargetApi(23)
	private void updateAppTraffic(NewTrafficInfoDao newTrafficInfoDao,
			Map<String, AppTrafficRecord> appTrafficRecords, String key,
			int uid, int type, long current, boolean isfirstCreat) {
		AppTrafficRecord appTrafficRecord = appTrafficRecords.get(key);
		
		TrafficStatsHelper helper = TrafficStatsHelper.getInstance();
		if(current < 0){
			current = 0;
		}
		if(appTrafficRecord == null){
			if (isfirstCreat) {
				createHistoryRecord(newTrafficInfoDao, key, uid, type,
						 current);
				
			}else {
				createRecord(newTrafficInfoDao, key, current,
						lastUpdateTime);
			}
		} else {
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			Calendar preCal = new GregorianCalendar();
			preCal.setTimeInMillis(appTrafficRecord.getPreTime());
			if(helper.uidUseTimes(0, uid,fields.length)){
				boolean isSameDay = calendar.get(Calendar.DAY_OF_YEAR) == preCal.get(Calendar.DAY_OF_YEAR);
				// This is the change since the last pass. For example, with preValue 1000 on the
				// same day and current 1500, value is 500. On a different day the whole current
				// value counts.
				long value = current - ( isSameDay? appTrafficRecord.getPreValue() : 0);
				if(value < 0){
					value = 0;
				}
				
				if(!historyChanged){
					
					List<Long> list = TrafficInfo.dataAsList(appTrafficRecord.getDots(),60);
					// Elapsed minutes are rounded to the nearest minute: 90 s gives
					// (90000+30000)/60000 = 2, and anything under 30 s gives 0. The count is
					// capped at 60. Each step shifts out the oldest minute, fills idle minutes
					// with zero and puts the change in the newest slot. When num is 0, the dots
					// stay unchanged but the change still reaches the hours.
					long time = calendar.getTimeInMillis() - appTrafficRecord.getPreTime();
					int num = (int) ((time + 30000)/60000);
					if(num > 60){
						num = 60;
					}
					
					for (int i = 0; i < num; i++) {
						list.remove(0);
						list.add(i == num-1 ? value : 0);
					}
					appTrafficRecord.setDots(TrafficInfo.listAsData(list));
				}
				
				List<Long> hours = TrafficInfo.dataAsList(appTrafficRecord.getHours(),24);
				
				int index;
				// On a new day the hours reset to 24 zeros. The days shift left once per elapsed
				// day, appending each past day's history oldest first, so a gap of 2 appends day
				// i=2 and then i=1. Type 1 uses mobile only, type 0 uses wifi plus mobile, and any
				// other type appends 0.
				if(! isSameDay){
					hours.clear();
					for (int i = 0; i < 24; i++) {
						hours.add(Long.valueOf(0));
					}
					List<Long> days = AppTrafficRecord.dataAsList(appTrafficRecord.getDays(),31);
					
					int num = DateUtils.diffDays(preCal.getTimeInMillis(), calendar.getTimeInMillis());
					for (int i = num; i > 0; i--) {
						Long tmpValue = 0L;
						TrafficStatsHelper.TrafficInfo2 tmp = helper
								.getHistoryGroupedTrafficInfo(uid, i);
						if(type == 1){
							tmpValue = tmp.getTotalMobile();
						}else if(type == 0){
							tmpValue = tmp.getTotalWifi()+tmp.getTotalMobile();
						}
						if (tmpValue == null) {
							tmpValue = 0L;
						}
						days.remove(0);
						days.add(tmpValue);
					}
					appTrafficRecord.setDays(AppTrafficRecord.listAsData(days));
				}
				// After a history query the change is booked to the previous hour, so at 09:xx it
				// goes to slot 8. Hour 0 stays at slot 0.
				if(historyChanged){
					index = calendar.get(Calendar.HOUR_OF_DAY);
					if(index > 0){
						index --;
					}
				}else{
					index = calendar.get(Calendar.HOUR_OF_DAY);
				}
				long hourValue = hours.get(index) + value;
				hours.set(index ,hourValue );
				appTrafficRecord.setHours(AppTrafficRecord.listAsData(hours));
				
			}
				
			// preTime and preValue advance even when uidUseTimes is false, so traffic seen during
			// such a pass is not added to the series later.
			appTrafficRecord.setDotNum(appTrafficRecord.getDotNum() + 1);
			appTrafficRecord.setPreTime(lastUpdateTime);
			appTrafficRecord.setPreValue(current);
		}
	}

	/**
	 * Inserts at once a record with zero-filled 60/24/31 series, preTime set to time, preValue set
	 * to current and dotNum 0. The hour slot of time is set to current. Failures are only printed.
	 */
	private void createRecord(NewTrafficInfoDao newTrafficInfoDao, String key,
			long current, long time) {
		try {
			AppTrafficRecord appTrafficRecord = new AppTrafficRecord(key,time, current, 0,
					AppTrafficRecord.listAsData(AppTrafficRecord.dataAsList("",60)),
					AppTrafficRecord.listAsData(AppTrafficRecord.dataAsList("",24)),
					AppTrafficRecord.listAsData(AppTrafficRecord.dataAsList("",31)));
			
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(time);
			List<Long> hours = AppTrafficRecord.dataAsList(appTrafficRecord.getHours(), 24);
			int index = calendar.get(Calendar.HOUR_OF_DAY);

			hours.set(index ,current);
			appTrafficRecord.setHours(AppTrafficRecord.listAsData(hours));
			newTrafficInfoDao.insertOrReplace(appTrafficRecord);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a first-run record with preTime set to this morning and preValue set to
	 * currentTraffic, so on the next pass on the same day the change is current minus
	 * currentTraffic. Its hour slots stay zero. The record is queued in pendingRecords rather than
	 * written here.
	 */
	@TargetApi(23)
	private void createHistoryRecord(NewTrafficInfoDao newTrafficInfoDao,
			String key, int uid, int type, long currentTraffic) {
		try {
			TrafficStatsHelper helper = TrafficStatsHelper.getInstance();
			
			AppTrafficRecord appTrafficRecord = new AppTrafficRecord(key,DateUtils.getCurrentTimesMorning(), currentTraffic, 0,
					AppTrafficRecord.listAsData(AppTrafficRecord.dataAsList("",60)),
					AppTrafficRecord.listAsData(AppTrafficRecord.dataAsList("",24)),
					AppTrafficRecord.listAsData(AppTrafficRecord.dataAsList("",31)));
			// Each day from the first of the install month to now shifts the 31-slot list once.
			// With more than 31 days, the oldest values fall out and only the newest 31 remain.
			int num = DateUtils.diffDays(DateUtils.getTimesMonthFirstDay(installTime),System.currentTimeMillis());
			List<Long> days = AppTrafficRecord.dataAsList(appTrafficRecord.getDays(), 31);
			// Fills days oldest first; days for which uidUseTimes is false append 0.
			for (int i = num; i > 0; i--) {
				long tmpValue = 0;
				if(helper.uidUseTimes(i,uid,fields.length)){
					TrafficStatsHelper.TrafficInfo2 tmp = helper
							.getHistoryGroupedTrafficInfo(uid, i);
					if(type == 1){
						tmpValue = tmp.getTotalMobile();
					}else if(type == 0){
						tmpValue = tmp.getTotalWifi()+tmp.getTotalMobile();
					}
					
				}
				days.remove(0);
				days.add(Long.valueOf(tmpValue));
				
			}

			appTrafficRecord.setDays(AppTrafficRecord.listAsData(days));
			
			
			pendingRecords.add(appTrafficRecord);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	/**
	 * Rebuilds the rank list from stored records for packages in getAllPkg. It skips empty or
	 * excluded names and any package missing either of its two records. When no package qualifies,
	 * cachedRankList and the totals keep their previous contents.
	 */
	private void rebuildRankList(NetMasterDaoSession daoSession){
		NewTrafficInfoDao newTrafficInfoDao = daoSession.getNewTrafficInfoDao();
		List<AppTrafficRecord> loadAll = newTrafficInfoDao.loadAll();
		Map<String, AppTrafficRecord> appTrafficRecords = AppTrafficRecord.listAsMap(loadAll);
		Set<String> allPkg = newTrafficInfoDao.getAllPkg();
		List<TrafficRankInfo> tmpTRanInfo = new ArrayList<TrafficRankInfo>();
		String packageName = null;
		TrafficRankInfo rankInfo = null;
		AppTrafficRecord totalTrafficRecord = null;
		AppTrafficRecord foregroundTrafficRecord = null;
		long totalDayTrafficRx = 0,totalForegroundMonthTrafficRx = 0,totalWeekTrafficRx = 0;
		for (String string : allPkg) {
			if(TextUtils.isEmpty(string) || FirewallUtils.EXCLUDED_PACKAGES.contains(string) ){
				continue;
			}
			packageName = string;
			rankInfo = new TrafficRankInfo(packageName);
			
			String key = mobileForegroundType.getKey(packageName);
			totalTrafficRecord = appTrafficRecords.get(key);
			key = mobileTotalType.getKey(packageName);
			foregroundTrafficRecord = appTrafficRecords.get(key);
			if(totalTrafficRecord == null || foregroundTrafficRecord == null){
				continue;
			}
			
			// Day, week and month values come from the record under the mobileForegroundType key
			// and are added to the running totals. totalTraffic comes from the month value of the
			// mobileTotalType record. The cache and totals are replaced under the cachedRankList
			// lock after each package, so a reader sees the packages processed up to that point.
			if(allPkg.contains(packageName)){
				long dayTraffic = AppTrafficRecord.getValueOfDay(totalTrafficRecord, 1);
				totalDayTrafficRx += dayTraffic;
				long monthTraffic = AppTrafficRecord.getValueOfMonth(totalTrafficRecord);
				totalForegroundMonthTrafficRx += monthTraffic;
				long weekTraffic = AppTrafficRecord.getValueOfWeek(totalTrafficRecord);
				totalWeekTrafficRx += weekTraffic;
				
				rankInfo.setMobiForegroundRx(monthTraffic);
				
				rankInfo.count = dayTraffic;
				
				
				rankInfo.sum = weekTraffic;
				rankInfo.setTotalTraffic(AppTrafficRecord.getValueOfMonth(foregroundTrafficRecord));
				
				tmpTRanInfo.add(rankInfo);
				synchronized (cachedRankList) {
					cachedRankList.clear();
					cachedRankList.addAll(tmpTRanInfo);
					dayTotal = totalDayTrafficRx;
					monthTotal = totalForegroundMonthTrafficRx;
					weekTotal = totalWeekTrafficRx;
				}
			
				
			}else{
				rankInfo = createRankInfo(packageName, totalTrafficRecord,
						foregroundTrafficRecord);
				if(rankInfo == null){
					continue;
				}
				if(NumberFormatUtils.isToday(totalTrafficRecord.getPreTime())){
					rankInfo.count = AppTrafficRecord.getValueOfDay(totalTrafficRecord, 1);
					rankInfo.sum = AppTrafficRecord.getValueOfWeek(totalTrafficRecord);
				}
				totalForegroundMonthTrafficRx += rankInfo.getMobileTraffic();
				tmpTRanInfo.add(rankInfo);
			}
		
		}
	}
	
	/**
	 * Only a record whose preTime falls in the current month contributes. Both sums use preTime's
	 * day of month; otherwise both values stay 0.
	 */
	private TrafficRankInfo createRankInfo(String packageName,AppTrafficRecord totalTrafficRecord,AppTrafficRecord foregroundTrafficRecord){
		long rx = 0,total = 0;
		TrafficRankInfo info = new TrafficRankInfo(packageName);
		long time = totalTrafficRecord.getPreTime();
		if(NumberFormatUtils.isSameMonth(time)){
			Calendar instance = Calendar.getInstance();
			instance.setTimeInMillis(time);
			int day = instance.get(Calendar.DAY_OF_MONTH);
			rx += sumMonthToDay(totalTrafficRecord, day);
			total += sumMonthToDay(foregroundTrafficRecord, day);
			
		}
		info.setMobiForegroundRx(rx);
		info.setTotalTraffic(total);
		return info;
	}
	
	/**
	 * Adds all 24 hour slots, which hold the last recorded day, to the newest day-1 daily slots,
	 * capped at the list size. For example, day 5 gives the hours plus the last 4 days, and a day
	 * of 0 or less gives 0.
	 */
	private long sumMonthToDay(AppTrafficRecord trafficRecord,int day){
		long tmp = 0;
		if(day > 0){
			List<Long> long1 = AppTrafficRecord.dataAsList(trafficRecord.getHours(), 24);
			for (Long long2 : long1) {
				tmp += long2;
			}
			day --;
			if(day > 0){
				List<Long> days = AppTrafficRecord.dataAsList(trafficRecord.getDays(), 31);
				int daySize = days.size();
				if(day > daySize){
					day = daySize;
				}
				for (int i = 1; i <= day; i++) {
					tmp += days.get(daySize - i);
				}
			}
		}
		return tmp;
	}
	
	// Adds the newest per-minute values covering the given time span to tcpUpload
	// and reports whether their sum exceeds state.
	private boolean checkHourlyUsage(AppTrafficRecord record,AtomicLong tcpUpload,long time,long state){
		// num - 1 equals time/60000 slots are read from the end. For example, 3600000 ms gives num
		// 61 and sums the newest 60. A null record adds nothing and returns false.
		int num = (int) (time/60000) + 1;
		if(record != null){
			long tmp = 0;
			
			List<Long> dots = AppTrafficRecord.dataAsList(record.getDots(), 60);
			for (int i = 1; i < num; i++) {
				Long long1 = dots.get(dots.size() - i);
				tmp += long1;
				
			}
			if(tcpUpload != null){
				tcpUpload.addAndGet(tmp);
			}
			return tmp > state ? true : false;
		}
		return false;
	}

	

	
}
