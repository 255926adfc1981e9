/*
 * Shows a news list topped by a weather header. initData loads cached articles for the current
 * country and language from the database, plus cached weather for the known address. When nothing
 * is cached it starts a refresh, which posts a list request with code 100 over the event bus.
 * onEventMainThread accepts only responses with that code, swaps the adapter's articles and stops
 * the spinner. Other bus events close the screen, and the instance is registered with EventBus
 * from onCreate to onDestroy.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.NewsAdapter;
import com.fentedex.netmaster.beans.HubiiArticle;
import com.fentedex.netmaster.database.HubiiDatabase;
import com.fentedex.netmaster.eventbus.message.EventCloseNewsPages;
import com.fentedex.netmaster.eventbus.message.EventFinishActivity;
import com.fentedex.netmaster.eventbus.message.EventHubiiListResponse;
import com.fentedex.netmaster.eventbus.message.EventHubiiRequest;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.HubiiNewsManager;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.view.DisableSwipeRefreshLayout;
import com.fentedex.netmaster.weather.Address;
import com.fentedex.netmaster.weather.DayWeather;
import com.fentedex.netmaster.weather.HourWeather;
import com.fentedex.netmaster.weather.WeatherDataParser;
import com.fentedex.netmaster.weather.WeatherManager;
import com.fentedex.netmaster.weather.WeatherView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private DisableSwipeRefreshLayout refreshLayout;
    private ListView newsListView;
    private View rootLayout;
    private NewsAdapter newsAdapter;
    private WeatherView weatherView;

    String countryCode;
    String languageCode;

    Handler handler = new Handler();

    /**
     * Closes the screen only if no touch has been dispatched to it; onPause removes any pending
     * post of it.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (!touched) {
                finish();
            }
        }
    };
    boolean resumed = false;
    boolean firstResume = true;
    /**
     * Starts true and tracks onStart/onStop, so onNewIntent reloads only when the screen was not
     * visible.
     */
    boolean stopped = true;
    boolean touched = false;
    //caching news data flag bit
    boolean hasCachedData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // Guarded so that a second registration of the same subscriber cannot happen.
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().register(this);
        }

        initLanguage();
        initData(getIntent());
        // The spinner and request are deferred with post so they run once the refresh layout is
        // attached.
        if (!hasCachedData) {
            // if not has cached news data, display Progressbar and callNews
            refreshLayout.post(new Runnable() {

                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent currentIntent) {
        super.onNewIntent(currentIntent);
        LogUtils.e("Network_Master", "NewsActivity - onNewIntent");
        // Only tool-bar intents trigger a reload, and only while stopped. The reload rereads the
        // cache with the new intent's address, scrolls back to the top and refreshes if nothing is
        // cached.
        if (currentIntent.getBooleanExtra("enter_tools_bar", false)) {

            LogUtils.e("Network_Master", "NewsActivity - onNewIntent - EnterPushToolsBar");

            if (stopped) {
                LogUtils.e("Network_Master", "NewsActivity - onNewIntent - reset firstResume Flag");
                firstResume = true;
                initData(currentIntent);
                newsListView.setSelection(0);
                // if not has cached news data, display Progressbar and callNews
                if (!hasCachedData) {
                    refreshLayout.setRefreshing(true);
                    onRefresh();

                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Cleared before super.onStart, so onNewIntent delivered afterward sees the screen as
        // visible.
        stopped = false;
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(finishRunnable);
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, including those triggered by bus events, so each exit uses
        // the slide-down animation.
        overridePendingTransition(R.anim.slide_empty, R.anim.slide_down_out);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch, including a scroll, counts, and it stops finishRunnable from closing the
        // screen.
        touched = true;
        return super.dispatchTouchEvent(ev);
    }

    private void initLanguage() {
        rootLayout = findViewById(R.id.ll_root);
        refreshLayout = (DisableSwipeRefreshLayout) findViewById(R.id.refreshlayout);
        refreshLayout.setColorSchemeColors(0xFFA7CC32, 0xFFFAB533, 0xFFB4B4B4);
        newsListView = (ListView) findViewById(R.id.lv_news);
        // Inflated without a parent and added as a list header. The weather view starts hidden;
        // initData later logs success or failure according to its visibility after fillView.
        View weatherLayout = LayoutInflater.from(this).inflate(R.layout.layout_news_header, null);
        newsListView.addHeaderView(weatherLayout);
        weatherView = (WeatherView) weatherLayout.findViewById(R.id.weather_view);
        weatherView.setVisibility(View.GONE);
        newsAdapter = new NewsAdapter(this);
        newsListView.setAdapter(newsAdapter);
        refreshLayout.setRefreshAble(true);
        refreshLayout.setOnRefreshListener(this);
    }

    Address currentAddress;

    private void initData(Intent currentIntent) {
        // Reset on every call, so a cache hit from an earlier call cannot suppress a refresh.
        this.hasCachedData = false;

        Locale locale = LocaleUtils.get().getCurrentLocale();
        this.countryCode = LocaleUtils.getCountry2Ways(this, locale);
        this.languageCode = locale.getLanguage();

        // The combined key selects the cached articles. The analytics event records whether the
        // key came out empty.
        String countryLanguage = HubiiNewsManager.getCountryLanguage(countryCode, languageCode);

        LogUtils.d("NewsActivity", "initData - countryLanguager:" + countryLanguage);

        List<HubiiArticle> articleList = HubiiDatabase.getInstance(this).getArticleList(countryLanguage);
        LogUtils.d("NewsActivity",
                "HubiiDb-getArticleList, list size is " + (null != articleList ? String.valueOf(articleList.size()) : "null"));

        String hasDataMsg = "news data";
        // A null or empty list leaves the adapter's current articles untouched.
        if (null != articleList && articleList.size() > 0) {
            hasDataMsg += "-has data";
            newsAdapter.articles = articleList;
            newsAdapter.notifyDataSetChanged();

            hasCachedData = true;
        } else {
            hasDataMsg += "-no data";
        }

        boolean b = TextUtils.isEmpty(countryLanguage);
        hasDataMsg += (", countryLanguage-" + (b ? "no value" : "has value"));

        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("data initialize ", hasDataMsg);
        FlurryAgent.logEvent("新闻列表页-数据初始化", eventProperties);

        // Address priority: the intent's extra, then the address kept from an earlier call, then
        // the last stored location. So a later intent without an address keeps showing the earlier
        // city.
        Address address = null;
        if (null != currentIntent) {
            address = (Address) currentIntent.getSerializableExtra("address");
        }
        if (address != null) {
            currentAddress = address;
        } else {
            if (currentAddress == null) {
                currentAddress = WeatherManager.getLastLocation(this);
            }
        }
        if (currentAddress != null) {
            // Weather is cached per city. A JSON parse error is only printed, and the header stays
            // as it was.
            String weatherStr = WeatherManager.getCacheData(this, currentAddress.city);
            if (!TextUtils.isEmpty(weatherStr)) {
                try {
                    JSONObject rootJson = new JSONObject(weatherStr);
                    List<HourWeather> hourWethers = WeatherDataParser.get24HourWhether(rootJson
                            .getJSONArray("forecast24Hours"));
                    List<DayWeather> dayWeathers = WeatherDataParser.get10DayWhether(rootJson
                            .getJSONArray("forecast10Days"));
                    weatherView.fillView(hourWethers, dayWeathers, currentAddress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        FlurryAgent.logEvent("新聞列表頁");
        if (weatherView.getVisibility() == View.VISIBLE) {
            FlurryAgent.logEvent("天气成功");
        } else {
            FlurryAgent.logEvent("天气失败");
        }

    }

    @Override
    public void onRefresh() {
        requestNews();
    }

    private void requestNews() {
        LogUtils.d("NewsActivity", "callNews: country is " + countryCode + ", language is " + languageCode);
        // Code 100 is the value onEventMainThread filters on; responses to requests with other
        // codes are ignored here.
        StickyEventMessage.postRemote(EventHubiiRequest.createListRequest(countryCode, languageCode, 100), false);
    }

    /**
     * A failed response keeps the old articles and shows a toast. The spinner is stopped either
     * way, so it cannot stay stuck after a matched reply.
     */
    public void onEventMainThread(EventHubiiListResponse response) {// receiver the news data
        LogUtils.d("NewsActivity", "EventHubiiListResponse: requestCode is "
                + (null != response ? response.requestCode : "null"));
        if (null != response && response.requestCode == 100) {
            if (response.success) {
                newsAdapter.articles = response.articles;
                newsAdapter.notifyDataSetChanged();
                hideRefreshing();
            } else {
                Toast.makeText(this, R.string.news_list_request_failed, Toast.LENGTH_SHORT).show();
                hideRefreshing();
            }
        }
    }

    public void onEventMainThread(EventCloseNewsPages e) {
        // Skipped while already finishing, so finish and its exit transition do not run twice.
        if (!isFinishing()) {
            finish();
        }
    }

    public void onEventMainThread(EventFinishActivity event) {
        finish();
    }

    private void hideRefreshing() {
        refreshLayout.setRefreshing(false);
    }
}
