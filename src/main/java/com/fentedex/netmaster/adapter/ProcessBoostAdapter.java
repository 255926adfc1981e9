/*
 * Lists running processes with an icon, a name, a CPU percentage, a memory figure and a checkbox
 * that chooses whether the process is included. Unchecking a row saves its package to AppLockDao
 * as an OperationLog and checking deletes that record, so the choice persists;
 * RealTimeProtectHistoryAdapter writes the same records. Each toggle also updates the ProcessInfo
 * itself, and the next bind reads that state.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.ProcessInfo;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.utils.AppIconLoader;

import java.util.List;

public class ProcessBoostAdapter extends BaseAdapter {

    private Context context;
    private List<ProcessInfo> processes;
    private AppLockDao dbManager;

    public ProcessBoostAdapter(Context context, List<ProcessInfo> processes) {
        this.processes = processes;
        this.context = context;
        dbManager = new AppLockDao();
    }

    @Override
    public int getCount() {
        // processes must not be null.
        return processes.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the ProcessInfo.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View contentView, ViewGroup viewGroup) {
        final ProcessInfo info = processes.get(i);
        ProcessBoostViewHolder holder ;
        if(contentView == null) {
            // A view holder is created only for a newly inflated row; recycled rows reuse the one
            // stored in the tag.
            contentView = LayoutInflater.from(context).inflate(R.layout.item_process__info_boost, null);
            holder = new ProcessBoostViewHolder();
            holder.icon = (ImageView) contentView.findViewById(R.id.nativeAdIcon);
            holder.name = (TextView) contentView.findViewById(R.id.nativeAdTitle);
            holder.cpu = (TextView) contentView.findViewById(R.id.cpu_info);
            holder.mem = (TextView) contentView.findViewById(R.id.mem_info);
            holder.checkBox = (CheckBox) contentView.findViewById(R.id.checkbox);
            contentView.setTag(holder);
        } else {
            holder = (ProcessBoostViewHolder)contentView.getTag();
        }
        AppIconLoader.setImage(info.getpName(), context.getPackageManager(), holder.icon);
        holder.name.setText(info.getAppName());
        holder.cpu.setText(info.getPecentCPU() + "%");
        // Divides the memory size by 1024 and shows one decimal, e.g. 2560 becomes "2.5M".
        holder.mem.setText(String.format("%.1fM",info.getMemorySize() / 1024.0f));
        // The listener is attached after the checked state is set below, so those setChecked
        // calls do not reach it.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked means excluded, so a log entry with this package is saved; an empty
                // package name saves nothing.
                if (!isChecked) {
                    if (!TextUtils.isEmpty(info.getpName())) {
                        OperationLog operationLog = new OperationLog();
                        PackageInfo2 packageInfo = new PackageInfo2();
                        packageInfo.setPackagsname(info.getpName());
                        operationLog.setPackageinfo(packageInfo);
                        dbManager.saveItem(operationLog);
                    }
                } else {
                    // Checked deletes the saved entry for this package, so the process is included
                    // again.
                    PackageInfo2 packageInfo = new PackageInfo2();
                    packageInfo.setPackagsname(info.getpName());
                    dbManager.deleteItem(packageInfo);
                }
                // Keeps the model in step with the box, so a recycled row shows the right state.
                info.setCheck(isChecked);

            }
        };
        // Removes the listener left by the item this recycled row showed before. Without this, the
        // setChecked calls below would fire it and write the new state under the old package.
        holder.checkBox.setOnCheckedChangeListener(null);

        // Rows of type 1 hide the checkbox.
        if(info.getType() == 1){
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        }else{
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // This call sets the box's final state for both branches above.
        holder.checkBox.setChecked(info.isCheck());
        holder.checkBox.setOnCheckedChangeListener(listener);

        return contentView;
    }

     class ProcessBoostViewHolder {
        ImageView icon;
        TextView name;
        TextView cpu;
        TextView mem;
        CheckBox checkBox;
    }
}
