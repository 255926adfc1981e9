/*
 * Shows the ads that LionAdManager holds for the "LION_FAMILY" source: the first ad fills a large
 * LionProductView and the rest fill a grid through LionFamilyAdsAdapter. A click on either logs a
 * FlurryAgent event and hands the ad to LionAdUtils.switchJumpApp. The product view is filled in
 * onResume rather than in onCreate, and an error layout shows instead when there is no first ad.
 * AdManager is told in onCreate that the multi-ad display began, and in onDestroy that it
 * succeeded, but only if a first ad was loaded.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.ad.cache.AdItem;
import com.fentedex.ad.cache.AdManager;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.LionFamilyAdsAdapter;
import com.fentedex.netmaster.powerApp.lionads.LionAdManager;
import com.fentedex.netmaster.powerApp.lionads.LionAdUtils;
import com.fentedex.netmaster.powerApp.lionads.LionProductView;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class LionFamilyActivity extends BaseActivity {
    private GridView gridView;
    private LionProductView productView;
    private LionFamilyAdsAdapter adapter;
    private ActionBar actionBar;
    /**
     * Grid data is the source list minus its first entry, so grid position p is source index p+1.
     */
    private List<AdItem> ads = new ArrayList<AdItem>();
    /**
     * Stays null when the source list is null or empty. It drives both the error view and the
     * success report in onDestroy.
     */
    private AdItem firstAd;
    private View errorView;
    /**
     * Starts true and is cleared in onPause. Nothing here sets it back, so the grid is re-notified
     * only on resumes after the first pause.
     */
    private boolean active = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lion_family);
        // status bar color 0xFFCCCCCC
        StatusBarUtils.translucentStatusBar(this, false, -3355444);
        initLanguage();
        loadAds();
        initListeners();
        
        if (productView != null) {
        	AdManager.getInstance(ApplicationEx.getInstance()).onMultiAdsShowBegin("LION_FAMILY");
        }
    }

    private void initLanguage() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        gridView = (GridView) findViewById(R.id.lion_ads_gridview);
        productView = (LionProductView) findViewById(R.id.lion_ads_detail);
        errorView = findViewById(R.id.layout_error_view);
    }

    private void loadAds() {
        List<AdItem> allAds = LionAdManager.getInstance().getAllAdDataWithSourceType("LION_FAMILY");
        // If the manager returns null, no adapter is created and firstAd stays null, which
        // updateAdViews treats as the error case.
        if (allAds != null) {
            // first ad goes to the large detail view, the rest to the grid
            firstAd = (allAds.size() > 0 ? allAds.get(0) : null);
            // With 4 ads, firstAd is index 0 and ads gets indices 1 to 3. With a single ad, the
            // grid stays empty.
            if (allAds.size() > 1) {
                ads.addAll(allAds.subList(1, allAds.size()));
            }
            adapter = new LionFamilyAdsAdapter(this, ads);
            gridView.setAdapter(adapter);
        }
    }

    private void initListeners() {
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        productView.setOnViewClick(new LionProductView.OnProductClickListener() {
            @Override
            public void OnClick(AdItem data) {
                if (data != null) {
                    FlurryAgent.logEvent("LionFamily--大图详情点击");
                    LionAdUtils.switchJumpApp(LionFamilyActivity.this, "LION_FAMILY", data);
                }

            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions beyond ads, which would otherwise throw
                // IndexOutOfBoundsException.
                if (position < ads.size()) {
                    AdItem data = ads.get(position);
                    if (data != null) {
                        FlurryAgent.logEvent("LionFamily--小图点击");
                        LionAdUtils.switchJumpApp(LionFamilyActivity.this, "LION_FAMILY", data);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAdViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling, the main screen is opened through
        // ActivityLauncher.toMain with -1.
        ActivityLauncher.toMain(LionFamilyActivity.this, -1);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Success is reported only when a first ad was loaded, whereas the begin report in
    	// onCreate depends only on the product view being found.
    	if(firstAd != null) {
    		AdManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).onMultiAdsShowSuccess("LION_FAMILY");
    	}
    }

    private void updateAdViews() {
        if (firstAd == null) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
            productView.setProductAd(firstAd);
            // adapter cannot be null here, because a non-null firstAd means loadAds received a
            // list and created the adapter.
            if (!active) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
