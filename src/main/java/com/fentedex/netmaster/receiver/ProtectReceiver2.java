/*
 * Receives broadcasts without acting on them, since its onReceive body is empty.
 */
package com.fentedex.netmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProtectReceiver2 extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

  }
}
