/*
 * Shows details of a running process's app and offers to open its settings page or uninstall it.
 * The constructor sizes and sets the layout, initialises LocaleUtils, binds the views, fills them
 * through initData and then wires the clicks. That order matters because initData formats dates
 * through LocaleUtils and writes into the bound views. The app size is kept in the bean's time
 * field. A value of 0 starts an asynchronous size lookup whose result is written back into the
 * bean and posted to the view. Both action buttons close the dialog after starting their intent.
 */
package com.fentedex.netmaster.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.ProcessInfoBean;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.utils.SystemStatsManager;

import java.util.Set;

public class ProcessInfoDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private ProcessInfoBean processInfo;
    /**
     * Used in initData to read the CPU time of the bean's pids.
     */
    private SystemStatsManager processMonitor;
    private final PackageManager packageManager;

    private ImageView appIconImageView;
    private TextView appNameTextView;
    private TextView versionTextView;
    private TextView appSizeTextView;
    private TextView installTimeTextView;

    private View stopAppLayout;
    private View uninstallAppLayout;

    private Button cancelButton;

    private TextView establishedCountTextView;
    private TextView listenCountTextView;

    public ProcessInfoDialog(Context context, SystemStatsManager procMonitor, ProcessInfoBean processInfo) {
        super(context, R.style.CustomProgressDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int w;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width is 339dp, capped at the screen width minus 16dp. Example: a 360dp screen at
        // density 2 is 720px, so the cap is 688px and 678px is used. On a 320dp screen at density
        // 2 the cap of 608px wins over 678px.
        w = (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 16, dm));
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 339, dm);
        if (width > w) {
            width = w;
        }

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_process_info, null);
        // The width goes in through the LayoutParams given to setContentView, not through the
        // window attributes.
        setContentView(v, lp);
        this.context = context;
        this.processInfo = processInfo;
        this.processMonitor = procMonitor;
        packageManager = this.context.getPackageManager();

        // Must run before initData, which calls LocaleUtils.get() to pick the locale for the
        // install date.
        LocaleUtils.init(this.context);

        bindViews();
        initData(processInfo);
        setClickListeners();
    }

    private void bindViews() {
        appIconImageView = (ImageView) findViewById(R.id.iv_app_icon);
        appNameTextView = (TextView) findViewById(R.id.tv_app_name);
        versionTextView = (TextView) findViewById(R.id.tv_version);

        appSizeTextView = (TextView) findViewById(R.id.tv_app_size);
        installTimeTextView = (TextView) findViewById(R.id.tv_app_install_time);

        stopAppLayout = findViewById(R.id.ll_stop_app);
        uninstallAppLayout = findViewById(R.id.ll_uninstall_app);

        cancelButton = (Button) findViewById(R.id.btn_cancel);

        establishedCountTextView = (TextView) findViewById(R.id.network_established_count);
        listenCountTextView = (TextView) findViewById(R.id.network_listen_count);
    }


    /**
     * Public, so it can refill the same views with another bean. A null bean returns early, leaves
     * the views unchanged and makes the action buttons do nothing.
     */
    public void initData(final ProcessInfoBean info) {

        this.processInfo = info;

        if (processInfo == null) {
            return;
        }

        // The CPU time is read fresh on each call and stored back into the bean before it is
        // displayed.
        processInfo.setCpuTime(processMonitor.readCpuTime(info.getPid()));

        AppIconLoader.setImage(processInfo.getpName(), packageManager, appIconImageView);
        appNameTextView.setText(processInfo.getAppName());
        versionTextView.setText(processInfo.getVersion());

        // The field names say network counts, but this view shows the comma-joined pid set, and
        // the next one shows the formatted CPU time.
        establishedCountTextView.setText(formatIds(processInfo.getPid()));
        listenCountTextView.setText(NumberFormatUtils.formatTime(context, processInfo.getCpuTime()));

        installTimeTextView.setText(DateUtils.formatDate(processInfo.getInstallTime(), "yyyy/MM/dd", LocaleUtils.get().getCurrentLocale()));

        // A time of 0 means no size has been stored yet, so SmartLockUtils is asked for it. Any
        // other value is shown directly without a lookup.
        if (processInfo.time == 0) {
            SmartLockUtils.setPacakgeSize(processInfo.getpName(), processInfo, context.getPackageManager(), new SmartLockUtils.PackageSizeCallback() {
                @Override
                public void onSuccess(final long size) {
                    if (appSizeTextView != null) {
                        // The size is stored in the bean so the next dialog opened for the same
                        // bean skips the lookup.
                        info.time = size;
                        // post runs setText on the view's UI thread, whatever thread the callback
                        // arrives on.
                        appSizeTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                appSizeTextView.setText(FileSizeUtils.formatFileSize(context, size));
                            }
                        });

                    }
                }
            });
        } else {
            appSizeTextView.setText(FileSizeUtils.formatFileSize(context, processInfo.time));
        }
    }

    /**
     * Joins the pids with commas and no spaces, in the set's iteration order. Example: {1203,
     * 1250} becomes "1203,1250", and an empty set gives "".
     */
    private String formatIds(Set<Integer> ids) {
        StringBuffer sb = new StringBuffer();
        for (int pid : ids) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(pid);
        }
        return sb.toString();
    }


    private void setClickListeners() {

        stopAppLayout.setOnClickListener(this);
        uninstallAppLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.ll_stop_app:
                if (processInfo != null) {
                    // The 1 is passed through to ApplicationEx unchanged. The dialog closes only
                    // when a bean is present.
                    ApplicationEx.showInstalledAppDetails(context, processInfo.getpName(), 1);
                    dismiss();
                }
                break;

            case R.id.ll_uninstall_app:

                if (processInfo != null) {
                    // An ACTION_DELETE intent with a package: URI asks the system to uninstall
                    // that package.
                    Uri packageURI = Uri.parse("package:" + processInfo.getpName());
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    context.startActivity(uninstallIntent);
                    dismiss();
                }
                break;

            default:
                break;
        }
    }

}
