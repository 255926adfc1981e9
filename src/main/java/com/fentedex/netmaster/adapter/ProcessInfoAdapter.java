/*
 * Shows running processes with an icon, a name, formatted CPU and memory figures and an action
 * button. Rows whose type is 0 get a green stop button, which opens the system app details for
 * that package through ApplicationEx and logs a Flurry event. Other rows show a grey system label
 * with no click action. The format strings are read once from resources in the constructor.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.ProcessInfoBean;
import com.fentedex.netmaster.utils.AppIconLoader;

import java.util.List;

public class ProcessInfoAdapter extends BaseAdapter {

    List<ProcessInfoBean> processes;
    Context context;
    /**
     * cpu_percent is filled with the CPU value, and mem_string with the memory size divided by
     * 1024 as a float.
     */
    String cpuFormat;
    String memFormat;

    public ProcessInfoAdapter(List<ProcessInfoBean> processes,Context context) {
        this.processes = processes;
        this.context = context;
        cpuFormat = context.getResources().getString(R.string.cpu_percent);
        memFormat = context.getResources().getString(R.string.mem_string);
    }

    @Override
    public int getCount() {
        return processes.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed position, not the bean.
        return Integer.valueOf(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View contentView, ViewGroup viewGroup) {
        final ProcessInfoBean info = processes.get(i);
        ProcessInfoViewHolder holder ;
        if(contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.item_process_info, null);
            holder = new ProcessInfoViewHolder();
            holder.icon = (ImageView) contentView.findViewById(R.id.nativeAdIcon);
            holder.name = (TextView) contentView.findViewById(R.id.nativeAdTitle);
            holder.action = (Button) contentView.findViewById(R.id.nativeAdCallToAction);
            holder.cpu = (TextView) contentView.findViewById(R.id.cpu_info);
            holder.mem = (TextView) contentView.findViewById(R.id.mem_info);
            contentView.setTag(holder);
        } else {
            holder = (ProcessInfoViewHolder)contentView.getTag();
        }
        AppIconLoader.setImage(info.getpName(), context.getPackageManager(), holder.icon);
        holder.name.setText(info.getAppName());
        holder.cpu.setText(String.format(cpuFormat,info.getPecentCPU()));
        // Dividing by 1024.0f gives a float for the format, e.g. 3072 becomes 3.0 before
        // formatting.
        holder.mem.setText(String.format(memFormat,info.getMemorySize()/1024.0f));
        // Type 0 gets the stop action; any other type is shown as system.
        if(info.getType() == 0){
            holder.action.setText(R.string.stop_app);
            holder.action.setTextColor(Color.WHITE);
            holder.action.setBackgroundResource(R.drawable.shape_green_bg);
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The 1 is passed through unchanged to showInstalledAppDetails.
                    ApplicationEx.showInstalledAppDetails(context,info.getpName(),1);
                    FlurryAgent.logEvent("实时进程--停止");
                }
            });
        }else{
            holder.action.setBackgroundResource(R.drawable.shape_gray3_bg);
            holder.action.setText(R.string.system);
            // Removes any click handler left over from a type 0 row this view showed before.
            holder.action.setOnClickListener(null);
        }

        return contentView;
    }

    class ProcessInfoViewHolder{
        ImageView icon;
        TextView name;
        TextView cpu;
        TextView mem;
        Button action;
    }
}
