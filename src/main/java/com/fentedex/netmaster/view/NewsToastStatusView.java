/*
 * Builds a three-entry status strip and keeps its texts current. The constructors lay out the
 * entries and keep the text views and the connection icon in fields. initData() then fills the
 * device count from the last scan event, the data total from a background read, and the connection
 * entry. After that, the receiver registered in onCreate() refreshes only the connection entry.
 * Clicks on any entry come back to this view's onClick(), which uses the tag set at creation to
 * choose the page and then tells the optional listener; until initData() runs, the texts stay
 * empty.
 */
package com.fentedex.netmaster.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.manager.TrafficManager;
import com.fentedex.netmaster.manager.WifiAdmin;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;

import de.greenrobot.event.EventBus;

/**
 * Status row of the news toast with three entries: today's mobile data (type 1), the current
 * connection (type 2) and the devices on the Wi-Fi (type 3). Tapping an entry opens its page and
 * reports the type to the listener. The host calls onCreate() and onDestory() around its own life
 * so the connection entry follows network changes.
 */
public class NewsToastStatusView extends LinearLayout implements View.OnClickListener {

    public interface OnStatusClickListener {
        public void onStatusClick(int type);
    }

    /**
     * These values are stored as each entry's tag and are passed to OnStatusClickListener, so
     * callers see 1, 2 or 3.
     */
    private static final int TYPE_DATA = 1;
    private static final int TYPE_NETWORK = 2;
    private static final int TYPE_DEVICES = 3;

    private FontIconView networkIcon;
    private TextView dataText;
    private TextView networkText;
    private TextView devicesText;
    private OnStatusClickListener statusClickListener;
    private BroadcastReceiver connectReceiver;

    public NewsToastStatusView(Context context) {
        super(context);
        initViews(context);
    }

    public NewsToastStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NewsToastStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Every constructor ends here, so networkIcon and the three text views are set before any
     * public method can run; the entries appear left to right in call order.
     */
    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        dataText = addItem(context, TYPE_DATA, R.string.icon_tool_bar_data);
        networkText = addItem(context, TYPE_NETWORK, R.string.icon_wifi_notconn);
        devicesText = addItem(context, TYPE_DEVICES, R.string.icon_rubnet);
    }

    /**
     * Adds one entry of equal width: a font icon followed by its text. Returns the text view.
     */
    private TextView addItem(Context context, int type, int iconRes) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(HORIZONTAL);
        item.setGravity(Gravity.CENTER);
        // The tag is the only link from a clicked entry back to its type; onClick() unboxes it as
        // an Integer.
        item.setTag(type);
        item.setOnClickListener(this);

        FontIconView icon = new FontIconView(context);
        icon.setText(iconRes);
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        item.addView(icon);
        // Only the connection entry's icon changes later, so only that one is kept.
        if (type == TYPE_NETWORK) {
            networkIcon = icon;
        }

        TextView text = new CustomTextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setSingleLine(true);
        text.setPadding(getResources().getDimensionPixelSize(R.dimen.dp4), 0, 0, 0);
        item.addView(text);

        // Zero width with weight 1 gives each of the three entries a third of the row, whatever
        // the length of its text.
        addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return text;
    }

    public void setToastStatusViewListner(OnStatusClickListener listener) {
        this.statusClickListener = listener;
    }

    public void onCreate() {
        // The null check makes repeated onCreate() calls register only one receiver; onDestory()
        // clears the field so a later onCreate() can register again.
        if (connectReceiver == null) {
            connectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast is delivered on the main thread, so the views can be updated
                    // directly here.
                    checkConnectStatus();
                }
            };
            getContext().registerReceiver(connectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void onDestory() {
        // Guarding on the field avoids unregistering a receiver that was never registered, which
        // the platform rejects with an exception.
        if (connectReceiver != null) {
            getContext().unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }

    /**
     * Fills the data and device entries. Today's data is read from the traffic database off the
     * main thread.
     */
    public void initData() {
        int deviceCount = 0;
        // getStickyEvent returns the most recently posted event of that class, so the count
        // reflects the last Wi-Fi scan; with no scan yet, or no device list, it shows 0.
        EventScanWifiDeviceUpdate lastScan = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
        if (lastScan != null && lastScan.devices != null) {
            deviceCount = lastScan.devices.size();
        }
        devicesText.setText(String.format(getContext().getString(R.string.tools_bar_device_data), deviceCount));

        final Context appContext = getContext().getApplicationContext();
        // Only the traffic total is read on the new thread; the result is handed back through
        // post() so that setText runs on the main thread.
        new Thread() {
            @Override
            public void run() {
                final long todayValue = TrafficManager.getInstance(appContext).getTodayValue();
                dataText.post(new Runnable() {
                    @Override
                    public void run() {
                        dataText.setText(FileSizeUtils.formatFileSize(appContext, todayValue));
                    }
                });
            }
        }.start();
        // The connection entry is filled right away instead of waiting for a connectivity
        // broadcast.
        checkConnectStatus();
    }

    /**
     * Shows the Wi-Fi name, the mobile network, or that there is no connection.
     */
    public void checkConnectStatus() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // WifiAdmin.getType turns the active network info into an int that is compared with two
        // fixed values below; every other result falls through to the mobile entry.
        int type = WifiAdmin.getType(cm.getActiveNetworkInfo());
        if (type == 4096) {
            networkIcon.setText(R.string.icon_wifi_conn);
            networkText.setText(NetworkUtils.getWifiSsid(getContext()));
        } else if (type == 268435458) {
            networkIcon.setText(R.string.icon_wifi_notconn);
            networkText.setText(R.string.not_connect);
        } else {
            networkIcon.setText(R.string.icon_sign);
            networkText.setText(R.string.network_3g2);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag was stored as an int in addItem(), so it unboxes here as an Integer.
        int type = (Integer) v.getTag();
        switch (type) {
            case TYPE_DATA:
                ActivityLauncher.toDataUsageReport(getContext());
                break;
            case TYPE_NETWORK:
                ActivityLauncher.toNetworkSpeed(getContext());
                break;
            case TYPE_DEVICES:
                ActivityLauncher.toDevices(getContext());
                break;
            default:
                break;
        }
        // The listener runs after the page has been launched, and it receives the type even when
        // no case matched.
        if (statusClickListener != null) {
            statusClickListener.onStatusClick(type);
        }
    }
}
