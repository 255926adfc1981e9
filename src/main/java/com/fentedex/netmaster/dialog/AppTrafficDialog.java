/*
 * Shows the detail dialog for one app's traffic entry and offers to stop or uninstall it. The
 * constructor sizes the window and inflates the layout, then runs bindViews, initData and
 * setClickListeners in that order, since each step needs the views or data from the one before.
 * initData fills the views from trafficInfo and may start an asynchronous size lookup whose result
 * is posted back to the size view. All clicks go to onClick, which dispatches on the view id.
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

/**
 * Detail dialog for one TrafficRankInfo: icon, name, version, install date, total and mobile
 * traffic, app size, and stop and uninstall actions. With a null trafficInfo the layout keeps its
 * defaults and the stop and uninstall buttons do nothing.
 */
public class AppTrafficDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Taken from the context in the constructor and used for the icon lookup.
     */
    private final PackageManager packageManager;
    private View stopAppLayout;
    private FontIconView stopIconView;
    private TextView stopTextView;
    private View uninstallAppLayout;

    private TextView appNameView;
    private Button cancelButton;
    private ImageView appIconView;
    private Context context;
    /**
     * Held by reference and shared with the caller, so the size lookup's write to its time field
     * outlives the dialog.
     */
    private TrafficRankInfo trafficInfo;
    private TextView carrierUsageView;
    private TextView appSizeTextView;
    private TextView versionTextView;

    private TextView totalUsageView;

    private TextView installTimeTextView;

    public AppTrafficDialog(Context context, TrafficRankInfo trafficInfo) {
        super(context, R.style.CustomProgressDialog);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The display metrics supply the density for both dp conversions below.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width is the smaller of 339dp and the screen width minus 16dp. At density 2 on a 720px
        // screen: 720 − 32 = 688 and 339dp = 678, so w = 678. On a 640px screen w = 608.
        int realWidth = (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm));
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 339, dm);
        int w = maxWidth <= realWidth ? maxWidth : realWidth;
        // Only the width is limited, and the height is MATCH_PARENT.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context)
                .inflate(R.layout.dialog_app_traffic_info, null), params);
        this.context = context;
        this.trafficInfo = trafficInfo;
        packageManager = this.context.getPackageManager();

        // Initialised before initData, which formats the install date with
        // LocaleUtils.get().getCurrentLocale().
        LocaleUtils.init(this.context);
        // Views are looked up after setContentView and before initData writes to them.
        bindViews();
        initData();
        setClickListeners();
    }

    private void bindViews() {
        appIconView = (ImageView) findViewById(R.id.iv_app_icon);
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        versionTextView = (TextView) findViewById(R.id.tv_version);

        appSizeTextView = (TextView) findViewById(R.id.tv_app_size);
        installTimeTextView = (TextView) findViewById(R.id.tv_app_install_time);

        totalUsageView = (TextView) findViewById(R.id.tv_total_usage);
        carrierUsageView = (TextView) findViewById(R.id.tv_carrier_usage);

        // The stop and uninstall rows are layouts rather than buttons, and they take clicks
        // through setClickListeners.
        stopAppLayout = findViewById(R.id.ll_stop_app);
        uninstallAppLayout = findViewById(R.id.ll_uninstall_app);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        stopTextView = (TextView) findViewById(R.id.tv_stop);
        stopIconView = (FontIconView) findViewById(R.id.iv_stop);
    }

    /**
     * Public, so it can be called again to refresh the views. With a nonzero time it does not
     * query the size again.
     */
    public void initData() {
        if (trafficInfo != null) {
            // The icon is loaded by package name through the PackageManager into the icon view.
            AppIconLoader.setImage(trafficInfo.getPname(), packageManager, appIconView);
            appNameView.setText(trafficInfo.label);
            versionTextView.setText(trafficInfo.versionName);
            // firstInstallTime is formatted as year/month/day in the locale that LocaleUtils.init
            // set up.
            installTimeTextView.setText(DateUtils.formatDate(trafficInfo.firstInstallTime, "yyyy/MM/dd",
                    LocaleUtils.get().getCurrentLocale()));

            // Both traffic figures go through the same formatter as the app size.
            totalUsageView.setText(FileSizeUtils.formatFileSize(context, trafficInfo.getTotalTraffic()));
            carrierUsageView.setText(FileSizeUtils.formatFileSize(context, trafficInfo.getMobileTraffic()));

            // A time of 0 means the size has not been fetched yet. A nonzero value is shown
            // without a new lookup.
            if (trafficInfo.time == 0) {
                // setPacakgeSize gets the package name, trafficInfo and a callback. The size
                // arrives later through onSuccess, so the size view keeps its layout default until
                // then.
                SmartLockUtils.setPacakgeSize(trafficInfo.getPname(), trafficInfo, context.getPackageManager(),
                        new SmartLockUtils.PackageSizeCallback() {
                            @Override
                            public void onSuccess(final long codeSize) {
                                // When the layout has no size view, the result is dropped and
                                // trafficInfo.time stays 0.
                                if (appSizeTextView != null) {
                                    // Stored on the shared TrafficRankInfo so the next dialog for
                                    // it skips the query. A codeSize of 0 leaves it at 0, and the
                                    // next open queries again.
                                    trafficInfo.time=codeSize;
                                    // Posted so setText runs on the view's UI thread, whichever
                                    // thread delivers onSuccess.
                                    appSizeTextView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            appSizeTextView.setText(FileSizeUtils.formatFileSize(context, codeSize));
                                        }
                                    });

                                }
                            }
                        });
            } else {
                // A nonzero time is formatted directly, the same way as a fresh result.
                appSizeTextView.setText(FileSizeUtils.formatFileSize(context, trafficInfo.time));
            }

            // Stop is enabled only while the package is running. Otherwise it shows the stopped
            // label in the content colour.
            if (NumberFormatUtils.isAppRunning(context, trafficInfo.getPname())) {
                // A disabled row does not deliver clicks to onClick, so stop can act only while
                // the package is running.
                stopAppLayout.setEnabled(true);
                stopTextView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));
                stopTextView.setText(R.string.stop_app);
                // FontIconView takes a text colour, so the stop icon is tinted with setTextColor
                // like the label.
                stopIconView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));
            } else {
                stopAppLayout.setEnabled(false);
                // Label and icon both switch colour, so the row looks inactive as well as being
                // disabled.
                stopTextView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
                stopTextView.setText(R.string.stopped_app);
                stopIconView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
            }
        }
    }

    /**
     * All three views share this dialog as their listener, so onClick tells them apart by id.
     */
    private void setClickListeners() {
        stopAppLayout.setOnClickListener(this);
        uninstallAppLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel closes the dialog whether or not trafficInfo is set.
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.ll_stop_app:

                // With no trafficInfo the click neither acts nor closes the dialog.
                if (trafficInfo != null) {
                    // The stop row does not stop the app here. It passes the package name and the
                    // flag 1 to ApplicationEx.showInstalledAppDetails, then closes the dialog.
                    ApplicationEx.showInstalledAppDetails(context, trafficInfo.getPname(), 1);
                    dismiss();
                }
                break;
            case R.id.ll_uninstall_app:

                if (trafficInfo != null) {
                    // ACTION_DELETE with a package: URI asks the system to uninstall that package.
                    // The dialog closes right after.
                    Uri packageURI = Uri.parse("package:" + trafficInfo.getPname());
                    context.startActivity(new Intent(Intent.ACTION_DELETE, packageURI));
                    dismiss();
                }
                break;
            default:
                break;
        }
    }
}
