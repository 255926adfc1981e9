/*
 * Shows a list of WifiInfo2 entries, some of which are section labels while the rest are networks.
 * For a network row, the status value sets how the detail button and progress bar look. The safety
 * test result and past speed are joined into one status line. Strings, screen density and the
 * Activity all come from the host WifiConnectFragment. Tapping the detail button shows a
 * WifiOperationDialog, reusing the one the host already holds when there is one.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.WifiInfo2;
import com.fentedex.netmaster.dialog.WifiOperationDialog;
import com.fentedex.netmaster.firewall.WifiConnectFragment;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.RedTipFontIconView;
import com.fentedex.netmaster.view.WifiIconView;

import java.util.List;

public class WifiConnectAdapter extends BaseAdapter {

	private WifiConnectFragment host;
	private List<WifiInfo2> wifiList;
	private Context context;

	public WifiConnectAdapter(List<WifiInfo2> list, Context context, WifiConnectFragment host) {
		super();
		wifiList = list;
		this.context = context;
		this.host = host;
	}

	@Override
	public int getCount() {
		return wifiList.size();
	}

	@Override
	public WifiInfo2 getItem(int position) {
		return wifiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WifiInfo2 wifi = wifiList.get(position);

		WifiViewHolder vh;
		// Child lookups are cached in a WifiViewHolder tag, so recycled rows skip findViewById.
		if (convertView == null) {
			vh = new WifiViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_connect, null);
			vh.ssidText=(TextView)convertView.findViewById(R.id.wifi_name);
			vh.wifiIcon=(WifiIconView)convertView.findViewById(R.id.wifi_icon);
			vh.label=(TextView)convertView.findViewById(R.id.label);
			vh.itemLayout=(LinearLayout)convertView.findViewById(R.id.item_linearLayout);
			vh.labelLayout=(LinearLayout)convertView.findViewById(R.id.label_linearLayout);
			vh.detailButton=(RedTipFontIconView)convertView.findViewById(R.id.wifi_detail);
			vh.statusText=(TextView)convertView.findViewById(R.id.wifi_state);
			vh.progressBar=(ProgressBar)convertView.findViewById(R.id.connecting_progressBar);
			convertView.setTag(vh);
		} else {
			vh = (WifiViewHolder) convertView.getTag();
		}
	 
		// Status 1 hides both views and 2 shows the small menu glyph. Statuses 3 and 4 show the
		// big good glyph with and without a red tip, and 5 shows only the progress bar. Any other
		// value leaves both views as they were.
		switch (wifi.getStatus()) {
		case 1:
			vh.progressBar.setVisibility(View.GONE);
			vh.detailButton.setVisibility(View.GONE);
			
			break;
		case 2:
			vh.progressBar.setVisibility(View.GONE);
			vh.detailButton.setVisibility(View.VISIBLE);
			
			// Text size scales with the host density: 10 at density 2 gives 20.
			vh.detailButton.setTextSize(10*host.getDensity());
			vh.detailButton.setTextColor(Color.LTGRAY);
			vh.detailButton.setShowRedTip(false);
			vh.detailButton.setText(R.string.icon_menu);
			break;
		case 3:
			vh.progressBar.setVisibility(View.GONE);
			vh.detailButton.setVisibility(View.VISIBLE);
			vh.detailButton.setText(R.string.icon_big_good);
			
			vh.detailButton.setTextSize(14*host.getDensity());
			vh.detailButton.setTextColor(0xFF80BC20);
			vh.detailButton.setShowRedTip(true);
			
			break;
		case 4:
			vh.progressBar.setVisibility(View.GONE);
			
			vh.detailButton.setVisibility(View.VISIBLE);
			vh.detailButton.setText(R.string.icon_big_good);
			
			vh.detailButton.setTextSize(14*host.getDensity());
			vh.detailButton.setTextColor(0xFF80BC20);
			vh.detailButton.setShowRedTip(false);
			
			break;
		case 5:
			vh.progressBar.setVisibility(View.VISIBLE);
			
			vh.detailButton.setVisibility(View.GONE);

			break;
		}

		// Label rows hide the network layout. The back_TextView is looked up on each bind and
		// hidden only for the first row.
		if(wifi.isLabel()){
			if(position==0){
				convertView.findViewById(R.id.back_TextView).setVisibility(View.GONE);
			}else{
				convertView.findViewById(R.id.back_TextView).setVisibility(View.VISIBLE);
			}
			vh.itemLayout.setVisibility(View.GONE);
			vh.labelLayout.setVisibility(View.VISIBLE);
			vh.label.setText(wifi.getLabelText());
		}else{
			vh.itemLayout.setVisibility(View.VISIBLE);
			vh.labelLayout.setVisibility(View.GONE);
			
			vh.wifiIcon.setStyle(wifi.getType());

			// The signal level is set only while the host activity exists and is not finishing;
			// otherwise the icon keeps its previous level.
			if (getActivity() != null && !getActivity().isFinishing()) {
				vh.wifiIcon.setLevel(NumberFormatUtils.levelPercentAndSingleImprove(getActivity(),wifi.getLevel(),wifi.getBssid()));
			}
			vh.ssidText.setText(wifi.getSsid());
			
			String resultString = "";
			// Result codes 1 to 5 map to a message; any other code leaves the string empty.
			switch (wifi.getSafeTestResult()) {
			case 1: resultString = getResString(R.string.wifi_not_encryption);break;
			case 2: resultString = getResString(R.string.dns_hijacking);break;
			case 3: resultString = getResString(R.string.arp_attack);break;
			case 4: resultString = getResString(R.string.ssl_hijacking);break;
			case 5: resultString = getResString(R.string.wifi_safe);break;
			}
			// A non-zero past speed is appended: result 5 with a speed gives wifi_safe, then ", ",
			// then the speed label and the formatted speed.
			if (wifi.getHistorySpeed() != 0 && getActivity() != null&&!getActivity().isFinishing()){
				if (TextUtils.isEmpty(resultString)){
					resultString = getResString(R.string.speed) + NumberFormatUtils.formatSpeed(wifi.getHistorySpeed());
				}else{
					resultString += ", " + getResString(R.string.speed) + NumberFormatUtils.formatSpeed(wifi.getHistorySpeed());
				}				
			}
				
			// The status line is hidden when neither a result nor a speed was added.
			if (resultString == "") {
				vh.statusText.setVisibility(View.GONE);
			} else {
				vh.statusText.setVisibility(View.VISIBLE);
				vh.statusText.setText(resultString);
			}
			
			vh.detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An existing host dialog is dismissed, refilled with this network and shown
					// again. Otherwise a new dialog is built on the host's activity.
					WifiOperationDialog wifiOperationDialog=host.getOperationListDialog();
					if(wifiOperationDialog==null){
						new WifiOperationDialog(getActivity(), wifi,host).show(); 
					}else{
						wifiOperationDialog.dismiss();
						wifiOperationDialog.setData(context,wifi);
						wifiOperationDialog.show();
					}
					
				}
			});
		}
		return convertView;
	}
	
	
	/**
	 * Returns the host's activity; the level and speed code above check it for null and for
	 * finishing before use.
	 */
	private Activity getActivity(){
		return host.getActivity();
	}
	
	private String getResString(int resId){
		return host.getString(resId);
	}
	
	public class WifiViewHolder{
		TextView ssidText;
		WifiIconView wifiIcon;
		TextView label;
		LinearLayout itemLayout;
		LinearLayout labelLayout;
		RedTipFontIconView detailButton;
		TextView statusText;
		ProgressBar progressBar;
	}

}
