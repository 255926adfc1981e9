/*
 * Watches the system notification stream and keeps a shared snapshot of active notifications,
 * filtered by package, for the rest of the app. An inner receiver, registered in onCreate and
 * unregistered in onDestroy, takes broadcast commands to refresh the snapshot, cancel a
 * notification, or record whether the screen-lock view is showing. Each refresh clears and refills
 * the two static lists together, then broadcasts a completion action so readers know to reread
 * them. New postings trigger a refresh only while the lock-screen flag is set, but removals always
 * do.
 */
package com.fentedex.netmaster.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.NotificationDeleteInfo;

import java.util.ArrayList;
import java.util.List;

@TargetApi(18)
public class NotificationMonitorService extends NotificationListenerService {

    /**
     * Filled side by side, so index i here matches index i in notificationIds; static so other
     * components in the same process can read them without binding.
     */
    public static final List<StatusBarNotification> notifications = new ArrayList<StatusBarNotification>();
    public static final List<Integer> notificationIds = new ArrayList<Integer>();
    private NotificationActionReceiver commandReceiver = new NotificationActionReceiver();
    /**
     * Packages always excluded, appended to the user's filter setting before the combined string
     * is split on commas.
     */
    private final String systemPackages = "android"+","+"com.android.providers.contacts"+","+"com.miui.securitycenter"+","+"com.miui.home";

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentedex.netmaster.ACTION_LIST_NOTIFICATION");
        filter.addAction("com.fentedex.netmaster.ACTION_DELETE_NOTIFICATION");
        filter.addAction("com.fentedex.netmaster.ACTION_SCREEN_LOCK_SHOW_STATUS");
        // Only senders signed like this app hold the permission, so no other app can send these.
        registerReceiver(commandReceiver, filter, "com.aza2.netmaster.permission.NOTIFICATION_ACTION", null);


    }

    @Override
    public void onDestroy() {
        unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);

    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    /**
     * Changed only by the screen-lock status broadcast, and false until one arrives.
     */
    boolean screenLockShowing = false;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (screenLockShowing) {
            sendBroadcastToMain();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        sendBroadcastToMain();
    }

    @SuppressLint("NewApi")
	public void deleteNotification(String pkg,String tag,int id,String key){
        // From API 21 the key alone identifies the notification; older versions cancel by package,
        // tag and id.
        if (Build.VERSION.SDK_INT >= 21) {
            cancelNotification(key);
        } else {
            cancelNotification(pkg,tag,id);
        }

    }

    public void sendBroadcastToMain(){
        // Any exception is swallowed, and then no completion broadcast is sent.
        try{
            StatusBarNotification[] sbns = getActiveNotifications();
            filterNotification(sbns);
            sendBroadcast(new Intent("com.fentedex.netmaster.ACTION_GET_NOTIFICATION_COMPLETE"));
        }catch(Exception ex){

        }
    }

    @TargetApi(19)
    public void filterNotification(StatusBarNotification[] sbns){
        // Clearing first means a null array leaves both lists empty.
        notifications.clear();
        notificationIds.clear();
        if(sbns!=null){
            // Matching ignores case, so a notification from "com.miui.home" is dropped whatever
            // the user setting holds.
            String settingPackages = ( (ApplicationEx)getApplication() ).getGlobalSettingPreference().getString("notification_filter_app","")+systemPackages;
            String[] filterPackages = settingPackages.split(",");
            for(StatusBarNotification sbn:sbns){
                try{
                    // Extras need API 19, hence the method's target; notifications without a
                    // title, or posted by the "android" package, are skipped.
                    CharSequence title = sbn.getNotification().extras.getCharSequence("android.title");
                    if(!TextUtils.isEmpty(title) && !"android".equalsIgnoreCase(sbn.getPackageName())){
                        boolean isFiltered = false;
                        for(int i=0;i<filterPackages.length;i++){
                            if(filterPackages[i].equalsIgnoreCase(sbn.getPackageName())){
                                isFiltered = true;
                                break;
                            }
                        }
                        if(!isFiltered){
                            notifications.add(sbn);
                            notificationIds.add(sbn.getId());
                        }

                    }
                }catch(Exception ex){
                    // A failure here skips only this notification; the loop goes on with the rest.
                    ex.printStackTrace();
                }

            }
        }
    }
    class NotificationActionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fentedex.netmaster.ACTION_DELETE_NOTIFICATION".equals(action)){
                // The extra carries all four identifiers, and deleteNotification picks which ones
                // to use from the API level.
                NotificationDeleteInfo info = (NotificationDeleteInfo)intent.getSerializableExtra("delete_notification");
                deleteNotification(info.pkg,info.tag,info.id,info.key);
            }else if("com.fentedex.netmaster.ACTION_LIST_NOTIFICATION".equals(action)){
                sendBroadcastToMain();
            }else if("com.fentedex.netmaster.ACTION_SCREEN_LOCK_SHOW_STATUS".equals(action)){
                // A missing extra reads as false, which stops refreshes on new postings.
                screenLockShowing = intent.getBooleanExtra("isScreenShowing",false);
            }
        }
    }
}
