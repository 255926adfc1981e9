/*
 * Shows the data plan tab and keeps it up to date. onResume, and a result from the plan setting
 * screen, call loadFlow. loadFlow reads today, week and month mobile bytes on a worker thread and
 * then posts to uiHandler. EventBus events with new totals fill the same array directly.
 * updateViews then asks FileSizeUtils for the plan total and the amount used, and fills one of two
 * layouts; the view is inflated once and reused.
 */
package com.fentedex.netmaster.firewall;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.manager.DisplayUtils;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.utils.FileSizeUtils;

/**
 * Data plan tab of the main screen: with a plan set, the data left this month and how much of the
 * plan is used; without one, this month's mobile data and a button to set a plan. Today's mobile
 * data is shown in both cases. The plan is edited in DataPlanSettingActivity, started for result
 * 0, which MainActivity passes back to onActivityResult.
 */
public class DataPlanFragment extends UsageAccessFragment implements View.OnClickListener {

    private static final int REQUEST_DATA_PLAN = 0;

    private View rootView;
    private TextView planTitleText;
    private TextView planValueText;
    private TextView planUnitText;
    private ProgressBar planUsedBar;
    private TextView planDesText;
    private TextView todayUsedText;
    private Button setPlanButton;

    /** {today, week, month} mobile bytes from the last load. */
    private Long[] flowValues;
    private boolean loading = false;

    /**
     * Bound to the looper of the thread that constructs the fragment; every message it gets only
     * triggers updateViews.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateViews();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls, so the view lookups and the EventBus
        // registration happen only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_data_plan, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Leaves room for the main screen's top bar, as the firewall tab does.
                rootView.findViewById(R.id.ll_content_root).setPadding(0, DisplayUtils.dp2Px(26), 0, 0);
            }
            planTitleText = (TextView) rootView.findViewById(R.id.tv_plan_title);
            planValueText = (TextView) rootView.findViewById(R.id.tv_plan_value);
            planUnitText = (TextView) rootView.findViewById(R.id.tv_plan_unit);
            planUsedBar = (ProgressBar) rootView.findViewById(R.id.pb_plan_used);
            planDesText = (TextView) rootView.findViewById(R.id.tv_plan_des);
            todayUsedText = (TextView) rootView.findViewById(R.id.tv_today_used);
            setPlanButton = (Button) rootView.findViewById(R.id.btn_set_plan);
            setPlanButton.setOnClickListener(this);
            rootView.findViewById(R.id.btn_data_usage).setOnClickListener(this);

            // isRegistered prevents a second registration, which EventBus rejects with an
            // exception.
            if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
                de.greenrobot.event.EventBus.getDefault().register(this);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFlow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for this request reloads, whatever the resultCode, so leaving the setting
        // screen without saving still refreshes the tab.
        if (requestCode == REQUEST_DATA_PLAN) {
            loadFlow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        // A click that arrives after the activity has gone, or while it is finishing, is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_set_plan:
                FlurryAgent.logEvent("流量套餐--点击设置套餐");
                ActivityLauncher.toDataPlanSetting(activity, REQUEST_DATA_PLAN);
                break;
            case R.id.btn_data_usage:
                FlurryAgent.logEvent("流量套餐--点击流量使用");
                ActivityLauncher.toDataUsage(activity);
                break;
        }
    }

    /**
     * Totals reloaded after usage access is granted.
     */
    public void onEventMainThread(EventTodayWeekMonthFolw event) {
        flowValues = new Long[]{event.todayFlow, event.weekFlow, event.totalMonthFlow};
        updateViews();
    }

    /**
     * The traffic database is read on a worker thread; one load runs at a time.
     */
    private void loadFlow() {
        final Activity activity = getActivity();
        // A call while loading is true returns at once, so onResume right after onActivityResult
        // starts only one thread.
        if (activity == null || loading) {
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // flowValues is written here on the worker thread; updateViews reads it later on
                // the handler's thread.
                flowValues = TrafficManager.getInstance(activity).getTodayWeekMonthMobileFlowValue(activity);
                // loading is cleared before the post, so a load requested from this point on
                // starts a new thread.
                loading = false;
                uiHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void updateViews() {
        Activity activity = getActivity();
        // Returns early until the first load completes, and after the fragment is detached.
        if (activity == null || rootView == null || flowValues == null) {
            return;
        }
        // Index 1, the week total, is not shown on this tab.
        long todayFlow = flowValues[0];
        long monthFlow = flowValues[2];
        todayUsedText.setText(String.format(getString(R.string.data_usage_today_title), FileSizeUtils.formatFileSize(activity, todayFlow)));

        // plan[0] is the plan total and plan[1] the amount used, both in bytes; a total of 0 or
        // less means no plan is set.
        Long[] plan = FileSizeUtils.getDataPlanFlow(SettingManager.getSettingInstance(activity), todayFlow, monthFlow);
        if (plan[0] > 0) {
            // Clamped at zero so an overused plan shows nothing left: a total of 5 GB with 6 GB
            // used gives 0.
            long rest = Math.max(0L, plan[0] - plan[1]);
            String[] restText = FileSizeUtils.formatFileSizeValueSuffix(activity, rest, true);
            planTitleText.setText(R.string.smartlock_flow_rest);
            planValueText.setText(restText[0]);
            planUnitText.setText(restText[1]);
            planUsedBar.setVisibility(View.VISIBLE);
            // Percent used, capped at 100: 750 used of 1000 gives 75, and 1200 of 1000 gives 120,
            // which is shown as 100. plan[0] is positive here, so the division is safe from zero.
            planUsedBar.setProgress((int) Math.min(100L, plan[1] * 100 / plan[0]));
            planDesText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), FileSizeUtils.formatFileSize(activity, plan[1]))));
            setPlanButton.setText(R.string.data_plan_mobile_plan);
        } else {
            // Without a plan, the large number shows this month's mobile bytes and the progress
            // bar is hidden.
            String[] monthText = FileSizeUtils.formatFileSizeValueSuffix(activity, monthFlow, true);
            planTitleText.setText(R.string.data_plan_noneset_title);
            planValueText.setText(monthText[0]);
            planUnitText.setText(monthText[1]);
            planUsedBar.setVisibility(View.GONE);
            planDesText.setText(Html.fromHtml(String.format(getString(R.string.data_plan_noneset_content), FileSizeUtils.formatFileSize(activity, monthFlow))));
            setPlanButton.setText(R.string.data_plan_noneset_btn);
        }
    }
}
