/*
 * Lists the apps under firewall protection, with an extra header row at position 0 that reports
 * how many items are protected. Two view types keep header views and app views from being recycled
 * into each other. App rows read protectItems shifted by one and show the icon, a cached label and
 * today's background bytes. Remove taps log an analytics event and are then passed to the
 * RemoveProtectListener.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.view.FontIconView;

import java.util.List;

public class FirewallProtectAdapter extends BaseAdapter {
    /**
     * Holds the constructor's Context. All inflation, resource lookups, size formatting and the
     * package manager go through it.
     */
    private Context protectHeader;
    private List<NetControlInfo> protectItems;
    private RemoveProtectListener removeListener;
    private PackageManager packageManager;

    public FirewallProtectAdapter(Context context, List<NetControlInfo> data) {
        this.protectHeader = context;
        this.protectItems = data;
    }

    @Override
    public int getCount() {
        // One more than the data size to make room for the header, so an empty list still shows
        // the header.
        return protectItems.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return protectItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header at position 0 and type 0 is every app row. Both values must stay
        // below the count of 2 returned by getViewTypeCount.
        return position == 0 ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);
        if (convertView == null) {
            if (itemType == 1) {
                // Inflating against parent without attaching it lets the row take layout params
                // suited to the list.
                convertView = LayoutInflater.from(protectHeader).inflate(R.layout.item_firewall_protect_log_header, parent, false);
                convertView.setTag(new ProtectHeaderHolder(convertView));
            } else {
                convertView = LayoutInflater.from(protectHeader).inflate(R.layout.item_firewall__recommend_app, parent, false);
                convertView.setTag(new ProtectItemHolder(convertView));
            }
        }

        // Binding runs on every call. A recycled view always has the same type as position, so it
        // already carries the matching holder tag.
        if (itemType == 1) {
            ProtectHeaderHolder holder = (ProtectHeaderHolder) convertView.getTag();
            holder.fillView();
        } else {
            ProtectItemHolder holder = (ProtectItemHolder) convertView.getTag();
            // The package manager is fetched on the first app row and then reused.
            if (packageManager == null) {
                packageManager = protectHeader.getPackageManager();
            }
            // Subtracting 1 skips the header: row 1 shows protectItems[0], and row N shows
            // protectItems[N-1].
            holder.fillView(protectItems.get(position - 1), packageManager);
        }
        return convertView;
    }

    public void setListener(RemoveProtectListener removeListener) {
        this.removeListener = removeListener;
    }

    public interface RemoveProtectListener {
        void removeProtect(NetControlInfo item);
    }

    class ProtectHeaderHolder {
        public FontIconView iconView;
        public TextView titleView;
        public TextView contentView;

        public ProtectHeaderHolder(View itemView) {
            iconView = (FontIconView) itemView.findViewById(R.id.iv_img);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
        }

        public void fillView() {
            iconView.setBackgroundResource(R.drawable.shape_orang_cicle);
            iconView.setText(protectHeader.getResources().getString(R.string.icon_screenlock_protect));
            iconView.setTextSize(36.0f);
            titleView.setText(protectHeader.getResources().getString(R.string.firewall_log_header_total));
            // The HTML-formatted content is rebuilt on each bind with the current item count, so
            // it follows removals once the list is refreshed.
            contentView.setText(Html.fromHtml(protectHeader.getResources().getString(R.string.firewall_auto_add_protect_content, protectItems.size())));
            contentView.setLines(2);
        }
    }

    class ProtectItemHolder {
        ImageView iconView;
        TextView labelView;
        TextView flowView;
        View removeView;

        public ProtectItemHolder(View itemView) {
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            labelView = (TextView) itemView.findViewById(R.id.tv_label);
            flowView = (TextView) itemView.findViewById(R.id.tv_flow);
            removeView = itemView.findViewById(R.id.firewall_remove_protect);
        }

        public void fillView(final NetControlInfo info, final PackageManager pm) {
            if (pm != null) {
                AppIconLoader.setImage(info.getPkgname(), pm, iconView);
            }
            // The label is resolved once from the installed package and cached on the item. If the
            // package is not found, the stack trace is printed and appName stays null. The label
            // then shows empty, and the lookup runs again on the next bind.
            if (info.appName == null) {
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(info.getPkgname(), PackageManager.GET_ACTIVITIES);
                    info.appName = applicationInfo.loadLabel(pm)
                            .toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            labelView.setText(info.appName);
            flowView.setText(FileSizeUtils.formatFileSize(protectHeader, info.todayBgBytes));
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, the tap does nothing, not even the analytics event.
                    if (removeListener != null) {
                        FlurryAgent.logEvent("防火墙---点击移除保护");
                        removeListener.removeProtect(info);
                    }
                }
            });

        }
    }
}
