/*
 * Shows per-app traffic usage as ranked rows and, once a native ad has loaded, places one ad row
 * at the top. initAd sets up NativeAdLoader2 with the ad layouts and a callback that adds the
 * inflated ad view to adViews and refreshes the list. From then on, every list position is shifted
 * by one, and getCount, getItem, getItemViewType and getView all apply that shift. sortTotal picks
 * whether the main figure is total or mobile traffic, and tapping an app row opens its traffic
 * dialog.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.activity.BaseActivity;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.dialog.AppTrafficDialog;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.CountEvent;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NetworkUtils;
import com.fentedex.netmaster.view.BatteryProgressBar;
import com.fentedex.netmaster.view.FontIconView;

import java.util.ArrayList;
import java.util.List;

public class TrafficRankAdapter extends BaseAdapter {

	private List<TrafficRankInfo> trafficList;
	private Activity activity;
	private boolean sortTotal = true;
	/**
	 * False when FileSizeUtils reports no support or the SIM is not in a normal state; rows then
	 * hide their mobile-data block. The value is computed once, here.
	 */
	private boolean mobileSupported = true;
	private View adView;
	private NativeAdLoader2 adManager;
	/**
	 * Holds at most the one adView, since both load callbacks check contains before adding. Its
	 * size is the offset between list positions and trafficList indexes.
	 */
	private final List<View> adViews = new ArrayList<>();

	public TrafficRankAdapter(Activity activity, List<TrafficRankInfo> list,
			boolean sortTotal) {
		this.activity = activity;
		this.trafficList = list;
		this.sortTotal = sortTotal;
		mobileSupported = FileSizeUtils.isSupport()
				&& NetworkUtils.isSimNormal(activity);

	}

	/**
	 * adManager is created by initAd, so this needs initAd to have run first.
	 */
	public void refreshAD() {
		adManager.refreshAd();
	}

	public void setSortTotal(boolean sortTotal) {
		this.sortTotal = sortTotal;
	}

	@Override
	public int getCount() {
		// For example, 5 entries with an ad loaded give 6 rows.
		return trafficList.size() + adViews.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// With an ad, position 0 is the ad view and position n maps to trafficList[n - 1].
		if(adViews.size()>0) {
			if(position==0) {
				return adView;
			} else {
				return trafficList.get(position-1);
			}
		} else {
			return trafficList.get(position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		if(adViews.size()>0) {
			if(position==0) {
				return 1;
			} else {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep the ad view and traffic rows in separate recycling pools, so a
		// traffic row is never handed back as the ad view or the other way round.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        // Any position that is not the ad slot is a traffic row.
        if(adViews.size() <= 0 || position!=0) {
            TrafficHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_flowlist, parent, false);
                holder = new TrafficHolder();
                holder.flowSizeView = (TextView) convertView.findViewById(R.id.flow_size);
                holder.iconView = (ImageView) convertView.findViewById(R.id.process_icon);
                holder.processNameView = (TextView) convertView
                        .findViewById(R.id.tv_processname);
                holder.batteryProgress = (BatteryProgressBar) convertView
                        .findViewById(R.id.ranking_battery_progress);
                holder.dataTrafficView = (TextView) convertView
                        .findViewById(R.id.tv_data_trafffic);
                holder.wifiTrafficView = (TextView) convertView
                        .findViewById(R.id.tv_wifi_traffic);
                holder.appItemView = (ViewGroup) convertView.findViewById(R.id.traffic_app_item);
                // The mobile-data block is hidden only at inflate time, and it stays hidden when
                // the view is recycled.
                if (!mobileSupported) {
                    convertView.findViewById(R.id.data_layout).setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            }

            if (position < getCount()) {
                holder = (TrafficHolder) convertView.getTag();

                // pos is the index in trafficList. It is also the value posted with CountEvent, so
                // the ad row does not shift it.
                final int pos =  adViews.size()>0 ? position - 1 : position;
                final TrafficRankInfo info = trafficList.get(pos);
                try{

                    PackageManager pm = activity.getPackageManager();
                    if(pm!=null){
                        // osType 0 loads the package's icon, and 1 and 2 draw a font glyph at size
                        // 36 in a matching colour. Other values leave the icon and text colour
                        // from the recycled view.
                        if(info.osType == 0) {  //app icon
                            AppIconLoader.setImage(info.getPname(),pm,holder.iconView);
                            holder.processNameView.setTextColor(activity.getResources().getColor(R.color.result_pc_download_title_color));
                        } else if(info.osType == 1) {
                            holder.iconView.setImageBitmap(FontIconView.toBitmap(activity,"squatters",
                                    activity.getResources().getString(R.string.icon_squatters_android_machine),36,
                                    activity.getResources().getColor(R.color.data_usage_flow_sys)));
                            holder.processNameView.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_sys));
                        } else if(info.osType == 2) {
                            holder.iconView.setImageBitmap(FontIconView.toBitmap(activity,"icomoon",
                                    activity.getResources().getString(R.string.icon_uninstall_app),36,
                                    activity.getResources().getColor(R.color.data_usage_app_info_content)));
                            holder.processNameView.setTextColor(activity.getResources().getColor(R.color.data_usage_app_info_content));
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }catch (OutOfMemoryError e){
                    e.printStackTrace();
                }
                holder.processNameView.setText(info.label);

                holder.batteryProgress.setVisibility(View.GONE);
                holder.dataTrafficView.setVisibility(View.VISIBLE);
                // Total ordering shows total traffic large and mobile traffic in the
                // carrier_usage_fmt line. Otherwise mobile traffic is large and total traffic goes
                // into the data_usage_fmt line.
                if (sortTotal) {
                    holder.flowSizeView.setText(FileSizeUtils
                            .formatFileSize(activity,info.getTotalTraffic()));
                    String dataFmt = activity.getString(R.string.carrier_usage_fmt);
                    holder.dataTrafficView.setText(String.format(dataFmt, FileSizeUtils
                            .formatFileSize(activity, info.getMobileTraffic())));
                } else {
                    holder.flowSizeView.setText(FileSizeUtils
                            .formatFileSize(activity, info.getMobileTraffic()));
                    String dataFmt = activity.getString(R.string.data_usage_fmt);
                    holder.dataTrafficView.setText(String.format(dataFmt, FileSizeUtils
                            .formatFileSize(activity, info.getTotalTraffic())));
                }

                // A new listener is set on each bind. Only osType 0 rows react, by opening
                // AppTrafficDialog and posting a CountEvent with the list index.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if(info.osType == 0) {  //app icon
                            AppTrafficDialog dialog = new AppTrafficDialog(activity, info);
                            dialog.show();
                            de.greenrobot.event.EventBus.getDefault().post(new CountEvent(pos));
                        }

                    }
                });

            }
        } else {
            // The ad slot always returns the single adView, whatever convertView holds.
            convertView = adView;
        }
		return convertView;
	}

	private static class TrafficHolder {
		ImageView iconView;
		TextView flowSizeView;
		TextView processNameView;
		BatteryProgressBar batteryProgress;
		TextView dataTrafficView;
		TextView wifiTrafficView;
		ViewGroup appItemView;
	}


	/**
	 * isSearch picks the FUNCTION_IN ad id, otherwise DATA_USAGE. The ad is rendered into adView.
	 * Each successful Facebook or AdMob load adds that view once and calls notifyDataSetChanged,
	 * so the ad row appears at position 0. Failures leave the list unchanged.
	 */
	public void initAd(final boolean isSearch) {

        adManager = new NativeAdLoader2();
        adManager.activity = activity;
        adManager.showBigImage = false;
        AdIdConfig.setAdId(adManager, isSearch ? "FUNCTION_IN" : "DATA_USAGE");

        adManager.fbAdLayoutId = R.layout.facebook_listview_ad;
        adManager.contentAdLayoutId = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutId = R.layout.admob_listview_ad_install;

        adView = LayoutInflater.from(activity).inflate(R.layout.layout_news_toast_ad, null);
		adManager.rootView = adView;

		adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
			@Override
			public void onFbLoaded() {
				if (!adViews.contains(adView))
					adViews.add(adView);
				notifyDataSetChanged();
			}

			@Override
			public void onFbClicked() {
				// Click logging happens only when the activity is a BaseActivity.
				if (activity!=null && activity instanceof BaseActivity) {
					((BaseActivity) activity).fbAdLog();
				}
			}

			@Override
			public void onFbFailed(int errorCode) {

			}

			@Override
			public void onAdmobLoaded() {
				if (!adViews.contains(adView))
					adViews.add(adView);
				notifyDataSetChanged();
			}

			@Override
			public void onAdmobFailed(int errorCode) {

			}
		});

		adManager.initAd();
	}

}
