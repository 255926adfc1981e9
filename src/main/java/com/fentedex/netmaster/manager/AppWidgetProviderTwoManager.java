/*
 * Home screen widget that shows remaining mobile data against a data plan, with an image and label
 * for each usage level. A provider instance registers with the greenrobot EventBus when enabled or
 * on the "com.example.test" broadcast. onEvent then works out plan usage from SettingManager,
 * picks a state and posts it to a Handler, whose handleMessage calls ten_up to rebuild and push
 * the RemoteViews. The static flowNum and flowUnit carry the formatted values from onEvent to
 * ten_up. A redraw only happens once onEnabled or onReceive has stored a context.
 */
package com.fentedex.netmaster.manager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetProviderTwoManager extends AppWidgetProvider {
    /**
     * Remaining-data text and its unit. They are written by onEvent and read by ten_up, and being
     * static they are shared by every instance.
     */
    public static String flowNum;
    public static String flowUnit;
    SettingManager settings;
    /**
     * These codes travel as Message.what and are also ten_up's switch cases, so they must stay
     * equal to cases 0 to 5.
     */
    private final int stateNoData = 0;
    private final int stateLowData = 1;
    private final int stateHalfData = 2;
    private final int stateHighData = 3;
    private final int stateOverQuota = 4;
    private final int stateNoSimCard = 5;
    private Context context;
    /**
     * The one instance currently registered with the EventBus, if any.
     */
    private static AppWidgetProviderTwoManager registeredInstance;
    /**
     * Built without a Looper argument, so it uses the looper of the thread that creates the
     * provider. Each known state is passed unchanged to ten_up, and other values are ignored.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == stateNoData) {
                ten_up(stateNoData);
            }
            if (msg.what == stateLowData) {
                ten_up(stateLowData);
            }
            if (msg.what == stateHalfData) {
                ten_up(stateHalfData);
            }
            if (msg.what == stateHighData) {
                ten_up(stateHighData);
            }
            if (msg.what == stateOverQuota) {
                ten_up(stateOverQuota);
            }
            if (msg.what == stateNoSimCard) {
                ten_up(stateNoSimCard);
            }
        }
    };
    int stateCount = 6;

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        SharedPreferences threeCircles = context.getSharedPreferences("com.powerwifi_pref",
                Context.MODE_PRIVATE);
        // The "small_widget_creates" flag records whether a widget of this kind exists. commit
        // writes it synchronously.
        SharedPreferences.Editor editor = threeCircles.edit();
        editor.putBoolean("small_widget_creates", true);
        editor.commit();
        // Each event is logged inside its own short Flurry session.
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面圆形widget-创建");
        FlurryAgent.onEndSession(context);
        super.onEnabled(context);
        // Only one instance stays registered with the EventBus; an earlier one is released first.
        registerSingleInstance();
        this.context = context;
        settings = SettingManager.getSettingInstance(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        SharedPreferences threeCircles = context.getSharedPreferences("com.powerwifi_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = threeCircles.edit();
        editor.putBoolean("small_widget_creates", false);
        editor.commit();
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面圆形widget-删除");
        FlurryAgent.onEndSession(context);
        super.onDisabled(context);
        // Unregisters whichever instance is recorded, which may not be this one, then clears the
        // record so the next enable starts fresh.
        if (registeredInstance != null && de.greenrobot.event.EventBus.getDefault().isRegistered(registeredInstance)) {
            de.greenrobot.event.EventBus.getDefault().unregister(registeredInstance);
        }
        registeredInstance = null;
    }

    /**
     * Unregisters an earlier, different instance before registering this one. It skips
     * registration if this one is already registered, so repeated calls do no harm.
     */
    private void registerSingleInstance() {
        de.greenrobot.event.EventBus bus = de.greenrobot.event.EventBus.getDefault();
        if (registeredInstance != null && registeredInstance != this && bus.isRegistered(registeredInstance)) {
            bus.unregister(registeredInstance);
        }
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
        registeredInstance = this;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Only applies the bare layout to the given ids; the data values arrive later through
        // ten_up.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_widgetflow);
        try {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (Exception e) {

        }
    }

    /**
     * Makes the widget_data view open the main screen. Request code 6 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent and refreshes its extras on each redraw.
     */
    public void DataPlanTow(RemoteViews views, Context context) {
        Intent intent = ActivityLauncher.getMainIntent(context, 3, true);
        intent.putExtra("NOTIFICATION_FLAG", "click_widget_data_plan_circle ");
        views.setOnClickPendingIntent(R.id.widget_data, PendingIntent.getActivity(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Rebuilds the whole layout each time and pushes it to every widget of this provider through
     * the ComponentName. It needs context to be set, and a failed update is silently dropped.
     */
    public void ten_up(int switchFlag) {
        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.item_widgetflow);
        ComponentName componentName = new ComponentName(context, AppWidgetProviderTwoManager.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);


        views.setTextViewText(R.id.flow_num, "" + flowNum);
        views.setTextViewText(R.id.flow_Unit, flowUnit);
        DataPlanTow(views, context);
        // Default label that the states below overwrite. States 1 to 3 show the numbers with a
        // different image per level, while 0, 4 and 5 hide them and show only a message.
        views.setTextViewText(R.id.flow_num_up,context.getResources().getString(R.string.widget_not_data) + "");
        switch (switchFlag) {
            case 0:
                views.setViewVisibility(R.id.flow_num, View.GONE);
                views.setViewVisibility(R.id.flow_Unit, View.GONE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_one);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_not_data) + "");
                break;
            case 1:
                views.setViewVisibility(R.id.flow_num, View.VISIBLE);
                views.setViewVisibility(R.id.flow_Unit,View.VISIBLE);
                views.setTextViewText(R.id.flow_num_up,context.getResources().getString(R.string.widget_remaining_data) + "");
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_one);
                break;
            case 2:
                views.setViewVisibility(R.id.flow_num, View.VISIBLE);
                views.setViewVisibility(R.id.flow_Unit,View.VISIBLE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_two);
                views.setTextViewText(R.id.flow_num_up,context.getResources().getString(R.string.widget_remaining_data) + "");
                break;
            case 3:
                views.setViewVisibility(R.id.flow_num, View.VISIBLE);
                views.setViewVisibility(R.id.flow_Unit,View.VISIBLE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_four);
                views.setTextViewText(R.id.flow_num_up,context.getResources().getString(R.string.widget_remaining_data) + "");
                break;
            case 4:
                views.setViewVisibility(R.id.flow_num, View.GONE);
                views.setViewVisibility(R.id.flow_Unit, View.GONE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_there);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_above_quota) + "");
                break;
            case 5:
                views.setViewVisibility(R.id.flow_num, View.GONE);
                views.setViewVisibility(R.id.flow_Unit, View.GONE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_one);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_not_sim_card) + "");
                break;
        }
        try {
            appWidgetManager.updateAppWidget(componentName, views);
        } catch (Exception e) {

        }
    }


    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The latest context is stored on every broadcast so that later events can still redraw.
        // Registration follows "com.example.test", which the service sends when it starts.
        this.context = context;
        if (intent.getAction().equals("com.example.test")) {
            registerSingleInstance();
        }
    }

    /**
     * Example with a plan of 1000: 200 used is at most 250 and gives low (1); 500 gives half (2);
     * 900 gives high (3); 1000 gives over quota (4); a used value of -1 gives no data (0).
     */
    public void onEvent(EventRefreshToolsBarData event) {
        if (context != null) {
            if (settings == null) {
                settings = SettingManager.getSettingInstance(context);
            }
            long last_day_data_flow = settings.getLong("last_day_data_flow", 0l);
            long last_total_data_flow = settings.getLong("last_total_data_flow", 0l);
            Long[] flow = FileSizeUtils.getDataPlanFlow(settings, last_day_data_flow, last_total_data_flow);
            long dataplanflow = flow[0];
            long current_plan = flow[1];

            Message msg = new Message();
            // Without a usable SIM, the no-SIM state is sent at once and flowNum and flowUnit keep
            // their old values.
            if (!NetworkUtils.isSimNormal(context)) {
                msg.what = stateNoSimCard;
                handler.sendEmptyMessage(msg.what);
                return;
            }
            // Remaining equals plan minus used. flowUnit is only refreshed when the plan is not
            // -1; otherwise the previous unit stays.
            long wifiinterFlag = dataplanflow - current_plan;
            flowNum = FileSizeUtils.formatFileSize(context, wifiinterFlag, false);
            if (dataplanflow != -1 && context != null) {
                flowUnit = FileSizeUtils.getFileSizeUnit(context, wifiinterFlag);
            }
            // The quarter limit uses integer division, while the 0.85 limits compare as doubles.
            if (current_plan >= 0 && current_plan <= dataplanflow / 4) {
                msg.what = stateLowData;
            } else if (current_plan > dataplanflow / 4 && current_plan <= dataplanflow * 0.85) {
                msg.what = stateHalfData;
            } else if (current_plan > dataplanflow * 0.85 && current_plan < dataplanflow) {
                msg.what = stateHighData;
            } else if (current_plan >= dataplanflow && current_plan != -1) {
                msg.what = stateOverQuota;
            } else if (current_plan == -1) {
                msg.what = stateNoData;
            }
            // If no branch matched, what keeps Message's default of 0, which is the no-data state.
            handler.sendEmptyMessage(msg.what);
        }
    }


}
