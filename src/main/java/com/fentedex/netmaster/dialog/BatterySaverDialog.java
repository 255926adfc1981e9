/*
 * Shows one app's memory use and its share of recorded battery energy, and logs an operation when
 * the add area is tapped. The constructor only stores the context and the AppTrafficBean. Views
 * are looked up and filled in onCreate, so item must be non-null before the dialog is shown.
 * Memory comes from a pid found by matching the package name against the running processes, and
 * the share comes from three BatteryUsage rows read through one DAO. A tap on the add area
 * dismisses the dialog, saves an OperationLog and hands the item to the DelItemListener if one was
 * set.
 */
package com.fentedex.netmaster.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.beans.AppTrafficBean;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.BatteryUsage;
import com.fentedex.netmaster.database.BatteryUsageDao;
import com.fentedex.netmaster.database.DaoFactory;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.List;

public class BatterySaverDialog extends BaseDialog {

    private ImageView titleImageView;
    private TextView titleTextView;
    private TextView scaleTextView;

    private View addLayout;

    private AppTrafficBean item = null;
    private Context context = null;

    /**
     * Set through setListener. While it stays null, the add tap still dismisses the dialog and
     * saves the log, but nobody is told about the item.
     */
    DelItemListener listener = null;

    public BatterySaverDialog(Context context, AppTrafficBean item) {
        super(context, R.style.ProcessCleanDialog);
        // A transparent window background lets the shapes in the layout show without the default
        // dialog frame behind them.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.context = context;
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_saver_dialog);
        titleImageView = (ImageView) findViewById(R.id.battery_saver_dialog_title_image);
        titleTextView = (TextView) findViewById(R.id.battery_saver_dialog_title_text);
        scaleTextView = (TextView) findViewById(R.id.battery_saver_dialog_scale_text);
        addLayout = findViewById(R.id.battery_saver_dialog_add_layout);

        TextView memoryInfoTextView = (TextView) findViewById(R.id.memory_info);
        // The package name is used as the process name. A result of -1 means no running process
        // matched, and the memory line then reads N/A instead of a size.
        int pid = findPidByProcessName(item.packageName);
        if (pid == -1) {
            memoryInfoTextView.setText(getContext().getString(R.string.memory) + ": " + "N/A");
        } else {
            // The pid goes to SmartLockUtils for a byte count, and Formatter turns that count into
            // a readable size such as "12 MB".
            long memorySize = SmartLockUtils.getMemorySizebyPid(context,pid);
            memoryInfoTextView.setText(getContext().getString(R.string.memory) + ": " + Formatter.formatFileSize(context, memorySize));
        }

        AppIconLoader.setImage(item.packageName, context.getPackageManager(), titleImageView);
        titleTextView.setText(item.packageName);

        BatteryUsageDao dao = (BatteryUsageDao) DaoFactory.getInstance().createItemDao(1);
        // This app's row is the numerator. The row stored under the fixed package name and the row
        // with uid -1 are used to build the denominator.
        BatteryUsage equip = dao.findByPkgName(item.packageName);
        BatteryUsage equipB = dao.findByPkgName("com.fentedex.battery");
        BatteryUsage equipA = dao.findItemByUid(-1);
        float percent = 0;
        // Without this app's row or the uid -1 row, no share is computed and N/A is shown.
        // Example: app 60, uid -1 row 1000, no second row gives 60/1000 = 0.06, shown as " 6.0".
        // With a second row of 200 it gives 60/800 = 0.075, shown as " 7.5".
        if (equipA != null && equip != null) {
            if (equipB == null) {
                percent = equip.totalEnergy / (float) equipA.totalEnergy;
            } else {
                // If the uid -1 total is 0 or less while the second row exists, percent keeps its
                // starting value of 0 and " 0.0" is shown.
                if (equipA.totalEnergy > 0)
                    percent = equip.totalEnergy / (float) (equipA.totalEnergy - equipB.totalEnergy);
            }
            scaleTextView.setText(getContext().getString(R.string.consumption_rate) + String.format(" %.1f", percent * 100.0f) + getContext().getString(R.string.percent));
        } else {
            scaleTextView.setText(getContext().getString(R.string.consumption_rate) + " N/A");
        }

        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog closes before the log is written and before the listener runs, so the
                // listener sees the dialog already dismissed.
                dismiss();

                AppLockDao appLockDao = new AppLockDao();
                OperationLog operation = new OperationLog();
                operation.setDescription("扫描添加");
                PackageInfo2 packageInfo = new PackageInfo2();
                packageInfo.setPackagsname(item.packageName);
                operation.setPackageinfo(packageInfo);
                operation.setTimestamp(System.currentTimeMillis());
                operation.setType(203);
                appLockDao.saveItem(operation);
                if (listener != null)
                    listener.delItem(item);
            }
        });
    }

    /**
     * Walks every running app process and returns the pid whose process name equals the argument.
     * It returns -1 when none matches.
     */
    private int findPidByProcessName(String processName) {
        int pid = -1;
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcInfo : appProcList) {
            // There is no break, so when several entries share the name, the last one in the list
            // wins.
            pid = processName.equals(appProcInfo.processName) ? appProcInfo.pid : pid;
        }
        return pid;
    }


    public void setListener(DelItemListener listener) {
        this.listener = listener;
    }

    public interface DelItemListener {
        public void delItem(AppTrafficBean item);
    }

}
