/*
 * Shows details and actions for one installed app. The constructor sizes and inflates the layout,
 * binds views, fills them from an AppStatBean through initData, and wires the clicks. The buttons
 * open the system app details screen, request an uninstall, or toggle the app's ignore-list entry
 * through AppLockDao. Cancel and the ignore toggle always dismiss, while stop and uninstall
 * dismiss only when an app is set. Toggling the ignore entry also updates the bean's flag and the
 * caller's ignoredApps map in place, then calls the optional IgnoreListener.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.AppStatBean;
import com.fentedex.netmaster.database.AppLockDao;
import com.fentedex.netmaster.database.OperationLog;
import com.fentedex.netmaster.database.PackageInfo2;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.DateUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LocaleUtils;
import com.fentedex.netmaster.utils.NumberFormatUtils;
import com.fentedex.netmaster.view.FontIconView;

import java.util.Map;

public class PackageDetailDialog extends BaseDialog implements View.OnClickListener {

    private final PackageManager packageManager;
    private View stopAppLayout;
    private FontIconView stopIconView;
    private TextView stopView;
    private View uninstallAppLayout;

    private TextView appNameView;
    private Button cancelButton;
    private ImageView appIconView;
    private Context context;
    private AppStatBean appInfo;
    private TextView appSizeView;
    private TextView versionView;
    private TextView installTimeView;
    private TextView wifiStateView;

    private TextView ignoreListIcon;
    private TextView ignoreListText;
    private LinearLayout ignoreLayout;
    /**
     * This map is shared with the caller: keys and values are package names, and the ignore toggle
     * adds or removes entries in this same map.
     */
    private Map<String, String> ignoredApps;// 忽略名单

    private IgnoreListener listener;

    public interface IgnoreListener {
        void onClickIgnoreButton();
    }

    public PackageDetailDialog(Context context, AppStatBean appInfo, Map<String, String> ignoredApps) {
        super(context, R.style.CustomProgressDialog);
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int realWidth = (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm));
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 339, dm);
        // The width is the smaller of 339 dp and the screen width minus 16 dp. For example, a 720
        // px screen at density 2 gives realWidth 688 and maxWidth 678, so 678 px; a 600 px screen
        // gives 568 px.
        int w = maxWidth <= realWidth ? maxWidth : realWidth;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context)
                .inflate(R.layout.dialog_clean_history, null), params);
        this.context = context;
        this.appInfo = appInfo;
        // packageManager is set before initData, which hands it to AppIconLoader for the icon.
        packageManager = this.context.getPackageManager();

        // LocaleUtils is initialised before initData, which reads the current locale to format the
        // install date.
        LocaleUtils.init(this.context);
        this.ignoredApps = ignoredApps;

        // bindViews must run first, since initData writes into the views and setClickListeners
        // attaches to them.
        bindViews();
        initData(appInfo);
        setClickListeners();
    }

    private void bindViews() {
        ignoreListIcon = (TextView) findViewById(R.id.add_to_ignore_list_icon);
        ignoreListText = (TextView) findViewById(R.id.add_to_ignore_list_text);
        appIconView = (ImageView) findViewById(R.id.iv_app_icon);
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        versionView = (TextView) findViewById(R.id.tv_version);

        appSizeView = (TextView) findViewById(R.id.tv_app_size);
        installTimeView = (TextView) findViewById(R.id.tv_app_install_time);

        stopAppLayout = findViewById(R.id.ll_stop_app);
        uninstallAppLayout = findViewById(R.id.ll_uninstall_app);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        stopView = (TextView) findViewById(R.id.tv_stop);
        stopIconView = (FontIconView) findViewById(R.id.iv_stop);
        wifiStateView = (TextView) findViewById(R.id.wifi_state);
        ignoreLayout = (LinearLayout) findViewById(R.id.add_to_ignore_list_layout);
    }

    public void initData(AppStatBean appInfo) {

        // The bean is stored even when null. A later null call leaves the views as they were but
        // makes stop and uninstall do nothing, while the ignore button still notifies the listener
        // and dismisses.
        this.appInfo = appInfo;

        if (appInfo != null) {

            AppIconLoader.setImage(appInfo.getpName(), packageManager, appIconView);
            appNameView.setText(appInfo.getName());
            versionView.setText(appInfo.getVresion());

            appSizeView.setText(FileSizeUtils.formatFileSize(context, appInfo.getSize()));
            installTimeView.setText(DateUtils.formatDate(appInfo.getDate(), "yyyy/MM/dd",
                    LocaleUtils.get().getCurrentLocale()));

            // The stop action is enabled and shown in the operation color only while the app is
            // running; otherwise it is disabled and labelled as stopped.
            if (NumberFormatUtils.isAppRunning(context, appInfo.getpName())) {
                stopAppLayout.setEnabled(true);
                stopView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));
                stopView.setText(R.string.stop_app);
                stopIconView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_operation));

            } else {
                stopAppLayout.setEnabled(false);
                stopView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
                stopView.setText(R.string.stopped_app);
                stopIconView.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
            }

            // The label and icon show what the next click will do: remove when the app is already
            // ignored, add otherwise.
            if (appInfo.isIgnore()) {
                ignoreListText.setText(R.string.remove_from_ignore_list);
                ignoreListIcon.setText(R.string.icon_error);
            } else {
                ignoreListText.setText(R.string.add_to_ignore_list);
                ignoreListIcon.setText(R.string.icon_plus);
            }
        }
    }

    private void setClickListeners() {
        stopAppLayout.setOnClickListener(this);
        uninstallAppLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ignoreLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.ll_stop_app:

                if (appInfo != null) {
                    // Opens the app's installed details screen through ApplicationEx with the flag
                    // value 1.
                    ApplicationEx.showInstalledAppDetails(context, appInfo.getpName(), 1);
                    dismiss();
                }
                break;
            case R.id.ll_uninstall_app:

                if (appInfo != null) {
                    // A package: URI with ACTION_DELETE asks the system to uninstall that package.
                    Uri packageURI = Uri.parse("package:" + appInfo.getpName());
                    context.startActivity(new Intent(Intent.ACTION_DELETE, packageURI));
                    dismiss();
                }
                break;
            case R.id.add_to_ignore_list_layout:
                // 加入忽略名单或者从忽略名单中移除
                if (appInfo != null) {
                    AppLockDao mDao = new AppLockDao();
                    // Removing deletes the stored entry matched by package name. Adding saves an
                    // OperationLog of type 204 that carries the package, with an empty description
                    // and the current time. The bean flag and the shared map are changed after the
                    // DAO call without checking its result.
                    if (appInfo.isIgnore()) {
                        // 从忽略名单中移除
                        PackageInfo2 pInfo = new PackageInfo2();
                        pInfo.setPackagsname(appInfo.getpName());
                        mDao.deleteItem(pInfo);
                        appInfo.setIgnore(false);
                        if (ignoredApps != null) {
                            ignoredApps.remove(appInfo.getpName());
                        }
                    } else {
                        // 加入忽略名单
                        OperationLog log = new OperationLog();
                        log.setDescription("");
                        log.setTimestamp(System.currentTimeMillis());
                        log.setType(204);

                        PackageInfo2 pInfo = new PackageInfo2();
                        pInfo.setPackagsname(appInfo.getpName());
                        log.setPackageinfo(pInfo);
                        mDao.saveItem(log);
                        appInfo.setIgnore(true);

                        if (ignoredApps != null) {
                            ignoredApps.put(appInfo.getpName(), appInfo.getpName());
                        }
                    }
                }

                // The listener runs even when no app is set, and before dismiss.
                if (listener != null) {
                    listener.onClickIgnoreButton();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The listener is optional; without one, the ignore toggle only updates storage, the bean and
     * the map.
     */
    public void setListener(IgnoreListener listener) {
        this.listener = listener;
    }
}
