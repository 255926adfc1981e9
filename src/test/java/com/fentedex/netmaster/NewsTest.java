/*
 * Tests the news feature and the weather header, with every HTTP request going to NewsServer
 * through LocalProxy. ShadowAbstractHttpClient, with its package instrumented in Config, covers
 * the Apache client, and ShadowPlaceGeocoder answers reverse geocoding with a fixed place.
 * refreshByAlarm creates WifiRemoteService, finds the refresh alarm it scheduled and feeds that
 * intent back to onStartCommand, then waits for the list response on EventBus. The tests then
 * check the article database, the image disk cache, the news list, the connectivity overlay, the
 * article page URL, and the weather header built from a forecast JSON stored in SettingManager.
 */
package com.fentedex.netmaster;

import static com.fentedex.netmaster.JobHost.nextStarted;
import static com.fentedex.netmaster.JobHost.rowTexts;
import static com.fentedex.netmaster.JobHost.text;
import static com.fentedex.netmaster.JobHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.activity.NewsActivity;
import com.fentedex.netmaster.activity.NewsDetailActivity;
import com.fentedex.netmaster.activity.NewsToastActivity;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.database.HubiiDatabase;
import com.fentedex.netmaster.eventbus.message.EventHubiiListResponse;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.service.WifiRemoteService;
import com.fentedex.netmaster.weather.Address;
import com.fentedex.netmaster.weather.DataCallback;
import com.fentedex.netmaster.weather.WeatherManager;
import com.fentedex.netmaster.weather.WeatherView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import localserver.LocalServer;
import localserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** News refreshed by the service's alarm and listed; the weather header from the cached forecast. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAbstractHttpClient.class, NewsTest.ShadowPlaceGeocoder.class}, instrumentedPackages = "org.apache.http.impl.client")
public class NewsTest {
    @Rule
    public final JobHost host = new JobHost();
    // Field initialisers run in order, so this must come before the proxy field; otherwise
    // LocalProxy would receive null.
    private final NewsServer news = new NewsServer();
    @Rule
    public final LocalProxy outside = new LocalProxy(news);
    private Application app;
    private LocalServer server;

    /** The device's geocoder: every fix lies in the place the test gives. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Static and shared across tests; a test must set it before anything geocodes, or the
         * answer is a one-element list holding null.
         */
        static android.location.Address place;

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and always answers with a one-element list.
            return Arrays.asList(place);
        }
    }

    /** Receives the manager's answer to a refresh. */
    public static class ListResponses {
        /**
         * Counts down once, so only the first response is kept.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile so the test thread sees the event written by whichever thread posts it.
         */
        volatile EventHubiiListResponse response;

        public void onEvent(EventHubiiListResponse event) {
            response = event;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No SIM: the device cannot run the VPN firewall, so news is on.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Rules run before @Before, so the proxy's server is already started here.
        server = outside.server();
    }

    @Test
    public void refreshAlarmStoresArticlesAndNewsListShowsThem() throws Exception {
        setCountry("gb");
        // Only the cover's length is compared with the cached file.
        byte[] cover = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        String coverUrl = "http://img.hubii.com/cover-1.png";
        news.putImage("/cover-1.png", cover);
        news.addArticle("gb", "gb-1", "Rail strike ends", "Daily", "2016-05-03T10:00:00.000Z", coverUrl);
        news.addArticle("gb", "gb-2", "Rain all week", "Herald", "2016-05-03T09:00:00.000Z", null);
        news.addArticle("gb", "gb-3", "Cup final tonight", "Sport", "2016-05-03T08:00:00.000Z", null);
        // The switch answer carries the client ids list-7 and detail-7; detail-7 is read back from
        // settings and later appears in the article URL.
        news.setSwitch(true, true, "list-7", "detail-7");

        EventHubiiListResponse response = refreshByAlarm();
        // The switch answer comes back on the main thread.
        SettingManager settings = SettingManager.getSettingInstance(app);
        waitUntil(() -> "detail-7".equals(settings.getString("news_stat_detail_clientid", null)));

        assertTrue(response.success);
        assertEquals(Arrays.asList("news_stat"), news.getSwitchActions());
        // Articles are stored under the SIM country joined with the language, here gb_en.
        assertEquals(3, HubiiDatabase.getInstance(app).getArticleList("gb_en").size());
        // The cover URL is fetched through the proxy and lands in ImageLoader's disk cache with
        // the same length.
        assertEquals(cover.length, ImageLoader.getInstance().getDiskCache().get(coverUrl).length());

        NewsActivity list = Robolectric.buildActivity(NewsActivity.class, ActivityLauncher.getNewsListIntent(app, null, false)).setup().get();
        ListView listView = list.findViewById(R.id.lv_news);
        assertEquals(Arrays.asList("Rail strike ends", "Rain all week", "Cup final tonight"), rowTexts(listView, R.id.tv_title));

        // Wi-Fi joined on a phone with no hardware keyboard out: the app opens the overlay; with no
        // weather, the three headlines in one column.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        app.getResources().updateConfiguration(config, null);
        host.joinWifi("HomeNet", "02:00:00:00:00:01", -50);
        // The broadcast carries the NetworkInfo returned by host.connect, so receivers read the
        // Wi-Fi type from the extra.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, host.connect(ConnectivityManager.TYPE_WIFI)));
        // Waits up to 5000 for the overlay to be started from the application context.
        Intent toastIntent = nextStarted(shadowOf(app)::getNextStartedActivity, NewsToastActivity.class, 0, 5000);
        NewsToastActivity overlay = Robolectric.buildActivity(NewsToastActivity.class, toastIntent).setup().get();
        assertEquals("Cup final tonight", text(overlay.findViewById(R.id.news_item_3), R.id.tv_news_title));
        // Its "more" opens the news list.
        overlay.findViewById(R.id.font_icon_more).performClick();
        assertEquals(NewsActivity.class.getName(), shadowOf(overlay).getNextStartedActivity().getComponent().getClassName());

        // A row opens the article with the detail client id the switch gave.
        listView.getAdapter().getView(1, null, listView).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        NewsDetailActivity page = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // The detail client id from the switch answer appears as the id query parameter.
        assertEquals("http://hubii.com/article/gb-1?id=detail-7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void serverErrorKeepsStoredArticles() throws Exception {
        setCountry("ie");
        HubiiArticle stored = new HubiiArticle();
        stored.ArticleId = "ie-1";
        stored.Header = "Stored headline";
        HubiiDatabase database = HubiiDatabase.getInstance(app);
        // Seeds one article under ie_en before any request is made.
        database.saveArticleList(new ArrayList<HubiiArticle>(Arrays.asList(stored)), "ie_en");
        // Stored three hours ago, so the alarm asks for fresh ones.
        ContentValues old = new ContentValues();
        old.put("request_time", System.currentTimeMillis() - 3 * 60 * 60 * 1000L);
        database.getWritableDatabase().update("table_articles", old, "country_lang=?", new String[]{"ie_en"});
        // Every request is now answered with status 500.
        news.failWith(500);

        EventHubiiListResponse response = refreshByAlarm();

        assertEquals(false, response.success);
        // Exactly one article request is made, and the stored article is still listed afterwards.
        assertEquals(1, articleRequests("ie"));
        NewsActivity list = Robolectric.buildActivity(NewsActivity.class, ActivityLauncher.getNewsListIntent(app, null, false)).setup().get();
        assertEquals(Arrays.asList("Stored headline"), rowTexts(list.findViewById(R.id.lv_news), R.id.tv_title));
    }

    @Test
    public void weatherHeaderShowsCachedForecastOfLocatedCity() throws Exception {
        setCountry("fr");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The location permissions, an enabled network provider and a last known fix let
        // WeatherManager locate the device without a fresh fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(4.84);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        android.location.Address place = new android.location.Address(Locale.FRANCE);
        place.setCountryName("France");
        place.setAdminArea("Rhone");
        place.setLocality("Lyon");
        ShadowPlaceGeocoder.place = place;
        // The forecast is cached under the located city's key, so the header has data without a
        // request.
        SettingManager.getSettingInstance(app).setString("weather_Lyon_weather_json", forecast(21, 26, 14));
        // Set to true here; after Fahrenheit is chosen the setting reads FALSE, so true stands for
        // Celsius.
        WeatherManager.setTempSetting(app, true);

        final List<Address> located = new ArrayList<Address>();
        WeatherManager.initInstance(app).getLocationAddress(new DataCallback<Address>() {
            @Override
            public void onSuccess(Address data) {
                located.add(data);
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        // Idles so the location callback runs before its result is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Lyon", located.get(0).city);

        NewsActivity list = Robolectric.buildActivity(NewsActivity.class, ActivityLauncher.getNewsListIntent(app, null, false)).setup().get();
        WeatherView header = list.findViewById(R.id.weather_view);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Lyon", text(header, R.id.local_city));
        // Shows nowCelsius, the first hourly entry.
        assertEquals("21", text(header, R.id.today_degree));
        TextView high = header.findViewById(R.id.weather_day_1).findViewById(R.id.next_one_degree_high);
        TextView low = header.findViewById(R.id.weather_day_1).findViewById(R.id.next_one_degree_low);
        // The first day block shows the first daily entry, 26 and 14.
        assertEquals("26°", high.getText().toString());
        assertEquals("14°", low.getText().toString());

        // Fahrenheit chosen in the header's temperature dialog.
        header.findViewById(R.id.more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_item_temp).performClick();
        Dialog units = ShadowDialog.getLatestDialog();
        units.findViewById(R.id.rbtn_temp_f).performClick();
        units.findViewById(R.id.btn_confirm).performClick();
        // (21 * 9) / 5 = 37 in integer arithmetic, plus 32 gives 69; likewise 26 gives 46 + 32 =
        // 78.
        assertEquals("69", text(header, R.id.today_degree));
        assertEquals("78°", high.getText().toString());
        assertEquals(Boolean.FALSE, WeatherManager.getTempSetting(app));
    }

    @Test
    public void noCachedWeatherHidesHeader() throws Exception {
        setCountry("no");
        Address oslo = new Address();
        oslo.city = "Oslo";

        // Oslo has no cached forecast, so the header is hidden.
        NewsActivity list = Robolectric.buildActivity(NewsActivity.class, ActivityLauncher.getNewsListIntent(app, oslo, true)).setup().get();

        assertEquals(View.GONE, list.findViewById(R.id.weather_view).getVisibility());
    }

    private void setCountry(String country) {
        // The SIM country picks the country part of the article key and the request path.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    }

    /** Starts the service and hands it its news alarm; returns the manager's answer. */
    private EventHubiiListResponse refreshByAlarm() throws Exception {
        ListResponses responses = new ListResponses();
        EventBus.getDefault().register(responses);
        try {
            WifiRemoteService service = Robolectric.buildService(WifiRemoteService.class).create().get();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // create() schedules the service's alarms, and only the news refresh alarm's saved
            // intent is fed back to it.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if ("com.example.powerwifi.action.REFRESHNEWS".equals(intent.getAction())) {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            // Waits up to 20 seconds of real time and fails the test if no response arrives.
            assertTrue(responses.done.await(20, TimeUnit.SECONDS));
            // Idles so main-thread work posted alongside the response runs before the test reads
            // results.
            ShadowLooper.idleMainLooper();
            return responses.response;
        } finally {
            // Unregistering in finally keeps later posts from reaching this subscriber, even when
            // the wait fails.
            EventBus.getDefault().unregister(responses);
        }
    }

    private int articleRequests(String country) {
        int count = 0;
        for (LocalServer.Request request : server.getRequests()) {
            // Only requests for that country's popular articles are counted.
            if (request.path.equals("/countries/" + country + "/popular-articles")) {
                count++;
            }
        }
        return count;
    }

    /** Hourly forecast from this hour on and daily forecast from today on, in the form the app caches. */
    private static String forecast(int nowCelsius, int highCelsius, int lowCelsius) throws Exception {
        Calendar hour = Calendar.getInstance();
        // Truncates to the start of the hour so the first entry matches the current hour's slot.
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        JSONArray hours = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Three hourly entries rise by one degree each, with Fahrenheit computed in integer
            // arithmetic, such as 21 to 69. Dates use WeatherView.DATE_FORMAT, so the view parses
            // them back.
            hours.put(new JSONObject().put("dateTimeText", WeatherView.DATE_FORMAT.format(hour.getTime())).put("iconCode", "d:1:CL")
                    .put("tempCelsius", nowCelsius + i).put("tempFahrenheit", (nowCelsius + i) * 9 / 5 + 32));
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        JSONArray days = new JSONArray();
        // Five daily entries from midnight today, with each day's high and low one degree above
        // the day before.
        for (int i = 0; i < 5; i++) {
            days.put(new JSONObject().put("dateTimeText", WeatherView.DATE_FORMAT.format(day.getTime())).put("iconCode", "d:1:SC")
                    .put("highTempCelsius", highCelsius + i).put("lowTempCelsius", lowCelsius + i)
                    .put("highTempFahrenheit", (highCelsius + i) * 9 / 5 + 32).put("lowTempFahrenheit", (lowCelsius + i) * 9 / 5 + 32));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return new JSONObject().put("forecast24Hours", hours).put("forecast10Days", days).toString();
    }
}
