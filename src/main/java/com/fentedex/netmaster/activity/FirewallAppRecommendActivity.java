/*
 * Shows the apps passed in the "firewall_auto_app_protect_list" extra, sorted by
 * NetControlInfo.SORT_COMPARATOR, and logs how many there are to Flurry in buckets. The adapter
 * reports a removal through RemoveProtectListener; this activity then sets the app's control type
 * to 2, saves it through FirewallPolicyManager, drops it from the shared list and re-sorts it.
 * onCreate first tries to dismiss the firewall red point.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.FirewallProtectAdapter;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.RedPointManager;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirewallAppRecommendActivity extends BaseActivity implements FirewallProtectAdapter.RemoveProtectListener{

    private ActionBar actionBar;
    private ListView appListView;
    /**
     * The adapter is built on this same list, so changes here show after notifyDataSetChanged.
     */
    private List<NetControlInfo> recommendList;
    private FirewallProtectAdapter recommendAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RedPointManager.getInstance(this).tryDismissRedpointModFirewall();
        setContentView(R.layout.activity_firewall_app_recommend);
        StatusBarUtils.setTranslucentStatusBarColor(this,getResources().getColor(R.color.status_bar_color_yellow));
        initViews();
        initData();
        initListeners();
    }

    private  void initViews() {
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        appListView = (ListView) findViewById(R.id.app_listview);
    }

    private void initData() {
        // Null when the extra is missing; then no adapter or listener is set up and the list stays
        // empty.
        recommendList = (List<NetControlInfo>) getIntent().getSerializableExtra("firewall_auto_app_protect_list");
        if (recommendList != null){
            logRecommendCount(recommendList.size());
            // Sorts in place before the adapter is created, so the first draw is already ordered.
            Collections.sort(recommendList, NetControlInfo.SORT_COMPARATOR);
            recommendAdapter = new FirewallProtectAdapter(this,recommendList);
            appListView.setAdapter(recommendAdapter);
        }
    }

    private void initListeners() {
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only registered when initData created an adapter.
        if (recommendAdapter != null) {
            recommendAdapter.setListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already started finishing; the main screen with argument 0 is
        // launched only when entered from the toolbar.
        if (isEnterToolsbar()) {
            ActivityLauncher.toMain(this, 0);
        }
        finish();
    }

    /**
     * Maps the count to a bucket label: 1 gives "1", 3 gives "2~3", 7 gives "6~10", and 12 gives
     * ">10".
     */
    private void logRecommendCount(int size) {
        Map<String, String> map = new HashMap<String, String>();
        if (size == 1) {
            map.put("recommend App count", "1");
        } else if (size <= 3) {
            map.put("recommend App count", "2~3");
        } else if (size <= 5) {
            map.put("recommend App count", "4~5");
        } else if (size <= 10) {
            map.put("recommend App count", "6~10");
        } else {
            map.put("recommend App count", ">10");
        }
        FlurryAgent.logEvent("防火墙---推荐App个数", map);
    }

    @Override
    public void removeProtect(NetControlInfo controlInfo) {
        if (recommendList != null) {
            // Type 2 is stored before the update call, so the saved record carries the new type.
            controlInfo.setControltype(2);
            FirewallPolicyManager.getInstance(this).updateBlockApp(controlInfo);
            recommendList.remove(controlInfo);
            Collections.sort(recommendList,NetControlInfo.SORT_COMPARATOR);
            recommendAdapter.notifyDataSetChanged();
        }
    }
}
