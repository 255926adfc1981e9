/*
 * Backs the lock-screen notification list: each row shows one NotificationInfoBean, and one native
 * ad row may be placed above them. Rows appear only while enabled is true, and the ad row counts
 * only after a loader callback sets adLoaded. The setting smartlock_ads_switch decides whether an
 * ad loader is built and which networks it uses. Tapping a row fires the notification's
 * PendingIntent. Tapping a row or its close icon broadcasts a delete request. Opening or clicking
 * an ad can also finish the lock-screen activity.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ads.AdIdConfig;
import com.fentedex.netmaster.ads.NativeAdLoader2;
import com.fentedex.netmaster.activity.BaseFragmentActivity;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.beans.NotificationDeleteInfo;
import com.fentedex.netmaster.beans.NotificationInfoBean;
import com.fentedex.netmaster.manager.SettingManager;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.view.FontIconView;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    final Activity activity;

    final LayoutInflater inflater;

    private List<NotificationInfoBean> notifications;

    /**
     * Must be set true by the owner before any row is counted or refreshAd does anything.
     */
    public boolean enabled = false;

    private View adView;

    private NativeAdLoader2 adManager;

    /**
     * Set by the load callbacks and never reset here, so once true the ad row stays for the
     * adapter's lifetime.
     */
    private boolean adLoaded = false;

    /**
     * Guards refreshAd against overlapping requests; cleared by load success or onRefreshFailed.
     */
    boolean adLoading = false;

    /**
     * 0 disables ads; 2 keeps only the fb flag enabled, 3 only the admob flag; other nonzero
     * values, including the default 1, leave the loader's own flags.
     */
    private int smartlockAdsSwitch;

    public NotificationAdapter(Activity activity, List<NotificationInfoBean> notifications) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.notifications = notifications;

        // Read once here, so a later change to the setting does not affect an existing adapter.
        smartlockAdsSwitch = SettingManager.getSettingInstance(activity).getInt("smartlock_ads_switch", 1);
        if (smartlockAdsSwitch != 0) {
            initAd();
        }
    }

    /**
     * Example: enabled with 5 notifications and a loaded ad gives 6; disabled gives 0 whatever the
     * list holds.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (enabled) {
            count = notifications != null ? notifications.size() : 0;

            if (adLoaded) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Items are not exposed through the adapter; rows take their data straight from the list in
     * getView.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A loaded ad occupies the first row.
        if (adLoaded) {
            position -= 1;
        }
        if (position == -1) {
            convertView = adView;
        } else {
            NotificationViewHolder viewHolder;
            // Only views carrying the notification row id are reused. A recycled ad view has a
            // different id, so a fresh row is inflated instead of misusing the ad's tag.
            if (convertView != null && convertView.getId() == R.id.ll_item_notifi) {
                viewHolder = (NotificationViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.item_screenlock_notification, null);
                // Rows are inflated without a parent, so the fixed 56dp height is set here
                // explicitly.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, activity
                        .getResources().getDimensionPixelSize(R.dimen.dp56)));
                viewHolder = new NotificationViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder.fillView(notifications.get(position));
        }
        return convertView;
    }

    /**
     * Holds one row's views plus the bean it currently shows. The click handlers read that bean
     * when they fire, so they act on the latest data bound by fillView.
     */
    class NotificationViewHolder {

        TextView titleView;

        TextView contentView;

        NotificationInfoBean notification;

        ImageView logoView;

        FontIconView closeIcon;

        View itemView;

        NotificationViewHolder(View view) {
            itemView = view;
            titleView = (TextView) view.findViewById(R.id.tv_title);
            contentView = (TextView) view.findViewById(R.id.tv_content);
            logoView = (ImageView) view.findViewById(R.id.iv_logo);
            closeIcon = (FontIconView) view.findViewById(R.id.font_icon_close);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openNotification();
                    dismiss();
                }
            });
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }

        /**
         * A null bean hides the whole row. The icon prefers the bitmap carried by the
         * notification, falling back to the posting app's icon. The close icon is shown only for
         * clearable notifications.
         */
        public void fillView(NotificationInfoBean info) {
            notification = info;
            if (notification == null) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);

                Bitmap bitmap = notification.getNotificationIcon();

                if (bitmap != null) {
                    logoView.setImageBitmap(bitmap);
                } else {
                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = notification.getPackageName();
                    AppIconLoader.setImage(packageName, packageManager, logoView);
                }
                titleView.setText(notification.getNotificationTitle());
                String content = notification.getNotificationContent();
                // Content equal to "null" in any letter case hides the text. Null content also
                // hides it.
                if (content != null) {
                    if (!"null".equals(content.toLowerCase())) {
                        contentView.setVisibility(View.VISIBLE);
                        contentView.setText(content);
                    }
                    else contentView.setVisibility(View.GONE);
                }
                else contentView.setVisibility(View.GONE);
                if (notification.isClearable()) {
                    closeIcon.setVisibility(View.VISIBLE);
                } else {
                    closeIcon.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Does not touch the list itself. It broadcasts a delete request with the package, tag and
         * id, plus the key on Lollipop and later, for a receiver to act on.
         */
        private void dismiss() {
            if (notification != null) {
                try {
                    Intent intent = new Intent("com.fentedex.netmaster.ACTION_DELETE_NOTIFICATION");
                    NotificationDeleteInfo info = null;
                    info = new NotificationDeleteInfo(
                            notification.getPackageName(),
                            notification.getTag(),
                            notification.getId());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        info.key = notification.getKey();
                    intent.putExtra("delete_notification", info);
                    activity.sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Does nothing before API 18. If sending the PendingIntent throws, it launches the posting
         * app instead. On the lock-screen protect activity it then ends the lock and finishes.
         */
        private void openNotification() {
            if (notification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                try {
                    PendingIntent pendingIntent = notification.getPendingIntent();
                    pendingIntent.send();
                } catch (Exception e) {
                    startAppWithPackageName(activity, notification.getPackageName());
                }
                if (activity != null && activity instanceof ScreenLockProtectActivity) {
                    ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                    activity.finish();
                }
            }
        }
    }

    /**
     * Finds the package's launcher activity among all launcher entries, taking the last match if
     * there are several, and starts it in a new task. Any error is only printed.
     */
    public static void startAppWithPackageName(Context ctx, String packageName) {
        try {
            PackageManager localPackageManager = ctx.getPackageManager();
            Intent localIntent = new Intent("android.intent.action.MAIN", null);
            localIntent.addCategory("android.intent.category.LAUNCHER");
            List<ResolveInfo> localList = localPackageManager.queryIntentActivities(localIntent, 0);
            String startClassName = null;
            for (int i = 0; i < localList.size(); i++) {
                ResolveInfo ri = localList.get(i);
                if (ri.activityInfo.packageName.equals(packageName)) {
                    startClassName = ri.activityInfo.name;
                }
            }
            ComponentName localComponentName = new ComponentName(packageName, startClassName);

            Intent intent = new Intent();
            intent.setComponent(localComponentName);
            // Required because ctx may be a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the ad container and configures the loader with the LOCK_SCREEN ad ids, the
     * screen-lock layouts and this view as its root. The callbacks reset adLoading and refresh the
     * list once an ad loads.
     */
    private void initAd() {
        adView = inflater.inflate(R.layout.layout_news_toast_ad, null);
        adManager = new NativeAdLoader2();
        if (smartlockAdsSwitch == 2) {
            adManager.fbEnabled = true;
            adManager.admobEnabled = false;
        } else if (smartlockAdsSwitch == 3) {
            adManager.fbEnabled = false;
            adManager.admobEnabled = true;
        }
        adManager.activity = activity;
        adManager.bigPicClickable = false;
        AdIdConfig.setAdId(adManager, "LOCK_SCREEN");
        adManager.fbAdLayoutId = R.layout.facebook_screenlock_notifi_native_ads;
        adManager.contentAdLayoutId = R.layout.admob_screenlock_notifi_ad_content;
        adManager.installAdLayoutId = R.layout.admob_screenlock_notifi_ad_install;
        adManager.rootView = adView;

        adManager.setCallback(new NativeAdLoader2.AdEventCallback() {
            @Override
            public void onFbLoaded() {
                FlurryAgent.logEvent("锁屏消息页--FB加载");
                adLoading = false;
                adLoaded = true;
                notifyDataSetChanged();
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("锁屏消息页--FB点击");
                if (!activity.isFinishing()) {
                    activity.finish();
                    if (activity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) activity).fbAdLog();
                        ((BaseFragmentActivity) activity).onSlideFinishLock();
                    }
                }
            }

            @Override
            public void onAdmobLoaded() {
                adLoading = false;
                adLoaded = true;
                notifyDataSetChanged();
            }

            @Override
            public void onAdmobOpened() {
                if (!activity.isFinishing()) {
                    activity.finish();
                    if (activity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) activity).onSlideFinishLock();
                    }
                }
            }

            @Override
            public void onRefreshFailed() {
                adLoading = false;
            }

        });

        adManager.initAd();
    }

    /**
     * Asks the loader for a new ad; the result arrives through the callbacks set in initAd.
     */
    public void refreshAd() {
        // Does nothing while a request is pending, while the adapter is disabled or without a loader.
        if (adLoading || !enabled || adManager == null) {
            return;
        }
        adLoading = true;
        adManager.refreshAd();
    }
}
