/*
 * Fetches popular-article lists for a country and language, pre-caches the first two images,
 * stores the list in the local article database and reports the outcome as an
 * EventHubiiListResponse. Requests arrive as EventBus events between onCreate and onDestroy, or
 * through direct calls. They go through a lazily created OkHttpClient, and ArticleListCallback
 * parses, caches and notifies on OkHttp's background thread. Static helpers fill a language-code
 * table from an asset file once. They also fetch and read server-side news settings, which supply
 * the client ids used in URLs and the on/off switches.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.NewsAdapter;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.database.HubiiDatabase;
import com.fentedex.netmaster.eventbus.message.EventHubiiListResponse;
import com.fentedex.netmaster.eventbus.message.EventHubiiRequest;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.ParamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HubiiNewsManager {

	public interface ArticleListListener {
		public void onArticleListEnd(EventHubiiListResponse response);
	}

	private OkHttpClient mHttpClient;
	private Context mContext;

	public HubiiNewsManager() {
	}

	/**
	 * onCreate must run before any request, because requestArticleList and autoRequestArticleList
	 * use mContext; the isRegistered check keeps repeated calls from registering twice.
	 */
	public void onCreate(Context context) {
		mContext = context;
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * Dropping the client means the next enqueueRequest builds a new one.
	 */
	public void onDestroy() {
		mHttpClient = null;
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void onEvent(EventHubiiRequest request) {
		LogUtils.d("NewsDL(remote)", "EventHubiiRequest");

		if (null == request) {
			return;
		}

		LogUtils.d("NewsDL(remote)", "EventHubiiRequest - " + request.getLog());

		// Only type 1 is handled; its requestCode travels as the limit value, which is echoed back
		// in the response and never sent to the server.
		switch (request.getType()) {
		case 1:
			requestArticleList(request.country, request.language, request.requestCode);
			break;
		}
	}

	public void requestArticleList(String country, String language, int limit) {
		String url = getRequestArticleListUrl(mContext, country, language);
		// The URL is empty only when country is empty, so such requests fail at once with an
		// unsuccessful response and no network call.
		if (TextUtils.isEmpty(url)) {
			StickyEventMessage.postRemoteAndLoal(new EventHubiiListResponse(false, null, language, country, limit), false);
		} else {
			// mHttpClient is read here before enqueueRequest may create it, so on the first
			// request the callback gets null and downloadPic builds its own client for image
			// downloads.
			enqueueRequest(url, new ArticleListCallback(mContext, url, country, language, limit, mHttpClient));

		}
	}

	public void autoRequestArticleList(String country, String language) {
		LogUtils.d("Hubii(remote)", "autoRequestArticleList(country:" + country + ")");

		long lastUpdateTime = HubiiDatabase.getInstance(mContext).getLastArticleUpdateTime(getCountryLanguage(country, language));
		// Two hours is 7,200,000 ms; a list last saved three hours ago (10,800,000 ms) is
		// refetched, one saved one hour ago is not.
		if (System.currentTimeMillis() - lastUpdateTime > 2 * 60 * 60 * 1000) {
			requestArticleList(country, language, 9999);
		}
	}

	public static String getRequestArticleListUrl(Context context, String country, String language) {
		String url = null;
		if (!TextUtils.isEmpty(country)) {
			// initializes the language table as a side effect
			getHubiiLanguageId(context, language);
			// The country is lowercased into the path, and the page size is fixed at 30 whatever
			// limit the caller passes.
			url = "http://api.hubii.com/countries/" + country.toLowerCase() + "/popular-articles?limit=30";
			String clientId = getListClient(context);
			if (!TextUtils.isEmpty(clientId)) {
				url += "&client=" + clientId;
			}
		}
		return url;
	}

	private void enqueueRequest(String url, Callback callback) {
		LogUtils.d("Hubii(remote)", "request : " + url);
		// One client is created lazily and reused for every later request until onDestroy clears
		// it.
		if (mHttpClient == null) {
			mHttpClient = new OkHttpClient();
		}

		executeRequest(mHttpClient, url, callback);
	}

	private static void executeRequest(OkHttpClient client, String url, Callback callback) {
		// An empty URL or null client makes this a silent no-op, so the callback never fires and
		// no response is posted.
		if (!TextUtils.isEmpty(url) && client != null) {
			LogUtils.d("Hubii(remote)", "request real : " + url);
			client.newCall(new Request.Builder().header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0").url(url).build()).enqueue(callback);
		}
	}

	/**
	 * Builds the database key for a list, for example "US" and "EN" give "us_en", "US" with an
	 * empty language gives "us", and an empty country gives null.
	 */
	public static String getCountryLanguage(String country, String language) {
		if (TextUtils.isEmpty(country)) {
			return null;
		}

		String countryLanguage = country.toLowerCase();
		if (!TextUtils.isEmpty(language)) {
			countryLanguage += "_" + language.toLowerCase();
		}
		return countryLanguage;
	}

	public static boolean hasImageCache(File file) {
		if (file != null && file.exists()) {
			// 如果本地已经存在
			BitmapFactory.Options option = new BitmapFactory.Options();
			// With inJustDecodeBounds, only the header is read and no pixels are allocated; a
			// truncated or non-image file leaves the dimensions at zero or below, so it counts as
			// not cached.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), option);
			if (option.outWidth > 0 && option.outHeight > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the picture to destinationFile, or into the image loader's disk cache when that cache
	 * has no file for the url yet (destinationFile null).
	 */
	public static void downloadPic(String url, File destinationFile, OkHttpClient client) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		LogUtils.d("Hubii(remote)", "downloadPic - " + url);

		if (client == null) {
			client = new OkHttpClient();
		}

		Call call = client.newCall(new Request.Builder().url(url).build());
		try {
			// execute blocks until the whole body arrives, so this must run off the main thread;
			// here it runs on OkHttp's callback thread.
			Response response = call.execute();
			LogUtils.d("Hubii(remote)", "downloadPic success - " + url);
			byte[] file = response.body().bytes();

			if (null == file) {
				LogUtils.d("NewsDL(remote)", "downloadPic success, save failed(data is null) - " + url);
				return;
			}

			if (destinationFile == null) {
				ImageLoader.getInstance().getDiskCache().save(url, new ByteArrayInputStream(file), null);
				LogUtils.d("NewsDL(remote)", "downloadPic success, saved to disk cache - " + url);
				return;
			}

			FileOutputStream fos = null;
			try {
				if (destinationFile.exists()) {
					// Any old file is replaced rather than appended to.
					destinationFile.delete();
				}
				destinationFile.createNewFile();

				fos = new FileOutputStream(destinationFile);
				fos.write(file);
				fos.flush();
				LogUtils.d("NewsDL(remote)", "downloadPic success, save success - " + url);
			} catch (Exception e) {
				LogUtils.d("NewsDL(remote)", "downloadPic success, save failed - " + url);
				e.printStackTrace();
			} finally {
				if (null != fos) {
					// An IOException from close falls through to the outer catch and is logged as
					// a download failure even though the bytes were written.
					fos.close();
				}
			}
		} catch (IOException e) {
			LogUtils.d("Hubii(remote)", "downloadPic failed - " + url);
			e.printStackTrace();
		}
	}

	/**
	 * Created for one request; carries the request's country, language and limit so every
	 * response, success or failure, can be matched back to what was asked.
	 */
	static class ArticleListCallback implements Callback {
		ArticleListListener listener;

		String url;
		String country;
		String language;
		int limit;
		Context context;
		final OkHttpClient client;

		public ArticleListCallback(Context context, String url, String country, String language, int limit, OkHttpClient client) {
			this.url = url;
			this.country = country;
			this.language = language;
			this.limit = limit;
			this.context = context;
			this.client = client;
		}

		@Override
		public void onFailure(Call call, IOException e) {
			LogUtils.e("Hubii(remote)", "ListCallback - onFailure");
			notifyFailure();
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			LogUtils.e("Hubii(remote)", "ListCallback - onResponse");
			if (response == null || response.body() == null) {
				notifyFailure();
				return;
			}

			// The body can be read only once, so the string is kept and used for both logging and
			// parsing.
			String res = response.body().string();
			LogUtils.e("Hubii(remote)", "ListCallback - onResponse(json) : " + res);

			if (TextUtils.isEmpty(res)) {
				notifyFailure();
				return;
			}

			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<HubiiArticle>>() {
			}.getType();

			try {
				// Gson returns null for a JSON null body, which the later null checks and the
				// database save must tolerate.
				List<HubiiArticle> listInfo = gson.fromJson(res, type);

				// pre-download the images of the first two articles
				int index = 1;
				if (listInfo != null) {
					for (HubiiArticle article : listInfo) {
						if (index > 2) {
							break;
						}

						String imgUrl = article.Image != null ? article.Image.url : null;
						if (!TextUtils.isEmpty(imgUrl)) {
							// The image loader must be configured before its disk cache can be
							// read.
							NewsAdapter.imageLoaderConfigInit(context);
							// The disk cache gives the file for this URL, or null; downloadPic
							// then writes to that file, or saves into the cache when it is null.
							File file = ImageLoader.getInstance().getDiskCache().get(imgUrl);
							LogUtils.d("Hubii(remote)", "try downloadPic - " + imgUrl + ", in file:" + file);

							if (HubiiNewsManager.hasImageCache(file)) {
								LogUtils.d("Hubii(remote)", "pic is cached - " + imgUrl);
							} else {
								HubiiNewsManager.downloadPic(imgUrl, file, client);
							}
						}
						index++;
					}
				}

				if (listInfo != null) {
					for (HubiiArticle article : listInfo) {
						article.initPublishedTime();
					}
				}

				HubiiArticle firstNews = listInfo != null && listInfo.size() > 0 ? listInfo.get(0) : null;

				LogUtils.e("Hubii(remote)", "ListCallback - onResponse, firstNews" + (firstNews != null ? (" time : " + firstNews.PublishedTime + ", Image: " + (firstNews.Image != null ? firstNews.Image.url : "null")) : " null"));

				// Saved under the same country_language key that autoRequestArticleList reads the
				// last update time from; an exception here turns the whole result into a failure.
				HubiiDatabase.getInstance(context).saveArticleList(listInfo, getCountryLanguage(country, language));

				LogUtils.e("Hubii(remote)", "ListCallback - onResponse, saveSuccess, listSize:" + (listInfo != null ? listInfo.size() : "null"));
				notifySuccess(listInfo);
			} catch (Exception e) {
				e.printStackTrace();
				notifyFailure();
			}
		}

		private void notifySuccess(List<HubiiArticle> listInfo) {
			LogUtils.e("Hubii(remote)", "ListCallback - onResponse, onSuccess, listSize:" + (listInfo != null ? listInfo.size() : "null"));
			// A set listener takes the response directly; otherwise it is posted through
			// StickyEventMessage, never both.
			if (listener != null) {
				listener.onArticleListEnd(new EventHubiiListResponse(true, listInfo, language, country, limit));
			} else {
				StickyEventMessage.postRemoteAndLoal(new EventHubiiListResponse(true, listInfo, language, country, limit), false);
			}
			LogUtils.e("Hubii(remote)", "ListCallback - onResponse, onSuccess again");
		}

		private void notifyFailure() {
			LogUtils.e("Hubii(remote)", "ListCallback - onResponse, onFail");
			if (listener != null) {
				listener.onArticleListEnd(new EventHubiiListResponse(false, null, language, country, limit));
			} else {
				StickyEventMessage.postRemoteAndLoal(new EventHubiiListResponse(false, null, language, country, limit), false);
			}
		}
	}

	/**
	 * Returns the ID mapped to languageCode after making sure the table is loaded, or null for a
	 * null context, an empty code or an unknown code.
	 */
	public static String getHubiiLanguageId(Context context, String languageCode) {
		if (context == null || TextUtils.isEmpty(languageCode)) {
			return null;
		}

		initLanguagePrefs(context);

		SharedPreferences sp = context.getSharedPreferences("hubii_language", Context.MODE_PRIVATE);
		String id = sp.getString(languageCode, null);
		return id;
	}

	private static void initLanguagePrefs(Context context) {
		SharedPreferences sp = context.getSharedPreferences("hubii_language", Context.MODE_PRIVATE);
		// The flag is written only after the whole asset parses, so a failed load leaves the table
		// unset and the next call tries again.
		if (sp.getBoolean("init", false) == true) {
			return;
		}

		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = context.getAssets().open("hubii_language.txt");
			reader = new BufferedReader(new InputStreamReader(is));

			String line = null;
			StringBuffer sb = new StringBuffer();
			SharedPreferences.Editor editor = sp.edit();
			// each record spans 7 lines; lines 1 to 5 of a record form one JSON object
			for (int i = 0; (line = reader.readLine()) != null; i++) {
				if (i % 7 >= 1 && i % 7 <= 5) {
					sb.append(line);
					if (i % 7 == 5) {
						JSONObject json = new JSONObject(sb.toString());
						editor.putString(json.getString("Code"), json.getString("ID"));

						sb.delete(0, sb.length());
					}
				}
			}

			editor.putBoolean("init", true);
			// Nothing is committed if any record fails to parse, since the exception skips this
			// commit.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void getNewsSettingFromServer(final Context context) {
		LogUtils.d("HubiiNewsManager", "getNewsSettingFromServer");
		final Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		final AQuery requester = new AQuery(context);

		try {
			json.put("action", "news_stat");
			// The request is sent only when the basic parameters could be added; the digest in "v"
			// is the MD5 of the JSON text joined with a constant.
			if (ParamUtils.makeBasicParam4Json(context, json)) {
				params.put("data", json.toString());
				String key = NumberFormatUtils.MD5Encode(json.toString() + "<SALT_PLACEHOLDER>");
				params.put("v", key);

				String url = "http://api.vendor.example/view/portal/api.php";
				LogUtils.d("news_stat", "ajax = " + url);

				requester.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if (null != object)
							try {
								JSONObject statusJson = object.getJSONObject("status");
								int statusCode = statusJson.getInt("code");
								// Status code 0 means success. Settings are then written one by
								// one, so a missing key throws after the earlier ones are already
								// saved.
								if (statusCode == 0) {
									if (null != ApplicationEx.getInstance()) {
										SettingManager sm = SettingManager.getSettingInstance(context);
										JSONObject data = object.getJSONObject("data");
										// Any nonzero "status" turns news on, while "status_4x"
										// must be exactly 1 to turn its flag on.
										sm.setBoolean("news_stat_open", data.getInt("status") == 0 ? false : true);
										sm.setString("news_stat_list_client", data.getString("clientIdApi"));
										sm.setString("news_stat_detail_clientid", data.getString("clientIdDetail"));

										int todayinYear = NumberFormatUtils.getTodayDayInYearLocal();
										sm.setInt("news_enable_day", todayinYear);
										sm.setBoolean("news_stat4x_open", data.getInt("status_4x") == 1 ? true : false);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				});
			} else {
				LogUtils.d("news_stat", "error");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public static boolean isStatusOpen(Context context) {

		if (null != ApplicationEx.getInstance()) {
			SettingManager sm = SettingManager.getSettingInstance(context);
			if (null != sm) {
				// When the 4x flag is on, which is the default, the result depends only on the VPN
				// check and news_stat_open is ignored.
				if (sm.getBoolean("news_stat4x_open", true)) {
					if (FirewallPolicyManager.getInstance(context).isSuppertNMVPN()) {
						return false;
					} else {
						return true;
					}
				}
				return sm.getBoolean("news_stat_open", true);
			}
		}
		// With no application instance or settings, the VPN check alone decides.
		if (FirewallPolicyManager.getInstance(context).isSuppertNMVPN()) {
			return false;
		} else {
			return true;
		}
	}

	public static String getListClient(Context context) {

		if (null != ApplicationEx.getInstance()) {
			SettingManager sm = SettingManager.getSettingInstance(context);
			if (null != sm) {
				// Falls back to a fixed default id until the server settings have been stored.
				return sm.getString("news_stat_list_client", "<CLIENT_ID_PLACEHOLDER>");
			}
		}
		return "<CLIENT_ID_PLACEHOLDER>";
	}

	public static String getDetailClientId(Context context) {

		if (null != ApplicationEx.getInstance()) {
			SettingManager sm = SettingManager.getSettingInstance(context);
			if (null != sm) {
				return sm.getString("news_stat_detail_clientid", "<CLIENT_ID_PLACEHOLDER>");
			}
		}
		return "<CLIENT_ID_PLACEHOLDER>";
	}
}
