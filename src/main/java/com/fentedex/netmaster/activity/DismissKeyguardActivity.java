/*
 * Blank full-screen activity that asks its window to dismiss the keyguard, and finishes as soon as
 * the user unlocks the device (ACTION_USER_PRESENT) or taps its root view. startItself launches it
 * only while AdContextWrapper reports the keyguard as locked. The static instance refers to the
 * live activity from onCreate until onDestroy; the receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.utils.AdContextWrapper;

/**
 * Dismiss keyguard activity, will be launched and shown only when keyguard
 * locked.
 */
public class DismissKeyguardActivity extends Activity {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive; a
	 * second instance overwrites it.
	 */
	public static DismissKeyguardActivity instance;
    private boolean unlockHandled = false;
    private Runnable pendingTask = null;
    private boolean dismissed = false;
    
    /**
     * Starts this activity, but only while the keyguard is locked.
     * @param context
     */
    public static final void startItself(Context context) {
        // Nothing is started when the keyguard is not locked.
        if (AdContextWrapper.isKeyguardLocked(context)) {
            Intent localIntent = new Intent(context, DismissKeyguardActivity.class);
            context.startActivity(localIntent);
        }
    }

    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the unlock broadcast finishes the activity, although the filter admits no other
            // action.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                finish();
            }
        }
    };

   
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_blank);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        window.setAttributes(windowParams);

        IntentFilter userPresentFilter = new IntentFilter();
        userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
        userPresentFilter.setPriority(Integer.MAX_VALUE);
        // Registered for the whole life of the activity; onDestroy must unregister this exact
        // receiver object.
        registerReceiver(userPresentReceiver, userPresentFilter);

        // A tap anywhere on the root view also closes the activity.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                DismissKeyguardActivity.this.finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the field is nulled afterwards, so this must
        // run only once.
        unregisterReceiver(userPresentReceiver);
        userPresentReceiver = null;
        instance = null;
    }

}
