/*
 * Keeps a per-location list of exchange ads, fetched from a server on a background thread and
 * stored as JSON strings in two SharedPreferences files. ADMANAGER holds the working lists, whose
 * showing counts the show callbacks decrement; ADMANAGERCACHE holds the server's raw arrays plus
 * the last data payload, used to restore used-up lists. initAdData and getMultiAds call fetchAds
 * when the stored _Time stamp is over four hours old, and loadAds reads a list back, falling to
 * the DEFAULT entry and then to the cache. Show and click callbacks post reports on fresh threads,
 * and errors reach the listener through AdHandler.
 */
package com.fentedex.ad.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

	/**
	 * Set once by getInstance; volatile so the double-checked lock sees a fully built object.
	 */
	private static volatile AdManager instance = null;
	private Context context;
	/**
	 * ADMANAGER preferences: per-location ad arrays after sub-channel substitution, plus the _Time
	 * stamp of the last code-0 server reply.
	 */
	private SharedPreferences prefs;
	/**
	 * These device and app fields are filled in the constructor and keep their defaults if a
	 * lookup there throws.
	 */
	private String androidId = "";
	private String packageName = "";
	private int versionCode;
	private String language = "";
	private int clientId;
	private AdHandler handler;
	/**
	 * Set at the start of a fetch thread and cleared in its finally block; a fetch thread that
	 * finds it set returns at once.
	 */
	private boolean fetching = false;

	private AdManager(Context c) {
		this.context = c;
		prefs = context.getSharedPreferences("ADMANAGER", Context.MODE_PRIVATE);
		try {
			ApplicationInfo ai = c.getPackageManager().getApplicationInfo(
					c.getPackageName(), PackageManager.GET_META_DATA);

			versionCode = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0).versionCode;
			// Throws if the manifest has no meta-data bundle, which skips the remaining
			// assignments and leaves packageName and androidId empty.
			clientId = ai.metaData.getInt("FenteDexClientID");
			packageName = c.getPackageName();

			androidId = Settings.Secure.getString(
					c.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		// Created here, so messages are handled on the looper of the thread that first calls
		// getInstance; Handler's default constructor needs that thread to have a looper.
		handler = new AdHandler();
	}

	/**
	 * Forces a fetch when magicNum is true; otherwise fetches only if no reply was stored yet
	 * (_Time is 0) or the last one is more than 4 h (4 * 3600 * 1000 = 14,400,000 ms) old.
	 */
	public void initAdData(boolean magicNum) {

		long current = new Date().getTime();
		long previous = prefs.getLong("_Time", 0);

		if (magicNum == true || current - previous > 4 * 3600 * 1000
				|| previous == 0l) {

			fetchAds();
		}
	}

	/**
	 * Posts get_exchange_ad_list with device and app fields on a new thread; on code 0 it compares
	 * the returned data with the cached copy and, if changed, rebuilds both preference files per
	 * location key and sends message 1.
	 */
	private void fetchAds() {

		AdLog.d("AdManager", "Fetch data from Server");
		// Start fetching data from server
		new Thread(new Runnable() {
			@Override
			public void run() {

				// A call made while another fetch runs starts a thread that exits here without
				// notifying the listener.
				if (fetching == true) {
					AdLog.d("AdManager", "Previous fetching, Exit");
					return;
				}

				fetching = true;

				try {
					JSONObject json = new JSONObject();
					json.put("action", "get_exchange_ad_list");
					json.put("android_id", androidId);
					json.put("pkg_name", packageName);
					json.put("client_id", clientId);
					json.put("api_level", Build.VERSION.SDK_INT);
					json.put("ver", versionCode);
					// An explicit language wins; otherwise the device locale string, such as
					// en_US, is sent.
					if (TextUtils.isEmpty(language)) {
						String str = context.getResources().getConfiguration().locale
								.toString();
						json.put("language", str);
					} else {
						json.put("language", language);
					}

					HttpPost post = new HttpPost("http://ad.exchange.example/api.php");
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					// The whole request goes as one form field named data holding the JSON text,
					// URL-encoded as UTF-8.
					pairs.add(new BasicNameValuePair("data", json.toString()));
					post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));

					HttpClient client = new DefaultHttpClient();

					HttpResponse res = client.execute(post);

					// Non-200 responses fall through with no listener message and no _Time update.
					if (null != res
							&& res.getStatusLine().getStatusCode() == 200) {
						String data = EntityUtils.toString(res.getEntity());
						if (TextUtils.isEmpty(data) == false) {

							JSONObject obj = new JSONObject(data);
							if (null != obj) {
								// A missing code yields -1, so only an explicit 0 counts as
								// success; any other code is ignored without notifying the
								// listener or touching _Time.
								int result = obj.optInt("code", -1);
								if (result == 0) {

									// Read as text only for comparison with the cached copy, so
									// any change in the serialized payload triggers a full
									// refresh.
									String dataMagic = obj.optString("data",
											"");
									SharedPreferences appPrefs = context
											.getSharedPreferences(
													"ADMANAGERCACHE",
													Context.MODE_PRIVATE);
									String oldDataMagic = appPrefs.getString(
											"data", "");

									AdLog.i("AdManager",
											"load data from server " + pairs);

									// Whether or not the data changed, a code-0 reply then
									// rewrites _Time below, restarting the four-hour window.
									if (!oldDataMagic.equals(dataMagic)) {
										AdLog.i("AdManager",
												"server data changed, refresh");

										// Throws if data is not a JSON object, which lands in the
										// catch and reports message 2.
										JSONObject resultObject = obj
												.getJSONObject("data");
										if (resultObject != null) {

											// Clear previous
											prefs.edit().clear().commit();
											// Both files are wiped before rewriting, so locations
											// absent from the new payload disappear, and _Time is
											// gone until it is written again below.
											appPrefs.edit().clear().commit();

											Iterator<String> iterator = resultObject
													.keys();
											while (iterator.hasNext()) {

												// Each key is a location; its array is parsed with
												// sub-channel substitution, saved to prefs as the
												// working list, and kept raw in the cache for later
												// restores.
												String key = iterator.next();
												JSONArray array = resultObject
														.getJSONArray(key);
												String arrayJson = array.toString();
												saveAds(key, parseAds(arrayJson,
														key));

												appPrefs.edit().putString(key,
														arrayJson).commit();
											}

											// The payload marker is written last, so if the loop
											// throws, the cleared marker makes the next fetch
											// refresh again.
											appPrefs.edit()
													.putString("data",
															dataMagic).commit();
											// Notify the listener that ads are loaded
											handler.obtainMessage(1)
													.sendToTarget();

											AdLog.i("AdManager",
													"server data changed, refresh finished");
										}
									} else {
										AdLog.i("AdManager",
												"data not changed");
									}

									// Update time
									prefs.edit()
											.putLong("_Time",
													new Date().getTime())
											.commit();

								}
							} else {
								handler.obtainMessage(2,
										"No data returned from server")
										.sendToTarget();
							}
						} else {
							// Sent when the response body is empty.
							handler.obtainMessage(2,
									"Server returns fail").sendToTarget();
						}
					}

				} catch (Exception e) {
					// Network, parse and JSON errors all end here and reach the listener as
					// message 2 with the exception text.
					handler.obtainMessage(2,
							"Exception: " + e.getMessage()).sendToTarget();
				} finally {
					// Release the lock
					fetching = false;
				}
			}
		}).start();
	}

	/**
	 * Serializes items into a JSON array under the location key in prefs, replacing any previous
	 * list; an empty location or null list writes nothing, null entries are skipped, and any
	 * exception is swallowed.
	 */
	private void saveAds(String location, List<AdItem> adItems) {
		try {
			if (TextUtils.isEmpty(location) || null == adItems) {
				return;
			}

			JSONArray array = new JSONArray();
			for (AdItem item : adItems) {
				if (item == null) {
					continue;
				}

				JSONObject orig = new JSONObject();
				orig.put("id", item.id);
				orig.put("packageName", item.packageName);
				orig.put("title", item.title);
				orig.put("description", item.description);
				// Non-DEFAULT locations get {sub_ch} replaced by the location name, e.g.
				// a?ch={sub_ch} saved under HOME becomes a?ch=HOME; an already-substituted URL
				// passes through unchanged.
				if (!location.equals("DEFAULT")) {
					orig.put("url", applySubChannel(item.url, location));
				} else {
					orig.put("url", item.url);
				}
				orig.put("logo", item.logo);
				orig.put("banner", item.banner);
				// The count is stored so decrements from the show callbacks survive reloads;
				// lastShownTime is not among the stored fields.
				orig.put("showingCount", item.showingCount);
				orig.put("isLionProduct", item.isLionProduct);
				orig.put("rating", item.rating);
				orig.put("reviewCount", item.reviewCount);
				orig.put("download", item.download);
				orig.put("category", item.category);
				orig.put("buttonText", item.buttonText);
				orig.put("isTop", item.isTop);
				orig.put("feature", item.feature);

				array.put(orig);
			}

			prefs.edit().putString(location, array.toString()).commit();
		} catch (Exception e) {

		}
	}

	/**
	 * Rebuilds the list for location from prefs, falling back to the DEFAULT entry and then to the
	 * cache file; never returns null and gives an empty list when nothing parses.
	 */
	private List<AdItem> loadAds(String location) {
		List<AdItem> adList = new ArrayList<AdItem>();
		try {
			String magic = prefs.getString(location, "");

			// A location the server never sent uses the DEFAULT list; substitution below still
			// inserts this location's name.
			if (TextUtils.isEmpty(magic)) {
				magic = prefs.getString("DEFAULT", "");
				AdLog.d("AdManager", "无此ID，使用默认值");
			}

			// An empty string makes JSONArray throw, skipping to the catch with an empty list, so
			// the cache fallback below runs only when a stored array exists but yields no items.
			JSONArray array = new JSONArray(magic);
			for (int i = 0; i < array.length(); i++) {
				JSONObject orig = array.getJSONObject(i);
				if (orig == null) {
					continue;
				}

				AdItem item = new AdItem();
				item.id = orig.optInt("id");
				item.packageName = orig.optString("packageName");
				item.title = orig.optString("title");
				item.description = orig.optString("description");
				item.url = applySubChannel(orig.optString("url"), location);
				item.logo = orig.optString("logo");
				item.banner = orig.optString("banner");
				item.showingCount = orig.optInt("showingCount");
				item.isLionProduct = orig.optBoolean("isLionProduct", false);
				item.rating = orig.optString("rating");
				item.reviewCount = orig.optInt("reviewCount");
				item.download = orig.optString("download");
				item.category = orig.optString("category");
				item.buttonText = orig.optString("buttonText");
				item.isTop = orig.optBoolean("isTop", false);
				item.feature = orig.optString("feature", "");

				adList.add(item);
			}

			// Reached when the stored array parsed but was empty, e.g. [] after onAdShowBegin
			// removed every item; the cache copy is reparsed, saved back to prefs and read again.
			if (adList.size() == 0) {
				// Try Use cache
				SharedPreferences cachePrefs = context.getSharedPreferences(
						"ADMANAGERCACHE", Context.MODE_PRIVATE);
				String data = cachePrefs.getString(location, "");

				if (TextUtils.isEmpty(data)) {
					data = cachePrefs.getString("DEFAULT", "");
				}

				if (!TextUtils.isEmpty(data)) {
					// Saving first makes the restored list, with the server's showing counts, the
					// working list for later calls.
					saveAds(location, parseAds(data, location));

					magic = prefs.getString(location, "");

					array = new JSONArray(magic);
					for (int i = 0; i < array.length(); i++) {
						JSONObject orig = array.getJSONObject(i);
						if (orig == null) {
							continue;
						}

						AdItem item = new AdItem();
						item.id = orig.optInt("id");
						item.packageName = orig.optString("packageName");
						item.title = orig.optString("title");
						item.description = orig.optString("description");
						item.url = applySubChannel(orig.optString("url"),
								location);
						item.logo = orig.optString("logo");
						item.banner = orig.optString("banner");
						item.showingCount = orig.optInt("showingCount");
						item.isLionProduct = orig.optBoolean("isLionProduct", false);
						item.rating = orig.optString("rating");
						item.reviewCount = orig.optInt("reviewCount");
						item.download = orig.optString("download");
						item.category = orig.optString("category");
						item.buttonText = orig.optString("buttonText");
						item.isTop = orig.optBoolean("isTop", false);
						item.feature = orig.optString("feature", "");

						adList.add(item);
					}
				}
			}
		} catch (Exception e) {
		}

		return adList;
	}

	/**
	 * Replaces every literal {sub_ch}; String.replace takes no regex, so the braces need no
	 * escaping.
	 */
	private String applySubChannel(String url, String subChannel) {
		String newUrl = url;
		newUrl = newUrl.replace("{sub_ch}", subChannel);
		return newUrl;
	}

	/**
	 * Turns a raw server array into items, substituting the location into URLs except for DEFAULT;
	 * malformed input yields the items parsed before the failure, and empty input an empty list.
	 */
	private List<AdItem> parseAds(String json, String location) {
		List<AdItem> adList = new ArrayList<AdItem>();
		try {
			if (TextUtils.isEmpty(json) == false) {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject orig = array.getJSONObject(i);
					if (orig == null) {
						continue;
					}
					AdItem item = new AdItem();
					item.id = orig.optInt("id");
					item.packageName = orig.optString("packageName");
					item.title = orig.optString("title");
					item.description = orig.optString("description");

					if (location.equals("DEFAULT")) {
						// DEFAULT keeps the {sub_ch} placeholder so loadAds can later put in the
						// location that actually asked for ads.
						item.url = orig.optString("url", "");
					} else {
						item.url = applySubChannel(orig.optString("url"),
								location);
					}

					item.logo = orig.optString("logo");
					item.banner = orig.optString("banner");
					item.showingCount = orig.optInt("showingCount");
					item.isLionProduct = orig.optBoolean("isLionProduct", false);
					item.rating = orig.optString("rating");
					item.reviewCount = orig.optInt("reviewCount");
					item.download = orig.optString("download");
					item.category = orig.optString("category");
					item.buttonText = orig.optString("buttonText");
					item.isTop = orig.optBoolean("isTop", false);
					item.feature = orig.optString("feature", "");
					adList.add(item);
				}

			}
		} catch (Exception e) {

		}
		return adList;
	}

	/**
	 * Orders ads for display: every isTop ad first in stored order, then the first non-top ad with
	 * showingCount above 0, then the rest; e.g. [A(count 0), B(top), C(count 2), D] becomes [B, C,
	 * A, D].
	 */
	public List<AdItem> getMultiAds(String location, boolean removeInstalled) {
		List<AdItem> administratedAds = new ArrayList<AdItem>();
		List<AdItem> adResults = new ArrayList<AdItem>();

		try {
			adResults = loadAds(location);

			// 获取置顶广告
			Iterator<AdItem> topAdIterator = adResults.iterator();
			while (topAdIterator.hasNext()) {
				AdItem topAd = topAdIterator.next();
				if (topAd.isTop) {
					administratedAds.add(topAd);
					topAdIterator.remove();
				}
			}

			// 取第一个仍有展示次数的广告
			Iterator<AdItem> replaceAdIterator = adResults.iterator();
			while (replaceAdIterator.hasNext()) {
				AdItem replaceAd = replaceAdIterator.next();
				if (replaceAd.showingCount > 0) {
					administratedAds.add(replaceAd);
					replaceAdIterator.remove();
					break;
				}
			}

			// 添加普通广告
			administratedAds.addAll(adResults);

			// Drops ads whose package is installed, after ordering, so the rest keep their
			// relative order.
			if (removeInstalled == true) {
				Iterator<AdItem> installedAdIterator = administratedAds.iterator();
				while (installedAdIterator.hasNext()) {
					AdItem tmp = installedAdIterator.next();
					if (isPackageInstalled(tmp.packageName)) {
						installedAdIterator.remove();
					}
				}
			}
		} catch (Exception e) {
		}

		// Refresh data from server when it is stale
		long current = new Date().getTime();
		long previous = prefs.getLong("_Time", 0);
		// Unlike initAdData, a zero _Time never fetches here, so the first fetch must come from
		// initAdData; the list returned is the one read before this refresh.
		if (current - previous > 4 * 3600 * 1000 && previous > 0) {
			AdLog.d("AdManager", "刷新数据：getData");
			fetchAds();
		}

		return administratedAds;
	}


	/**
	 * Posts exchange_ad_shown for one ad id on a new thread; a 200 is only logged, other statuses
	 * are ignored, and exceptions reach the listener as message 2.
	 */
	private void reportAdShown(final String location, final AdItem ad) {
		if (TextUtils.isEmpty(location) || null == ad) {
			AdLog.i("AdManager", "onValidAd, bad parameter");
			return;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject();
						json.put("action", "exchange_ad_shown");
						json.put("android_id", androidId);
						json.put("pkg_name", packageName);
						json.put("client_id", clientId);
						json.put("ad_position", location);
						json.put("api_level", Build.VERSION.SDK_INT);
						json.put("ver", versionCode);
						json.put("ad_id", ad.id);

						HttpPost post = new HttpPost("http://ad.exchange.example/api.php");
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("data", json
								.toString()));
						post.setEntity(new UrlEncodedFormEntity(pairs,
								HTTP.UTF_8));

						HttpClient client = new DefaultHttpClient();
						HttpResponse res = client.execute(post);

						if (null != res
								&& res.getStatusLine().getStatusCode() == 200) {

							AdLog.i("AdManager",
									"onValidAd, sent ad success show : "
											+ ad.packageName);
						}
					} catch (Exception e) {
						handler.obtainMessage(2,
								"Exception: " + e.getMessage()).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Same report as reportAdShown, but ad_id carries a comma-separated id string, which is empty
	 * when every item was stamped within the last second.
	 */
	private void reportMultiAdsShown(final String location, final String adIds) {
		if (TextUtils.isEmpty(location)) {
			AdLog.i("AdManager", "onValidMultiAds, bad parameter");
			return;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject();
						json.put("action", "exchange_ad_shown");
						json.put("android_id", androidId);
						json.put("pkg_name", packageName);
						json.put("client_id", clientId);
						json.put("ad_position", location);
						json.put("api_level", Build.VERSION.SDK_INT);
						json.put("ver", versionCode);
						json.put("ad_id", adIds);

						HttpPost post = new HttpPost("http://ad.exchange.example/api.php");
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("data", json
								.toString()));
						post.setEntity(new UrlEncodedFormEntity(pairs,
								HTTP.UTF_8));

						HttpClient client = new DefaultHttpClient();
						HttpResponse res = client.execute(post);

						if (null != res
								&& res.getStatusLine().getStatusCode() == 200) {

							AdLog.i("AdManager",
									"onValidMultiAds, sent ad success show : "
											+ location);
						}
					} catch (Exception e) {
						handler.obtainMessage(2,
								"Exception: " + e.getMessage()).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Sends exchange_ad_clicked for the ad on a background thread; clicks leave stored showing
	 * counts unchanged.
	 */
	public void onClickAd(final String location, final AdItem ad) {
		if (TextUtils.isEmpty(location) || null == ad) {
			AdLog.i("AdManager", "onClickAd, bad parameter");
			return;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject();
						json.put("action", "exchange_ad_clicked");
						json.put("android_id", androidId);
						json.put("pkg_name", packageName);
						json.put("client_id", clientId);
						json.put("ad_position", location);
						json.put("api_level", Build.VERSION.SDK_INT);
						json.put("ver", versionCode);
						json.put("ad_id", ad.id);

						HttpPost post = new HttpPost("http://ad.exchange.example/api.php");
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("data", json
								.toString()));
						post.setEntity(new UrlEncodedFormEntity(pairs,
								HTTP.UTF_8));

						HttpClient client = new DefaultHttpClient();
						HttpResponse res = client.execute(post);

						if (null != res
								&& res.getStatusLine().getStatusCode() == 200) {

							AdLog.i("AdManager",
									"onClickAd, sent success : " + ad.packageName);
						}
					} catch (Exception e) {
						handler.obtainMessage(2,
								"Exception: " + e.getMessage()).sendToTarget();
					}
				}
			}).start();
		}
	}

	/**
	 * Double-checked locking builds one instance from the first Context passed; later Context
	 * arguments are ignored.
	 */
	public static AdManager getInstance(Context c) {
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager(c);
				}
			}
		}

		return instance;
	}

	/**
	 * Messages already queued go to whichever listener is set when they are handled.
	 */
	public void setListener(AdListener2 listener) {
		handler.setListener(listener);
	}
	/**
	 * Turns worker-thread messages into listener calls: what 2 carries an error string in obj,
	 * what 1 means new ads were stored; with no listener set they are dropped.
	 */
	private static class AdHandler extends Handler {
		private AdListener2 listener;

		void setListener(AdListener2 listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2: // error
					String reason = (String) msg.obj;
					if (listener != null) {
						listener.onAdError(reason);
					}
					break;

				case 1: // ads loaded
					if (listener != null) {
						listener.onAdLoaded();
					}

				default:
					break;
			}
		}
	}

	/**
	 * getPackageInfo throws for an absent package, which leaves packageInfo null and yields false.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageInfo packageInfo = null;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (Exception e) {

		}

		return (packageInfo != null);
	}

	/**
	 * Counts the DEFAULT and cache fallbacks of loadAds, which may itself rewrite prefs during a
	 * cache restore.
	 */
	public boolean isDataOK(String location) {
		List<AdItem> adItems = loadAds(location);
		return (adItems != null && adItems.size() > 0);
	}
	/**
	 * Decrements the count of the ad with id adid and saves the list back; a count reaching
	 * exactly 0 removes the ad, e.g. 1 becomes 0 and it is dropped. An unknown id still resaves
	 * the list, and a count already at 0 becomes -1 and is kept.
	 */
	public void onAdShowBegin(String location, int adid) {
		if (TextUtils.isEmpty(location)) {
			AdLog.i("AdManager", "onAdShowBegin, bad parameter");
			return;
		}

		List<AdItem> adItems = loadAds(location);
		if (adItems == null) {
			AdLog.i("AdManager", "onAdShowBegin, no ad for location");
			return;
		}

		Iterator<AdItem> iterator = adItems.iterator();

		while (iterator.hasNext()) {
			AdItem item = iterator.next();
			if (item == null) {
				continue;
			}
			if (item.id == adid) {
				// Got it, update in memory
				item.lastShownTime = new Date().getTime();
				item.showingCount--;

				if (item.showingCount == 0) {
					iterator.remove();
				}
				AdLog.i("AdManager",
						"onAdShowBegin, packageName: " + item.packageName
								+ " showCount: " + item.showingCount);
				break;
			}
		}

		// Save it
		saveAds(location, adItems);
	}

	/**
	 * Records one display of the location's list: stamps every item with the current time and
	 * decrements the first non-top ad with a positive count.
	 */
	public void onMultiAdsShowBegin(String location) {
		if (TextUtils.isEmpty(location)) {
			AdLog.i("AdManager", "onMultiAdsShowBegin, bad parameter");
			return;
		}

		List<AdItem> adItems = loadAds(location);

		if (adItems.size() == 0) {
			AdLog.i("AdManager", "onMultiAdsShowBegin, no ad for location");
			return;
		}

		Iterator<AdItem> iterator = adItems.iterator();
		long currentTime = new Date().getTime();
		boolean updated = false;
		int advertisedCount = 0;
		int topAdCount = 0;

		while (iterator.hasNext()) {
			AdItem item = iterator.next();
			if (item == null) {
				continue;
			}

			// Update in memory
			item.lastShownTime = currentTime;
			// Top ads are never decremented, so they count toward the used-up total through
			// topAdCount instead.
			if (updated == false && item.showingCount > 0) {
				if (!item.isTop) {
					item.showingCount--;
					updated = true;
				}
			}

			if (item.showingCount == 0) {
				advertisedCount++;
			}

			if (item.isTop) {
				topAdCount++;
			}
		}

		// True when every item is top or at count 0; e.g. [T(top, count 3), A(0), B(1)] with B
		// decremented gives 2 + 1 = 3, the list size, so refreshCachedAds overwrites the list and
		// the decrement is not saved.
		if (advertisedCount + topAdCount == adItems.size()) {
			// all ads used up, reload them from cache
			refreshCachedAds(location);
		} else {
			saveAds(location, adItems);
		}
	}

	/**
	 * Rewrites the working list for location from the raw cache copy, falling back to the DEFAULT
	 * entry in prefs rather than the cache; when both are empty it sends No Ads as message 2.
	 */
	private void refreshCachedAds(String location) {
		SharedPreferences appPrefs = context.getSharedPreferences(
				"ADMANAGERCACHE", Context.MODE_PRIVATE);
		String str = appPrefs.getString(location, "");

		if (TextUtils.isEmpty(str)) {
			str = prefs.getString("DEFAULT", "");
		}

		if (TextUtils.isEmpty(str)) {
			handler.obtainMessage(2, "No Ads").sendToTarget();
		} else {
			saveAds(location, parseAds(str, location));
		}
	}

	/**
	 * Reports a show unless this same AdItem object was stamped within the last 1000 ms; stamping
	 * before the report means a second call within a second sends nothing.
	 */
	public void onAdShowSuccess(String location, AdItem ad) {
		if (TextUtils.isEmpty(location) || null == ad) {
			AdLog.i("AdManager", "onAdShowSuccess, bad parameter");
			return;
		}

		// Report only if the ad was not shown within the last second
		long current = new Date().getTime();
		if (current - ad.lastShownTime > 1 * 1000) { // 1s
			AdLog.i("AdManager", "onAdShowSuccess, send valid ad show "
					+ ad.packageName + " id " + ad.id);
			ad.lastShownTime = current;
			reportAdShown(location, ad);
		}
	}

	/**
	 * Builds ad_id from loaded items whose lastShownTime is over 1000 ms old and sends it even
	 * when no item qualifies.
	 */
	public void onMultiAdsShowSuccess(String location) {
		if (TextUtils.isEmpty(location)) {
			AdLog.i("AdManager", "onMultiAdsShowSuccess, bad parameter");
			return;
		}

		List<AdItem> adItems = loadAds(location);
		if (adItems == null || adItems.size() == 0) {
			return;
		}

		StringBuffer buffer = new StringBuffer();
		long current = new Date().getTime();

		for (AdItem item : adItems) {
			if (current - item.lastShownTime > 1 * 1000) {
				buffer.append(item.id).append(",");
			}
		}

		String adIds = buffer.toString();

		// Strips the trailing comma, e.g. ids 3 and 7 give 3,7, which becomes 3,7 without the
		// final comma.
		if (adIds.endsWith(",")) {
			adIds = adIds.substring(0, adIds.length() - 1);
		}

		AdLog.i("AdManager", "onMultiAdsShowSuccess, send valid ad show "
				+ location);
		reportMultiAdsShown(location, adIds);
	}
}
