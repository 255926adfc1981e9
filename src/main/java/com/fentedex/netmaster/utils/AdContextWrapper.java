/*
 * Routes activity launches made through this context: intents with no data or a store details link
 * start as given, and any other data URL goes to ScreenLockBoostActivity instead. An optional
 * listener learns which path ran. Two static helpers report whether the keyguard is secure and
 * whether it is locked now, and each answers false when the platform cannot tell.
 */
package com.fentedex.netmaster.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import com.fentedex.netmaster.activity.ScreenLockBoostActivity;

import java.lang.reflect.Method;

public class AdContextWrapper extends ContextWrapper {
	private AdClickListener listener;

	public interface AdClickListener {
		void onAdClick(boolean isLockScreen);
	}

	@Override
	public void startActivity(Intent intent) {
		// setFlags replaces every flag the caller set, so the launch carries exactly NEW_TASK,
		// which a launch from a context that is not an activity requires.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String packageName = intent.getDataString();
		// The data string is a URL, whatever the variable name says. A null one, meaning no data,
		// or a store details link starts the caller's intent unchanged and reports false to the
		// listener.
		if (packageName == null || packageName.startsWith("market://details")|| packageName.startsWith("https://play.google.com/store/apps/details")) {
			super.startActivity(intent);

			if (listener != null) {
				listener.onAdClick(false);
			}
		} else {
			// Any other URL is not opened directly. It travels as the "url" extra, SINGLE_TOP
			// reuses an instance already on top, and the listener gets true.
			Intent ix = new Intent(this, ScreenLockBoostActivity.class);
			ix.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ix.putExtra("url", packageName);
			super.startActivity(ix);

			if (listener != null) {
				listener.onAdClick(true);
			}
		}
	}

	public static boolean isKeyguardSecure(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Any failure, such as a missing service, is logged and turns into false, as do API
			// levels below 16.
			try{
				KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				return keyguardManager.isKeyguardSecure();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode counts as locked on every API level before the version checks run.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return keyguardManager.isKeyguardLocked();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// isKeyguardLocked() is hidden before API 16, so it is reached by reflection
			try {
				Method method = KeyguardManager.class.getDeclaredMethod("isKeyguardLocked");
				return (Boolean) method.invoke(keyguardManager);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// Below API 14 neither check exists, so the device is reported unlocked unless restricted
		// input mode already said otherwise.
		return false;
	}

	protected AdContextWrapper() {
		super(null);
	}
}
