/*
 * Lists apps seen by real-time protection, each with an icon, a name, a download speed and a
 * checkbox. The box is checked when the app is not ignored. Unchecking saves an OperationLog with
 * the package to AppLockDao and checking deletes it; these are the same records
 * ProcessBoostAdapter writes. Each toggle also updates the bean's ignore flag, so a later bind
 * shows the same state.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.RealTimeProtectBoostAppBean;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.FileSizeUtils;

import java.util.List;

public class RealTimeProtectHistoryAdapter extends BaseAdapter {
    private Context context;
    private List<RealTimeProtectBoostAppBean> apps;
    private LayoutInflater inflater;
    private PackageManager packageManager;
    private AppLockDao dbManager;

    public RealTimeProtectHistoryAdapter(Context ctx, List<RealTimeProtectBoostAppBean> list) {
        inflater = LayoutInflater.from(ctx);
        packageManager = ctx.getPackageManager();
        apps = list;
        context = ctx;
        dbManager = new AppLockDao();
    }

    @Override
    public int getCount() {
        // apps must not be null.
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View retView, ViewGroup viewGroup) {
        final RealTimeProtectBoostAppBean app = apps.get(i);
        RealTimeProtectViewHolder holder;
        if(retView == null) {
            retView = inflater.inflate(R.layout.item_real_time_protect_history, null);
            holder = new RealTimeProtectViewHolder();
            holder.icon = (ImageView) retView.findViewById(R.id.icon_image);
            holder.name = (TextView) retView.findViewById(R.id.app_name);
            holder.speed = (TextView) retView.findViewById(R.id.speed_text);
            holder.checkBox = (CheckBox) retView.findViewById(R.id.checkbox);

            retView.setTag(holder);
        } else {
            holder = (RealTimeProtectViewHolder) retView.getTag();
        }

        holder.name.setText(app.getAppName());
        // Joins the speed string resource, the FileSizeUtils text for getDownSpeedLong and "/s".
        holder.speed.setText(context.getString(R.string.speed) + FileSizeUtils.formatFileSize(context,app.getDownSpeedLong()) + "/s");
        // Detach the recycled row's listener so it does not react to this item's state
        holder.checkBox.setOnCheckedChangeListener(null);
        // Checked means monitored, so the box shows the inverse of the ignore flag.
        holder.checkBox.setChecked(!app.isIgnore());
        AppIconLoader.setImage(app.getPackageName(), packageManager, holder.icon);

        // A new listener on each bind captures this row's bean, so a toggle applies to the package
        // currently shown.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-enabling removes the saved entry for the package.
                if(isChecked) {
                    PackageInfo2 packageInfo = new PackageInfo2();
                    packageInfo.setPackagsname(app.getPackageName());
                    dbManager.deleteItem(packageInfo);
                } else {
                    // Disabling stores the package so that it is ignored.
                    OperationLog operationLog = new OperationLog();
                    PackageInfo2 packageInfo = new PackageInfo2();
                    packageInfo.setPackagsname(app.getPackageName());
                    operationLog.setPackageinfo(packageInfo);
                    dbManager.saveItem(operationLog);
                }

                // The ignore flag is the opposite of the checked state, matching the setChecked
                // call above.
                app.setIgnore(!isChecked);
            }
        });


        return retView;
    }


    private  class RealTimeProtectViewHolder {
        ImageView icon;
        TextView name;
        TextView speed;
        CheckBox checkBox;
    }
}
