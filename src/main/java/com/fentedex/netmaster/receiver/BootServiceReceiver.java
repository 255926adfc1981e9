/*
 * Starts WifiRemoteService on every broadcast this receiver gets, whatever the intent's action or
 * extras.
 */
package com.fentedex.netmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentedex.netmaster.service.WifiRemoteService;

public class BootServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, WifiRemoteService.class);
        context.startService(serviceIntent);
    }
}
