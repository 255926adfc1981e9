/*
 * Lists per-app network activity. Each row shows an icon, a name, download and upload speed
 * strings as supplied by AppTrafficInfo, an ignored marker and the number of TCP connections.
 * Speed alignment is chosen once in the constructor from the layout direction: right in reversed
 * layouts, left otherwise. Rows reuse their inflated views through a holder kept in each view's
 * tag.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.AppTrafficInfo;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;

import java.util.List;

public class NetworkSpeedAdapter extends BaseAdapter {
    Context context;
    List<AppTrafficInfo> items;
    PackageManager packageManager;

    public NetworkSpeedAdapter(Context context, List<AppTrafficInfo> items) {
        this.context = context;
        this.items = items;
        packageManager = context.getPackageManager();

        // Field initializers run before the constructor body, so this assignment replaces the LEFT
        // default. A layout direction change only takes effect in a new adapter.
        columns = LocaleUtils.isLayoutReverse(context) ? Gravity.RIGHT : Gravity.LEFT;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed, rather than the AppTrafficInfo at that position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private int columns = Gravity.LEFT;

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AppTrafficInfo appTrafficInfo = items.get(i);
        NetworkSpeedViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_network_speed, null);
            holder = new NetworkSpeedViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.downSpeedView = (TextView) view.findViewById(R.id.tv_flow_size);
            holder.ignoreView = (TextView) view.findViewById(R.id.ignore_text);
            holder.upSpeedView = (TextView) view.findViewById(R.id.tv_flow_size_upload);
            holder.connectCountView = (TextView) view.findViewById(R.id.network_connect_count);
            view.setTag(holder);
        } else {
            holder = (NetworkSpeedViewHolder) view.getTag();
        }
        AppIconLoader.setImage(appTrafficInfo.getpName(), packageManager, holder.iconView);
        if (appTrafficInfo.isIgnoreApp()) {
            holder.ignoreView.setText(R.string.ignored);
        } else {
            // Cleared explicitly so a recycled row does not keep the previous app's ignored label.
            holder.ignoreView.setText("");
        }

        // Gravity is set on every bind, so both speed columns line up the same way in all rows.
        holder.downSpeedView.setGravity(columns);
        holder.upSpeedView.setGravity(columns);
        holder.downSpeedView.setText(appTrafficInfo.getDownSpeed());
        holder.upSpeedView.setText(appTrafficInfo.getUpSpeed());
        holder.nameView.setText(appTrafficInfo.getName());
        // The connection count is established plus listening sockets, formatted for the locale.
        // Example: 3 established and 2 listening show 5.
        holder.connectCountView.setText(
                NumberFormatUtils.formatNumber(context, appTrafficInfo.getTcpEstablishedCount() + appTrafficInfo.getTcpListenCount()));
        return view;
    }

    private class NetworkSpeedViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView downSpeedView;
        TextView upSpeedView;
        TextView ignoreView;
        TextView connectCountView;
    }
}
