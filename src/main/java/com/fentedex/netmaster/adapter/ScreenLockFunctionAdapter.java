/*
 * Shows up to three apps, each with its icon, label and traffic size. The label is looked up from
 * the PackageManager on each bind and written back into the bean, and FileSizeUtils formats the
 * traffic value.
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
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;

import java.util.List;

public class ScreenLockFunctionAdapter extends BaseAdapter {
    private PackageManager packageManager;
    private Context context;
    private List<AppTrafficBean> apps;

    public ScreenLockFunctionAdapter(Context ctx, List<AppTrafficBean> list) {
        context = ctx;
        apps = list;
    }

    @Override
    public int getCount() {
        // Caps the list at three rows, e.g. five apps show only the first three.
        return apps.size() <= 3 ? apps.size() : 3;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int arg0, View contentView, ViewGroup parent) {
        if (contentView == null) {
            // Inflating against parent without attaching it gives the row layout params from the
            // parent.
            contentView = LayoutInflater.from(context).inflate(R.layout.item_screen_lock_function, parent, false);
        }
		// Fetched on the first bind and kept for later ones.
		if(packageManager == null) {
			packageManager = context.getPackageManager();
		}

		AppTrafficBean app = apps.get(arg0);
		AppIconLoader.setImage(app.packageName, packageManager, (ImageView) ViewCache.get(contentView,R.id.iv_icon));
		try {
			// Overwrites the bean's appName with the installed label; if the package is not
			// installed, the exception is printed and the previous appName is shown.
			app.appName = packageManager.getApplicationInfo(app.packageName,PackageManager.GET_META_DATA).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) ViewCache.get(contentView, R.id.tv_name)).setText(app.appName);
		((TextView) ViewCache.get(contentView, R.id.tv_flow_size)).setText(FileSizeUtils.formatFileSize(context,app.traffic));

		return contentView;
	}
}
