/*
 * Singleton that tracks the charging state from two custom broadcasts; isCharging stays false
 * until registerAction has been called and a charging broadcast has arrived.
 */
package com.fentedex.netmaster.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fentedex.netmaster.utils.LogUtils;

public class LionAppStatusManager {

    private static LionAppStatusManager instance;
    private boolean charging = false;
    public static LionAppStatusManager getInstance(){
        if(instance == null){
            instance = new LionAppStatusManager();
        }
        return instance;
    }
    private LionAppStatusManager(){

    }

    public boolean isCharging(){
        return charging;
    }
    private BroadcastReceiver chargingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("LionAppStatusManager","ACTION_CHARGING");
            // Before the flag is set, a broadcast goes out to close the lock screen.
            context.sendBroadcast(new Intent("com.fentedex.netmaster.action_finish_lock_screen"));
            charging  = true;
        }
    };
    private BroadcastReceiver dischargeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("LionAppStatusManager","ACTION_DISCHARGE");
            charging = false;
        }
    };

    public void registerAction(Context context){
        try {
            // Registration errors are swallowed, so a failed register leaves charging frozen at
            // its last value.
            context.registerReceiver(chargingReceiver, new IntentFilter("com.vendor.common.action_charging"));
            context.registerReceiver(dischargeReceiver, new IntentFilter("com.vendor.common.action_discharge"));
        }catch (Exception e){

        }
    }

    public void unregisterAction(Context context){
        try {
            // Unregistering a receiver that was never registered throws, and the swallowed
            // exception also skips the discharge receiver.
            context.unregisterReceiver(chargingReceiver);
            context.unregisterReceiver(dischargeReceiver);
        }catch (Exception e){

        }
    }

}
