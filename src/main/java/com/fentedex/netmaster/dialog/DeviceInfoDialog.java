/*
 * Shows a device's details in a fixed-width dialog. setData fills an in-memory list of typed rows
 * and sets the icon, remark field and known badge, and the inner adapter renders each row by
 * mapping its type number to a title. The known badge toggles the device's known flag through
 * DeviceDatabase, and dismissing the dialog saves an edited remark. Both actions update the
 * DeviceBean in memory only after the database reports success, and then notify the optional
 * DeviceInfoListener. setData must be called before show, because show does nothing while no
 * device is set.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.adapter.OnlineDeviceAdapter;
import com.fentedex.netmaster.database.DeviceBean;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Callbacks fire only after the matching database write succeeds. onDeviceKnownChanged
     * receives the new flag value, 1 or 0, and onDeviceRemarkSet receives the saved remark text.
     */
    public interface DeviceInfoListener {
        void onDeviceKnownChanged(int deviceType);

        void onDeviceRemarkSet(String name);
    }

    public Object tag;
    private Button closeButton;
    private ListView infoListView;
    private InfoAdapter infoAdapter;
    private ImageView deviceIconView;
    private EditText remarkEditText;
    private TextView knownView;
    private DeviceBean device;

    /**
     * setData rebuilds these rows and InfoAdapter reads them by position; each entry's type
     * decides its title and how its value is cast.
     */
    private final List<InfoItem> items = new ArrayList<>();
    private DeviceInfoListener listener;

    Context context;

    public DeviceInfoDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        Resources resources = context.getResources();
        // The width is the smaller of the dp339 dimension and the screen width minus the dp16
        // dimension, so on narrow screens the dialog still leaves a margin.
        int realWidth = resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelOffset(R.dimen.dp16);
        int maxWidth = resources.getDimensionPixelOffset(R.dimen.dp339);
        int w = maxWidth <= realWidth ? maxWidth : realWidth;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_device_info, null), params);
        this.context = context;
        // Views are bound before listeners are attached, since setClickListeners uses closeButton,
        // knownView and remarkEditText.
        bindViews();
        setClickListeners();
    }

    public void setDeviceInfoListener(DeviceInfoListener listener) {
        this.listener = listener;
    }

    private void bindViews() {
        deviceIconView = (ImageView) findViewById(R.id.wifi_icon_view);
        remarkEditText = (EditText) findViewById(R.id.et_remark);
        knownView = (TextView) findViewById(R.id.tv_known);
        closeButton = (Button) findViewById(R.id.btn_close);
        infoListView = (ListView) findViewById(R.id.lv_infos);
        infoAdapter = new InfoAdapter();
        infoListView.setAdapter(infoAdapter);
        // Starting focus on the known badge keeps the remark field from holding focus when the
        // layout first appears.
        knownView.requestFocus();
    }

    private void setClickListeners() {
        closeButton.setOnClickListener(this);
        knownView.setOnClickListener(this);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (device != null) {
                    String remark = remarkEditText.getText().toString();
                    // setData seeds the field with device.vendor, so an unchanged remark skips the
                    // database write; vendor is overwritten only if setDeviceRemark returns true.
                    if (!remark.equals(device.vendor)) {
                        boolean succeed = DeviceDatabase.getInstance(getContext()).setDeviceRemark(device.mac,
                                remark);
                        if (succeed) {
                            device.vendor = remark;
                            if (listener != null) {
                                listener.onDeviceRemarkSet(remark);
                            }
                        }
                    }
                }
            }
        });
    }

    public DeviceBean getData() {
        return device;
    }

    public void setData(DeviceBean device, String ssid) {
        this.device = device;
        // Rows from a previous device are dropped first. With a null device the list stays empty
        // and the views keep their earlier content.
        items.clear();
        if (this.device != null) {
            remarkEditText.setText(this.device.vendor);
            updateKnownState(this.device.signalLevel);
            // An ipInt of 2 selects the gateway icon. Otherwise the icon comes from the category
            // attributes looked up by ports, with indexes 1 and 2 passed as icon and color
            // resources, except that a ports value of 4 uses the windows drawable. If the lookup
            // returns null, the icon is left unchanged.
            if (device.ipInt == 2) {
                OnlineDeviceAdapter.setDeviceImag(getContext(), deviceIconView, R.string.icon_squatters_gateway, R.color.devides_icon_gateway_color);
            } else {
                Object[] imgRes = OnlineDeviceAdapter.getCategoryAttribute(this.device.ports);
                if (imgRes != null) {
                    if (this.device.ports == 4) {
                        deviceIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.windows));
                    } else {
                        OnlineDeviceAdapter.setDeviceImag(getContext(), deviceIconView, (Integer) imgRes[1], (Integer) imgRes[2]);
                    }
                }
            }

            // The order of adds here is the display order. Type 3 carries ports as an Integer,
            // which getView casts back for the category lookup; the other rows carry Strings.
            items.add(new InfoItem(3, this.device.ports));
            items.add(new InfoItem(4, this.device.manufacturer));
            items.add(new InfoItem(2, this.device.hostName));
            // Rows 5 and 8 are added only when their text is non-empty. Six rows are always
            // present, so a device shows six to eight rows.
            if (!TextUtils.isEmpty(this.device.customCategory)) {
                items.add(new InfoItem(5, this.device.customCategory));
            }
            if (!TextUtils.isEmpty(this.device.fallbackCategory)) {
                items.add(new InfoItem(8, this.device.fallbackCategory));
            }
            items.add(new InfoItem(1, this.device.mac));
            items.add(new InfoItem(6, this.device.getFirstScanTime()));
            items.add(new InfoItem(7, this.device.getUpdateScanTime()));

            if (this.device.isGateway) {
                // Only for a gateway entry, clearWifiDeviceNew is called with this mac and the
                // given ssid each time details are loaded.
                DeviceDatabase.getInstance(getContext()).clearWifiDeviceNew(this.device.mac, ssid);
            }
        }
    }

    @Override
    public void show() {
        // Without a device, the dialog is not shown at all.
        if (device != null) {
            super.show();
            // The remark field is disabled for 500 ms after showing, then loses focus to the known
            // badge and is re-enabled, so it is not focused when the dialog opens.
            remarkEditText.setEnabled(false);
            remarkEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remarkEditText.clearFocus();
                    knownView.requestFocus();
                    remarkEditText.setEnabled(true);
                }
            }, 500);
        }
    }

    private void updateKnownState(int deviceType) {
        // A value of 1 shows the known state (device_know text, green button); any other value,
        // including 0, shows the strange state with the orange button.
        if (deviceType == 1) {
            knownView.setText(getContext().getString(R.string.device_know));
            knownView.setBackgroundResource(R.drawable.selector_btn_green);
        } else {
            knownView.setText(getContext().getString(R.string.device_strange));
            knownView.setBackgroundResource(R.drawable.selector_orange_btn);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_known:
                if (device != null) {
                    // Toggling is skipped entirely when ports is 1. Otherwise the flag flips: 1
                    // becomes 0 and any other value becomes 1, so a signalLevel of 0 writes 1. A
                    // failed write leaves both the badge and the bean unchanged.
                    if (device.ports != 1) {
                        if (device.signalLevel != 1) {
                            boolean succeed = DeviceDatabase.getInstance(getContext()).setDeviceKnow(device.mac,
                                    1);
                            if (succeed) {
                                device.signalLevel = 1;
                                updateKnownState(device.signalLevel);
                                if (listener != null) {
                                    listener.onDeviceKnownChanged(device.signalLevel);
                                }
                            }
                        } else {
                            boolean succeed = DeviceDatabase.getInstance(getContext()).setDeviceKnow(device.mac,
                                    0);
                            if (succeed) {
                                device.signalLevel = 0;
                                updateKnownState(device.signalLevel);
                                if (listener != null) {
                                    listener.onDeviceKnownChanged(device.signalLevel);
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    class InfoAdapter extends BaseAdapter {

        final int padding;
        final boolean layoutReverse;

        public InfoAdapter() {
            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                    getContext().getResources().getDisplayMetrics());
            // Content text is aligned right normally, and left when LocaleUtils reports a reversed
            // layout.
            layoutReverse = LocaleUtils.isLayoutReverse(getContext());
        }

        @Override
        public int getCount() {
            return items.size();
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
            ItemHolder holder;
            // New rows are inflated once and keep their TextViews in a holder stored as the view
            // tag; recycled rows fetch that holder back.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_device_info, null);
                holder = new ItemHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                holder.contentView.setGravity(layoutReverse ? Gravity.LEFT : Gravity.RIGHT);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            InfoItem item = items.get(position);
            if (item != null) {
                // Every branch, including the default and the null-item case, sets both texts, so
                // a recycled row never keeps the title or content it showed before.
                switch (item.type) {
                    case 1:
                        holder.titleView.setText(R.string.device_info_title_mac);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 2:
                        holder.titleView.setText(R.string.device_info_title_ip);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 3:
                        holder.titleView.setText(R.string.device_info_title_category);
                        // The device's custom category name takes precedence. Otherwise the
                        // Integer row value is looked up and index 0 of the result is used as a
                        // string resource id, with empty text when the lookup finds nothing.
                        String customCategoryName = device.getCustomCategoryName();
                        if (!TextUtils.isEmpty(customCategoryName)) {
                            holder.contentView.setText(customCategoryName);
                        } else {
                            Object[] imgRes = OnlineDeviceAdapter.getCategoryAttribute((Integer) item.value);
                            if (imgRes != null) {
                                holder.contentView.setText(((Integer) imgRes[0]).intValue());
                            } else {
                                holder.contentView.setText("");
                            }
                        }
                        break;
                    case 4:
                        holder.titleView.setText(R.string.device_info_title_vendor);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 5:
                        holder.titleView.setText(R.string.device_info_title_netbios_name);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 6:
                        holder.titleView.setText(R.string.device_info_title_firstscan);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 7:
                        holder.titleView.setText(R.string.device_info_title_lastscan);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 8:
                        holder.titleView.setText(R.string.device_info_title_mdns_name);
                        holder.contentView.setText((String) item.value);
                        break;
                    default:
                        holder.titleView.setText("");
                        holder.contentView.setText("");
                        break;
                }
            } else {
                holder.titleView.setText("");
                holder.contentView.setText("");
            }
            return convertView;
        }


        class ItemHolder {
            TextView titleView;
            TextView contentView;
        }
    }

    /**
     * Pairs a row type from 1 to 8, which getView maps to a title resource, with the value to
     * show.
     */
    class InfoItem {
        int type;
        Object value;

        public InfoItem(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }
}
