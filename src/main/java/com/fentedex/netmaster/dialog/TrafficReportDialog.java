/*
 * Shows an app's traffic details with a settings action and an uninstall action, and shows whether
 * the app is running. The constructor caps the width, sets the layout, stores the context, info
 * and flag, initialises LocaleUtils, binds the views, fills them in initData and wires the clicks,
 * in that order. The app size is cached in the info's time field. A value of 0 starts an
 * asynchronous lookup that writes the size back and posts it to the view. The stop action is
 * enabled only while the app is found running.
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
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.view.FontIconView;

public class TrafficReportDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private TrafficRankInfo trafficInfo;
    private final PackageManager packageManager;

    private ImageView appIconImageView;
    private TextView appNameTextView;
    private TextView versionTextView;
    private TextView appSizeTextView;
    private TextView installTimeTextView;
    private TextView carrierUsageTextView;

    private View stopAppLayout;
    private View uninstallAppLayout;

    private Button cancelButton;
    private boolean forceStop;
    private TextView stopTextView;
    private FontIconView stopIconView;

    public TrafficReportDialog(Context context, boolean forceStop, TrafficRankInfo info) {
        super(context, R.style.CustomProgressDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int w;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width is min(339dp, screen width - 16dp). Example: a 360dp screen at density 2 gives
        // a cap of 688px against 678px, so 678px is used. A 320dp screen at density 2 caps it at
        // 608px.
        w = (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 16, dm));
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 339, dm);
        if (width > w) {
            width = w;
        }

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_traffic_report, null);
        setContentView(v, lp);
        this.context = context;
        this.trafficInfo = info;

        packageManager = this.context.getPackageManager();
        this.forceStop = forceStop;

        // Must come before initData, which formats the install date with LocaleUtils.get().
        LocaleUtils.init(this.context);

        bindViews();
        initData();
        setClickListeners();
    }

    private void bindViews() {
        appIconImageView = (ImageView) findViewById(R.id.iv_app_icon);
        appNameTextView = (TextView) findViewById(R.id.tv_app_name);
        versionTextView = (TextView) findViewById(R.id.tv_version);

        appSizeTextView = (TextView) findViewById(R.id.tv_app_size);
        installTimeTextView = (TextView) findViewById(R.id.tv_app_install_time);
        carrierUsageTextView = (TextView) findViewById(R.id.tv_carrier_usage);

        stopAppLayout = findViewById(R.id.ll_stop_app);
        uninstallAppLayout = findViewById(R.id.ll_uninstall_app);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        stopTextView = (TextView) findViewById(R.id.tv_stop);
        stopIconView = (FontIconView) findViewById(R.id.iv_stop);
    }


    /**
     * Returns early on a null info and leaves every view as inflated. The click handlers then do
     * nothing either.
     */
    public void initData() {

        if (trafficInfo == null) {
            return;
        }

        AppIconLoader.setImage(trafficInfo.getPname(), packageManager, appIconImageView);
        appNameTextView.setText(trafficInfo.label);
        versionTextView.setText(trafficInfo.versionName);

        installTimeTextView.setText(DateUtils.formatDate(trafficInfo.firstInstallTime, "yyyy/MM/dd", LocaleUtils.get().getCurrentLocale()));
        // The count field is shown as a byte size, such as 3.2 MB.
        carrierUsageTextView.setText(FileSizeUtils.formatFileSize(context, trafficInfo.count));

        // A time of 0 means no stored size, so SmartLockUtils is asked for one. Any other value is
        // shown as it is.
        if (trafficInfo.time == 0) {
            SmartLockUtils.setPacakgeSize(trafficInfo.getPname(), trafficInfo, context.getPackageManager(), new SmartLockUtils.PackageSizeCallback() {
                @Override
                public void onSuccess(final long size) {
                    if (appSizeTextView != null) {
                        // Stored back into the info so a later dialog for the same object shows
                        // the size without a lookup.
                        trafficInfo.time = size;
                        // post runs setText on the view's UI thread, whatever thread onSuccess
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
            appSizeTextView.setText(FileSizeUtils.formatFileSize(context, trafficInfo.time));
        }

        // Running is checked once, when the data is filled in. If the app stops while the dialog
        // is open, the stop row stays as it was.
        if (NumberFormatUtils.isAppRunning(context, trafficInfo.getPname())) {
            stopAppLayout.setEnabled(true);
            stopTextView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));
            stopTextView.setText(R.string.stop_app);
            stopIconView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));

        } else {
            // A disabled view does not dispatch clicks, so ll_stop_app cannot reach onClick for an
            // app that is not running. The gray content color and the stopped_app text show that
            // state.
            stopAppLayout.setEnabled(false);
            stopTextView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
            stopTextView.setText(R.string.stopped_app);
            stopIconView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
        }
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
                if (trafficInfo != null) {
                    // The 1 is passed on to ApplicationEx unchanged. The dialog closes only when
                    // info is present.
                    ApplicationEx.showInstalledAppDetails(context, trafficInfo.getPname(), 1);
                    dismiss();
                }
                break;

            case R.id.ll_uninstall_app:

                if (trafficInfo != null) {
                    // ACTION_DELETE with a package: URI asks the system to uninstall that package.
                    Uri packageURI = Uri.parse("package:" + trafficInfo.getPname());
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
