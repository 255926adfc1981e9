/*
 * Header for a device list that shows either a scanning message or the time since the last scan.
 * reloadResultTime reads the last update time for a network from DeviceDatabase and stores it as
 * the tag of scanTimeText. That tag is the state read by updateResultTime and getLastUpdateTime.
 * While scanning is true, updateResultTime leaves the text unchanged, and setStatus(false)
 * refreshes it.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.utils.NumberFormatUtils;

public class DeviceListHeaderView extends LinearLayout {
	private TextView scanTimeText;
    private boolean scanning = false;
    private View lastScanLayout;

	public DeviceListHeaderView(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_devices_list_header, this);

		scanTimeText = (TextView) findViewById(R.id.tv_scan_time);
        lastScanLayout = findViewById(R.id.ll_scan_time);
	}

	
	public void reloadResultTime(String ssid, String bssid) {
		// bssid and ssid are passed in the reverse order of this method's parameters.
		long lastUpdateTime = DeviceDatabase.getInstance(getContext()).getLastUpdateTime(bssid, ssid);
		scanTimeText.setTag(lastUpdateTime);
		updateResultTime();
	}
	public long getLastUpdateTime() {
		long lastUpdateTime;
		
		lastUpdateTime = (Long)scanTimeText.getTag();
		
		return lastUpdateTime;
	}
	
	public void updateResultTime() {
		if (scanning) {
			return;
		}
		long laseScanTime = 0;
		try {
			// Before reloadResultTime sets a tag, the failed read leaves 0, and the text shows
			// scan_complete.
			laseScanTime = (Long)scanTimeText.getTag();
		}
		catch (Exception e) {
		}
        
		if (laseScanTime > 0) {
			scanTimeText.setText(loadString(R.string.device_title_last_scan) + NumberFormatUtils.getDuringTime(getContext(), laseScanTime));
		}
		else
		{
			scanTimeText.setText(R.string.scan_complete);
		}

	}
	
	public void setStatus(boolean isScanning)
	{
        scanning = isScanning;
        if(scanning){
            scanTimeText.setText(R.string.scanning);
        }else{

            updateResultTime();
        }

	}


    private String loadString(int resId){
        return getResources().getString(resId);
    }

}
