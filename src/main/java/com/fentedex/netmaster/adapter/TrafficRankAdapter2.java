/*
 * Lists ranked per-app traffic entries. Each row has an icon, a label, a formatted traffic count
 * and an optional rank number, plus a restrict switch when the firewall VPN was enabled at
 * construction. maxCount both caps the row count and turns rank numbers on; 0 means all rows and
 * no numbers. Labels are looked up from the package manager on first bind and cached on the
 * TrafficRankInfo. The switch edits the restrictedPackages list shared with the caller, posts an
 * EventFirewallUpdataData message and calls notifyDataSetChanged so every row reads that list
 * again.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.StickyEventMessage;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.ToastUtils;
import com.fentedex.netmaster.view.FontIconView;

import java.util.List;

public class TrafficRankAdapter2 extends BaseAdapter{


	private boolean showFirewall;
	private PackageManager packageManager;
	private Context context;
	private List<TrafficRankInfo> rankInfos;
	private final FirewallPolicyManager vpnManager;
	/**
	 * Read once here. The layout choice and every firewall control follow this value for the
	 * adapter's lifetime, even if the VPN setting changes later.
	 */
	private final boolean vpnEnabled;
	private List<String> restrictedPackages;
	private int maxCount;
	/**
	 * Layout without firewall controls, replaced in the constructor when the VPN is enabled.
	 */
	private int itemLayoutRes = R.layout.item_traffic_report_app_no_firewall;

	public TrafficRankAdapter2(Context context, int maxCount, boolean showFirewall, List<TrafficRankInfo> rankInfos, List<String> restrictedPackages){
		this.context = context;
		this.maxCount = maxCount;
		this.showFirewall = showFirewall;
		this.rankInfos = rankInfos;
		this.restrictedPackages = restrictedPackages;
		vpnManager = FirewallPolicyManager.getInstance(context);
		vpnEnabled = vpnManager.isEnableNMVPN();
		if(vpnEnabled){
			itemLayoutRes = R.layout.item_traffic_report_app;
		}
	}

	@Override
	public int getCount() {
		// Returns the smaller of size and maxCount unless maxCount is 0. With 12 entries and
		// maxCount 5 it returns 5; with 3 entries it returns 3.
		if(maxCount == 0){
			return rankInfos.size();
		}else{
			if(rankInfos.size() > maxCount)
				return maxCount;
			else
				return rankInfos.size();
		}
	}

	@Override
	public int getItemViewType(int position) {

		// The first row gets type 0 and the rest get type 1, which matches the count of 2 below.
		// Both types inflate the same layout.
		if(position == 0){
			return 0;
		}else{
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return rankInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
				
			// Inflating against the parent without attaching it keeps the layout's params for the
			// list row.
			convertView = LayoutInflater.from(context).inflate(this.itemLayoutRes, parent, false);
			final TrafficViewHolder holder = new TrafficViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.flowSize = (TextView) convertView.findViewById(R.id.tv_flow_size);
			holder.numberLayout = convertView.findViewById(R.id.ll_number);
			holder.number = (TextView) convertView.findViewById(R.id.tv_number);
			holder.firewallSwitch = (ImageView) convertView.findViewById(R.id.iv_firewall_switch);
			holder.firewallState = (TextView) convertView.findViewById(R.id.tv_firewall_state);
			convertView.setTag(holder);
		}

		final TrafficViewHolder holder = (TrafficViewHolder) convertView.getTag();

		final TrafficRankInfo info = rankInfos.get(position);
		try {
			final PackageManager pm = context.getPackageManager();
			if(pm!=null){
				// osType 0 is an installed app, shown with its real icon and with firewall
				// controls. Types 1 and 2 draw a font glyph at size 36 (24*3/2) and hide the
				// controls. Any other value changes none of these views.
				if (info.osType == 0) {
					AppIconLoader.setImage(info.getPname(),pm,holder.icon);
					holder.name.setTextColor(context.getResources().getColor(R.color.result_pc_download_title_color));
					if(vpnEnabled){
						holder.firewallSwitch.setVisibility(View.VISIBLE);
						holder.firewallState.setVisibility(View.VISIBLE);
					}
				}
				else if(info.osType == 1){
					holder.icon.setImageBitmap(FontIconView.toBitmap(context, "squatters", context.getResources().getString(R.string.icon_squatters_android_machine), 24*3/2, context.getResources().getColor(R.color.data_usage_flow_sys)));
					holder.name.setTextColor(context.getResources().getColor(R.color.data_usage_flow_sys));
					if(vpnEnabled){
						holder.firewallSwitch.setVisibility(View.GONE);
						holder.firewallState.setVisibility(View.GONE);
					}
				}else if(info.osType == 2){
					holder.icon.setImageBitmap(FontIconView.toBitmap(context, "icomoon", context.getResources().getString(R.string.icon_uninstall_app), 24*3/2, context.getResources().getColor(R.color.data_usage_app_info_content)));
					holder.name.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
					if(vpnEnabled){
						holder.firewallSwitch.setVisibility(View.GONE);
						holder.firewallState.setVisibility(View.GONE);
					}
				}
			}

		} catch (Exception e) {
			// Errors raised while drawing the icon are printed, including running out of memory,
			// and the row is still bound below.
			e.printStackTrace();
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		// the rank number is shown only when the list is capped
		if (maxCount != 0) {
			holder.numberLayout.setVisibility(View.VISIBLE);
			// Ranks start at 1: position 0 shows "1".
			holder.number.setText(String.valueOf(position + 1));
		} else {
			holder.numberLayout.setVisibility(View.GONE);
		}

		// The label is cached on the info so the lookup runs once. If the package is not found,
		// the label stays null and the lookup is retried on the next bind.
		if (null == info.label) {
			if (null == packageManager) {
				packageManager = context.getPackageManager();
			}
			try {
				// getApplicationInfo uses a fresh package manager, while loadLabel uses the cached
				// field set just above.
				ApplicationInfo info1 = context.getPackageManager().getApplicationInfo(info.getPname(), PackageManager.GET_ACTIVITIES);
				info.label = info1.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		holder.name.setText(info.label);
		holder.flowSize.setText(FileSizeUtils.formatFileSize(context, info.count));

		bindFirewallSwitch(info, holder.firewallSwitch, holder.firewallState);

		return convertView;
	}
	
	private static class TrafficViewHolder {
		ImageView icon;
		TextView name;
		TextView flowSize;
		View numberLayout;
		TextView number;
		/*************************************
		 * firewall
		 ************************************/
		ImageView firewallSwitch;
		TextView firewallState;
	}

	/**
	 * With the VPN disabled this does nothing, so the row gets neither a switch state nor a
	 * listener.
	 */
	private void bindFirewallSwitch(final TrafficRankInfo info, final ImageView cb, final TextView tv){
		if(vpnEnabled){
			final String pname = info.getPname();
			
			// The shared list decides the state: a package it contains counts as restricted and is
			// shown with switch_on.
			boolean isForbidden = restrictedPackages.contains(pname);
			if(isForbidden){
				tv.setText(context.getString(R.string.firewall_restricted));
				cb.setBackgroundResource(R.drawable.switch_on);
			}else{
				tv.setText(context.getString(R.string.firewall_unrestricted));
				cb.setBackgroundResource(R.drawable.switch_off);
			}
			
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cmd is 1 when the package is added to the restricted list and 2 when it is
					// removed. The event also carries 2, the package name and false.
					int cmd = 1;
					if(restrictedPackages.contains(pname)){
						restrictedPackages.remove(pname);
						ToastUtils.showToast(context, context.getString(R.string.firewall_item_allow, info.label));
						tv.setText(context.getString(R.string.firewall_unrestricted));
						cb.setBackgroundResource(R.drawable.switch_off);
						cmd = 2;
					}else{
						restrictedPackages.add(pname);
						ToastUtils.showToast(context,context.getString(R.string.firewall_item_ban, info.label));
						tv.setText(context.getString(R.string.firewall_restricted));
						cb.setBackgroundResource(R.drawable.switch_on);
					}
					StickyEventMessage.postRemote(new EventFirewallUpdataData(2, pname, cmd, false), false);
					// Binding all rows again lets every row read the shared list after the change.
					notifyDataSetChanged();
				}
			});
		}
	}
}
