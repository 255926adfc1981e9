/*
 * Home-screen widget provider that shows upload and download speed, remaining monthly data and the
 * number of devices found on Wi-Fi, with each area opening its own screen when tapped. Android may
 * create a new provider object for each broadcast, so the static registeredInstance keeps at most
 * one of them subscribed to the default EventBus. onEnabled and the custom action in onReceive
 * subscribe the current object, and onDisabled and onDeleted drop it. Each handler builds fresh
 * RemoteViews and pushes them to every widget of this provider with partiallyUpdateAppWidget, so
 * the speed-and-data refresh and the device-area refresh only touch their own views.
 */
package com.fentedex.netmaster.manager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import de.greenrobot.event.EventBus;
import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

public class AppWidgetProviderThreeManager extends AppWidgetProvider {

    /**
     * Set in onEnabled and onReceive before registerSingleInstance runs, so the registered object
     * has a context for building views and reading strings when events arrive.
     */
    private Context context;
    /**
     * Either the formatted remaining amount or one of two values that ten_up reads as messages:
     * "-1" when no plan is set, and "10" when usage has reached the plan.
     */
    public String remainingData;
    /**
     * Unit shown next to remainingData, but only when ten_up takes the numeric branch.
     */
    public String remainingUnit;
    SettingManager settingsManager;
    /**
     * Shared across all provider objects, so a newer object can unsubscribe the older one before
     * subscribing itself.
     */
    private static AppWidgetProviderThreeManager registeredInstance;

    /**
     * Unregisters the previous object only if it is a different one that is still registered, then
     * registers this one unless it already is, so repeated calls on the same object do not
     * register it twice.
     */
    private void registerSingleInstance() {
        EventBus bus = EventBus.getDefault();
        if (registeredInstance != null && registeredInstance != this && bus.isRegistered(registeredInstance)) {
            bus.unregister(registeredInstance);
        }
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
        registeredInstance = this;
    }

    /**
     * Static so onDisabled and onDeleted can drop whichever object is subscribed, even if they run
     * on a different one; clearing the field means the next registerSingleInstance has nothing to
     * unregister.
     */
    private static void unregisterSingleInstance() {
        if (registeredInstance != null && EventBus.getDefault().isRegistered(registeredInstance)) {
            EventBus.getDefault().unregister(registeredInstance);
        }
        registeredInstance = null;
    }

    @Override
    public void onEnabled(Context context) {
        // The "big_widget_creates" flag marks that a widget of this provider exists, and
        // onDisabled writes false; commit writes synchronously before the method goes on.
        SharedPreferences mPref = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("big_widget_creates", true);
        edit.commit();

        // A Flurry session is opened only long enough to log the creation event.
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面蓝色widget-创建");
        FlurryAgent.onEndSession(context);

        // The context is stored before subscribing, because events can reach this object as soon
        // as it is registered.
        this.context = context;
        registerSingleInstance();

        this.context = context;
        // A plain register does not replay sticky events, so the last device scan is fetched by
        // hand and shown at once; with no scan yet or a null device list, the device area keeps
        // its layout defaults.
        EventScanWifiDeviceUpdate event = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
        if (event != null) {
            if (event.devices != null) {
                rubNetwork(context.getResources().getString(R.string.widget_equipment_number, event.devices.size()));
            }
        }
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        SharedPreferences mPref = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean("big_widget_creates", false);
        edit.commit();

        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面蓝色widget-删除");
        FlurryAgent.onEndSession(context);

        super.onDisabled(context);

        // Unsubscribes after the base call, since no widget of this provider is left to update.
        unregisterSingleInstance();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // A bare RemoteViews of the layout replaces each widget's views completely, so text set by
        // earlier partial updates goes back to layout defaults until the next event; errors from
        // the widget host are ignored.
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.item_widgetflowthree);
        try {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (Exception e) {

        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Removing any single widget unsubscribes the provider, even if other widgets remain; a
        // later broadcast with the custom action in onReceive subscribes it again.
        unregisterSingleInstance();
    }

    /**
     * 设置网速区域的点击事件
     */
    public void NetworkSpeed(RemoteViews views, Context context) {
        Intent intent = ActivityLauncher.getNetworkSpeedIntent(context, true);

        intent.putExtra("NOTIFICATION_FLAG", "click_widget_network_speed ");
        // The request code here is the value of FLAG_CANCEL_CURRENT, while the other two areas use
        // 0. FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent, so the newly set
        // extra is the one delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                PendingIntent.FLAG_CANCEL_CURRENT, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        //设置需要Intent的Id，点击这个Id的时候，启动这个Intent
        views.setOnClickPendingIntent(R.id.wet3_lyout_down, pendingIntent);
        // The area layout and the speed view open the same screen.
        views.setOnClickPendingIntent(R.id.widget_ws, pendingIntent);

    }


    /**
     * 设置流量套餐区域的点击事件
     */
    public void DataPlanSetting(RemoteViews views, Context context) {
        Intent intent = ActivityLauncher.getMainIntent(context, 3, true);

        intent.putExtra("NOTIFICATION_FLAG", "click_widget_data_plan ");
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        views.setOnClickPendingIntent(R.id.lyout_widget, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_data_font, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_lt, pendingIntent);

    }


    /**
     * 设置网络设备区域的点击事件
     */
    public void Network(RemoteViews views, Context context) {
        Intent intent = ActivityLauncher.getDevicesIntent(context, 6);
        intent.putExtra("NOTIFICATION_FLAG", "click_widget_device_neo");
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.wet3_lyout_up, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_cw, pendingIntent);
    }


    /**
     * Builds the speed and data part of the widget and expects remainingData and remainingUnit to
     * be set first, as onEvent does before calling it. Click targets for all three areas are bound
     * again on every call, because each RemoteViews starts empty.
     */
    public void ten_up(String up, String down, Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.item_widgetflowthree);
        //窗口widget
        ComponentName componentName = new ComponentName(context, AppWidgetProviderThreeManager.class);
        //appWidget管理器
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        NetworkSpeed(views, context);

        DataPlanSetting(views, context);

        Network(views, context);

        views.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_equipment));

        views.setTextViewText(R.id.widget_data_font, context.getResources().getString(R.string.widget_remaining_month_data));

        views.setTextViewText(R.id.tv_widget_three_up, up);
        views.setTextViewText(R.id.tv_widget_three_down, down);


        // When isSimNormal is false, the no-SIM text is shown whatever remainingData holds.
        // Otherwise the two special values choose a message: for a 500 MB plan with 600 MB used,
        // onEvent stores "10", so the over-quota text goes into tv_widget_three_data2 and the
        // number and unit views are hidden.
        if (NetworkUtils.isSimNormal(context)) {
            if (remainingData.equals("-1")) {
                views.setViewVisibility(R.id.tv_widget_three_data, View.GONE);
                views.setViewVisibility(R.id.tv_widget_three_data2, View.VISIBLE);
                views.setViewVisibility(R.id.tv_widget_three_unit, View.GONE);
                views.setTextViewText(R.id.tv_widget_three_data2, context.getResources().getString(R.string.widget_not_data));
            } else if (remainingData.equals("10")) {
                views.setViewVisibility(R.id.tv_widget_three_data, View.GONE);
                views.setViewVisibility(R.id.tv_widget_three_data2, View.VISIBLE);
                views.setViewVisibility(R.id.tv_widget_three_unit, View.GONE);
                views.setTextViewText(R.id.tv_widget_three_data2, context.getResources().getString(R.string.widget_above_quota));
            } else {
                // In the numeric case the number and unit are shown and the message view is
                // hidden, which undoes the visibility left by an earlier message state.
                views.setViewVisibility(R.id.tv_widget_three_unit, View.VISIBLE);
                views.setViewVisibility(R.id.tv_widget_three_data2, View.GONE);
                views.setViewVisibility(R.id.tv_widget_three_data, View.VISIBLE);

                views.setTextViewText(R.id.tv_widget_three_data, remainingData + "");
                views.setTextViewText(R.id.tv_widget_three_unit, remainingUnit);
            }
        } else {
            views.setViewVisibility(R.id.tv_widget_three_data, View.GONE);
            views.setViewVisibility(R.id.tv_widget_three_data2, View.VISIBLE);
            views.setViewVisibility(R.id.tv_widget_three_unit, View.GONE);
            views.setTextViewText(R.id.tv_widget_three_data2, context.getResources().getString(R.string.widget_not_sim_card));
        }
        try {
            // Merged into every instance of this provider, so the device count stays.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
        } catch (Exception ex) {

        }

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;
        // Only this custom action subscribes the provider and replays the last device count; other
        // broadcasts are left to super.onReceive.
        if (intent.getAction().equals("com.example.test")) {
            registerSingleInstance();

            EventScanWifiDeviceUpdate event = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
            if (event != null) {
                if (event.devices != null) {
                    rubNetwork(context.getResources().getString(R.string.widget_equipment_number, event.devices.size()));
                }
            }
        }
    }


    /**
     * Plan and usage arrive as m[0] and m[1]; a plan of -1 means none is set. Example: plan 1000
     * MB with 400 MB used shows the formatted 600 MB. Upload speed comes from event.currentBytes and
     * download from event.previousBytes.
     */
    public void onEvent(EventRefreshToolsBarData event) {
        SettingManager manager = settingsManager;
        // Fetched again on every event, so the plan lookup below reads from the current settings
        // instance.
        settingsManager = SettingManager.getSettingInstance(context);

        String up = NumberFormatUtils.formatDataUseSize(
                (event.currentBytes)) + "/s";

        String down = NumberFormatUtils.formatDataUseSize(
                (event.previousBytes)) + "/s";

        Long[] m = FileSizeUtils.getDataPlanFlow(settingsManager,
                settingsManager.getLong("last_day_data_flow", 0L),
                settingsManager.getLong("last_total_data_flow", 0L));
        long dataPlanFlow = m[0];
        long dataUsageFlow = m[1];
        if (dataPlanFlow == -1) {
            remainingData = "-1";
        } else {
            // Usage exactly equal to the plan also counts as over quota.
            if (dataUsageFlow >= dataPlanFlow) {
                remainingData = "10";
            } else {
                remainingData = FileSizeUtils.formatFileSize(context, dataPlanFlow - dataUsageFlow, false);
            }
        }
        // The unit is taken from the difference in every case, even when a message replaces the
        // number.
        remainingUnit = FileSizeUtils.getFileSizeUnit(context, dataPlanFlow - dataUsageFlow);

        ten_up(up, down, context);
    }

    /**
     * Puts the given text in the device area and makes it visible. The device label is hidden when
     * the text exactly matches the no-net or no-wifi string, so those messages stand alone.
     */
    public void rubNetwork(String rub) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.item_widgetflowthree);
        //窗口widget
        ComponentName componentName = new ComponentName(context, AppWidgetProviderThreeManager.class);
        //appWidget管理器
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        views.setTextViewText(R.id.wifi_spy_detect, rub);
        views.setViewVisibility(R.id.tv_widget_three_device, View.VISIBLE);
        views.setViewVisibility(R.id.wifi_spy_detect, View.VISIBLE);
        views.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_equipment));
        if (rub.equals(context.getResources().getString(R.string.widget_no_net)) || rub.equals(context.getResources().getString(R.string.widget_no_wifi))) {
            views.setViewVisibility(R.id.tv_widget_three_device, View.GONE);
        }
        try {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
        } catch (Exception ex) {

        }
    }

    /**
     * EventBus delivers this on the main thread. With a device list, the label and the formatted
     * count are shown; with a null list, the count view is hidden and the no-wifi text goes into
     * the label view.
     */
    public void onEventMainThread(EventScanWifiDeviceUpdate event) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.item_widgetflowthree);
        //窗口widget
        ComponentName componentName = new ComponentName(context, AppWidgetProviderThreeManager.class);
        //appWidget管理器
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (event.devices != null) {
            views.setViewVisibility(R.id.tv_widget_three_device, View.VISIBLE);
            views.setViewVisibility(R.id.wifi_spy_detect, View.VISIBLE);
            views.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_equipment));
            views.setTextViewText(R.id.wifi_spy_detect, context.getResources().getString(R.string.widget_equipment_number, event.devices.size()));
        } else {
            views.setViewVisibility(R.id.wifi_spy_detect, View.GONE);
            views.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_no_wifi));
        }
        try {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
        } catch (Exception ex) {

        }
    }

    /**
     * The first four listed types show the no-wifi text, the last listed type shows the no-net
     * text, and any other type leaves the widget unchanged.
     */
    public void onEvent(EventConnectionTypeChanged event) {
        switch (event.type) {
            case 8193:
            case 8194:
            case 8196:
            case 268435457:
                rubNetwork(context.getResources().getString(R.string.widget_no_wifi));
                break;
            case 268435458:
                rubNetwork(context.getResources().getString(R.string.widget_no_net));
                break;
        }
    }
}
