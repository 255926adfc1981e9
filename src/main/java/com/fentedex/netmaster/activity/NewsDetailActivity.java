/*
 * Shows one news article in a WebView. onCreate registers this screen on the default EventBus,
 * finds the views, builds the article URL from the intent's "id" extra and loads it, while
 * onNewIntent reuses the same WebView for the next article. The WebViewClient callbacks switch the
 * progress bar and the swipe-to-refresh gesture, so refresh only becomes possible once a page has
 * finished or failed. The back key walks back through the WebView history before leaving, and it
 * returns to the news list when the screen was opened from the tools bar. Close and finish events
 * on the EventBus end the screen.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.eventbus.message.EventCloseNewsPages;
import com.fentedex.netmaster.eventbus.message.EventFinishActivity;
import com.fentedex.netmaster.manager.HubiiNewsManager;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.DisableSwipeRefreshLayout;

public class NewsDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;
    private DisableSwipeRefreshLayout refreshLayout;
    private View webContentView;
    private ProgressBar progressBar;

    /**
     * Set by parseIntent, which always assigns at least the site root, so the URL is not empty
     * after onCreate or onNewIntent.
     */
    String newsUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // Registration is skipped when this instance is already registered, so register is not
        // called twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        initLanguage();
        // parseIntent has to run before loadNews, because loadNews and onRefresh read newsUrl.
        parseIntent(getIntent());
        loadNews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the first intent after onNewIntent, so the new
        // "enter_tools_bar" value is copied onto it for later reads, and it defaults to false when
        // the extra is absent.
        getIntent().putExtra("enter_tools_bar", intent.getBooleanExtra("enter_tools_bar", false));
        // Blanks the previous article first, so its content is not on screen while the next URL
        // loads.
        webView.loadUrl("about:blank");
        parseIntent(intent);
        webView.loadUrl(newsUrl);
    }

    /**
     * Finds the views and wires them up, with pull-to-refresh switched off until hideLoading turns
     * it on after the first page load.
     */
    private void initLanguage() {
        webContentView = findViewById(R.id.rlt_webcontent);
        refreshLayout = (DisableSwipeRefreshLayout) findViewById(R.id.refreshlayout);
        refreshLayout.setRefreshAble(false);
        refreshLayout.setColorSchemeColors(0xffa7cc32, 0xfffab533, 0xffb4b4b4);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        configureWebView();
        refreshLayout.setOnRefreshListener(this);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Starts from the site root and appends the article path and client id only for a non-empty
     * id; for example, id "42" gives root + "article/42?id=" + client id, and a missing or empty
     * id leaves just the root.
     */
    private void parseIntent(Intent intent) {
        String id = intent.getStringExtra("id");
        newsUrl = "http://hubii.com/";
        if (!TextUtils.isEmpty(id)) {
            newsUrl += "article/" + id + "?id=" + HubiiNewsManager.getDetailClientId(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a separate event depending on whether the screen was entered from the tools bar.
        if (isEnterToolsbar()) {
            FlurryAgent.logEvent("新聞詳情頁 - toast");
        } else {
            FlurryAgent.logEvent("新聞詳情頁");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity finishes first, and the news list is then opened only when the entry came
        // from the tools bar.
        if (isEnterToolsbar()) {
            ActivityLauncher.toNewsList(this, false);
        }

    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out transition is applied only on the normal path, and a tools-bar entry keeps
        // the default transition.
        if (!isEnterToolsbar())
            overridePendingTransition(R.anim.slide_empty, R.anim.slide_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
    }

    private void loadNews() {
        if (!TextUtils.isEmpty(newsUrl)) {
            webContentView.setVisibility(View.VISIBLE);
            // The first load goes through onRefresh, which calls loadUrl here because the WebView
            // has no URL yet.
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // This branch is for an empty URL: it stops the spinner after one second and leaves
        // refresh disabled.
        if (TextUtils.isEmpty(newsUrl)) {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshAble(false);
                    refreshLayout.setRefreshing(false);
                }
            }, 1000);
        } else {
            // getUrl() is null before anything has loaded, so the first call loads newsUrl and
            // later swipes reload whatever page is current, which may be a linked page rather than
            // the article.
            if (webView.getUrl() == null) {
                webView.loadUrl(newsUrl);
            } else {
                webView.reload();
            }
        }
    }

    /**
     * While a page loads, the refresh gesture is off and the progress bar is shown, and
     * hideLoading reverses both and also stops the swipe spinner.
     */
    private void showLoading() {
        refreshLayout.setRefreshAble(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        refreshLayout.setRefreshAble(true);
        refreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e("NewsWeb", "onPageStarted :" + url);
            showLoading();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e("NewsWeb", "onPageFinished :" + url);
            hideLoading();
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("NewsWeb", "shouldOverrideUrlLoading :" + url);
            // The superclass returns false here, so link taps load inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("NewsWeb", "onReceivedError :" + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors clear the loading state too, which re-enables pull-to-refresh so the user can
            // retry.
            hideLoading();
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The WebView reports progress from 0 to 100, and that value goes straight to the bar.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    /**
     * The back key is always consumed: it steps back in the page history when there is one, and
     * otherwise, or on the blank placeholder page set by onNewIntent, it leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!isAboutBlank()) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private boolean isAboutBlank() {
        return "about:blank".equals(webView.getUrl());
    }

    /**
     * Skips finish when the activity is already finishing.
     */
    public void onEventMainThread(EventCloseNewsPages event) {
        if (!isFinishing())
            finish();
    }

    public void onEventMainThread(EventFinishActivity event) {
        finish();
    }

}
