/*
 * Shows high-traffic apps, one row each, with an icon, a name and the flow formatted as a size.
 * The adapter owns its list and copies entries in through setListHighFlowApp, which then refreshes
 * the view. Each name is looked up once via FirewallPolicyManager and cached on the item.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;

import java.util.ArrayList;
import java.util.List;

public class HighFlowAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty, so getCount is 0 until data is set.
     */
    private List<NetControlInfo> items = new ArrayList<>();
    private final FirewallPolicyManager appManager;
    private PackageManager packageManager;
    public HighFlowAdapter(Context context) {
        this.context = context;
        appManager = FirewallPolicyManager.getInstance(context);
    }

    /**
     * A null argument leaves the current rows as they are, while an empty list clears them.
     * Entries are copied in, so later changes to the caller's list do not reach the adapter.
     */
    public void setListHighFlowApp(List<NetControlInfo> highFlowItems) {
        if (highFlowItems != null) {
            items.clear();
            items.addAll(highFlowItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Every row reports null here and id 0. Bound data is read only from items inside getView.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        HighFlowViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_firewall_high_flow_app, null);
            holder = new HighFlowViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HighFlowViewHolder) convertView.getTag();
        }

        holder.fillView(items.get(i));
        return convertView;
    }

    class HighFlowViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView flowView;

        public HighFlowViewHolder(View itemView) {
            iconView = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_app_name);
            flowView = (TextView) itemView.findViewById(R.id.tv_app_bg_flow);
        }

        public void fillView(NetControlInfo item) {
            // The package manager is fetched on the first bind and shared by every holder through
            // the outer field.
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            AppIconLoader.setImage(item.getPkgname(), packageManager, iconView);

            if (item.appName == null) {
                item.appName = appManager.getAppNameByPkg(item.getPkgname());
            }
            nameView.setText(item.appName);

            flowView.setText(FileSizeUtils.formatFileSize(context, item.flow));
        }
    }
}
