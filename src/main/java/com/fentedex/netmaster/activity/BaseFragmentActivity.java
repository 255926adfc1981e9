/*
 * Shared base for the lock-screen activities. onCreate caches ApplicationEx.getInstance(), and the
 * three helpers sort an intent by its component, by its action and data, or by its extras, so a
 * subclass can tell what the user is opening from the lock page.
 */
package com.fentedex.netmaster.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.fentedex.netmaster.ApplicationEx;

/**
 * Base of the lock-screen pages. It holds the application as lockIntentHolder, where an intent is
 * parked while the keyguard is locked, tells which kind of target an intent opens, and declares
 * the page callbacks the lock-screen fragments reach through a cast.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Null when the application object is not ApplicationEx, so subclasses check it before use.
     */
    protected ApplicationEx lockIntentHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance returns the static set in ApplicationEx.onCreate, so it is null only if that
        // has not run in this process.
        lockIntentHolder = ApplicationEx.getInstance();
    }

    /**
     * Index of the pager page now shown.
     */
    public abstract int getCurrentIndex();

    public abstract void setNotifiCount(int count);

    /**
     * Called when the user leaves the lock page by swiping or by opening something from it.
     */
    public abstract void onSlideFinishLock();

    public void fbAdLog() {
    }

    /**
     * Hides the status and navigation bars; they come back for a moment on a swipe from the edge.
     */
    public void hideSystemUiBarFromView(View view) {
        // The LAYOUT flags let content draw where the bars were, so nothing is laid out again when
        // they show. HIDE_NAVIGATION on its own is cleared by any touch, which IMMERSIVE_STICKY
        // prevents from API 19.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        view.setSystemUiVisibility(flags);
    }

    /**
     * True for the AdMob ad page, which the AdMob SDK opens when an ad is clicked.
     */
    protected boolean isAdMobOpen(Intent intent) {
        ComponentName component = intent.getComponent();
        // Matched by class-name prefix, so any activity in that package counts; an intent without
        // an explicit component is never treated as AdMob.
        return component != null && component.getClassName().startsWith("com.google.android.gms.ads.");
    }

    /**
     * True for a Facebook ad click: the Audience Network page, or a web or store link the SDK
     * opens with ACTION_VIEW.
     */
    protected boolean isAdFBOpen(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            // An explicit component decides on its own: a component outside the Facebook ads
            // package returns false, even on a VIEW intent with a web link.
            return component.getClassName().startsWith("com.facebook.ads.");
        }
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            String scheme = data.getScheme();
            // Any http, https or market VIEW intent counts, including ones that did not come from
            // an ad; a plain browser link opened from the lock page also gives true.
            return "http".equals(scheme) || "https".equals(scheme) || "market".equals(scheme);
        }
        return false;
    }

    /**
     * True for an intent started from one of the lock page's function cards, which carry the
     * card's name in "smart_lock_funtion_type_name".
     */
    protected boolean isSmartLockFunctionModel(Intent intent) {
        // A missing extra and an empty one both give false.
        return !TextUtils.isEmpty(intent.getStringExtra("smart_lock_funtion_type_name"));
    }
}
