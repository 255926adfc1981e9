/*
 * Builds and drives the optional function card shown on the lock screen. refreshFunctionModule
 * asks ScreenLockFunctionManager which of six functions (0 to 5) to show. It inflates the matching
 * view through getScreenLockFuntionView into the container found by initFunctionModule and reports
 * the code through FunctionViewCallback. For functions 2, 3 and 5 it also configures and starts
 * NetworkSpeedService, whose results come back through updataNetworkSpeed, updateCpu and
 * updateWifiSignals; these write into view fields captured when the card was inflated. The static
 * screenLockFunction is the shared state that every update method and the service start and stop
 * logic check, so updates for a card that is no longer shown are dropped.
 */
package com.fentedex.netmaster.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.adapter.AppIconAdapter;
import com.fentedex.netmaster.adapter.ScreenLockFunctionAdapter;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.service.NetworkSpeedService;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.view.ColorChangeTextView;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.ProcessInfoCircleProgressBar;
import com.fentedex.netmaster.view.WifiView;

import java.util.HashMap;
import java.util.List;

public class ScreenLockViewManager {

    private static ScreenLockViewManager sInstance;
    /**
     * Code of the function card now shown, as mapped in getScreenLockFuntionView: 0 network boost,
     * 1 data usage, 2 network speed, 3 CPU plus network speed, 4 firewall, 5 Wi-Fi signal. It is
     * static, so it is shared by the class rather than one instance, and each update method reads
     * it to ignore data meant for another card.
     */
    private static int screenLockFunction = 0;
    private Context context;
    private boolean enabled = true;
    private Handler handler = new Handler();


    private ScreenLockViewManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the single instance; the context passed on the first call is the one stored, and
     * context arguments on later calls are ignored.
     */
    public static ScreenLockViewManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ScreenLockViewManager.class) {
                sInstance = new ScreenLockViewManager(context);
            }
        }
        return sInstance;
    }

    // network speed and real time cpu
    private TextView networkSpeedNum;
    private TextView networkSpeedCompany;
    private TextView networkUploadSpeedNum;
    private TextView networkUploadSpeedCompany;
    private TextView networkName;
    private ColorChangeTextView cpuText;
    private ProcessInfoCircleProgressBar cpuProgressBar;

    private int refreshMode = 1;
    /**
     * Unit argument handed to FileSizeUtils.formatFileSize when speeds are formatted in
     * setSpeedText.
     */
    private String sizeUnit = "0";
    private FontIconView stateIcon;
    private TextView stateText;
    private Button actionButton;
    private FrameLayout functionLayout;

    /**
     * CPU value the last finished animation ended on; updateCpu animates from it to the new value
     * and stores the new value only when the animation ends.
     */
    private int lastCpuValue;

    private WifiView wifiView;
    private TextView wifiSignalsText;
    private GridView firewallGridView;
    /**
     * Root of the lock screen layout, which the caller must set before initFunctionModule so the
     * function container can be found inside it.
     */
    public View rootView;

    /**
     * Receives load, click and hide notifications from the cards; may be null, and every use
     * checks for that.
     */
    private FunctionViewCallback viewActionCallback;

    /**
     * Restarts the speed service for the current card when the screen comes back;
     * startSpeedService returns early for functions 0, 1 and 4.
     */
    public void onResume() {
        startSpeedService();
    }

    /**
     * Stops the service only if the current card is one that uses it (2, 3 or 5).
     */
    public void onStop() {
        stopSpeedService(screenLockFunction);
    }

    /**
     * loadedFunction receives the function code after a card is added, clickAtion the action code
     * of a tapped card (0, 1, 2, 4, 5, or 31 and 32 for the two halves of card 3), and
     * hideFunctionView is requested when the Wi-Fi card sees a connection type other than the one
     * it handles.
     */
    public interface FunctionViewCallback {
        void loadedFunction(int type);

        void clickAtion(int actionType);

        void hideFunctionView();
    }

    public void addFunctionViewActionCallBack(FunctionViewCallback functionViewCallBack) {
        this.viewActionCallback = functionViewCallBack;
    }

    /**
     * Must run after rootView is set and before refreshFunctionModule, which adds cards to the
     * functionLayout found here.
     */
    public void initFunctionModule() {
        if (rootView != null) {
            functionLayout = (FrameLayout) rootView.findViewById(R.id.layout_function);
        }
    }

    public void refreshFunctionModule() {
        // Kept so the service started for the card being replaced can be stopped; stopSpeedService
        // looks at this old code, not the new one.
        int previousFunction = screenLockFunction;
        screenLockFunction = ScreenLockFunctionManager.getInstance(context)
                .getScreenLockFunction();
        View functionView = getScreenLockFuntionView(screenLockFunction);
        // A null view means an unknown code or a card with no data (empty boost, data usage or
        // firewall list); then nothing is added, the service is left as it is and the callback is
        // not told.
        if (functionView != null) {
            functionLayout.addView(functionView);
            functionLayout.setVisibility(View.VISIBLE);
            // These cards show live data: the network name is seeded from the sticky connection
            // event so it appears before any new event arrives, then the service is started to
            // feed updates.
            if (screenLockFunction == 2 || screenLockFunction == 3 || screenLockFunction == 5) {
                EventConnectionTypeChanged eventConnectionTypeChanged =
                        EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
                if (eventConnectionTypeChanged != null) {
                    String str = NetworkUtils.setNetworkState(ApplicationEx.getInstance()
                            .getApplicationContext(), eventConnectionTypeChanged.type, eventConnectionTypeChanged.typeName);
                    updateNetworkState(str);
                }
                startSpeedService();
            } else {
                // Moving from card 3 to card 4 stops the service because previousFunction is 3;
                // moving from card 0 to card 1 does nothing.
                stopSpeedService(previousFunction);
            }
            if (viewActionCallback != null) {
                viewActionCallback.loadedFunction(screenLockFunction);
            }

        }
    }

    /**
     * Maps a function code to its card builder; returns null without a context, for codes outside
     * 0 to 5, or when a builder finds no data.
     */
    public View getScreenLockFuntionView(int function) {
        if (context != null) {
            switch (function) {
                case 0: {
                    return getNetworkBoostView();
                }
                case 1: {
                    return getDataUsageView();
                }
                case 2: {
                    return getNetworkSpeedView();
                }
                case 3: {
                    return getCpuAndNetworkSpeedView();
                }
                case 4: {
                    return getFirewallView();
                }
                case 5: {
                    return getWifiSignalsView();
                }
                default:
                    break;
            }

        }
        return null;
    }

    /**
     * Lists the apps returned by getNetworkBoostData and returns null when there are none, so
     * refreshFunctionModule shows no card.
     */
    private View getNetworkBoostView() {
        if (context != null) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_screen_lock_function_view, null, false);
            ListView listView = (ListView) view.findViewById(R.id.list_view);
            List<AppTrafficBean> beans = ScreenLockFunctionManager.getInstance(context).getNetworkBoostData(context);
            if (beans == null || beans.size() <= 0) {
                return null;
            }
            TextView textView = (TextView) view.findViewById(R.id.tv_title_des);
            // Title is HTML built from the string resource formatted with the app count, so three
            // beans put 3 into the text.
            textView.setText(Html.fromHtml(context.getString(R.string.screen_lock_network_boost_des, beans.size())));
            ListAdapter adapter = new ScreenLockFunctionAdapter(context, beans);
            listView.setAdapter(adapter);
            Button button = (Button) view.findViewById(R.id.btn_action);

            // Maps each app name to its traffic value for the boost screen; when two beans share a
            // name, the later bean's traffic wins.
            final HashMap trafficMap = new HashMap<>();
            for (int i = 0; i < beans.size(); i++) {
                AppTrafficBean bean = beans.get(i);
                trafficMap.put(bean.name, bean.traffic);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context == null) {
                        return;
                    }
                    Intent intent = ActivityLauncher.getSpeedBoostIntent(context, trafficMap, true);
                    intent.putExtra("smart_lock_funtion_type_name", "screen_lock_network_boost");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("get_all", true);
                    context.startActivity(intent);
                    if (viewActionCallback != null) {
                        // Only when a callback is registered, the card stops taking clicks so a
                        // second tap cannot open the boost screen again.
                        view.setClickable(false);
                        viewActionCallback.clickAtion(0);
                    }
                }
            });
            return view;
        }
        return null;
    }

    /**
     * Reuses the boost layout with a new title and description and hides its font_view and
     * view_stance children; returns null when getDataUsage has no entries.
     */
    private View getDataUsageView() {
        if (context != null) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_screen_lock_function_view, null, false);
            ListView listView = (ListView) view.findViewById(R.id.list_view);
            // The button text is set before the data check, so it is discarded along with the view
            // when the list is empty.
            Button button = (Button) view.findViewById(R.id.btn_action);
            button.setText(context.getString(R.string.data_usage_report_more));
            List<AppTrafficBean> beans = ScreenLockFunctionManager.getInstance(context).getDataUsage(context);
            if (beans == null || beans.size() <= 0) {
                return null;
            }
            ListAdapter adapter = new ScreenLockFunctionAdapter(context, beans);
            listView.setAdapter(adapter);

            TextView textView = (TextView) view.findViewById(R.id.tv_title);
            textView.setText(R.string.main_text_data_usage);
            view.findViewById(R.id.font_view).setVisibility(View.GONE);
            view.findViewById(R.id.view_stance).setVisibility(View.GONE);
            textView = (TextView) view.findViewById(R.id.tv_title_des);
            textView.setText(R.string.screen_lock_data_usage_des);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityLauncher.getDataUsageIntent(context, false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("enter_screen_lock", true);
                    intent.putExtra("smart_lock_funtion_type_name", "screen_lock_data_usage");
                    context.startActivity(intent);
                    if (viewActionCallback != null) {
                        viewActionCallback.clickAtion(1);
                    }
                }
            });
            return view;
        } else {
            return null;
        }
    }

    /**
     * Stores the speed and protect-state views in fields so updataNetworkSpeed, updateNetworkState
     * and updateProtectState can write to them later. The CPU card assigns the same speed fields,
     * so updates go to whichever of the two cards was inflated last.
     */
    private View getNetworkSpeedView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_screen_lock_function_network_speed_protect, null, false);
        networkSpeedNum = (TextView) view.findViewById(R.id.network_speed_num);
        networkSpeedCompany = (TextView) view.findViewById(R.id.network_speed_company);
        networkUploadSpeedNum = (TextView) view.findViewById(R.id.network_upload_speed_num);
        networkUploadSpeedCompany = (TextView) view.findViewById(R.id.network_upload_speed_company);
        networkName = (TextView) view.findViewById(R.id.network_name);
        stateIcon = (FontIconView) view.findViewById(R.id.icon_state);
        stateText = (TextView) view.findViewById(R.id.state_text);
        actionButton = (Button) view.findViewById(R.id.btn_action);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityLauncher.getNetworkSpeedIntent(context, false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("enter_screen_lock", true);
                intent.putExtra("smart_lock_funtion_type_name", "screen_lock_network_speed_protection_name");
                context.startActivity(intent);
                if (viewActionCallback != null) {
                    viewActionCallback.clickAtion(2);
                }
            }
        });
        // Seeds the state row from the current protect setting as soon as the card is built.
        updateProtectState(SmartLockUtils.isNetworkProtectEnabled(context));
        return view;
    }

    /**
     * Ignored unless card 2 or 3 is shown and all four speed views exist.
     */
    public void updataNetworkSpeed(long downloadBytes, long uploadBytes) {
        if (screenLockFunction == 2 || screenLockFunction == 3) {
            if (networkSpeedNum == null || networkSpeedCompany == null || networkUploadSpeedNum == null
                    || networkUploadSpeedCompany == null) {
                return;
            }
            setSpeedText(downloadBytes, networkSpeedNum, networkSpeedCompany);
            setSpeedText(uploadBytes, networkUploadSpeedNum, networkUploadSpeedCompany);
        }
    }

    /**
     * Splits the formatted size into number and unit and appends /s to the unit. Up to 900 bytes
     * the unit is taken as the last character, above that as the last two, so a string like 512B
     * gives 512 and B/s while one like 1.5KB gives 1.5 and KB/s. Zero or negative byte counts show
     * 0 and B/s without calling the formatter.
     */
    private void setSpeedText(long bytes, TextView tvNum, TextView tvCompany) {
        if (bytes <= 0) {
            tvNum.setText(String.valueOf("0"));
            tvCompany.setText("B/s");
        } else if (bytes <= 900) {
            String sizeCount = FileSizeUtils.formatFileSize(context, bytes, true, sizeUnit);
            tvNum.setText(sizeCount.substring(0, sizeCount.length() - 1));
            tvCompany.setText(sizeCount.substring(sizeCount.length() - 1, sizeCount.length()) + "/s");
        } else {
            String sizeCount = FileSizeUtils.formatFileSize(context, bytes, true, sizeUnit);
            tvNum.setText(sizeCount.substring(0, sizeCount.length() - 2));
            tvCompany.setText(sizeCount.substring(sizeCount.length() - 2, sizeCount.length()) + "/s");
        }
    }

    /**
     * Writes only when a speed card has set networkName; otherwise the call has no effect.
     */
    public void updateNetworkState(String str) {
        if (networkName != null) {
            networkName.setText(str);
        }
    }

    /**
     * Ignored unless card 3 is shown and its CPU views exist; animates the text and ring from
     * lastCpuValue to cpuValue over three seconds.
     */
    public void updateCpu(final int cpuValue) {
        if (screenLockFunction != 3) {
            return;
        }
        if (cpuText == null || cpuProgressBar == null) {
            return;
        }
        // The animator is used only for its per-frame evaluator callback; the animated object
        // value itself is never read.
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(3000);
        animator.setObjectValues("");
        animator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // Linear step from the previous value: going from 20 to 60, fraction 0.5 gives 40,
                // shown as the integer 40 and as progress 40.
                float number = lastCpuValue + (cpuValue - lastCpuValue) * fraction;
                cpuText.setNumberText((int) number);
                cpuProgressBar.setProgess(number);
                return null;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Stored only at the end, so an update arriving mid-animation starts its own
                // animation from the older stored value.
                lastCpuValue = cpuValue;
            }
        });
        animator.start();
    }

    /**
     * Green icon for protecting and yellow icon and text for not protected; skipped until the
     * network speed card has created stateText and actionButton.
     */
    private void updateProtectState(boolean enabled) {
        if (context != null && stateText != null && actionButton != null) {
            if (enabled) {
                stateText.setText(R.string.tools_bar_protecting);
                actionButton.setText(R.string.data_usage_report_detail);
                stateIcon.setTextColor(context.getResources().getColor(R.color.color_green));
                stateText.setTextColor(context.getResources().getColor(R.color.color_screen_lcock_function_text_des));
            } else {
                stateText.setText(R.string.tools_bar_notprotected);
                actionButton.setText(R.string.open_protect);
                stateIcon.setTextColor(context.getResources().getColor(R.color.color_yellow));
                stateText.setTextColor(context.getResources().getColor(R.color.color_yellow));
            }
        }

    }

    /**
     * Intent used to start and stop NetworkSpeedService; either method may create it.
     */
    private Intent speedServiceIntent;

    /**
     * Stops the service only for a function that uses it (2, 3 or 5) and only if it is running,
     * checked by its class name string.
     */
    private void stopSpeedService(int function) {
        switch (function) {
            case 2:
            case 3:
            case 5: {
                if (context != null && SmartLockUtils.isServiceRuning(context, "com.fentedex.netmaster.service.NetworkSpeedService")) {
                    if (speedServiceIntent == null) {
                        speedServiceIntent = new Intent(context, NetworkSpeedService.class);
                    }
                    if (speedServiceIntent != null) {
                        context.stopService(speedServiceIntent);
                    }
                }
                break;
            }
            case 0:
            case 1:
            case 4:
            default: {

                break;
            }
        }


    }

    /**
     * Sets the service's static refresh flags for the current card: CPU and speed for 3, speed
     * only for 2, Wi-Fi signal only for 5; every other code returns before any start. If the
     * service is already running, only the flags change and it is not started again.
     */
    private void startSpeedService() {
        switch (screenLockFunction) {
            case 3: {
                NetworkSpeedService.setIsRefreshCPU(true);
                NetworkSpeedService.setIsRefreshNetworkSpeed(true);
                NetworkSpeedService.setIsRefreshWifiSignals(false);
                break;
            }
            case 2: {
                NetworkSpeedService.setIsRefreshCPU(false);
                NetworkSpeedService.setIsRefreshNetworkSpeed(true);
                NetworkSpeedService.setIsRefreshWifiSignals(false);
                break;
            }
            case 5: {
                NetworkSpeedService.setIsRefreshCPU(false);
                NetworkSpeedService.setIsRefreshNetworkSpeed(false);
                NetworkSpeedService.setIsRefreshWifiSignals(true);
                break;
            }
            case 0:
            case 1:
            case 4:
            default: {
                return;
            }
        }
        if (context != null && !SmartLockUtils.isServiceRuning(context, "com.fentedex.netmaster.service.NetworkSpeedService")) {
            speedServiceIntent = new Intent(context, NetworkSpeedService.class);
            context.startService(speedServiceIntent);
        }
    }

    /**
     * Captures CPU and speed views into the shared fields and wires two separate tap areas, one
     * opening process info and one opening network speed.
     */
    private View getCpuAndNetworkSpeedView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_screen_lock_function_cpu_and_network_speed, null, false);
        if (view != null) {
            cpuProgressBar = (ProcessInfoCircleProgressBar) view.findViewById(R.id.cpu_progress_bar);
            cpuText = (ColorChangeTextView) view.findViewById(R.id.cpu_text);
            networkSpeedNum = (TextView) view.findViewById(R.id.network_speed_num);
            networkSpeedCompany = (TextView) view.findViewById(R.id.network_speed_company);
            networkUploadSpeedNum = (TextView) view.findViewById(R.id.network_upload_speed_num);
            networkUploadSpeedCompany = (TextView) view.findViewById(R.id.network_upload_speed_company);
            networkName = (TextView) view.findViewById(R.id.network_name);
            view.findViewById(R.id.layout_cpu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityLauncher.getProcessInfoIntent(context, false);
                    intent.putExtra("enter_screen_lock", true);
                    intent.putExtra("smart_lock_funtion_type_name", "screen_lock_function_cpu_and_network_speed_name");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (viewActionCallback != null) {
                        // 31 and 32 tell the callback which half of the combined card was tapped.
                        viewActionCallback.clickAtion(31);
                    }
                }
            });

            view.findViewById(R.id.layout_network_speed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityLauncher.getNetworkSpeedIntent(context, false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("enter_screen_lock", true);
                    intent.putExtra("smart_lock_funtion_type_name", "screen_lock_function_cpu_and_network_speed_name");
                    context.startActivity(intent);
                    if (viewActionCallback != null) {
                        viewActionCallback.clickAtion(32);
                    }
                }
            });


            // Resets the display to zero; lastCpuValue is not touched here, so the first updateCpu
            // animation starts from the last value stored.
            cpuText.setNumberText(0);
            cpuProgressBar.setProgess(0.0F);
        }
        return view;
    }

    /**
     * Returns null when getFirewallData has no entries; otherwise shows the apps' icons in a grid
     * under an HTML title formatted with their count.
     */
    private View getFirewallView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_screen_lock_function_firewall, null, false);
        firewallGridView = (GridView) view.findViewById(R.id.grid_view);
        List<NetControlInfo> infos = ScreenLockFunctionManager.getInstance(context).getFirewallData(context);
        if (infos == null || infos.size() <= 0) {
            return null;
        }
        TextView title = (TextView) view.findViewById(R.id.screen_lock_firewall_title);
        title.setText(Html.fromHtml(context.getString(R.string.screen_lock_firewall_title, infos.size())));
        AppIconAdapter iconAdapter = new AppIconAdapter(context, infos);
        firewallGridView.setAdapter(iconAdapter);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityLauncher.getFirewallIntent(context, 0, false, false);
                intent.putExtra("enter_screen_lock", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("smart_lock_funtion_type_name", "screen_lock_function_firewall_name");
                context.startActivity(intent);
                if (viewActionCallback != null) {
                    viewActionCallback.clickAtion(4);
                }
            }
        });
        return view;
    }

    /**
     * Sets the Wi-Fi drawing colors and binds the views that updateWifiSignals later fills.
     */
    private View getWifiSignalsView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_screen_lock_function_wifi_signals, null, false);
        wifiView = (WifiView) view.findViewById(R.id.wifiView);
        wifiSignalsText = (TextView) view.findViewById(R.id.tv_wifi_signals);
        wifiView.setFillColor(context.getResources().getColor(R.color.screen_lock_wifi_signal));
        wifiView.setBackColor(context.getResources().getColor(R.color.screen_lock_wifi_signal_bg));
        wifiView.setNUMBER(4);
        // Starts at state 0 until updateWifiSignals reports a level.
        wifiView.setState(0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ActivityLauncher.getCheckAllIntent(context, 0, 3, false, null, false);
                intent.putExtra("enter_screen_lock", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("smart_lock_funtion_type_name", "screen_lock_function_wifi_signals_name");
                context.startActivity(intent);
                if (viewActionCallback != null) {
                    viewActionCallback.clickAtion(5);
                }
            }
        });
        return view;
    }

    /**
     * level fills the text, while rssi is mapped by WifiManager.calculateSignalLevel into one of
     * five levels, 0 to 4, for the icon; ignored unless card 5 is shown and its views exist.
     */
    public void updateWifiSignals(int level, int rssi) {
        if (screenLockFunction == 5) {
            if (wifiSignalsText != null && wifiView != null) {
                EventConnectionTypeChanged eventConnectionTypeChanged =
                        EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
                // Without a sticky connection event nothing changes.
                if (eventConnectionTypeChanged == null) {
                    return;
                }
                // Only a connection type of 4096 updates the card; any other type asks the
                // callback to hide it.
                if (eventConnectionTypeChanged.type == 4096) {
                    wifiSignalsText.setText(context.getString(R.string.wifi_signals,
                            level));
                    wifiView.setState(WifiManager.calculateSignalLevel(rssi, 5));
                } else {
                    if (viewActionCallback != null) {
                        viewActionCallback.hideFunctionView();
                    }
                }
            }
        }
    }
}
