/*
 * Registers a receiver for close requests, then builds a pager whose selected page drives the
 * rest. Page 0 tears the page down, page 1 is the resting lock page, and page 2 refreshes the
 * notification page's ad. pageIndex mirrors the selected page for the fragments, through
 * getCurrentIndex, and for the back key. Both fragments get this activity as their listener. Their
 * receivers are released through onSlideFinishLock, which runs on the swipe and again in
 * onDestroy.
 */
package com.fentedex.netmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.PagerFragmentAdapter;
import com.fentedex.netmaster.firewall.ScreenLockNotificationFragment;
import com.fentedex.netmaster.firewall.ScreenLockProtectFragment;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The firewall's lock-screen page, shown over the keyguard while the screen is off and the
 * firewall is on. The pager holds a blank page 0 (swipe to unlock), page 1 with
 * ScreenLockProtectFragment, and page 2 with notifications, which exists only above API 18.
 * ScreenLockManager flags the page as showing when it starts it; onDestroy clears the flag.
 */
public class ScreenLockProtectActivity extends BaseFragmentActivity implements ScreenLockNotificationFragment.BackListener, ScreenLockProtectFragment.ScreenLockListener {

    private ViewPager pager;
    private ScreenLockProtectFragment protectFragment;
    private ScreenLockNotificationFragment notificationFragment;
    /**
     * Starts at 1 to match the pager's first item, because the page listener is added after that
     * item is set and is never told about it.
     */
    private int pageIndex = 1;
    /**
     * Makes the settings icon animation play only on the first visit to page 2 during this
     * activity's life.
     */
    private boolean settingsIconAnimated = false;

    /**
     * Closes the page on the finish action, and when the boost or smart lock page takes the
     * screen. The protect type is this page's own announcement and is ignored.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentedex.netmaster.action_finish_lock_screen".equals(action)) {
                finish();
            } else if ("com.fentedex.netmaster.ACTION_SCREEN_BOOST".equals(action)) {
                // A broadcast without screen_type counts as a boost and closes the page.
                int type = intent.getIntExtra("screen_type", ScreenLockManager.boostScreenType);
                if (type == ScreenLockManager.boostScreenType || type == ScreenLockManager.smartLockScreenType) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the boost page, this also dismisses a keyguard that has no secure lock, besides
        // drawing above it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentedex.netmaster.action_finish_lock_screen");
        filter.addAction("com.fentedex.netmaster.ACTION_SCREEN_BOOST");
        registerReceiver(lockReceiver, filter);

        // lockIntentHolder is inherited and may be null; when it is set, any parked lock intent is
        // cleared each time this page is created or relaunched.
        if (lockIntentHolder != null) {
            lockIntentHolder.setLockIntent(null);
        }

        setContentView(R.layout.activity_screen_lock_protect);
        pager = (ViewPager) findViewById(R.id.viewpager);
        initViewPager();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new launch while the screen is off puts the pager back on the lock page.
        if (pager.getCurrentItem() != 1 && ScreenLockManager.isScreenOff(this)) {
            pager.setCurrentItem(1);
        }
        if (lockIntentHolder != null) {
            lockIntentHolder.setLockIntent(null);
        }
    }

    private void initViewPager() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // Empty placeholder at index 0; selecting it is the swipe-to-unlock gesture.
        fragments.add(new Fragment());

        protectFragment = new ScreenLockProtectFragment();
        protectFragment.init(this);
        fragments.add(protectFragment);

        // Page 2 exists only on this branch, so on API 18 and below both index 2 and
        // notificationFragment are absent. onPageSelected therefore sees index 2 only when
        // notificationFragment is set.
        if (Build.VERSION.SDK_INT > 18) {
            notificationFragment = new ScreenLockNotificationFragment();
            notificationFragment.init(this, this);
            fragments.add(notificationFragment);
        }

        pager.setAdapter(new PagerFragmentAdapter(getSupportFragmentManager(), fragments, this));
        pager.setCurrentItem(1, true);
        // A limit of 3 is at least the page count, so every fragment stays created while swiping
        // and keeps its receivers registered.
        pager.setOffscreenPageLimit(3);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                if (index == 0) {
                    // Logs the swipe-to-unlock event to Flurry, releases the fragments' receivers
                    // and closes; onDestroy then releases them a second time.
                    FlurryAgent.logEvent("锁屏页 -划开解锁");
                    onSlideFinishLock();
                    finish();
                } else if (index == 1) {
                    pageIndex = 1;
                } else if (index == 2) {
                    pageIndex = 2;
                    notificationFragment.refreshAD();
                    if (!settingsIconAnimated) {
                        settingsIconAnimated = true;
                        notificationFragment.animationSettingsIcon();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // hideSystemUiBarFromView is inherited; any exception it throws is swallowed so that
            // resume carries on.
            hideSystemUiBarFromView(getWindow().getDecorView());
        } catch (Exception e) {
        }
    }

    /**
     * Read by the fragments through ScreenLockListener. It follows the selected page and never
     * holds 0, because selecting page 0 finishes the activity.
     */
    @Override
    public int getCurrentIndex() {
        return pageIndex;
    }

    @Override
    public void setNotifiCount(int count) {
        // The fragments are created with the pager, so before that the count is dropped.
        if (protectFragment != null) {
            protectFragment.setNotifiCount(count);
        }
    }

    @Override
    public void onSlideFinishLock() {
        if (notificationFragment != null) {
            notificationFragment.cancelBroadcastReceiver();
        }
        if (protectFragment != null) {
            protectFragment.unregisterReceiver();
        }
    }

    public void gotoNotification() {
        // On API 18 and below there is no page 2; ViewPager clamps the index to its last page, so
        // the lock page stays.
        pager.setCurrentItem(2, true);
    }

    @Override
    public void goBack() {
        pager.setCurrentItem(1, true);
    }

    /**
     * Back only moves from the notification page to the lock page; it never closes this page.
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the default finish on back never happens.
        if (pageIndex == 2) {
            pager.setCurrentItem(1, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Every way the page closes, whether by swipe or by broadcast, ends here, so the receiver
        // release and the DismissKeyguardActivity start below run whichever path was taken.
        SmartLockUtils.setScreenLockShown(this, false);
        unregisterReceiver(lockReceiver);
        onSlideFinishLock();
        DismissKeyguardActivity.startItself(this);
        super.onDestroy();
    }
}
