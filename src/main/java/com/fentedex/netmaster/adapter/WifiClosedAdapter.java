/*
 * Builds the rows shown while Wi-Fi is off. One row opens Wi-Fi through the host fragment; a
 * second, data-plan row appears when FileSizeUtils.isSupport and NetworkUtils.isSimNormal both
 * hold. Each call inflates a new view and ignores convertView, so no state carries over between
 * rows. The data-plan row reads the total, used and last-total flow from SettingManager, adds the
 * host's monthly flow, and shows percent used and data left. When no total is stored, it shows a
 * prompt to set a plan instead.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.ActivityLauncher;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.emoji.EmojiFormatter;

public class WifiClosedAdapter extends BaseAdapter {
	
	com.fentedex.netmaster.firewall.WifiConnectFragment host;
	Context context;
	
	public WifiClosedAdapter(Context context, com.fentedex.netmaster.firewall.WifiConnectFragment host) {
		this.context = context;
		this.host = host;

	}

	private Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		// The second row exists only with a supported device and a normal SIM; otherwise only the
		// Wi-Fi row is shown.
		if (FileSizeUtils.isSupport() && NetworkUtils.isSimNormal(getContext())) 
			return 2;
		else
			return 1;
	}
	  
	 

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(this.getContext());
		View mView = layoutInflater.inflate(R.layout.item_on_wifi_close, null);

		TextView mItemIcon = (TextView) mView.findViewById(R.id.item_icon);
		TextView mSpeedBoostTitle = (TextView) mView.findViewById(R.id.speed_boost_title);
		TextView mSpeedBoostDescribe = (TextView) mView.findViewById(R.id.speed_boost_describe);
		TextView mRightButton = (TextView) mView.findViewById(R.id.right_button);
		if (position==0) {

			mItemIcon.setBackgroundResource(R.drawable.shape_orange_circle2);
			mItemIcon.setText(R.string.icon_wifi_notconn);
			mSpeedBoostTitle.setText(R.string.wifi_closed);
			mSpeedBoostDescribe.setText(R.string.see_more);
			mRightButton.setText(R.string.open_wifi);

			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					host.openWifi();
				}
			});

		}else if (position==1) {
			
			SettingManager settingManager = SettingManager.getSettingInstance(getContext());
			// Total defaults to -1, which the branch below treats as no plan set.
			long totalflow = settingManager.getLong("total_data_flow", -1L);
			long usedflow = settingManager.getLong("use_data_flow", 0L);
			long lastTotalFlow = settingManager.getLong("last_total_data_flow", 0L);
			// Negative stored usage is clamped to 0 before anything is added to it.
			if(usedflow<0){
				usedflow=0;
			}
			mItemIcon.setText(R.string.icon_traffic);
			mItemIcon.setBackgroundResource(R.drawable.shape_violet_circle);
			
			if(totalflow<0){//未设置
				mSpeedBoostTitle.setText(EmojiFormatter.FormatEmoji(context.getString(R.string.data_plan_noneset_title)));
				mSpeedBoostDescribe.setText(Html.fromHtml(getContext().getResources().getString(R.string.data_plan_noneset_content,FileSizeUtils.formatFileSize(context, host.getUsedDataSize()))));
				mRightButton.setText(R.string.data_plan_noneset_btn);
				mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The context is cast to Activity here, so it must be one.
						ActivityLauncher.toDataPlanSetting((Activity)getContext(),0);
					}
				});
				
			}else{
				int percent = 0;
				// A total of 0 skips this block, leaving percent at 0 and used unchanged.
				if(totalflow!=0){
					// Usage since the last stored total is added. Stored used 300, monthly 500 and
					// last total 400 give used 400; against a total of 1000 that is 400*100/1000 =
					// 40, and adding 0.5 then casting gives 40.
					long mPartUseFlow = host.geTotalMonthFlow() - lastTotalFlow;
					usedflow +=mPartUseFlow;
					if (usedflow > totalflow) {
						percent = 100;
					} else {
						percent = (int) (usedflow* 100/ totalflow +0.5);
						if (percent > 100)
							percent = 100;
					}
				}
				
				
				// Data left is total minus used, floored at 0: 1000 - 400 gives 600.
				long leftFlow = totalflow - usedflow;
				if(leftFlow<0){
					leftFlow = 0;
				}
				mSpeedBoostTitle.setText(Html.fromHtml(getContext().getResources().getString(R.string.data_plan_overused_close_title,NumberFormatUtils.formatNumber(context,percent))));
				mSpeedBoostDescribe.setText(Html.fromHtml(getContext().getResources().getString(R.string.data_plan_overused_content, FileSizeUtils.formatFileSize(context, leftFlow))));
				mRightButton.setText(R.string.data_usage_today_btn);
				if(getContext()!=null){
					// The context itself receives the click, so it must implement
					// View.OnClickListener.
					mView.setOnClickListener((View.OnClickListener)getContext());
				}
				
				
			}

		}
		return mView;
	}

}
