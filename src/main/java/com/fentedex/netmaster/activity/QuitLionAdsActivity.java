/*
 * Shows an exit screen listing the "APP_EXIT" ads, with quit and cancel buttons. Tapping an ad
 * opens it through LionAdUtils. Quitting finishes the activity and ends the process 200ms later.
 * The back key does nothing until Cancel is pressed. Cancel also adds a footer with another quit
 * button, and after that two back presses within two seconds exit. AdManager's show-begin call in
 * onCreate is paired with show-success in onDestroy.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.LionProductAdapter;
import com.fentedex.netmaster.powerApp.lionads.LionAdManager;
import com.fentedex.netmaster.powerApp.lionads.LionAdUtils;
import com.fentedex.netmaster.utils.ToastUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;

import java.util.Date;
import java.util.List;

public class QuitLionAdsActivity extends BaseActivity implements View.OnClickListener {
    private ListView adList;
    private LionProductAdapter adapter;
    private View quitButton;
    private View cancelButton;
    private List<AdItem> adData;

    private View bottomHitView;
    /**
     * Set by Cancel; onBackPressed ignores the back key until it is true.
     */
    private boolean cancelHit;

    private View footerView;
    private View footerQuitButton;
    /**
     * Starts at 0, so the first back press is always far more than 2000ms after it and only shows
     * the hint.
     */
    private long lastBackTime = 0;

    private final long exitIntervalMillis = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quit_lion_ads);
        StatusBarUtils.setTranslucentStatusBarColor(this, getResources().getColor(R.color.color_lion_ads_dark_green));
        initLanguage();
        initAdapter();
        initListeners();
        AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).onMultiAdsShowBegin("APP_EXIT");
        FlurryAgent.logEvent("主页退出换量--展示");
    }

    private void initLanguage() {
        adList = (ListView) findViewById(R.id.list_lion_ads);
        quitButton = findViewById(R.id.quit);
        cancelButton = findViewById(R.id.cancel);
        bottomHitView = findViewById(R.id.lion_ad_bottom_hit);
    }

    private void initAdapter() {
        // This list backs both the adapter and the click handler, so list positions index straight
        // into it.
        adData = LionAdManager.getInstance().getAllAdDataWithSourceType("APP_EXIT");
        adapter = new LionProductAdapter(this, adData);
        adList.setAdapter(adapter);
    }

    private void initListeners() {
        adList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips positions past the data, such as the footer row added by addFooter, whose
                // own button handles quitting.
                if (position >= adData.size())
                    return;
                AdItem adItem = adData.get(position);
                if (adItem != null) {
                    FlurryAgent.logEvent("主页退出换量--点击");
                    LionAdUtils.switchJumpApp(QuitLionAdsActivity.this, "APP_EXIT", adItem);
                }
            }
        });

        quitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).onMultiAdsShowSuccess("APP_EXIT");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quit:
            case R.id.footer_quit:
                finish();
                // The Handler posts to the main looper, so finish gets 200ms to proceed before
                // System.exit ends the process.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 200);
                break;
            case R.id.cancel:
                // Cancel swaps the bottom hint for a list footer with a quit button and arms the
                // back-key exit.
                bottomHitView.setVisibility(View.GONE);
                addFooter();
                cancelHit = true;
                ToastUtils.showToast(this, R.string.lion_ads_cancel_toast_hit);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!cancelHit)
            return;
        // Back at 10000ms and again at 11500ms gives 1500 < 2000, so the app exits; a second press
        // at 12500ms gives 2500, so it only shows the hint and records the new time.
        long curTime = new Date().getTime();

        if (curTime - lastBackTime < exitIntervalMillis) {
            finish();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 200);
        } else {
            lastBackTime = curTime;
            if (!isFinishing())
                ToastUtils.showToast(this, getResources().getString(R.string.quithint));
        }
    }

    private void addFooter() {
        if (adList != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The footer quit button shares onClick with the top quit button through its
            // footer_quit id.
            footerView = inflater.inflate(R.layout.layout_lion_ads_exit_footer, null);
            adList.addFooterView(footerView);
            footerQuitButton = footerView.findViewById(R.id.footer_quit);
            footerQuitButton.setOnClickListener(this);
        }
    }
}
