/*
 * Builds the result screen from the launch extras and then, when a url extra is present, opens
 * that link and closes itself, so a page launched with a link is shown only briefly. The layout
 * views are looked up once in onCreate and exposed through getters for
 * ScreenLockBoostResultController, which receives this activity in its constructor. A relaunch
 * through onNewIntent handles only the link; the result head is not rebuilt.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.aza2.netmaster.R;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.screenlock.ScreenLockBoostResultController;
import com.fentedex.netmaster.utils.AdContextWrapper;

/**
 * Boost result page shown over the keyguard. ScreenLockBoostResultController fills the result
 * head from the "result_type" and "last_memory_size" extras and slides the ad layout up. A link
 * passed in the "url" extra (AdContextWrapper sends ad links here) is opened once the keyguard is
 * gone.
 */
public class ScreenLockBoostActivity extends Activity {

    private View adLayout;
    private View contentsWhite;
    private ScreenLockBoostResultController resultController;

    public View getAdLayout() {
        return adLayout;
    }

    public View getContentsWhite() {
        return contentsWhite;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws above the lock screen without dismissing it, so the keyguard can still be locked
        // when openUrl runs, and the unlock is asked for there.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_screen_lock_boost);
        adLayout = findViewById(R.id.ll_ad_container);
        contentsWhite = findViewById(R.id.v_contents_white);

        resultController = new ScreenLockBoostResultController(this);
        // Type 1 (nothing to boost) unless the starter says otherwise.
        resultController.setContent(getIntent().getIntExtra("result_type", 1), getIntent().getLongExtra("last_memory_size", 0));
        resultController.startAdAnimation();

        openUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets later getIntent() calls see the new extras.
        setIntent(intent);
        openUrl(intent);
    }

    /**
     * While the keyguard is locked the link is parked in the application, which starts it when
     * the user unlocks, and DismissKeyguardActivity asks for the unlock.
     */
    private void openUrl(Intent intent) {
        String url = intent.getStringExtra("url");
        // With no link the page stays open and shows the result.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because the intent may be parked and started later from the
        // application object, which is not an activity context.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A link that no app can open throws here (ActivityNotFoundException) and is only logged;
        // the page finishes either way.
        try {
            if (AdContextWrapper.isKeyguardLocked(this) && ApplicationEx.getInstance() != null) {
                ApplicationEx.getInstance().setLockIntent(viewIntent);
                startActivity(new Intent(this, DismissKeyguardActivity.class));
            } else {
                startActivity(viewIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
