/*
 * Lists connection-protection records of devices seen on the current Wi-Fi, grouped by day and
 * record type, with a header above each group. getView compares each record with the one before it
 * to pick a layout code. RecordHolder.fillView then draws the header, device details and unread
 * state from that code, and countRecordsOfDay supplies the count shown in the header. Tapping a
 * device looks it up in DeviceDatabase by MAC and the activity's SSID and opens a shared
 * DeviceInfoDialog. The dialog's changes are posted on the EventBus and written back into the
 * tapped row. countRecordsOfDay stops at another day once it has counted, so grouping relies on
 * each day's records being contiguous.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.activity.SpyProtectActivity;
import com.fentedex.netmaster.beans.ConnectedDeviceBean;
import com.fentedex.netmaster.database.DeviceBean;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.dialog.DeviceInfoDialog;
import com.fentedex.netmaster.eventbus.message.EventDeviceInfoChanged;
import com.fentedex.netmaster.utils.Constants;
import com.fentedex.netmaster.view.FontIconView;

import java.util.ArrayList;
import java.util.List;

public class SpyProtectAdapter extends BaseAdapter {
    /**
     * The adapter's own list: setData and addData copy elements into it, so later changes to the
     * caller's list object do not reach it.
     */
    final List<ConnectedDeviceBean> records = new ArrayList<>();
    final LayoutInflater inflater;

    final SpyProtectActivity activity;

    private DeviceInfoDialog deviceDialog;

    public SpyProtectAdapter(SpyProtectActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<ConnectedDeviceBean> records) {
        // Clearing first makes setData a replacement, while addData appends; a null argument
        // leaves the adapter empty here.
        this.records.clear();
        addData(records);
    }

    public void addData(List<ConnectedDeviceBean> records) {
        if (records != null) {
            this.records.addAll(records);
        }

    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_spy_protect_record, null);
            holder = new RecordHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (RecordHolder) convertView.getTag();
        // Layout code passed to fillView. It is 0 for the first row and 1 when the day differs
        // from the previous record. It is -1 for the same day with a different record type, and 2
        // for the same day and type. For example, [day A type 1, day A type 1, day A type 2, day B
        // type 1] gives 0, 2, -1, 1.
        int index = 0;
        ConnectedDeviceBean record = records.get(position);
        if (position > 0) {
            ConnectedDeviceBean prevRecord = records.get(position - 1);
            String prevRecordDay = prevRecord.getRecordDay();
            String curRecordDay = record.getRecordDay();
            // A null previous day always starts a new group, even when the current day is also
            // null.
            if (prevRecordDay == null || !prevRecordDay.equals(curRecordDay)) {
                index = 1;
            } else {
                if (prevRecord.getRecordType() != record.getRecordType())
                    index = -1;
                else
                    index = 2;
            }
        }
        holder.fillView(record, index);

        return convertView;
    }

    /**
     * One dialog is created and reused. Its listener reads deviceDialog.tag when it fires, so a
     * remark change goes to the holder of the last device shown. A tap while the dialog is open is
     * ignored.
     */
    private void showDeviceDetail(DeviceBean device, RecordHolder holder) {
        if (device != null) {
            if (deviceDialog == null) {
                deviceDialog = new DeviceInfoDialog(activity);
                deviceDialog.setDeviceInfoListener(new DeviceInfoDialog.DeviceInfoListener() {
                    @Override
                    public void onDeviceKnownChanged(int action) {
                        FlurryAgent.logEvent("蹭网保护记录--" + DeviceAdapter.getKnownActionLog(action));
                        de.greenrobot.event.EventBus.getDefault().post(new EventDeviceInfoChanged(deviceDialog.getData()));
                    }

                    @Override
                    public void onDeviceRemarkSet(String name) {
                        FlurryAgent.logEvent("蹭网保护记录--修改备注名");
                        de.greenrobot.event.EventBus.getDefault().post(new EventDeviceInfoChanged(deviceDialog.getData()));
                        if (deviceDialog.tag != null && deviceDialog.tag instanceof RecordHolder) {
                            RecordHolder recordHolder = (RecordHolder) deviceDialog.tag;
                            recordHolder.setRemark(name);
                        }
                    }
                });
            }
            if (!deviceDialog.isShowing()) {

                deviceDialog.setData(device, activity.getSSID());
                deviceDialog.tag = holder;
                deviceDialog.show();
                FlurryAgent.logEvent("蹭网保护记录--设备详细");
            }
        }
    }

    /**
     * Counts records with the given day and type by walking the list in order; an empty or null
     * day gives 0. Once something has been counted, the first record of a different day ends the
     * walk, while other days met before any match are skipped. With [A1, A1, A2, B1], day A type 1
     * gives 2 and stops at B1. Day A type 2 passes the two A1 records and returns 1.
     */
    private int countRecordsOfDay(String day, int recordType) {
        int count = 0;
        if (!TextUtils.isEmpty(day)) {
            for (ConnectedDeviceBean record : records) {
                if (day.equals(record.getRecordDay())) {
                    if (record.getRecordType() == recordType)
                        count++;
                } else {
                    if (count > 0)
                        break;
                }

            }
        }
        return count;

    }

    class RecordHolder {
        public RecordHolder(View view) {
            rootView = view;
            dividerView = view.findViewById(R.id.v_divider);
            dayHeaderView = view.findViewById(R.id.ll_day_header);
            iconTitleView = (FontIconView) view.findViewById(R.id.font_icon_title);
            recordTitleView = (TextView) view.findViewById(R.id.tv_record_title);
            dateView = (TextView) view.findViewById(R.id.tv_date);
            deviceItemView = view.findViewById(R.id.rl_item_device);
            deviceImageView = (ImageView) view.findViewById(R.id.deviceimg);
            ipView = (TextView) view.findViewById(R.id.tv_ip);
            categoryView = (TextView) view.findViewById(R.id.deviceCategory);
            vendorView = (TextView) view.findViewById(R.id.vendor);
            nameView = (TextView) view.findViewById(R.id.name);
            findTimeView = (TextView) view.findViewById(R.id.tv_find_time);
            unreadIcon = (ImageView) view.findViewById(R.id.iv_unread);
            connectRateView = (TextView) view.findViewById(R.id.tv_connect_rate);
            // The record is looked up again in DeviceDatabase so the dialog gets the stored
            // device. Only when that device exists is the record marked read and the unread dot
            // hidden at once, without a full list refresh.
            deviceItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (record != null) {
                        DeviceBean device = DeviceDatabase.getInstance(activity).queryDeviceBean(record.getMac(), activity.getSSID());
                        if (device != null) {
                            showDeviceDetail(device, RecordHolder.this);
                            record.setRead(true);
                            unreadIcon.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        /**
         * Called from the dialog's remark callback. The text shown falls back from the remark to
         * the custom category name and then to the category's default name, the same precedence
         * fillView uses.
         */
        public void setRemark(String name) {
            if (record != null) {
                record.setRemark(name);
                if (TextUtils.isEmpty(name)) {
                    String customCategoryName = record.getCustomCategoryName();
                    if (TextUtils.isEmpty(customCategoryName))
                        categoryView.setText(DeviceAdapter.getCategoryName(record.getCategory()));
                    else
                        categoryView.setText(customCategoryName);

                } else {
                    categoryView.setText(record.getRemark());
                }
            }
        }

        View rootView;
        View dividerView;
        View dayHeaderView;
        TextView recordTitleView;
        FontIconView iconTitleView;
        TextView dateView;
        View deviceItemView;
        ImageView deviceImageView;
        TextView ipView;
        TextView categoryView;
        TextView vendorView;
        TextView nameView;
        TextView findTimeView;
        ImageView unreadIcon;
        TextView connectRateView;
        ConnectedDeviceBean record;

        /**
         * Binds one record using the layout code from getView. Code 2 hides the day header and
         * divider, and 1 shows both. Codes 0 and -1 show the header without the divider, and -1
         * also hides the date.
         */
        public void fillView(ConnectedDeviceBean record, int indexInDay_0_first_1_last_2_singleOne) {
            this.record = record;
            if (this.record != null) {
                rootView.setVisibility(View.VISIBLE);

                int recordType = this.record.getRecordType();

                if (indexInDay_0_first_1_last_2_singleOne == 2) {
                    dayHeaderView.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                } else {
                    dayHeaderView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(indexInDay_0_first_1_last_2_singleOne == 1 ? View.VISIBLE : View.GONE);

                    // The header count covers only this day and this record's type, matching how
                    // getView splits groups.
                    int count = countRecordsOfDay(record.getRecordDay(), recordType);
                    // Type 1 uses the device_protect_item_title_newdev text with an amber icon.
                    // Type 2 uses device_protect_item_title_blackdev with a red-orange icon. Other
                    // types get an empty title.
                    if (recordType == 1) {
                        recordTitleView.setText(Html.fromHtml(activity.getString(R.string.device_protect_item_title_newdev, count)));
                        iconTitleView.setTextColor(0xffeba90b);
                    } else if (recordType == 2) {
                        recordTitleView.setText(Html.fromHtml(activity.getString(R.string.device_protect_item_title_blackdev, count)));
                        iconTitleView.setTextColor(0xfff55223);
                    } else
                        recordTitleView.setText("");


                    if (indexInDay_0_first_1_last_2_singleOne == -1)
                        dateView.setVisibility(View.GONE);
                    else {
                        dateView.setVisibility(View.VISIBLE);
                        dateView.setText(this.record.getFormatRecordDay(activity));
                    }

                }
                // A zero last-connect time leaves the time blank. Otherwise type 1 uses the
                // find-time text and every other type uses the last-find-time text.
                if (this.record.getLastConnectTime() == 0)
                    findTimeView.setText("");
                else
                    findTimeView.setText(activity.getString(recordType == 1 ? R.string.device_protect_item_find_time : R.string.device_protect_item_last_find_time, this.record.getFormatLastConnectTime()));

                unreadIcon.setVisibility(this.record.isRead() ? View.GONE : View.VISIBLE);
                // Only type 2 rows show the connect rate.
                if (recordType == 2) {
                    connectRateView.setVisibility(View.VISIBLE);
                    connectRateView.setText(Html.fromHtml(activity.getString(R.string.device_protect_item_connect_rate, this.record.getConnectRate())));
                } else
                    connectRateView.setVisibility(View.GONE);

                // objs[0] is a string resource and objs[1], objs[2] go to setDeviceImag. When objs
                // is null the category text, image, vendor, MAC and name are all cleared.
                Object[] objs = DeviceAdapter.getCategoryAttribute(this.record.getCategory());
                if (objs != null) {
                    if (TextUtils.isEmpty(this.record.getRemark())) {
                        String customCategoryName = this.record.getCustomCategoryName();
                        if (TextUtils.isEmpty(customCategoryName))
                            categoryView.setText(activity.getString((Integer) objs[0]));
                        else
                            categoryView.setText(customCategoryName);

                    } else
                        categoryView.setText(this.record.getRemark());

                    // Category 4 uses the windows drawable instead of the images from objs.
                    if (this.record.getCategory() == 4) {
                        deviceImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.windows));
                    } else
                        DeviceAdapter.setDeviceImag(activity, deviceImageView, (Integer) objs[1], (Integer) objs[2]);

                    // Each keyword from Constants.companyKeywords is removed from the vendor text,
                    // which is then trimmed and wrapped in parentheses. A null vendor leaves the
                    // field empty.
                    String vid = this.record.getVendor();
                    if (vid != null) {
                        for (String str : Constants.companyKeywords) {
                            vid = vid.contains(str) ? vid.replace(str, "") : vid;
                        }
                    }
                    if (vid != null) {
                        vid = vid.trim();
                        vendorView.setText("(" + vid + ")");
                    } else {
                        vendorView.setText("");
                    }

                    ipView.setText(this.record.getMac());
                    // Category 1 shows no name; other categories show the display name.
                    if (this.record.getCategory() == 1)
                        nameView.setText("");
                    else
                        nameView.setText(this.record.getDisplayName());
                } else {
                    categoryView.setText("");
                    deviceImageView.setImageDrawable(null);
                    vendorView.setText("");
                    ipView.setText("");
                    nameView.setText("");
                }
            } else {
                // A null record hides the whole row.
                rootView.setVisibility(View.GONE);
            }
        }
    }
}
