// Stand-in for the AdWords conversion-tracking SDK's install-referrer receiver (an ad service, not served): does nothing.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
