/*
 * Forwards each broadcast to WifiRemoteService by retargeting the same intent, so its action and
 * extras reach the service. The start request goes through the application context.
 */
package com.fentedex.netmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentedex.netmaster.service.WifiRemoteService;

public class RemoteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        Context app = context.getApplicationContext();
        if (app == null) return;
        intent.setClass(context, WifiRemoteService.class);
        app.startService(intent);
    }
}
