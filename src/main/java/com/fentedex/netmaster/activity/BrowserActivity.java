/*
 * Shows a web page in a WebView with a progress bar. It loads either a URL and title passed as
 * intent extras or a built-in announcement page. Mail links become a send intent, other links load
 * in the same view, and Back steps through the page history before closing.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.view.ActionBar;

public class BrowserActivity extends BaseActivity {

    private WebView webView = null;
    ProgressBar progressBar;

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is reset to 0, so a finished page shows an empty bar rather than a
            // full one.
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setProgress(0);
            }
            super.onProgressChanged(view, newProgress);
        }

    }

    private class MailToWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setProgress(0);
            // A mailto link is parsed into an ACTION_SEND intent that carries the recipient,
            // subject, cc and body, and the current page is then reloaded.
            if (url.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                startActivity(i);
                view.reload();
            } else {
                // Any other URL is loaded explicitly. Returning true below tells the WebView not
                // to handle the URL itself, so the page stays in this view.
                view.loadUrl(url);
            }
            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.activity_browser);
        webView = (WebView) this.findViewById(R.id.webview);

        progressBar = (ProgressBar) findViewById(R.id.pb);
        progressBar.setMax(100);

        MailToWebViewClient webViewClient = new MailToWebViewClient();

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new ProgressChromeClient());
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e) {

        }

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        String url;
        // The URL and title extras come as a pair; when they are absent, the default page and the
        // announcement title are used.
        if (getIntent().hasExtra("fromAboutUsURL")) {
            url = getIntent().getStringExtra("fromAboutUsURL");
            actionBar.setTitle(getIntent().getStringExtra("fromAboutUsTitle"));
        } else {
            url = "http://www.appsite.example/about/internet-connection-speed/";
            actionBar.setTitle(getResources().getString(R.string.txt_announcement));
        }
        webView.loadUrl(url);

        actionBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {

        // Back moves through the page history first and closes the activity only when there is
        // nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

}
