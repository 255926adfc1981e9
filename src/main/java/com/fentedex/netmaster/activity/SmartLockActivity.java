/*
 * Shows a full-screen pager above the lock screen with a blank page 0, the smart-lock page 1 and,
 * on API levels above 18, a notification page 2. Swiping onto page 0 releases the fragments'
 * receivers and finishes, and a broadcast receiver registered in onCreate can also close the
 * screen. startActivity is overridden so that launches made while the keyguard is locked go
 * through DismissKeyguardActivity, with the target intent parked in lockIntentHolder.
 * keyguardDismissing records that hand-off so onDestroy does not start DismissKeyguardActivity
 * again, and pageIndex mirrors the selected page for getCurrentIndex and onBackPressed.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.PagerFragmentAdapter;
import com.fentedex.netmaster.firewall.ScreenLockNotificationFragment;
import com.fentedex.netmaster.firewall.ScreenLockNotificationFragment.BackListener;
import com.fentedex.netmaster.firewall.ScreenLockProtectFragment.ScreenLockListener;
import com.fentedex.netmaster.firewall.SmartLockFragment;
import com.fentedex.netmaster.manager.FirewallPolicyManager;
import com.fentedex.netmaster.manager.ScreenLockManager;
import com.fentedex.netmaster.utils.AdContextWrapper;
import com.fentedex.netmaster.utils.SmartLockUtils;

import java.util.ArrayList;
import java.util.List;

public class SmartLockActivity extends BaseFragmentActivity implements BackListener, ScreenLockListener {

    private List<Fragment> fragments;
    private SmartLockFragment notifyFragment;
    private ScreenLockNotificationFragment adFragment;
    private PagerFragmentAdapter pagerAdapter;
    /**
     * Set by startActivity once it has handed off to DismissKeyguardActivity; onDestroy starts
     * that activity itself only while this is still false.
     */
    private boolean keyguardDismissing;
    private ViewPager pager;
    private LockFinishReceiver lockReceiver = new LockFinishReceiver();
    /**
     * Makes the settings-icon animation on page 2 play only on the first visit per activity
     * instance.
     */
    private boolean settingsIconAnimated = false;
    /**
     * Starts at 1 to match the page initViewPager opens on; it only ever becomes 1 or 2, because
     * selecting page 0 finishes the activity.
     */
    private int pageIndex = 1;

    /**
     * Finishes on the finish-lock-screen action, or on the screen-boost action when screen_type is
     * the boost or protect type; a missing extra defaults to the boost type, so it finishes as
     * well.
     */
    class LockFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentaction = intent.getAction();

            if ("com.fentedex.netmaster.action_finish_lock_screen".equals(intentaction)) {
                finish();
            } else if ("com.fentedex.netmaster.ACTION_SCREEN_BOOST".equals(intentaction)) {
                int type = intent.getIntExtra("screen_type", ScreenLockManager.boostScreenType);
                if (type == ScreenLockManager.boostScreenType || type == ScreenLockManager.protectScreenType) {
                    finish();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SHOW_WHEN_LOCKED draws the window above the keyguard, FLAG_DISMISS_KEYGUARD
        // dismisses a keyguard that has no credential, and FLAG_FULLSCREEN hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentedex.netmaster.action_finish_lock_screen");
        filter.addAction("com.fentedex.netmaster.ACTION_SCREEN_BOOST");
        // Registered before the early-finish branch, so the unregisterReceiver call in onDestroy
        // always has a matching registration.
        registerReceiver(lockReceiver, filter);

        // When the NM VPN is enabled and the lock screen is reported as showing, the activity
        // finishes without building any UI; pager then stays null, which onNewIntent checks.
        if (FirewallPolicyManager.getInstance(this).isEnableNMVPN() && SmartLockUtils.isScreenLockShowing(SmartLockActivity.this)) {

            this.finish();
        } else {

            SmartLockUtils.setSmartlockShown(SmartLockActivity.this, true);

            // Clears any intent still pending in the holder each time the lock screen comes up.
            if (lockIntentHolder != null) {
                lockIntentHolder.setLockIntent(null);
            }

            setContentView(R.layout.activity_screen_lock_protect);
            pager = (ViewPager) findViewById(R.id.viewpager);

            initViewPager();

            // Logs one of two analytics events, depending on whether the keyguard is secured by a
            // credential.
            if (AdContextWrapper.isKeyguardSecure(this))
                FlurryAgent.logEvent("锁屏-有锁屏密码");
            else
                FlurryAgent.logEvent("锁屏-无锁屏密码");

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        SmartLockUtils.setSmartlockShown(SmartLockActivity.this, true);
        setIntent(intent);

        // If the screen is off when a new intent arrives, the pager is moved back to the
        // smart-lock page.
        if (pager != null && pager.getCurrentItem() != 1 && ScreenLockManager.isScreenOff(SmartLockActivity.this)) {
            pager.setCurrentItem(1);
        }

        if (lockIntentHolder != null) {
            lockIntentHolder.setLockIntent(null);
        }
    }

    /**
     * 初始化ViewPager内容
     */
    protected void initViewPager() {
        fragments = new ArrayList<Fragment>();
        // Page 0 is an empty placeholder; swiping onto it is the unlock gesture handled in
        // onPageSelected.
        fragments.add(new Fragment());

        notifyFragment = new SmartLockFragment();
        notifyFragment.init(this);
        fragments.add(notifyFragment);

        // The notification page exists only above API 18, so fragments holds three entries there
        // and two otherwise; page 2 can only be selected when adFragment exists.
        if (Build.VERSION.SDK_INT > 18) {
            adFragment = new ScreenLockNotificationFragment();
            adFragment.init(this, this);
            fragments.add(adFragment);
        }

        pagerAdapter = new PagerFragmentAdapter(getSupportFragmentManager(), fragments, this);

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(1, true);// 初始化显示哪个页面
        // A limit of 3 keeps every page alive off screen, so their fragments are not torn down
        // while the user swipes.
        pager.setOffscreenPageLimit(3);
        pager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                // Selecting page 0 logs the slide-unlock event, releases the fragments' receivers
                // through onSlideFinishLock and closes the screen.
                if (0 == index) {
                    FlurryAgent.logEvent("Smartlock -划开解锁");
                    SmartLockActivity.this.onSlideFinishLock();
                    SmartLockActivity.this.finish();
                } else if (1 == index) {
                    pageIndex = 1;
                } else if (2 == index) {
                    pageIndex = 2;
                    // The ad is refreshed on every visit to page 2, while the icon animation plays
                    // only on the first.
                    adFragment.refreshAD();
                    if (!settingsIconAnimated) {
                        settingsIconAnimated = true;
                        adFragment.animationSettingsIcon();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public int getCurrentIndex() {
        return pageIndex;
    }

    @Override
    protected void onResume() {

        super.onResume();

        try {
            // Any failure while hiding the system bars is ignored, so onResume always completes.
            hideSystemUiBarFromView(getWindow().getDecorView());
        } catch (Exception e) {
        }


    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public void onSlideFinishLock() {
        SmartLockUtils.writeSmartlockLastPresentFrequency(this);
        if (adFragment != null) {
            adFragment.cancelBroadcastReceiver();
        }

        if (notifyFragment != null) {
            notifyFragment.unregisterReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        SmartLockUtils.setSmartlockShown(SmartLockActivity.this, false);

        unregisterReceiver(lockReceiver);
        if (adFragment != null) {
            adFragment.cancelBroadcastReceiver();
        }

        if (notifyFragment != null) {
            notifyFragment.unregisterReceiver();
        }

        // Unless startActivity has already handed off, every teardown starts
        // DismissKeyguardActivity, including the early finish in onCreate.
        if (!keyguardDismissing) {
            DismissKeyguardActivity.startItself(this);
        }


        super.onDestroy();

    }

    @Override
    public void startActivity(Intent intent) {


        intent.getComponent();

        if (AdContextWrapper.isKeyguardLocked(this)) {

            // AdMob launch: hands off to DismissKeyguardActivity, then finishes and releases the
            // fragments' receivers.
            if (isAdMobOpen(intent)) {
                keyguardDismissing = true;

                if (lockIntentHolder != null) {
                    lockIntentHolder.setLockIntent(intent);
                }

                super.startActivity(new Intent(SmartLockActivity.this, DismissKeyguardActivity.class));
                finish();

                onSlideFinishLock();
            } else if (isAdFBOpen(intent)) {
                keyguardDismissing = true;

                if (lockIntentHolder != null) {
                    lockIntentHolder.setLockIntent(intent);
                }

                super.startActivity(new Intent(SmartLockActivity.this, DismissKeyguardActivity.class));

            } else if (isSmartLockFunctionModel(intent)) {
                keyguardDismissing = true;

                // When is_open_app is false, the intent starts directly even though the keyguard
                // is locked; a missing extra defaults to true and takes the hand-off path.
                boolean is_open_app = intent.getBooleanExtra("is_open_app", true);
                if (!is_open_app) {
                    super.startActivity(intent);
                } else {
                    if (lockIntentHolder != null) {
                        lockIntentHolder.setLockIntent(intent);
                    }

                    super.startActivity(new Intent(SmartLockActivity.this, DismissKeyguardActivity.class));
                }

                onSlideFinishLock();
                finish();

            } else {
                super.startActivity(intent);
            }


        } else {
            super.startActivity(intent);

            if (isSmartLockFunctionModel(intent)) {
                onSlideFinishLock();
                finish();
            }
        }
    }

    public void gotoNotification() {
        // With only two pages (API 18 and below), ViewPager clamps this index to the last page.
        pager.setCurrentItem(2, true);
    }

    @Override
    public void goBack() {
        pager.setCurrentItem(1, true);

    }


    @Override
    public void onBackPressed() {

        try {
            if (pageIndex == 2) {
                pager.setCurrentItem(1, true);
            }
        } catch (Exception e) {

        }


    }

    @Override
    public void setNotifiCount(int count) {
        if (notifyFragment != null) {
            notifyFragment.setNotifiCount(count);
        }
    }
}
