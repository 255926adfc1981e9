/*
 * Abstract list adapter for devices found on a Wi-Fi network, shared by an online and an offline
 * variant that supply the SSID, a log tag and whether the page is online. Callers load DeviceInfo
 * records with setData or addData, and getView binds each one to a DeviceViewHolder that sets
 * category text, icon, vendor, IP and a known/strange toggle. Tapping a row looks up the stored
 * DeviceBean and opens one shared DeviceInfoDialog whose tag points back at the tapped holder, so
 * the dialog's callbacks update that row. The toggle writes the known flag straight to
 * DeviceDatabase.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.database.DeviceBean;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.dialog.DeviceInfoDialog;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.view.FontIconView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * isOnline is read in each holder's constructor, so a row's colors follow the value it returned
 * when that row was inflated.
 */
public abstract class DeviceAdapter extends BaseAdapter implements DeviceInfoDialog.DeviceInfoListener {
    /**
     * 扫描中的字体颜色
     */
    private final int colorScanning;
    /**
     * 离线页面的字体颜色
     */
    private final int colorOffline;

    /**
     * 结果页设备名显示颜色
     */
    private final int colorText;
    /**
     * 结果页说明文字颜色
     */
    private final int colorTitle;

    /**
     * 存放设备列表的数据
     */
    final List<EventScanWifiDeviceUpdate.DeviceInfo> devices = new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>();
    /**
     * layout加载器
     */
    protected LayoutInflater inflater;
    /**
     * 上下文
     */
    protected Context context;

    /**
     * Created on the first row tap and reused for every later detail. Its tag field carries the
     * DeviceViewHolder whose row was tapped.
     */
    protected DeviceInfoDialog infoDialog;

    /**
     * The four text colors are resolved from resources once here, so each holder only applies
     * ints.
     */
    public DeviceAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = context.getResources();
        this.colorScanning = resources.getColor(R.color.device_scaning);
        this.colorOffline = resources.getColor(R.color.device_offline);
        this.colorTitle = resources.getColor(R.color.result_pc_download_title_color);
        this.colorText = resources.getColor(R.color.result_pc_download_text_color);
    }

    /**
     * 设置设备列表数据
     *
     * @param list
     */
    public void setData(List<EventScanWifiDeviceUpdate.DeviceInfo> list) {
        // Replaces the contents of the single devices list, not the reference. Neither this method
        // nor addData notifies, so the caller must call notifyDataSetChanged afterwards.
        devices.clear();
        addData(list);
    }

    /**
     * 添加设备列表数据
     *
     * @param list
     */
    public void addData(List<EventScanWifiDeviceUpdate.DeviceInfo> list) {
        // A null list adds nothing, so setData(null) leaves the adapter empty.
        if (list != null) {
            devices.addAll(list);
        }
    }

    /**
     * Returns the live backing list, so changes made through it show up in getCount and getView.
     */
    public List<EventScanWifiDeviceUpdate.DeviceInfo> getData() {
        return this.devices;
    }

    /**
     * Applies a stored DeviceBean to the first listed device with the same MAC: the bean's vendor
     * field becomes the remark and its signalLevel becomes knownType. A null bean, an empty MAC or
     * no match leaves the list untouched and triggers no redraw.
     */
    public void synchronData(DeviceBean device) {
        if (device == null || TextUtils.isEmpty(device.mac)) {
            return;
        }

        Iterator<EventScanWifiDeviceUpdate.DeviceInfo> iterator = devices.iterator();
        while (iterator.hasNext()) {
            EventScanWifiDeviceUpdate.DeviceInfo deviceInfo = iterator.next();
            if (device.mac.equals(deviceInfo.mac)) {
                deviceInfo.remark = device.vendor;
                deviceInfo.knownType = device.signalLevel;// 是否已知
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        // A recycled view is reused only if its id is R.id.ll_root. Any other view is replaced by
        // a fresh inflation of item_devices with its own holder.
        if (convertView == null || convertView.getId() != R.id.ll_root) {
            convertView = inflater.inflate(R.layout.item_devices, null);
            holder = new DeviceViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // The holder keeps the bound DeviceInfo, which its click handler and the dialog callbacks
        // later change in place.
        holder.fill(devices.get(position));
        return convertView;
    }

    /**
     * Opens the detail dialog for a stored device. A null device is ignored, and a tap while the
     * dialog is already showing does nothing, so the tag keeps pointing at the first row.
     */
    private void showDeviceDetail(DeviceBean device, DeviceViewHolder holder) {
        if (device != null) {
            // The adapter registers itself as the listener, so the dialog's known and remark
            // changes come back through onDeviceKnownChanged and onDeviceRemarkSet.
            if (infoDialog == null) {
                infoDialog = new DeviceInfoDialog(context);
                infoDialog.setDeviceInfoListener(this);
            }

            if (!infoDialog.isShowing()) {
                infoDialog.setData(device, getSSID());
                // Storing the holder lets the callbacks update that row's DeviceInfo and views
                // without searching the list by MAC.
                infoDialog.tag = holder;
                infoDialog.show();
                FlurryAgent.logEvent(getLogTag() + "--设备详细");
            }
        }
    }

    public void closeInfoDialog() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
    }

    @Override
    public void onDeviceKnownChanged(int isKnown) {
        FlurryAgent.logEvent(getLogTag() + "--" + getKnownActionLog(isKnown));
        // These callbacks come from infoDialog, which exists once it has been shown. The holder in
        // its tag gets the new known type and redraws its button.
        if (infoDialog.tag != null && infoDialog.tag instanceof DeviceViewHolder) {
            ((DeviceViewHolder) infoDialog.tag).setKnownType(isKnown);
        }
    }

    /**
     * Maps the known type to a log label: 0, 1 and 2 each have a fixed label. Any other value
     * gives an empty string, so the event name then ends with the separator.
     */
    public static String getKnownActionLog(int isKnown) {
        String log = "";
        switch (isKnown) {
            case 0:
                log = "变成陌生";
                break;
            case 1:
                log = "变成熟悉";
                break;
            case 2:
                log = "加入黑名單";
                break;
        }
        return log;
    }

    @Override
    public void onDeviceRemarkSet(String newRemark) {
        FlurryAgent.logEvent(getLogTag() + "--修改备注名");
        // Same tag lookup as onDeviceKnownChanged. setRemark stores the remark on the row's
        // DeviceInfo and rewrites its category text.
        if (infoDialog.tag != null && infoDialog.tag instanceof DeviceViewHolder) {
            ((DeviceViewHolder) infoDialog.tag).setRemark(newRemark);
        }
    }

    /**
     * 获取记录日志tag
     *
     * @return
     */
    public abstract String getLogTag();

    /**
     * 获取wifi ssid
     *
     * @return
     */
    public abstract String getSSID();

    /**
     * 是否是在线页面
     *
     * @return
     */
    public abstract boolean isOnline();

    /**
     * Holds one row's views and its bound DeviceInfo, and handles clicks on both the whole row and
     * the known/strange button.
     */
    protected class DeviceViewHolder implements View.OnClickListener {
        /**
         * 单项的layout
         */
        View itemView;
        /**
         * 厂商名
         */
        TextView vendorText;
        /**
         * 设备IP
         */
        TextView ipText;
        /**
         * 设备名
         */
        TextView nameText;
        /**
         * 标识按钮
         */
        TextView addButton;
        /**
         * 设备分类名称
         */
        TextView categoryText;
        /**
         * 设备标识
         */
        ImageView icon;
        /**
         * Null until fill runs. Each update method checks it, so calls made before binding do
         * nothing.
         */
        EventScanWifiDeviceUpdate.DeviceInfo deviceInfo;

        /**
         * 设备图标颜色
         */
        int colorOverride = 0;

        /**
         * The row and the button share this holder as their click listener, and onClick tells them
         * apart by view id.
         */
        public DeviceViewHolder(View convertView) {
            itemView = convertView;
            icon = (ImageView) convertView.findViewById(R.id.deviceimg);
            ipText = (TextView) convertView.findViewById(R.id.ip);
            nameText = (TextView) convertView.findViewById(R.id.name);
            vendorText = (TextView) convertView.findViewById(R.id.vendor);
            addButton = (TextView) convertView.findViewById(R.id.add);
            categoryText = (TextView) convertView.findViewById(R.id.deviceCategory);

            addButton.setOnClickListener(this);
            itemView.setOnClickListener(this);

            // Offline rows use the scanning color for all four texts and set colorOverride to that
            // color's resource id, which fill passes to setDeviceImag in place of the category's
            // icon color. Online rows leave it at 0, which fill treats as no override.
            if (isOnline()) {
                nameText.setTextColor(colorText);
                ipText.setTextColor(colorText);
                categoryText.setTextColor(colorTitle);
                vendorText.setTextColor(colorTitle);
            } else {
                colorOverride = R.color.device_scaning;

                nameText.setTextColor(colorScanning);
                ipText.setTextColor(colorScanning);
                categoryText.setTextColor(colorScanning);
                vendorText.setTextColor(colorScanning);
            }
        }

        /**
         * 设置备注名
         *
         * @param remark
         */
        public void setRemark(String remark) {
            // Same text precedence as fill: a non-empty remark wins, then the device's custom
            // category name, then the default name for its category.
            if (deviceInfo != null) {
                deviceInfo.remark = remark;
                if (TextUtils.isEmpty(remark)) {
                    String customcategoryName = deviceInfo.getCustomCategoryName();
                    if (TextUtils.isEmpty(customcategoryName)) {
                        // getCategoryName falls back to the other-device name for an unknown
                        // category, so this branch sets some text even where fill would leave it
                        // blank.
                        categoryText.setText(getCategoryName(deviceInfo.category));
                    } else {
                        categoryText.setText(customcategoryName);
                    }
                } else {
                    categoryText.setText(deviceInfo.remark);
                }
            }
        }

        /**
         * 设置已知陌生
         *
         * @param isknown
         */
        public void setKnownType(int isknown) {
            // Stores the value in the bound DeviceInfo and redraws the button only; nothing is
            // written to the database here.
            if (deviceInfo != null) {
                deviceInfo.knownType = isknown;
                updateKnown();
            }
        }

        /**
         * 更新已知陌生设备
         */
        public void updateKnown() {
            // Category 1 is the user's own device and never shows the toggle. Otherwise only
            // knownType 1 shows the green known button, and 0, 2 or any other value shows the
            // orange strange one.
            if (deviceInfo != null) {
                //设备是自己，不显示熟悉陌生按钮
                if (deviceInfo.category == 1) {
                    addButton.setVisibility(View.GONE);
                } else {
                    addButton.setVisibility(View.VISIBLE);
                    if (deviceInfo.knownType == 1) {
                        addButton.setBackgroundResource(R.drawable.selector_btn_green);
                        addButton.setText(R.string.device_know);
                    } else {
                        addButton.setBackgroundResource(R.drawable.selector_orange_btn);
                        addButton.setText(R.string.device_strange);
                    }
                }
            }
        }

        /**
         * Binds a device into the row, and a null device hides the row. A category outside 0 to 7
         * gets no attribute, so the category text is blanked and the icon is left as it was.
         */
        public void fill(EventScanWifiDeviceUpdate.DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
            if (this.deviceInfo != null) {
                itemView.setVisibility(View.VISIBLE);
                // attribute holds the category's name string id, icon glyph string id and icon
                // color id, in that order.
                Object[] attribute = getCategoryAttribute(this.deviceInfo.category);
                if (attribute != null) {
                    //名称
                    if (TextUtils.isEmpty(this.deviceInfo.remark)) {
                        String customcategoryName = this.deviceInfo.getCustomCategoryName();
                        if (TextUtils.isEmpty(customcategoryName)) {
                            categoryText.setText(context.getString((Integer) attribute[0]));
                        } else {
                            categoryText.setText(customcategoryName);
                        }
                    } else {
                        categoryText.setText(this.deviceInfo.remark);
                    }
                    //设备图标
                    if (this.deviceInfo.category == 4) {
                        // Windows (category 4) has no glyph in its attribute, so it uses a
                        // drawable, with a separate scanning variant for offline rows.
                        int windowsImg = isOnline() ? R.drawable.windows : R.drawable.windows_scanning;
                        icon.setImageDrawable(context.getResources().getDrawable(windowsImg));
                    } else {
                        // Example: for an offline Android row, colorOverride is
                        // R.color.device_scaning, which is above 0, so the glyph is drawn in that
                        // color instead of the Android icon color.
                        setDeviceImag(context, icon, (Integer) attribute[1], colorOverride > 0 ? colorOverride : (Integer) attribute[2]);
                    }
                } else {
                    categoryText.setText("");
                }
                //厂商
                String vendor = this.deviceInfo.vendor;
                // The vendor is cleaned before display. A name containing one fixed marker is
                // first swapped for a fixed name, and then every entry of
                // Constants.companyKeywords is removed wherever it occurs, including from the
                // swapped-in name.
                if (vendor != null) {
                    if (vendor.contains("Yulong")) {
                        vendor = "Coolpad";
                    }
                    for (String keyword : Constants.companyKeywords) {
                        if (vendor.contains(keyword)) {
                            vendor = vendor.replace(keyword, "");
                        }
                    }
                }

                // A non-null vendor is trimmed and wrapped in parentheses; for example, "Foo Ltd"
                // with the keyword "Ltd" gives "(Foo)". A null vendor clears the text.
                if (vendor != null) {
                    vendor = vendor.trim();
                    vendorText.setText("(" + vendor + ")");
                } else {
                    vendorText.setText("");
                }
                //IP
                ipText.setText(this.deviceInfo.ip);
                //设备类型是我的设备，不允许点击
                if (this.deviceInfo.category == 1) {
                    itemView.setEnabled(false);
                    nameText.setText("");
                } else {
                    itemView.setEnabled(true);
                    nameText.setText(this.deviceInfo.getDisplayName());
                }

                // Called last, so the toggle reflects this device's category and knownType even
                // when the row is recycled.
                updateKnown();
            } else {
                itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_root:
                    if (deviceInfo != null) {
                        // Uses the stored record for this MAC on the current SSID; with no record
                        // the click does nothing. The scan's lastScanTime is copied onto it before
                        // display.
                        DeviceBean device = DeviceDatabase.getInstance(context).queryDeviceBean(deviceInfo.mac, getSSID());
                        if (device != null) {
                            device.lastSeenTime = deviceInfo.lastScanTime;
                            showDeviceDetail(device, this);
                        }
                    }
                    break;
                // The toggle switches between known (1) and strange (0) in DeviceDatabase, and any
                // value other than 1, including 2, becomes 1. The in-memory knownType and the
                // button change only when the database call reports success, so a failed write
                // leaves the row as it was.
                case R.id.add:
                    if (deviceInfo != null && deviceInfo.category != 1) {
                        if (deviceInfo.knownType == 1) {
                            if (DeviceDatabase.getInstance(context).setDeviceKnow(deviceInfo.mac, 0)) {
                                deviceInfo.knownType = 0;//标记设备为未知
                                updateKnown();
                            }
                        } else {
                            if (DeviceDatabase.getInstance(context).setDeviceKnow(deviceInfo.mac, 1)) {
                                deviceInfo.knownType = 1;//标记设备为已知
                                updateKnown();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 设置设备的图片
     *
     * @param icon
     * @param category
     */
    public static void setDeviceImag(Context context, ImageView icon, int category, int colorid) {
        // Renders the text of the string resource passed as category through
        // FontIconView.toBitmap, using a fixed font name, the device icon size and the color
        // resolved from colorid, and shows the result in icon. colorid is a resource id, not a
        // color value.
        int iconsize = (int) context.getResources().getDimension(R.dimen.device_icon_size);
        Bitmap bitmap = FontIconView.toBitmap(context, "squatters", context.getString(category), iconsize, context.getResources().getColor(colorid));
        icon.setImageBitmap(bitmap);
    }

    /**
     * 设置分类属性
     *
     * @param category
     * @return
     */
    public final static Object[] getCategoryAttribute(int category) {
        // Returns null for any category outside 0 to 7. Category 4 carries 0 for both icon
        // entries, so those must not reach setDeviceImag; fill draws a drawable for it instead.
        Object[] attribute = null;
        //名称  图标编码  图标颜色
        switch (category) {
            case 0:
                attribute = new Object[]{R.string.device_other, R.string.icon_squatters_other, R.color.devides_icon_other_color};
                break;
            case 1:
                attribute = new Object[]{R.string.device_me, R.string.icon_squatters_my_device, R.color.devides_icon_my_color};
                break;
            case 2:
                attribute = new Object[]{R.string.device_macbook, R.string.icon_squatters_apple, R.color.devides_icon_apple_color};
                break;
            case 3:
                attribute = new Object[]{R.string.device_iphone, R.string.icon_squatters_apple, R.color.devides_icon_apple_color};
                break;
            case 4:
                attribute = new Object[]{R.string.device_windows, 0, 0};
                break;
            case 5:
                attribute = new Object[]{R.string.device_android, R.string.icon_squatters_android_machine, R.color.devides_icon_android_color};
                break;
            case 6:
                attribute = new Object[]{R.string.device_route, R.string.icon_squatters_route, R.color.devides_icon_route_color};
                break;
            case 7:
                attribute = new Object[]{R.string.device_gateway, R.string.icon_squatters_gateway, R.color.devides_icon_gateway_color};
                break;
        }
        return attribute;
    }

    /**
     * 获取设备分类名称
     *
     * @param category
     */
    public final static int getCategoryName(int category) {
        // Gives the same names as the first entry of getCategoryAttribute, but an unknown category
        // falls back to the other-device name instead of null.
        int title = R.string.device_other;
        switch (category) {
            case 0:
                title = R.string.device_other;
                break;
            case 1:
                title = R.string.device_me;
                break;
            case 2:
                title = R.string.device_macbook;
                break;
            case 3:
                title = R.string.device_iphone;
                break;
            case 4:
                title = R.string.device_windows;
                break;
            case 5:
                title = R.string.device_android;
                break;
            case 6:
                title = R.string.device_route;
                break;
            case 7:
                title = R.string.device_gateway;
                break;
        }
        return title;
    }

}
