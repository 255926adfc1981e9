/*
 * Shows the details of one app from an AppTrafficInfo (icon, name, version, TCP established and
 * listen counts, install date and size) and offers four actions. These are: open the app's details
 * screen, start the system uninstall, add the app to or remove it from the ignore list, or cancel.
 * The constructor inflates the layout, looks up the views, fills them through initData and then
 * attaches the click handlers, in that order, because initData writes into views that initViews
 * must have found first. Each action ends by dismissing the dialog; the ignore action also
 * notifies an optional listener so the caller can refresh its lists.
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
import com.fentedex.netmaster.beans.AppTrafficInfo;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.utils.SmartLockUtils;
import com.fentedex.netmaster.view.FontIconView;

public class NetworkAppDialog extends BaseDialog implements View.OnClickListener {

    private ImageView appIconView;
    private TextView appNameView;
    private TextView versionView;
    private TextView appSizeView;
    private TextView installTimeView;
    private TextView totalUsageView;
    private View stopAppLayout;
    private View uninstallAppLayout;
    private Button cancelButton;
    private Context context;

    private FontIconView stopIconView;
    private TextView wifiStateView;

    private TextView ignoreListText;
    private TextView ignoreListIcon;

    private OnIgnoreButtonClickListener ignoreButtonListener;
    private AppTrafficInfo appInfo;

    private final PackageManager packageManager;

    private TextView establishedCountView;
    private TextView listenCountView;

    public NetworkAppDialog(Context context, AppTrafficInfo appInfo) {
        super(context, R.style.CustomProgressDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics dm = context.getResources()
                .getDisplayMetrics();
        int width = dm.widthPixels;
        // Width is 339 dp clamped to the screen width minus 16 dp; e.g. a 600 px screen at density
        // 2 gives maxWidth 568, and 339 dp is 678 px, so 568 px is used.
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, dm);
        int maxWidth = (int) (width - padding);

        int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                339, dm);
        w = w > maxWidth ? maxWidth : w;

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_network_speed, null);
        setContentView(contentView, lp);
        this.context = context;
        this.appInfo = appInfo;
        packageManager = this.context.getPackageManager();
        // LocaleUtils must be initialised before initData, because the install date is formatted
        // with LocaleUtils.get().getCurrentLocale().
        LocaleUtils.init(this.context);
        initViews();
        initData(appInfo);
        bindListeners();
    }

    private void initViews() {
        ignoreListIcon = (TextView) this.findViewById(R.id.add_to_ignore_list_icon);
        appIconView = (ImageView) findViewById(R.id.iv_app_icon);
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        versionView = (TextView) findViewById(R.id.tv_version);
        appSizeView = (TextView) findViewById(R.id.tv_app_size);
        installTimeView = (TextView) findViewById(R.id.tv_app_install_time);
        totalUsageView = (TextView) findViewById(R.id.tv_total_usage);
        stopAppLayout = findViewById(R.id.ll_stop_app);
        uninstallAppLayout = findViewById(R.id.ll_uninstall_app);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        stopView = (TextView) findViewById(R.id.tv_stop);
        stopIconView = (FontIconView) findViewById(R.id.iv_stop);
        wifiStateView = (TextView) findViewById(R.id.wifi_state);
        ignoreListText = (TextView) findViewById(R.id.add_to_ignore_list_text);
        establishedCountView = (TextView) findViewById(R.id.network_established_count);
        listenCountView = (TextView) findViewById(R.id.network_listen_count);
    }

    /**
     * Public so the caller can refill the same dialog with another app; a null appInfo leaves
     * every view as it was while still clearing the stored reference used by the click actions.
     */
    public void initData(AppTrafficInfo appInfo) {
        this.appInfo = appInfo;
        if (appInfo != null) {
            AppIconLoader.setImage(appInfo.getpName(), packageManager, appIconView);
            appNameView.setText(appInfo.getName());
            versionView.setText(appInfo.getVresion());
            establishedCountView.setText(NumberFormatUtils.formatNumber(context, appInfo.getTcpEstablishedCount()));
            listenCountView.setText(NumberFormatUtils.formatNumber(context, appInfo.getTcpListenCount()));
            installTimeView.setText(DateUtils.formatDate(appInfo.getDate(), "yyyy/MM/dd", LocaleUtils.get().getCurrentLocale()));

            // The label and icon show the opposite of the current state, so an ignored app offers
            // removal and any other app offers adding.
            if (appInfo.isIgnoreApp()) {
                ignoreListText.setText(R.string.remove_from_ignore_list);
                ignoreListIcon.setText(R.string.icon_error);
            } else {
                ignoreListText.setText(R.string.add_to_ignore_list);
                ignoreListIcon.setText(R.string.icon_plus);
            }

            // Size not known yet: compute it asynchronously and update the view
            if (appInfo.getSize() == 0) {
                // The callback may arrive off the main thread, so the size is stored back into
                // appInfo there and the text is set through a post on the view. Storing it lets a
                // later initData call for the same object take the synchronous branch.
                SmartLockUtils.setPacakgeSize(appInfo.getpName(), appInfo, context.getPackageManager(),
                        new SmartLockUtils.PackageSizeCallback() {

                            @Override
                            public void onSuccess(final long sizeTmp) {
                                if (appSizeView != null) {
                                    appInfo.setSize(sizeTmp);
                                    appSizeView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            appSizeView.setText(FileSizeUtils
                                                    .formatFileSize(
                                                            context, sizeTmp));
                                        }
                                    });

                                }

                            }
                        });
            } else {
                // A non-zero size is already known, so it is formatted straight away.
                appSizeView.setText(FileSizeUtils.formatFileSize(context, appInfo.getSize()));
            }
        }
    }

    private void bindListeners() {
        stopAppLayout.setOnClickListener(this);
        uninstallAppLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        findViewById(R.id.add_to_ignore_list_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        AppLockDao lockDao;
        Intent localIntent;
        Uri packageUri;
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.ll_stop_app:
                if (appInfo != null) {
                    // The app is not stopped here; the installed-app details screen is opened for
                    // the package so the user can do it there.
                    ApplicationEx.showInstalledAppDetails(context, appInfo.getpName(), 1);
                    dismiss();
                }

                break;

            case R.id.ll_uninstall_app:
                if (appInfo != null) {
                    // A package URI such as "package:com.example.app" with the DELETE action asks
                    // the system to show its uninstall prompt for that package.
                    packageUri = Uri.parse("package:" + appInfo.getpName());
                    localIntent = new Intent("android.intent.action.DELETE", packageUri);
                    context.startActivity(localIntent);
                    dismiss();
                }

                break;

            case R.id.add_to_ignore_list_layout:
                lockDao = new AppLockDao();
                PackageInfo2 info;
                if (appInfo != null) {

                    // The dialog does not change appInfo's ignore flag itself; it only writes to
                    // the database, and the caller is expected to reload through the listener.
                    if (appInfo.isIgnoreApp()) {
                        info = new PackageInfo2();
                        info.setPackagsname(appInfo.getpName());
                        lockDao.deleteItem(info);
                    } else {
                        // Adding to the ignore list is saved as an OperationLog of type code 204,
                        // with an empty description, the current time and a PackageInfo2 holding
                        // only the package name.
                        OperationLog log = new OperationLog();
                        log.setDescription("");
                        log.setTimestamp(System.currentTimeMillis());
                        log.setType(204);
                        info = new PackageInfo2();
                        info.setPackagsname(appInfo.getpName());
                        log.setPackageinfo(info);
                        lockDao.saveItem(log);

                    }
                }

                // Runs and dismisses even when appInfo is null and nothing was written.
                if (ignoreButtonListener != null)
                    ignoreButtonListener.onIgnoreButtonClick();

                dismiss();
                break;
        }

    }

    /**
     * Fired once per ignore-list click, after the database change and before the dialog closes.
     */
    public interface OnIgnoreButtonClickListener {
        public void onIgnoreButtonClick();
    }

    public void setIgnoreButtonClickListener(OnIgnoreButtonClickListener listener) {
        ignoreButtonListener = listener;
    }

    private TextView stopView;
}
